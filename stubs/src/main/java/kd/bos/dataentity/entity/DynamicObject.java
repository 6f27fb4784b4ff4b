/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.standin.meta.Values;
import kd.bos.standin.orm.OrmEngine;

/**
 * A data entity: values by property name of its type. An entry property holds a
 * DynamicObjectCollection, a basedata property the referenced entity's DynamicObject. A reference
 * set by id alone holds only its id until another property is read, then it is read from the
 * database. "x_id" reads the id of the basedata property x. A name unknown to the type is an error.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();
    private boolean reference;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicSimpleProperty) {
                Object def = ((DynamicSimpleProperty) p).getDefaultValue();
                if (def != null) {
                    values.put(p.getName(), def);
                }
            }
        }
    }

    /** A reference to the row of the type with this primary key, read when first used. */
    public static DynamicObject reference(DynamicObjectType type, Object pk) {
        DynamicObject o = new DynamicObject(type);
        o.values.clear();
        o.setPkValue(pk);
        o.reference = true;
        o.state.setFromDatabase(true);
        return o;
    }

    public boolean isReference() {
        return reference;
    }

    private void resolve() {
        if (reference) {
            reference = false;
            OrmEngine.fillReference(this);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return values.get(pk == null ? "id" : pk.getName());
    }

    public void setPkValue(Object pk) {
        IDataEntityProperty p = type.getPrimaryKey();
        String n = p == null ? "id" : p.getName();
        values.put(n, p instanceof DynamicSimpleProperty ? ((DynamicSimpleProperty) p).convert(pk) : pk);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            if (reference && p != type.getPrimaryKey()) {
                resolve();
            }
            name = p.getName();
            if (p instanceof DynamicCollectionProperty && values.get(name) == null) {
                values.put(name, new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this));
            }
            return values.get(name);
        }
        if (name.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                Object v = get(ref.getName());
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                        : ((DynamicComplexProperty) ref).getComplexType().getPrimaryKey().getPropertyType() == String.class ? "" : (Object) 0L;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) instanceof DynamicComplexProperty) {
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        throw unknown(name);
    }

    private IllegalArgumentException unknown(String name) {
        boolean noMetadata = type.getAlias().isEmpty() && type.getPrimaryKey() != null && type.getProperties().size() == 1;
        return new IllegalArgumentException("entity " + type.getName() + " has no property " + name
                + (noMetadata ? " (there is no metadata/" + type.getName() + ".json)" : ""));
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            p = type.getProperty(name.substring(0, name.length() - 3));
            if (!(p instanceof DynamicComplexProperty)) {
                p = null;
            }
        }
        if (p == null) {
            throw unknown(name);
        }
        if (reference && p != type.getPrimaryKey()) {
            resolve();
        }
        if (p instanceof DynamicSimpleProperty) {
            value = ((DynamicSimpleProperty) p).convert(value);
        } else if (p instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)) {
            value = Values.isEmptyId(value) ? null
                    : reference(((DynamicComplexProperty) p).getComplexType(), value);
        } else if (p instanceof DynamicCollectionProperty && value instanceof DynamicObjectCollection) {
            DynamicObjectCollection col = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
            col.addAll((DynamicObjectCollection) value);
            value = col;
        }
        values.put(p.getName(), value);
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Values.toBigDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The values held, by property name (no reading of references). */
    public Map<String, Object> getValues() {
        return values;
    }

    /** As a value (a basedata field's), the text of its primary key, as getString gives it; else its values. */
    @Override
    public String toString() {
        Object pk = type.getPrimaryKey() == null ? null : getPkValue();
        return pk != null ? String.valueOf(pk) : type.getName() + values;
    }
}
