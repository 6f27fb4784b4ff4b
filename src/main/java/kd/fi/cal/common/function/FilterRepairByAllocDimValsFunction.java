/*
 * Filter that keeps a row only when its allocation dimension key is in allDims. The key is built
 * by joining the row's values for the configured columns with "@", in the iteration order of the
 * set given to the constructor. That order is copied once into an array, so the values in allDims
 * must list the dimensions in the same order.
 */
package kd.fi.cal.common.function;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 标准成本差异补单：只保留差异分摊维度值在指定范围内的行。
 * allDims 为逗号分隔的维度值串，每个维度值串为各分摊维度（allocDimKeyCols 的顺序）的值以 "@" 连接
 */
public class FilterRepairByAllocDimValsFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final String[] allocDimKeyCols;
    private final Set<String> allocDimVals = new HashSet<>(16);

    public FilterRepairByAllocDimValsFunction(RowMeta rowMeta, Set<String> allocDimKeyCols, String allDims) {
        this.rowMeta = rowMeta;
        this.allocDimKeyCols = allocDimKeyCols.toArray(new String[0]);
        // allDims is split on commas, and each value is trimmed; blank values are dropped.
        for (String dimVal : allDims.split(",")) {
            if (!dimVal.trim().isEmpty()) {
                allocDimVals.add(dimVal.trim());
            }
        }
    }

    @Override
    public boolean test(Row row) {
        StringBuilder key = new StringBuilder();
        for (String col : allocDimKeyCols) {
            if (key.length() > 0) {
                key.append('@');
            }
            // A column missing from the meta adds an empty part, and a null value adds "null"
            // through String.valueOf. Example: columns [org, material] with values 1001 and 2002
            // give the key "1001@2002".
            key.append(rowMeta.getFieldIndex(col, false) >= 0 ? String.valueOf(row.get(col)) : "");
        }
        return allocDimVals.contains(key.toString());
    }
}
