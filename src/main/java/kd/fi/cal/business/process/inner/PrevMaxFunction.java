/*
 * Reduces each group of rows to the single latest row and emits it with the input row metadata.
 * Rows are compared by book date, then audit date, then id, then entry sequence.
 */
package kd.fi.cal.business.process.inner;

import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按维度分组的出库成本记录中，取业务最晚的一行（记账日期、审核日期、单据id、分录序号依次比较）
 */
public class PrevMaxFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public PrevMaxFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        Object[] max = null;
        // Indexes are looked up without failing when a field is absent; a missing field gets a
        // negative index and is skipped in compare.
        int bookdate = rowMeta.getFieldIndex("bookdate", false);
        int auditdate = rowMeta.getFieldIndex("auditdate", false);
        int id = rowMeta.getFieldIndex("id", false);
        int seq = rowMeta.getFieldIndex("entry.seq", false);
        while (iterator.hasNext()) {
            Row row = iterator.next();
            // Each row is copied into a plain array, the form the collector receives.
            Object[] values = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            // Only a strictly greater row replaces the current one, so on a full tie the first row
            // in the group wins.
            if (max == null || compare(values, max, new int[]{bookdate, auditdate, id, seq}) > 0) {
                max = values;
            }
        }
        // An empty group emits nothing.
        if (max != null) {
            collector.collect(max);
        }
    }

    private int compare(Object[] a, Object[] b, int[] indexes) {
        for (int index : indexes) {
            if (index < 0) {
                continue;
            }
            int result = compareValue(a[index], b[index]);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private int compareValue(Object a, Object b) {
        if (a == null || b == null) {
            // Null sorts below any value, so a row with a null date loses to one that has a date.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers compare by their long value, so fractional parts are dropped.
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        // Mixed or other types fall back to string order.
        return a.toString().compareTo(b.toString());
    }
}
