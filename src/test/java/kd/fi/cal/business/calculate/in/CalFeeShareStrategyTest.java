/*
 * Runs CalFeeShareStrategy on fee share record 7501 and checks inbound cost record entry 7101, the
 * share detail and the balance. Freight of 12 on 10 units costing 50 gives 50 + 12 = 62, or 6.2
 * per unit. Fee and total shared fee are both 12, one detail row links 7501 to 7101 with amount
 * 12, and the balance reads 62. A second run on a freshly loaded record changes nothing and adds
 * no second detail row.
 */
package kd.fi.cal.business.calculate.in;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.CalcTestData;

/**
 * 实际费用分摊：运费 12 元同期回写到月加权采购入库（10 件 50 元），成本 62、单位 6.2，记分摊明细并更新余额；
 * 已分摊的记录再分摊不再加
 */
public class CalFeeShareStrategyTest {

    @Test
    public void freightIsWrittenBackIntoTheInboundCost() throws Exception {
        CalcTestData.seed("base.json", "feeshare.json");
        DynamicObject record = BusinessDataServiceHelper.loadSingle(7501L, "cal_feeshare_newrecord");
        new CalFeeShareStrategy(Arrays.asList(record)).execute();

        assertEquals("62@6.2", CalcTestData.cost(7101L));
        DynamicObject entry = QueryServiceHelper.queryOne("cal_costrecord", "entry.fee as fee,entry.totalsharefee as total", null);
        // Fee and total shared fee are joined into one string so a single assertion checks both.
        assertEquals("12 12", CalcTestData.plain(entry.getBigDecimal("fee")) + " " + CalcTestData.plain(entry.getBigDecimal("total")));
        DynamicObject detail = QueryServiceHelper.queryOne("cal_fee_sharedetail", "sharercdid,entryid,shareamount", null);
        assertEquals("7501 7101 12", detail.getLong("sharercdid") + " " + detail.getLong("entryid") + " " + CalcTestData.plain(detail.getBigDecimal("shareamount")));
        assertEquals("62", CalcTestData.plain(QueryServiceHelper.queryOne("cal_bal", "actualcost_bal", null).getBigDecimal("actualcost_bal")));

        // The record is reloaded so that the second run sees it as the first run left it.
        new CalFeeShareStrategy(Arrays.asList(BusinessDataServiceHelper.loadSingle(7501L, "cal_feeshare_newrecord"))).execute();
        assertEquals("62@6.2", CalcTestData.cost(7101L));
        // Still one detail row, so the repeat run recorded no new share.
        assertEquals(1, QueryServiceHelper.query("cal_fee_sharedetail", "id", null).size());
    }
}
