/*
 * Seeds two purchase receipts, submits and audits both, then runs RESYNC on each. Receipt 1001
 * must get a new cost record id with status C and a success log. Receipt 1002 is first flagged as
 * vouchered by a direct update; it must keep its id and log a refusal. The tests work on different
 * receipts, so their order does not matter.
 */
package kd.fi.cal.business.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 重新同步（RESYNC）：删除业务单据的核算成本记录再按已审核的业务单据重新生成；已生成凭证的不能重新同步
 */
public class ReSyncBillProcessTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "purin");
        BillSync.act("SUBMIT", "im_purinbill", 1001L, 1002L);
        BillSync.act("AUDIT", "im_purinbill", 1001L, 1002L);
    }

    @Test
    public void reSyncRemakesTheCostRecord() {
        long before = BillSync.record(1001L, "id").getLong("id");
        BillSync.act("RESYNC", "im_purinbill", 1001L);
        // A changed id shows the old record was deleted and a new one made, not updated in place.
        assertNotEquals(before, BillSync.record(1001L, "id").getLong("id"));
        assertEquals("C", BillSync.record(1001L, "billstatus").getString("billstatus"));
        assertEquals("1", BillSync.log(1001L, "RESYNC").getString("success"));
    }

    @Test
    public void recordWithVoucherIsNotReSynced() {
        // Setting fisvoucher directly in the cal database marks the record as vouchered without
        // running any voucher process.
        DB.execute(DBRoute.of("cal"), "update t_cal_calcostrecord set fisvoucher = '1' where fbizbillid = 1002");
        long before = BillSync.record(1002L, "id").getLong("id");
        BillSync.act("RESYNC", "im_purinbill", 1002L);
        assertTrue(BillSync.log(1002L, "RESYNC").getString("log").endsWith("核算成本记录“CGRK-0002”已生成凭证，不能重新同步。"));
        // The unchanged id proves that nothing was deleted before the refusal.
        assertEquals(before, BillSync.record(1002L, "id").getLong("id"));
    }
}
