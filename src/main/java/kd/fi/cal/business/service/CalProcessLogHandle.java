/*
 * Keeps cal_businesslog rows in step with an accounting action. beforeActionLog runs first: it
 * loads or creates one log per business bill, or a single bill-less log when no bills are given
 * and none exists. It marks them as running ('2'), stamps the business time and saves them in a
 * new transaction. afterActionLog then takes those saved logs and the error messages, reloads
 * them, and sets success, message, close flag, retry count and calculation status. For successful
 * logs it can also delete their entry rows. setMulErrorBizBillIds must be called before
 * afterActionLog for its bill IDs to skip the retry-count increment.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.calculate.out.calintime.CalInTimeBufferPoolManager;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CalStatusEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class CalProcessLogHandle {

    private static final Log logger = LogFactory.getLog(CalProcessLogHandle.class);

    /**
     * 出错后不再累加重试次数的单据ID
     */
    private Set<Long> mulErrorBizBillIds = new HashSet<>(16);

    private CalProcessContext calProcessContext;
    /**
     * @param serviceType 业务域
     * @param actionName  操作
     * @param params      业务参数集
     * @param bizBills    业务单据
     * @return 处理的核算日志
     */
    public DynamicObject[] beforeActionLog(String serviceType, String actionName, Map params, DynamicObject[] bizBills) {
        // Filled only for settle or unsettle actions that carry a cost account; it becomes the org
        // of a newly created bill-less log.
        Long settleOrgId = null;
        if (params == null) {
            params = new HashMap<>(0);
        }
        // A null params becomes an empty map, so the JSON is always produced. It serves both as a
        // match condition below and as the stored parameter text of new logs.
        String paramMap = SerializationUtils.toJsonString(params);

        QFilter f = new QFilter("servicetype", "=", serviceType);
        f.and(new QFilter("actionname", "=", actionName));
        //如果当前  操作是结账或反结账  则还需要加上业务参数作为条件
        Long costAccountId = (Long) params.get("costAccount");
        // Only settle and unsettle with a cost account also match on the exact parameter JSON, so
        // each account gets its own log. Other actions match on service type, action and bill IDs
        // only.
        if (("SETTLEACCOUNT".equals(actionName) || "UNSETTLEACCOUNT".equals(actionName))
            && costAccountId != null) {
            DynamicObject accountDyc = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg", new QFilter[]{new QFilter("id", "=", costAccountId)});
            if (accountDyc != null) {
                //设置核算组织
                settleOrgId = accountDyc.getLong("calorg");
            }
            // The JSON condition is added even when the cost account row is not found.
            f.and("parammap", "=", paramMap);
        }
        //追加业务单据id
        Set idSet = new HashSet(16);
        Map<Object, DynamicObject> billIdDycMap = new HashMap<>(16);
        // Bills are keyed by their "id" value. Duplicate IDs collapse, and the last bill with that
        // ID wins in billIdDycMap.
        if (bizBills != null && bizBills.length > 0) {
            for (DynamicObject bill : bizBills) {
                idSet.add(bill.get("id"));
                billIdDycMap.put(bill.get("id"), bill);
            }

            f.and(new QFilter("bizbillid", "in", idSet));
        }

        Object retry = params.get("retry");

        String selectProperties = "id,actionname,parammap_tag,parammap,success,exetime,"
                + "times,bizentityobject,bizbillid,"
                + "bizbillnumber,org,bizbillid,times,isclose,log,log_tag,"
                + "biztime,bookdate,calstatus";

        DynamicObject[] logs = BusinessDataServiceHelper.load("cal_businesslog",
                selectProperties,
                new QFilter[]{f});

        String mainOrgName = "org";

        // The main org field is taken from the first bill's entity type, so all bills are treated
        // as one entity. It falls back to "org" when the type defines no main org.
        if (bizBills != null && bizBills.length > 0) {
            String bizEntityNumber = bizBills[0].getDataEntityType().getName();
            MainEntityType type = MetadataServiceHelper.getDataEntityType(bizEntityNumber);
            String entityMainOrgName = type.getMainOrg();
            if (!StringUtils.isEmpty(entityMainOrgName)) {
                mainOrgName = entityMainOrgName;
            }
        }

        //已有日志的业务单据ID
        Set<Long> hasLogBizBillIds = new HashSet<>(16);

        // 最大重试次数
        Integer retryMaxTimes = CalDbParamServiceHelper.getInteger(CalDbParamConstant.SYNC_AUTO_RETRYTIMES);
        for (DynamicObject log : logs) {
            // 判断重试次数
            int timse = log.getInt("times");
            // The limit only applies when a "retry" parameter is present. For example, with a
            // maximum of 3, a log already at times 4 throws, and nothing is saved. times is raised
            // in afterActionLog.
            if (timse > retryMaxTimes && retry != null) {
                throw new KDBizException(ResManager.loadKDString("重试超过次数限制，待任务自动调度处理。", "CalProcessLogHandle_0", "fi-cal-business"));
            }

            //即使之前是失败,也要将失败标识为[执行中]2
            log.set("success", Character.valueOf('2'));
            // An existing error status is kept; every other status is reset to "C" while the
            // action runs.
            if (!CalStatusEnum.ERROR.getValue().equals(log.getString("calstatus"))) {
                log.set("calstatus", "C");
            }

            log.set("isclose", "0");
            log.set("log", "");
            log.set("log_tag", "");
            log.set("exetime", new Date());

            // Records which bills already have a log, so the loop below does not create a second
            // one.
            hasLogBizBillIds.add(log.getLong("bizbillid"));

            DynamicObject bizBillDyc = billIdDycMap.get(log.get("bizbillid"));
            // For material write-off the number set at creation (inbound bill number or write-off
            // number) is not replaced by billno.
            if (bizBillDyc != null && !ActionEnum.MATERIALWRITEOFF.getValue().equals(actionName)) {
                log.set("bizbillnumber", bizBillDyc.get("billno"));
            }

        }

        List<DynamicObject> newLogDycs = new ArrayList<>(16);

        //组装日志
        if (bizBills != null && bizBills.length > 0) {
            for (DynamicObject bill : bizBills) {
                //已有日志就不新增了
                if (!hasLogBizBillIds.contains(bill.getLong("id"))) {
                    // The mapping covers every ID in idSet, not just this bill, and stays empty
                    // unless the action is material write-off.
                    Map<Long, Set<String>> wfRecordIdOmInBillnoMap = getWfRecordIdOmInBillnoMap(actionName, bizBills, idSet);

                    DynamicObject newLogDyc = createLogDyc(serviceType, actionName, paramMap, mainOrgName, bill, wfRecordIdOmInBillnoMap);
                    newLogDycs.add(newLogDyc);
                }
            }
        } else {
            //检查日志
            if (logs.length < 1) {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject(
                        "cal_businesslog");
                log.set("servicetype", serviceType);
                log.set("actionname", actionName);
                log.set("parammap_tag", paramMap);
                log.set("parammap", paramMap);
                log.set("success", Character.valueOf('2'));
                log.set("times", 0);
                // 设置执行时间
                log.set("exetime", new Date());
                if (settleOrgId != null) {
                    //设置核算组织
                    log.set("org", settleOrgId);
                }
                newLogDycs.add(log);
            }
        }
        //设置业务时间
        List<DynamicObject> bizTimeLogs = new ArrayList<>(newLogDycs);
        bizTimeLogs.addAll(Arrays.asList(logs));
        LogBizTimeResolver resolver = new LogBizTimeResolver(actionName, bizTimeLogs, bizBills);
        resolver.setBizTime();

        // The saves run in a new transaction separate from any the caller has open. The returned
        // array holds the new logs first, then the existing ones.
        try (TXHandle h = TX.requiresNew()) {
            List<DynamicObject> allLogDycs = new ArrayList<>(newLogDycs.size() + logs.length);
            DynamicObject[] newLogDycArray = SaveServiceHelper.save(newLogDycs.toArray(new DynamicObject[0]));
            allLogDycs.addAll(Arrays.asList(newLogDycArray));
            logs = SaveServiceHelper.save(logs);
            allLogDycs.addAll(Arrays.asList(logs));
            logs = allLogDycs.toArray(new DynamicObject[allLogDycs.size()]);
        }
        //返回保存后的新旧日志
        return logs;
    }

    /**
     * Logs are matched to errors by bizbillid, so each ErrorMsg id must be a business bill ID. The
     * only exception is a single bill-less log, which takes every error message. calstatus is left
     * alone for bills still being calculated in the in-time buffer pool under the same action.
     */
    public void afterActionLog(String actionName, DynamicObject[] logs, List<ErrorMsg> errList, DynamicObject[] bizBills) {
        int logsLength = logs.length;
        // An empty array only writes an info line; nothing is loaded or saved.
        if (logsLength <= 0) {
            logger.info("afterActionLog的日志数量为" + logsLength);
            return;
        }
        Set<Long> bizBillIds = new HashSet<>(16);
        Set idSet = new HashSet(logsLength);
        for (DynamicObject log : logs) {
            idSet.add(log.getPkValue());
            long bizbillid = log.getLong("bizbillid");
            // A bizbillid of 0 marks a bill-less log, which is left out of the buffer-pool lookup.
            if (bizbillid != 0L) {
                bizBillIds.add(bizbillid);
            }
        }
        //取在核算中的单据
        CalInTimeBufferPoolManager manager = new CalInTimeBufferPoolManager();
        Map<String, Set<Long>> calIngActionNameBizBillIdsMap = manager.getCalIngActionNameBizBillIdsMap(bizBillIds);

        String selectors = "bizentityobject, exetime, success, log, log_tag ,actionname, bizbillid, bizbillnumber, servicetype, parammap,parammap_tag,isclose,times,biztime,bookdate,calstatus";
        // Logs are reloaded by primary key, and the changes below are made on these copies, not on
        // the passed array.
        DynamicObject[] newLogs = BusinessDataServiceHelper.load("cal_businesslog",
                selectors,
                new QFilter[]{new QFilter("id", "in", idSet)});
        Map<Long, ErrorMsg> errIdMap;
        // Messages sharing an id are merged by newline into the first ErrorMsg object, which is
        // changed in place. For example, two messages "A" and "B" for bill 100 become "A\nB".
        if (errList != null && errList.size() > 0) {
            errIdMap = new HashMap<>(errList.size());
            for (ErrorMsg msg : errList) {
                ErrorMsg oldMsg = errIdMap.get(msg.getId());
                if (oldMsg == null) {
                    errIdMap.put(msg.getId(), msg);
                } else {
                    oldMsg.setErrorMsg(oldMsg.getErrorMsg() + "\n" + msg.getErrorMsg());
                }
            }
        } else {
            errIdMap = new HashMap<>(8);
        }
        //检查日志
        if ((newLogs.length == 1) && (newLogs[0].getLong("bizbillid") == 0L)) {
            if (errList != null && !errList.isEmpty()) {
                StringBuilder errorBuilder = new StringBuilder();
                for (ErrorMsg msg : errList) {
                    errorBuilder.append(msg.getErrorMsg());
                    errorBuilder.append('\n');
                }
                newLogs[0].set("log", null);
                newLogs[0].set("log_tag", null);
                newLogs[0].set("log_tag", errorBuilder.toString());
                String log = errorBuilder.toString();
                // log keeps at most the first 200 characters, while log_tag keeps the full text. A
                // 250-character message leaves 200 in log and 250 in log_tag.
                if (log.length() > 200) {
                    log = log.substring(0, 200);
                }
                newLogs[0].set("log", log);
                newLogs[0].set("isclose", "");
                newLogs[0].set("isclose", "0");
                newLogs[0].set("success", "");
                newLogs[0].set("success", "0");
            } else {
                newLogs[0].set("log", null);
                newLogs[0].set("log_tag", null);
                newLogs[0].set("isclose", "");
                newLogs[0].set("isclose", "1");
                newLogs[0].set("success", "");
                newLogs[0].set("success", "1");
            }
            // The plain overload is used, so no buffer-pool check is made: a success gives "A", a
            // failure a blank status.
            setCalStatus(newLogs[0]);
            newLogs[0].set("exetime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{newLogs[0]});
        } else {
            // 需要清理分录日志的日志ID
            Set<Long> delEntLogIds = new HashSet<>(16);
            // With no errors at all, every log is closed as a success and queued for entry-row
            // deletion.
            if (errIdMap.size() == 0) {
                for (DynamicObject log : newLogs) {
                    log.set("log", null);
                    log.set("log_tag", null);
                    log.set("success", "");
                    log.set("success", "1");
                    setCalStatus(log, calIngActionNameBizBillIdsMap);
                    delEntLogIds.add(log.getLong("id"));
                    log.set("isclose", "");
                    log.set("isclose", "1");
                    log.set("exetime", new Date());
                }
            } else {
                for (DynamicObject log : newLogs) {
                    long id = log.getLong("bizbillid");
                    // A message whose id matches no log's bizbillid is ignored here.
                    ErrorMsg msg = errIdMap.get(id);
                    log.set("log", null);
                    log.set("log_tag", null);
                    if (msg != null) {
                        log.set("success", "");
                        String errorType = msg.getErrorType();
                        // A non-empty error type is stored as the success value in place of the
                        // default "0".
                        if (StringUtils.isNotEmpty(errorType)) {
                            log.set("success", errorType);
                        } else {
                            log.set("success", "0");
                        }
                        String logStr = msg.getErrorMsg();
                        if (!StringUtils.isEmpty(logStr)) {
                            log.set("log_tag", logStr);
                            // Here a cut message also gets "...", so log can reach 203 characters.
                            if (logStr.length() > 200) {
                                logStr = logStr.substring(0, 200);
                                logStr = logStr + "...";
                            }
                            log.set("log", logStr);
                        }
                        log.set("isclose", "");
                        log.set("isclose", "0");
                        // Failed bills listed through setMulErrorBizBillIds keep their count. All
                        // others add one, and that count is what beforeActionLog checks against
                        // the retry limit.
                        if (!this.mulErrorBizBillIds.contains(msg.getId())) {
                            log.set("times", Integer.valueOf(log.getInt("times") + 1));
                        }
                    } else {
                        log.set("success", "");
                        log.set("success", "1");
                        log.set("isclose", "");
                        log.set("isclose", "1");

                        // Only successful logs are queued, so entry rows of failed logs are kept.
                        delEntLogIds.add(log.getLong("id"));
                    }
                    setCalStatus(log, calIngActionNameBizBillIdsMap);
                    log.set("exetime", new Date());
                }
            }
            // Saving the logs and deleting the entry rows share one new transaction.
            try (TXHandle h = TX.requiresNew()) {
                SaveServiceHelper.save(newLogs);
                // 清理成功记录
                deleteEntryLog(delEntLogIds);
            }
        }
    }

    /**
     * 清理分录日志
     *
     * @param logIds 日志ID
     */
    private void deleteEntryLog(Set<Long> logIds) {
        // 日志ID为空，则直接返回
        if (logIds.isEmpty()) {
            return;
        }

        // 参数未开启时，不处理
        if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
            return;
        }

        // The sharding hint narrows t_cal_businesslog to the shards holding these fid values
        // before the entry-table delete, which is keyed by the same fid. Closing the context
        // clears the hint after the delete.
        ShardingHintContext ctx = ShardingHintContext.create("t_cal_businesslog",
                new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, logIds));
        try (ShardingHintContext shardingHintContext = ctx) {
            shardingHintContext.set();
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("delete from t_cal_businesslogentry where ");
            sqlBuilder.appendIn("fid", logIds.toArray());
            DB.execute(new DBRoute("cal"), sqlBuilder);
        }

    }

    /**
     * 设置成功的核算状态
     *
     * @param log 日志
     */
    private void setCalStatus(DynamicObject log, Map<String, Set<Long>> calIngActionNameBizBillIdsMap) {
        String actionName = log.getString("actionname");
        // A missing action in the map means no bill of that action is in the pool, so the status
        // is set.
        Set<Long> calIngBizBillIds = calIngActionNameBizBillIdsMap.get(actionName);
        long bizBillId = log.getLong("bizbillid");
        //不在核算中
        if (calIngBizBillIds == null || !calIngBizBillIds.contains(bizBillId)) {
            setCalStatus(log);
        }
    }

    /**
     * 获取核销记录ID与入库单号的映射
     *
     * @param actionName 操作
     * @param bizBills   业务单据
     * @param idSet      业务单据ID
     * @return 核销记录ID与入库单号的映射
     */
    private Map<Long, Set<String>> getWfRecordIdOmInBillnoMap(String actionName, DynamicObject[] bizBills, Set idSet) {
        Map<Long, Set<String>> wfRecordIdOmInBillnoMap = new HashMap<>(bizBills.length);
        if (ActionEnum.MATERIALWRITEOFF.getValue().equals(actionName)) {
            // The two write-off record entities are queried by the same IDs and read as one data
            // set. Only rows whose entry bill type is one of the two inbound bill types are kept.
            // Each record keeps only the first such bill number it meets.
            RowMeta rowMeta1 = ORM.create().createRowMeta("im_mdc_omwrfrecord", "id,entry.billtype.number as entity,entry.billno as billno");
            OrmInput billRuleDs1 = new OrmInput(this.getClass().getName(), "im_mdc_omwrfrecord", "id,entry.billtype.number as entity,entry.billno as billno", new QFilter[]{new QFilter("id", "in", idSet)}, rowMeta1);

            RowMeta rowMeta2 = ORM.create().createRowMeta("im_oswfrecord", "id,entry.billtype.number as entity,entry.billno as billno");
            OrmInput billRuleDs2 = new OrmInput(this.getClass().getName(), "im_oswfrecord", "id,entry.billtype.number as entity,entry.billno as billno", new QFilter[]{new QFilter("id", "in", idSet)}, rowMeta2);

            try (DataSet billRuleDs = Algo.create(this.getClass().getName()).createDataSet(billRuleDs1, billRuleDs2)) {
                for (Row row : billRuleDs) {
                    if ("im_mdc_ominbill".equals(row.getString("entity")) || "im_ospurinbill".equals(row.getString("entity"))) {
                        Long writeOffRecordId = row.getLong("id");
                        Set<String> omInBillNo = wfRecordIdOmInBillnoMap.computeIfAbsent(writeOffRecordId, k -> new HashSet<>(16));
                        // 每条核销记录只取第一个单号
                        if (omInBillNo.isEmpty()) {
                            omInBillNo.add(row.getString("billno"));
                        }
                    }
                }
            }
        }
        return wfRecordIdOmInBillnoMap;
    }

    /**
     * 创建日志动态对象
     */
    private DynamicObject createLogDyc(String serviceType, String actionName, String paramMap, String mainOrgName, DynamicObject bill, Map<Long, Set<String>> wfRecordIdOmInBillnoMap) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cal_businesslog");
        log.set("servicetype", serviceType);
        log.set("actionname", actionName);
        log.set("parammap_tag", paramMap);
        log.set("parammap", paramMap);
        log.set("times", 0);
        log.set("success", Character.valueOf('2'));
        log.set("calstatus", "C");
        // 设置执行时间
        log.set("exetime", new Date());

        log.set("bizentityobject", bill.getDataEntityType().getName());
        log.set("bizbillid", bill.get("id"));

        // For material write-off, the number is the joined inbound bill numbers, at most one per
        // record from the mapping, falling back to wfnumber. org starts from org_id.
        if (ActionEnum.MATERIALWRITEOFF.getValue().equals(actionName)) {
            Set<String> omInBillNos = wfRecordIdOmInBillnoMap.get(bill.get("id"));
            if (omInBillNos != null && omInBillNos.size() > 0) {
                log.set("bizbillnumber", String.join(",", omInBillNos));
            } else {
                log.set("bizbillnumber", bill.get("wfnumber"));
            }
            log.set("org", bill.getLong("org_id"));
        } else {
            log.set("bizbillnumber", bill.get("billno"));
        }
        // When the bill's type has the main org property, its value replaces the org_id set above
        // for write-off.
        boolean hasOrgProperty = bill.getDataEntityType().getProperties().get(mainOrgName) != null;
        if (hasOrgProperty) {
            log.set("org", bill.get(mainOrgName));
        }
        return log;
    }

    /**
     * IDs accumulate across calls and are not cleared by the code here, so they last for the life
     * of this handler.
     */
    public void setMulErrorBizBillIds(List<ErrorMsg> mulErrorMsg) {
        if (mulErrorMsg == null || mulErrorMsg.isEmpty()) {
            return;
        }
        for (ErrorMsg errorMsg : mulErrorMsg) {
            this.mulErrorBizBillIds.add(errorMsg.getId());
        }
    }

    public void setCalProcessContext(CalProcessContext calProcessContext) {
        this.calProcessContext = calProcessContext;
    }

    /**
     * Only a success of "1" gives "A"; error types, "0" and the running "2" all get a single
     * space.
     */
    private void setCalStatus(DynamicObject log) {
        if ("1".equals(log.getString("success"))) {
            log.set("calstatus", "A");
        } else {
            log.set("calstatus", " ");
        }
    }

}
