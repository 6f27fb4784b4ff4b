/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.filter;

/** One value of a filter row. */
public class FilterValue {

    private String id;
    private Object value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
