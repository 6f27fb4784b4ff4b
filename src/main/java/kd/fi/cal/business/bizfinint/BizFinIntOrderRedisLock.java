/*
 * Orders concurrent business-to-finance sync requests that share cost-record lock keys. Under a
 * distributed lock per account, rows newly added to the coordination table are read, and each
 * request id is appended to a queue per lock key, ordered by the row's creation time. The queues
 * live in the "cal" app cache. tryLock refreshes the queues, learns the caller's own request id,
 * then polls until that id heads the queue of every lock key of its bills or the timeout passes.
 * releaseLock and releaseLockByBizId later remove request ids from those queues under the same
 * distributed lock.
 */
package kd.fi.cal.business.bizfinint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.business.process.inner.CalLockKeyHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ScmParamsHelper;
import kd.fi.cal.common.helper.WriteLogHelper;

public class BizFinIntOrderRedisLock {

    private static final Log logger = LogFactory.getLog(BizFinIntOrderRedisLock.class);

    /**
     * Cache key of the map from lock key to its ordered request-id queue. Suffixed with the
     * account id, it also names the distributed lock that guards every read-modify-write of that
     * map.
     */
    private String lockCacheKey = "BIZ_FIN_INT_ORDER_CACHE";
    private static final String scanInvTableTimeKey = "scaninvtabletime";
    /**
     * Bills of the current tryLock call, matched against coordination rows to find this instance's
     * request id.
     */
    private Set<Long> bizBillIds = new HashSet<>(16);
    /**
     * Request id of this instance, empty until found. Once set, it is kept for later calls on the
     * same instance.
     */
    private String reqId = "";

    /**
     * A timeout of -1 makes doTryLock fall back to the configured database timeout.
     */
    public void tryLock(Set<Long> bizBillIds) {
        tryLock(bizBillIds, -1L);
    }

    public void tryLock(Set<Long> bizBillIds, long timeoutMillis) {
        try (TraceSpan span = Tracer.create("BizFinIntOrderRedisLock", "tryLock")) {
            doTryLock(bizBillIds, timeoutMillis);
        }
    }

    private void doTryLock(Set<Long> bizBillIds, long timeoutMillis) {
        // When business-finance integration is off, no queue is built and the caller proceeds at
        // once.
        boolean isBizFinInt = ScmParamsHelper.isEnable("INV0005");
        if (!isBizFinInt) {
            return;
        }
        // A zero or negative timeout, including the -1 from the one-argument overload, is replaced
        // by the BIZFININT_REDIS_TIMEOUT parameter, read as milliseconds.
        if (timeoutMillis <= 0L) {
            Integer redisTimeout = CalDbParamServiceHelper.getInteger(CalDbParamConstant.BIZFININT_REDIS_TIMEOUT);
            timeoutMillis = redisTimeout;
        }
        this.bizBillIds = bizBillIds;

        long now = TimeServiceHelper.now().getTime();
        // Scanning and queue writes happen only while holding this lock, so two requests can't
        // append to the cached map at once. Waiting in getLock happens after the lock is released.
        try (
            DLock dlock = DLock.createReentrant(lockCacheKey + CacheKeyUtil.getAcctId(), "BizFinIntOrderRedisLock")) {
            dlock.lock();
            IAppCache cache = getAppCache();
            Long lastScanInvTableTime = cache.get(scanInvTableTimeKey, Long.class);
            // A scan runs only when the clock has advanced past the last scan time, so a repeat at
            // the same millisecond rescans nothing.
            if (lastScanInvTableTime == null || now > lastScanInvTableTime) {
                scanInvCoorTableOrder(lastScanInvTableTime, now);
            }
            // 本请求的登记已被其他请求扫描入队时，从中间表取本请求的请求号
            if (StringUtils.isEmpty(this.reqId)) {
                // The scan above only sees rows added since the last scan, so this full read from
                // time 0 finds the request id when another request already queued this one's rows.
                for (Row row : new BizFinIntCoorTableManager().getInvCoorTableDs(0L, now)) {
                    if (bizBillIds.contains(row.getLong("FBILLID"))) {
                        this.reqId = row.getString("FREQUESTID");
                        break;
                    }
                }
            }
        }
        // If reqId is still empty here, getLock returns on its first pass without waiting.
        getLock(bizBillIds, timeoutMillis);
    }

    /**
     * Polls every 100 ms. This request may proceed once, for each of its lock keys, the queue is
     * empty, missing, or headed by its own reqId. For example, with a 30000 ms timeout and a
     * blocked key, it gives up after roughly 300 polls with a KDBizException.
     */
    private void getLock(Set<Long> bizBillIds, long timeoutMillis) {
        List<String> curLockKeys = new CalLockKeyHelper().getCostRecBillLockKeyListByBizBill(bizBillIds);

        long startTime = TimeServiceHelper.now().getTime();
        while (true) {
            Map<String, List<String>> lockKeyReqIdMap = getLockKeyReqIdsMap();
            boolean isLockSucess = true;
            for (String lockKey : curLockKeys) {
                List<String> reqIds = lockKeyReqIdMap.get(lockKey);
                // A key with no queue counts as free.
                reqIds = reqIds == null ? new ArrayList<>(0) : reqIds;
                if (reqIds.isEmpty()) {
                    continue;
                }
                // 当前请求需要等待其余的请求执行完毕后
                if (!reqIds.get(0).equals(this.reqId) && !StringUtils.isEmpty(this.reqId)) {
                    isLockSucess = false;
                }
            }

            if (isLockSucess) {
                return;
            }
            if (TimeServiceHelper.now().getTime() - startTime >= timeoutMillis) {
                String msg = ResManager.loadKDString("核算单同步获取锁超时。", "BizFinIntOrderRedisLock_0", "fi-cal-business");
                throw new KDBizException(msg);
            }
            try {
                // An interrupt is only logged, and polling goes on until success or timeout.
                Thread.sleep(100);
            } catch (InterruptedException interruptedException) {
                WriteLogHelper.writeErrorLog(logger, "BizFinIntOrderRedisLock-getLock", interruptedException);
            }
        }

    }

    /**
     * 扫描中间表新增的请求，按创建时间顺序登记到各锁的请求队列
     */
    private void scanInvCoorTableOrder(Long lastScanInvTableTime, long now) {
        IAppCache cache = getAppCache();
        // 上次扫描时间为空时取0
        lastScanInvTableTime = lastScanInvTableTime == null ? 0L : lastScanInvTableTime;
        // Only rows from the last scan time up to now are read; with no earlier scan the window
        // starts at 0.
        DataSet invCoorDs = new BizFinIntCoorTableManager().getInvCoorTableDs(lastScanInvTableTime, now);

        Map<String, Set<Long>> reqIdBizBillIdsMap = new HashMap<>(16);
        Map<String, Long> reqIdOpTimesMap = new HashMap<>(16);
        Map<String, String> entityBizBillIdReqIdMap = new HashMap<>(16);
        Map<String, Set<Long>> entityBizBillIdsMap = new HashMap<>(16);
        for (Row row : invCoorDs) {
            String requestId = row.getString("FREQUESTID");
            String bizEntity = row.getString("FENTITYNUM");
            Long bizBillId = row.getLong("FBILLID");
            Long createTime = row.getDate("FCREATETIME").getTime();

            Set<Long> tmpBizBillIds = reqIdBizBillIdsMap.computeIfAbsent(requestId, k -> new HashSet<>(16));
            tmpBizBillIds.add(bizBillId);
            // A request's time is overwritten by each of its rows, so its last row's creation time
            // is what orders it.
            reqIdOpTimesMap.put(requestId, createTime);

            // Keyed by entity number joined with bill id, to match the keys of
            // getBizEntityBizBillIdDimsMap. A later row for the same bill replaces the earlier
            // request.
            entityBizBillIdReqIdMap.put(bizEntity + bizBillId, requestId);
            // Takes the first request found for any of this call's bills as this instance's own
            // request id.
            if (StringUtils.isEmpty(this.reqId) && bizBillIds.contains(bizBillId)) {
                this.reqId = requestId;
            }

            Set<Long> tmpEntBillIds = entityBizBillIdsMap.computeIfAbsent(bizEntity, k -> new HashSet<>(16));
            tmpEntBillIds.add(bizBillId);
        }

        CalLockKeyHelper calLockKeyHelper = new CalLockKeyHelper();
        // Called for its side effect of filling the map read on the next line; the returned list
        // is not used.
        calLockKeyHelper.getCostRecBillLockKeyListByBizBill(entityBizBillIdsMap);
        Map<String, Set<String>> bizEntityBizBillIdDimsMap = calLockKeyHelper.getBizEntityBizBillIdDimsMap();

        // 锁和请求号的映射
        Map<String, List<String>> lockKeyReqIdsMap = getLockKeyReqIdsMap();

        // 锁和请求号的映射
        Map<String, Set<String>> dimReqIdsMap = new HashMap<>(16);
        // Inverts bill-to-dimension into dimension-to-request set, so requests touching different
        // bills that share a lock dimension land in one queue.
        for (Entry<String, String> entBizIdReqIdEnt : entityBizBillIdReqIdMap.entrySet()) {
            String entBizId = entBizIdReqIdEnt.getKey();
            String reqId = entBizIdReqIdEnt.getValue();

            // Bills with no lock dimensions never queue a request.
            Set<String> dims = bizEntityBizBillIdDimsMap.get(entBizId);
            if (dims == null || dims.isEmpty()) {
                continue;
            }
            // 不同单据的同步锁加入集合
            for (String dim : dims) {
                Set<String> tmpReqIds = dimReqIdsMap.computeIfAbsent(dim, k -> new HashSet<>(16));
                tmpReqIds.add(reqId);
            }
        }

        // 锁对应的请求id排序
        for (Entry<String, Set<String>> dimReqIdsEnt : dimReqIdsMap.entrySet()) {
            String dim = dimReqIdsEnt.getKey();
            List<String> reqIds = new ArrayList<>(dimReqIdsEnt.getValue());
            Comparator<String> comparator = getComparator(reqIdOpTimesMap);
            // Sorts ascending by creation time. For example, requests created at 1000 and 900 on
            // one dimension order as the 900 one first.
            Collections.sort(reqIds, comparator);

            // 缓存中已有的请求号
            List<String> hasReqIds = lockKeyReqIdsMap.computeIfAbsent(dim, k -> new ArrayList<>(16));

            // 缓存中已有的顺序排在前面，新加入请求号排在后面
            hasReqIds.addAll(reqIds);

        }

        // 更新到分布式缓存中
        cache.put(lockCacheKey, lockKeyReqIdsMap);
        // Storing now as the scan time makes the next scan start where this one ended.
        cache.put(scanInvTableTimeKey, now);

    }

    /**
     * Compares with explicit branches, so long differences can't overflow an int. Unknown requests
     * count as time 0 and sort first.
     */
    private Comparator<String> getComparator(Map<String, Long> reqIdOpTimesMap) {
        Comparator<String> comparator = new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                Long oneOpTime = reqIdOpTimesMap.get(o1);
                Long otherOpTime = reqIdOpTimesMap.get(o2);

                oneOpTime = oneOpTime == null ? 0L : oneOpTime;
                otherOpTime = otherOpTime == null ? 0L : otherOpTime;

                if (oneOpTime > otherOpTime) {
                    return 1;
                } else if (oneOpTime < otherOpTime) {
                    return -1;
                }
                return 0;
            }

        };
        return comparator;
    }

    private IAppCache getAppCache() {
        return AppCache.get("cal");
    }

    /**
     * Returns the cached queue map, or a new empty map when none is cached. Changes reach other
     * requests only after the caller puts the map back.
     */
    private Map<String, List<String>> getLockKeyReqIdsMap() {
        IAppCache cache = getAppCache();
        Map<String, List<String>> lockKeyOpTimesMap = cache.get(lockCacheKey, Map.class);
        lockKeyOpTimesMap = lockKeyOpTimesMap == null ? new HashMap<>(16) : lockKeyOpTimesMap;
        return lockKeyOpTimesMap;
    }

    /**
     * Derives the lock keys from the bills the same way getLock does, so every queue the request
     * waited on gets cleaned.
     */
    public void releaseLockByBizId(Set<String> reqIds, Set<Long> bizBillIds) {
        List<String> curLockKeys = new CalLockKeyHelper().getCostRecBillLockKeyListByBizBill(bizBillIds);
        releaseLock(new HashSet<>(curLockKeys), reqIds);
    }

    /**
     * An empty key set returns before the distributed lock is taken.
     */
    public void releaseLock(Set<String> lockKeys, Set<String> reqIds) {
        if (lockKeys.isEmpty()) {
            return;
        }

        try (DLock dlock = DLock.createReentrant(lockCacheKey + CacheKeyUtil.getAcctId(),
            "BizFinIntOrderRedisLock-release");) {
            dlock.lock();
            Map<String, List<String>> lockKeyReqIdMap = getLockKeyReqIdsMap();
            // 从各锁的请求队列中移除请求号
            for (String lockKey : lockKeys) {
                List<String> curReqIds = lockKeyReqIdMap.get(lockKey);
                if (curReqIds == null || curReqIds.isEmpty()) {
                    continue;
                }
                Iterator<String> iterator = curReqIds.iterator();
                // Stops scanning a queue once it has removed as many entries as reqIds holds. For
                // example, with reqIds {A,B} and a queue [A,C,B,D], it removes A and B and never
                // looks at D.
                int count = 0;
                while (iterator.hasNext()) {
                    String curReqId = iterator.next();
                    if (reqIds.contains(curReqId)) {
                        iterator.remove();
                        count++;
                    }
                    if (count >= reqIds.size()) {
                        break;
                    }
                }
                // A key whose queue has emptied is dropped, so getLock sees it as free.
                if (curReqIds.isEmpty()) {
                    lockKeyReqIdMap.remove(lockKey);
                }
            }
            IAppCache cache = getAppCache();
            // Writes the whole map back while still holding the lock, so no concurrent scan's
            // appends are overwritten.
            cache.put(lockCacheKey, lockKeyReqIdMap);
        }

    }

}
