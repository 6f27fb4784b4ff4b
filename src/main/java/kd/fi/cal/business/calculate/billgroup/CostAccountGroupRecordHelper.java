/*
 * Keeps the account-level group record table (cal_account_grouprecord) in step with the bill group
 * records (cal_groupbillrecord) by joining each bill group entry to approved cost record entries
 * and building one record per bill group record and book type. The public entry points pick which
 * bill group record ids need work: a sliding time window, a full rebuild, a deprecated "not yet
 * created" query, a repair pass, or ids supplied by the caller. They all funnel into
 * createAccountRecordByBizRecord, which either saves the records in batches or hands them to
 * AutoSortHelperNew when sorting is asked for under the old group model. A per-account distributed
 * lock keeps two non-delete refreshes from running at once. refreshGroupRecordByCostAccount
 * separately re-flags entries as before or not before each cost account's current period.
 */
package kd.fi.cal.business.calculate.billgroup;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.autosort.AutoSortHelperNew;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalDLockHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * <p>
 * 创建在单据分组记录表数据后更新账簿分组记录
 * </p>
 */
public class CostAccountGroupRecordHelper {

    /**
     * Run together with UPDATE_NOTISBEFOREPERIOD over the same (costAccountId, currentPeriodId)
     * pairs, so that every entry of the account gets a flag: periods below the current one get
     * '1', the rest get '0'.
     */
    private static final String UPDATE_ISBEFOREPERIOD="update t_cal_atgrouprecord_entry set fisbeforeperiod = '1' " +
            "where fcostaccountid = ? and fperiodid < ?";
    private static final String UPDATE_NOTISBEFOREPERIOD="update t_cal_atgrouprecord_entry set fisbeforeperiod = '0' " +
            "where fcostaccountid = ? and fperiodid >= ?";

    /**
     * Number of records saved per independent transaction in saveCostGroupRecord.
     */
    public static final int BATCH_SIZE=100000;

    /**
     * Bill group records that no account group record references yet; only the deprecated
     * refreshGroupRecordByBizRecord uses it.
     */
    private static final String QUERY_NOTCREATED_GROUPRECORD = "select fid from t_cal_groupbillrecord " +
            "where fid not in (select fbizgrouprecordid from t_cal_accountgrouprecord)";


    /**
     * Anti-join: returns bill group records updated inside [start, end] that have no account
     * record with the same id and the same update time inside the window, so both new and
     * since-changed records come back. The first two parameters bound b and the last two bound a,
     * which is why callers pass {start, end, start, end}.
     */
    private static final String QUERY_NOTCREATED_GROUPRECORD_BYTIME_SQL = "select a.fid " +
            "from t_cal_groupbillrecord  a left join t_cal_accountgrouprecord b on a.fid = b.fbizgrouprecordid and a.fupdatetime = b.fupdatetime and b.fupdatetime >= ? and b.fupdatetime <= ? " +
            "where  a.fupdatetime >= ? and a.fupdatetime <= ? and b.fid is null;";
    private static Log log = LogFactory.getLog(CostAccountGroupRecordHelper.class);
    /**
     * Suffixed with CacheKeyUtil.getAcctId(), so the lock is held per value of that id and not
     * globally.
     */
    private static final String DLOCK_KEY = "cal_refreshGroupLock#";

    /**
     * 是否过滤组内账簿
     */
    private boolean filterGroupAcct = false;

    public CostAccountGroupRecordHelper() {
    }

    /**
     * 按时间范围刷新账簿级成组关系表
     */
    public void refreshGroupRecordByTime() {
        // TX.required joins a surrounding transaction if there is one. Any failure marks it for
        // rollback and is rethrown, so work done by the caller in the same transaction is undone
        // as well.
        try (TXHandle handle = TX.required()) {
            try {
                // A set, because adjacent windows share their boundary timestamp and the same id
                // can be returned by two inputs.
                Set<Long> bizRecordIdSet = new HashSet<>(16);
                // 执行查询
                log.info("查询业务成组关系开始");
                List<DbInput> inputs = getDbInputs();
                // Algo unions all window inputs into one DataSet, so the windows are read as a
                // single stream.
                DataSet splitDataSet = Algo.create(CostAccountGroupRecordHelper.class.getName())
                        .createDataSet(inputs.toArray(new DbInput[inputs.size()]));
                for(Row row : splitDataSet){
                    bizRecordIdSet.add(row.getLong("fid"));
                }
                log.info("获取待生成账簿级成组关系的id完成");
                // When nothing changed in the window, refreshGroupRecordByBiz is never reached and
                // the refresh lock is not taken.
                if(bizRecordIdSet.isEmpty()) {
                    return;
                }
                refreshGroupRecordByBiz(bizRecordIdSet);
            } catch (Throwable e) {
                handle.markRollback();
                log.error("刷新账簿级成组关系出现异常", e);
                throw e;
            }
        }
    }

    /**
     * Splits the span from now minus gen_group_start_before_day days up to now into windows of
     * gen_group_split_day days, one DbInput per window. Example: beforeDay 30 and splitDay 7 give
     * diffDay 30 and 4 windows starting at day 0, 7, 14 and 21, and the last window is stretched
     * to end at now, covering days 21 to 30.
     */
    private List<DbInput> getDbInputs() {
        List<DbInput> inputs = new ArrayList<>(16);
        Integer splitDay = CalDbParamServiceHelper.getInteger("gen_group_split_day");
        Integer beforeDay = CalDbParamServiceHelper.getInteger("gen_group_start_before_day");
        Date startDate = DateUtils.addDateTime(TimeServiceHelper.now(), Calendar.DATE, 0-beforeDay);
        Date nowDate = TimeServiceHelper.now();
        int diffDay = getDateDiffDay(startDate, nowDate);
        // splitDay must be positive; zero makes this integer division throw ArithmeticException.
        int batch = diffDay/splitDay;
        // When beforeDay is smaller than splitDay the quotient is 0, and one window from start to
        // now is still produced.
        batch = batch==0 ? 1 : batch;
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("fid",DataType.LongType)});
        for(int i=0;i<batch;i++){
            Date curEndDate = DateUtils.addDateTime(startDate, Calendar.DATE, splitDay);
            // The last window always ends at now, so any remainder left over by the integer
            // division is not lost.
            if(i==batch-1){
                curEndDate = nowDate;
            }
            Object[] params = new Object[]{startDate,curEndDate,startDate,curEndDate};
            DbInput input = new DbInput(CostAccountGroupRecordHelper.class.getName(),
                    "cal",QUERY_NOTCREATED_GROUPRECORD_BYTIME_SQL,params,rowMeta);
            inputs.add(input);
            // The next window starts exactly at this end, so the windows are contiguous and touch
            // at their boundaries.
            startDate = curEndDate;
        }
        return inputs;
    }

    /**
     * 按核算维度刷新账簿级成组关系表
     * @param costAccountIds
     * @param periodIdStr
     * @param mindate
     * @param maxdate
     */
    public void repairAndRefreshGroupRecordByTime(Set<String> costAccountIds, Set<String> periodIdStr, Date mindate, Date maxdate) {
        // 查询有差异的记录
        // t1: 查询核算维度和期间下有成组关系的记录entryid和单据属组entryid
        // t2: 查询核算维度和期间下单据属组内已计算的单据分录
        // 关联上t2 is null的行 即为错误的成组关系 需要整单重新计算
        SqlBuilder sql = new SqlBuilder();
        // t1 holds the account group record entries of the given accounts and periods. The ids are
        // joined straight into the SQL text, so each string must be a numeric id.
        sql.append("select fid from (select fid,fcostrecordentryid from t_cal_atgrouprecord_entry where fcostaccountid in (", new Object[0]);
        sql.append(String.join(",",costAccountIds), new Object[0]);
        sql.append(") and fperiodid in (", new Object[0]);
        sql.append(String.join(",", periodIdStr), new Object[0]);
        // t2 holds cost record entries of the same accounts with entry status 'C' and a book date
        // on or before maxdate. Each t1 row with no t2 match has lost its approved cost entry, and
        // its header fid is collected.
        sql.append(")) t1 left join (select e.fentryid fentryid from t_cal_calcostrecord b join t_cal_calcostrecordentry e on b.fid=e.fid where b.fcostaccountid in (", new Object[0]);
        sql.append(String.join(",",costAccountIds), new Object[0]);
        sql.append(") ", new Object[0]);
        sql.append(" and b.fbookdate <= ? ", new Object[] {new Timestamp(maxdate.getTime())});
        sql.append(" and e.fentrystatus = 'C') t2 on t1.fcostrecordentryid = t2.fentryid where t2.fentryid is null", new Object[0]);
        Set<Long> errIds = new HashSet<>(16);
        try (DataSet dataSet = DB.queryDataSet(CostAccountGroupRecordHelper.class.getName(), new DBRoute("cal"), sql)) {
            for (Row row : dataSet) {
                errIds.add(row.getLong("fid"));
            }
        }
        if (!errIds.isEmpty()) {
            // Deletes the whole account group record, not just the unmatched entry, so the refresh
            // below rebuilds it from scratch.
            DeleteServiceHelper.delete("cal_account_grouprecord", new QFilter("id","in", errIds).toArray());
        }
        // Only bill group records updated inside the configured time window are picked up again by
        // the anti-join, because their account records are now missing.
        refreshGroupRecordByTime();
    }


    /**
     * 查询待创建账簿级成组关系表记录创建
     */
    @Deprecated
    public void refreshGroupRecordByBizRecord() {
        // 查询待生成账簿级成组关系的id
        DataSet dataSet = DB.queryDataSet(CostAccountGroupRecordHelper.class.getName(),
                new DBRoute("cal"),
                QUERY_NOTCREATED_GROUPRECORD);
        // The DataSet is consumed once. The rows are split into sets of at most 10000 ids; for
        // example, 25000 ids give sets of 10000, 10000 and 5000.
        if(dataSet.isEmpty()){
            return;
        }
        //查询(不查多次了  有重复数据就有重复数据)
        List<Set<Long>> setList = new ArrayList<>(1024);
        int i = 0;
        int max = 10000;
        Set<Long> bizRecordIdSet = new HashSet<>(1024);
        setList.add(bizRecordIdSet);
        for(Row row : dataSet){
            if(i>=max){
                bizRecordIdSet = new HashSet<>(1024);
                i = 0;
                setList.add(bizRecordIdSet);
            }
            bizRecordIdSet.add(row.getLong("fid"));
            i++;
        }
        for(Set<Long> set : setList){
            // Each chunk commits in its own new transaction. A failure in a later chunk leaves the
            // earlier chunks saved.
            try (TXHandle tx = TX.requiresNew()) {
                // 刷新账簿级别成组关系
                refreshGroupRecordByBiz(set);
            }
        }
    }



    /**
     * 按账簿刷新分组核算信息
     * @param costAccountIdSet 账簿ID集合
     */
    public void refreshGroupRecordByCostAccount(Set<Long> costAccountIdSet) {
        // A null or empty set returns before any transaction is opened.
        if(costAccountIdSet == null || costAccountIdSet.isEmpty()){
            return;
        }
        try (TXHandle handle = TX.required()) {
            try {
                // Accounts missing from the returned map get no parameter row, so their entries
                // keep their old flags.
                Map<Long, DynamicObject> map = PeriodHelper.getCurrentPeriods(costAccountIdSet);
                List<Object[]> paramList = new ArrayList<>(map.size());
                for (Map.Entry<Long, DynamicObject> entry : map.entrySet()) {
                    // Each pair is (costAccountId, currentPeriodId), matching the two placeholders
                    // of both update statements.
                    paramList.add(new Object[]{entry.getKey(), entry.getValue().getLong("id")});
                }
                if (!paramList.isEmpty()) {
                    DBRoute route  = new DBRoute("cal");
                    // 1. 刷新isbeforeperiod(是否核算期间之前)
                    DB.executeBatch(route, UPDATE_ISBEFOREPERIOD, paramList);
                    DB.executeBatch(route, UPDATE_NOTISBEFOREPERIOD, paramList);
                    // Sort results are rebuilt only under the old group model and only when at
                    // least one account had a current period.
                    if (!AcctGroupModelHelper.isNewGroupModel()) {
                        // 2. 重建排序结果集
                        String desc = ResManager.loadKDString("结账反结账", "CostAccountGroupRecordHelper_6", "fi-cal-business");
                        new AutoSortHelperNew().rebuildAllSortResultByCostAccounts(costAccountIdSet, desc);
                    }
                }
            } catch (Throwable e) {
                handle.markRollback();
                log.error("刷新账簿级成组关系出现异常", e);
                throw e;
            }
        }
    }

    /**
     * 重建全部账簿级成组关系
     */
    public void rebuildAllGroupRecord() {
        try(TXHandle handle = TX.required()) {
            try {
                // A null filter deletes every account group record before they are all regenerated
                // inside the same transaction.
                DeleteServiceHelper.delete("cal_account_grouprecord",null);
                DataSet bizDataSet = QueryServiceHelper.queryDataSet(CostAccountGroupRecordHelper.class.getName(),
                        "cal_groupbillrecord", "id", null, null);
                Set<Long> bizRecordIdSet = new HashSet<>(16);
                while (bizDataSet.hasNext()) {
                    bizRecordIdSet.add(bizDataSet.next().getLong("id"));
                }
                // isSort is false, so records are saved directly by saveCostGroupRecord, and each
                // save batch commits in its own new transaction.
                createAccountRecordByBizRecord(false, bizRecordIdSet, false, null);
                // Under the old model the sort results are then rebuilt for all data in one call.
                if(!AcctGroupModelHelper.isNewGroupModel()) {
                    AutoSortHelperNew autoSortHelperNew = new AutoSortHelperNew();
                    autoSortHelperNew.rebuildAllSortResult();
                }
            } catch (KDBizException kde) {
                handle.markRollback();
                log.error("CostAccountGroupRecordHelper rebuildAllGroupRecord", kde);
                throw kde;
            } catch (Throwable e) {
                handle.markRollback();
                log.error("刷新账簿级成组关系出现异常", e);
                throw e;
            }
        }
    }

    /**
     * Saves the list in chunks of BATCH_SIZE, each in a TX.requiresNew transaction. A chunk
     * commits independently of the caller, so a caller's rollback does not undo chunks already
     * saved. The same list that was passed in is returned; null or empty input saves nothing.
     */
    private List<DynamicObject> saveCostGroupRecord(List<DynamicObject> recordObjList){
        if(recordObjList != null && !recordObjList.isEmpty()){
            List<DynamicObject> saveList = new ArrayList<>(BATCH_SIZE);
            //单独开启连接
            for (Iterator<DynamicObject> it = recordObjList.iterator();it.hasNext();){
                // The size check comes before the add, so each full chunk holds exactly BATCH_SIZE
                // records and the remainder is saved after the loop.
                if(saveList.size() >= BATCH_SIZE){
                    try (TXHandle h = TX.requiresNew()) {
                        //大于单次保存量 保存提交
                        SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
                    }
                    //清空list
                    saveList.clear();
                }
                saveList.add(it.next());
            }
            if(!saveList.isEmpty()){
                try (TXHandle h = TX.requiresNew()) {
                    //保存剩余数据
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
                }
            }
        }
        return recordObjList;
    }

    /**
     * 将成组关系状态刷新到账簿级成组关系表
     * @param isDelete
     * @param bizRecordIdSet
     */
    public void refreshGroupRecordByBiz(boolean isDelete, Set<Long> bizRecordIdSet) {
        // Passes no delete ids, so every valid record built is kept.
        this.refreshGroupRecordByBiz(isDelete, bizRecordIdSet, null);
    }

    /**
     * 将成组关系状态刷新到账簿级成组关系表
     * @param isDelete
     * @param bizRecordIdSet
     * @param deleteRecordIds
     */
    public void refreshGroupRecordByBiz(boolean isDelete, Set<Long> bizRecordIdSet, Set<Long> deleteRecordIds) {
        // isSort is true: under the old group model the records go to AutoSortHelperNew instead of
        // being saved directly. Records whose bill group id is in deleteRecordIds are left out.
        createAccountRecordByBizRecord(isDelete, bizRecordIdSet, true, deleteRecordIds);
    }

    /**
     * 将成组关系状态刷新到账簿级成组关系表
     * @param recordIds
     */
    public void refreshGroupRecordByBiz(Set<Long> recordIds){
        // Non-delete refresh, so the distributed lock is taken.
        refreshGroupRecordByBiz(false,recordIds);
    }

    /**
     * 将成组关系状态刷新到账簿级成组关系表(不进行sort处理)
     * @param isDelete
     * @param bizRecordIdSet
     */
    public void refreshGroupRecordByBizWithOutSort(boolean isDelete, Set<Long> bizRecordIdSet) {
        // Existing account records of these bill group records are removed first, so the recreated
        // ones do not sit beside stale ones. Records are then saved without sorting under either
        // model.
        QFilter deleteFilter = new QFilter("bizgrouprecordid", "in", bizRecordIdSet);
        DeleteServiceHelper.delete("cal_account_grouprecord", deleteFilter.toArray());
        createAccountRecordByBizRecord(isDelete, bizRecordIdSet, false, null);
    }

    /**
     * Builds the account-level records for the given bill group record ids, processed in
     * partitions. isDelete only decides whether the lock is taken. isSort picks between the
     * AutoSortHelperNew path and a direct save. An empty id set returns before any lock or
     * transaction.
     */
    private void createAccountRecordByBizRecord(boolean isDelete, Set<Long> bizRecordIds, Boolean isSort,
                                                Set<Long> deleteRecordIds) {
        if(bizRecordIds.isEmpty()) {
            return;
        }
        log.info("createAccountRecordByBizRecord.bizRecordIds.size:" + bizRecordIds.size());
        ORM orm = ORM.create();
        // 一次获取记录ID范围过大时, 导致查询QFilter过大
        int batchSize = AcctGroupModelHelper.isNewGroupModel() ? CalDbParamServiceHelper.getInteger(CalDbParamConstant.GENACTGROUP_BATCHSIZE) : 999999999;
        DLock lock = null;
        try (TXHandle handle = TX.required()) {
            if (!isDelete) {
                // The lock is registered for release when the transaction ends and is then tried
                // without waiting. If another holder has it, a KDBizException with code
                // refresActGroupRunning is thrown.
                lock = DLock.createReentrant(DLOCK_KEY + CacheKeyUtil.getAcctId());
                CalDLockHelper.releaseLockAfterTxEnd(Collections.singletonList(lock));
                if (!lock.tryLock()) {
                    ErrorCode errorCode = new ErrorCode("refresActGroupRunning", ResManager.loadKDString("后台正在刷新成组关系数据，请稍后再试。", "CostAccountGroupRecordHelper_2", "fi-cal-business"));
                    throw new KDBizException(errorCode);
                }
            }
            Set<Long> isReturnBillSetting = getIsReturnBillGroupBillSetting();
            RowMeta rowMeta = orm.createRowMeta("cal_groupbillrecord", "id,groupsettingtype,groupsetting,costcolumn,costfields,iscompleted,updatetime," +
                    "entryentity.type as type,entryentity.billentryid as calentryid,entryentity.bizbillid as bizbillid,entryentity.occupiedqty as occupiedqty,entryentity.weight as weight,entryentity.groupno as groupno");
            Lists.partition(new ArrayList<>(bizRecordIds), batchSize).forEach(list -> {
                DataSet bizDataSet = null;
                //id数量过大 会导致dbinput父节点过大
                if(list.size() >= 500000){
                    Set<Long> partIds = new HashSet<>(16);
                    List<Input> inputs = new ArrayList<>(16);
                    for (Long bizRecordId : list) {
                        partIds.add(bizRecordId);
                        if(partIds.size() >= 500000){
                            Input input = new OrmInput(CostAccountGroupRecordHelper.class.getName(),
                                    "cal_groupbillrecord", "id,groupsettingtype,groupsetting,costcolumn,costfields,iscompleted,updatetime," +
                                    "entryentity.type as type,entryentity.billentryid as calentryid,entryentity.bizbillid as bizbillid,entryentity.occupiedqty as occupiedqty,entryentity.weight as weight,entryentity.groupno as groupno",
                                    new QFilter("id", "in", partIds).toArray(), rowMeta);
                            inputs.add(input);
                            partIds = new HashSet<>(500000);
                        }
                    }
                    //不足50w
                    if(!partIds.isEmpty()) {
                        Input input = new OrmInput(CostAccountGroupRecordHelper.class.getName(),
                                "cal_groupbillrecord", "id,groupsettingtype,groupsetting,costcolumn,costfields,iscompleted,updatetime," +
                                "entryentity.type as type,entryentity.billentryid as calentryid,entryentity.bizbillid as bizbillid,entryentity.occupiedqty as occupiedqty,entryentity.weight as weight,entryentity.groupno as groupno",
                                new QFilter("id", "in", partIds).toArray(), rowMeta);
                        inputs.add(input);
                    }
                    bizDataSet = Algo.create(CostAccountGroupRecordHelper.class.getName())
                            .createDataSet(inputs.toArray(new Input[inputs.size()]));
                }else {
                    //组关系
                    bizDataSet = QueryServiceHelper.queryDataSet(CostAccountGroupRecordHelper.class.getName(),
                            "cal_groupbillrecord", "id,groupsettingtype,groupsetting,costcolumn,costfields,iscompleted,updatetime," +
                                    "entryentity.type as type,entryentity.billentryid as calentryid,entryentity.bizbillid as bizbillid,entryentity.occupiedqty as occupiedqty,entryentity.weight as weight,entryentity.groupno as groupno",
                            new QFilter("id", "in", list).toArray(), null);
                }

                // The copy is walked to collect entry and bill ids, while the original bizDataSet
                // is kept for the join below.
                DataSet bizDataSetCopy = bizDataSet.copy();
                Set<Long> calEntryIdSet = new HashSet<>(16);
                Set<Long> bizBillIdSet = new HashSet<>(16);

                // Holds every bill id of the partition and is not reset per chunk; it feeds the
                // sharding hint.
                Set<Long> bizBillAllIdSet = new HashSet<>(16);

                List<Input> inputs = new ArrayList<>(4);
                // A single filter object is shared by every chunk; getCostRecordDataSet copies it
                // before adding the per-chunk id conditions.
                QFilter recordFilter = new QFilter("issplitcreate","=",false);
                while (bizDataSetCopy.hasNext()) {
                    Row row = bizDataSetCopy.next();
                    // The check comes before the add, so each cost record input covers exactly
                    // 100000 entry ids together with the bill ids gathered alongside them.
                    if(calEntryIdSet.size() >= 100000){
                        Input input = getCostRecordDataSet(calEntryIdSet, recordFilter,bizBillIdSet);
                        inputs.add(input);
                        calEntryIdSet = new HashSet<>(100000);
                        bizBillIdSet = new HashSet<>(100000);
                    }
                    calEntryIdSet.add(row.getLong("calentryid"));
                    bizBillIdSet.add(row.getLong("bizbillid"));
                    bizBillAllIdSet.add(row.getLong("bizbillid"));
                }

                //不足10w
                if(!calEntryIdSet.isEmpty()) {
                    Input input = getCostRecordDataSet(calEntryIdSet, recordFilter, bizBillIdSet);
                    inputs.add(input);
                }
                // If the partition yielded no rows, no input exists and nothing is saved or sorted
                // for it.
                if(!inputs.isEmpty()) {
                    DataSet costRecordSet = Algo.create(CostAccountGroupRecordHelper.class.getName())
                            .createDataSet(inputs.toArray(new Input[0]));
                    // An inner join on calentryid drops bill group entries that have no matching
                    // approved cost record entry. Ordering by id and booktype makes the rows of
                    // each record arrive together.
                    DataSet accountGroupRecordSet = bizDataSet.join(costRecordSet, JoinType.INNER)
                            .on("calentryid", "calentryid")
                            .select(new String[]{"id", "groupsettingtype", "groupsetting",
                                            "costfields", "costcolumn", "iscompleted", "updatetime",
                                            "type", "calentryid", "weight", "occupiedqty", "groupno"},
                                    new String[]{"costaccount", "booktype", "isingroup", "period",
                                            "entryid", "materialid", "accounttype"}).finish().orderBy(new String[]{"id", "booktype"});
                    Map<String, CostAccountGroupRecord> recordMap = new HashMap<>();
                    // 缓存核算维度当前所属期间
                    Map<Long, Long> currentPeriodCache = new HashMap<>();
                    while (accountGroupRecordSet.hasNext()) {
                        Row row = accountGroupRecordSet.next();
                        Long bizGroupId = row.getLong("id");
                        Long booktype = row.getLong("booktype");
                        Long materialid = row.getLong("materialid");
                        // One record per bill group record and book type; for example, record 10
                        // with book type 2 uses the key "10&2". Header values are taken from the
                        // first row with that key.
                        String key = bizGroupId + "&" + booktype;
                        CostAccountGroupRecord record = recordMap.get(key);
                        if (record == null) {
                            record = new CostAccountGroupRecord(bizGroupId, booktype, row.getString("groupsettingtype"),
                                    row.getLong("groupsetting"), row.getDate("updatetime"),
                                    row.getBoolean("iscompleted"), row.getBoolean("isingroup"),
                                    row.getString("costcolumn"), row.getString("costfields"));
                            recordMap.put(key, record);
                        }

                        Long costAccountId = row.getLong("costaccount");
                        Long period = row.getLong("period");
                        Long currentPeriod = currentPeriodCache.get(costAccountId);
                        // Each cost account's current period is looked up once. A missing period
                        // is cached as 0, so no period compares as earlier and every entry of that
                        // account is flagged as not before the current period.
                        if (currentPeriod == null) {
                            DynamicObject currentPeriodObj = PeriodHelper.getCurrentPeriod(costAccountId);
                            if (currentPeriodObj == null) {
                                currentPeriod = 0L;
                                currentPeriodCache.put(costAccountId, 0L);
                            } else {
                                currentPeriod = currentPeriodObj.getLong("id");
                                currentPeriodCache.put(costAccountId, currentPeriod);
                            }
                        }

                        Long calentryid = row.getLong("calentryid");
                        Long entryid = row.getLong("entryid");
                        String type = row.getString("type");
                        BigDecimal weight = row.getBigDecimal("weight");
                        BigDecimal occupiedqty = row.getBigDecimal("occupiedqty");
                        Long groupno = row.getLong("groupno");
                        String accounttype = row.getString("accounttype");
                        Long groupSettingId = row.getLong("groupsetting");

                        // Type "0" rows are added through addSrcEntry and all other types through
                        // addTargetEntry. The before-period flag is period id < current period id.
                        if ("0".equals(type)) {
                            record.addSrcEntry(costAccountId, calentryid, entryid, period, materialid,
                                    period.compareTo(currentPeriod) < 0, weight, occupiedqty, groupno);
                        } else {
                            // Only non-"0" rows can be skipped this way: accounttype "D" under a
                            // group setting marked isreturnbill.
                            if("D".equals(accounttype) && isReturnBillSetting.contains(groupSettingId)) {
                                //排除退货单分组设置下的退货单
                                continue;
                            }
                            record.addTargetEntry(costAccountId, calentryid, entryid, period, materialid,
                                    period.compareTo(currentPeriod) < 0, weight, occupiedqty, groupno);
                        }
                    }
                    List<DynamicObject> recordObjList = new ArrayList<>(recordMap.size());
                    for (CostAccountGroupRecord record : recordMap.values()) {
                        // Records are kept only when isValid() holds and their bill group id is
                        // not in deleteRecordIds; a null set keeps every valid record.
                        boolean isNotDel = deleteRecordIds == null
                                || !deleteRecordIds.contains(record.obj.getLong("bizgrouprecordid"));
                        if (record.isValid() && isNotDel) {
                            recordObjList.add(record.obj);
                        }
                    }
                    // The partition's bill group record ids, passed to refreshSortResult as a set.
                    Set<Long> ids = new HashSet<>(16);
                    for (Long id : list){
                        ids.add(id);
                    }
                    //保存账簿级分录
                    if (isSort) {
                        if (!AcctGroupModelHelper.isNewGroupModel()) {
                            //按业务单据id设置成本核算单分片查询条件
                            ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                                    new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range, bizBillAllIdSet));
                            try (ctx) {
                                ctx.set();
                                AutoSortHelperNew autoSortHelperNew = new AutoSortHelperNew();
                                autoSortHelperNew.setFilterGroupAcct(filterGroupAcct);
                                autoSortHelperNew.refreshSortResult(ids, recordObjList);
                            }
                        } else {
                            saveCostGroupRecord(recordObjList);
                        }
                    } else {
                        saveCostGroupRecord(recordObjList);
                    }
                }
            });
        } finally {
           // lock is non-null only on the non-delete path; it is closed whether the work succeeded
           // or threw.
           if(lock != null){
                lock.close();
            }
        }
    }

    /**
     * Ids of the bill group settings flagged isreturnbill. They are read once per
     * createAccountRecordByBizRecord call and used to skip rows in the target branch.
     */
    public Set<Long> getIsReturnBillGroupBillSetting(){
        Set<Long> isReturnBillSettings = new HashSet<>(16);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(CostAccountGroupRecordHelper.class.getName(),
                "cal_billgroupsetting", "id", new QFilter("isreturnbill","=",true).toArray(), null)){
            for (Row row : dataSet) {
                isReturnBillSettings.add(row.getLong("id"));
            }
        }
        return isReturnBillSettings;
    }

    /**
     * Builds an ORM input over cal_costrecord whose column aliases (calentryid, booktype, period
     * and so on) match the names used by the join and the row reads in the caller. The billstatus
     * "C" condition and the non-group-account condition are added to the shared recordFilter, and
     * the entry id and bill id conditions go only on a copy.
     */
    private Input getCostRecordDataSet(Set<Long> calEntryIdSet, QFilter recordFilter,Set<Long> bizBillIdSet) {
        //指定单据状态为已审核
        QFilter billStatusf = new QFilter("billstatus","=","C");
        recordFilter.and(billStatusf);
        //账簿不为组内账簿
        CalGroupAccountHelper calGroupAccountHelper = new CalGroupAccountHelper();
        calGroupAccountHelper.addNotGroupAcctFilter4Bill(recordFilter);
        Input input = new OrmInput(CostAccountGroupRecordHelper.class.getName(),
                "cal_costrecord","costaccount,costaccount.booktype as booktype,costaccount.booktype.isingroup as isingroup,"
                + "period,entry.id as entryid,entry.calentryid as calentryid,entry.material as materialid,entry.accounttype as accounttype",
                recordFilter.copy().and("entry.calentryid","in",calEntryIdSet).and("bizbillid","in",bizBillIdSet).toArray());
        return input;
    }

    /**
     * Must be set before a sorted refresh to take effect, since it is read inside
     * createAccountRecordByBizRecord.
     */
    public void setFilterGroupAcct(boolean filterGroupAcct) {
        this.filterGroupAcct = filterGroupAcct;
    }

    private int getDateDiffDay(Date minPeriodStartDate,Date nowDate){
        // Whole days, truncated; for example, 30 days and 5 hours gives 30.
        return (int)((nowDate.getTime()-minPeriodStartDate.getTime())/(1000 * 3600 * 24));
    }
}
