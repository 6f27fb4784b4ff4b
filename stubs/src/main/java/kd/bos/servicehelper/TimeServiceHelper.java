/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.servicehelper;

import java.util.Date;

/** The server time. */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }

}
