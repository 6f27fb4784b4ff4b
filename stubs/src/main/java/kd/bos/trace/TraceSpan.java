/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** A timed span of work; closing it logs its duration at debug level. */
public class TraceSpan implements AutoCloseable {

    private static final Log logger = LogFactory.getLog(TraceSpan.class);

    private final String type;
    private final String name;
    private final long start = System.currentTimeMillis();

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public void close() {
        if (logger.isDebugEnabled()) {
            logger.debug(type + "/" + name + ": " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
