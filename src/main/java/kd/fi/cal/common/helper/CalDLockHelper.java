/*
 * Puts off unlocking distributed locks until the current transaction ends, by registering a commit
 * listener.
 */
package kd.fi.cal.common.helper;

import java.util.List;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;

/**
 * 分布式锁：事务提交或回滚后再释放。
 */
public class CalDLockHelper {

    /**
     * 当前事务结束（提交或回滚）后释放锁
     */
    public static void releaseLockAfterTxEnd(final List<DLock> locks) {
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                // Runs on both commit and rollback; the rollbacked flag is ignored, so the locks
                // are unlocked in either case.
                for (DLock lock : locks) {
                    lock.unlock();
                }
            }
        });
    }
}
