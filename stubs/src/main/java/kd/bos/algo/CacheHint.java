/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

/** Options of DataSet.cache: how long the cached rows stay reachable by their cache id (default 1 hour). */
public class CacheHint {
    private long timeoutMillis = TimeUnit.HOURS.toMillis(1);

    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
