/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

/** A check box field. */
public class BooleanProp extends FieldProp {

    public BooleanProp() {
        super(Boolean.class, Boolean.FALSE);
    }

    protected BooleanProp(Class<?> type, Object defaultValue) {
        super(type, defaultValue);
    }
}
