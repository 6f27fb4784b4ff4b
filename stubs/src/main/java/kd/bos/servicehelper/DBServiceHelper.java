/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.servicehelper;

import kd.bos.db.DB;

/** Ids for business code. */
public class DBServiceHelper {

    public static long[] genLongIds(String tableName, int count) {
        return DB.genLongIds(tableName, count);
    }
}
