/*
 * Reads which business bills still have rows in the instant-costing buffer pool and groups their
 * ids by the action name on each row. Each call runs one query.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 即时核算缓冲池（cal_bufferpool）的查询：哪些业务单据还在缓冲池中等待核算
 */
public class CalInTimeBufferPoolManager {

    /**
     * 在缓冲池中（核算中）的业务单据，按动作分组
     *
     * @return 动作名 -> 业务单据id
     */
    public Map<String, Set<Long>> getCalIngActionNameBizBillIdsMap(Set<Long> bizBillIds) {
        Map<String, Set<Long>> result = new HashMap<>(4);
        // Null or empty input returns an empty map without querying.
        if (bizBillIds == null || bizBillIds.isEmpty()) {
            return result;
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bufferpool", "actionname,bizbillid",
                new QFilter("bizbillid", "in", bizBillIds).toArray(), null)) {
            for (Row row : dataSet) {
                // A bill with rows under two actions appears under both keys, while repeated rows
                // under one action collapse into one id.
                result.computeIfAbsent(row.getString("actionname"), k -> new HashSet<>(16)).add(row.getLong("bizbillid"));
            }
        }
        return result;
    }
}
