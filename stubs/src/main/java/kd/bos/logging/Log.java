/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.logging;

/**
 * A logger. The forms with arguments put them in place of the "{}" marks of the message in order;
 * a Throwable left over as the last argument is logged with its stack trace.
 */
public interface Log {

    void debug(String msg);

    void debug(String msg, Object... args);

    void info(String msg);

    void info(String msg, Throwable t);

    void info(String msg, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void warn(String msg, Object... args);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void error(String msg, Object... args);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
