/* Stand-in for the host platform: a sharding hint for the statements of a scope; the stand-in's one
 * database has no shards, so the hint changes nothing. */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {
    public static class ShardingHintCondition {
        public ShardingHintCondition(String column, FilterType type, Object value) {
        }
    }

    public static ShardingHintContext create(String table, ShardingHintCondition... conditions) {
        return new ShardingHintContext();
    }

    public void set() {
    }

    @Override
    public void close() {
    }
}
