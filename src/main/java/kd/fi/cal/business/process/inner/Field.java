/*
 * Describes one field of a sync rule mapping and identifies it by its full path, which drives
 * equals, hashCode and toString.
 */
package kd.fi.cal.business.process.inner;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 同步规则字段映射中的一个字段：字段标识、是否分录字段、所在分录路径及属性
 */
public class Field {

    private String key;
    private boolean isEntry;
    private String entryKey;
    private IDataEntityProperty property;

    public Field(String key, boolean isEntry, String entryKey, IDataEntityProperty property) {
        this.key = key;
        this.isEntry = isEntry;
        this.entryKey = entryKey;
        this.property = property;
    }

    /**
     * 带分录路径的完整标识，如 billentry.material
     */
    public String getTotalkey() {
        // Example: key material with entry billentry gives billentry.material; a head field, or an
        // entry field with a null or empty entryKey, gives plain material.
        return isEntry && entryKey != null && !entryKey.isEmpty() ? entryKey + "." + key : key;
    }

    public boolean isEntry() {
        return isEntry;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality ignores the property and the entry flag, so two fields with the same path count
        // as one in maps and sets.
        return obj instanceof Field && getTotalkey().equals(((Field) obj).getTotalkey());
    }

    @Override
    public int hashCode() {
        return getTotalkey().hashCode();
    }

    @Override
    public String toString() {
        return getTotalkey();
    }
}
