/*
 * Seeds purchase receipts and checks AUDIT in two cases. Submitted receipt 1001 is audited
 * together with never-submitted receipt 1005, and both must reach status C. Receipt 1002 is
 * audited after the current period moves to 202402, and that audit must be refused.
 */
package kd.fi.cal.business.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 审核（AUDIT）第一步：核算成本记录带上审核信息、确认期间，校验通过后进入后续步骤；未提交过的单据先生成核算成本记录
 */
public class SyncBizBill4AuditNewServiceProcessTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "purin");
    }

    @Test
    public void auditConfirmsTheSubmittedCostRecordAndMakesTheMissingOne() {
        BillSync.act("SUBMIT", "im_purinbill", 1001L);
        // Receipt 1005 was never submitted, yet its record must be C afterwards.
        BillSync.act("AUDIT", "im_purinbill", 1001L, 1005L);
        assertEquals("C", BillSync.record(1005L, "billstatus").getString("billstatus"));
        DynamicObject record = BillSync.record(1001L, "billstatus,auditor,period,entry.entrystatus");
        assertEquals("C", record.getString("billstatus"));
        assertEquals("C", record.getString("entry.entrystatus"));
        // A non-zero auditor id shows the audit information was written to the record.
        assertNotEquals(0L, record.getLong("auditor"));
        assertEquals(202401L, record.getLong("period"));
        assertEquals("1", BillSync.log(1001L, "AUDIT").getString("success"));
    }

    @Test
    public void earlierPeriodBillIsRefused() {
        BillSync.act("SUBMIT", "im_purinbill", 1002L);
        BillSync.currentPeriod(202402L);
        // finally puts the current period back to 202401 even if the audit throws, so the other
        // test does not run against 202402.
        try {
            BillSync.act("AUDIT", "im_purinbill", 1002L);
        } finally {
            BillSync.currentPeriod(202401L);
        }
        assertEquals("往期单据不允许同步到当期。", BillSync.log(1002L, "AUDIT").getString("log"));
        // The refused receipt's record stays at the submitted status B.
        assertEquals("B", BillSync.record(1002L, "billstatus").getString("billstatus"));
    }
}
