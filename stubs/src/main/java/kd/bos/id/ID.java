/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.id;

import kd.bos.standin.db.Database;

/** Ids from the one sequence of the stand-in database. */
public class ID {

    public static long genLongId() {
        return Database.nextId();
    }

}
