/*
 * Seeds once for the three tests, which therefore share one store; each test uses its own bill and
 * entry ids. Each test drives FIFOCalculate or CalMoveInvoker and reads FIFO layers from
 * cal_balance_fifo by the receipt entry that created them.
 */
package kd.fi.cal.business.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.CalcTestData;

/**
 * 先进先出的规则：反审核入库先冲本单批次；超结存出库留负批次；期初已出库不允许反审核
 */
public class FIFOCalculateRulesTest {

    /**
     * Runs once for the class; nothing resets the store between tests, so rows written by one test
     * stay visible to the others.
     */
    @BeforeAll
    public static void seed() throws Exception {
        CalcTestData.seed("base.json", "fiforules.json");
    }

    /**
     * Formats the remaining quantity and cost of the layer created by one bill entry as
     * "qty/cost".
     */
    static String layer(long billEntryId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_balance_fifo", "endqty,endcost", new QFilter("billentryid", "=", billEntryId).toArray());
        return CalcTestData.plain(row.getBigDecimal("endqty")) + "/" + CalcTestData.plain(row.getBigDecimal("endcost"));
    }

    @Test
    public void unauditTakesBackTheBillsOwnLayer() {
        // Flag "1" processes both receipts. The second call passes "0" for 8502 alone, taking back
        // only that bill's layer.
        new FIFOCalculate(new Long[]{8501L, 8502L}, "cal_costrecord", "1", 400L).calculate();
        new FIFOCalculate(new Long[]{8502L}, "cal_costrecord", "0", 400L).calculate();
        // Layer 8511 keeps its 10 units at 50, while 8512, which belongs to the undone bill, drops
        // to 0/0.
        assertEquals("10/50", layer(8511L));
        assertEquals("0/0", layer(8512L));
    }

    @Test
    public void issueBeyondStockLeavesANegativeLayer() {
        // Issue 8504 takes 15 from a 10-unit layer at unit 5: 15 × 5 = 75, and the layer goes to
        // 10 − 15 = −5 units and −25.
        new FIFOCalculate(new Long[]{8503L, 8504L}, "cal_costrecord", "1", 400L).calculate();
        assertEquals("75@5", CalcTestData.cost(8514L));
        assertEquals("-5/-25", layer(8513L));
    }

    @Test
    public void openingAlreadyIssuedCannotBeUnaudited() {
        CalMoveInvoker invoker = new CalMoveInvoker();
        // Audits opening bill 8601 as a FIFO layer; issue 8505 then takes 20 at unit 5 from it.
        invoker.doCalInitBillFifo(new Long[]{8601L}, "cal_initbill", "1", 400L);
        new FIFOCalculate(new Long[]{8505L}, "cal_costrecord", "1", 400L).calculate();
        assertEquals("20@5", CalcTestData.cost(8515L));

        // Once stock has been issued from the opening, calling the same method with "0" must throw
        // this exact message.
        KDBizException e = assertThrows(KDBizException.class,
                () -> invoker.doCalInitBillFifo(new Long[]{8601L}, "cal_initbill", "0", 400L));
        assertEquals("初始化数据已出库，不允许反审核。", e.getMessage());
    }
}
