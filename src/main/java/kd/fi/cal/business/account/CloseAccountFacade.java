/*
 * Closes and reopens an owner's cost-accounting books by keeping a chain of closing records in
 * cal_closeaccounttable, where each new record points to its predecessor through previousid and
 * only the newest is marked as a leaf. doCloseAccount runs inside a required transaction. It locks
 * every owner in ascending id order and drops params whose owner is already closed to that date or
 * later. In settle mode (setSettle) it then closes directly; otherwise, for each owner, it creates
 * a cal_task, writes a running log, runs data checks, and in a new transaction moves booking dates
 * past the close date before saving the closing record. doUnCloseAccount deletes the leaf records
 * and turns their predecessors back into leaves, using one new transaction per param. Both methods
 * return owner id to message for owners that did not close or reopen, and both write batch
 * application logs.
 */
package kd.fi.cal.business.account;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.datacheck.AlarmLevel;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.DataCheckTask;
import kd.fi.cal.business.datacheck.DataCheckTaskEntry;
import kd.fi.cal.business.datacheck.DataCheckTaskExecutor;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.ScmParamsHelper;
import kd.fi.cal.common.log.CalLogInfo;
import kd.fi.cal.common.log.CalLogUtils;
import kd.fi.cal.common.model.CloseAccountParam;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

public class CloseAccountFacade {

    private static final Log logger = LogFactory.getLog(CloseAccountFacade.class);
    /**
     * Chooses the path in doCloseAccount: false runs checks, tasks and logs per owner, true closes
     * directly. It must be set through setSettle before doCloseAccount is called.
     */
    private boolean settle = false;
    /**
     * The key prefix includes the current account id from CacheKeyUtil, so each owner lock is
     * scoped to that account. Each owner's lock key is this prefix followed by the owner id.
     */
    private String DLOCK_KEY = "closeAccount_cal_" + CacheKeyUtil.getAcctId();


    /**
     * Returns owner id to message for owners whose check failed or whose close threw. In settle
     * mode the map stays empty, because failures there propagate as exceptions instead. params and
     * every element in it must be non-null, because getAllOwnerIds reads each element before any
     * null check.
     */
    public Map<Long, String> doCloseAccount(CloseAccountParam[] params) {

        Map<Long, String> map = new HashMap<>(16);
        // Owner ids are collected into a set before locking, so an owner that appears in several
        // params is locked only once.
        Set<Long> ownerIds = getAllOwnerIds(params);
        List<DLock> locks = new ArrayList<>(16);

        // TX.required joins the caller's transaction if one exists. unLock attaches its release to
        // this transaction.
        try (TXHandle txHandle = TX.required()) {
            try {
                //上锁
                addLock(ownerIds, locks);
                //过滤需要关账的行数据
                params = getNeedCloseAccountParams(params, ownerIds);
                // In settle mode there is no try/catch per owner, so an exception from one param
                // stops the loop and leaves doCloseAccount.
                if (settle) {
                    doCloseAccountSettle(params);
                } else {
                    map = doCloseAccountNotSettle(params);
                }
            } finally {
                // This call does not release the locks now. It registers a listener, so the locks
                // stay held until the surrounding transaction commits or rolls back.
                unLock(locks);
            }
        }
        return map;
    }

    /**
     * 在核算关账中调用
     *
     * @param params
     */
    private void doCloseAccountSettle(CloseAccountParam[] params) {
        // Settle mode creates no task, runs no check and writes no log. Each param's date updates
        // and close record are written in the caller's transaction, not in a new transaction per
        // param.
        if (params == null || params.length < 1) {
            logger.info("核算关账参数为空");
            return;
        }
        for (CloseAccountParam closeAccountParam : params) {
            // A new instance is created for each param. updateInvDate and closeAccount do not read
            // the settle flag.
            CloseAccountFacade closeActFacade = new CloseAccountFacade();

            // The billStatus codes "A" and "B" are passed as they stand to the SCM bill-status
            // service. Saved bills are handled first, then submitted bills.
            if (closeAccountParam.isUpdateSaveBill()) {
                //更新会计日期-保存的单据
                closeActFacade.updateInvDate(closeAccountParam, "A");
            }
            if (closeAccountParam.isUpdateSubmitBill()) {
                //更新会计日期- 已提交的单据
                closeActFacade.updateInvDate(closeAccountParam, "B");
            }
            //关账
            closeActFacade.closeAccount(closeAccountParam);
        }
    }

    /**
     * 过滤掉货主已关账到关账日期或之后的参数，只保留需要关账的参数
     *
     * @param params
     * @param ownerIds
     * @return
     */
    private CloseAccountParam[] getNeedCloseAccountParams(CloseAccountParam[] params, Set<Long> ownerIds) {

        //过滤掉已经关账的
        Map<Long, Date> ownerIdLasDateMap = new HashMap<>(16);
        // Owners that have never been closed may map to null. Those entries are skipped, so the
        // owner has no last date and all of its params are kept.
        Map<Long, DynamicObject> ownerIdLastCloseAcctDycMap = CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(ownerIds);
        for (Map.Entry<Long, DynamicObject> ownerIdLastDyc : ownerIdLastCloseAcctDycMap.entrySet()) {
            Long ownerId = ownerIdLastDyc.getKey();
            DynamicObject lastDycValue = ownerIdLastDyc.getValue();
            if (lastDycValue == null) {
                continue;
            }
            Date lastCloseDate = lastDycValue.getDate("closedate");
            ownerIdLasDateMap.put(ownerId, lastCloseDate);
        }
        List<CloseAccountParam> newParams = new ArrayList<>(16);
        for (CloseAccountParam param : params) {
            long ownerId = param.getOwnerid();
            Date lastDate = ownerIdLasDateMap.get(ownerId);
            // A param is kept only if its close date is strictly after the owner's last close
            // date. For example, if the owner was last closed on day 30: a request for day 30 is
            // dropped, and a request for day 31 is kept. Several params for the same owner are
            // each compared against the same stored date, not against each other.
            if (lastDate == null || lastDate.before(param.getCloseDate())) {
                newParams.add(param);
            }
        }
        // If every param is filtered out, this returns an empty array. Both close paths then log
        // and return without doing anything.
        params = newParams.toArray(new CloseAccountParam[0]);
        return params;
    }

    private Map<Long, String> doCloseAccountNotSettle(CloseAccountParam[] params) {
        Map<Long, String> map = new HashMap<>(16);
        // An empty or null array returns an empty map without creating any task.
        if (params == null || params.length < 1) {
            logger.info("核算关账参数为空");
            return map;
        }

        List<CalLogInfo> logInfos = new ArrayList<>();

        //逐条关账
        for (CloseAccountParam param : params) {
            // Null entries are skipped without a task, log or map entry.
            if (param == null) {
                continue;
            }

            //初始化异常信息
            String errorMsg = null;
            boolean isError = false;

            //生成计算任务：用于显示在前端的日志里以查看详情
            DynamicObject taskInfo = createTask(param.getOwner().getString("number"));
            Long calTaskId = taskInfo.getLong("id");

            // The running log is written first so the close shows as running. A check failure's
            // continue and any exception both still pass through the finally, which marks the task
            // finished.
            try {
                //记录运行中的关账日志
                addSuccessLog(param, "A", calTaskId);

                // If the check fails, the log's success flag is set to false and the owner gets
                // the check-failure message. The continue then skips the application log entry for
                // this owner.
                boolean isPassCheck = doCloseAccountCheck(param, calTaskId);
                if (!isPassCheck) {
                    addLog(param, "checkfail", "A");
                    // The value stored for the owner is the localized check-failure text, not any
                    // individual check result.
                    map.put(param.getOwnerid(), ResManager.loadKDString("关账检查未通过，请联查日志并在详情中查看检查结果。", "CloseAccountFacade_15", "fi-cal-business", new Object[0]));
                    continue;
                }

                // TX.requiresNew gives each owner its own commit or rollback. A failure therefore
                // undoes only this owner's date updates and close record. The exception is
                // rethrown so the outer catch records the message.
                try (TXHandle newTx = TX.requiresNew()) {
                    try {
                        if (param.isUpdateSaveBill()) {
                            updateInvDate(param, "A");
                        }
                        if (param.isUpdateSubmitBill()) {
                            updateInvDate(param, "B");
                        }
                        closeAccount(param);
                    } catch (Exception e) {
                        newTx.setRollback(true);
                        throw e;
                    }
                }
            } catch (Exception e) {
                isError = true;
                // Exceptions without a message fall back to their stack trace, one frame per line,
                // so the map value is never blank for a thrown error.
                if (e.getMessage() != null) {
                    errorMsg = e.getMessage();
                } else {
                    StringBuilder sb = new StringBuilder();
                    StackTraceElement[] errs = e.getStackTrace();
                    for (StackTraceElement err : errs) {
                        sb.append(err).append('\n');
                    }
                    errorMsg = sb.toString();
                }
            } finally {
                //将对应核算任务改为结束
                updateTaskStatus(calTaskId);
            }
            if (isError) {
                if (errorMsg == null) {
                    errorMsg = ResManager.loadKDString("未记录到日志，请查看后台系统monitor日志。", "CloseAccountFacade_0", "fi-cal-business", new Object[0]);
                }
                // addLog receives the literal "error" rather than the message. Only whether it is
                // null matters there, because it decides the success flag.
                addLog(param, "error", "A");
                map.put(param.getOwnerid(), errorMsg);
            } else {
                addLog(param, null, "A");
            }
            String msg = String.format(ResManager.loadKDString("货主【%1$s】关账", "CloseAccountFacade_19", "fi-cal-business", new Object[0]), param.getOwner().getString("name"));
            // One application log entry is added per owner that reached this point, whether it
            // succeeded or failed.
            logInfos.add(CalLogUtils.buildCalAppLog(isError, "cal_closeaccount", msg, param.getOwnerid()));
        }

        //记录应用日志
        CalLogUtils.addBatchLog(logInfos);

        return map;
    }

    /**
     * Owners are locked in ascending id order. Two calls that share owners therefore acquire their
     * locks in the same order and cannot each hold a lock the other is waiting for. Each lock is
     * added to the caller's list before lock() is called, so the caller's finally sees it. lock()
     * blocks until the lock is acquired.
     */
    private List<DLock> addLock(Set<Long> ownerIds, List<DLock> locks) {
        List<Long> ownerIdList = new ArrayList<>(ownerIds);
        Collections.sort(ownerIdList);
        for (Long ownerId : ownerIdList) {
            DLock lock = DLock.createReentrant(DLOCK_KEY + ownerId, "doCloseAccount");
            locks.add(lock);
            lock.lock();
        }
        return locks;
    }

    private void unLock(final List<DLock> locks) {
        // onEnded runs whether the transaction committed or rolled back, and releases every lock
        // in the list. This needs an active transaction, which doCloseAccount provides with
        // TX.required.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                for (DLock lock : locks) {
                    lock.unlock();
                }
            }
        });
    }

    /**
     * Duplicate owner ids collapse in the set, so each owner is locked once.
     */
    private Set<Long> getAllOwnerIds(CloseAccountParam[] params) {
        Set<Long> ownerIds = new HashSet<>(16);
        for (CloseAccountParam param : params) {
            long ownerId = param.getOwnerid();
            ownerIds.add(ownerId);
        }
        return ownerIds;
    }

    /**
     * 反关账
     *
     * @param params
     */
    public Map<Long, String> doUnCloseAccount(CloseAccountParam[] params) {

        //初始化应用日志
        List<CalLogInfo> logInfos = new ArrayList<>();

        //初始化异常信息
        Map<Long, String> map = new HashMap<>();

        // Unlike closing, reopening takes no locks, does not filter params and runs no checks.
        // params must not be null.
        for (CloseAccountParam param : params) {
            // Null entries are skipped without a log entry.
            if (param == null) {
                continue;
            }
            //反关账日志不关联核算任务
            addSuccessLog(param, "B", 0L);

            //初始化异常信息
            String errorMsg = null;
            boolean isError = false;

            // Each param is reopened in its own new transaction. On an exception that transaction
            // is rolled back, and the error is kept for this owner only.
            try (TXHandle newTx = TX.requiresNew()) {
                try {
                    unCloseAccount(param);
                } catch (Exception e) {
                    newTx.setRollback(true);
                    isError = true;
                    if (e.getMessage() != null) {
                        errorMsg = e.getMessage();
                    } else {
                        StringBuilder sb = new StringBuilder();
                        StackTraceElement[] errs = e.getStackTrace();
                        for (StackTraceElement err : errs) {
                            sb.append(err).append('\n');
                        }
                        errorMsg = sb.toString();
                    }
                }
            }
            if (isError) {
                if (errorMsg == null) {
                    errorMsg = ResManager.loadKDString("未记录到日志，请查看后台系统monitor日志。", "CloseAccountFacade_0", "fi-cal-business", new Object[0]);
                }
                // Unlike the close path, the actual error text is passed to addLog. There it only
                // sets success to false.
                addLog(param, errorMsg, "B");
                map.put(param.getOwnerid(), errorMsg);
            } else {
                addLog(param, null, "B");
            }
            String msg = String.format(ResManager.loadKDString("货主【%1$s】反关账", "CloseAccountFacade_22", "fi-cal-business", new Object[0]), param.getOwner().getString("name"));
            logInfos.add(CalLogUtils.buildCalAppLog(isError, "cal_closeaccount", msg, param.getOwnerid()));
        }
        //记录应用日志
        CalLogUtils.addBatchLog(logInfos);

        return map;
    }

    /**
     * Closing amounts to appending a new leaf to the owner's closing chain. The settle path calls
     * this directly without any check.
     */
    public void closeAccount(CloseAccountParam param) {
        saveCloseAccount(param);
    }

    private void unCloseAccount(CloseAccountParam param) {
        deleteCloseAccount(param);
    }

    /**
     * 关账检查
     *
     * @param param
     * @param calTaskId
     * @return
     */
    public boolean doCloseAccountCheck(CloseAccountParam param, Long calTaskId) {
        boolean isPassCheck = true;
        // Checks run only when the check-item map has a "C" entry. Its value is cast to a map from
        // check item id to alarm level value. Without that entry the method returns true.
        if (param.getCheckItems().get("C") != null) {
            Map<Long, String> checkItems = (Map<Long, String>) param.getCheckItems().get("C");
            DynamicObject owner = param.getOwner();
            //计算上次关账
            Date startDate = param.getLastCloseDate();
            // The check covers the window from the owner's last close date to the new close date.
            Date endDate = param.getCloseDate();
            DataCheckParam checkParam = new DataCheckParam();
            Set<Long> orgSet = new HashSet<>(1);
            orgSet.add(owner.getLong("id"));
            checkParam.setCalorg(orgSet);
            checkParam.setStartDate(startDate);
            checkParam.setEndDate(endDate);
            // The message status string is passed to DataCheckParam exactly as written.
            checkParam.setMsgStatus(",A,B,C");
            Set<Long> msgReceivers = new HashSet<>(16);
            // Only the current user is set to receive check messages.
            msgReceivers.add(Long.valueOf(RequestContext.get().getUserId()));
            checkParam.setMsgReceiver(msgReceivers);
            DataCheckTask task = new DataCheckTask();
            // Check items are loaded from cache by id. Ids that are not found are simply absent
            // from the result, so they are never added to the task.
            Map<Object, DynamicObject> checkItemMap = BusinessDataServiceHelper.loadFromCache("cal_datacheck_item", "plugin,tips", new QFilter("id", "in", checkItems.keySet()).toArray());

            for (Map.Entry<Object, DynamicObject> checkItemEntry : checkItemMap.entrySet()) {
                DynamicObject checkItem = checkItemEntry.getValue();
                Long checkItemId = (Long) checkItemEntry.getKey();
                // Each entry carries the item's plugin and tips, plus the alarm level built from
                // the configured value for that item.
                task.addDataCheckTaskEntry(new DataCheckTaskEntry(checkItemId, checkItem.getString("plugin"), checkItem.getString("tips"), AlarmLevel.getByValue(checkItems.get(checkItemId))));
            }
            // Only the owner's own bos_org row is queried, so the owner and calorg names are that
            // org's name.
            DataSet ownerSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,name", new QFilter("id", "in", param.getOwner().getLong("id")).toArray(), null);
            String ownerNames = getNamesString(ownerSet);
            task.setPlanId(calTaskId);
            task.setPlanType("cal_task");
            // This fixed check-task id must match the one passed to getCheckStatus, because
            // results are looked up by this id together with calTaskId.
            task.setTaskId(1255063777360084992L);
            task.setOwner(ownerNames);
            task.setCalorg(ownerNames);
            task.setPurpose("C");
            DataCheckTaskExecutor executor = new DataCheckTaskExecutor();
            // commitSync runs the checks synchronously, so the result rows exist before
            // getCheckStatus reads them.
            executor.commitSync(task, checkParam);
            //获取检查结果
            isPassCheck = getCheckStatus(1255063777360084992L, calTaskId);
        }
        return isPassCheck;
    }

    /**
     * 调用SCMC提供的接口获取单据，然后根据单据上的业务单据去获取成本记录
     *
     * @param param
     * @param billStatus
     */
    public void updateInvDate(CloseAccountParam param, String billStatus) {

        // The cost records of business bills in the window up to closeDate are moved to the start
        // of the next day, so they fall outside the period being closed.
        Date closeDate = param.getCloseDate();
        Long ownerId = param.getOwnerid();

        //调用scmc接口；获取在期间内的核算对象的外部单据，同时判断外部单据是否存在
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("ownerId", ownerId);
        paramMap.put("beginDate", param.getLastCloseDate());
        paramMap.put("endDate", closeDate);
        paramMap.put("billStatus", billStatus);
        // The service receives owner, window, bill status, and an isUpdate value of "1".
        paramMap.put("isUpdate", "1");
        Map map = null;

        // The remote SCM call runs in its own new transaction, which commits separately from the
        // caller's.
        try (TXHandle newTx = TX.requiresNew()) {
            map = (Map) DispatchServiceHelper.invokeBizService("scmc",
                    "im", "InvBillStatusService", "bizBillStatusCheck", new Object[]{paramMap});
        }
        // If the service returns no bills, nothing is changed.
        if (map == null || map.isEmpty()) {
            return;
        }

        Set<Long> billIdSet = new HashSet<>(16);
        Set<Long> accountIdSet = new HashSet<>(16);
        Set<Long> inCalBillIdSet = new HashSet<>(16);
        Set<Long> outCalBillIdSet = new HashSet<>(16);

        for (Object entry : map.entrySet()) {
            // Each value is cast to a set of bill ids and the keys are ignored, so bills from
            // every entry are merged into one filter.
            Set<Long> billIds = (Set) ((Map.Entry<?, ?>) entry).getValue();
            billIdSet.addAll(billIds);
        }
        //计算下一天
        Date nextDate = DateUtils.addDateTime(closeDate, Calendar.DATE, 1);
        // Example: for a close date of day 30 at any time of day, nextDate is day 31 at 00:00.
        nextDate = DateUtils.getDayStartTime(nextDate);
        //根据外部单据号,获取成本记录(当前单据的)
        DynamicObject[] costRecords = BusinessDataServiceHelper.load(
                "cal_costrecord_subentity",
                //包含是否初始化单据字段，初始化单据不修改会计日期
                "id,costaccount,bookdate,period,writeoffdate,writeoffperiod,isinitbill,calbilltype,calbillid,bizdate",
                new QFilter("bizbillid", "in", billIdSet).toArray());

        // Cost accounts are collected from the loaded records. Their periods are needed before any
        // dates can be changed.
        for (DynamicObject costRecord : costRecords) {
            accountIdSet.add(costRecord.getLong("costaccount_id"));
        }
        // No cost records means no cost account, so the method returns before any save or SQL
        // update.
        if (accountIdSet.isEmpty()) {
            return;
        }
        // When the SCM parameter INV0004 is enabled, bizdate is set together with bookdate, both
        // on the records and on the calc bills.
        boolean isBizDateEqualBookDate = ScmParamsHelper.isEnable("INV0004");
        //当前单据对应核算方案的当前期间
        Map<Long, DynamicObject> accountCRTPeriodMap = PeriodHelper.getCurrentPeriods(new HashSet<>(accountIdSet));
        // 当前单据对应核算方案的包含nextDate的期间
        Map<Long, DynamicObject> accountNXTPeriodMap = getAccountPeriodMap(accountIdSet, nextDate);
        // Each record gets the period of its cost account that contains nextDate. That period is
        // used as both the accounting period and the write-off period.
        for (DynamicObject costRecord : costRecords) {
            Long costAccountId = costRecord.getLong("costaccount_id");
            DynamicObject period = accountNXTPeriodMap.get(costAccountId);
            // Records whose account has no period containing nextDate keep their values, but they
            // are still included in the save below.
            if (period == null) {
                continue;
            }
            Date bookdate = nextDate;
            Long periodId = period.getLong("id");
            Date writeOffDate = nextDate;
            Long writeoffPeriodid = period.getLong("id");

            Boolean isInitBill = costRecord.getBoolean("isinitbill");
            // Initial bills keep their bookdate. If nextDate falls before the start of the
            // account's current period, the period and write-off period become the current one and
            // the write-off date becomes that period's begin date. For example, if the current
            // period begins day 1 of a later month, an initial bill gets a write-off date of day 1
            // instead of nextDate. Initial bills whose account has no current period are skipped.
            if (isInitBill) {
                DynamicObject currentPeriod = accountCRTPeriodMap.get(costAccountId);
                if (currentPeriod == null) {
                    continue;
                }
                Date crtFirstDate = currentPeriod.getDate("begindate");
                if (nextDate.before(crtFirstDate)) {
                    periodId = currentPeriod.getLong("id");
                    writeOffDate = crtFirstDate;
                    writeoffPeriodid = currentPeriod.getLong("id");
                }
            }

            costRecord.set("period", periodId);
            costRecord.set("writeoffdate", writeOffDate);
            costRecord.set("writeoffperiod", writeoffPeriodid);
            // Only non-initial records get the new bookdate. Their calc bill ids are gathered by
            // type: "IN" goes to the in-bill update, and any other type goes to the out-bill
            // update.
            if (!isInitBill) {
                costRecord.set("bookdate", bookdate);
                if (isBizDateEqualBookDate) {
                    costRecord.set("bizdate", bookdate);
                }
                String calBillType = costRecord.getString("calbilltype");
                if ("IN".equals(calBillType)) {
                    inCalBillIdSet.add(costRecord.getLong("calbillid"));
                } else {
                    outCalBillIdSet.add(costRecord.getLong("calbillid"));
                }
            }
        }
        // All loaded records are saved together, including ones skipped above that were not
        // changed.
        if (costRecords.length > 0) {
            // 保存单据
            SaveServiceHelper.save(costRecords);
        }
        //t_cal_incalbill会计日期：fbookdate
        String updateInBillSql = getUpdateBillSql(inCalBillIdSet, "t_cal_incalbill", "fbookdate");
        //t_cal_outcalbill会计日期:fbookdate
        String updateOutBillSql = getUpdateBillSql(outCalBillIdSet, "t_cal_outcalbill", "fbookdate");
        // There is one parameter row, so each statement runs once with nextDate bound to its
        // single placeholder.
        List<Object[]> updateParams = new ArrayList<>(16);
        updateParams.add(new Object[]{nextDate});
        if (updateInBillSql != null) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateInBillSql, updateParams);
            // The bizdate update reuses the same bill id set as the bookdate update.
            if (isBizDateEqualBookDate) {
                updateInBillSql = getUpdateBillSql(inCalBillIdSet, "t_cal_incalbill", "fbizdate");
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateInBillSql, updateParams);
            }
        }
        if (updateOutBillSql != null) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateOutBillSql, updateParams);
            if (isBizDateEqualBookDate) {
                updateOutBillSql = getUpdateBillSql(outCalBillIdSet, "t_cal_outcalbill", "fbizdate");
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateOutBillSql, updateParams);
            }
        }
    }

    private void saveCloseAccount(CloseAccountParam param) {
        DynamicObject owner = param.getOwner();
        // The leaf map is keyed by the owner's primary key as a string, so this lookup finds the
        // owner's current leaf, or null when the owner has never been closed.
        Map<String, DynamicObject> map = getLeafCloseAccountMap(owner.getLong("id"));
        String key = owner.getPkValue().toString();
        DynamicObject peviousInfo = map.get(key);
        Date closeDate = param.getCloseDate();
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("cal_closeaccounttable");
        info.set("owner", owner);
        // The close date is stored truncated to the start of the day.
        info.set("closedate", DateUtils.getDayStartTime(closeDate));
        info.set("isleaf", true);
        // Chaining example: with leaf A, the new record B gets previousid = A and becomes the
        // leaf, and A is saved as non-leaf. With no previous leaf, B starts a new chain.
        if (peviousInfo != null) {
            info.set("previousid", peviousInfo.getPkValue());
            //修改前一个节点为非叶子
            peviousInfo.set("isleaf", false);
            SaveServiceHelper.save(new DynamicObject[]{info});
            SaveServiceHelper.save(new DynamicObject[]{peviousInfo});
        } else {
            SaveServiceHelper.save(new DynamicObject[]{info});
        }
    }

    private void deleteCloseAccount(CloseAccountParam param) {
        //以下为同一个ownerid的多个核算组织的删除
        QFilter q = new QFilter("isleaf", "=", true);
        // Every leaf row of the owner is removed, not just one, and every referenced predecessor
        // becomes a leaf again.
        q.and("owner", "=", param.getOwnerid());
        Set<Long> idSet = new HashSet<>();
        Set<Long> previousIdSet = new HashSet<>();
        //同一个货主可能查到多行叶子关账信息
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_closeaccounttable", "id,previousid", new QFilter[]{q});
        for (DynamicObject info : coll) {
            idSet.add(info.getLong("id"));
            previousIdSet.add(info.getLong("previousid"));
        }
        //修改上一个节点为叶子节点
        DynamicObject[] previousInfos = BusinessDataServiceHelper.load("cal_closeaccounttable", "id,isleaf", new QFilter[]{new QFilter("id", "in", previousIdSet)});
        // Predecessors are loaded with only id and isleaf, and only their leaf flag is changed.
        for (DynamicObject info : previousInfos) {
            info.set("isleaf", true);
        }
        //删除当前叶子关账信息
        DeleteServiceHelper.delete("cal_closeaccounttable", new QFilter[]{new QFilter("id", "in", idSet)});
        // Predecessors are saved after the delete, so the reopened owner ends up with its earlier
        // records as leaves.
        SaveServiceHelper.save(previousInfos);
    }

    /**
     * 获取叶子关账节点
     *
     * @param ownerid
     * @return
     */
    private Map<String, DynamicObject> getLeafCloseAccountMap(long ownerid) {
        // Only rows marked as leaf for this owner are loaded. If there are several, the last one
        // loaded wins in the map.
        QFilter q = new QFilter("owner", "=", ownerid);
        q.and("isleaf", "=", true);
        DynamicObject[] infos = BusinessDataServiceHelper.load("cal_closeaccounttable", "id,owner,isleaf,closedate", new QFilter[]{q});
        Map<String, DynamicObject> map = new HashMap<>(64);
        // Every row matches the same owner, so all entries share one key.
        for (DynamicObject info : infos) {
            //owner是基础资料，取其id
            map.put(info.getDynamicObject("owner").getPkValue().toString(), info);
        }
        return map;
    }

    /**
     * 保存运行中的关账日志
     *
     * @param param
     * @param closeType
     * @param taskId
     */
    private void addSuccessLog(CloseAccountParam param, String closeType, Long taskId) {
        DynamicObject owner = param.getOwner();
        Date closeDate = param.getCloseDate();
        Date lastCloseDate = param.getLastCloseDate();

        // The date message uses the text "关账到" for closing and "反关账到" for reopening.
        String msg = ResManager.loadKDString("关账到", "CloseAccountFacade_16", "fi-cal-business", new Object[0]);
        if ("B".equals(closeType)) {
            msg = ResManager.loadKDString("反关账到", "CloseAccountFacade_17", "fi-cal-business", new Object[0]);
        }

        // 保存多组织信息
        Long[] calOrgIds = AccountingSysHelper.getCalOrgIds((Long) owner.getPkValue());
        // Existing log rows are matched by owner, expected date, close type, and the last date
        // when one is given. Repeating a close or reopen with the same dates reuses its rows
        // instead of adding new ones.
        QFilter q = new QFilter("owner", "=", owner.getPkValue());
        q.and("expectdate", "=", closeDate);
        if (lastCloseDate != null) {
            q.and("lastdate", "=", lastCloseDate);
        }
        q.and("closetype", "=", closeType);
        // A separate log row is kept for each accounting org of the owner.
        DynamicObject[] existsLogs = BusinessDataServiceHelper.load("cal_closeaccountlog", "success,operationtime,operationuser,checkresult,taskid,org,queryscheme", new QFilter[]{q});

        Map<Long, DynamicObject> calOrgCloseLogMap = new HashMap<>(16);
        for (DynamicObject existsLog : existsLogs) {
            DynamicObject calOrgDyc = existsLog.getDynamicObject("org");
            if (calOrgDyc != null) {
                calOrgCloseLogMap.put((Long) calOrgDyc.getPkValue(), existsLog);
            }
        }
        List<DynamicObject> newCLoseLogDycs = new ArrayList<>(16);
        // Each accounting org of the owner gets either a new running row or its existing row reset
        // to running.
        for (Long calOrgId : calOrgIds) {
            DynamicObject closeLogDyc = calOrgCloseLogMap.get(calOrgId);
            if (closeLogDyc == null) {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cal_closeaccountlog");
                String dateMsg = "";
                // For closing, the message is "last date + text + close date", or just "text +
                // close date" when the owner has never been closed. Only new closing rows get the
                // task id here.
                if ("A".equals(closeType)) {
                    if (lastCloseDate == null) {
                        dateMsg = msg + getDateString(closeDate);
                    } else {
                        dateMsg = getDateString(lastCloseDate) + msg + getDateString(closeDate);
                    }
                    log.set("taskid", taskId);
                } else {
                    // For reopening, the message ends at the latest close date among the owner's
                    // non-leaf records. If there are none, it ends at the last close date.
                    QFilter accountTableQ = new QFilter("owner", "=", owner.getPkValue());
                    accountTableQ.and("isleaf", "=", false);
                    DynamicObject[] infos = BusinessDataServiceHelper.load("cal_closeaccounttable", "id,calorg,costaccount,owner,isleaf,closedate", new QFilter[]{accountTableQ});
                    if (infos.length <= 0) {
                        dateMsg = msg + getDateString(lastCloseDate);
                    } else {
                        Date maxLastDate = null;
                        for (DynamicObject info : infos) {
                            Date date = info.getDate("closedate");
                            if (maxLastDate == null) {
                                maxLastDate = date;
                            } else if (maxLastDate.before(date)) {
                                maxLastDate = date;
                            }
                        }
                        dateMsg = getDateString(lastCloseDate) + msg + getDateString(maxLastDate);
                    }
                }
                log.set("owner", owner);
                log.set("lastdate", lastCloseDate);
                log.set("expectdate", closeDate);
                log.set("closetype", closeType);
                log.set("success", false);
                log.set("operationtime", new Date());
                log.set("operationuser", RequestContext.get().getUserId());
                // A new row starts with success set to false and the localized "运行中" result.
                // addLog later sets the final result on the same rows.
                log.set("checkresult", ResManager.loadKDString("运行中", "SettleAccountFacade_24", "fi-cal-business", new Object[0]));
                log.set("datemsg", dateMsg);
                log.set("org", calOrgId);
                log.set("queryscheme", param.getQuerySchemeId());
                newCLoseLogDycs.add(log);
            } else {
                //已存在的就直接一对一修改即可
                closeLogDyc.set("success", false);
                closeLogDyc.set("operationtime", new Date());
                closeLogDyc.set("operationuser", RequestContext.get().getUserId());
                closeLogDyc.set("checkresult", ResManager.loadKDString("运行中", "SettleAccountFacade_24", "fi-cal-business", new Object[0]));
                //关联本次核算任务，用于前端查看详情
                closeLogDyc.set("taskid", taskId);
                closeLogDyc.set("queryscheme", param.getQuerySchemeId());
            }
        }
        // New rows and existing rows are saved separately. The existing rows also receive the
        // current task id, which is 0L when reopening.
        if (newCLoseLogDycs.size() > 0) {
            // 保存新增的关账日志
            SaveServiceHelper.save(newCLoseLogDycs.toArray(new DynamicObject[0]));
        }
        // This map holds only existing rows that have an org, so any other matched rows are not
        // updated here.
        if (calOrgCloseLogMap.size() > 0) {
            // 将查询出来老的关账信息修改
            SaveServiceHelper.save(calOrgCloseLogMap.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 更新关账日志的结果
     */
    private void addLog(CloseAccountParam param, String errorMsg, String closeType) {
        DynamicObject owner = param.getOwner();
        Date closeDate = param.getCloseDate();
        Date lastCloseDate = param.getLastCloseDate();

        if ("B".equals(closeType)) {
            closeDate = param.getCloseDate();
        }

        // This uses the same matching fields as addSuccessLog, so it finds the rows written there,
        // one per accounting org.
        QFilter q = new QFilter("owner", "=", owner.getPkValue());
        q.and("expectdate", "=", closeDate);
        if (lastCloseDate != null) {
            q.and("lastdate", "=", lastCloseDate);
        }
        q.and("closetype", "=", closeType);
        //可能查到多条日志，不能只load单个
        DynamicObject[] existsLogs = BusinessDataServiceHelper.load("cal_closeaccountlog", "success,checkresult", new QFilter[]{q});
        if (existsLogs.length > 0) {
            for (DynamicObject existsLog : existsLogs) {
                existsLog.set("checkresult", ResManager.loadKDString("详情", "CloseAccountFacade_18", "fi-cal-business", new Object[0]));
                // Success depends only on whether errorMsg is null. Its text is never stored in
                // the log.
                if (errorMsg == null) {
                    existsLog.set("success", true);
                } else {
                    existsLog.set("success", false);
                }
            }
            SaveServiceHelper.save(existsLogs);
        }
    }

    private String getDateString(Date date) {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    private DynamicObject createTask(String ownerNumber) {
        // The task is named after the owner's number and starts with status "B" and task type "B".
        DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("cal_task");
        taskInfo.set("name", String.format(ResManager.loadKDString("货主【%1$s】关账", "CloseAccountFacade_23", "fi-cal-business", new Object[0]), ownerNumber));
        taskInfo.set("starttime", TimeServiceHelper.now());
        taskInfo.set("creator_id", RequestContext.get().getUserId());
        //核算中
        taskInfo.set("status", "B");
        //核算关账
        taskInfo.set("tasktype", "B");
        // The task is saved immediately so its id can be used as the check plan id and in the
        // logs.
        SaveServiceHelper.save(new DynamicObject[]{taskInfo});
        return taskInfo;
    }

    private String getNamesString(DataSet dataSet) {
        StringBuilder names = new StringBuilder();
        // A comma is appended after each name. The joined string is then passed to
        // CommonUtils.trimComma.
        for (Row row : dataSet) {
            names.append(row.getString("name"));
            names.append(',');
        }
        return CommonUtils.trimComma(names.toString());
    }

    /**
     * 通过检查任务查询结果表，判断是否有B或者C的 检查结果
     *
     * @param checkTaskId
     * @param calTaskId
     * @return
     */
    private boolean getCheckStatus(Long checkTaskId, Long calTaskId) {
        // The check passes unless any result entry for this plan and check task has status "B" or
        // "C". If there are no result rows at all, it also passes.
        boolean isPassCheck = true;
        QFilter q = new QFilter("checkplan", "=", calTaskId);
        q.and("checktask", "=", checkTaskId);
        DataSet checkResultDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_datacheck_result", "id,entryentity.entrystatus", q.toArray(), null);
        for (Row row : checkResultDataSet) {
            String result = row.getString("entryentity.entrystatus");
            if ("B".equals(result) || "C".equals(result)) {
                isPassCheck = false;
                break;
            }
        }
        return isPassCheck;
    }

    /**
     * 重新查出核算任务并改为结束
     *
     * @param calTaskId
     */
    private void updateTaskStatus(Long calTaskId) {
        //重新load新的对象
        DynamicObject reloadTaskInfo = BusinessDataServiceHelper.loadSingle(calTaskId, "cal_task", "status,endtime");
        // The task is reloaded by id before being marked with status "A" and an end time, so the
        // save is based on a fresh copy of the stored row.
        reloadTaskInfo.set("status", "A");
        reloadTaskInfo.set("endtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{reloadTaskInfo});

    }


    /**
     * @param accountIdSet 核算方案
     * @param nextDate     关账日期的下一天
     * @return
     */
    private Map<Long, DynamicObject> getAccountPeriodMap(Set<Long> accountIdSet, Date nextDate) {
        Map<Long, DynamicObject> accountNextPeriodMap = new HashMap<>(16);
        for (Long costAccountId : accountIdSet) {
            // Accounts without a period containing nextDate are left out of the map. updateInvDate
            // then skips their records.
            DynamicObject period = PeriodHelper.getPeriodByDate(nextDate, costAccountId);
            if (period != null) {
                accountNextPeriodMap.put(costAccountId, period);
            }
        }
        return accountNextPeriodMap;
    }

    /**
     * 通过已经知道的单据id，拼接后直接更新
     *
     * @param billIdSet
     * @param tableName
     * @param field
     * @return
     */
    private String getUpdateBillSql(Set<Long> billIdSet, String tableName, String field) {
        // An empty id set returns null, and updateInvDate then runs no SQL for that table.
        if (billIdSet.isEmpty()) {
            return null;
        }
        StringBuilder billIdBuilder = new StringBuilder();
        // The ids are Long values joined with commas and placed directly into the IN list. Only
        // the new date is bound as a parameter.
        for (Long inId : billIdSet) {
            billIdBuilder.append(inId.toString());
            billIdBuilder.append(',');
        }
        String billIdString = CommonUtils.trimComma(billIdBuilder.toString());
        return "update " + tableName + " set " + field + " = ? where fid in (" + billIdString + ")";
    }

    /**
     * Must be called before doCloseAccount, which reads this flag to choose between the two close
     * paths.
     */
    public void setSettle(boolean settle) {
        this.settle = settle;
    }
}
