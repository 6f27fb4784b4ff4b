/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo;

/** Receives the rows a ReduceGroupFunctionWithCollector produces. */
public interface Collector {
    void collect(Object[] values);
}
