/*
 * Resolves accounting periods for cost accounts. Start and current period ids come from
 * system-control entry rows keyed by cost account, and the period records are then loaded from
 * bd_period, mostly through the cache. The batch methods share getPeriods, which reads the ids in
 * one query and loads the distinct periods in one cache call; the single-account methods wrap
 * those batch methods. A date is matched to a period through the cost account's policy period
 * type. Neighbouring periods are found by ordering on year and number, and comparisons use a
 * year*100+number key.
 */
package kd.fi.cal.common.helper;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 成本账簿的期间：启用期间、当前期间取自存货核算系统控制（cal_sysctrlentity 分录），
 * 期间本身取自会计期间（bd_period），期间类型取自成本账簿的核算政策（calpolicy.periodtype）。
 * 系统控制分录的 isenabled 表示账簿已结束初始化，未结束初始化的账簿没有当前期间。
 */
public class PeriodHelper {

    private static final String SYSCTRL = "cal_sysctrlentity";
    private static final String PERIOD = "bd_period";

    /**
     * 成本账簿的系统控制分录（含 costaccount、startperiod、currentperiod、isenabled），无则返回null
     */
    public static DynamicObject getSysCtrlEntity(Long costAccountId) {
        // Loads whole system-control documents that contain the account and scans their entries,
        // since a document also carries entries for other accounts. The first matching entry is
        // returned.
        QFilter filter = new QFilter("entry.costaccount", "=", costAccountId);
        DynamicObject[] sysCtrls = BusinessDataServiceHelper.load(SYSCTRL,
                "org,entry.costaccount,entry.startperiod,entry.currentperiod,entry.isenabled", filter.toArray());
        for (DynamicObject sysCtrl : sysCtrls) {
            for (DynamicObject entry : sysCtrl.getDynamicObjectCollection("entry")) {
                DynamicObject costAccount = entry.getDynamicObject("costaccount");
                // costAccountId must not be null here, or the equals call throws
                // NullPointerException.
                if (costAccount != null && costAccountId.equals(costAccount.getLong("id"))) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * 按成本账簿查询系统控制的字段（字段带 entry. 前缀）
     */
    public static DynamicObjectCollection getSysCtrlEntity(Long[] costAccountIds, String selectFields) {
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountIds);
        // Returns raw query rows, one per matching entry, with whatever entry.-prefixed fields the
        // caller asked for.
        return QueryServiceHelper.query(SYSCTRL, selectFields, filter.toArray());
    }

    /**
     * 成本账簿的当前期间，账簿未结束初始化时返回null
     */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        // Goes through the batch path, so an account that has not finished initialization, or has
        // no current period, gives null.
        return getCurrentPeriods(Collections.singleton(costAccountId)).get(costAccountId);
    }

    /**
     * 已结束初始化的成本账簿的当前期间：成本账簿ID -> 期间
     */
    public static Map<Long, DynamicObject> getCurrentPeriods(Collection<Long> costAccountIds) {
        // Only entries whose isenabled flag is set are read, so accounts still in initialization
        // are absent from the map.
        return getPeriods(costAccountIds, "currentperiod", true);
    }

    /**
     * 成本账簿的启用期间
     */
    public static DynamicObject getStartPeriod(Long costAccountId) {
        return getStartPeriods(Collections.singleton(costAccountId)).get(costAccountId);
    }

    /**
     * 成本账簿的启用期间：成本账簿ID -> 期间
     */
    public static Map<Long, DynamicObject> getStartPeriods(Collection<Long> costAccountIds) {
        // Without the isenabled filter, start periods are returned whether or not initialization
        // has finished.
        return getPeriods(costAccountIds, "startperiod", false);
    }

    /**
     * 系统控制中记录的当前期间（不论是否结束初始化）：每个传入的账簿都有一项，没有期间时值为null
     */
    public static Map<Long, DynamicObject> getSysPeriods(Collection<Long> costAccountIds) {
        // Every requested account becomes a key, and accounts without a current period map to
        // null. For accounts {1, 2} where only 1 has period p, the result is {1->p, 2->null}.
        Map<Long, DynamicObject> periods = new HashMap<>(getPeriods(costAccountIds, "currentperiod", false));
        for (Long costAccountId : costAccountIds) {
            periods.putIfAbsent(costAccountId, null);
        }
        return periods;
    }

    /**
     * 启用（已结束初始化）的成本账簿按当前期间分组：期间ID -> 成本账簿ID集合；costAccountIds为null时取全部账簿
     */
    public static Map<Long, Set<Long>> getCurrentPeriod2EnableCostAccountMap(Set<Long> costAccountIds) {
        // Both the entry's isenabled flag and the cost account's own enable flag must be true.
        QFilter filter = new QFilter("entry.isenabled", "=", true);
        filter.and("entry.costaccount.enable", "=", true);
        // A null set adds no account condition, so every enabled account is grouped.
        if (costAccountIds != null) {
            filter.and("entry.costaccount", "in", costAccountIds);
        }
        Map<Long, Set<Long>> period2AcctIds = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(SYSCTRL,
                "entry.costaccount as costaccount,entry.currentperiod as period", filter.toArray())) {
            long periodId = row.getLong("period");
            // Entries without a current period are left out, so their accounts appear in no group.
            if (periodId != 0L) {
                period2AcctIds.computeIfAbsent(periodId, k -> new HashSet<>(16)).add(row.getLong("costaccount"));
            }
        }
        return period2AcctIds;
    }

    /**
     * 比较两个期间的先后：前者早于后者返回-1，相同返回0，晚于返回1
     */
    public static int compare2period(DynamicObject period1, DynamicObject period2) {
        // Both periods map to year*100+number and are compared as ints. Year 5 period 3 gives 503
        // and year 5 period 12 gives 512, so the result is -1. The key orders correctly only while
        // period numbers stay below 100.
        return Integer.compare(getPeriodNum(period1), getPeriodNum(period2));
    }

    /**
     * 同一期间类型下的下一期间，无则返回null
     */
    public static DynamicObject getNextPeriod(Object periodId) {
        // The neighbour is searched only among periods of the same period type as the given one.
        return getNearPeriod(periodId, true);
    }

    /**
     * 同一期间类型下的上一期间，无则返回null
     */
    public static DynamicObject getPreviousPeriod(Object periodId) {
        return getNearPeriod(periodId, false);
    }

    /**
     * 日期所在的成本账簿期间，找不到时报错
     */
    public static DynamicObject getPeriodByDate(Date date, Long costAccountId) {
        // The unchecked variant also returns null for a null date, a null account or an unknown
        // account, so those cases end in this exception too.
        DynamicObject period = getPeriodByDateNotCheck(date, costAccountId);
        if (period == null) {
            // %1$tF prints the date as year-month-day in the message.
            throw new KDBizException(String.format(ResManager.loadKDString("成本账簿未找到日期%1$tF所在的期间，请检查会计期间。",
                    "PeriodHelper_0", "fi-cal-business", new Object[0]), date));
        }
        return period;
    }

    /**
     * 日期所在的成本账簿期间（按账簿核算政策的期间类型），找不到时返回null
     */
    public static DynamicObject getPeriodByDateNotCheck(Date date, Long costAccountId) {
        if (date == null || costAccountId == null) {
            return null;
        }
        DynamicObject acct = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype as periodtype",
                new QFilter("id", "=", costAccountId).toArray());
        if (acct == null) {
            return null;
        }
        // The date is cut to the start of its day, and both begindate and enddate bounds are
        // inclusive.
        Date day = DateUtils.getDayStartTime(date);
        QFilter filter = new QFilter("periodtype", "=", acct.getLong("periodtype"));
        filter.and("begindate", "<=", day);
        filter.and("enddate", ">=", day);
        // If several periods contain the day, the one with the earliest begin date is taken.
        DynamicObjectCollection periods = QueryServiceHelper.query(PERIOD, "id", filter.toArray(), "begindate");
        return periods.isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(periods.get(0).get("id"), PERIOD);
    }

    /**
     * 期间的开始时间和结束时间（结束日当天 23:59:59）
     */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        // An unknown period id gives null.
        DynamicObject period = QueryServiceHelper.queryOne(PERIOD, "begindate,enddate", new QFilter("id", "=", periodId).toArray());
        if (period == null) {
            return null;
        }
        Calendar end = Calendar.getInstance();
        // End date D becomes D 00:00:00, plus one day and minus one second, giving D 23:59:59 in
        // the default time zone of Calendar.getInstance.
        end.setTime(DateUtils.getDayStartTime(period.getDate("enddate")));
        end.add(Calendar.DAY_OF_MONTH, 1);
        end.add(Calendar.SECOND, -1);
        // Element 0 is the begin date cut to midnight, element 1 the end of the last day.
        return new Date[] {DateUtils.getDayStartTime(period.getDate("begindate")), end.getTime()};
    }

    /**
     * periodField names the entry column to read, currentperiod or startperiod, and is
     * concatenated into the select list.
     */
    private static Map<Long, DynamicObject> getPeriods(Collection<Long> costAccountIds, String periodField, boolean onlyEnabled) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountIds);
        if (onlyEnabled) {
            filter.and("entry.isenabled", "=", true);
        }
        Map<Long, Long> acctPeriodIds = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(SYSCTRL,
                "entry.costaccount as costaccount,entry." + periodField + " as period", filter.toArray())) {
            // Period id 0 means unset and is skipped. If an account appears in several entries,
            // the last row read wins.
            if (row.getLong("period") != 0L) {
                acctPeriodIds.put(row.getLong("costaccount"), row.getLong("period"));
            }
        }
        if (acctPeriodIds.isEmpty()) {
            return result;
        }
        // Distinct period ids are loaded in a single cache call; the HashSet removes repeats when
        // many accounts share a period.
        Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache(
                new HashSet<>(acctPeriodIds.values()).toArray(), PERIOD);
        for (Map.Entry<Long, Long> entry : acctPeriodIds.entrySet()) {
            DynamicObject period = periods.get(entry.getValue());
            // Accounts whose period record cannot be loaded are left out of the result.
            if (period != null) {
                result.put(entry.getKey(), period);
            }
        }
        return result;
    }

    private static DynamicObject getNearPeriod(Object periodId, boolean next) {
        DynamicObject period = QueryServiceHelper.queryOne(PERIOD, "periodtype,periodyear,periodnumber",
                new QFilter("id", "=", periodId).toArray());
        if (period == null) {
            return null;
        }
        int year = period.getInt("periodyear");
        int number = period.getInt("periodnumber");
        QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype"));
        // For the next period this matches the same year with a higher number, or any later year.
        // After year Y period 12 comes Y period 13 if it exists, otherwise the lowest-numbered
        // period of the nearest later year.
        QFilter sameYear = new QFilter("periodyear", "=", year).and("periodnumber", next ? ">" : "<", number);
        filter.and(sameYear.or(new QFilter("periodyear", next ? ">" : "<", year)));
        // The previous period reverses both the comparisons and the sort, so the single row
        // fetched is still the nearest one.
        String order = next ? "periodyear,periodnumber" : "periodyear desc,periodnumber desc";
        DynamicObjectCollection periods = QueryServiceHelper.query(PERIOD, "id", filter.toArray(), order, 1);
        return periods.isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(periods.get(0).get("id"), PERIOD);
    }

    private static int getPeriodNum(DynamicObject period) {
        // A null period counts as 0 and so sorts before every real period.
        return period == null ? 0 : period.getInt("periodyear") * 100 + period.getInt("periodnumber");
    }
}
