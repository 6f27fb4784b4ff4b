/*
 * Holds the sync lock on a purchase-in bill from another thread, then runs SUBMIT through
 * CalBizService. The requeued attempt also finds the lock, so the bill's business log must end in
 * the error state.
 */
package kd.fi.cal.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.business.process.impl.BillSync;

/**
 * 核算业务服务的排队执行：单据被其他请求锁住时，重新排队的动作再执行一次后记为业务错误，留给业务日志重新执行
 */
public class CalBizServiceTest {

    @Test
    public void actionStillLockedAfterItsRetryEndsAsABusinessError() throws Exception {
        BillSync.seed("base", "purin");
        OperationServiceHelper.executeOperate("submit", "im_purinbill", new Object[] {1001L});
        // The other thread takes the SUBMIT lock on bill 1001 and never releases it, so every
        // attempt in the main thread fails to lock.
        Thread other = new Thread(() -> new SyncLockHelper("SUBMIT", BillSync.bills("im_purinbill", 1001L)).lock());
        other.start();
        other.join();

        new CalBizService().doService("SUBMIT", null, BillSync.bills("im_purinbill", 1001L));
        // The business log for bill 1001's SUBMIT must hold success "3" once the single requeued
        // run has failed too.
        assertEquals("3", BillSync.log(1001L, "SUBMIT").getString("success"));
    }
}
