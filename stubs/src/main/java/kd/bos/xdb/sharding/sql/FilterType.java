/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.xdb.sharding.sql;

/** How a sharding hint condition matches its values. */
public enum FilterType {
    eq, in_range
}
