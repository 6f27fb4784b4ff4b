/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

/** A condition on a sharding column, given as a hint to the SQL that follows. */
public class HintCondition {

    public HintCondition(String column, FilterType filterType, Object value) {
    }
}
