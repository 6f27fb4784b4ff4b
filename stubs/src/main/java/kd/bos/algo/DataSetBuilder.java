/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Builds a DataSet row by row; values are converted to the fields' types. */
public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(values.clone());
        return this;
    }

    /** Appends the values of a row, by index. */
    public DataSetBuilder append(Row row) {
        Object[] v = new Object[meta.getFieldCount()];
        for (int i = 0; i < v.length; i++) {
            v[i] = row.get(i);
        }
        rows.add(v);
        return this;
    }

    public DataSet build() {
        return DataSet.of(meta, new ArrayList<>(rows));
    }
}
