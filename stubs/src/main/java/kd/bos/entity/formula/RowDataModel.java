/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * The row an expression is evaluated on: a row of the entity's entry (or the bill itself). A name
 * is read from the row, or else from its parents (entry row, bill); a path goes on through basedata
 * ({@code material.number}); a basedata value stands for its id.
 */
public class RowDataModel {

    private final String entryKey;
    private final MainEntityType entityType;
    private DynamicObject row;

    public RowDataModel(String entryKey, MainEntityType entityType) {
        this.entryKey = entryKey;
        this.entityType = entityType;
    }

    public void setRowContext(DynamicObject row, int rowIndex) {
        this.row = row;
    }

    public Object getValue(String name) {
        String[] parts = name.split("\\.");
        Object owner = row;
        while (owner instanceof DynamicObject && !((DynamicObject) owner).containsProperty(parts[0])) {
            owner = ((DynamicObject) owner).getParent();
        }
        if (!(owner instanceof DynamicObject)) {
            throw new IllegalArgumentException("No field " + parts[0] + " in the row of " + entryKey + " of "
                    + entityType.getName() + " or its parents");
        }
        Object value = owner;
        for (String part : parts) {
            if (value == null) {
                return null;
            }
            if (!(value instanceof DynamicObject)) {
                throw new IllegalArgumentException("Cannot read " + part + " of " + name + ": not an object");
            }
            value = ((DynamicObject) value).get(part);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
