/*
 * Puts inventory cost bill entries into the real-time buffer pool table t_cal_bufferpool and then
 * marks the entries and their bills as queued. The bill constructor flattens bills into rows (bill
 * id, entry id, material, dates, queue type), keeping only entries whose account type is
 * MOVE_ADD_AVERAGE, FIN_FOUT or STANDARDCOST. The collection constructor takes rows that already
 * have that shape. insertIntoPool runs its steps in a fixed order: it gathers the minimum audit
 * date and the business bill ids, finds the business bills touched by material conversion, and
 * inserts the rows not already pooled for the same entity, entry and action. Last, it updates the
 * entry status and then the head status, using the ids that the insert step collected. Head status
 * is written at once for cost records outside material write-off; in every other case it waits
 * until the surrounding transaction commits.
 */
package kd.fi.cal.business.calculate.out;

import com.google.common.collect.Lists;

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
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.util.CommonUtils;

public class IntimeBufferPoolHandle {

    /**
     * Only nonzero bizbillid values reach this set, so it stays empty for rows built by
     * resolveBills, which always write 0.
     */
    private Set<Long> bizBillIds = new HashSet<>(16); // 当前加入到队列中的单据的业务单据ID
    /**
     * Null until initMinAuditDateAndBizBillIds runs; it then serves as the lower bound on
     * updatetime when group bill records are loaded.
     */
    private Date minAuditDate = null;     // 同一批单据的最小审核日期
    private DynamicObjectCollection intimeCostRecordCol; // 指实时的处理对象
    private String entity;    // 单据的标识
    private String actionName; // 操作的类型

    /**
     * Filled only by insert2DB, and only with rows that were actually inserted; the status updates
     * and getNoInPoolBillEntryIdMap read it.
     */
    private Set<Long> billids = new HashSet<>(16); // 主表ID集合
    /**
     * Entry ids of the inserted rows, in insert order; updateEntryStatus updates every id in this
     * list.
     */
    private List<Object> entryIdList = new ArrayList<>(16); // 分录ID集合

    /**
     * Copied unchanged into the fisdeletebill column of each inserted row.
     */
    private boolean isDeleteBill = false;
    /**
     * Upper limit on ids in one UPDATE IN list; for example, 25000 ids run as three statements of
     * 10000, 10000 and 5000.
     */
    private static final int BATCH_SIZE = 10000;
    /**
     * Every bill id from resolveBills mapped to all of its entry ids, including entries dropped by
     * the account type check; it stays empty when the collection constructor is used.
     */
    private final Map<Long, Set<Long>> allBillIdEntryIdMap = new HashMap<>(16);

    /**
     * Returns the live set, which is filled during insertIntoPool.
     */
    public Set<Long> getBufferPoolBizBillids() {
        return bizBillIds;
    }

    /**
     * entity must be assigned before resolveBills runs, because cost adjustment entries take their
     * dates and queue type from the entry only when entity matches.
     */
    public IntimeBufferPoolHandle(DynamicObject[] bills, String entity, String actionName, boolean isDeleteBill) {
        this.entity = entity;
        this.actionName = actionName;
        this.intimeCostRecordCol = resolveBills(bills);
        this.isDeleteBill = isDeleteBill;
    }

    private DynamicObjectCollection resolveBills(DynamicObject[] bills) {
        // The field order here must match the order of the values appended below, since rows are
        // positional.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("id", DateType.LongType), new Field("bizbillid", DateType.LongType),
                new Field("entryid", DateType.LongType), new Field("material", DateType.LongType),
                new Field("bizbillentryid", DateType.LongType), new Field("bookdate", DateType.DateType),
                new Field("auditdate", DateType.DateType), new Field("queuetype", DateType.StringType)});
        DataSetBuilder collBuilder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);

        for (DynamicObject bill : bills) {
            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entryentity) {
                // Recorded before the account type filter, so entries that never reach the pool
                // can still be reported by getNoInPoolBillEntryIdMap.
                Set<Long> entryIds = allBillIdEntryIdMap.computeIfAbsent(bill.getLong("id"), k -> new HashSet<>(16));
                entryIds.add(entryRow.getLong("id"));
                String accountType = entryRow.getString("accounttype");
                if (AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(accountType)
                        || AccountTypeEnum.FIN_FOUT.getValue().equals(accountType)
                        || AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
                    Long id = bill.getLong("id");
                    // Business bill and entry ids are fixed at 0 here, so for these rows no
                    // material conversion lookup happens and fismaterialtrans is false.
                    Long bizbillid = 0L;
                    Long entryid = entryRow.getLong("id");
                    // Each qualifying entry must carry a material reference, because its id is
                    // read directly.
                    Long material = entryRow.getDynamicObject("material").getLong("id");
                    Long bizbillentryid = 0L;
                    Date bookdate = bill.getDate("bookdate");
                    Date auditdate = bill.getDate("auditdate");
                    String queuetype = "";
                    if("cal_costadjust_subentity".equals(entity)) { // 成本调整单分录取分录上的业务日期、审核日期和队列类型
                        bookdate = entryRow.getDate("invbizdate");
                        auditdate = entryRow.getDate("invauditdate");
                        queuetype = entryRow.getString("queuetype");
                    }
                    collBuilder.append(new Object[]{id, bizbillid, entryid, material, bizbillentryid, bookdate, auditdate,queuetype});
                }
            }
        }
        // Turns the built DataSet into a collection whose fields are named as in rowMeta;
        // insert2DB and the other readers look them up by these names.
        DynamicObjectCollection coll = ORM.create().toPlainDynamicObjectCollection(collBuilder.build());
        return coll;
    }


    /**
     * The collection must provide id, bizbillid, entryid, material, bizbillentryid, bookdate,
     * auditdate and queuetype fields.
     */
    public IntimeBufferPoolHandle(DynamicObjectCollection coll, String entity, String actionName, boolean isDeleteBill) {
        this.intimeCostRecordCol = coll;
        this.entity = entity;
        this.actionName = actionName;
        this.isDeleteBill = isDeleteBill;
    }

    /**
     * 单据插入实时缓存池并更新单据状态
     */
    public void insertIntoPool() {
        // With no rows, nothing is inserted and no status is changed.
        if (this.intimeCostRecordCol == null || this.intimeCostRecordCol.isEmpty()) {
            return;
        }
        this.initMinAuditDateAndBizBillIds();
        Set<Long> materialTransBizbillIds = getMaterialTransBizbillids();
        // Must run before the two status updates, because it fills billids and entryIdList, which
        // they depend on.
        insert2DB(materialTransBizbillIds);
        this.updateEntryStatus();
        this.updateBillStatusByBill();
    }

    private void updateBillStatusByBill() {
        boolean isCostRecord = "cal_costrecord".equals(entity) || "cal_costrecord_subentity".equals(entity);
        //成本记录（非物料核销）直接更新，其他情况在事务提交后更新单据状态
        if ((isCostRecord && !ActionEnum.MATERIALWRITEOFF.getValue().equals(actionName))) {
            updateBillStatus(false);
        } else {
            // The head update is registered on the current transaction, so it runs only after a
            // commit, and then in a fresh transaction of its own.
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                    try (TXHandle tx = TX.requiresNew()) {
                        updateBillStatus(true);
                    }
                }
            });
        }
    }

    /**
     * fcalstatus is always set to 'C'; fbillstatus is also written, from getStatus, only when
     * isUpdateBillStatus is true.
     */
    private void updateBillStatus(boolean isUpdateBillStatus) {
        if (billids.isEmpty()) {
            return;
        }
        // The sharding hint limits the UPDATE to the fid range of the pooled bill ids.
        try (ShardingHintContext ctx = ShardingHintContext
                .create(getHeadTable(), new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, billids))) {
            ctx.set();
            Lists.partition(Arrays.asList(billids.toArray()), BATCH_SIZE).forEach(list -> {
                SqlBuilder builder = new SqlBuilder();
                builder.append("update ");
                String headTable = getHeadTable();
                builder.append(headTable);
                builder.append(" set ");
                if (isUpdateBillStatus) {
                    builder.append(" fbillstatus = ");
                    builder.append(getStatus());
                    builder.append(",");
                }
                builder.append("fcalstatus = 'C'");
                builder.append(" where ");
                builder.appendIn("fid", list.toArray());
                DB.execute(CommonUtils.getCalDBRouteKey(),builder);
            });
        }
    }

    /**
     * 初始化同一批单据的最小审核日期和对应的业务单据ID
     */
    private void initMinAuditDateAndBizBillIds() {
        // Keeps the earliest audit date across rows; for example, audit times 10, 7 and 12 leave
        // 7.
        for (DynamicObject info : this.intimeCostRecordCol) {
            Date auditTime = info.getDate("auditdate");
            Long bizbillid = info.getLong("bizbillid");
            if (minAuditDate == null || minAuditDate.after(auditTime)) {
                minAuditDate = auditTime;
            }
            // Rows with a null or zero business bill id are left out of the lookup set.
            if (bizbillid != null && Long.compare(bizbillid, 0L) != 0) {
                bizBillIds.add(bizbillid);
            }
        }
    }

    private void updateEntryStatus() {
        if (entryIdList.isEmpty()) {
            return;
        }
        try (ShardingHintContext ctx = ShardingHintContext
                .create(getHeadTable(), new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, billids))) {
            ctx.set();
            // Each batch becomes one UPDATE that sets the entry status and sets the entry
            // calculation status to C.
            Lists.partition(this.entryIdList, BATCH_SIZE).forEach(list -> {
                SqlBuilder builder = new SqlBuilder();
                builder.append("update ");
                builder.append(getEntryTable());
                builder.append(" set fentrystatus = ");
                builder.append(getStatus());
                builder.append(",fecalstatus = 'C'");// 分录计算状态置为C
                builder.append(" where ");
                builder.appendIn("fentryid", list);
                DB.execute(CommonUtils.getCalDBRouteKey(),builder);
            });
        }
    }

    /**
     * AUDIT and MATERIALWRITEOFF give 'B'; every other action gives 'C'. The value is quoted
     * because it is appended straight into the SQL.
     */
    private String getStatus() {
        return ActionEnum.AUDIT.getValue().equals(actionName) || ActionEnum.MATERIALWRITEOFF.getValue().equals(actionName) ? "'B'" : "'C'";
    }

    /**
     * Maps the entity to its entry table; an entity with no case returns an empty string.
     */
    private String getEntryTable() {
        String table = "";
        switch (entity) {
            case "cal_costrecord_subentity":
                table = "t_cal_calcostrecordentry";
                break;
            case "cal_costadjust_subentity":
                table = "t_cal_costadjustbillentry";
                break;
            case "cal_initbill":
                table = "t_cal_initbillentry";
                break;
            case "cal_stdcostdiffbill":
                table = "t_cal_stdcostdiffentry";
                break;
        }
        return table;
    }

    /**
     * Maps the entity to its head table, following the same cases as getEntryTable.
     */
    private String getHeadTable() {
        String headTable = "";
        switch (entity) {
            case "cal_costrecord_subentity":
                headTable = "t_cal_calcostrecord";
                break;
            case "cal_costadjust_subentity":
                headTable = "t_cal_costadjustbill";
                break;
            case "cal_initbill":
                headTable = "t_cal_initbill";
                break;
            case "cal_stdcostdiffbill":
                headTable = "t_cal_stdcostdiff";
                break;
        }
        return headTable;
    }

    /**
     * 将单据插入实时缓存池
     */
    private void insert2DB(Set<Long> materialTransBizbillIds) {
        // Loaded once before the loop, so it holds only keys already stored in the table.
        Set<String> entityEntryIdActions = getEntityEntryIdActions();
        List<Object[]> insertParams = new ArrayList<>(16);
        IDGenerator idGenerator = new IDGenerator("t_cal_bufferpool", intimeCostRecordCol.size());
        for (DynamicObject info : intimeCostRecordCol) {
            Long costrecordId = info.getLong("id");
            Long costrecordEntryId = info.getLong("entryid");
            // The key uses the normalized entity name; for example, cal_costrecord_subentity,
            // entry 501 and action X give cal_costrecord501X, which matches rows stored under
            // cal_costrecord.
            String key = doSameEntity(entity) + costrecordEntryId + actionName;
            if(entityEntryIdActions.contains(key)){
                continue;
            }
            Long materialId = info.getLong("material");
            Boolean isMaterialTrans = materialTransBizbillIds.contains(info.getLong("bizbillid"));
            Date auditTime = info.getDate("auditdate");

            // Unaudit and material write-off record the current server time instead of the bill's
            // audit date.
            if (ActionEnum.UN_AUDIT.getValue().equals(actionName) || ActionEnum.MATERIALWRITEOFF.getValue().equals(actionName)) {
                auditTime = TimeServiceHelper.now();
            }
            Long bizbillid = info.getLong("bizbillid");
            Long bizbillentryid = info.getLong("bizbillentryid");
            Date bookdate = info.getDate("bookdate");
            String queuetype = info.getString("queuetype");
            // Only rows that are actually inserted are collected for the status updates.
            billids.add(costrecordId);
            entryIdList.add(costrecordEntryId);
            // The values follow the column list of the insert statement, and fcaltimes starts at
            // 0.
            insertParams.add(new Object[]{idGenerator.getId(), this.entity, costrecordId,
                    costrecordEntryId, materialId, isMaterialTrans, this.actionName, auditTime, bizbillid, bizbillentryid, bookdate, this.isDeleteBill, queuetype, 0});
        }
        if (!insertParams.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),"insert into t_cal_bufferpool(fid,fentity,fbillid,fentryid,fmaterialid,fismaterialtrans,factionname,factiontime,fbizbillid,fbizbillentryid,fbookdate,fisdeletebill,fqueuetype,fcaltimes)" +
                    " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", insertParams);
        }

    }

    /**
     * 获取已经插入实时缓存池的分录标识+动作集合
     * @return Set<String> 已经插入实时缓存池的分录标识+动作集合
     */
    private Set<String> getEntityEntryIdActions() {
        Set<String> entityEntryIdActions = new HashSet<>(16);
        Set<Long> billIds = new HashSet<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        for (DynamicObject billDyc : intimeCostRecordCol) {
            billIds.add(billDyc.getLong("id"));
            entryIds.add(billDyc.getLong("entryid"));
        }
        // The three filters narrow the query to the batch's bills, entries and current action;
        // entity is compared after normalization in the loop.
        QFilter billIdF = new QFilter("billid", QCP.in, billIds);
        QFilter entryIdF = new QFilter("entryid", QCP.in, entryIds);
        QFilter actionNameF = new QFilter("actionname", QCP.equals, actionName);
        DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bufferpool", "billid,entryid,actionname,entity", new QFilter[]{billIdF, entryIdF, actionNameF}, null);
        for (Row row : billDs) {
            String entity = row.getString("entity");
            entity = doSameEntity(entity);
            String entryId = row.getString("entryid");
            String actionName = row.getString("actionname");
            entityEntryIdActions.add( entity + entryId + actionName );
        }
        return entityEntryIdActions;
    }

    /**
     * Maps the two sub-entity forms to their bill forms so that either form gives the same
     * duplicate key; other names pass through unchanged.
     */
    private String doSameEntity(String entity) {
        if("cal_costrecord_subentity".equals(entity)) {
            entity = "cal_costrecord";
        }else if("cal_costadjust_subentity".equals(entity)) {
            entity = "cal_costadjustbill";
        }
        return entity;
    }

    /**
     * Returns the business bill ids of group records whose entries span more than one material.
     */
    private Set<Long> getMaterialTransBizbillids() {
        Set<Long> materialTransBizbillIds = new HashSet<>(16);
        if (this.bizBillIds == null || this.bizBillIds.isEmpty()) {
            return materialTransBizbillIds;
        }
        DynamicObject[] groupBillRecords;
        // In business group mode, the cost records' business bill ids are grouped by their
        // bizentityobject form before the group records are built.
        if (AcctGroupModelHelper.isBizGroupModel()) { // 业务成组模式
            QFilter costRecordFilter = new QFilter("bizbillid", QCP.in, this.bizBillIds);
            Map<String, Set<Long>> formId2BizbillidMap = new HashMap<>(4);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(GroupRelationCostCalculator.class.getName(), "cal_costrecord", "bizentityobject,bizbillid", costRecordFilter.toArray(), null)) {
                for (Row row : dataSet) {
                    String formid = row.getString("bizentityobject");
                    Long bizbillid = row.getLong("bizbillid");
                    Set<Long> bizbillids = formId2BizbillidMap.computeIfAbsent(formid, k -> new HashSet<>(16));
                    bizbillids.add(bizbillid);
                }
            }
            groupBillRecords = new BizGroupRecordBuilder().getAllGroupRecordByBizBillIds(formId2BizbillidMap);
        } else {
            // Otherwise the group record entity depends on whether the new group model is active,
            // and records updated before minAuditDate are skipped.
            String groupRecKey = AcctGroupModelHelper.isNewGroupModel() ? "cal_account_grouprecord" : "cal_groupbillrecord";
            QFilter groupBillRecordFilter = new QFilter("entryentity.bizbillid", QCP.in, this.bizBillIds);
            if (this.minAuditDate != null) {
                groupBillRecordFilter.and("updatetime", QCP.large_equals, this.minAuditDate);
            }
            groupBillRecords = BusinessDataServiceHelper.load(groupRecKey, "id,entryentity.material,entryentity.bizbillid", groupBillRecordFilter.toArray());
        }
        if (groupBillRecords != null && groupBillRecords.length > 0) {
            for (DynamicObject groupBillRecord : groupBillRecords) {
                // Compares each entry's material with the first one; for example, materials 11, 11
                // and 12 set the flag at the third entry.
                Long beforeMaterilId = null;
                boolean isMaterialTrans = false;                        // 是否物料转换的结果
                DynamicObjectCollection entry = groupBillRecord.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryRow : entry) {
                    Long materialid = CommonUtils.getBaseId(entryRow, "material");
                    if (beforeMaterilId == null) {
                        beforeMaterilId = materialid;
                    } else if (beforeMaterilId.compareTo(materialid) != 0) {
                        isMaterialTrans = true;
                    }
                }
                if (isMaterialTrans) {
                    // Once a record is flagged, the business bill id of every entry in that record
                    // is marked.
                    for (DynamicObject entryRow : entry) {
                        Long bizbillid = entryRow.getLong("bizbillid");
                        materialTransBizbillIds.add(bizbillid);
                    }
                }
            }
        }
        return materialTransBizbillIds;
    }

    /**
     * Removes pooled bills from the map in place and returns it, so it is meant to be called after
     * insertIntoPool. A bill with any inserted entry is removed entirely.
     */
    public Map<Long, Set<Long>> getNoInPoolBillEntryIdMap() {
        for (Long billid : billids) {
            allBillIdEntryIdMap.remove(billid);
        }
        return allBillIdEntryIdMap;
    }

    public Set<Long> getBillids() {
        return billids;
    }

    public List<Object> getEntryIdList() {
        return entryIdList;
    }

    /**
     * Replaces the list that insert2DB appends to and that updateEntryStatus reads.
     */
    public void setEntryIdList(List<Object> entryIdList) {
        this.entryIdList = entryIdList;
    }
}
