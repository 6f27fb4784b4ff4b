/*
 * Hands out primary keys for one table by fetching a batch from the platform and serving them one
 * at a time.
 */
package kd.fi.cal.common.helper;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * 按表批量取主键ID：每次向平台申请一批，用完再取下一批。
 */
public class IDGenerator {

    private static final int DEFAULT_BATCH = 1000;

    private final String tableName;

    private final int batchSize;

    /**
     * The array starts empty so that the first getId fetches a batch.
     */
    private long[] ids = new long[0];

    private int index = 0;

    public IDGenerator(String tableName) {
        this(tableName, DEFAULT_BATCH);
    }

    public IDGenerator(String tableName, int batchSize) {
        this.tableName = tableName;
        // A batch size of zero or less falls back to 1000.
        this.batchSize = batchSize > 0 ? batchSize : DEFAULT_BATCH;
    }

    /**
     * 下一个ID
     */
    public long getId() {
        if (index >= ids.length) {
            // When the batch runs out, a fresh one replaces it and the index resets.
            ids = DBServiceHelper.genLongIds(tableName, batchSize);
            index = 0;
        }
        return ids[index++];
    }
}
