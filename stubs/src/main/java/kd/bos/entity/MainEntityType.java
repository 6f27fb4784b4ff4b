/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.EntryProp;

/** The type of an entity (bill, basedata or plain entity) with its entries. */
public class MainEntityType extends EntityType {

    private String mainOrg = "";
    private String appId = "";

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The name of the main organisation field ("" when none). */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg == null ? "" : mainOrg;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The entity itself and all its entries and sub-entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> out = new LinkedHashMap<>();
        out.put(getName(), this);
        collectEntities(this, out);
        return out;
    }

    private static void collectEntities(EntityType type, Map<String, EntityType> out) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType item = (EntityType) ((EntryProp) p).getItemType();
                out.put(item.getName(), item);
                collectEntities(item, out);
            }
        }
    }

    /** The fields of the entity and of its entries (no entry properties, no primary keys), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> out = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!(p instanceof EntryProp) && !out.containsKey(p.getName()) && p != t.getPrimaryKey()) {
                    out.put(p.getName(), p);
                }
            }
        }
        return out;
    }

    /**
     * A field or entry of the entity or of any entry, by name; "entry.field" looks in that entry.
     * Null when there is none.
     */
    public IDataEntityProperty findProperty(String name) {
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String owner = name.substring(0, dot);
            EntityType t = getAllEntities().get(owner.substring(owner.lastIndexOf('.') + 1));
            return t == null ? null : t.getProperty(name.substring(dot + 1));
        }
        IDataEntityProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (EntityType t : getAllEntities().values()) {
            if (t != this && t.getProperty(name) != null && !"id".equals(name) && !"seq".equals(name)) {
                return t.getProperty(name);
            }
            for (IDataEntityProperty q : t.getProperties()) {
                if (q instanceof DynamicCollectionProperty && q.getName().equals(name)) {
                    return q;
                }
            }
        }
        return null;
    }
}
