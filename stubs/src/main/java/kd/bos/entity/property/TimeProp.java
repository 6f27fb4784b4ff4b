/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

/** A time-of-day field (seconds of the day). */
public class TimeProp extends FieldProp {

    public TimeProp() {
        super(Integer.class, 0);
    }

    protected TimeProp(Class<?> type, Object defaultValue) {
        super(type, defaultValue);
    }
}
