/*
 * Seeds three data sets, fills the parameter map that FeeshareVerifyHelper.doFeeShare reads, and
 * runs one share. It then checks the resulting cost of two cost record entries and counts the
 * share-detail rows.
 */
package kd.fi.cal.business.calculate.in;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.CalcTestData;

/**
 * 手工费用分摊（start: --seed base.json --seed feeshare.json --seed feeshareverify.json
 * call kd.fi.cal.business.calculate.in.FeeshareVerifyHelper.doFeeShare ...）：应付单运费 18、12 按数量 10:20
 * 分摊到两张采购入库成本记录，后台任务 FeeShareVerifyTask 分摊后成本 60、120
 */
public class FeeShareVerifyTaskTest {

    @Test
    public void apFreightIsSharedByQuantityOntoBothPurchases() throws Exception {
        CalcTestData.seed("base.json", "feeshare.json", "feeshareverify.json");
        Map<String, Object> para = new HashMap<>();
        // Both id lists have two elements, one bill id for each entry id; here bill 6002 owns both
        // entries 6201 and 6202.
        para.put("mainbillids", Arrays.asList(6002L, 6002L));
        para.put("mainbillentryids", Arrays.asList(6201L, 6202L));
        // Limits the records that receive the share to those with business bill id 9801 or 9802.
        para.put("asstqfilter", new QFilter("bizbillid", "in", new Long[] {9801L, 9802L}));
        para.put("calorg", 100L);
        para.put("calorgnum", "ORG01");
        // Shares by base quantity, so the 18 + 12 = 30 of freight splits 10:20 into 10 and 20.
        para.put("sharestandard", "baseqty");
        new FeeshareVerifyHelper().doFeeShare(para);

        // cost(id) gives "amount@unit cost". Both end at unit 6, since 60 / 10 = 6 and 120 / 20 =
        // 6.
        assertEquals("60@6 120@6", CalcTestData.cost(7103L) + " " + CalcTestData.cost(7104L));
        // The count has no filter, so any other share-detail rows in the seeded data would change
        // the expected 4.
        assertEquals(4, QueryServiceHelper.query("cal_fee_sharedetail", "id", null).size());
    }
}
