/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.orm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.db.Database;
import kd.bos.standin.db.SqlDataSets;
import kd.bos.standin.expr.Env;
import kd.bos.standin.expr.Expr;
import kd.bos.standin.expr.SelectItem;
import kd.bos.standin.meta.Values;

/**
 * A query over one entity: select list, filters and order in the expression language, over
 * property paths. The rows are the header rows joined (left) with the rows of the entries the
 * names go through ("entry.qty": one row per entry row; entries side by side are an error);
 * when only the filters go deeper than the select list, each selected row comes once. A path
 * through a basedata field ("material.number") reads the referenced entity's row; the field
 * alone gives its id. Conditions on plain columns go to SQL; the rest is evaluated here.
 */
public final class OrmQuery {

    private static final Pattern PATH = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

    private final MainEntityType type;
    private final Level header;
    private final Map<String, Level> levels = new LinkedHashMap<>();
    private final Map<String, Ref> refs = new HashMap<>();
    private final Map<String, Map<Object, Map<String, Object>>> refRows = new HashMap<>();
    private List<SelectItem> select;
    private String[] names;
    private DataType[] types;
    private List<Object[]> rows;

    /** One table of the joined rows: the header (t0) or an entry level under it. */
    private static final class Level {
        final EntityType type;
        final Level parent;
        final int index;
        final int depth;

        Level(EntityType type, Level parent, int index) {
            this.type = type;
            this.parent = parent;
            this.index = index;
            this.depth = parent == null ? 0 : parent.depth + 1;
        }

        String label(String column) {
            return "t" + index + "_" + column.toLowerCase();
        }

        boolean within(Level other) {
            for (Level l = other; l != null; l = l.parent) {
                if (l == this) {
                    return true;
                }
            }
            return false;
        }
    }

    /** A resolved name: the property at a level, and the rest of the path through a basedata field. */
    private static final class Ref {
        final Level level;
        final IDataEntityProperty prop;
        final String[] rest;

        Ref(Level level, IDataEntityProperty prop, String[] rest) {
            this.level = level;
            this.prop = prop;
            this.rest = rest;
        }
    }

    private OrmQuery(String entity) {
        this.type = EntityMetadataCache.getDataEntityType(entity);
        this.header = new Level(type, null, 0);
        levels.put("", header);
    }

    public static OrmQuery run(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        OrmQuery q = new OrmQuery(entity);
        q.execute(selectFields, filters, orderBy, top);
        return q;
    }

    /** The ids of the entities that pass the filters, in order (top < 0: all). */
    public static List<Object> primaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> out = new ArrayList<>();
        for (Object[] r : run(entity, "id", filters, orderBy, top).rows) {
            out.add(r[0]);
        }
        return out;
    }

    /** The fields and types that the select list gives, without running the query. */
    public static RowMeta rowMeta(String entity, String selectFields) {
        OrmQuery q = new OrmQuery(entity);
        q.prepareSelect(selectFields);
        return q.meta();
    }

    private void prepareSelect(String selectFields) {
        select = Expr.parseSelectList(selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields);
        names = new String[select.size()];
        types = new DataType[select.size()];
        for (int i = 0; i < names.length; i++) {
            SelectItem it = select.get(i);
            if ("*".equals(it.alias)) {
                throw error("select * is not supported on entity " + type.getName());
            }
            for (String n : it.expr.names()) {
                ref(n);
            }
            names[i] = it.alias;
            types[i] = it.expr.type(n -> dataType(ref(n)));
        }
    }

    private void execute(String selectFields, QFilter[] filters, String orderBy, int top) {
        Database.ensureTables(type);
        prepareSelect(selectFields);
        Level selectLevel = deepest(namesOf(select));
        List<SelectItem> order = orderBy == null || orderBy.trim().isEmpty() ? new ArrayList<>() : Expr.parseOrderBy(orderBy);
        Level orderLevel = deepest(namesOf(order));
        selectLevel = selectLevel.depth >= orderLevel.depth ? selectLevel : orderLevel;
        List<Object> params = new ArrayList<>();
        List<String> where = new ArrayList<>();
        List<Expr> memory = new ArrayList<>();
        List<QFilter> fs = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                fs.add(f);
                Expr e = Expr.parse(f.toString());
                for (String n : e.names()) {
                    ref(n);
                }
                memory.add(e);
            }
        }
        Level rowLevel = deepest(refs.keySet());
        for (Level l : levels.values()) {
            if (!l.within(rowLevel)) {
                throw error("query of entity " + type.getName() + " reads entries side by side: " + l.type.getName() + " and " + rowLevel.type.getName());
            }
        }
        for (int i = fs.size() - 1; i >= 0; i--) {
            List<Object> p = new ArrayList<>();
            String sql = sql(fs.get(i), p);
            if (sql != null) {
                where.add(0, sql);
                params.addAll(0, p);
                memory.remove(i);
            }
        }
        List<Map<String, Object>> data = Database.query(sqlOf(rowLevel, where), params.toArray());
        prefetch(data);
        List<Map<String, Object>> kept = new ArrayList<>();
        Set<List<Object>> seen = new HashSet<>();
        for (Map<String, Object> r : data) {
            Env env = env(r);
            boolean ok = true;
            for (Expr e : memory) {
                if (!Boolean.TRUE.equals(DataType.BooleanType.convert(e.eval(env)))) {
                    ok = false;
                    break;
                }
            }
            if (ok && (selectLevel == rowLevel || seen.add(key(r, selectLevel)))) {
                kept.add(r);
            }
        }
        if (!order.isEmpty()) {
            kept.sort(comparator(order));
        }
        if (top >= 0 && kept.size() > top) {
            kept = kept.subList(0, top);
        }
        rows = new ArrayList<>();
        for (Map<String, Object> r : kept) {
            Env env = env(r);
            Object[] out = new Object[names.length];
            for (int i = 0; i < out.length; i++) {
                out[i] = types[i].convert(select.get(i).expr.eval(env));
            }
            rows.add(out);
        }
        aggregate();
    }

    /** A select of aggregates (max, min, sum, count, avg) with no grouping gives one row over all rows, as in SQL. */
    private void aggregate() {
        boolean any = false;
        for (SelectItem it : select) {
            any |= it.expr.aggregate() != null;
        }
        if (!any) {
            return;
        }
        Object[] one = new Object[names.length];
        for (int i = 0; i < one.length; i++) {
            String agg = select.get(i).expr.aggregate();
            BigDecimal sum = null;
            Object best = null;
            long n = 0;
            for (Object[] r : rows) {
                if (r[i] == null) {
                    continue;
                }
                n++;
                if ("sum".equals(agg) || "avg".equals(agg)) {
                    sum = sum == null ? new BigDecimal(r[i].toString()) : sum.add(new BigDecimal(r[i].toString()));
                } else if (best == null || agg != null && Expr.compare(r[i], "max".equals(agg) ? ">" : "<", best)) {
                    best = r[i];
                }
            }
            one[i] = types[i].convert("count".equals(agg) ? (Object) n : "sum".equals(agg) ? sum : !"avg".equals(agg) ? best
                    : sum == null ? null : sum.divide(BigDecimal.valueOf(n), 10, RoundingMode.HALF_UP));
        }
        rows = new ArrayList<>();
        rows.add(one);
    }

    private static Set<String> namesOf(List<SelectItem> items) {
        Set<String> out = new HashSet<>();
        for (SelectItem it : items) {
            it.expr.collectNames(out);
        }
        return out;
    }

    private Level deepest(Collection<String> names) {
        Level d = header;
        for (String n : names) {
            Level l = ref(n).level;
            if (l.depth > d.depth) {
                d = l;
            }
        }
        return d;
    }

    private List<Object> key(Map<String, Object> r, Level l) {
        List<Object> k = new ArrayList<>();
        for (; l != null; l = l.parent) {
            k.add(r.get(l.label(l.type.getPrimaryKey().getAlias())));
        }
        return k;
    }

    private Comparator<Map<String, Object>> comparator(List<SelectItem> order) {
        return (a, b) -> {
            Env ea = env(a);
            Env eb = env(b);
            for (SelectItem it : order) {
                Object x = it.expr.eval(ea);
                Object y = it.expr.eval(eb);
                int c = x == null ? (y == null ? 0 : 1) : y == null ? -1 : Expr.order(x, y);
                if (c != 0) {
                    return "desc".equals(it.alias) ? -c : c;
                }
            }
            return 0;
        };
    }

    private String sqlOf(Level rowLevel, List<String> where) {
        List<Level> chain = new ArrayList<>();
        for (Level l = rowLevel; l != null; l = l.parent) {
            chain.add(0, l);
        }
        StringBuilder cols = new StringBuilder();
        StringBuilder from = new StringBuilder();
        for (Level l : chain) {
            Set<String> done = new HashSet<>();
            for (IDataEntityProperty p : l.type.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty) && !p.getAlias().isEmpty() && done.add(p.getAlias().toLowerCase())) {
                    cols.append(cols.length() == 0 ? "" : ", ").append('t').append(l.index).append('.').append(p.getAlias())
                            .append(" AS ").append(l.label(p.getAlias()));
                }
            }
            if (l.parent == null) {
                from.append(l.type.getAlias()).append(" t0");
            } else {
                from.append(" LEFT JOIN ").append(l.type.getAlias()).append(" t").append(l.index).append(" ON t").append(l.index)
                        .append('.').append(((EntryType) l.type).getParentColumn()).append(" = t").append(l.parent.index).append('.')
                        .append(l.parent.type.getPrimaryKey().getAlias());
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(cols).append(" FROM ").append(from);
        for (int i = 0; i < where.size(); i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append('(').append(where.get(i)).append(')');
        }
        String orderCols = "";
        for (Level l : chain) {
            EntryType et = l.type instanceof EntryType ? (EntryType) l.type : null;
            orderCols += (orderCols.isEmpty() ? "" : ", ") + (et != null && et.getSeqColumn() != null ? "t" + l.index + "." + et.getSeqColumn() + ", " : "")
                    + "t" + l.index + "." + l.type.getPrimaryKey().getAlias();
        }
        return sql.append(" ORDER BY ").append(orderCols).toString();
    }

    /** The filter as SQL on the joined tables, or null when some part of it is no plain column condition. */
    private String sql(QFilter f, List<Object> params) {
        String s = condition(f, params);
        if (s == null) {
            return null;
        }
        for (QFilter.QFilterNest n : f.getNests(false)) {
            String t = sql(n.getFilter(), params);
            if (t == null) {
                return null;
            }
            s = "(" + s + ") " + n.getOp() + " (" + t + ")";
        }
        return s;
    }

    private String condition(QFilter f, List<Object> params) {
        if (f.isExpressionFilter() || f.getProperty() == null || !PATH.matcher(f.getProperty()).matches()) {
            return null;
        }
        Ref r = ref(f.getProperty());
        if (r.prop instanceof DynamicCollectionProperty || r.prop.getAlias().isEmpty()) {
            return null;
        }
        Object v = QFilter.plain(f.getValue());
        String op = f.getCP();
        if (v instanceof Collection && ("=".equals(op) || "!=".equals(op) || "<>".equals(op))) {
            op = "=".equals(op) ? "in" : "not in";
        }
        String col = "t" + r.level.index + "." + r.prop.getAlias();
        if (r.rest == null) {
            return condition(col, r.prop, op, v, params);
        }
        // a field of the referenced entity: the ids whose row meets the condition
        MainEntityType t = (MainEntityType) ((DynamicComplexProperty) r.prop).getComplexType();
        IDataEntityProperty q = r.rest.length == 1 ? prop(t, r.rest[0]) : null;
        if (q == null || !(q instanceof DynamicSimpleProperty) || q.getAlias().isEmpty() || t.getAlias().isEmpty() || op.startsWith("is")) {
            return null;
        }
        Database.ensureTables(t);
        String inner = condition("r." + q.getAlias(), q, op, v, params);
        return inner == null ? null : col + " IN (SELECT r." + t.getPrimaryKey().getAlias() + " FROM " + t.getAlias() + " r WHERE " + inner + ")";
    }

    /** One condition on a column as SQL, its values added to params; null when it cannot be written so. */
    private static String condition(String col, IDataEntityProperty prop, String op, Object v, List<Object> params) {
        List<Object> p = new ArrayList<>();
        String sql;
        try {
            switch (op) {
                case "is null":
                case "is not null":
                    sql = col + " " + op;
                    break;
                case "in":
                case "not in":
                    Collection<?> c = v instanceof Collection ? (Collection<?>) v : java.util.Collections.singletonList(v);
                    if (c.isEmpty()) {
                        sql = "in".equals(op) ? "1 = 0" : "1 = 1";
                        break;
                    }
                    for (Object o : c) {
                        if (o == null) {
                            return null;
                        }
                        p.add(Database.param(columnValue(prop, o)));
                    }
                    sql = col + " " + op + " (" + OrmEngine.marks(p.size()) + ")";
                    break;
                case "=":
                case "!=":
                case "<>":
                case ">":
                case ">=":
                case "<":
                case "<=":
                case "like":
                case "not like":
                    if (v == null) {
                        sql = "=".equals(op) ? col + " is null" : "!=".equals(op) || "<>".equals(op) ? col + " is not null" : "1 = 0";
                        break;
                    }
                    p.add(Database.param(op.contains("like") ? v.toString() : columnValue(prop, v)));
                    sql = col + " " + ("!=".equals(op) ? "<>" : op) + " ?";
                    break;
                default:
                    return null;
            }
        } catch (RuntimeException e) {
            return null;
        }
        params.addAll(p);
        return sql;
    }

    private static Object columnValue(IDataEntityProperty p, Object v) {
        if (p instanceof DynamicComplexProperty) {
            Object k = OrmEngine.refKey(p, v);
            if (k == null) {
                throw new IllegalArgumentException("no id: " + v);
            }
            return k;
        }
        Object c = p instanceof DynamicSimpleProperty ? ((DynamicSimpleProperty) p).convert(v) : v;
        if (c instanceof Boolean && !"1".equals(v.toString()) && !"0".equals(v.toString()) && !(v instanceof Boolean)
                && !"true".equalsIgnoreCase(v.toString()) && !"false".equalsIgnoreCase(v.toString())) {
            throw new IllegalArgumentException("not a boolean: " + v);
        }
        return c;
    }

    // ------------------------------------------------------------------ names

    private Ref ref(String name) {
        Ref r = refs.get(name);
        if (r == null) {
            r = resolve(name);
            refs.put(name, r);
        }
        return r;
    }

    private static IDataEntityProperty prop(DynamicObjectType t, String name) {
        IDataEntityProperty p = t.getProperty(name);
        if (p == null) {
            for (IDataEntityProperty q : t.getProperties()) {
                if (q.getName().equalsIgnoreCase(name)) {
                    return q;
                }
            }
        }
        return p;
    }

    private Ref resolve(String name) {
        String[] seg = name.split("\\.");
        Level lv = header;
        for (int i = 0; i < seg.length; i++) {
            boolean last = i == seg.length - 1;
            IDataEntityProperty p = prop(lv.type, seg[i]);
            if (p == null && i == 0) {
                List<DynamicCollectionProperty> path = entryPath(type, seg[0]);
                if (path != null) {
                    for (DynamicCollectionProperty c : path) {
                        lv = level(lv, c);
                    }
                    p = prop(lv.type, seg[0]);
                }
            }
            if (p == null && last && seg[i].endsWith("_id")) {
                IDataEntityProperty b = prop(lv.type, seg[i].substring(0, seg[i].length() - 3));
                if (b instanceof DynamicComplexProperty) {
                    return new Ref(lv, b, null);
                }
            }
            if (p == null) {
                throw error("entity " + type.getName() + " has no property " + name);
            }
            if (p instanceof DynamicCollectionProperty) {
                if (((DynamicCollectionProperty) p).getItemType() instanceof kd.bos.entity.JsonSubEntryType) {
                    throw error("entity " + type.getName() + ": " + name + " goes through the JSON sub-entry " + p.getName() + ", which has no table to query");
                }
                lv = level(lv, (DynamicCollectionProperty) p);
                if (last) {
                    return new Ref(lv, lv.type.getPrimaryKey(), null);
                }
            } else if (p instanceof DynamicComplexProperty) {
                String[] rest = Arrays.copyOfRange(seg, i + 1, seg.length);
                return new Ref(lv, p, rest.length == 0 || rest.length == 1 && "id".equalsIgnoreCase(rest[0]) ? null : rest);
            } else if (!last) {
                throw error("entity " + type.getName() + " has no property " + name + " (" + seg[i] + " is a plain field)");
            } else {
                return new Ref(lv, p, null);
            }
        }
        throw error("entity " + type.getName() + " has no property " + name);
    }

    /** The entries leading to the entry that holds a field of this name, or null. */
    private static List<DynamicCollectionProperty> entryPath(DynamicObjectType t, String field) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                DynamicObjectType it = ((DynamicCollectionProperty) p).getItemType();
                List<DynamicCollectionProperty> out = new ArrayList<>();
                out.add((DynamicCollectionProperty) p);
                if (prop(it, field) != null && !"id".equalsIgnoreCase(field) && !"seq".equalsIgnoreCase(field)) {
                    return out;
                }
                List<DynamicCollectionProperty> deeper = entryPath(it, field);
                if (deeper != null) {
                    out.addAll(deeper);
                    return out;
                }
            }
        }
        return null;
    }

    private Level level(Level parent, DynamicCollectionProperty p) {
        String key = parent.index + "/" + p.getName();
        Level l = levels.get(key);
        if (l == null) {
            l = new Level((EntityType) p.getItemType(), parent, levels.size());
            levels.put(key, l);
        }
        return l;
    }

    private DataType dataType(Ref r) {
        IDataEntityProperty p = r.prop;
        if (r.rest != null) {
            DynamicObjectType t = ((DynamicComplexProperty) p).getComplexType();
            for (int i = 0; i < r.rest.length; i++) {
                String s = r.rest[i];
                p = prop(t, s);
                if (p == null && s.endsWith("_id") && prop(t, s.substring(0, s.length() - 3)) instanceof DynamicComplexProperty) {
                    return DataType.LongType;
                }
                if (p == null || p instanceof DynamicCollectionProperty) {
                    throw noField(t, s);
                }
                if (p instanceof DynamicComplexProperty && i < r.rest.length - 1) {
                    t = ((DynamicComplexProperty) p).getComplexType();
                }
            }
        }
        if (p instanceof DynamicComplexProperty) {
            return ((DynamicComplexProperty) p).getComplexType().getPrimaryKey() instanceof kd.bos.entity.property.TextProp
                    ? DataType.StringType : DataType.LongType;
        } else if (p instanceof LongProp) {
            return DataType.LongType;
        } else if (p instanceof IntegerProp || p instanceof TimeProp) {
            return DataType.IntegerType;
        } else if (p instanceof DecimalProp) {
            return DataType.BigDecimalType;
        } else if (p instanceof DateTimeProp) {
            return DataType.TimestampType;
        } else if (p instanceof DateProp) {
            return DataType.DateType;
        } else if (p instanceof BooleanProp) {
            return DataType.BooleanType;
        }
        return DataType.StringType;
    }

    // ------------------------------------------------------------------ values

    private Env env(Map<String, Object> row) {
        return name -> value(ref(name), row);
    }

    private Object value(Ref r, Map<String, Object> row) {
        Object raw = row.get(r.level.label(r.prop.getAlias()));
        if (r.prop instanceof DynamicComplexProperty) {
            if (raw == null) {
                return null;
            }
            Object id = OrmEngine.refKey(r.prop, raw);
            if (r.rest == null) {
                return id == null ? raw : id;
            }
            return id == null ? null : lookup((MainEntityType) ((DynamicComplexProperty) r.prop).getComplexType(), id, r.rest, 0);
        }
        return r.prop instanceof DynamicSimpleProperty ? ((DynamicSimpleProperty) r.prop).convert(raw) : raw;
    }

    private Object lookup(MainEntityType t, Object id, String[] rest, int i) {
        Map<String, Object> row = refRow(t, id);
        if (row == null) {
            return null;
        }
        IDataEntityProperty p = prop(t, rest[i]);
        if (p == null && rest[i].endsWith("_id")) {
            p = prop(t, rest[i].substring(0, rest[i].length() - 3));
            return p instanceof DynamicComplexProperty ? row.get(p.getAlias().toLowerCase()) : null;
        }
        if (p == null || p instanceof DynamicCollectionProperty) {
            throw noField(t, rest[i]);
        }
        Object raw = row.get(p.getAlias().toLowerCase());
        if (p instanceof DynamicComplexProperty) {
            Object ref = OrmEngine.refKey(p, raw);
            return i == rest.length - 1 || i == rest.length - 2 && "id".equalsIgnoreCase(rest[i + 1]) ? raw
                    : ref == null ? null : lookup((MainEntityType) ((DynamicComplexProperty) p).getComplexType(), ref, rest, i + 1);
        }
        return ((DynamicSimpleProperty) p).convert(raw);
    }

    private Map<String, Object> refRow(MainEntityType t, Object id) {
        Map<Object, Map<String, Object>> cache = refRows.computeIfAbsent(t.getName(), k -> new HashMap<>());
        if (!cache.containsKey(id)) {
            fetch(t, java.util.Collections.singletonList(id), cache);
        }
        return cache.get(id);
    }

    private static void fetch(MainEntityType t, Collection<Object> ids, Map<Object, Map<String, Object>> cache) {
        Database.ensureTables(t);
        String pk = t.getPrimaryKey().getAlias();
        for (Object id : ids) {
            cache.put(id, null);
        }
        for (Map<String, Object> r : OrmEngine.select(t.getAlias(), pk, new ArrayList<>(ids), null)) {
            cache.put(OrmEngine.key(t, r.get(pk.toLowerCase())), r);
        }
    }

    /** Reads, in one go per basedata field, the referenced rows that the names read. */
    private void prefetch(List<Map<String, Object>> data) {
        for (Ref r : new ArrayList<>(refs.values())) {
            if (r.rest == null) {
                continue;
            }
            MainEntityType t = (MainEntityType) ((DynamicComplexProperty) r.prop).getComplexType();
            Map<Object, Map<String, Object>> cache = refRows.computeIfAbsent(t.getName(), k -> new HashMap<>());
            Set<Object> ids = new LinkedHashSet<>();
            String label = r.level.label(r.prop.getAlias());
            for (Map<String, Object> row : data) {
                Object id = OrmEngine.refKey(r.prop, row.get(label));
                if (id != null && !cache.containsKey(id)) {
                    ids.add(id);
                }
            }
            fetch(t, ids, cache);
        }
    }

    private KDException noField(DynamicObjectType t, String field) {
        return error("entity " + t.getName() + " has no field " + field + " (read from " + type.getName() + ")"
                + (t.getAlias().isEmpty() ? "; there is no metadata/" + t.getName() + ".json" : ""));
    }

    private static KDException error(String message) {
        return new KDException(new ErrorCode("bos.orm", message));
    }

    // ------------------------------------------------------------------ results

    public RowMeta meta() {
        Field[] fs = new Field[names.length];
        for (int i = 0; i < fs.length; i++) {
            fs[i] = new Field(names[i], types[i]);
        }
        return new RowMeta(fs);
    }

    public List<Object[]> rows() {
        return rows;
    }

    public DataSet toDataSet(String algoKey) {
        DataSetBuilder b = Algo.create(algoKey).createDataSetBuilder(meta());
        for (Object[] r : rows) {
            b.append(r);
        }
        return b.build();
    }

    /** The rows with exactly the fields and types of the given meta (matched to the select aliases by name). */
    public DataSet toDataSet(String algoKey, RowMeta given) {
        return SqlDataSets.build(algoKey, given, names, rows, "the query of entity " + type.getName());
    }

    /** The rows as plain objects whose properties are the select aliases. */
    public DynamicObjectCollection toCollection() {
        DynamicObjectType t = new DynamicObjectType(type.getName());
        for (int i = 0; i < names.length; i++) {
            if (t.getProperty(names[i]) == null) {
                t.addProperty(new DynamicSimpleProperty(names[i], javaType(types[i])));
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(t, null);
        for (Object[] r : rows) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < names.length; i++) {
                o.getValues().put(names[i], r[i]);
            }
            out.add(o);
        }
        return out;
    }

    private static Class<?> javaType(DataType t) {
        return t == DataType.LongType ? Long.class : t == DataType.IntegerType ? Integer.class
                : t == DataType.BigDecimalType ? java.math.BigDecimal.class : t == DataType.BooleanType ? Boolean.class
                : t == DataType.StringType ? String.class : t == DataType.DateType || t == DataType.TimestampType ? java.util.Date.class : Object.class;
    }
}
