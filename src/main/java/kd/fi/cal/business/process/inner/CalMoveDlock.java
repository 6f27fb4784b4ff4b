/*
 * Acquires distributed locks for cost calculation work, keyed by the current account and by the
 * sorted keys CalLockKeyHelper derives from bills or cost records. Each public add method builds
 * the keys and hands them to addLockBatch. It skips keys already in hasKeyLockMap, acquires the
 * rest through getDlock with optional retries and records them in curKeyLockMap, the map every add
 * method returns. calMoveNotLock turns locking off, and lockRangeDiv chooses per-key locks over
 * one account-wide lock. On failure the locks in curKeyLockMap are closed, and
 * releaseLockAfterTxEnd closes a given list when the transaction ends.
 */
package kd.fi.cal.business.process.inner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.WriteLogHelper;

/**
 * 计算模块基于分布式锁的中间件
 */
public class CalMoveDlock{
    private static Log log = LogFactory.getLog(CalMoveDlock.class);

    /**
     * Set by the caller through setHasKeyLockMap; keys found here count as already held and are
     * not locked again.
     */
    private Map<String,DLock> hasKeyLockMap; //已持有的锁
    /**
     * Accumulates over every add call on this instance, and each add method returns this same map.
     */
    private HashMap<String, DLock> curKeyLockMap; //本次接口需要的锁

    /**
     * When false, addLockBatch takes one lock for the whole account, and the adjustment and
     * initial bill paths lock nothing.
     */
    private Boolean lockRangeDiv; //是否锁范围分录和策略维度
    /*是否算模不加锁*/
    private Boolean calMoveNotLock;// 判断打开或关闭算模不加锁的参数


    /**
     * Both parameters are read once here, so a changed value only affects new instances.
     */
    public CalMoveDlock(){
        this.hasKeyLockMap = new HashMap<>(16);
        this.curKeyLockMap = new HashMap<>(16);
        this.lockRangeDiv = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_LOCK_RANGE_DIV);
        this.calMoveNotLock = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_MOVE_NOT_LOCK);
    }
    /**
     * 依据来源单据id列表添加锁。 给定中间件锁的范围分录加锁
     * @param bizBillIds 来源单据id列表
     * @return 本次接口需要的锁
     */
    public Map<String, DLock> addLockBatchByCostRecord(Set<Long> bizBillIds){
        CalLockKeyHelper calLockKeyHelper = new CalLockKeyHelper();
        // There is no early return here, so with lockRangeDiv off the account-wide lock is still
        // taken even when no key is found.
        List<String> lockKeys = calLockKeyHelper.getCostRecBillLockKeyListByBizBill(bizBillIds);
        addLockBatch(lockKeys);
        return this.curKeyLockMap;
    }

    /**
     * 依据成本记录id列表添加锁。 给定中间件锁的范围分录加锁
     * @param costRecIds
     * @return
     */
    public Map<String, DLock> addLockBatchByCostRecordId(Set<Long> costRecIds){
        CalLockKeyHelper calLockKeyHelper = new CalLockKeyHelper();
        List<String> lockKeys = calLockKeyHelper.getCostRecordBillLockKeyList(costRecIds);
        addLockBatch(lockKeys);
        return this.curKeyLockMap;
    }

    /**
     * 依据调整单id列表添加锁。 给定中间件锁的范围分录加锁
     * @param costAdjustBillIds
     * @return
     */
    public Map<String, DLock> addLockBatchByCostAdjust(Set<Long> costAdjustBillIds){
        if(!this.lockRangeDiv){ //不锁范围分录和策略维度
            return this.curKeyLockMap;
        }
        CalLockKeyHelper calLockKeyHelper = new CalLockKeyHelper();
        List<String> lockKeys = calLockKeyHelper.getCostAdjustBillLockKeyList(costAdjustBillIds);
        // With no keys there is nothing to lock per key, so the call returns before addLockBatch.
        if(lockKeys.size()<1){
            return this.curKeyLockMap;
        }
        addLockBatch(lockKeys);
        return this.curKeyLockMap;
    }

    /**
     * 依据期初数id列表添加锁。 给定中间件锁的范围分录加锁
     * @param calInitBillIds
     * @return
     */
    public Map<String, DLock> addLockBatchByInitCalBill(Set<Long> calInitBillIds){
        if(!this.lockRangeDiv){ //不锁范围分录和策略维度
            return this.curKeyLockMap;
        }
        CalLockKeyHelper calLockKeyHelper = new CalLockKeyHelper();
        List<String> lockKeys = calLockKeyHelper.getCalInitBillLockKeyList(calInitBillIds);
        if(lockKeys.size()<1){
            return this.curKeyLockMap;
        }
        addLockBatch(lockKeys);
        return this.curKeyLockMap;
    }

    /**
     * 获取锁
     * @param curLockKey
     * @param desc
     * @return
     */
    private DLock getDlock(String curLockKey, String desc){
        DLock curDlock = null;
        // Example: with 3 retries the lock is tried at most three times, pausing 100 ms after each
        // of the first two failures, and the third failure is rethrown.
        final int lockRetryTimes= CalDbParamServiceHelper.getInteger(CalDbParamConstant.LOCK_RETRY_TIMES); //锁重试次数

        //不开启锁重试机制，直接加锁
        if( lockRetryTimes <= 0){
            // A count of zero or less means one attempt whose failure propagates; the loop below
            // then runs no iterations.
            curDlock = DLock.createReentrant(curLockKey,desc);
            curDlock.lock();
        }

        //开启锁重试机制
        for (int i = 0; i < lockRetryTimes; i++) {
            try {
                curDlock = DLock.createReentrant(curLockKey,desc);
                curDlock.lock();
                break;
            } catch (Throwable e) {
                if(i >= lockRetryTimes -1) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interruptedException) {
                    // An interrupt during the pause is only logged, and the next attempt proceeds.
                    WriteLogHelper.writeErrorLog(log,"CalMoveDlock-getDlock", interruptedException);
                }
            }
        }

        return curDlock;
    }

    /**
     * 释放全部锁
     */
    private void releaseAllLock(){
        for (DLock curLock: this.curKeyLockMap.values()) {
            curLock.close();
        }
    }

    /**
     * 批量添加锁
     * @param lockKeys
     */
    private void addLockBatch(List<String> lockKeys) {
        if(calMoveNotLock){ //算模不加锁
            return;
        }

        try (TraceSpan span = Tracer.create("CalMoveDlock", "addLockBatch")) {
            String acctId = CacheKeyUtil.getAcctId();
            //区分核算范围分录
            if(lockRangeDiv) {
                for (String lockKey : lockKeys) {
                    // Keys are prefixed by the account id and arrive sorted, so instances acquire
                    // shared keys in the same order.
                    String curLockKey = "fi-cal-billsynclock_calmove" + acctId + "_" + lockKey;
                    if(!this.getHasKeyLockMap().containsKey(curLockKey)){
                        DLock curDLock = getDlock(curLockKey,"fi-cal-billsynclock_calmove");
                        this.curKeyLockMap.put(curLockKey,curDLock);
                    }
                }
            }else{
                String curLockKey = "fi-cal-billsynclock_calmove" + acctId;
                if(!this.getHasKeyLockMap().containsKey(curLockKey)){
                    DLock curDLock = getDlock(curLockKey,"fi-cal-billsynclock_calmove");
                    this.curKeyLockMap.put(curLockKey,curDLock);
                }
            }

        } catch(Throwable e){
            // Closes every lock in curKeyLockMap, including those from earlier calls on this
            // instance, then rethrows.
            this.releaseAllLock();
            throw e;
        }
    }

    public void setHasKeyLockMap(Map<String, DLock> hasKeyLockMap) {
        this.hasKeyLockMap = hasKeyLockMap;
    }

    public Map<String, DLock> getHasKeyLockMap() {
        return hasKeyLockMap;
    }

    /**
     * 事务结束后释放锁
     * @param locks
     */
    public void releaseLockAfterTxEnd(List<DLock> locks) {
        // The rollbacked flag is not read, so the given locks are closed whether the transaction
        // committed or rolled back.
        CommitListener commitListener = new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                    for (DLock lock : locks) {
                        lock.close();
                    }
            }
        };
        TX.addCommitListener(commitListener);
    }
}
