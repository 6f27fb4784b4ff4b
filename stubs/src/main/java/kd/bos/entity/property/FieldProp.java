/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A field of an entity form holding one plain value. */
public class FieldProp extends DynamicSimpleProperty {

    public FieldProp() {
    }

    protected FieldProp(Class<?> type, Object defaultValue) {
        this.propertyType = type;
        this.defaultValue = defaultValue;
    }

    public Object getDefValue() {
        return defaultValue;
    }
}
