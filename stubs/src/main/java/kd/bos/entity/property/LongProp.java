/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

/** A long integer field. */
public class LongProp extends FieldProp {

    public LongProp() {
        super(Long.class, 0L);
    }

    protected LongProp(Class<?> type, Object defaultValue) {
        super(type, defaultValue);
    }
}
