/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.JsonSubEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.standin.db.Database;
import kd.bos.standin.meta.Values;

/**
 * Reads, writes and deletes whole data entities (header, entries, sub-entries, multi-basedata
 * rows) on the tables of their metadata.
 */
public final class OrmEngine {

    private OrmEngine() {
    }

    /** The entities with these ids, in the order of the ids (missing ones left out). */
    public static DynamicObject[] load(MainEntityType type, Collection<?> pks) {
        Database.ensureTables(type);
        List<Object> ids = new ArrayList<>(new LinkedHashSet<>(ids(type, pks)));
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (Map<String, Object> row : select(type.getAlias(), type.getPrimaryKey().getAlias(), ids, null)) {
            DynamicObject o = new DynamicObject(type);
            o.getValues().clear();
            fill(o, row);
            byId.put(o.getPkValue(), o);
        }
        loadRows(type, new ArrayList<>(byId.values()));
        List<DynamicObject> out = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = byId.get(id);
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** Reads the row of a reference (that held only its id) into it. */
    public static void fillReference(DynamicObject ref) {
        DynamicObjectType t = ref.getDataEntityType();
        MainEntityType type = t instanceof MainEntityType ? (MainEntityType) t : EntityMetadataCache.getDataEntityType(t.getName());
        DynamicObject[] found = load(type, java.util.Collections.singletonList(ref.getPkValue()));
        if (found.length == 1) {
            ref.getValues().putAll(found[0].getValues());
            for (Object v : ref.getValues().values()) {
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        row.setParent(ref);
                    }
                }
            }
        }
    }

    private static List<Object> ids(DynamicObjectType type, Collection<?> pks) {
        List<Object> out = new ArrayList<>();
        for (Object pk : pks) {
            Object k = key(type, pk);
            if (k != null) {
                out.add(k);
            }
        }
        return out;
    }

    /** The id as the type's primary key holds it (Long, or String for a text key); null for no id. */
    public static Object key(DynamicObjectType type, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (Values.isEmptyId(v)) {
            return null;
        }
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk instanceof DynamicSimpleProperty ? ((DynamicSimpleProperty) pk).convert(v) : Values.toLong(v);
    }

    /** The id held in a basedata column, as the referenced entity's key; null for none. */
    public static Object refKey(IDataEntityProperty complex, Object raw) {
        return key(((DynamicComplexProperty) complex).getComplexType(), raw);
    }

    /** The rows of the table whose key column holds one of the keys (read in parts of 1000). */
    static List<Map<String, Object>> select(String table, String keyColumn, List<Object> keys, String order) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int from = 0; from < keys.size(); from += 1000) {
            List<Object> part = keys.subList(from, Math.min(keys.size(), from + 1000));
            StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table).append(" WHERE ").append(keyColumn).append(" IN (");
            for (int i = 0; i < part.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            sql.append(')');
            if (order != null) {
                sql.append(" ORDER BY ").append(order);
            }
            out.addAll(Database.query(sql.toString(), part.toArray()));
        }
        return out;
    }

    /** Sets the values of the row's columns on the object. */
    static void fill(DynamicObject o, Map<String, Object> row) {
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p.getAlias().isEmpty() || !row.containsKey(p.getAlias().toLowerCase())) {
                continue;
            }
            Object v = row.get(p.getAlias().toLowerCase());
            if (p instanceof DynamicComplexProperty) {
                Object k = refKey(p, v);
                v = k == null ? null : DynamicObject.reference(((DynamicComplexProperty) p).getComplexType(), k);
            } else if (p instanceof DynamicSimpleProperty) {
                v = ((DynamicSimpleProperty) p).convert(v);
            }
            o.getValues().put(p.getName(), v);
        }
        o.getDataEntityState().setFromDatabase(true);
    }

    /** Reads the entry (and multi-basedata) rows of the parents, level by level. */
    private static void loadRows(DynamicObjectType type, List<DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            EntryType et = (EntryType) ((DynamicCollectionProperty) p).getItemType();
            if (et instanceof JsonSubEntryType) {
                for (DynamicObject parent : parents) {
                    parent.getValues().put(p.getName(), JsonRows.read(et, parent, (String) parent.getValues().get(p.getName() + "_json")));
                }
                continue;
            }
            Map<Object, DynamicObjectCollection> cols = new HashMap<>();
            List<Object> pids = new ArrayList<>();
            for (DynamicObject parent : parents) {
                DynamicObjectCollection c = new DynamicObjectCollection(et, parent);
                parent.getValues().put(p.getName(), c);
                cols.put(parent.getPkValue(), c);
                pids.add(parent.getPkValue());
            }
            List<DynamicObject> rows = new ArrayList<>();
            String order = et.getSeqColumn() == null ? et.getPrimaryKey().getAlias() : et.getSeqColumn() + ", " + et.getPrimaryKey().getAlias();
            for (Map<String, Object> r : select(et.getAlias(), et.getParentColumn(), pids, order)) {
                DynamicObject row = new DynamicObject(et);
                row.getValues().clear();
                fill(row, r);
                DynamicObjectCollection c = cols.get(key((DynamicObjectType) et.getParent(), r.get(et.getParentColumn().toLowerCase())));
                if (c != null) {
                    c.add(row);
                    rows.add(row);
                }
            }
            loadRows(et, rows);
        }
    }

    /** Writes the entities (new ones get ids), their entries replacing the rows in the tables. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            DynamicObjectType t = o.getDataEntityType();
            if (!(t instanceof MainEntityType)) {
                throw new IllegalArgumentException("cannot save an object of type " + t.getName() + ": not an entity");
            }
            Database.ensureTables((MainEntityType) EntityMetadataCache.getDataEntityType(t.getName()));
            if (o.isReference()) {
                continue;
            }
            write(o, t, null);
        }
    }

    private static void write(DynamicObject o, DynamicObjectType t, Object parentId) {
        boolean fresh = Values.isEmptyId(o.getPkValue());
        if (fresh) {
            o.setPkValue(Database.nextId());
        }
        Object id = key(t, o.getPkValue());
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof JsonSubEntryType
                    && o.getValues().get(p.getName()) != null) {
                o.getValues().put(p.getName() + "_json", JsonRows.write((DynamicObjectCollection) o.getValues().get(p.getName())));
            }
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (t instanceof EntryType) {
            cols.add(((EntryType) t).getParentColumn());
            vals.add(parentId);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty || p.getAlias().isEmpty()) {
                continue;
            }
            cols.add(p.getAlias());
            vals.add(Database.param(columnValue(p, o.getValues().get(p.getName()))));
        }
        StringBuilder sql = new StringBuilder("MERGE INTO ").append(t.getAlias()).append(" (").append(String.join(", ", cols))
                .append(") KEY (").append(t.getPrimaryKey().getAlias()).append(") VALUES (");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        Database.update(sql.append(')').toString(), vals.toArray());
        o.getDataEntityState().setFromDatabase(true);
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) || !o.getValues().containsKey(p.getName())
                    || ((DynamicCollectionProperty) p).getItemType() instanceof JsonSubEntryType) {
                continue;
            }
            EntryType et = (EntryType) ((DynamicCollectionProperty) p).getItemType();
            DynamicObjectCollection rows = (DynamicObjectCollection) o.getValues().get(p.getName());
            Set<Object> keep = new LinkedHashSet<>();
            int seq = 0;
            for (DynamicObject row : rows) {
                seq++;
                if (et.getSeqColumn() != null && row.getInt("seq") == 0) {
                    row.set("seq", seq);
                }
                write(row, et, id);
                keep.add(key(et, row.getPkValue()));
            }
            if (fresh) {
                continue;
            }
            List<Object> gone = new ArrayList<>();
            for (Map<String, Object> r : select(et.getAlias(), et.getParentColumn(), java.util.Collections.singletonList(id), null)) {
                Object rid = key(et, r.get(et.getPrimaryKey().getAlias().toLowerCase()));
                if (!keep.contains(rid)) {
                    gone.add(rid);
                }
            }
            deleteRows(et, gone);
        }
    }

    /** The value a column holds for a property value (a reference's id, a default for null). */
    private static Object columnValue(IDataEntityProperty p, Object v) {
        if (p instanceof DynamicComplexProperty) {
            Object k = refKey(p, v);
            return k != null ? k : ((DynamicComplexProperty) p).getComplexType().getPrimaryKey().getPropertyType() == String.class ? "" : (Object) 0L;
        }
        if (v == null && !(p instanceof DateProp)) {
            if (p instanceof LongProp) {
                return 0L;
            } else if (p instanceof IntegerProp || p instanceof TimeProp) {
                return 0;
            } else if (p instanceof DecimalProp) {
                return java.math.BigDecimal.ZERO;
            } else if (p instanceof BooleanProp) {
                return "0";
            }
            return "";
        }
        return p instanceof DynamicSimpleProperty ? ((DynamicSimpleProperty) p).convert(v) : v;
    }

    /** Deletes the entities with these ids and all their rows; answers the count of entities. */
    public static int delete(MainEntityType type, Collection<?> pks) {
        Database.ensureTables(type);
        List<Object> ids = ids(type, pks);
        int n = 0;
        for (int from = 0; from < ids.size(); from += 1000) {
            List<Object> part = ids.subList(from, Math.min(ids.size(), from + 1000));
            deleteChildren(type, part);
            n += Database.update("DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias()
                    + " IN (" + marks(part.size()) + ")", part.toArray());
        }
        return n;
    }

    private static void deleteRows(EntryType et, List<Object> ids) {
        if (ids.isEmpty()) {
            return;
        }
        deleteChildren(et, ids);
        Database.update("DELETE FROM " + et.getAlias() + " WHERE " + et.getPrimaryKey().getAlias() + " IN (" + marks(ids.size()) + ")", ids.toArray());
    }

    private static void deleteChildren(DynamicObjectType type, List<Object> ids) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(((DynamicCollectionProperty) p).getItemType() instanceof JsonSubEntryType)) {
                EntryType et = (EntryType) ((DynamicCollectionProperty) p).getItemType();
                List<Object> rows = new ArrayList<>();
                for (Map<String, Object> r : select(et.getAlias(), et.getParentColumn(), ids, null)) {
                    rows.add(r.get(et.getPrimaryKey().getAlias().toLowerCase()));
                }
                deleteRows(et, rows);
            }
        }
    }

    static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /** Keeps the ids in a map by id, in order. */
    public static Map<Object, DynamicObject> byId(DynamicObject[] objects) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            out.put(o.getPkValue(), o);
        }
        return out;
    }
}
