/*
 * Holds the bill ids of one update rule with each bill's period. initData loads and sorts them
 * once, and getBatchIds then hands them out through a cursor in ascending period and id order
 * until all are used or setErrorStop is called. close releases the list.
 */
package kd.fi.cal.business.balance.recal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 一条余额更新规则待重算的单据：按单据期间（yyyymm，取规则映射到余额期间的源字段）和id排序，逐期分批取出
 */
class RulesData {

    private UpdateRule rule;
    private List<long[]> idPeriods = new ArrayList<>(16);
    private int cursor;
    private boolean errorStop;
    private Long pointId;

    /**
     * 按规则和条件查出待重算的单据
     */
    RulesData initData(UpdateRule rule, QFilter fs) {
        this.rule = rule;
        // The period source column is found through the rule's target-to-source map and resolved
        // to its full field name. Without a period mapping every bill gets period 0 and is
        // returned for any non-negative period.
        String periodCol = (String) rule.getTargetSrcColMap().get("period");
        String periodField = null;
        if (periodCol != null) {
            Object fullName = rule.getSrcColFullNameMap().get(periodCol);
            periodField = fullName == null ? periodCol : fullName.toString();
        }
        String select = periodField == null ? "id" : "id," + periodField + " as billperiod";
        try (DataSet data = QueryServiceHelper.queryDataSet(getClass().getName(), rule.getEntityNumber(), select,
                fs.toArray(), "id asc")) {
            long lastId = Long.MIN_VALUE;
            for (Row row : data) {
                long id = row.getLong("id");
                // A bill can come back as several rows, which are adjacent because of the id
                // order. Only the first row's period is kept.
                if (id == lastId) {
                    continue;
                }
                lastId = id;
                idPeriods.add(new long[]{id, periodField == null ? 0 : toPeriod(row.get("billperiod"))});
            }
        }
        // Sorts by period and then by id, which lets getBatchIds stop at the first later period.
        idPeriods.sort((a, b) -> a[1] != b[1] ? Long.compare(a[1], b[1]) : Long.compare(a[0], b[0]));
        return this;
    }

    private long toPeriod(Object value) {
        if (value instanceof Date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) value);
            // A Date becomes yyyymm with a zero-based month +1. A Number is used as it is, and
            // anything else becomes 0.
            return cal.get(Calendar.YEAR) * 100L + cal.get(Calendar.MONTH) + 1;
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /**
     * 取下一批不晚于该期间的单据id
     */
    List<Object> getBatchIds(int period, int batch) {
        List<Object> ids = new ArrayList<>(Math.min(batch, 1024));
        // Stops at the batch size or at the first bill of a later period. For example, periods
        // [202401, 202401, 202402] with batch 5: period 202401 yields the first two ids, and a
        // later call with 202402 yields the third.
        while (!isEmpty() && ids.size() < batch && idPeriods.get(cursor)[1] <= period) {
            ids.add(idPeriods.get(cursor++)[0]);
        }
        return ids;
    }

    boolean isEmpty() {
        // After an error stop the data reports empty, so callers stop taking batches.
        return errorStop || cursor >= idPeriods.size();
    }

    void setErrorStop() {
        this.errorStop = true;
    }

    UpdateRule getRule() {
        return rule;
    }

    Long getPointId() {
        return pointId;
    }

    void setPointId(Long pointId) {
        this.pointId = pointId;
    }

    void close() {
        idPeriods = new ArrayList<>(0);
        cursor = 0;
    }
}
