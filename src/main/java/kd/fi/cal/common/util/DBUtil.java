/*
 * Static helpers for hand-built SQL: turning a collection into an in-list literal and ordering
 * batch update parameters.
 */
package kd.fi.cal.common.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * SQL 拼接与批量更新参数的辅助
 */
public class DBUtil {

    private DBUtil() {
    }

    /**
     * 集合转成 SQL 的 in 串 "(1,2,3)"，字符串值加单引号；空集合返回 "(0)"
     */
    public static String getInStringFromSet2(Collection<?> values) {
        if (values == null || values.isEmpty()) {
            return "(0)";
        }
        // Numbers are written bare; other values are quoted, with single quotes doubled, so [1,
        // "a'b"] gives (1,'a''b').
        return values.stream().map(v -> v instanceof Number ? v.toString() : "'" + String.valueOf(v).replace("'", "''") + "'")
                .collect(Collectors.joining(",", "(", ")"));
    }

    /**
     * 批量更新参数按指定列（一般为主键列）排序，避免并发更新时加锁顺序不同而死锁
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sortUpdateParams(List<Object[]> params, int[] sortIndexes) {
        Comparator<Object[]> comparator = null;
        for (int index : sortIndexes) {
            // Earlier indexes sort first and later ones break ties. Nulls go first, and each
            // column's values must be mutually Comparable, or sort throws ClassCastException.
            Comparator<Object[]> next = Comparator.comparing(row -> (Comparable) row[index],
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        if (comparator != null) {
            params.sort(comparator);
        }
    }
}
