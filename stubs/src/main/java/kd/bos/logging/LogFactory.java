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

            public void debug(String msg, Object... args) {
                log(logger, Level.FINE, msg, args);
            }

            public void info(String msg) {
                logger.log(Level.INFO, msg);
            }

            public void info(String msg, Throwable t) {
                logger.log(Level.INFO, msg, t);
            }

            public void info(String msg, Object... args) {
                log(logger, Level.INFO, msg, args);
            }

            public void warn(String msg) {
                logger.log(Level.WARNING, msg);
            }

            public void warn(String msg, Throwable t) {
                logger.log(Level.WARNING, msg, t);
            }

            public void warn(String msg, Object... args) {
                log(logger, Level.WARNING, msg, args);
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

            public void error(String msg, Object... args) {
                log(logger, Level.SEVERE, msg, args);
            }

            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }

            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }
        };
    }

    private static void log(Logger logger, Level level, String msg, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder text = new StringBuilder();
        int used = 0;
        int from = 0;
        String pattern = String.valueOf(msg);
        for (int at = pattern.indexOf("{}"); at >= 0 && used < args.length; at = pattern.indexOf("{}", from)) {
            text.append(pattern, from, at).append(args[used++]);
            from = at + 2;
        }
        text.append(pattern.substring(from));
        Object last = args.length > used ? args[args.length - 1] : null;
        logger.log(level, text.toString(), last instanceof Throwable ? (Throwable) last : null);
    }
}
