/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Rows kept in memory under a cache id until the CacheHint's timeout (Algo.getCacheDataSet finds them). */
public class CachedDataSet {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();
    private final String cacheId;
    private final RowMeta meta;
    private final List<Object[]> rows;
    private final long expires;

    private CachedDataSet(String cacheId, RowMeta meta, List<Object[]> rows, long expires) {
        this.cacheId = cacheId;
        this.meta = meta;
        this.rows = rows;
        this.expires = expires;
    }

    static CachedDataSet put(RowMeta meta, List<Object[]> rows, CacheHint hint) {
        CachedDataSet c = new CachedDataSet(UUID.randomUUID().toString(), meta, rows,
                System.currentTimeMillis() + hint.getTimeoutMillis());
        CACHE.put(c.cacheId, c);
        return c;
    }

    static CachedDataSet get(String cacheId) {
        CachedDataSet c = cacheId == null ? null : CACHE.get(cacheId);
        if (c != null && c.expires < System.currentTimeMillis()) {
            CACHE.remove(cacheId);
            c = null;
        }
        if (c == null) {
            throw new IllegalStateException("no cached DataSet with id " + cacheId + " (unknown or expired)");
        }
        return c;
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** Rows start .. start+limit-1 (fewer at the end). */
    public List<Row> getList(int start, int limit) {
        List<Row> out = new ArrayList<>();
        for (int i = Math.max(0, start); i < Math.min(rows.size(), start + limit); i++) {
            out.add(new DataSet.ArrayRow(meta, rows.get(i)));
        }
        return out;
    }

    /** A DataSet of all cached rows. */
    public DataSet toDataSet(Algo algo, boolean closeCache) {
        if (closeCache) {
            close();
        }
        return new DataSet(meta, new ArrayList<>(rows));
    }

    public void close() {
        CACHE.remove(cacheId);
    }
}
