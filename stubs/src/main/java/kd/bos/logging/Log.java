/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.logging;

public interface Log {

    void debug(String msg);

    void info(String msg);

    void info(String msg, Throwable t);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
