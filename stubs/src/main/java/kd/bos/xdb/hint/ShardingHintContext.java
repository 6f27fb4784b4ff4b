/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

/**
 * A hint that tells the sharding layer which shards of a table the SQL of the block touches. The
 * stand-in's database has one copy of every table, so the hint changes nothing: the block reads and
 * writes the whole table, which gives the same rows.
 */
public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext create(String table, ShardingHintCondition... conditions) {
        return new ShardingHintContext();
    }

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext();
    }

    public void set() {
    }

    @Override
    public void close() {
    }

    public static class ShardingHintCondition extends HintCondition {

        public ShardingHintCondition(String column, FilterType filterType, Object value) {
            super(column, filterType, value);
        }
    }
}
