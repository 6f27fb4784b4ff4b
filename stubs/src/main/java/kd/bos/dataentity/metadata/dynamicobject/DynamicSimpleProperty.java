/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.standin.meta.Values;

/** A property holding one plain value (text, number, date, boolean). */
public class DynamicSimpleProperty extends DynamicProperty {

    protected Object defaultValue;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value as this property holds it. */
    public Object convert(Object value) {
        return Values.convert(value, propertyType);
    }
}
