/*
 * Two submit operations register request R1 for bill 1001 and then R2 for bill 1002. Locking 1002
 * must time out while R1 is held, even from a fresh lock object. Once R1 is released by request
 * and bill id, the same lock succeeds.
 */
package kd.fi.cal.business.bizfinint;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

/**
 * 业财一体化请求顺序锁：后登记的请求 R2 等前面的 R1 释放，超时报错（R2 已被扫描入队后的新调用也一样）；R1 释放后取得锁
 */
public class BizFinIntOrderRedisLockTest {

    @Test
    public void laterRequestWaitsForTheEarlierOne() throws Exception {
        BizFinIntHelperTest.seed();
        BizFinIntHelperTest.act("submit", "SUBMIT", 1001L);
        BizFinIntHelperTest.act("submit", "SUBMIT", 1002L);
        Set<Long> bill2 = Collections.singleton(1002L);
        BizFinIntOrderRedisLock lock = new BizFinIntOrderRedisLock();
        // 300 is the wait passed to tryLock. The lock must fail with exactly this timeout message.
        KDBizException e = assertThrows(KDBizException.class, () -> lock.tryLock(bill2, 300L));
        org.junit.jupiter.api.Assertions.assertEquals("核算单同步获取锁超时。", e.getMessage());
        // R2 已被扫描入队：同一请求的新调用从中间表取回请求号，同样等待
        assertThrows(KDBizException.class, () -> new BizFinIntOrderRedisLock().tryLock(bill2, 300L));

        new BizFinIntOrderRedisLock().releaseLockByBizId(Collections.singleton("R1"), Collections.singleton(1001L));
        // Throws nothing now that the earlier request is released.
        lock.tryLock(bill2, 300L);
    }
}
