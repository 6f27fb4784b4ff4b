/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.standin.expr.Env;
import kd.bos.standin.expr.Expr;
import kd.bos.standin.expr.SelectItem;

/**
 * A DataSet grouped by fields, in the order groups first appear. finish() gives the group fields followed by the
 * aggregates asked for: sum (0 when a group has only nulls), max/min (nulls skipped), count, maxP/minP (the value
 * of a field in the row with the largest/smallest value of another).
 */
public class GroupbyDataSet {
    private final DataSet source;
    private final List<SelectItem> keys;
    private final List<Object[]> aggs = new ArrayList<>(); // {kind, Expr value, alias, Expr priority}

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.keys = DataSet.selectItems(source.meta, fields);
        DataSet.resultMeta(keys, DataSet.types(source.meta));
    }

    private GroupbyDataSet agg(String kind, String field, String alias, String priority) {
        Expr e = field == null ? null : Expr.parse(field);
        Expr p = priority == null ? null : Expr.parse(priority);
        aggs.add(new Object[]{kind, e, alias != null ? alias : field != null ? field : "count", p});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return agg("sum", field, null, null);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return agg("sum", field, alias, null);
    }

    public GroupbyDataSet max(String field) {
        return agg("max", field, null, null);
    }

    public GroupbyDataSet max(String field, String alias) {
        return agg("max", field, alias, null);
    }

    public GroupbyDataSet min(String field) {
        return agg("min", field, null, null);
    }

    public GroupbyDataSet min(String field, String alias) {
        return agg("min", field, alias, null);
    }

    public GroupbyDataSet avg(String field) {
        return agg("avg", field, null, null);
    }

    public GroupbyDataSet avg(String field, String alias) {
        return agg("avg", field, alias, null);
    }

    public GroupbyDataSet count() {
        return agg("count", null, "count", null);
    }

    public GroupbyDataSet count(String alias) {
        return agg("count", null, alias, null);
    }

    /** The group's non-null values of field as text, joined by separator. */
    public GroupbyDataSet groupConcat(String field, String alias, String separator) {
        aggs.add(new Object[]{"concat", Expr.parse(field), alias, null, separator});
        return this;
    }

    /** The value of field in the row of the group with the largest priorityField. */
    public GroupbyDataSet maxP(String priorityField, String field) {
        return agg("maxP", field, null, priorityField);
    }

    public GroupbyDataSet maxP(String priorityField, String field, String alias) {
        return agg("maxP", field, alias, priorityField);
    }

    public GroupbyDataSet minP(String priorityField, String field) {
        return agg("minP", field, null, priorityField);
    }

    public GroupbyDataSet minP(String priorityField, String field, String alias) {
        return agg("minP", field, alias, priorityField);
    }

    /** Rows of each group, in order of first appearance. */
    private Map<List<Object>, List<Object[]>> groups() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        RowMeta m = source.meta;
        for (Object[] r : source.rest()) {
            Env env = DataSet.env(m, r, null);
            List<Object> k = new ArrayList<>(keys.size());
            for (SelectItem it : keys) {
                k.add(Expr.key(it.expr.eval(env)));
            }
            groups.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
        }
        return groups;
    }

    public DataSet finish() {
        RowMeta m = source.meta;
        Function<String, DataType> types = DataSet.types(m);
        List<Field> fs = new ArrayList<>();
        for (Field f : DataSet.resultMeta(keys, types).getFields()) {
            fs.add(f);
        }
        for (Object[] a : aggs) {
            String kind = (String) a[0];
            DataType t = a[1] == null ? DataType.LongType : ((Expr) a[1]).type(types);
            if (a[3] != null) {
                ((Expr) a[3]).type(types);
            }
            if (kind.equals("count")) {
                t = DataType.LongType;
            } else if (kind.equals("concat")) {
                t = DataType.StringType;
            } else if (kind.equals("avg") || (kind.equals("sum") && t != DataType.LongType && t != DataType.IntegerType)) {
                t = DataType.BigDecimalType;
            } else if (kind.equals("sum")) {
                t = DataType.LongType;
            }
            fs.add(new Field((String) a[2], t));
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : groups().values()) {
            Object[] v = new Object[fs.size()];
            Env first = DataSet.env(m, g.get(0), null);
            for (int i = 0; i < keys.size(); i++) {
                v[i] = keys.get(i).expr.eval(first);
            }
            for (int j = 0; j < aggs.size(); j++) {
                v[keys.size() + j] = aggregate(aggs.get(j), g, m);
            }
            out.add(v);
        }
        return DataSet.of(new RowMeta(fs.toArray(new Field[0])), out);
    }

    private static Object aggregate(Object[] a, List<Object[]> g, RowMeta m) {
        String kind = (String) a[0];
        Expr e = (Expr) a[1];
        Expr p = (Expr) a[3];
        if (kind.equals("count")) {
            return (long) g.size();
        }
        if (kind.equals("concat")) {
            StringBuilder sb = new StringBuilder();
            for (Object[] r : g) {
                Object v = e.eval(DataSet.env(m, r, null));
                if (v != null) {
                    sb.append(sb.length() > 0 ? (String) a[4] : "").append(DataType.StringType.convert(v));
                }
            }
            return sb.toString();
        }
        BigDecimal sum = BigDecimal.ZERO;
        int n = 0;
        Object best = null;
        Object bestP = null;
        for (Object[] r : g) {
            Env env = DataSet.env(m, r, null);
            Object v = e.eval(env);
            if (p != null) {
                Object pv = p.eval(env);
                if (pv != null && (bestP == null || (kind.equals("maxP") ? Expr.order(pv, bestP) > 0 : Expr.order(pv, bestP) < 0))) {
                    bestP = pv;
                    best = v;
                }
                continue;
            }
            if (v == null) {
                continue;
            }
            n++;
            if (kind.equals("sum") || kind.equals("avg")) {
                sum = sum.add((BigDecimal) DataType.BigDecimalType.convert(v));
            } else if (best == null || (kind.equals("max") ? Expr.order(v, best) > 0 : Expr.order(v, best) < 0)) {
                best = v;
            }
        }
        if (kind.equals("sum")) {
            return sum;
        }
        if (kind.equals("avg")) {
            return n == 0 ? null : sum.divide(BigDecimal.valueOf(n), java.math.MathContext.DECIMAL128);
        }
        return best;
    }

    public DataSet reduceGroup(ReduceGroupFunction f) {
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : groups().values()) {
            Iterator<Object[]> it = f.reduce(rows(g));
            while (it != null && it.hasNext()) {
                out.add(it.next());
            }
        }
        return DataSet.of(f.getResultRowMeta(), out);
    }

    public DataSet reduceGroup(ReduceGroupFunctionWithCollector f) {
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : groups().values()) {
            f.reduce(rows(g), v -> out.add(v.clone()));
        }
        return DataSet.of(f.getResultRowMeta(), out);
    }

    private Iterator<Row> rows(List<Object[]> g) {
        Iterator<Object[]> it = g.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                return new DataSet.ArrayRow(source.meta, it.next());
            }
        };
    }
}
