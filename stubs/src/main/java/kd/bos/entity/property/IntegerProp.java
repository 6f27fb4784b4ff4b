/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

/** An integer field. */
public class IntegerProp extends FieldProp {

    public IntegerProp() {
        super(Integer.class, 0);
    }

    protected IntegerProp(Class<?> type, Object defaultValue) {
        super(type, defaultValue);
    }
}
