/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo;

/** Kinds of DataSet join. */
public enum JoinType {
    INNER, LEFT, RIGHT, FULL, CROSS
}
