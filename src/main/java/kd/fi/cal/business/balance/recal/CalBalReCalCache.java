/*
 * Static accessors for recalculation state in the "cal" app cache, with every key prefixed
 * cal_recal_. The state covers a running flag per task, overall and per-task progress text, a
 * start period keyed by a date's millisecond value, and an adjustable batch count. All values are
 * stored as strings.
 */
package kd.fi.cal.business.balance.recal;

import java.util.Date;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 余额重算在应用缓存（cal）中的共享状态：运行中的任务、进度、起始期间、实时批量数
 */
class CalBalReCalCache {

    private static final String PREFIX = "cal_recal_";
    private static final int DEFAULT_BATCH = 3000;

    static IAppCache getCalAppCache() {
        return AppCache.get("cal");
    }

    /**
     * 实时批量更新数，可在缓存中调整（键 cal_recal_batchcount），默认 3000
     */
    static int getBatchCount() {
        String batch = getCalAppCache().get(PREFIX + "batchcount", String.class);
        try {
            // A missing or non-numeric value falls back to 3000, and surrounding spaces are
            // trimmed. Zero or negative numbers are returned as they are.
            return batch == null ? DEFAULT_BATCH : Integer.parseInt(batch.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_BATCH;
        }
    }

    static void setStartPeriod(Date start, int startPeriod) {
        // The key uses getTime, so only a Date with exactly the same instant finds the stored
        // period.
        getCalAppCache().put(PREFIX + "startperiod_" + start.getTime(), String.valueOf(startPeriod));
    }

    static Integer getStartPeriod(Date start) {
        String period = getCalAppCache().get(PREFIX + "startperiod_" + start.getTime(), String.class);
        return period == null ? null : Integer.valueOf(period);
    }

    static boolean isRunning(Long taskId) {
        // Any stored value counts as running, and only the key's presence matters.
        return getCalAppCache().get(PREFIX + "running_" + taskId, String.class) != null;
    }

    static void setRunning(Long taskId) {
        getCalAppCache().put(PREFIX + "running_" + taskId, "1");
    }

    static void removeRunning(Long taskId) {
        getCalAppCache().remove(PREFIX + "running_" + taskId);
    }

    /**
     * 整体重算任务的进度及日志
     */
    static void setReCalPercent(int percent, String log) {
        // The stored text is the percent, a line break, then the log.
        getCalAppCache().put(PREFIX + "percent", percent + "%\r\n" + log);
    }

    /**
     * 单个消息任务的进度及日志
     */
    static void setTaskPercent(Long taskId, int percent, String log) {
        getCalAppCache().put(PREFIX + "taskpercent_" + taskId, percent + "%\r\n" + log);
    }

    static void clearTaskPercent(Long taskId) {
        getCalAppCache().remove(PREFIX + "taskpercent_" + taskId);
    }
}
