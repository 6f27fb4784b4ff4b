/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs go to java.util.logging under the class name; the level is set with the system property
 * {@code kd.log.level} (default WARNING, so that a run prints its results and its problems).
 */
public class LogFactory {

    private static final Level LEVEL = Level.parse(System.getProperty("kd.log.level", "WARNING"));

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        logger.setLevel(LEVEL);
        return new Log() {
            public void debug(String msg) {
                logger.log(Level.FINE, msg);
            }

            public void info(String msg) {
                logger.log(Level.INFO, msg);
            }

            public void info(String msg, Throwable t) {
                logger.log(Level.INFO, msg, t);
            }

            public void warn(String msg) {
                logger.log(Level.WARNING, msg);
            }

            public void warn(String msg, Throwable t) {
                logger.log(Level.WARNING, msg, t);
            }

            public void error(String msg) {
                logger.log(Level.SEVERE, msg);
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t), t);
            }

            public void error(String msg, Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }

            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }

            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }
        };
    }
}
