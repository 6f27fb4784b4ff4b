/*
 * Passes one payable freight line to FeeShareCostAdjustBillHelper.createBill and checks the cost
 * adjust bill that results. The line names the payable bill and entry, the business bill and entry
 * to share into, the currency, an amount of 20 and a tax of 0. Exactly one adjust bill id results.
 * That bill reads billstatus C, createtype D, adjustment 20 and inventory entry 7102.
 */
package kd.fi.cal.business.calculate.in;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.CalcTestData;

/**
 * 费用分摊接口：应付单运费 20 元分摊到移动加权入库，生成并审核费用分摊成本调整单（调整 20）
 */
public class FeeShareCostAdjustBillHelperTest {

    @Test
    public void apFreightBecomesAnAuditedAdjustBill() throws Exception {
        CalcTestData.seed("base.json", "feeshare.json");
        // Each line is a plain map keyed by field name; here 20 of freight goes to entry 9712 of
        // business bill 9702.
        Map<String, Object> line = new HashMap<>();
        line.put("apbillid", 6001L);
        line.put("apbillentryid", 6101L);
        line.put("bizbillid", 9702L);
        line.put("bizbillentryid", 9712L);
        line.put("currency", 1L);
        line.put("e_amount", new BigDecimal("20"));
        line.put("e_taxamount", BigDecimal.ZERO);
        FeeShareCostAdjustBillHelper helper = new FeeShareCostAdjustBillHelper(Collections.singleton(line));
        helper.createBill();

        // The helper collects the ids of the adjust bills it created, and only those are queried.
        Set<Long> adjustIds = helper.getAdjustBillIds();
        assertEquals(1, adjustIds.size());
        DynamicObject adjust = QueryServiceHelper.queryOne("cal_costadjustbill", "billstatus,createtype,entryentity.adjustamt as amt,entryentity.invbillentryid as inv",
                new QFilter("id", "in", adjustIds).toArray());
        // The four fields are joined into one string so a single assertion checks them all.
        assertEquals("C D 20 7102", adjust.getString("billstatus") + " " + adjust.getString("createtype") + " "
                + CalcTestData.plain(adjust.getBigDecimal("amt")) + " " + adjust.getLong("inv"));
    }
}
