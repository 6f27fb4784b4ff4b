/*
 * Seeds purchase receipts for two tests. The first audits and then un-audits receipt 1001, and
 * checks that its cost record and calculation bill are deleted and that material 700's balance
 * drops by its 10 units. The second audits receipt 1002, moves the current period to 202402, and
 * expects the un-audit to be refused.
 */
package kd.fi.cal.business.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 反审核（UN_AUDIT）：删除核算成本记录与核算单，冲回核算余额；往期单据不允许反审核
 */
public class SyncBizBill4UnAuditServiceProcessTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "purin");
    }

    /**
     * queryOne takes one cal_bal row filtered on material 700 alone and returns its balance
     * quantity as a whole number.
     */
    static int balanceQty() {
        return QueryServiceHelper.queryOne("cal_bal", "baseqty_bal", new QFilter("material", "=", 700L).toArray())
                .getBigDecimal("baseqty_bal").intValue();
    }

    @Test
    public void unAuditRemovesTheCostDataAndTakesBackTheBalance() {
        BillSync.act("SUBMIT", "im_purinbill", 1001L);
        BillSync.act("AUDIT", "im_purinbill", 1001L);
        // The balance is read after the audit rather than fixed in the test, so the check below
        // holds whatever the starting quantity is.
        int audited = balanceQty();
        BillSync.act("UN_AUDIT", "im_purinbill", 1001L);
        assertNull(BillSync.record(1001L, "id"));
        assertNull(QueryServiceHelper.queryOne("cal_calbill_pk", "id", new QFilter("bizbillid", "=", 1001L).toArray()));
        // Worked number: if the audited balance is 10, un-auditing the 10-unit receipt must leave
        // 0.
        assertEquals(audited - 10, balanceQty());
        assertEquals("1", BillSync.log(1001L, "UN_AUDIT").getString("success"));
    }

    @Test
    public void earlierPeriodBillIsNotUnAudited() {
        BillSync.act("SUBMIT", "im_purinbill", 1002L);
        BillSync.act("AUDIT", "im_purinbill", 1002L);
        BillSync.currentPeriod(202402L);
        // The period is restored in finally, so a failure here does not leave 202402 set for the
        // other test.
        try {
            BillSync.act("UN_AUDIT", "im_purinbill", 1002L);
        } finally {
            BillSync.currentPeriod(202401L);
        }
        assertEquals("往期单据不允许反审核。", BillSync.log(1002L, "UN_AUDIT").getString("log"));
        // The record keeps its audited status C.
        assertEquals("C", BillSync.record(1002L, "billstatus").getString("billstatus"));
    }
}
