/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of an entry (or of a query result), of one item type, held by a parent entity. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
    private transient DynamicObjectType itemType;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, Collection<DynamicObject> items) {
        this(itemType, parent);
        addAll(items);
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public Object getParent() {
        return parent;
    }

    /** A new row of the item type, added at the end (its seq is its position). */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        if (itemType.getProperty("seq") != null) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject o) {
        if (parent != null && o != null) {
            o.setParent(parent);
        }
        return super.add(o);
    }

    @Override
    public void add(int index, DynamicObject o) {
        if (parent != null && o != null) {
            o.setParent(parent);
        }
        super.add(index, o);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> c) {
        for (DynamicObject o : c) {
            add(o);
        }
        return !c.isEmpty();
    }
}
