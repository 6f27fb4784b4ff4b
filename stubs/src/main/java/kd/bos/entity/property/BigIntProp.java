/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

/** A big integer field (ids held as numbers). */
public class BigIntProp extends LongProp {

    public BigIntProp() {
        super(Long.class, 0L);
    }

    protected BigIntProp(Class<?> type, Object defaultValue) {
        super(type, defaultValue);
    }
}
