/*
 * Thin wrappers over the platform Log: info text is formatted only when info logging is enabled,
 * and errors are logged together with their throwable.
 */
package kd.fi.cal.common.helper;

import kd.bos.logging.Log;

/**
 * 统一写日志：信息日志在日志级别允许时才拼接输出，错误日志带上异常。
 */
public class WriteLogHelper {

    /**
     * 写信息日志，args 不为空时按 String.format 填入 msg
     */
    public static void writeInfoLog(Log logger, String msg, Object... args) {
        if (logger.isInfoEnabled()) {
            // With no args, msg is logged verbatim, so a percent sign in it is not parsed as a
            // format specifier.
            logger.info(args == null || args.length == 0 ? msg : String.format(msg, args));
        }
    }

    /**
     * 写错误日志
     */
    public static void writeErrorLog(Log logger, String msg, Throwable e) {
        logger.error(msg, e);
    }
}
