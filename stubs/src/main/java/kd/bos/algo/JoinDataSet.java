/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.standin.expr.Env;
import kd.bos.standin.expr.Expr;
import kd.bos.standin.expr.SelectItem;

/**
 * A join of two DataSets: on(left, right) pairs of equal keys (a null key matches nothing; no pair for a cross join),
 * select(leftItems, rightItems) the select lists read on each side (a name the side lacks is read on the other side),
 * finish() the result. Left rows keep their order,
 * each followed by its matches in right order; a full (right) join appends the right rows that matched nothing.
 * On a missing side every field reads null, or 0 for numeric fields with JoinHint.nullAsZero. Without select:
 * all left fields, then the right fields whose names the left does not have.
 */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final JoinHint hint;
    private final List<Expr[]> on = new ArrayList<>();
    private List<SelectItem> leftItems;
    private List<SelectItem> rightItems;

    JoinDataSet(DataSet left, DataSet right, JoinType type, JoinHint hint) {
        this.left = left;
        this.right = right;
        this.type = type == null ? JoinType.INNER : type;
        this.hint = hint;
    }

    public JoinDataSet on(String leftField, String rightField) {
        Expr l = Expr.parse(leftField);
        Expr r = Expr.parse(rightField);
        l.type(DataSet.types(left.meta));
        r.type(DataSet.types(right.meta));
        on.add(new Expr[]{l, r});
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        return select(leftFields, null);
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        leftItems = DataSet.selectItems(left.meta, leftFields);
        rightItems = DataSet.selectItems(right.meta, rightFields);
        return this;
    }

    public DataSet finish() {
        if (leftItems == null) {
            leftItems = DataSet.selectItems(left.meta, new String[]{"*"});
            rightItems = new ArrayList<>();
            for (String n : right.meta.getFieldNames()) {
                if (left.meta.getFieldIndex(n) < 0) {
                    rightItems.addAll(DataSet.selectItems(right.meta, new String[]{"`" + n + "`"}));
                }
            }
        }
        RowMeta lm = DataSet.resultMeta(leftItems, types(left.meta, right.meta));
        RowMeta rm = DataSet.resultMeta(rightItems, types(right.meta, left.meta));
        List<Field> fs = new ArrayList<>(java.util.Arrays.asList(lm.getFields()));
        fs.addAll(java.util.Arrays.asList(rm.getFields()));
        RowMeta meta = new RowMeta(fs.toArray(new Field[0]));

        List<Object[]> ls = left.rest();
        List<Object[]> rs = right.rest();
        Map<List<Object>, List<Integer>> index = new HashMap<>();
        if (type != JoinType.CROSS) {
            for (int i = 0; i < rs.size(); i++) {
                List<Object> k = key(rs.get(i), right.meta, 1);
                if (k != null) {
                    index.computeIfAbsent(k, x -> new ArrayList<>()).add(i);
                }
            }
        }
        List<Object[]> out = new ArrayList<>();
        Set<Integer> matchedRight = new HashSet<>();
        for (Object[] l : ls) {
            List<Integer> matches;
            if (type == JoinType.CROSS) {
                matches = new ArrayList<>();
                for (int i = 0; i < rs.size(); i++) {
                    matches.add(i);
                }
            } else {
                List<Object> k = key(l, left.meta, 0);
                matches = k == null ? null : index.get(k);
            }
            if (matches != null && !matches.isEmpty()) {
                for (int i : matches) {
                    matchedRight.add(i);
                    out.add(row(l, rs.get(i)));
                }
            } else if (type == JoinType.LEFT || type == JoinType.FULL) {
                out.add(row(l, null));
            }
        }
        if (type == JoinType.FULL || type == JoinType.RIGHT) {
            for (int i = 0; i < rs.size(); i++) {
                if (!matchedRight.contains(i)) {
                    out.add(row(null, rs.get(i)));
                }
            }
        }
        return DataSet.of(meta, out);
    }

    private List<Object> key(Object[] r, RowMeta m, int side) {
        Env env = DataSet.env(m, r, null);
        List<Object> k = new ArrayList<>(on.size());
        for (Expr[] p : on) {
            Object v = Expr.key(p[side].eval(env));
            if (v == null) {
                return null;
            }
            k.add(v);
        }
        return k;
    }

    private Object[] row(Object[] l, Object[] r) {
        Object[] v = new Object[leftItems.size() + rightItems.size()];
        Env le = env(left.meta, l, right.meta, r);
        Env re = env(right.meta, r, left.meta, l);
        for (int i = 0; i < leftItems.size(); i++) {
            v[i] = leftItems.get(i).expr.eval(le);
        }
        for (int i = 0; i < rightItems.size(); i++) {
            v[leftItems.size() + i] = rightItems.get(i).expr.eval(re);
        }
        return v;
    }

    /** Names of a side's select items: that side's fields first, then the other side's. */
    private static java.util.function.Function<String, DataType> types(RowMeta m, RowMeta other) {
        return n -> (m.getFieldIndex(n) >= 0 || other.getFieldIndex(n) < 0 ? m : other).getField(n).getDataType();
    }

    private Env env(RowMeta m, Object[] r, RowMeta om, Object[] or) {
        return n -> {
            int i = m.getFieldIndex(n);
            if (i >= 0) {
                return value(m, r, i);
            }
            int j = om.getFieldIndex(n);
            return j >= 0 ? value(om, or, j) : r[m.getFieldIndex(n, true)];
        };
    }

    /** A field of a side; on a missing side null, or 0 for numbers with nullAsZero. */
    private Object value(RowMeta m, Object[] r, int i) {
        if (r != null) {
            return r[i];
        }
        if (hint == null || !hint.isNullAsZero()) {
            return null;
        }
        DataType t = m.getField(i).getDataType();
        return t == DataType.LongType ? (Object) 0L : t == DataType.IntegerType ? (Object) 0
                : t == DataType.BigDecimalType ? BigDecimal.ZERO : null;
    }
}
