/*
 * Checks and repairs cost-account-level group records, and does nothing when AcctGroupModelHelper
 * reports the new group model. For each parameter, it takes a distributed lock, refreshes group
 * records for the parameter's cost accounts, and then loads enabled cost accounts, optionally
 * narrowed by account and calorg ids. From their current periods it derives a date range, then
 * counts audited cost records whose group bill lacks an account-level group record in that range.
 * It reports that count, and any accounts with no current period, as ExceptionObjs. The list
 * overload merges the results of all parameters, and repair refreshes group records by time in a
 * new transaction.
 */
package kd.fi.cal.business.datacheck.item;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.billgroup.CostAccountGroupRecordHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本账簿成组关系表
 *
 */

public class AcctBillGroupRecordCheck implements IDataRepair, IDataCheck {
    /**
     * All runs share one key, so only one lock holder at a time can run the check.
     */
    private static final String DLOCK_KEY = "cal_CheckAcctBillGrouploc#";

    /**
     * Ignores the given list and refreshes group records by time inside its own new transaction.
     * The refresh is therefore handled apart from the caller's transaction.
     */
    @Override
    public void dealExceptionObj(List<ExceptionObj> exceptionList) {
        //刷新成组关系
        try (TXHandle handler = TX.requiresNew()) {
            new CostAccountGroupRecordHelper().refreshGroupRecordByTime();
        }
    }
    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {
        List<ExceptionObj> finalExceptionList = new ArrayList<>(16);
        if (AcctGroupModelHelper.isNewGroupModel()) {
            return finalExceptionList;
        }
        for (DataCheckParam param : paramList) {
            List<ExceptionObj> exceptionObjList = new ArrayList<>(16);
            // The single-parameter overload can return null (new model, lock held elsewhere, or no
            // problem found), which is why null is checked.
            List<ExceptionObj> exceptionObj = this.collectExceptionObj(param);
            if (exceptionObj != null && !exceptionObj.isEmpty()) {
                exceptionObjList.addAll(exceptionObj);
            }
            // A new set is made for each parameter, so duplicate descriptions are removed only
            // within one parameter's results. The same text coming from two parameters is kept
            // twice.
            Set<String> descSet = new HashSet(16);
            for (ExceptionObj obj : exceptionObjList) {
                String desc =  obj.getDescription();
                if (descSet.contains(desc)) {
                    continue;
                }
                descSet.add(desc);
                finalExceptionList.add(obj);
            }

        }
        return finalExceptionList;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        DLock lock = null;
        // Stays null when nothing is found, so callers of this overload must handle null.
        List<ExceptionObj> exceptions = null;
        // 机制开启后，直接返回
        if (AcctGroupModelHelper.isNewGroupModel()) {
            return exceptions;
        }
        try {
            lock = DLock.create(DLOCK_KEY);
            // tryLock does not wait. If another run holds the lock, this call returns null without
            // checking.
            if (!lock.tryLock()) {
                return exceptions;
            }
            // 刷新成组关系
            this.repairGroupRecord(param.getCostAccount());

            // 检查点1：核算账簿已经开启，且在成组时间范围
            Map<Long, String> costAccoutNameMap = new HashMap<>(16);
            Set<Long> costAccountIds = param.getCostAccount();
            Set<Long> calorgIds = param.getCalorg();
            QFilter filter = new QFilter("enable", "=", "1"); //启用状态

            if (costAccountIds != null && !costAccountIds.isEmpty()) {
                filter.and("id", "in", costAccountIds);
            }
            if (calorgIds != null && calorgIds.size() > 0) {
                filter.and("calorg", "in", calorgIds);
            }

            DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount",
                    "id,number", filter.toArray());
            // Replaced by the enabled accounts actually found, so requested ids that are disabled
            // or do not exist are dropped from the rest of the check.
            costAccountIds = new HashSet<>(costAccounts.size());
            for (DynamicObject costaccount : costAccounts) {
                costAccountIds.add(costaccount.getLong("id"));
                costAccoutNameMap.put(costaccount.getLong("id"), costaccount.getString("number"));
            }
            // The ids are joined with commas for the SQL IN list. For example, ids 3 and 7 give
            // "3,7", with the order taken from the HashSet.
            StringBuilder strCostAccountIds = new StringBuilder();
            int mark = 1;
            for (Long costAccountId : costAccountIds) {
                if (mark == 1) {
                    strCostAccountIds.append(costAccountId);
                } else {
                    strCostAccountIds.append(",").append(costAccountId);
                }
                mark++;
            }

            // Both bounds start at the current time. The start only moves earlier and the end only
            // later, so the range always contains now. A current period that ended last month
            // leaves the end at now.
            Date beginDate = new Date();
            Date endDate = new Date();
            Object[] dates = new Object[2];
            //如果成本账簿未初始化，显示异常信息。
            Set<String> notInitCostAccounts = new HashSet<>(16);
            for (Long costAccountId : costAccountIds) {
                DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
                // An account with no current period counts as not initialised. Its number is
                // reported, and it does not affect the date range.
                if (period == null) {
                    notInitCostAccounts.add(costAccoutNameMap.get(costAccountId));
                    continue;
                }//获取 开启最小时间，已经开启最大时间。
                if (period.getDate("begindate").before(beginDate)) {
                    beginDate = period.getDate("begindate");
                }
                if (period.getDate("enddate").after(endDate)) {
                    endDate = period.getDate("enddate");
                }
            }
            dates[0] = beginDate;
            dates[1] = endDate;

            //统计缺少账簿级成组关系的已审核核算成本记录
            String checkSql = "select count(1) as fcount from t_cal_groupbillrecord g " +
                    "inner join t_cal_grouprecordentry ge on g.fid = ge.fid " +
                    "left join t_cal_accountgrouprecord ag  on ag.fbizgrouprecordid = g.fid " +
                    "left join t_cal_calcostrecord cr on ge.fbillid = cr.fcalbillid " +
                    "where ag.fid is null and ge.fbookdate >= ? and ge.fbookdate < ? and cr.fbillstatus = 'C' and cr.fcostaccountid in (" + strCostAccountIds + ")";
            // Counts group bill entries with a book date in the half-open range from begin to end
            // that have no account group record and join to cost records with status 'C' in the
            // selected accounts.
            DataSet errorData = DB.queryDataSet("", CommonUtils.getCalDBRouteKey(), checkSql, dates);
            int errorCount = 0;
            if (!errorData.isEmpty()) {
                // A count query returns one row, and the loop keeps the fcount of the last row
                // read.
                for (Row row : errorData) {
                    errorCount = row.getInteger("fcount");
                }
            }

            if (errorCount != 0) {
                // 存在%1$s条账簿级成组关系有问题，请联系研发人员进行修复。
                String errorMsg = String.format(ResManager.loadKDString("存在%1$s条账簿级成组关系有问题，请联系研发人员进行修复。", "AcctBillGroupRecordCheck_3", "fi-cal-business", new Object[0]), errorCount);
                ExceptionObj exception = new ExceptionObj(0L,
                        "cal_account_grouprecord");
                exception.setDescription(errorMsg);
                exceptions = new ArrayList<>(2);
                exceptions.add(exception);
            }
            if (!notInitCostAccounts.isEmpty()) {
                if (exceptions == null) {
                    exceptions = new ArrayList<>(2);
                }
                String errorMsg = ResManager.loadKDString("成本账簿“{0}”未结束初始化。", "AcctBillGroupRecordCheck_1", "fi-cal-business", new Object[0]);
                // Fills {0} with the account numbers joined by "】,【". For example, accounts A and
                // B give "A】,【B" inside the quotes.
                errorMsg = MessageFormat.format(errorMsg,
                        String.join("】,【", notInitCostAccounts));
                ExceptionObj exception = new ExceptionObj(0L,
                        "cal_account_grouprecord");
                exception.setDescription(errorMsg);
                exceptions.add(exception);
            }
        } catch (Throwable e) {
            // Any error replaces whatever was collected with a single exception that carries the
            // error text. The finally block still releases the lock.
            String msg = CommonUtils.getLogMessage(e, 160);
            exceptions = new ArrayList<>(1);
            ExceptionObj exception = new ExceptionObj(0L, "cal_account_grouprecord");
            exception.setDescription(msg);
            exceptions.add(exception);
            return exceptions;
        } finally {
            // Runs on every path after the lock is created, including the early return when
            // tryLock fails.
            if (lock != null) {
                lock.close();
            }
        }
        return exceptions;
    }

    /**
     * Reads the enabled control entries of enabled cost accounts, optionally limited to the given
     * ids. It collects their account ids, their current period ids and the latest current-period
     * end date.
     */
    private void repairGroupRecord(Set<Long> costAccounts) {
        QFilter filter = new QFilter("entry.costaccount.enable", "=", "1"); //启用状态
        filter.and("entry.isenabled", "=", true);
        if (costAccounts != null && !costAccounts.isEmpty()) {
            filter.and("entry.costaccount.id", "in", costAccounts);
        }
        Set<String> costAccountIds = new HashSet<>(16);
        Set<String> periodIdStr = new HashSet<>(16);
        Date mindate = null, maxdate = null;
        // The DataSet is closed by try-with-resources once the rows are read.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_sysctrlentity", "entry.costaccount,entry.currentperiod.enddate," +
                        "entry.currentperiod.begindate,entry.currentperiod",
                filter.toArray(), null)) {
            for (Row row : ds) {
                costAccountIds.add(row.getString("entry.costaccount"));
                periodIdStr.add(row.getString("entry.currentperiod"));
                Date begindate = row.getDate("entry.currentperiod.begindate");
                Date enddate = row.getDate("entry.currentperiod.enddate");
                if (mindate == null || mindate.after(begindate)) {
                    mindate = begindate;
                }
                // Keeps the latest end date across all current periods.
                if (maxdate == null || maxdate.before(enddate)) {
                    maxdate = enddate;
                }
            }
        }
        // 从最早时间刷新到各账簿当期最大结束时间的成组关系
        mindate = new Date(0);
        // Refreshes from the epoch, new Date(0), up to the latest current-period end date, so
        // records from every earlier period are covered.
        new CostAccountGroupRecordHelper().repairAndRefreshGroupRecordByTime(costAccountIds, periodIdStr, mindate, maxdate);
    }
}
