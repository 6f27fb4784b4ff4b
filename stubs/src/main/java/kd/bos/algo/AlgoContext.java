/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo;

/** Scope of DataSet work (Algo.newContext()); the in-memory engine holds nothing to release on close. */
public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
