/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.ext.fi.util;

import java.util.Calendar;
import java.util.Date;

/** Date parts for the finance extensions. */
public class DateUtils {

    /** The month of the date, 1 to 12. */
    public static int getMonth(Date date) {
        return field(date, Calendar.MONTH) + 1;
    }

    public static int getYear(Date date) {
        return field(date, Calendar.YEAR);
    }

    private static int field(Date date, int field) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(field);
    }
}
