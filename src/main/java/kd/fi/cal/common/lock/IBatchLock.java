package kd.fi.cal.common.lock;

import java.util.Map;
import java.util.Set;

/**
 * 批量锁：一次对一批键加锁，记录加锁失败的键及原因；已加上的锁在 unlock 时一并释放
 */
public interface IBatchLock {

    void setLockKeys(Set<String> lockKeys);

    /**
     * 锁的有效时长（秒）
     */
    void setExpireTime(Integer expireTime);

    /**
     * 对当前的键逐个加锁，失败的键记入 getLockFailIdMsgMap
     */
    void lock();

    /**
     * 最近一次 lock 加锁失败的键 → 失败信息
     */
    Map<Object, String> getLockFailIdMsgMap();

    void unlock();
}
