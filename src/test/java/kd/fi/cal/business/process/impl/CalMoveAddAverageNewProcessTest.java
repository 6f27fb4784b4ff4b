/*
 * Seeds the base, purchase-in, sales-out and zero-price fixtures once for the class. Bills are
 * driven through SUBMIT and then AUDIT with BillSync. The tests then read the recent-cost row of
 * account 400 and material 700, the cost records and the business logs. Every bill is submitted
 * before it is audited.
 */
package kd.fi.cal.business.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 审核（AUDIT）第二步，实时核算：移动加权平均的入库单更新物料的最近结转成本与单价，出库单按当时的单价出库
 */
public class CalMoveAddAverageNewProcessTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "purin", "salout", "zeroprice");
    }

    @Test
    public void inBillsMoveTheAveragePriceAndOutBillsIssueAtIt() {
        BillSync.act("SUBMIT", "im_purinbill", 1001L, 1002L);
        // Trace: the two receipts leave 20 units costing 120, so the moving average is 120 / 20 =
        // 6.
        BillSync.act("AUDIT", "im_purinbill", 1001L, 1002L);
        DynamicObject recent = QueryServiceHelper.queryOne("cal_recentcost", "recentqty,recentcost,price",
                new QFilter[]{new QFilter("costaccount", "=", 400L), new QFilter("material", "=", 700L)});
        assertEquals(20, recent.getBigDecimal("recentqty").intValue());
        assertEquals(120, recent.getBigDecimal("recentcost").intValue());
        assertEquals(6, recent.getBigDecimal("price").intValue());

        BillSync.act("SUBMIT", "im_saloutbill", 2001L);
        // The sale is costed at the current average. An actual cost of 30 at unit cost 6 means 30
        // / 6 = 5 units issued.
        BillSync.act("AUDIT", "im_saloutbill", 2001L);
        DynamicObject out = BillSync.record(2001L, "billstatus,entry.actualcost,entry.unitactualcost");
        assertEquals("C", out.getString("billstatus"));
        assertEquals(30, out.getBigDecimal("entry.actualcost").intValue());
        assertEquals(6, out.getBigDecimal("entry.unitactualcost").intValue());
    }

    /** 同批审核的单价为 0 的入库单（1006）单独以核算的提示拒绝（业务错误），同批的另一张（1007，2 件 8 元）照常核算 */
    @Test
    public void aZeroPriceInBillIsRefusedAloneWithTheEngineMessage() {
        BillSync.act("SUBMIT", "im_purinbill", 1006L, 1007L);
        // Both bills go in one audit call. The refusal of 1006 shows up in its business log, not
        // as an exception, so the call returns normally.
        BillSync.act("AUDIT", "im_purinbill", 1006L, 1007L);
        DynamicObject log = BillSync.log(1006L, "AUDIT");
        assertEquals("3", log.getString("success"));
        // Passing the log as the assertion message prints the actual text if the prefix check
        // fails.
        assertTrue(log.getString("log").startsWith("非赠品行入库单单位成本小于等于0"), log.getString("log"));
        assertEquals("1", BillSync.log(1007L, "AUDIT").getString("success"));
        assertEquals(8, BillSync.record(1007L, "entry.actualcost").getBigDecimal("entry.actualcost").intValue());
    }
}
