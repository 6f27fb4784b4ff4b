/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import kd.bos.standin.expr.Env;
import kd.bos.standin.expr.Expr;
import kd.bos.standin.expr.SelectItem;

/**
 * An in-memory DataSet: a RowMeta and rows of values (each converted to its field's type).
 * Iterating (for-each, hasNext/next) reads the rows once, as on the platform; every operation works on the rows
 * not read yet and returns a new DataSet, leaving this one as it was. Expressions are those of {@link Expr}.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    final RowMeta meta;
    final List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A DataSet of the given rows, each value converted to its field's type. */
    static DataSet of(RowMeta meta, List<Object[]> rows) {
        Field[] fs = meta.getFields();
        for (Object[] r : rows) {
            if (r.length != fs.length) {
                throw new IllegalArgumentException("row has " + r.length + " values, fields are " + meta);
            }
            for (int i = 0; i < fs.length; i++) {
                try {
                    r[i] = fs[i].getDataType().convert(r[i]);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("field " + fs[i].getName() + ": " + e.getMessage(), e);
                }
            }
        }
        return new DataSet(meta, rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    // ------------------------------------------------------------------ reading

    /** The rows not read yet. */
    List<Object[]> rest() {
        return rows.subList(cursor, rows.size());
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /** An independent DataSet of the rows not read yet. */
    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rest()));
    }

    /** Number of rows whose field is not null (distinct values only if distinct). */
    public int count(String field, boolean distinct) {
        int i = meta.getFieldIndex(field, true);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] r : rest()) {
            if (r[i] != null && (!distinct || seen.add(Expr.key(r[i])))) {
                n++;
            }
        }
        return n;
    }

    // ------------------------------------------------------------------ row operations

    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    /** Rows for which the expression is true; names that are no field are read from params. */
    public DataSet filter(String expr, Map<String, Object> params) {
        Expr e = Expr.parse(expr);
        e.type(params == null ? types(meta) : n -> meta.getFieldIndex(n) >= 0 || !params.containsKey(n)
                ? types(meta).apply(n) : DataType.typeOf(params.get(n)));
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (Boolean.TRUE.equals(DataType.BooleanType.convert(e.eval(env(meta, r, params))))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    /** One DataSet per filter (a row goes into each whose filter it meets), plus one of the other rows if includeOther. */
    public DataSet[] splitByFilter(String[] filters, boolean includeOther) {
        DataSet[] out = new DataSet[filters.length + (includeOther ? 1 : 0)];
        List<Object[]> other = new ArrayList<>(rest());
        for (int i = 0; i < filters.length; i++) {
            out[i] = filter(filters[i]);
            other.removeAll(out[i].rows);
        }
        if (includeOther) {
            out[filters.length] = new DataSet(meta, other);
        }
        return out;
    }

    public DataSet where(String expr) {
        return filter(expr, null);
    }

    public DataSet where(String expr, Map<String, Object> params) {
        return filter(expr, params);
    }

    /** Select lists ("a, b.c as x, expr alias, *"), one or more per string. */
    public DataSet select(String... selects) {
        List<SelectItem> items = selectItems(meta, selects);
        return project(items);
    }

    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        List<SelectItem> items = selectItems(meta, new String[]{"*"});
        for (int i = 0; i < exprs.length; i++) {
            items.add(new SelectItem(Expr.parse(exprs[i]), aliases[i]));
        }
        return project(items);
    }

    /** Adds fields whose values are null. */
    public DataSet addNullField(String... fields) {
        List<SelectItem> items = selectItems(meta, new String[]{"*"});
        for (String f : fields) {
            items.add(new SelectItem(Expr.parse("null"), f));
        }
        return project(items);
    }

    /** Replaces the values (and type) of a field by an expression over the row. */
    public DataSet updateField(String field, String expr) {
        int idx = meta.getFieldIndex(field, true);
        List<SelectItem> items = selectItems(meta, new String[]{"*"});
        items.set(idx, new SelectItem(Expr.parse(expr), meta.getField(idx).getName()));
        return project(items);
    }

    public DataSet removeFields(String... fields) {
        Set<Integer> drop = new HashSet<>();
        for (String f : fields) {
            drop.add(meta.getFieldIndex(f, true));
        }
        List<SelectItem> items = selectItems(meta, new String[]{"*"});
        List<SelectItem> keep = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (!drop.contains(i)) {
                keep.add(items.get(i));
            }
        }
        return project(keep);
    }

    private DataSet project(List<SelectItem> items) {
        RowMeta out = resultMeta(items, types(meta));
        List<Object[]> rs = new ArrayList<>();
        int n = items.size();
        int[] direct = directIndexes(meta, items);
        for (Object[] r : rest()) {
            Object[] v = new Object[n];
            Env env = env(meta, r, null);
            for (int i = 0; i < n; i++) {
                v[i] = direct[i] >= 0 ? r[direct[i]] : items.get(i).expr.eval(env);
            }
            rs.add(v);
        }
        return of(out, rs);
    }

    /** Sorts by "expr [asc|desc]" items (nulls first when ascending). */
    public DataSet orderBy(String[] items) {
        List<Expr> keys = new ArrayList<>();
        List<Boolean> desc = new ArrayList<>();
        for (String s : items) {
            for (SelectItem it : Expr.parseOrderBy(s)) {
                it.expr.type(types(meta));
                keys.add(it.expr);
                desc.add(it.alias.equals("desc"));
            }
        }
        List<Object[]> rs = new ArrayList<>(rest());
        Map<Object[], Object[]> cache = new java.util.IdentityHashMap<>();
        for (Object[] r : rs) {
            Object[] k = new Object[keys.size()];
            Env env = env(meta, r, null);
            for (int i = 0; i < k.length; i++) {
                k[i] = keys.get(i).eval(env);
            }
            cache.put(r, k);
        }
        rs.sort((a, b) -> {
            Object[] ka = cache.get(a);
            Object[] kb = cache.get(b);
            for (int i = 0; i < ka.length; i++) {
                int c = ka[i] == null ? (kb[i] == null ? 0 : -1) : kb[i] == null ? 1 : Expr.order(ka[i], kb[i]);
                if (c != 0) {
                    return desc.get(i) ? -c : c;
                }
            }
            return 0;
        });
        return new DataSet(meta, rs);
    }

    public DataSet top(int n) {
        List<Object[]> r = rest();
        return new DataSet(meta, new ArrayList<>(r.subList(0, Math.min(n, r.size()))));
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (seen.add(keyOf(r))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    /** The rows of this DataSet followed by those of the others, field by field in order (fields of this one). */
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rest());
        for (DataSet o : others) {
            if (o.meta.getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("union of DataSets with different fields: " + meta + " and " + o.meta);
            }
            for (Object[] r : o.rest()) {
                out.add(r.clone());
            }
        }
        return of(meta, out);
    }

    /** Rows for which the function's test is true. */
    public DataSet filter(FilterFunction f) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (f.test(new ArrayRow(meta, r))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet map(MapFunction f) {
        if (f.sourceRowMeta == null) {
            f.sourceRowMeta = meta;
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            out.add(f.map(new ArrayRow(meta, r)));
        }
        return of(f.getResultRowMeta(), out);
    }

    public DataSet reduceGroup(ReduceGroupFunction f) {
        return groupBy(null).reduceGroup(f);
    }

    public DataSet reduceGroup(ReduceGroupFunctionWithCollector f) {
        return groupBy(null).reduceGroup(f);
    }

    /** Groups by fields (null or none: one group of all rows). */
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type, null);
    }

    public JoinDataSet join(DataSet right, JoinType type, JoinHint hint) {
        return new JoinDataSet(this, right, type, hint);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    public JoinDataSet fullJoin(DataSet right) {
        return join(right, JoinType.FULL);
    }

    /** Keeps the rows not read yet under a cache id (Algo.getCacheDataSet) for the hint's time. */
    public CachedDataSet cache(CacheHint hint) {
        return CachedDataSet.put(meta, new ArrayList<>(rest()), hint == null ? new CacheHint() : hint);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Arrays.toString(meta.getFieldNames()));
        for (Object[] r : rest()) {
            sb.append('\n').append(Arrays.toString(r));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ helpers shared with join/group

    List<Object> keyOf(Object[] r) {
        List<Object> k = new ArrayList<>(r.length);
        for (Object v : r) {
            k.add(Expr.key(v));
        }
        return k;
    }

    static Function<String, DataType> types(RowMeta meta) {
        return n -> meta.getField(n).getDataType();
    }

    /** Reads a row's fields by name; with params, names that are no field come from params. */
    static Env env(RowMeta meta, Object[] r, Map<String, Object> params) {
        return n -> {
            int i = meta.getFieldIndex(n);
            if (i < 0 && params != null && params.containsKey(n)) {
                return params.get(n);
            }
            if (i < 0) {
                i = meta.getFieldIndex(n, true);
            }
            return r[i];
        };
    }

    /** Items of select lists; "*" becomes every field of meta. */
    static List<SelectItem> selectItems(RowMeta meta, String[] selects) {
        List<SelectItem> items = new ArrayList<>();
        if (selects == null) {
            return items;
        }
        for (String s : selects) {
            if (s == null) {
                continue;
            }
            for (SelectItem it : Expr.parseSelectList(s)) {
                if ("*".equals(it.name())) {
                    for (String n : meta.getFieldNames()) {
                        items.add(new SelectItem(Expr.parse("`" + n + "`"), n));
                    }
                } else {
                    items.add(it);
                }
            }
        }
        return items;
    }

    /** Fields of the items' results; checks that every name the items read exists. */
    static RowMeta resultMeta(List<SelectItem> items, Function<String, DataType> types) {
        Field[] fs = new Field[items.size()];
        for (int i = 0; i < fs.length; i++) {
            fs[i] = new Field(items.get(i).alias, items.get(i).expr.type(types));
        }
        return new RowMeta(fs);
    }

    /** For items that are plain field names: the field's index, else -1. */
    static int[] directIndexes(RowMeta meta, List<SelectItem> items) {
        int[] d = new int[items.size()];
        for (int i = 0; i < d.length; i++) {
            String n = items.get(i).name();
            d[i] = n == null ? -1 : meta.getFieldIndex(n);
        }
        return d;
    }

    /** A row of a DataSet: values read by field name or index. */
    static final class ArrayRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        ArrayRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            return values[meta.getFieldIndex(field, true)];
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }
}
