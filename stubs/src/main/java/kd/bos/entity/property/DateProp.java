/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

import java.util.Date;

/** A date field. */
public class DateProp extends FieldProp {

    public DateProp() {
        super(Date.class, null);
    }

    protected DateProp(Class<?> type, Object defaultValue) {
        super(type, defaultValue);
    }
}
