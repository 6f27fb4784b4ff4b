/*
 * Deletes large sets of rows in batches: the ids are read first, then removed with one id-in
 * filter per batch.
 */
package kd.fi.cal.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 大批量数据的分批执行
 */
public class BatchExcuteHelper {

    private static final Log logger = LogFactory.getLog(BatchExcuteHelper.class);

    private BatchExcuteHelper() {
    }

    /**
     * 按过滤条件查出数据id，每 batchSize 条删除一次
     *
     * @param isLog 是否记录每批的删除日志
     */
    public static void batchDelete(String entity, QFilter filter, int batchSize, boolean isLog) {
        // A zero or negative batch size falls back to 10000 rows per delete.
        int size = batchSize <= 0 ? 10000 : batchSize;
        List<Object> ids = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filter.toArray())) {
            ids.add(row.get("id"));
        }
        // With 25000 ids and a size of 10000, the batches are 10000, 10000 and 5000, and the log
        // shows 10000/25000, 20000/25000 and 25000/25000; with no ids there is no delete call.
        for (int i = 0; i < ids.size(); i += size) {
            List<Object> batch = ids.subList(i, Math.min(i + size, ids.size()));
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", batch)});
            if (isLog) {
                logger.info("BatchExcuteHelper.batchDelete " + entity + ": " + (i + batch.size()) + "/" + ids.size());
            }
        }
    }
}
