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
 * select(leftItems, rightItems) the select lists read on each side, finish() the result. Left rows keep their order,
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
        RowMeta lm = DataSet.resultMeta(leftItems, DataSet.types(left.meta));
        RowMeta rm = DataSet.resultMeta(rightItems, DataSet.types(right.meta));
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
        fill(v, 0, leftItems, left.meta, l);
        fill(v, leftItems.size(), rightItems, right.meta, r);
        return v;
    }

    private void fill(Object[] v, int at, List<SelectItem> items, RowMeta m, Object[] r) {
        Env env;
        if (r != null) {
            env = DataSet.env(m, r, null);
        } else {
            boolean zero = hint != null && hint.isNullAsZero();
            env = n -> {
                DataType t = m.getField(n).getDataType();
                if (!zero) {
                    return null;
                }
                return t == DataType.LongType ? (Object) 0L : t == DataType.IntegerType ? (Object) 0
                        : t == DataType.BigDecimalType ? BigDecimal.ZERO : null;
            };
        }
        for (int i = 0; i < items.size(); i++) {
            v[at + i] = items.get(i).expr.eval(env);
        }
    }
}
