/*
 * Date helpers built on Calendar in the default time zone and locale. They cover day bounds, field
 * arithmetic and extraction, month end, and three ways of splitting a date range into chunks for
 * queries. getSplitDate returns half-open date pairs, getDateSpitFilters returns whole-day pairs,
 * and getDateSplitFilters returns QFilter conditions on a field.
 */
package kd.fi.cal.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 日期工具：日初/日末、日期加减、按日期区间拆分
 */
public class DateUtils {

    /** 按日期拆分查询时每段的天数 */
    private static final int SPLIT_DAYS = 30;

    private DateUtils() {
    }

    /**
     * 当天 00:00:00.000，null 返回 null
     */
    public static Date getDayStartTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * 当天 23:59:59.999，null 返回 null
     */
    public static Date getDayEndTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(getDayStartTime(date));
        // Adding a day and stepping back one millisecond gives the last instant of the same day.
        // Calendar keeps wall time across daylight-saving days that are not 24 hours long.
        c.add(Calendar.DATE, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    /**
     * 日期按 Calendar 字段加减
     */
    public static Date addDateTime(Date date, int field, Integer amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /**
     * 取日期的 Calendar 字段值
     */
    public static int getIntByDate(Date date, int field) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(field);
    }

    public static int getYear(Date date) {
        return getIntByDate(date, Calendar.YEAR);
    }

    /**
     * 月份，1～12
     */
    public static int getMonth(Date date) {
        // Calendar.MONTH counts from 0, hence the +1.
        return getIntByDate(date, Calendar.MONTH) + 1;
    }

    /**
     * 年月的最后一天（日初时间）
     */
    public static Date getMonthEndDayByYearMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is at midnight; for example, month 2 of a
        // leap year gives day 29.
        c.clear();
        c.set(year, month - 1, 1);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    public static boolean isTheSameDay(Date date1, Date date2) {
        return getDayStartTime(date1).equals(getDayStartTime(date2));
    }

    /**
     * 当前时间 yyyy-MM-dd HH:mm:ss，用于 SQL 时间常量
     */
    public static String getNowTimeStr() {
        // A new formatter is built on each call, so no instance is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * 按 splitDay 天拆分 [startDate, endDate]，每段 [段初, 段末)，最后一段到 endDate；
     * lastEndNull 为 true 时最后一段的截止日期为 null（不限）
     */
    public static List<Date[]> getSplitDate(Date startDate, Date endDate, int splitDay, boolean lastEndNull) {
        List<Date[]> result = new ArrayList<>(16);
        int step = splitDay <= 0 ? SPLIT_DAYS : splitDay;
        Date begin = startDate;
        // Example with step 30: days 1 to 70 give [1,31), [31,61) and [61,70], and consecutive
        // segments share their boundary. When start is not before end, the loop adds nothing and
        // the single pair {start, end} is returned.
        while (begin.before(endDate)) {
            Date end = addDateTime(begin, Calendar.DATE, step);
            if (!end.before(endDate)) {
                end = endDate;
            }
            result.add(new Date[]{begin, end});
            begin = end;
        }
        if (result.isEmpty()) {
            result.add(new Date[]{startDate, endDate});
        }
        if (lastEndNull) {
            // Overwrites the end of the last pair, leaving that segment open-ended.
            result.get(result.size() - 1)[1] = null;
        }
        return result;
    }

    /**
     * 按 splitDays 天拆分 [beginDate, endDate]，每段 {段初日初, 段末日末}
     */
    public static List<Object[]> getDateSpitFilters(Date beginDate, Date endDate, int splitDays) {
        List<Object[]> result = new ArrayList<>(16);
        int step = splitDays <= 0 ? SPLIT_DAYS : splitDays;
        Date begin = getDayStartTime(beginDate);
        Date last = getDayEndTime(endDate);
        // Example with splitDays 30, from noon on day 1 to day 65: {day 1 00:00, end of day 30},
        // {day 31 00:00, end of day 60}, {day 61 00:00, end of day 65}. The pairs cover whole days
        // and never overlap.
        while (!begin.after(last)) {
            Date end = getDayEndTime(addDateTime(begin, Calendar.DATE, step - 1));
            if (end.after(last)) {
                end = last;
            }
            result.add(new Object[]{begin, end});
            // The next segment starts on the day after end.
            begin = addDateTime(getDayStartTime(end), Calendar.DATE, 1);
        }
        return result;
    }

    /**
     * 按日期字段拆分的过滤条件，每段 field >= 段初 and field < 段末，最后一段含 endDate
     */
    public static List<QFilter> getDateSplitFilters(Date startDate, Date endDate, String field) {
        return getDateSplitFilters(startDate, endDate, field, true);
    }

    /**
     * 按日期字段拆分的过滤条件（每段 30 天）；startDate 或 endDate 为 null 时只有另一端的条件；
     * containEnd 为 true 时最后一段含 endDate（<=），否则不含（<）
     */
    public static List<QFilter> getDateSplitFilters(Date startDate, Date endDate, String field, boolean containEnd) {
        List<QFilter> filters = new ArrayList<>(16);
        String endOp = containEnd ? "<=" : "<";
        if (startDate == null || endDate == null) {
            // With only one bound given, a single open-ended condition on that bound is returned.
            filters.add(startDate == null ? new QFilter(field, endOp, endDate) : new QFilter(field, ">=", startDate));
            return filters;
        }
        Date begin = startDate;
        while (begin.before(endDate)) {
            Date end = addDateTime(begin, Calendar.DATE, SPLIT_DAYS);
            // Every segment here is SPLIT_DAYS long. Full segments are half-open, and only the
            // last one compares against endDate with endOp.
            if (end.before(endDate)) {
                filters.add(new QFilter(field, ">=", begin).and(new QFilter(field, "<", end)));
            } else {
                filters.add(new QFilter(field, ">=", begin).and(new QFilter(field, endOp, endDate)));
            }
            begin = end;
        }
        // When startDate is not before endDate, one condition from startDate to endDate is
        // returned.
        if (filters.isEmpty()) {
            filters.add(new QFilter(field, ">=", startDate).and(new QFilter(field, endOp, endDate)));
        }
        return filters;
    }
}
