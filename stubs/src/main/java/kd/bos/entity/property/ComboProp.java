/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** A drop-down field: one of its items' values (text). */
public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        super(String.class, "");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
