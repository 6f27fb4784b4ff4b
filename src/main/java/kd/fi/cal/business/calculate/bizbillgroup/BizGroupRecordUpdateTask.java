/*
 * Runs a scheduled upgrade that rebuilds business-bill grouping for costing. execute stops sync
 * for every calorg of an enabled cost account, then deletes selected account-group and bill-group
 * records and switches both grouping parameters on. It hands the affected bills to the im
 * BizGroupRecordService, then calls the cost-domain rebuild and auto-sort, and finally restarts
 * sync. deleteCalGroupRecord and queryImBill both fill the shared formid2BizBillidMap, which
 * invokerImBizGroupService later consumes, so those calls must run in that order. Bill ids marked
 * for rebuild are also kept in a cal_dblog entry and carried into later runs.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.calculate.billgroup.AccGroupUpdateHelper;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.business.calculate.billgroup.CostAccountGroupRecordHelper;
import kd.fi.cal.business.calculate.billgroup.CostDomainGroupHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalBillRuleHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;
import kd.fi.cal.common.model.CalBillRule;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * 业务成组关系结构升级定时任务
 */
public class BizGroupRecordUpdateTask extends AbstractTask {

    /**
     * Entry fields are aliased to flat names that getGroupRecordJoinCostRecordDS reads and joins
     * on. Each row is one group-record entry, so a group record's id repeats once per entry.
     */
    public static final String ACC_GROUP_RECORD_SELECT = "id,iscompleted,bizgrouprecordid," +
            "entryentity.type as type," +
            "entryentity.costrecordentryid as costrecordentryid," +
            "entryentity.costaccount as costaccount," +
            "entryentity.period as period," +
            "entryentity.isbeforeperiod";
    private static Log log = LogFactory.getLog(BizGroupRecordUpdateTask.class);
    /**
     * Maximum number of cost-record entry ids placed in one cost-record query input.
     */
    private static final int BATCH_SIZE = 100000;

    // 全局收集，用于记录日志辅表
    private Set<String> bizbillidBaks;
    /**
     * Ids of cal_account_grouprecord rows to delete, collected by handleGroupRecordDS.
     */
    private Set<Long> groupIds;
    /**
     * Ids of cal_groupbillrecord rows to delete, collected by handleGroupRecordDS.
     */
    private Set<Long> bizGroupIds;
    /**
     * Bill ids to regroup, keyed by form id. deleteCalGroupRecord and queryImBill fill it, and
     * invokerImBizGroupService sends each key's ids to the im service.
     */
    private Map<String, Set<Long>> formid2BizBillidMap;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The shared collections are recreated on every run, so nothing gathered by an earlier
        // execution of this instance leaks into the batches or the log entry.
        bizbillidBaks = new HashSet<>(16);
        groupIds = new HashSet<>(16);
        bizGroupIds = new HashSet<>(16);
        formid2BizBillidMap = new HashMap<>(16);
        Set<Long> calOrgIds = getAllCalOrgIds();
        try {
            log.info("升级业务成组关系-开始");
            Long starTime = System.currentTimeMillis();
            Long allStarTime = starTime;
            // Sync is switched off here and switched back on in the finally block, even when a
            // step throws; a failure while restoring is only logged, so the original exception
            // still propagates.
            modifyStopSyncBizBill(calOrgIds, true);

            // Read before ACCOUNTGROUP_NEWMODEL is set to true below, so the branches for steps 0
            // and 2 reflect the model in force before this run.
            boolean isNewAccGroupModel = AcctGroupModelHelper.isNewGroupModel();

            // 0. 老成组模式下先差量生成成组关系
            if (!isNewAccGroupModel) {
                new CostAccountGroupRecordHelper().refreshGroupRecordByTime();
            }
            long endTime = System.currentTimeMillis();
            // starTime is not reset until step 3, so the durations logged for steps 0, 1 and 2 all
            // count from the start of step 0.
            log.info("升级业务成组关系-0.差量生成成组关系,用时:" + (endTime - starTime) / 1000 + "s");

            // 1. 删除一单双向调拨未完成的成组记录
            CalDbParamServiceHelper.updateParam(CalDbParamConstant.ACCOUNTGROUP_NEWMODEL, "true", null);
            // Deletion runs in its own transaction and is marked for rollback on any Throwable.
            // The Algo context bounds the datasets that deleteCalGroupRecord creates.
            try (TXHandle handle = TX.requiresNew()) {
                try (AlgoContext ignored = Algo.newContext()) {
                    deleteCalGroupRecord();
                } catch (Throwable e) {
                    handle.markRollback();
                    throw e;
                }
            }

            endTime = System.currentTimeMillis();
            log.info("升级业务成组关系-1.删除一单双方向调拨未完成完成,用时:" + (endTime - starTime) / 1000 + "s");

            // 2. 更新成组表
            if (!isNewAccGroupModel) {
                try (TXHandle handle = TX.requiresNew()) {
                    try {
                        AccGroupUpdateHelper.updateCostAccountGroupRecord();
                    } catch (Throwable e) {
                        handle.markRollback();
                        throw e;
                    }
                }
            }
            endTime = System.currentTimeMillis();
            log.info("升级业务成组关系-2.升级账簿级成组关系完成,用时:" + (endTime - starTime) / 1000 + "s");

            // 3.重算业务成组
            starTime = endTime;
            // 业务单成组
            CalDbParamServiceHelper.updateParam(CalDbParamConstant.BIZGROUP_MODEL, "true", null);

            // 重建组申请
            queryImBill();
            // Runs after queryImBill, so it sends both the bills collected during deletion and the
            // bills that have no cost record.
            try (TXHandle ignored = TX.requiresNew()) {
                invokerImBizGroupService();
            }

            endTime = System.currentTimeMillis();
            log.info("升级业务成组关系-3.重建成本域成组关系完成,用时:" + (endTime - starTime) / 1000 + "s");
            starTime = endTime;

            // 重建成本域成组关系
            new CostDomainGroupHelper().rebuildCostDomainGroup();
            endTime = System.currentTimeMillis();
            log.info("升级业务成组关系-4.重建成本域成组关系完成,用时:" + (endTime - starTime) / 1000 + "s");
            starTime = endTime;
            new AutoSortServic().sort();
            endTime = System.currentTimeMillis();
            log.info("升级业务成组关系-5.重建智能排序结果完成,用时:" + (endTime - starTime) / 1000 + "s");

            log.info("升级业务成组关系-完成,总用时:" + (endTime - allStarTime) / 1000 + "s");
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            try {
                modifyStopSyncBizBill(calOrgIds, false);
            } catch (Throwable e) {
                log.error("重建成本域维度成组关系启动服务异常", e);
            }
        }
    }

    /**
     * 查询IM的业务单
     */
    private void queryImBill() {
        // Builds a window from 30 days before now up to now for the bill queries and the
        // cost-record query.
        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        Date startDate = calendar.getTime();
        // 查询所有配置的进存单
        List<Input> imBillInputs = new ArrayList<>(16);
        CalBillRuleHelper calBillRuleHelper = new CalBillRuleHelper();
        calBillRuleHelper.loadAllRules();
        Map<String, List<CalBillRule>> inCalBillRuleMap = calBillRuleHelper.getInCalBillRuleMap();
        Map<String, List<CalBillRule>> outCalBillRuleMap = calBillRuleHelper.getOutCalBillRuleMap();

        // In-rules and out-rules are treated alike; each entry adds query inputs for one form.
        for (Map.Entry<String, List<CalBillRule>> mapEntry : inCalBillRuleMap.entrySet()) {
            addImBillInputs(now, startDate, imBillInputs, mapEntry);
        }

        for (Map.Entry<String, List<CalBillRule>> mapEntry : outCalBillRuleMap.entrySet()) {
            addImBillInputs(now, startDate, imBillInputs, mapEntry);
        }
        // 查询有成本记录的计价单
        List<QFilter> dateSplitFilters = DateUtils.getDateSplitFilters(startDate, now, "bookdate");
        List<Input> costRecordInputs = new ArrayList<>(16);
        for (QFilter dateSplitFilter : dateSplitFilters) {
            Input input = new OrmInput(this.getClass().getName(),
                    "cal_costrecord", "id,bizbillid", dateSplitFilter.toArray());
            costRecordInputs.add(input);
        }
        // 取差集
        DataSet imBillDS = Algo.create(this.getClass().getName()).createDataSet(imBillInputs.toArray(new OrmInput[0]))
                .distinct();
        DataSet costRecordDS = Algo.create(this.getClass().getName()).createDataSet(costRecordInputs.toArray(new OrmInput[0]));
        // Left join of bill ids to cost-record bizbillid. Rows where bizbillid stays null are the
        // bills with no matching cost record. For example, a bill with id 501 and no cost record
        // in the window keeps a null bizbillid, passes the filter and is added under its entity.
        DataSet dataSet = imBillDS.join(costRecordDS, JoinType.LEFT)
                .on("id", "bizbillid")
                .select(new String[]{"id", "entity"}, new String[]{"bizbillid"}).finish();
        dataSet = dataSet.filter("bizbillid is null");
        for (Row row : dataSet) {
            String entity = row.getString("entity");
            Long bizbillid = row.getLong("id");
            Set<Long> ids = formid2BizBillidMap.computeIfAbsent(entity, k -> new HashSet<>(16));
            ids.add(bizbillid);
        }
    }

    /**
     * Adds query inputs for one form: one per date segment of each rule's window, plus one for
     * bills dated after now.
     */
    private void addImBillInputs(Date now,
                                 Date startDate,
                                 List<Input> inputs,
                                 Map.Entry<String, List<CalBillRule>> mapEntry) {
        String entity = mapEntry.getKey();
        List<CalBillRule> calBillRules = mapEntry.getValue();
        for (CalBillRule calBillRule : calBillRules) {
            Map<String, String> calBizFieldMap = calBillRule.getCalBizFieldMap();
            List<QFilter> billFilters = calBillRule.getBillFilters();
            // 单据状态过滤统一改为B和C
            resolveBillFilters(billFilters);
            // 按日期分段过滤,取近30天至当前日期
            String bookdateField = calBizFieldMap.get("bookdate");
            List<QFilter> dateSplitFilters = DateUtils.getDateSplitFilters(startDate, now, bookdateField);
            // Virtual forms are further limited to bills whose bill type's form number equals the
            // form id. The filter is appended to billFilters, so every input built below for this
            // rule carries it.
            if (entity.contains("im_mdc_")) {
                // 如果是虚拟单据，过滤单据类型
                billFilters.add(new QFilter("billtype.billformid.number", "=", entity));
            }
            for (QFilter dateSplitFilter : dateSplitFilters) {
                List<QFilter> filters = new ArrayList<>(16);
                filters.addAll(billFilters);
                filters.add(dateSplitFilter);
                // The form id is emitted as a constant column and typed as a string, so that after
                // the union each row records which form it came from.
                Input input = new OrmInput(this.getClass().getName(), entity, "id,'" + entity + "' as entity",
                        filters.toArray(new QFilter[0]));
                input.getRowMeta().getField("entity").setDataType(DataType.StringType);
                inputs.add(input);
            }
            List<QFilter> filters = new ArrayList<>(16);
            filters.addAll(billFilters);
            // Bills dated after now are picked up with no lower date bound, so future-dated bills
            // are also checked.
            filters.add(new QFilter(bookdateField, ">", now));
            Input input = new OrmInput(this.getClass().getName(), entity, "id,'" + entity + "' as entity",
                    filters.toArray(new QFilter[0]));
            input.getRowMeta().getField("entity").setDataType(DataType.StringType);
            inputs.add(input);
        }
    }

    /**
     * Only a filter's own property is compared with billstatus; null entries are skipped.
     */
    private void resolveBillFilters(List<QFilter> billFilters) {
        for (QFilter billFilter : billFilters) {
            if (billFilter == null) {
                continue;
            }
            String property = billFilter.getProperty();
            if ("billstatus".equals(property)) {
                // 只取B和C
                billFilter.__setCP("in");
                billFilter.__setValue(new String[]{"B", "C"});
            }
        }
    }

    /**
     * 利用IM提供的业务成组服务处理
     */
    private void invokerImBizGroupService() {
        // Each form's ids are sent in batches of at most 10000, each as a one-entry map from form
        // id to id set, with true as the second argument. For example, 25000 ids give three calls
        // of 10000, 10000 and 5000.
        for (Map.Entry<String, Set<Long>> entry : formid2BizBillidMap.entrySet()) {
            Lists.partition(Arrays.asList(entry.getValue().toArray(new Long[0])), 10000)
                    .forEach(list -> DispatchServiceHelper.invokeBizService("scmc",  "im", "BizGroupRecordService",
                            "createRecord", new Object[]{Collections.singletonMap(entry.getKey(), new HashSet<>(list)), true}));
        }
    }

    /**
     * 根据组生成记录删除一单双向结转未完成单据
     */
    private void deleteCalGroupRecord() {
        // 非上期记录
        QFilter gFilter1 = new QFilter("entryentity.isbeforeperiod", "=", "0");
        // First pass takes every entry not marked as before-period; the second pass below takes
        // only before-period entries of incomplete records with type 1.
        DataSet dataSet = getGroupRecordJoinCostRecordDS(gFilter1);
        handleGroupRecordDS(dataSet);

        // 上期记录中未完成且类型为1的记录
        QFilter gFilter2 = new QFilter("entryentity.isbeforeperiod", "=", "1");
        gFilter2.and("iscompleted", "=", false);
        gFilter2.and("entryentity.type", "=", "1");
        dataSet = getGroupRecordJoinCostRecordDS(gFilter2);
        handleGroupRecordDS(dataSet);

        // 分批删除
        Lists.partition(new ArrayList<>(groupIds), 10000)
                .forEach(list -> DeleteServiceHelper.delete("cal_account_grouprecord", new QFilter("id", "in", list).toArray()));
        Lists.partition(new ArrayList<>(bizGroupIds), 10000)
                .forEach(list -> DeleteServiceHelper.delete("cal_groupbillrecord", new QFilter("id", "in", list).toArray()));

        // 读取上次的日志记录，处理后删除
        QFilter logFilter = new QFilter("traceid", "=", "bizgroupupdate");
        logFilter.and("type", "=", "C");
        // Stays 0 when no earlier log entry exists, which skips the delete below.
        Long logid = 0L;
        // Only the newest entry (starttime descending, limit 1) is read; its log_tag holds the
        // comma-joined bill ids written by an earlier run.
        try (DataSet logDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_dblog", ("id,starttime,log_tag"), logFilter.toArray(),
                "starttime desc", 1)) {
            Set<Long> preBizBillIds = new HashSet<>(16);
            Set<String> preBizBillIdStrs = new HashSet<>(16);
            for (Row row : logDS) {
                logid = row.getLong("id");
                String[] bizbillidStrs = row.getString("log_tag").split(",");
                for (String bizbillidStr : bizbillidStrs) {
                    preBizBillIds.add(Long.valueOf(bizbillidStr));
                    preBizBillIdStrs.add(bizbillidStr);
                }
            }
            // 补上上次记录的单据
            bizbillidBaks.addAll(preBizBillIdStrs);
            // Earlier bill ids are traced back to their form through
            // cal_costrecord.bizentityobject, so they are regrouped again in this run.
            QFilter crFilter = new QFilter("bizbillid", "in", preBizBillIds);
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_costrecord", "bizbillid,bizentityobject", crFilter.toArray(), null)) {
                for (Row row : ds) {
                    String bizentityobject = row.getString("bizentityobject");
                    Long bizbillid = row.getLong("bizbillid");
                    Set<Long> ids = formid2BizBillidMap.computeIfAbsent(bizentityobject, k -> new HashSet<>(16));
                    ids.add(bizbillid);
                }
            }
        }

        if (logid != 0) {
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cal_dblog"), new Object[]{logid});
        }

        // Writes the new log entry directly with a fresh id and the current time. It is written
        // only when some id was collected, after the previous entry has been deleted.
        if (!bizbillidBaks.isEmpty()) {
            // 记录本次更新的要重建的单据主键到日志辅表
            Object[] params = new Object[]{ID.genLongId(), TimeServiceHelper.now(), "bizgroupupdate", "C",
                    String.join(",", String.join(",", bizbillidBaks))};
            DB.execute(kd.fi.cal.common.util.CommonUtils.getCalDBRouteKey(),
                    "insert into t_cal_dblog (fid,fstarttime,ftraceid,ftype,flog_tag)values(?,?,?,?,?)",
                    params);
        }
    }

    /**
     * Returns group-record entries inner-joined to the cost-record entries they reference.
     * Group-record entries whose cost-record entry is not found in the queried ranges are dropped.
     */
    private DataSet getGroupRecordJoinCostRecordDS(QFilter gFilter) {
        DataSet accGroupRecordDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_account_grouprecord", ACC_GROUP_RECORD_SELECT, gFilter.toArray(), null);

        Map<String, Set<Long>> costAccountPeriodRCEidMap = new HashMap<>(16);
        Set<Long> periods = new HashSet<>(16);
        // Iterates a copy so that accGroupRecordDS is still available for the join at the end.
        for (Row row : accGroupRecordDS.copy()) {
            Long costAccountId = row.getLong("costaccount");
            Long period = row.getLong("period");
            periods.add(period);
            Long crEid = row.getLong("costrecordentryid");
            // Entry ids are bucketed by cost account and period, so each cost-record query is
            // narrowed by account and period dates. For example, key "5#7" with 250000 entry ids
            // yields three inputs.
            String key = costAccountId + "#" + period;
            Set<Long> crEids = costAccountPeriodRCEidMap.computeIfAbsent(key, k -> new HashSet<>(16));
            crEids.add(crEid);
        }
        DataSet costRecordDS = null;
        // 分批查询成本记录
        if (costAccountPeriodRCEidMap.isEmpty()) {
            RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord",
                    "billnumber,bizbillid,bizentityobject,ischargeoff,entry.id");
            costRecordDS = Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(4), rowMeta);
        } else {
            Map<Long, Date> periodStartDateMap = new HashMap<>(16);
            Map<Long, Date> periodEndDateMap = new HashMap<>(16);
            QFilter periodFilter = new QFilter("id", "in", periods);
            try (DataSet periodDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "bd_period", "id,begindate,enddate", periodFilter.toArray(), null)) {
                for (Row row : periodDS) {
                    Long id = row.getLong("id");
                    Date begindate = row.getDate("begindate");
                    Date enddate = row.getDate("enddate");
                    periodStartDateMap.put(id, begindate);
                    periodEndDateMap.put(id, enddate);
                }
            }
            List<Input> costRecordInputs = new ArrayList<>(16);
            for (Map.Entry<String, Set<Long>> mapEntry : costAccountPeriodRCEidMap.entrySet()) {
                String[] keys = mapEntry.getKey().split("#");
                Set<Long> entryids = mapEntry.getValue();
                Long costAccountId = Long.valueOf(keys[0]);
                Long period = Long.valueOf(keys[1]);
                // The period's begin and end dates bound bookdate for that account's query.
                Date sDate = periodStartDateMap.get(period);
                Date eDate = periodEndDateMap.get(period);
                Lists.partition(new ArrayList<>(entryids), BATCH_SIZE).forEach(partList -> {
                    QFilter filter = new QFilter("costaccount", "=", costAccountId);
                    filter.and("bookdate", ">=", sDate);
                    filter.and("bookdate", "<=", eDate);
                    filter.and("entry.id", "in", partList);
                    Input input = new OrmInput(this.getClass().getName(), "cal_costrecord",
                            "bizbillid,bizentityobject,ischargeoff,entry.id",
                            filter.toArray());
                    costRecordInputs.add(input);
                });
            }
            costRecordDS = Algo.create(this.getClass().getName()).createDataSet(costRecordInputs.toArray(new Input[0]));
        }


        return accGroupRecordDS.join(costRecordDS, JoinType.INNER)
                .on("costrecordentryid", "entry.id")
                .select(accGroupRecordDS.getRowMeta().getFieldNames(), costRecordDS.getRowMeta().getFieldNames()).finish();
    }

    /**
     * Groups the joined rows by group-record id and lets BizGroupRecordUpdateFunction reduce each
     * group. Every output row adds its groupid and bizgroupid to the deletion sets.
     */
    private void handleGroupRecordDS(DataSet dataSet) {
        DataSet resultDS = dataSet.groupBy(new String[]{"id"})
                .reduceGroup(new BizGroupRecordUpdateFunction(dataSet.getRowMeta()));
        for (Row row : resultDS) {
            Long groupid = row.getLong("groupid");
            Long bizgroupid = row.getLong("bizgroupid");
            String entity = row.getString("entity");
            Long bizbillid = row.getLong("bizbillid");
            Long bizbillidbak = row.getLong("bizbillidbak");

            groupIds.add(groupid);
            bizGroupIds.add(bizgroupid);
            // With a form id, the bill is queued for regrouping and logged; without one, only
            // bizbillidbak is logged.
            if (StringUtils.isNotEmpty(entity)) {
                Set<Long> ids = formid2BizBillidMap.computeIfAbsent(entity, k -> new HashSet<>(16));
                ids.add(bizbillid);
                bizbillidBaks.add(bizbillid.toString());
            } else {
                // 无实体时只记录备份的单据主键
                bizbillidBaks.add(bizbillidbak.toString());
            }
        }
    }

    /**
     * Applies the same stop flag and current time to all the given orgs, passing null for the
     * other settings.
     */
    private void modifyStopSyncBizBill(Set<Long> calOrgIds, boolean isStop) {
        new StopSyncSettingModifyHelper().modifySetting(calOrgIds, null, null,
                null, null, null, isStop,
                TimeServiceHelper.now());
    }

    /**
     * Collects the calorg of each enabled cost account; the set removes duplicates when several
     * accounts share an org.
     */
    private Set<Long> getAllCalOrgIds() {
        Set<Long> orgIds = new HashSet<>(16);
        QFilter filter = new QFilter("enable", "=", "1");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_bd_costaccount", "calorg", filter.toArray(), null)) {
            for (Row row : dataSet) {
                orgIds.add(row.getLong("calorg"));
            }
        }
        return orgIds;
    }
}
