/*
 * Implements IBatchLock with rows in t_cal_synclock: a row for a key means that key is locked, and
 * the row id stays in heldLocks until unlock deletes it. lock() walks the keys and serializes each
 * key's work with a short-lived distributed lock. Inside that lock it first deletes an expired row
 * and then inserts a row only if none exists. Keys already held are skipped, so a repeated lock()
 * only tries the keys still missing. Failed keys are reported through getLockFailIdMsgMap with a
 * message, not by an exception.
 */
package kd.fi.cal.common.lock;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 基于数据库表（t_cal_synclock，实体 cal_synclock）的批量锁：每个键一行，行存在即被锁；
 * 超过有效时长的行视为失效，加锁时先清除
 */
public class DbBatchLock implements IBatchLock {

    /** 键没有锁行时插入，返回插入行数（1 加锁成功，0 已被锁） */
    private static final String INSERT_SQL = "insert into t_cal_synclock (fid, flockkey, factionname, fcreatetime) "
            + "select ?, ?, ?, ? where not exists (select 1 from t_cal_synclock where flockkey = ?)";
    /**
     * Only a row for this key older than the cutoff is removed, so a holder within its time keeps
     * the lock.
     */
    private static final String DELETE_EXPIRED_SQL = "delete from t_cal_synclock where flockkey = ? and fcreatetime < ?";
    private static final String DELETE_SQL = "delete from t_cal_synclock where fid = ?";

    private final String actionName;
    private Integer expireTime;
    private Set<String> lockKeys = new HashSet<>(16);
    /** 已加锁的键 → 锁行id */
    private final Map<String, Long> heldLocks = new LinkedHashMap<>(16);
    private Map<Object, String> lockFailIdMsgMap = new HashMap<>(16);

    public DbBatchLock(String actionName) {
        this.actionName = actionName;
    }

    @Override
    public void setLockKeys(Set<String> lockKeys) {
        this.lockKeys = lockKeys == null ? new HashSet<>(1) : lockKeys;
    }

    @Override
    public void setExpireTime(Integer expireTime) {
        this.expireTime = expireTime;
    }

    @Override
    public void lock() {
        // The failure map is replaced on each call, so it reports only the latest attempt.
        lockFailIdMsgMap = new HashMap<>(16);
        for (String key : lockKeys) {
            if (heldLocks.containsKey(key)) {
                continue;
            }
            // 同一键的检查与插入串行执行
            DLock dLock = DLock.create("cal_synclock_" + key, actionName);
            try {
                dLock.lock();
                // Expiry applies only when expireTime, in seconds, is positive. Example: 600
                // deletes rows created more than 600000 ms before now.
                if (expireTime != null && expireTime > 0) {
                    Date expired = new Date(System.currentTimeMillis() - expireTime * 1000L);
                    DB.execute(CommonUtils.getCalDBRouteKey(), DELETE_EXPIRED_SQL, new Object[]{key, expired});
                }
                // The row id is generated before the insert so that unlock can later delete
                // exactly this row.
                long id = DB.genLongId("t_cal_synclock");
                int count = DB.update(CommonUtils.getCalDBRouteKey(), INSERT_SQL,
                        new Object[]{id, key, actionName, new Date(), key});
                // An insert count of 0 means a row already holds the key; nothing is stored and
                // the key is reported as failed.
                if (count > 0) {
                    heldLocks.put(key, id);
                } else {
                    lockFailIdMsgMap.put(key, ResManager.loadKDString("数据正在被其他操作处理，请稍后再试。",
                            "DbBatchLock_0", "fi-cal-business", new Object[0]));
                }
            } finally {
                // The distributed lock guards only the check and insert; after it is released, the
                // inserted row keeps the key locked.
                dLock.unlock();
                dLock.close();
            }
        }
    }

    @Override
    public Map<Object, String> getLockFailIdMsgMap() {
        return lockFailIdMsgMap;
    }

    @Override
    public void unlock() {
        // Only rows this instance inserted are deleted, by id, so rows held by other actions stay
        // in place.
        for (Long id : heldLocks.values()) {
            DB.execute(CommonUtils.getCalDBRouteKey(), DELETE_SQL, new Object[]{id});
        }
        heldLocks.clear();
    }
}
