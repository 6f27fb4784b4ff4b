/*
 * Group-reduce function that passes every row of each group through unchanged. As a side effect,
 * it adds the group's dimension key to the caller's allGroupDims set when every row in the group
 * has a non-zero groupid.
 */
package kd.fi.cal.business.datacheck.funtion;

import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * @Description: 按分摊维度分组的出库差异分录（已关联业务组 groupid）：分组内全部属于业务组时，记下该维度的键（维度值以 @ 连接）
 */
public class DiffActCostIsAllGroupFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 1L;
    private String[] dims;
    private RowMeta rowMeta;
    private Set<String> allGroupDims;

    public DiffActCostIsAllGroupFunction(String diffAllocDims, RowMeta rowMeta, Set<String> allGroupDims) {
        // The split is on commas with no trimming, so each name must match a field name exactly.
        this.dims = diffAllocDims.split(",");
        this.rowMeta = rowMeta;
        this.allGroupDims = allGroupDims;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The output schema is the input metadata, because rows are copied field by field.
        return rowMeta;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        boolean allGroup = true;
        String key = null;
        int count = rowMeta.getFieldCount();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            // The key is built from the first row only, since all rows in a group share the
            // dimension values. For example, dims "material,warehouse" with values 11 and 22 give
            // "11@22", and substring drops the trailing @.
            if (key == null) {
                StringBuilder sb = new StringBuilder();
                for (String dim : dims) {
                    sb.append(row.getString(dim)).append("@");
                }
                key = sb.substring(0, sb.length() - 1);
            }
            Long groupId = row.getLong("groupid");
            // A null or zero groupid marks a row outside any group. For example, rows with groupid
            // 5 and 0 mean the key is not added.
            if (groupId == null || groupId == 0L) {
                allGroup = false;
            }
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                values[i] = row.get(i);
            }
            collector.collect(values);
        }
        // key stays null only for a group with no rows, which adds nothing.
        if (allGroup && key != null) {
            allGroupDims.add(key);
        }
    }
}
