/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved filter (the JSON text of a bill rule's condition): its rows, e.g.
 * {@code {"filterRow":[{"fieldName":"billstatus","compareType":"=","value":[{"value":"C"}]}]}}.
 */
public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
