/*
 * Maintains the cost domain table and the source-to-target group table from account group records
 * joined to audited cost record entries. Each group record's type '0' and type '1' entries are
 * paired by group id in getS2TDataSet, and both sides are reduced to a dimension key.
 * createCostDomaimGroup then inserts missing domains and groups and adds each pair count to the
 * group row, while deleteCostDomaimGroup subtracts the same counts. Group ids that need re-sorting
 * are passed to AutoSortServic.sortByAsync. The constructor must finish first, because it builds
 * the insert SQL, the field order, the default values and the set of calculation ranges without
 * entries that every row step reads. acctIds and filterGroupAcct are instance state that narrows
 * later queries.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostDomainKeyHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.BatchExcuteHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本域维度与维度组服务类
 *
 */
public class CostDomainGroupHelper {

    /**
     * Upper bound used twice: calBillIds below this size take the single-query path, and every id
     * IN filter built in the batched paths holds at most this many ids.
     */
    public static final int BATCH_IN_SIZE = 500000;
    private static Log log = LogFactory.getLog(CostDomainGroupHelper.class);
    /**
     * Fixed cost domain columns written after fid and fdimensionkey, in the same order as
     * params[2] to params[7] from getInsertParams: calculation range, divide basis field list,
     * calculation dimension field list, account type, divide basis value string and calculation
     * dimension value string.
     */
    private static String[] DBAlias = {"fcalrangeid", "fdividebasis", "fcaldimension", "faccounttype", "fdividebasisval", "fcaldimensionval"};
    /**
     * Sorted list of dimension field names. It holds the configured divide basis and calculation
     * dimension fields plus costaccount, period and material, and it fixes both the insert column
     * order and the order of params from index 8 onward.
     */
    private List<String> allDimFields = new ArrayList<>(16);
    /**
     * Value written into a dimension column when that dimension does not apply to the domain row,
     * keyed by field name and filled from the property type in initSqlAndFields.
     */
    private Map<String, Object> defValueMap = new HashMap<>(16);
    /**
     * Database column aliases of allDimFields, kept in the same order so the generated INSERT
     * columns line up with the parameter array.
     */
    private List<String> dimensionFields = new ArrayList<>(16);

    //成本域插入sql
    private String insertCostDomainSql = null;

    /**
     * Fourteen placeholders match the array built in createCostDomainGroup. The slots are id,
     * group key, source key, target key, source and target domain ids (filled later by
     * resolveInsertParams), count, sort id, the two materials, the two periods, the same-material
     * flag and the different-domain flag. The count is inserted as 0 and raised only by
     * updateCostDomainGroupSql.
     */
    private static String insertCostDomainGroupSql = "INSERT INTO t_cal_costdomaingroup " +
            "(fid," +
            "fdimensionkey," +
            "fsdimensionkey," +
            "ftdimensionkey," +
            "fsdimensionid," +
            "ftdimensionid," +
            "fcount," +
            "fsortid," +
            "fsmaterialid," +
            "ftmaterialid," +
            "fsperiodid," +
            "ftperiodid," +
            "fissamematerial," +
            "fisdiffdomain)" +
            "VALUES(?,?,?,?,?,?," +
            "?,?,?,?,?,?," +
            "?,?)";

    /**
     * Adds a signed delta to the count of the group with the given key. Create passes the pair
     * count and delete passes its negation.
     */
    private static String updateCostDomainGroupSql = "UPDATE T_CAL_COSTDOMAINGROUP SET FCOUNT = FCOUNT+? WHERE fdimensionkey = ?";
    private static String resetCostDomainGroupSql = "UPDATE T_CAL_COSTDOMAINGROUP SET FCOUNT = 0 WHERE fid = ?";
    //可以没有分录的核算范围
    private Set<Long> emptyEntryCalrange = null;
    /**
     * One helper instance is reused for every row: getInsertParams sets its five values and then
     * reads the key, so it holds the values of the most recent side between calls.
     */
    private CostDomainKeyHelper costDomainKeyHelper = new CostDomainKeyHelper();
    /**
     * Dimension fields always copied from the row into a domain, whatever the divide basis or
     * calculation dimension lists say. The list is sorted at the end of initSqlAndFields.
     */
    private List<String> costDomainList = costDomainKeyHelper.getCostDomainList();
    /**
     * Builds group records for the business-bill group model, created with needAfterGroup set to
     * false.
     */
    private BizGroupRecordBuilder bizGroupRecordBuilder =
            new BizGroupRecordBuilder(Collections.singletonMap("needAfterGroup", false));
    /**
     * Read once when the object is built. The insert, delete and both rebuild entry points return
     * immediately when it is false.
     */
    private Boolean isSort = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DAILY_SORT);

    //按账簿重建过滤指定成本账簿
    private Set<Long> acctIds = null;
    //控制大组是不是过滤不参与组序关系的账簿
    private boolean filterGroupAcct = false;

    /**
     * 构造方法，初始化sql
     */
    public CostDomainGroupHelper() {
        // Runs first because getInsertParams, isDiffDomain and the cost record queries all read
        // the fields it fills.
        initSqlAndFields();
    }

    /**
     * Removes the pair counts contributed by the given business bills, keyed by form id. Groups
     * whose count drops to zero or below are then queued for sorting.
     */
    public void deleteAndUpdateCostDomainGroupByBizBill(Map<String, Set<Long>> formId2BizbillidMap) {
       if (!isSort){
           return;
       }
        if (formId2BizbillidMap == null || formId2BizbillidMap.isEmpty()) {
            return;
        }
        // Null means no group record or cost record matched, so no counts change.
        DataSet groupInfoDS = getRelationDataSetByBiz(formId2BizbillidMap);
        if (groupInfoDS == null) {
            return;
        }
        // The keys are computed from the same rows as on insert, so the subtraction hits the group
        // rows that the earlier insert raised.
        Set<String> deleteGroupKeys = deleteCostDomaimGroup(groupInfoDS);
        delete4Sort(deleteGroupKeys);
    }

    /**
     * Counterpart of the delete above. It inserts any missing domains and groups for the given
     * business bills, adds their pair counts, and queues the new or previously zero-count groups
     * for sorting.
     */
    public void insertAndUpdateCostDomainGroupByBizBill(Map<String, Set<Long>> formId2BizbillidMap) {
        if (!isSort){
            return;
        }
        if (formId2BizbillidMap == null || formId2BizbillidMap.isEmpty()) {
            return;
        }
        DataSet groupInfoDS = getRelationDataSetByBiz(formId2BizbillidMap);
        if (groupInfoDS == null) {
            return;
        }
        // isRebuildAll false keeps the returned ids, so only groups that were inserted now or
        // already existed with count 0 get sorted.
        Set<Long> newGroupIds = createCostDomaimGroup(groupInfoDS, false);
        if (!newGroupIds.isEmpty()) {
            new AutoSortServic().sortByAsync(newGroupIds);
        }
    }

    /**
     * 按业务单据获取成本域加工后的信息
     *
     * @param formId2BizbillidMap
     * @return
     */
    private DataSet getRelationDataSetByBiz(Map<String, Set<Long>> formId2BizbillidMap) {
        // Builds the joined dataset first, then gathers every bill id across all form ids so
        // getS2TDataSet can keep pairs where either side belongs to one of them.
        DataSet groupRecord = getBizGroupJoinRecDs(formId2BizbillidMap);
        Set<Long> orginBizBillids = new HashSet<>(16);
        if (formId2BizbillidMap != null) {
            for (Map.Entry<String, Set<Long>> mapEntry : formId2BizbillidMap.entrySet()) {
                Set<Long> bizBillids = mapEntry.getValue();
                orginBizBillids.addAll(bizBillids);
            }
        }
        return getS2TDataSet(orginBizBillids, groupRecord, "bizbillid");
    }

    /**
     * 根据业务单据id获取账户组记录
     *
     * @param formId2BizbillidMap
     * @return
     */
    private DataSet getBizGroupJoinRecDs(Map<String, Set<Long>> formId2BizbillidMap) {

        DataSet bgRecordDS = getBizGroupDs(formId2BizbillidMap);
        DataSet groupRecord = null;
        // A single form id uses one cost record query. Several form ids, or none, use the chunked
        // query that splits the entry ids into inputs of at most BATCH_IN_SIZE.
        if (formId2BizbillidMap != null && formId2BizbillidMap.size() == 1) {
            groupRecord = getAccGroupJoinCostRecordDSNotUseCurrency(bgRecordDS);
        } else {
            groupRecord = getAccGroupJoinCostRecordDSUseCurrency(bgRecordDS);
        }

        return groupRecord;
    }

    private DataSet getBizGroupDs(Map<String, Set<Long>> formId2BizbillidMap) {
        DataSet bgRecordDS = null;
        // With bills given, records are read by bill id. Otherwise the builder is asked for all
        // records with a null account map, which is the path used by a full rebuild.
        if (formId2BizbillidMap != null && !formId2BizbillidMap.isEmpty()) {
            bgRecordDS = bizGroupRecordBuilder.getAllGroupRecordDataSetByBizBillIds(formId2BizbillidMap);
        } else {
            bgRecordDS = bizGroupRecordBuilder.getAllGroupRecordDataSetByCostAccount(null);

        }

        return bgRecordDS;
    }

    /**
     * Pairs source and target entries of the same group record. Type '0' rows become the source
     * side and type '1' rows the target side, joined inner on group id, with every field renamed
     * with an _s or _t suffix. For example, a group with two source rows and three target rows
     * yields six pairs. Pairs are then grouped on both sides' dimensions and counted, and the
     * result is returned ordered by earliest dates. A null input returns null.
     */
    private DataSet getS2TDataSet(Set<Long> orginBizBillids, DataSet groupRecord, String bizbillid) {
        if (groupRecord == null) {
            return null;
        }
        DataSet[] records = groupRecord.splitByFilter(new String[]{"type = '0'", "type = '1'"}, false);
        DataSet srcRecord = records[0];
        DataSet targetRecord = records[1];
        //主要的分组字段
        List<String> joinSortFields = new ArrayList<>(allDimFields);
        joinSortFields.add("calrange");
        joinSortFields.add("accounttype");
        joinSortFields.add("dividebasis");
        joinSortFields.add("caldimension");
        joinSortFields.add("bookdate");
        joinSortFields.add("auditdate");
        joinSortFields.add(bizbillid);

        //srcField result field
        List<String> groupFieldList = getGroupFields(joinSortFields);
        List<String> srcFieldList = changeFieldTail(joinSortFields, "_s");
        List<String> targetFieldList = changeFieldTail(joinSortFields, "_t");

        DataSet finalSet = srcRecord.join(targetRecord, JoinType.INNER)
                .on("id", "id")
                .select(srcFieldList.toArray(new String[srcFieldList.size()]), targetFieldList.toArray(new String[targetFieldList.size()]))
                .finish();
        // Rebuilds pass null bill ids, so they keep every pair. Incremental calls keep a pair when
        // either its source or its target bill is one of the given ones.
        if (orginBizBillids != null && !orginBizBillids.isEmpty()) {
            //只保留源或目标单据属于指定单据的记录
            finalSet = finalSet.where(new QFilter(bizbillid + "_s", "in", orginBizBillids)
                    .or(bizbillid + "_t", "in", orginBizBillids).toString());
        }

        //移除字段
        groupFieldList.remove("calbillid_s");
        groupFieldList.remove("calbillid_t");
        groupFieldList.remove("bizbillid_s");
        groupFieldList.remove("bizbillid_t");
        groupFieldList.remove("bookdate_s");
        groupFieldList.remove("bookdate_t");
        groupFieldList.remove("auditdate_s");
        groupFieldList.remove("auditdate_t");
        // count holds the number of merged pairs and is later added to the group row. The four
        // date minimums are kept only to order the rows.
        finalSet = finalSet.groupBy(groupFieldList.toArray(new String[groupFieldList.size()]))
                .count("count").min("bookdate_s").min("bookdate_t").min("auditdate_s").min("auditdate_t")
                .finish();
        //按时间升序
        finalSet = finalSet.orderBy(new String[]{"bookdate_s", "bookdate_t", "auditdate_s", "auditdate_t"});
        return finalSet;
    }

    /**
     * 生成单据关联成本域维度组
     *
     * @param calBillIds
     * @param calentryIds
     */
    public void insertAndUpdateCostDomainGroup(Set<Long> calBillIds, Set<Long> calentryIds) {
        if (!isSort){
            return;
        }
        DataSet groupInfoDS = getRelationDataSet(calBillIds, calentryIds);
        if (groupInfoDS == null) {
            return;
        }
        Set<Long> newGroupIds = createCostDomaimGroup(groupInfoDS, false);
        if (!newGroupIds.isEmpty()) {
            new AutoSortServic().sortByAsync(newGroupIds);
        }
    }

    /**
     * 删除单据关联成本域维度组
     *
     * @param calBillIds
     */
    public void deleteAndUpdateCostDomainGroup(Set<Long> calBillIds) {
        if (!isSort){
            return;
        }
        // Null entry ids means every entry of the given calculation bills is considered.
        DataSet groupInfoDS = getRelationDataSet(calBillIds, null);
        if (groupInfoDS == null) {
            return;
        }
        Set<String> deleteGroupKeys = deleteCostDomaimGroup(groupInfoDS);
        delete4Sort(deleteGroupKeys);
    }

    /**
     * Wipes and recomputes every domain and group inside a required transaction. A failure marks
     * that transaction for rollback and is rethrown. In this mode nothing is queued for sorting,
     * because createCostDomainGroup is called with isRebuildAll true.
     */
    public void rebuildCostDomainGroup() {
       if (!isSort){
           return;
       }
        log.info("重建成本域维度成组关系开始");
        try (TXHandle handle = TX.required()) {
            try (AlgoContext context = Algo.newContext()) {
                DataSet groupInfoDS = null;
                // groupInfoDS here still holds raw group record rows. The join with cost records
                // happens per batch or in the else branch.
                if (AcctGroupModelHelper.isBizGroupModel()) {
                    groupInfoDS = getBizGroupDs(null);
                } else {
                    groupInfoDS = getAcctGroupDs(null, null);
                }
                if (groupInfoDS == null) {
                    return;
                }
                // Runs only after the source query succeeded. It clears both tables in a new
                // transaction of its own, so it does not share the outer transaction.
                deleteAllCostDomainGroup();
                // A positive size splits the work into batches. Any other value processes
                // everything in one pass.
                Integer batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.REBUILD_DOMAIN_SIZE);
                if (batchSize > 0) {
                    //二次排序
                    groupInfoDS = groupInfoDS.orderBy(new String[]{"groupid"});
                    DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(groupInfoDS.getRowMeta());
                    int count = 0;
                    String beforeGroupId = null;
                    for (Row row : groupInfoDS) {
                        String curGroupId = row.getString("groupid");
                        boolean groupIdDiff = beforeGroupId != null && !beforeGroupId.equals(curGroupId);
                        // The size check only fires when the group id changes, so a batch can
                        // exceed batchSize. Example with batchSize 3 and rows A,A,B,B,C: at the
                        // second B the count reaches 3 but the group is unchanged, so the flush
                        // waits for C and sends A,A,B,B; C then forms its own batch.
                        if (groupIdDiff && count >= batchSize) {
                            createDomainByBatch(builder);
                            builder = Algo.create(getClass().getName()).createDataSetBuilder(groupInfoDS.getRowMeta());
                            count = 0;
                        }
                        count++;
                        builder.append(row);
                        beforeGroupId = curGroupId;
                    }
                    // Flushes the last partial batch. An empty dataset leaves count at 0 and
                    // nothing is written.
                    if (count > 0) {
                        createDomainByBatch(builder);
                    }

                } else {
                    groupInfoDS = getAccGroupJoinCostRecordDSUseCurrency(groupInfoDS);
                    groupInfoDS = getS2TDataSet(null, groupInfoDS, "bizbillid");
                    if (groupInfoDS != null) {
                        createCostDomaimGroup(groupInfoDS, true);
                    }
                }
            } catch(Throwable e){
                handle.markRollback();
                log.error("重建成本域维度成组关系异常", e);
                throw e;
            } finally{
                log.info("重建成本域维度成组关系结束");
            }

        }
    }

    /**
     * 按账簿重新构建 维度组
     *
     * @param acctIds
     */
    public void rebuildCostDomainGroupByAcctIds(Set<Long> acctIds) {
      if (!isSort) {
          return;
      }
        setAcctIds(acctIds);
        log.info("按账簿重建成本域维度成组关系开始==>{}", acctIds);
        // Stops when setAcctIds stored no set.
        if (!isRebuildByAcctId()) {
            return;
        }
        try (TXHandle handle = TX.required()) {
            try (AlgoContext context = Algo.newContext()) {
                DataSet groupInfoDS = null;
                if (AcctGroupModelHelper.isBizGroupModel()) {
                    // Every account maps to a null value in the map passed to the business-bill
                    // builder.
                    Map<Long, Set<Object>> costAcctIdMatIdsMap = new HashMap<>(16);
                    for (Long acctId : this.acctIds) {
                        costAcctIdMatIdsMap.put(acctId, null);
                    }
                    groupInfoDS = bizGroupRecordBuilder.getAllGroupRecordDataSetByCostAccount(costAcctIdMatIdsMap);
                } else {
                    // The account filter is not passed as an argument here: getAcctGroupDs adds it
                    // itself because acctIds is now set.
                    groupInfoDS = getAcctGroupDs(null, null);
                }
                if (groupInfoDS == null) {
                    return;
                }
                // Deletes only the groups whose source dimension belongs to these accounts and the
                // domains of these accounts, before the new ones are written.
                deleteAllCostDomainGroupByAccIds(this.acctIds);
                Integer batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.REBUILD_DOMAIN_SIZE);
                if (batchSize > 0) {
                    //二次排序
                    groupInfoDS = groupInfoDS.orderBy(new String[]{"groupid"});
                    DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(groupInfoDS.getRowMeta());
                    int count = 0;
                    String beforeGroupId = null;
                    for (Row row : groupInfoDS) {
                        String curGroupId = row.getString("groupid");
                        boolean groupIdDiff = beforeGroupId != null && !beforeGroupId.equals(curGroupId);
                        if (groupIdDiff && count >= batchSize) {
                            createDomainByBatch(builder);
                            builder = Algo.create(getClass().getName()).createDataSetBuilder(groupInfoDS.getRowMeta());
                            count = 0;
                        }
                        count++;
                        builder.append(row);
                        beforeGroupId = curGroupId;
                    }
                    if (count > 0) {
                        createDomainByBatch(builder);
                    }

                } else {
                    groupInfoDS = getAccGroupJoinCostRecordDSUseCurrency(groupInfoDS);
                    groupInfoDS = getS2TDataSet(null, groupInfoDS, "bizbillid");
                    if (groupInfoDS != null) {
                        createCostDomaimGroup(groupInfoDS, true);
                    }
                }
            } catch(Throwable e){
                handle.markRollback();
                log.error("重建成本域维度成组关系异常", e);
                throw e;
            } finally{
                log.info("重建成本域维度成组关系结束");
            }

        }
    }

    /**
     * True once setAcctIds has stored a set. It adds the account filter in getAcctGroupDs and
     * enables the account-scoped delete.
     */
    private boolean isRebuildByAcctId() {
        return acctIds != null;
    }

    /**
     * 分批构建维度组
     *
     * @param builder
     */
    private void createDomainByBatch(DataSetBuilder builder) {
        // Turns one batch of raw group record rows into the same pipeline as a single pass: join
        // to cost records, pair source with target, then write as a full rebuild, inside a trace
        // span.
        try (TraceSpan span = Tracer.create("CostDomainGroupHelper.createDomainByBatch", "createDomainByBatch")) {
            DataSet curGroupDs = builder.build();
            curGroupDs = getAccGroupJoinCostRecordDSUseCurrency(curGroupDs);
            curGroupDs = getS2TDataSet(null, curGroupDs, "bizbillid");
            if (curGroupDs != null) {
                createCostDomaimGroup(curGroupDs, true);
            }
        }
    }

    /***
     * 删除成本域与组关系的所有数据
     */
    private void deleteAllCostDomainGroup() {
        // Clears every domain and every group in a new transaction of its own.
        try (TXHandle h = TX.requiresNew()) {
            DB.execute(CommonUtils.getCalDBRouteKey(), "TRUNCATE TABLE T_CAL_COSTDOMAIN");
            DB.execute(CommonUtils.getCalDBRouteKey(), "TRUNCATE TABLE T_CAL_COSTDOMAINGROUP");
        }
    }

    /**
     * 删除指定成本账簿的维度组和成本域
     *
     * @param acctIds
     */
    private void deleteAllCostDomainGroupByAccIds(Set<Long> acctIds) {
        // Guard so the account-scoped delete never runs without an account set.
        if (!isRebuildByAcctId()) {
            return;
        }
        try (TXHandle h = TX.requiresNew()) {
            // Groups are matched through the cost account of their source dimension. Both deletes
            // use the DOMAIN_DELETE_SIZE parameter as batch size.
            QFilter groupDomainAcctFilter = new QFilter("sdimension.costaccount", "in", acctIds);
            int batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.DOMAIN_DELETE_SIZE);
            BatchExcuteHelper.batchDelete("cal_costdomaingroup", groupDomainAcctFilter, batchSize, true);
            QFilter domainAcctFilter = new QFilter("costaccount", "in", acctIds);
            BatchExcuteHelper.batchDelete("cal_costdomain", domainAcctFilter, batchSize, true);
        }
    }

    /**
     * Called after counts were subtracted. It reads back the ids of affected groups whose count is
     * now zero or less and passes them for asynchronous sorting. An empty key set skips the query.
     */
    private void delete4Sort(Set<String> deleteGroupKeys) {
        if (deleteGroupKeys.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("count", "<=", 0);
        filter.and("dimensionkey", "in", deleteGroupKeys);
        Set<Long> deleteGroupIds = new HashSet<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costdomaingroup", "id", filter.toArray(), null)) {
            for (Row row : ds) {
                deleteGroupIds.add(row.getLong("id"));
            }
        }
        if (!deleteGroupIds.isEmpty()) {
            new AutoSortServic().sortByAsync(deleteGroupIds);
        }
    }

    /**
     * 扣减成组关系计数，返回受影响的成组关系key
     *
     * @param groupInfoDS
     */
    private Set<String> deleteCostDomaimGroup(DataSet groupInfoDS) {
        // getInsertParams is reused only to derive the two dimension keys, so only slot 1 of each
        // array is read here.
        StringBuilder dimensionStr = new StringBuilder();
        List<Object[]> updateCostDomainGroupParams = new ArrayList<>(16);
        int size = 8 + dimensionFields.size();
        Set<String> deleteGroupKeys = new HashSet<>(16);
        for (Row row : groupInfoDS) {
            Object[] srcParams = getInsertParams(dimensionStr, size, row, "_s");
            Object[] destParams = getInsertParams(dimensionStr, size, row, "_t");
            String sKey = (String) srcParams[1];

            String tKey = (String) destParams[1];
            // Negated so the shared update subtracts. For example, a grouped pair count of 3
            // becomes FCOUNT + (-3).
            Long count = 0 - row.getLong("count");

            // Same key formula as on insert, the SHA-256 of source key followed by target key, so
            // the subtraction reaches the row the insert created.
            String gKey = getSHA256Base64Str(sKey + tKey);
            deleteGroupKeys.add(gKey);
            updateCostDomainGroupParams.add(new Object[]{count, gKey});
        }
        if (!updateCostDomainGroupParams.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCostDomainGroupSql, updateCostDomainGroupParams);
        }
        return deleteGroupKeys;
    }

    /**
     * 保存成本域与组关系
     *
     * @param groupInfoDS
     */
    private Set<Long> createCostDomaimGroup(DataSet groupInfoDS, boolean isRebuildAll) {
        StringBuilder dimensionStr = new StringBuilder();
        Map<String, Object[]> insertCostDomainParamMap = new HashMap<>(16);
        Map<String, Object[]> insertCostDomainGroupParamMap = new HashMap<>(16);
        List<Object[]> updateCostDomainGroupParams = new ArrayList<>(16);
        int size = 8 + dimensionFields.size();
        Set<Long> newGroupIds = new HashSet<>(16);
        Set<Long> allNewGroupIds = new HashSet<>(16);
        // Source of ids for new group rows. The id is only kept when the group really gets
        // inserted.
        IDGenerator idGenerator = new IDGenerator("t_cal_costdomaingroup");
        for (Row row : groupInfoDS) {
            Object[] srcParams = getInsertParams(dimensionStr, size, row, "_s");
            Object[] destParams = getInsertParams(dimensionStr, size, row, "_t");
            String sKey = (String) srcParams[1];

            String tKey = (String) destParams[1];

            //排除源目相同的数据
            if (sKey.equals(tKey)) {
                continue;
            }
            // Keyed by dimension key, so a domain seen in many rows is inserted once. A later row
            // with the same key replaces the earlier array, whose generated id is then not used.
            insertCostDomainParamMap.put(sKey, srcParams);
            insertCostDomainParamMap.put(tKey, destParams);
            Long count = row.getLong("count");
            // Group rows always store 0 for both periods. The row periods are only used by
            // isDiffDomain.
            Long speriodid = 0L;
            Long tperiodid = 0L;
            Long smaterialid = row.getLong("material_s");
            Long tmaterialid = row.getLong("material_t");
            // Both material values must be non-null, otherwise compareTo throws.
            boolean isSamaMaterial = smaterialid.compareTo(tmaterialid) == 0;
            boolean isDiffDomain = isDiffDomain(srcParams, destParams, row);


            String gKey = getSHA256Base64Str(sKey + tKey);
            // Only the first row of a key in this chunk creates a group array. Every row still
            // adds its own count update. Example: three rows with the same key and counts 2, 1 and
            // 4 insert one group with count 0, then three updates bring it to 7.
            if (!insertCostDomainGroupParamMap.containsKey(gKey)) {
                Long id = idGenerator.getId();
                newGroupIds.add(id);
                insertCostDomainGroupParamMap.put(gKey,
                        new Object[]
                                {
                                        id, gKey, sKey, tKey,
                                        0, 0, 0, 0, smaterialid,
                                        tmaterialid, speriodid, tperiodid,
                                        isSamaMaterial, isDiffDomain
                                }
                );
            }
            updateCostDomainGroupParams.add(new Object[]{count, gKey});
            // Flushes once the chunk holds 100000 distinct domain keys. newGroupIds is merged
            // after the save, because the save has already narrowed it.
            if (insertCostDomainParamMap.size() >= 100000) {
                saveCostDomainAndGroups(isRebuildAll, insertCostDomainParamMap, insertCostDomainGroupParamMap, updateCostDomainGroupParams, newGroupIds);
                allNewGroupIds.addAll(newGroupIds);
                insertCostDomainParamMap.clear();
                insertCostDomainGroupParamMap.clear();
                updateCostDomainGroupParams.clear();
                newGroupIds.clear();
            }

        }
        // Writes the remaining chunk. When every row was skipped, nothing is written and the
        // returned set is empty.
        if (!insertCostDomainParamMap.isEmpty()) {
            saveCostDomainAndGroups(isRebuildAll, insertCostDomainParamMap, insertCostDomainGroupParamMap, updateCostDomainGroupParams, newGroupIds);
            allNewGroupIds.addAll(newGroupIds);
        }
        return allNewGroupIds;
    }

    /**
     * A pair spans different domains when material, period, calculation range or calculation
     * dimension value string differ. It also does when both sides share a range that has no
     * entries and their divide basis value strings differ. Example: same material, period, range R
     * with no entries, same dimension values, divide values "A_" and "B_" gives true. For ranges
     * with entries both divide strings are "", so that last test cannot differ. Period values must
     * be non-null.
     */
    private boolean isDiffDomain(Object[] srcParams, Object[] destParams, Row row) {
        Long speriodid = row.getLong("period_s");
        Long tperiodid = row.getLong("period_t");

        Long smaterialid = row.getLong("material_s");
        Long tmaterialid = row.getLong("material_t");
        Long sCalRange = (Long) srcParams[2];
        Long tCalRange = (Long) destParams[2];

        String sdividebasisval = (String) srcParams[6];
        String tdividebasisval = (String) destParams[6];

        String scaldimensionval = (String) srcParams[7];
        String tcaldimensionval = (String) destParams[7];

        boolean isDiffDomain = smaterialid.compareTo(tmaterialid) != 0
                || speriodid.compareTo(tperiodid) != 0
                || sCalRange.compareTo(tCalRange) != 0
                || !scaldimensionval.equals(tcaldimensionval)
                || (sCalRange.compareTo(tCalRange) == 0
                && emptyEntryCalrange.contains(sCalRange)
                && !sdividebasisval.equals(tdividebasisval));
        return isDiffDomain;
    }

    /**
     * Order matters: domains are saved first so key2IdMap holds their ids, then the groups get
     * those ids, then the groups are saved, then the counts are added. Counts can only be added
     * once the group rows exist.
     */
    private void saveCostDomainAndGroups(boolean isRebuildAll, Map<String, Object[]> insertCostDomainParamMap, Map<String, Object[]> insertCostDomainGroupParamMap, List<Object[]> updateCostDomainGroupParams, Set<Long> newGroupIds) {
        Map<String, Long> key2IdMap = new HashMap<>(16);
        //保存成本域领域模型
        boolean success = insertToDB("cal_costdomain", insertCostDomainParamMap, insertCostDomainSql, key2IdMap, true, newGroupIds);
        if (!success) {
            insertToDB("cal_costdomain", insertCostDomainParamMap, insertCostDomainSql, key2IdMap, false, newGroupIds);
        }
        //需要获取id
        resolveInsertParams(key2IdMap, insertCostDomainGroupParamMap);
        // Cleared so that from here the map collects group key to group id instead of domain ids.
        key2IdMap.clear();
        //保存成本域组领域模型
        success = insertToDB("cal_costdomaingroup", insertCostDomainGroupParamMap, insertCostDomainGroupSql, key2IdMap, true, newGroupIds);
        if (!success) {
            success = insertToDB("cal_costdomaingroup", insertCostDomainGroupParamMap, insertCostDomainGroupSql, key2IdMap, false, newGroupIds);
        }
        //修改数量
        updateCostDomainGroupParams.sort(new Comparator<Object[]>() {
            @Override
            public int compare(Object[] o1, Object[] o2) {
                return ((String) o1[1]).compareTo((String) o2[1]);
            }
        });
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCostDomainGroupSql, updateCostDomainGroupParams);

        // A full rebuild returns nothing to sort. Otherwise only ids present in key2IdMap stay:
        // groups inserted now, plus existing groups that had count 0. Generated ids whose key
        // already existed in the table are dropped.
        if (isRebuildAll) {
            newGroupIds.clear();
        } else {
            //如果是非全量重建，只需排序新增的成组关系
            newGroupIds.retainAll(key2IdMap.values());
        }

    }

    /**
     * Fills slots 4 and 5 of each group array with the ids of its source and target domains,
     * looked up by the keys in slots 2 and 3. A key missing from the map leaves null.
     */
    private void resolveInsertParams(Map<String, Long> key2IdMap, Map<String, Object[]> insertCostDomainGroupParamMap) {
        for (Object[] value : insertCostDomainGroupParamMap.values()) {
            value[4] = key2IdMap.get(value[2]);
            value[5] = key2IdMap.get(value[3]);
        }
    }

    /**
     * 批量插入数据库
     *
     * @param calEntity
     * @param insertParamMap 参数map
     * @param insertSql      sql
     * @param key2IdMap      获取objectId
     * @param isFirst
     * @param newGroupIds
     */
    private boolean insertToDB(String calEntity, Map<String, Object[]> insertParamMap, String insertSql, Map<String, Long> key2IdMap, boolean isFirst, Set<Long> newGroupIds) {
        String selects = "";
        if ("cal_costdomaingroup".equals(calEntity)) {
            selects = ",count";
        }
        QFilter filter = new QFilter("dimensionkey", "in", insertParamMap.keySet());
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), calEntity, "id,dimensionkey" + selects, filter.toArray(), null)) {
            for (Row row : ds) {
                Long id = row.getLong("id");
                String key = row.getString("dimensionkey");
                insertParamMap.remove(key);
                key2IdMap.put(key, id);
                //需排序的成组关系
                if ("cal_costdomaingroup".equals(calEntity)) {
                    Long count = row.getLong("count");
                    if (count.compareTo(0L) == 0) {
                        newGroupIds.add(id);
                    }
                }
            }
        }

        // Everything already existed, so nothing is inserted and the call counts as a success.
        if (insertParamMap.isEmpty()) {
            return true;
        }

        // The batch insert runs in a new transaction of its own.
        try (TXHandle h = TX.requiresNew()) {
            List<Object[]> params = new ArrayList<>(16);
            for (Object[] value : insertParamMap.values()) {
                params.add(value);
            }
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), insertSql, params);

        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);

            log.error("保存成本域维度报错:", exceptionStackTraceMessage);
            // A duplicate is recognised by searching the stack trace text for either marker. On
            // the first attempt the method returns false so the caller retries; on the second it
            // throws a business error. Any other exception is rethrown unchanged.
            if (exceptionStackTraceMessage.contains("SQLIntegrityConstraintViolationException")
                    || exceptionStackTraceMessage.contains("duplicate key")) {
                if (isFirst) {
                    return false;
                } else {
                    String msg = ResManager.loadKDString("保存成本域维度报错，请重试。", "CostDomainGroupHelper_0", "fi-cal-business", new Object[0]);
                    throw new KDBizException(msg);
                }
            } else {
                throw e;
            }
        }

        // Reached only after a successful insert. Keys map to the ids generated before the insert,
        // from slot 1 and slot 0 of each array.
        for (Object[] value : insertParamMap.values()) {
            key2IdMap.put((String) value[1], (Long) value[0]);
        }

        return true;
    }

    /**
     * 获取插入数据库的参数
     *
     * @param dimensionStr 存放维度值字符串，公用一个，覆盖性使用
     * @param size         参数长度
     * @param row          数据row
     * @return
     */
    private Object[] getInsertParams(StringBuilder dimensionStr, int size, Row row, String tailMark) {
        Object[] params = new Object[size];
        String dividebasis = row.getString("dividebasis" + tailMark);
        String caldimension = row.getString("caldimension" + tailMark);

        dividebasis = trimComma(dividebasis);
        caldimension = trimComma(caldimension);

        Long calrange = row.getLong("calrange" + tailMark);
        //是否是可以没有分录的核算范围字段
        boolean isEmptyCalrange = emptyEntryCalrange.contains(calrange);
        params[2] = calrange;
        params[3] = dividebasis;
        params[4] = caldimension;

        params[5] = row.get("accounttype" + tailMark);

        if (isEmptyCalrange) {
            getDimensionValueStr(dimensionStr, row, dividebasis, tailMark);
            params[6] = dimensionStr.toString();
        } else {
            params[6] = "";
        }
        getDimensionValueStr(dimensionStr, row, caldimension, tailMark);
        params[7] = dimensionStr.toString();

        // The key is computed only from the five values set here, so two rows that agree on these
        // produce the same domain key even if their other columns differ.
        costDomainKeyHelper.setCalDimensionValue((String) params[7]);
        costDomainKeyHelper.setCalrange(calrange);
        costDomainKeyHelper.setCostaccount(row.getLong("costaccount" + tailMark));
        costDomainKeyHelper.setDivideBasisValue((String) params[6]);
        costDomainKeyHelper.setMaterial(row.getLong("material" + tailMark));

        //id
        params[0] = DB.genLongId("t_cal_costdomain");
        //dimensionkey
        params[1] = costDomainKeyHelper.getCostDomainDimsionKey();
        // A dimension takes the row value when it is always part of a domain, appears in the
        // divide basis list of a range without entries, appears in the calculation dimension list,
        // or is calorg. Otherwise it takes the default. The list checks are substring tests on the
        // comma-separated text.
        int index = 8;
        for (String dimField : allDimFields) {
            if (costDomainList.contains(dimField)
                    || (isEmptyCalrange && dividebasis.contains(dimField))
                    || caldimension.contains(dimField)
                    || "calorg".equals(dimField)
                    ) {
                params[index++] = row.get(dimField + tailMark);
            } else {
                params[index++] = defValueMap.get(dimField);
            }
        }
        return params;
    }

    /**
     * Clears the shared buffer, then for each non-empty field name in the comma list appends the
     * suffixed row value and an underscore, writing "#" for a null or empty value. Example:
     * "lot,project" with lot L1 and an empty project gives "L1_#_". An empty list leaves "".
     */
    private void getDimensionValueStr(StringBuilder dimensionStr, Row row, String dividebasis, String tailMark) {
        dimensionStr.delete(0, dimensionStr.length());
        for (String dim : dividebasis.split(",")) {
            if (StringUtils.isEmpty(dim)) {
                continue;
            }
            Object value = row.get(dim + tailMark);
            if (value == null || "".equals(value)) {
                value = "#";
            }
            dimensionStr.append(value);
            dimensionStr.append("_");
        }
    }

    /**
     * Null becomes "", and at most one comma is removed from each end. For example ",a,b," becomes
     * "a,b".
     */
    private String trimComma(String dividebasis) {
        if (dividebasis == null) {
            return "";
        }

        if (dividebasis.startsWith(",")) {
            dividebasis = dividebasis.substring(1);
        }

        if (dividebasis.endsWith(",")) {
            dividebasis = dividebasis.substring(0, dividebasis.length() - 1);
        }
        return dividebasis;
    }

    /**
     * 初始化sql
     */
    private void initSqlAndFields() {


        String divideFieldsStr = CommonSettingHelper.getDivideBasisStr();
        String caldimensionFieldsStr = CommonSettingHelper.getCalDimensionStr();
        // The two configured lists are joined with a comma and split into field names. The three
        // fields added after them are always present, so later loops never see an empty list.
        allDimFields.addAll(Arrays.asList((divideFieldsStr + "," + caldimensionFieldsStr).split(",")));
        allDimFields.add("costaccount");
        allDimFields.add("period");
        allDimFields.add("material");

        // Sorting fixes one order shared by the SQL columns, dimensionFields and the parameter
        // slots from index 8.
        allDimFields.sort(Comparator.naturalOrder());


        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costdomain");
        Map<String, IDataEntityProperty> allFieldPropertys = entityType.getAllFields();

        StringBuilder insertSqlBuilder = new StringBuilder();
        insertSqlBuilder.append("INSERT INTO t_cal_costdomain (fid,fdimensionkey");

        for (String dimField : allDimFields) {
            IDataEntityProperty dbField = allFieldPropertys.get(dimField);
            // Every dimension field must also exist on the cost domain entity, otherwise the
            // constructor throws a business error.
            if (dbField == null) {
                String msg = ResManager.loadKDString("如果使用二开字段作为划分依据或者核算维度，请进入“开发平台>财务云>存货核算>出库核算>成本域维度”，按要求添加相应字段。", "CostDomainGroupHelper_1", "fi-cal-business", new Object[0]);
                throw new KDBizException(msg);
            }

            dimensionFields.add(dbField.getAlias());
            // Chooses a default from the property kind. A field matching none of these branches
            // gets no entry, so its default is read as null.
            if (dbField instanceof BasedataProp) {
                defValueMap.put(dbField.getName(), 0L);
            } else if (dbField instanceof TextProp) {
                defValueMap.put(dbField.getName(), "");
            } else if (dbField instanceof TimeProp) {
                defValueMap.put(dbField.getName(), null);
            } else if (dbField instanceof FieldProp) {
                defValueMap.put(dbField.getName(), ((FieldProp) dbField).getDefValue());
            } else if (dbField instanceof ComboProp) {
                defValueMap.put(dbField.getName(), "");
            }
        }
        // Columns are fid, fdimensionkey, the six DBAlias columns, then the dimension columns.
        insertSqlBuilder.append(",");
        insertSqlBuilder.append(String.join(",", DBAlias));
        insertSqlBuilder.append(",");
        insertSqlBuilder.append(String.join(",", dimensionFields));
        insertSqlBuilder.append(")VALUES(");

        // 8 + n placeholders, matching the array size used in getInsertParams.
        String[] questionMarks = new String[8 + dimensionFields.size()];
        Arrays.fill(questionMarks, "?");
        insertSqlBuilder.append(String.join(",", questionMarks));
        insertSqlBuilder.append(")");

        insertCostDomainSql = insertSqlBuilder.toString();

        // Collects enabled calculation ranges with status C whose entry collection is null or
        // empty. When none are found the set stays empty, so no domain gets a divide basis value
        // string.
        emptyEntryCalrange = new HashSet<>(16);
        QFilter calrangeFilter = new QFilter("enable", "=", true);
        calrangeFilter.and("status", "=", "C");
        Map<Object, DynamicObject> calranges = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange",
                calrangeFilter.toArray());
        if (calranges == null || calranges.isEmpty()) {
            return;
        }
        for (DynamicObject calrange : calranges.values()) {
            DynamicObjectCollection entry = calrange.getDynamicObjectCollection("entry");
            if (entry == null || entry.isEmpty()) {
                emptyEntryCalrange.add(calrange.getLong("id"));
            }
        }
        costDomainList.sort(Comparator.naturalOrder());
    }

    /**
     * 通过单据和分录获取参数
     *
     * @param calBillIds
     * @param calentryIds
     */
    private DataSet getRelationDataSet(Set<Long> calBillIds, Set<Long> calentryIds) {
        // The chunked path is chosen when calBillIds is null or reaches BATCH_IN_SIZE. Pairs are
        // filtered and grouped on the calculation bill id.
        DataSet groupRecord = getAcctGroupJoinRecDs(calBillIds, calentryIds);
        return getS2TDataSet(calBillIds, groupRecord, "calbillid");
    }

    /**
     * 获取账户组记录
     *
     * @param calBillIds
     * @param calentryIds
     * @return
     */
    private DataSet getAcctGroupJoinRecDs(Set<Long> calBillIds, Set<Long> calentryIds) {

        DataSet groupRecord;
        // Example: 1200 bill ids take the single-query path, while a null set takes the chunked
        // path.
        if (calBillIds != null && calBillIds.size() < BATCH_IN_SIZE) {
            groupRecord = createDataSetNotUseCurrency(calBillIds, calentryIds);
        } else {
            groupRecord = createDataSetUseCurrency(calBillIds, calentryIds);
        }

        return groupRecord;
    }

    /**
     * 一次性查询组记录并关联成本记录
     *
     * @param calBillIds
     * @param calentryIds
     * @return
     */
    private DataSet createDataSetNotUseCurrency(Set<Long> calBillIds, Set<Long> calentryIds) {
        QFilter defFilter = new QFilter("entryentity.isbeforeperiod", "=", false);
        if (calBillIds != null && !calBillIds.isEmpty()) {
            defFilter.and("entryentity.calbillid", "in", calBillIds);
        }
        if (calentryIds != null && !calentryIds.isEmpty()) {
            defFilter.and("entryentity.calentryid", "in", calentryIds);
        }
        //排除不参与组序关系的成本账簿
        new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("entryentity.costaccount", defFilter, filterGroupAcct);
        DataSet groupRecord = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_account_grouprecord"
                , "id,costaccounttype,costaccounttype.isingroup,entryentity.costaccount", defFilter.toArray(), null);
        Set<Long> groupRecordIds = new HashSet<>(16);
        //按序的核算账簿
        Set<Long> costAccountids = new HashSet<>(4);
        //按组的核算账簿类型
        Set<Long> inGroupCostAccountTypes = new HashSet<>(4);
        for (Row row : groupRecord) {
            groupRecordIds.add(row.getLong("id"));
            if (row.getBoolean("costaccounttype.isingroup")) {
                inGroupCostAccountTypes.add(row.getLong("costaccounttype"));
            } else {
                costAccountids.add(row.getLong("entryentity.costaccount"));
            }

        }
        if (groupRecordIds.isEmpty()) {
            return null;
        }
        //根据id加载分录
        QFilter newfilter = new QFilter("id", "in", groupRecordIds);
        groupRecord = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_account_grouprecord",
                "id as groupid,entryentity.bookdate as bookdate,entryentity.type as type,entryentity.calentryid as calentryid,entryentity.costrecordentryid as costrecordentryid," +
                        "entryentity.costaccount as costaccount,entryentity.period as period,entryentity.isbeforeperiod as isbeforeperiod",
                newfilter.toArray(), null);

        // When the parameter is false, only entries in each account's current period are kept,
        // through an inner join on account and period.
        if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.NEED_AFTER_GROUP)) {
            //过滤非当前期间
            DataSet costAccountPeriodDS = getCostAccountPeriodDS(inGroupCostAccountTypes, costAccountids);
            groupRecord = groupRecord.join(costAccountPeriodDS, JoinType.INNER)
                    .on("costaccount", "costaccount")
                    .on("period", "period")
                    .select(groupRecord.getRowMeta().getFieldNames(), null)
                    .finish();
        }

        groupRecord = getAccGroupJoinCostRecordDSNotUseCurrency(groupRecord);
        return groupRecord;
    }

    /**
     * Adds every enabled cost account of the in-group book types to costAccountids, changing the
     * caller's set, and then returns one row per account and its current period.
     */
    private DataSet getCostAccountPeriodDS(Set<Long> inGroupCostAccountTypes, Set<Long> costAccountids) {
        if (!inGroupCostAccountTypes.isEmpty()) {
            //找出  成本账簿
            QFilter filter = new QFilter("booktype", "in", inGroupCostAccountTypes);
            filter.and("enable", "=", "1");
            try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bd_costaccount", "id", filter.toArray(), null)) {
                for (Row row : ds) {
                    costAccountids.add(row.getLong("id"));
                }
            }
        }

        Map<Long, Set<Long>> currentPeriod2EnableCostAccountMap = PeriodHelper.getCurrentPeriod2EnableCostAccountMap(costAccountids);
        DataSet ds = getResolveCostAccountCurPeriodDS(currentPeriod2EnableCostAccountMap);
        return ds;
    }

    /**
     * Turns a map of period to account ids into an in-memory dataset with one row per account and
     * period pair.
     */
    private DataSet getResolveCostAccountCurPeriodDS(Map<Long, Set<Long>> currentPeriod2EnableCostAccountMap) {
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("costaccount", DataType.LongType),
                new Field("period", DataType.LongType)
        });
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);
        for (Map.Entry<Long, Set<Long>> entry :
                currentPeriod2EnableCostAccountMap.entrySet()) {
            Long period = entry.getKey();
            Set<Long> costAccountids = entry.getValue();
            for (Long costAccountid : costAccountids) {
                builder.append(new Object[]{costAccountid, period});
            }
        }
        return builder.build();
    }

    /**
     * 构建账户组和计算单据关联数据
     *
     * @param groupRecord
     * @return
     */
    private DataSet getAccGroupJoinCostRecordDSNotUseCurrency(DataSet groupRecord) {
        Set<Long> crEntryIds = new HashSet<>(16);
        Set<Long> costAccountIds = new HashSet<>(16);
        Date maxDate = null;
        Date minDate = null;
        //copy
        DataSet groupRecordCopy = groupRecord.copy();
        for (Row row : groupRecordCopy) {
            boolean isbeforeperiod = row.getBoolean("isbeforeperiod");
            if (isbeforeperiod) {
                continue;
            }
            Date bookdate = row.getDate("bookdate");
            costAccountIds.add(row.getLong("costaccount"));
            crEntryIds.add(row.getLong("costrecordentryid"));
            //无记账日期的记录不参与日期范围计算
            if (bookdate == null) {
                continue;
            }
            if (maxDate == null || maxDate.before(bookdate)) {
                maxDate = bookdate;
            }
            if (minDate == null || minDate.after(bookdate)) {
                minDate = bookdate;
            }
        }

        QFilter costRecordFilter = new QFilter("entry.id", "in", crEntryIds);
        costRecordFilter.and("costaccount", "in", costAccountIds);
        costRecordFilter.and("bookdate", ">=", minDate);
        costRecordFilter.and("bookdate", "<=", maxDate);
        costRecordFilter.and("billstatus", "=", "C");
        new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("costaccount", costRecordFilter, filterGroupAcct);
        DataSet costRecordSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord_subentity",
                "calbillid,bizbillid,entry.id as entryid,entry.calrange as calrange,entry.accounttype as accounttype," +
                        "entry.caldimension.caldimension as caldimension,costaccount.dividebasis.dividebasis as dividebasis,bookdate,auditdate," + getCostRecordQueryStr(),
                costRecordFilter.toArray(),
                null);
        // Renames groupid to id because getS2TDataSet joins source and target rows on id.
        groupRecord = groupRecord.join(costRecordSet, JoinType.INNER).on("costrecordentryid", "entryid")
                .select(new String[]{"groupid id", "type"}, costRecordSet.getRowMeta().getFieldNames())
                .finish();
        return groupRecord;

    }

    /**
     * 分批查询组记录并关联成本记录
     *
     * @param calBillIds
     * @param calentryIds
     * @return
     */
    private DataSet createDataSetUseCurrency(Set<Long> calBillIds, Set<Long> calentryIds) {
        DataSet groupRecord = getAcctGroupDs(calBillIds, calentryIds);
        if (groupRecord == null) {
            return null;
        }

        groupRecord = getAccGroupJoinCostRecordDSUseCurrency(groupRecord);
        return groupRecord;
    }

    /**
     * Reads raw group record entries in chunks. When only current periods are wanted, the id query
     * is split per period over that period's accounts. Entries are then reloaded by at most
     * BATCH_IN_SIZE ids per input, ordered by account and period, and filtered again to current
     * periods. It returns null when no record matches.
     */
    private DataSet getAcctGroupDs(Set<Long> calBillIds, Set<Long> calentryIds) {
        QFilter defFilter = new QFilter("entryentity.isbeforeperiod", "=", false);
        if (calBillIds != null && !calBillIds.isEmpty()) {
            defFilter.and("entryentity.calbillid", "in", calBillIds);
        }
        if (calentryIds != null && !calentryIds.isEmpty()) {
            defFilter.and("entryentity.calentryid", "in", calentryIds);
        }
        if (isRebuildByAcctId()) {
            defFilter.and("entryentity.costaccount", "in", acctIds);
        }
        new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("entryentity.costaccount", defFilter, filterGroupAcct);
        List<Input> inputs = new ArrayList<>(4);
        Map<Long, Set<Long>> period2CostAccountMap = Collections.emptyMap();
        //是否需要全量
        Boolean needAfterGroup = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.NEED_AFTER_GROUP);
        if (!needAfterGroup) {
            period2CostAccountMap = PeriodHelper.getCurrentPeriod2EnableCostAccountMap(null);
            for (Map.Entry<Long, Set<Long>> entry :
                    period2CostAccountMap.entrySet()) {
                Long period = entry.getKey();
                Set<Long> costAccountids = entry.getValue();
                QFilter filter = new QFilter("entryentity.costaccount", "in", costAccountids);
                filter.and("entryentity.period", "=", period);
                filter.and(defFilter);
                OrmInput input = new OrmInput(getClass().getName(), "cal_account_grouprecord", "id", filter.toArray());
                inputs.add(input);
            }
        }
        DataSet groupRecord = null;
        // The inputs are empty when all periods are wanted or no current period was found, and
        // then a single query without period filters is used.
        if (inputs.isEmpty()) {
            groupRecord = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_account_grouprecord", "id", defFilter.toArray(), null);
        } else {
            groupRecord = Algo.create(getClass().getName()).createDataSet(inputs.toArray(new Input[]{}));
        }
        Set<Long> groupRecordIds = new HashSet<>(16);
        List<Input> partList = new ArrayList<>(16);
        for (Row row : groupRecord) {
            groupRecordIds.add(row.getLong("id"));
            // Example: 1,200,000 record ids give entry inputs of 500,000, 500,000 and 200,000 ids.
            if (groupRecordIds.size() >= BATCH_IN_SIZE) {
                //根据id加载分录
                QFilter newfilter = new QFilter("id", "in", groupRecordIds);
                Input input = new OrmInput(getClass().getName(), "cal_account_grouprecord",
                        "id as groupid,entryentity.bookdate as bookdate,entryentity.type as type,entryentity.calentryid as calentryid,entryentity.costrecordentryid as costrecordentryid," +
                                "entryentity.costaccount as costaccount,entryentity.period as period,entryentity.isbeforeperiod as isbeforeperiod",
                        newfilter.toArray());
                partList.add(input);
                groupRecordIds = new HashSet<>(BATCH_IN_SIZE);
            }
        }

        if (!groupRecordIds.isEmpty()) {
            //根据id加载分录
            QFilter newfilter = new QFilter("id", "in", groupRecordIds);
            Input input = new OrmInput(getClass().getName(), "cal_account_grouprecord",
                    "id as groupid,entryentity.bookdate as bookdate,entryentity.type as type,entryentity.calentryid as calentryid,entryentity.costrecordentryid as costrecordentryid," +
                            "entryentity.costaccount as costaccount,entryentity.period as period,entryentity.isbeforeperiod as isbeforeperiod",
                    newfilter.toArray());
            partList.add(input);
        }
        if (partList.isEmpty()) {
            return null;
        }
        groupRecord = Algo.create(getClass().getName()).createDataSet(partList.toArray(new Input[partList.size()]))
                .orderBy(new String[]{"costaccount", "period"});
        // Reloading by id returns every entry of a record, so the current-period join is applied
        // again here.
        if (!needAfterGroup) {
            //只保留账簿当前期间的分录
            DataSet costAccountPeriodDS = getResolveCostAccountCurPeriodDS(period2CostAccountMap);
            groupRecord = groupRecord.join(costAccountPeriodDS, JoinType.INNER)
                    .on("costaccount", "costaccount")
                    .on("period", "period")
                    .select(groupRecord.getRowMeta().getFieldNames(), null)
                    .finish();
        }
        return groupRecord;
    }

    /**
     * 根据组记录分录id关联业务分录获取数据集
     *
     * @param groupRecord
     * @return
     */
    private DataSet getAccGroupJoinCostRecordDSUseCurrency(DataSet groupRecord) {
        Set<Long> crEntryIds = new HashSet<>(16);
        Set<Long> costAccountIds = new HashSet<>(16);
        Date maxDate = null;
        Date minDate = null;
        Long prePeriodId = null;
        //copy
        DataSet groupRecordCopy = groupRecord.copy();
        List<Input> crPartList = new ArrayList<>(16);
        for (Row row : groupRecordCopy) {
            boolean isbeforeperiod = row.getBoolean("isbeforeperiod");
            if (isbeforeperiod) {
                continue;
            }
            Date bookdate = row.getDate("bookdate");
            Long curPeriodId = row.getLong("period");
            //跳过无记账日期的记录
            if (bookdate == null) {
                continue;
            }
            if (prePeriodId != null && prePeriodId.compareTo(curPeriodId) != 0) {
                addInputs(crEntryIds, costAccountIds, maxDate, minDate, crPartList);

                crEntryIds = new HashSet<>(BATCH_IN_SIZE);
                costAccountIds = new HashSet<>(16);
                maxDate = null;
                minDate = null;
                prePeriodId = curPeriodId;
            }
            costAccountIds.add(row.getLong("costaccount"));
            crEntryIds.add(row.getLong("costrecordentryid"));

            if (maxDate == null || maxDate.before(bookdate)) {
                maxDate = bookdate;
            }
            if (minDate == null || minDate.after(bookdate)) {
                minDate = bookdate;
            }
            // Starts a new chunk with a fresh id set, account set and date range once the current
            // chunk is full.
            if (crEntryIds.size() >= BATCH_IN_SIZE) {
                addInputs(crEntryIds, costAccountIds, maxDate, minDate, crPartList);
                crEntryIds = new HashSet<>(BATCH_IN_SIZE);
                costAccountIds = new HashSet<>(16);
                maxDate = null;
                minDate = null;
            }
        }
        if (!crEntryIds.isEmpty()) {
            addInputs(crEntryIds, costAccountIds, maxDate, minDate, crPartList);
        }
        if (crPartList.isEmpty()) {
            return null;
        }

        DataSet costRecordSet = Algo.create(getClass().getName()).createDataSet(crPartList.toArray(new Input[crPartList.size()]));
        groupRecord = groupRecord.join(costRecordSet, JoinType.INNER).on("costrecordentryid", "entryid")
                .select(new String[]{"groupid id", "type"}, costRecordSet.getRowMeta().getFieldNames())
                .finish();
        return groupRecord;
    }

    /**
     * Adds one query input for a chunk, limited to its entry ids, its accounts, its book date
     * range and audited cost records.
     */
    private void addInputs(Set<Long> crEntryIds, Set<Long> costAccountIds, Date maxDate, Date minDate, List<Input> crPartList) {
        QFilter costRecordFilter = new QFilter("entry.id", "in", crEntryIds);
        costRecordFilter.and("costaccount", "in", costAccountIds);
        costRecordFilter.and("bookdate", ">=", minDate);
        costRecordFilter.and("bookdate", "<=", maxDate);
        new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("costaccount", costRecordFilter, filterGroupAcct);

        costRecordFilter.and("billstatus", "=", "C");
        Input input = new OrmInput(getClass().getName(), "cal_costrecord_subentity",
                "calbillid,bizbillid,entry.id as entryid,entry.calrange as calrange,entry.accounttype as accounttype," +
                        "entry.caldimension.caldimension as caldimension,costaccount.dividebasis.dividebasis as dividebasis,bookdate,auditdate," + getCostRecordQueryStr(),
                costRecordFilter.toArray());
        crPartList.add(input);
    }

    /**
     * 获取分组字段
     *
     * @param joinSortFields
     * @return
     */
    private List<String> getGroupFields(List<String> joinSortFields) {
        List<String> fieldList = new ArrayList<>(16);
        for (String field : joinSortFields) {
            fieldList.add(field + "_s");
            fieldList.add(field + "_t");
        }
        return fieldList;
    }

    /**
     * 获取成本记录query-sql拼接
     *
     * @return
     */
    private String getCostRecordQueryStr() {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        StringBuilder sb = new StringBuilder();
        for (String field : allDimFields) {
            IDataEntityProperty property = entityType.findProperty(field);
            if (property == null) {
                String msg = String.format(ResManager.loadKDString("实体【%1$s】不存在属性%2$s", "AutoSortHelper_2", "fi-cal-business", new Object[0]),
                        entityType.getName(),
                        field);
                throw new KDBizException(msg);
            }
            IDataEntityType parentProp = property.getParent();
            boolean isEntryProp = parentProp instanceof EntryType;
            if (isEntryProp) {
                sb.append(parentProp.getName());
                sb.append('.');
            }
            sb.append(field);
            if (isEntryProp) {
                sb.append(" as ");
                sb.append(field);
            }
            sb.append(',');
        }
        // Removes the trailing comma. The list is never empty because allDimFields always has
        // three fields.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * 为字段添加带后缀的别名
     *
     * @param joinSortFields
     * @param tail
     * @return
     */
    private List<String> changeFieldTail(List<String> joinSortFields, String tail) {
        List<String> fieldList = new ArrayList<>(joinSortFields.size());
        for (String field : joinSortFields) {
            fieldList.add(field + " as " + field + tail);
        }
        return fieldList;
    }

    /**
     * 使用SHA-256哈希算法生成字符串
     *
     * @param message
     * @return
     */
    private static String getSHA256Base64Str(String message) {
        // 使用SHA-256哈希算法创建MessageDigest实例
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(message.getBytes(StandardCharsets.UTF_8));
            byte[] computation = digest.digest();
            return Base64.getEncoder().encodeToString(computation);
        } catch (NoSuchAlgorithmException e) {
            // Thrown only if the runtime lacks SHA-256, with the digest message and the input text
            // in the error.
            throw new KDBizException(String.format("getSHA256Base64Str:[%s] args:[%s]", e.getMessage(), message));
        }

    }

    /**
     * 按账簿重建成本域
     *
     * @param acctIds
     */
    public void setAcctIds(Set<Long> acctIds) {
        Map<Long, String> associationCostAccountNameMap = AccountingSysHelper.getAssociationCostAccountNameMap(acctIds);
        //只保留关联的成本账簿
        acctIds = associationCostAccountNameMap.keySet();
        this.acctIds = acctIds;
    }

    public Set<Long> getAcctIds() {
        return acctIds;
    }

    /**
     * 控制大组是不是过滤不参与组序关系的账簿
     *
     * @param filterGroupAcct
     */
    public void setFilterGroupAcct(boolean filterGroupAcct) {
        this.filterGroupAcct = filterGroupAcct;
        bizGroupRecordBuilder.setFilterGroupAcct(filterGroupAcct);
    }
}
