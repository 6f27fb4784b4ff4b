/*
 * Seeds the base, purchase-in and amount-only fixtures once and submits purchase-in bills through
 * BillSync. It then checks the calc bill, the cost record and the SUBMIT business log. The three
 * tests cover a normal bill, a line with an amount but no quantity, and two bills refused for
 * different reasons, for which neither a cost record nor a calc bill may appear.
 */
package kd.fi.cal.business.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 提交（SUBMIT）：按核算单据规则生成入库核算单和核算成本记录（已提交、按单据计价）
 */
public class CreateCostRecordProcessTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "purin", "amountonly");
    }

    @Test
    public void submitCreatesTheCalcBillAndThePricedCostRecord() {
        BillSync.act("SUBMIT", "im_purinbill", 1001L);
        // The calc bill is looked up by its business bill id.
        DynamicObject calBill = QueryServiceHelper.queryOne("cal_calbill_pk", "calbilltype,billno", new QFilter("bizbillid", "=", 1001L).toArray());
        assertEquals("IN", calBill.getString("calbilltype"));
        DynamicObject record = BillSync.record(1001L, "billno,billstatus,period,entry.accounttype,entry.calrange,entry.actualcost");
        assertEquals("CGRK-0001", record.getString("billno"));
        assertEquals("B", record.getString("billstatus"));
        assertEquals(202401L, record.getLong("period"));
        assertEquals("C", record.getString("entry.accounttype"));
        assertEquals(410L, record.getLong("entry.calrange"));
        assertEquals(50, record.getBigDecimal("entry.actualcost").intValue());
        assertEquals("1", BillSync.log(1001L, "SUBMIT").getString("success"));
    }

    @Test
    public void amountOnlyLineWithoutQuantityGetsItsCostRecord() {
        BillSync.act("SUBMIT", "im_purinbill", 1008L);
        assertEquals("1", BillSync.log(1008L, "SUBMIT").getString("success"));
        DynamicObject record = BillSync.record(1008L, "billno,entry.baseqty,entry.actualcost,entry.unitactualcost");
        assertEquals("CGRK-0008", record.getString("billno"));
        // With zero base quantity, the unit cost comes out as zero instead of failing on a
        // division, while the 20 amount is kept as actual cost.
        assertEquals(0, record.getBigDecimal("entry.baseqty").signum());
        assertEquals(20, record.getBigDecimal("entry.actualcost").intValue());
        assertEquals(0, record.getBigDecimal("entry.unitactualcost").signum());
    }

    @Test
    public void ownerWithoutCostAccountAndEarlierPeriodBillAreRefused() {
        // Both bills go in one call. Each refusal is logged against its own bill.
        BillSync.act("SUBMIT", "im_purinbill", 1003L, 1004L);
        assertEquals("货主“ORG02（未建账组织）”没有找到可用的成本账簿。", BillSync.log(1003L, "SUBMIT").getString("log"));
        // endsWith is used because the message for 1004 has text ahead of the date rule.
        assertTrue(BillSync.log(1004L, "SUBMIT").getString("log").endsWith("记账日期“2023-12-20”小于成本账簿的当前期间第一天“2024-01-01”。"));
        assertEquals("3", BillSync.log(1004L, "SUBMIT").getString("success"));
        assertNull(BillSync.record(1003L, "id"));
        assertNull(BillSync.record(1004L, "id"));
        // An in filter over both ids checks that neither bill got a calc bill.
        assertNull(QueryServiceHelper.queryOne("cal_calbill_pk", "id", new QFilter("bizbillid", "in", new Long[]{1003L, 1004L}).toArray()));
    }
}
