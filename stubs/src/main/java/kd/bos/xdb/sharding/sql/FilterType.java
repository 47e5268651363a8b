/* Stand-in for the host platform: the comparisons of a sharding hint. */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq, ge, le, in_range
}
