/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

import java.util.Date;

/** A date and time field. */
public class DateTimeProp extends DateProp {

    public DateTimeProp() {
        super(Date.class, null);
    }

    protected DateTimeProp(Class<?> type, Object defaultValue) {
        super(type, defaultValue);
    }
}
