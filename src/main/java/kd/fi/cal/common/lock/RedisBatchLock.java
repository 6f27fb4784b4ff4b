/*
 * Implements IBatchLock with one reentrant DLock per key, named prefix_key. lock() tries each key
 * without waiting, keeps acquired locks in heldLocks and records the rest with a message. unlock()
 * releases and closes every held lock and clears the map, and close() calls unlock(), so
 * try-with-resources releases everything.
 */
package kd.fi.cal.common.lock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 基于分布式锁（DLock）的批量锁，锁名为 前缀_键，同一调用方可重入（嵌套的同名动作照常加锁）；可用 try-with-resources 在结束时释放
 */
public class RedisBatchLock implements IBatchLock, AutoCloseable {

    private static final Log logger = LogFactory.getLog(RedisBatchLock.class);

    private final String lockPrefix;
    private final String description;
    private Integer expireTime;
    private Set<String> lockKeys = new HashSet<>(16);
    private final Map<String, DLock> heldLocks = new LinkedHashMap<>(16);
    private Map<Object, String> lockFailIdMsgMap = new HashMap<>(16);

    /**
     * @param actionName 动作名，作锁名前缀与锁描述
     */
    public RedisBatchLock(String actionName) {
        // The single-argument form uses the action name as both prefix and description and leaves
        // expireTime null.
        this(actionName, null, actionName);
    }

    /**
     * @param lockPrefix 锁名前缀
     * @param expireTime 锁的有效时长（秒）
     * @param description 锁描述
     */
    public RedisBatchLock(String lockPrefix, Integer expireTime, String description) {
        this.lockPrefix = lockPrefix;
        this.expireTime = expireTime;
        this.description = description;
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
        // Each call starts a fresh failure map, so failures from an earlier call are not reported
        // again.
        lockFailIdMsgMap = new HashMap<>(16);
        for (String key : lockKeys) {
            // Keys already held by this instance are skipped, so a repeated lock() only retries
            // the missing ones.
            if (heldLocks.containsKey(key)) {
                continue;
            }
            DLock dLock = DLock.createReentrant(lockPrefix + "_" + key, description);
            // tryLock returns at once, so a key held elsewhere fails instead of waiting.
            if (dLock.tryLock()) {
                heldLocks.put(key, dLock);
            } else {
                // A lock that was not acquired is closed immediately because it is not kept for
                // unlock.
                dLock.close();
                lockFailIdMsgMap.put(key, ResManager.loadKDString("数据正在被其他操作处理，请稍后再试。",
                        "RedisBatchLock_0", "fi-cal-business", new Object[0]));
            }
        }
        logger.info("RedisBatchLock.lock " + lockPrefix + " held=" + heldLocks.size() + ", failed="
                + lockFailIdMsgMap.size() + ", expireTime=" + expireTime);
    }

    @Override
    public Map<Object, String> getLockFailIdMsgMap() {
        return lockFailIdMsgMap;
    }

    @Override
    public void unlock() {
        for (DLock dLock : heldLocks.values()) {
            try {
                // close runs in finally, so it still runs when unlock throws.
                dLock.unlock();
            } finally {
                dLock.close();
            }
        }
        heldLocks.clear();
    }

    @Override
    public void close() {
        unlock();
    }
}
