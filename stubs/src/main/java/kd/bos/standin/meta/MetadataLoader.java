/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.meta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.JsonSubEntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Reads entity metadata: one JSON file per entity, {@code metadata/<entity>.json} on the classpath.
 * <pre>
 * { "name": "cal_costrecord", "type": "bill", "table": "t_cal_calcostrecord",
 *   "caption": "核算成本记录", "pk": "fid", "mainOrg": "calorg",
 *   "fields": {
 *     "billno":      {"type": "text", "column": "fbillno"},
 *     "costaccount": {"type": "basedata", "column": "fcostaccountid", "entity": "cal_bd_costaccount"},
 *     "billstatus":  {"type": "combo", "column": "fbillstatus", "items": ["A", "B", "C"], "default": "A"},
 *     "subelements": {"type": "mulbasedata", "entity": "cad_subelement", "table": "t_cal_costrecord_subel"}
 *   },
 *   "entries": {
 *     "entry": {"table": "t_cal_calcostrecord_detail", "fields": {...},
 *               "entries": {"subentryentity": {"table": "...", "fields": {...}}}}
 *   } }
 * </pre>
 * Entity {@code type}: {@code bill}, {@code basedata} or {@code entity}. Field {@code type}: {@code text},
 * {@code long} (= {@code bigint}), {@code integer}, {@code decimal} (also {@code amount}, with
 * {@code "currency"}: the currency field, {@code price}, {@code qty}), {@code date}, {@code datetime},
 * {@code time}, {@code boolean}, {@code combo}, {@code mulcombo} (items as strings or
 * {@code {"value": "A", "name": "..."}}), {@code basedata}, {@code mulbasedata}, {@code flex} (need
 * {@code "entity"}), {@code user} (= basedata of bos_user), {@code org} (= basedata of bos_org).
 * Optional per field: {@code "column"} (default {@code "f" + name}), {@code "default"},
 * {@code "caption"}. A mulbasedata field is stored in {@code "table"} (default: the owner's table +
 * "_" + field name) with columns fpkid, the owner's id column and fbasedataid; its rows hold
 * {@code fbasedataid}. Keys: header {@code "pk"} (default fid); entry {@code "pk"} (default fentryid,
 * fdetailid in a sub-entry), {@code "parent"} (the column with the parent's id: default the parent's
 * pk column), {@code "seq"} (default fseq; {@code ""} for none), entry {@code "type"}: {@code "link"}
 * for a link entry, {@code "json"} for a sub-entry kept as JSON text in a column of its entry
 * ({@code "column"}, default {@code "f" + name}; read as {@code <name>_json}: {"index": [names],
 * "data": [[values], ...]}, a basedata field given as name and name_id). {@code "pkType": "text"}: the header's id is text (as bos_entityobject's).
 * {@code id}, the entries' {@code seq} are implicit properties. A basedata field may name an
 * entity without metadata: its id is kept; reading more of it is an error naming the entity.
 * {@code "operations": {"<operation>": ["<plug-in class>", ...]}}: the operation plug-ins of the entity's operations.
 */
public final class MetadataLoader {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> PLACEHOLDERS = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> OPERATIONS = new ConcurrentHashMap<>();

    private MetadataLoader() {
    }

    public static MainEntityType get(String name) {
        if (name == null || name.isEmpty()) {
            throw new KDException(new ErrorCode("bos.metadata", "entity name is empty"));
        }
        MainEntityType t = CACHE.get(name);
        if (t == null) {
            t = load(name);
            MainEntityType old = CACHE.putIfAbsent(name, t);
            t = old == null ? t : old;
        }
        return t;
    }

    public static boolean exists(String name) {
        return CACHE.containsKey(name) || resource(name) != null;
    }

    private static URL resource(String name) {
        return MetadataLoader.class.getClassLoader().getResource("metadata/" + name + ".json");
    }

    private static MainEntityType load(String name) {
        URL url = resource(name);
        if (url == null) {
            throw new KDException(new ErrorCode("bos.metadata", "unknown entity: " + name + " (no metadata/" + name + ".json)"));
        }
        JSONObject json;
        try (InputStream in = url.openStream()) {
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), com.alibaba.fastjson.parser.Feature.OrderedField);
        } catch (IOException | RuntimeException e) {
            throw new KDException(e, new ErrorCode("bos.metadata", "bad metadata of entity " + name + ": " + e.getMessage()));
        }
        String kind = json.getString("type");
        MainEntityType t = "bill".equals(kind) ? new BillEntityType(name)
                : "basedata".equals(kind) ? new BasedataEntityType(name) : new MainEntityType(name);
        t.setAlias(json.getString("table"));
        t.setDisplayName(new LocaleString(json.containsKey("caption") ? json.getString("caption") : name));
        t.setMainOrg(json.getString("mainOrg"));
        t.setAppId(name.contains("_") ? name.substring(0, name.indexOf('_')) : "");
        build(t, json, json.containsKey("pk") ? json.getString("pk") : "fid", name);
        OPERATIONS.put(name, json.containsKey("operations") ? json.getJSONObject("operations") : new JSONObject());
        return t;
    }

    /** The plug-in classes that the entity's metadata names for the operation, in their order. */
    public static List<String> operationPlugIns(String entity, String operation) {
        get(entity);
        JSONArray plugIns = OPERATIONS.get(entity).getJSONArray(operation);
        return plugIns == null ? Collections.emptyList() : plugIns.toJavaList(String.class);
    }

    /**
     * The type a basedata field refers to: the entity's, or, when it has no metadata, a type with
     * only its id (reading any other property of it is an error naming the entity).
     */
    public static MainEntityType referenceType(String name) {
        if (exists(name)) {
            return get(name);
        }
        return PLACEHOLDERS.computeIfAbsent(name, n -> {
            MainEntityType t = new MainEntityType(n);
            BigIntProp id = new BigIntProp();
            id.setName("id");
            id.setAlias("fid");
            t.addProperty(id);
            t.setPrimaryKey(id);
            t.setDisplayName(new LocaleString(n + " (no metadata)"));
            return t;
        });
    }

    private static void build(EntityType t, JSONObject json, String pkColumn, String entity) {
        FieldProp id = t instanceof MainEntityType && "text".equals(json.getString("pkType")) ? new TextProp() : new BigIntProp();
        id.setName("id");
        id.setAlias(pkColumn);
        t.addProperty(id);
        t.setPrimaryKey(id);
        if (t instanceof EntryType && ((EntryType) t).getSeqColumn() != null) {
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias(((EntryType) t).getSeqColumn());
            t.addProperty(seq);
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String f : fields.keySet()) {
                t.addProperty(field(t, f, fields.getJSONObject(f), entity));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String e : entries.keySet()) {
                JSONObject ej = entries.getJSONObject(e);
                boolean sub = t instanceof EntryType;
                boolean isJson = "json".equals(ej.getString("type"));
                EntryType et = isJson ? new JsonSubEntryType(e) : sub ? new SubEntryType(e)
                        : "link".equals(ej.getString("type")) ? new LinkEntryType(e) : new EntryType(e);
                et.setAlias(ej.getString("table"));
                if (isJson) {
                    TextProp holder = new TextProp();
                    holder.setName(e + "_json");
                    holder.setAlias(ej.containsKey("column") ? ej.getString("column") : "f" + e);
                    t.addProperty(holder);
                } else if (et.getAlias().isEmpty()) {
                    throw new KDException(new ErrorCode("bos.metadata", "entry " + e + " of entity " + entity + " has no table"));
                }
                et.setParentColumn(ej.containsKey("parent") ? ej.getString("parent") : t.getPrimaryKey().getAlias());
                String seq = ej.containsKey("seq") ? ej.getString("seq") : "fseq";
                et.setSeqColumn(seq == null || seq.isEmpty() ? null : seq);
                et.setDisplayName(new LocaleString(ej.containsKey("caption") ? ej.getString("caption") : e));
                build(et, ej, isJson ? "" : ej.containsKey("pk") ? ej.getString("pk") : sub ? "fdetailid" : "fentryid", entity);
                EntryProp p = new EntryProp();
                p.setName(e);
                p.setItemType(et);
                et.setParent(t);
                t.addProperty(p);
            }
        }
    }

    private static DynamicProperty field(EntityType owner, String name, JSONObject f, String entity) {
        String type = f.getString("type");
        if (type == null) {
            throw new KDException(new ErrorCode("bos.metadata", "field " + name + " of entity " + entity + " has no type"));
        }
        DynamicProperty p;
        switch (type) {
            case "text": p = new TextProp(); break;
            case "long": case "bigint": p = new BigIntProp(); break;
            case "integer": p = new IntegerProp(); break;
            case "decimal": case "price": case "qty": p = new DecimalProp(); break;
            case "amount":
                AmountProp a = new AmountProp();
                a.setControlPropName(f.getString("currency"));
                p = a;
                break;
            case "date": p = new DateProp(); break;
            case "datetime": p = new DateTimeProp(); break;
            case "time": p = new TimeProp(); break;
            case "boolean": p = new BooleanProp(); break;
            case "combo": case "mulcombo":
                ComboProp c = "combo".equals(type) ? new ComboProp() : new MulComboProp();
                JSONArray items = f.getJSONArray("items");
                if (items != null) {
                    for (Object it : items) {
                        ValueMapItem vi = new ValueMapItem();
                        if (it instanceof JSONObject) {
                            vi.setValue(((JSONObject) it).getString("value"));
                            vi.setName(new LocaleString(((JSONObject) it).getString("name")));
                        } else {
                            vi.setValue(String.valueOf(it));
                            vi.setName(new LocaleString(String.valueOf(it)));
                        }
                        c.getComboItems().add(vi);
                    }
                }
                p = c;
                break;
            case "basedata": case "user": case "org": case "flex":
                BasedataProp b = "user".equals(type) ? new UserProp() : "org".equals(type) ? new OrgProp()
                        : "flex".equals(type) ? new FlexProp() : new BasedataProp();
                b.setBaseEntityId(f.containsKey("entity") ? f.getString("entity")
                        : "user".equals(type) ? "bos_user" : "org".equals(type) ? "bos_org" : null);
                if (b.getBaseEntityId() == null) {
                    throw new KDException(new ErrorCode("bos.metadata", "basedata field " + name + " of entity " + entity + " names no entity"));
                }
                p = b;
                break;
            case "mulbasedata":
                MulBasedataProp m = new MulBasedataProp();
                m.setBaseEntityId(f.getString("entity"));
                EntryType rows = new EntryType(name);
                rows.setAlias(f.containsKey("table") ? f.getString("table") : owner.getAlias() + "_" + name);
                rows.setParentColumn(owner.getPrimaryKey().getAlias());
                BigIntProp pk = new BigIntProp();
                pk.setName("id");
                pk.setAlias("fpkid");
                rows.addProperty(pk);
                rows.setPrimaryKey(pk);
                BasedataProp ref = new BasedataProp();
                ref.setName("fbasedataid");
                ref.setAlias("fbasedataid");
                ref.setBaseEntityId(m.getBaseEntityId());
                rows.addProperty(ref);
                rows.setParent(owner);
                m.setItemType(rows);
                p = m;
                break;
            default:
                throw new KDException(new ErrorCode("bos.metadata", "field " + name + " of entity " + entity + " has unknown type " + type));
        }
        p.setName(name);
        if (!(p instanceof MulBasedataProp)) {
            p.setAlias(f.containsKey("column") ? f.getString("column") : "f" + name);
        }
        p.setDisplayName(new LocaleString(f.containsKey("caption") ? f.getString("caption") : name));
        if (p instanceof FieldProp && f.containsKey("default")) {
            ((FieldProp) p).setDefaultValue(((FieldProp) p).convert(f.get("default")));
        }
        return p;
    }

    /** The names of all entities with metadata on the classpath. */
    public static TreeSet<String> allEntityNames() {
        TreeSet<String> out = new TreeSet<>();
        try {
            Enumeration<URL> dirs = MetadataLoader.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL u = dirs.nextElement();
                if ("file".equals(u.getProtocol())) {
                    File[] files = new File(URLDecoder.decode(u.getPath(), "UTF-8")).listFiles();
                    for (File f : files == null ? new File[0] : files) {
                        if (f.getName().endsWith(".json")) {
                            out.add(f.getName().substring(0, f.getName().length() - 5));
                        }
                    }
                } else if ("jar".equals(u.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) u.openConnection()).getJarFile()) {
                        Enumeration<JarEntry> es = jar.entries();
                        while (es.hasMoreElements()) {
                            String n = es.nextElement().getName();
                            if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                                out.add(n.substring(9, n.length() - 5));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("bos.metadata", "cannot list metadata: " + e.getMessage()));
        }
        return out;
    }

    /** A copy of the type with only the named header properties (and the id); a named entry comes whole. */
    public static MainEntityType subType(MainEntityType full, java.util.Collection<String> names) {
        MainEntityType t = full instanceof BillEntityType ? new BillEntityType() : full instanceof BasedataEntityType
                ? new BasedataEntityType() : new MainEntityType();
        t.setName(full.getName());
        t.setAlias(full.getAlias());
        t.setDisplayName(full.getDisplayName());
        t.setMainOrg(full.getMainOrg());
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : full.getProperties()) {
            if (p == full.getPrimaryKey() || names.contains(p.getName())) {
                t.getProperties().add(p);
            }
        }
        t.setPrimaryKey(full.getPrimaryKey());
        return t;
    }
}
