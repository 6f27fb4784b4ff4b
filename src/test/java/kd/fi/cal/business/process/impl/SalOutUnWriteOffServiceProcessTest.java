/*
 * Seeds two receipts and sales out bill 2001, audits them, and runs SALE_WRITEOFF on receivable
 * verify record 4001 so that split records exist before the test. The test calls SALE_UN_WRITEOFF
 * while holding a distributed lock named after bill 2001, and expects a busy-data refusal with the
 * split kept. It then calls it again after the lock is released and expects the split to be
 * removed.
 */
package kd.fi.cal.business.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.service.CalBizService;

/**
 * 销售出库反核销（SALE_UN_WRITEOFF）：删除核销拆出的 A、B 单，出库单的核算成本记录回到未核销；单据被锁时不反核销
 */
public class SalOutUnWriteOffServiceProcessTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "purin", "salout", "writeoff");
        BillSync.act("SUBMIT", "im_purinbill", 1001L, 1002L);
        BillSync.act("AUDIT", "im_purinbill", 1001L, 1002L);
        BillSync.act("SUBMIT", "im_saloutbill", 2001L);
        BillSync.act("AUDIT", "im_saloutbill", 2001L);
        // The write-off runs in setup, so the test starts from a split state.
        new CalBizService().doService("SALE_WRITEOFF", null, BillSync.bills("ar_verifyrecord", 4001L));
    }

    static boolean split() {
        return QueryServiceHelper.exists("cal_costrecord", new QFilter[]{new QFilter("bizbillid", "=", 2001L), new QFilter("issplitcreate", "=", true)});
    }

    @Test
    public void unWriteOffIsRefusedWhileTheBillIsLockedThenRemovesTheSplit() {
        assertTrue(split());
        // try-with-resources releases the lock on leaving the block, so the second call below runs
        // without it.
        try (DLock held = DLock.create("SALE_UN_WRITEOFF_2001")) {
            // While this lock is held, the service call below is expected to log the busy message
            // rather than remove the split.
            held.tryLock();
            new CalBizService().doService("SALE_UN_WRITEOFF", new HashMap<>(), BillSync.bills("ar_verifyrecord", 4001L));
        }
        assertEquals("YSHX-0001：数据正在被其他操作处理，请稍后再试。", BillSync.log(4001L, "SALE_UN_WRITEOFF").getString("log"));
        assertTrue(split());

        // Same call as inside the lock; only the released lock differs.
        new CalBizService().doService("SALE_UN_WRITEOFF", new HashMap<>(), BillSync.bills("ar_verifyrecord", 4001L));
        assertFalse(split());
        // With the split removed, the out bill's record has its full quantity of 5 again.
        assertEquals(5, BillSync.record(2001L, "entry.baseqty").getBigDecimal("entry.baseqty").intValue());
    }
}
