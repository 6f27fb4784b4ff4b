/*
 * Applies a quantity adjustment to one outsourced material write-off record. executeWfAdjust
 * stores the request in a field, locks every requisition entry and the record's cost data, then
 * calls doWfAdjust. doWfAdjust splits the request lines into delete, add and update lines. It
 * changes the write-off entries in one new transaction. In a second new transaction it changes the
 * cost group rows, reruns the write-off service and saves an adjustment record. Last, it
 * batch-writes the quantity deltas back to the requisition entries. Every helper reads the shared
 * field, so one instance should not serve two calls at once.
 */
package kd.fi.cal.business.wf;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.service.SyncLockHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.PurOmAdjustTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.model.PurOmWfAdjustInfo;
import kd.fi.cal.common.model.PurOmWfReqOutBillInfo;
import kd.fi.cal.common.util.CommonUtils;

import org.apache.commons.lang.StringUtils;

public class PurOmWfAdjustFacade {

    /**
     * Read once when the class loads. It picks the group table name and decides whether
     * doCalUpdateEntry also filters by cost record entry ids.
     */
    private final static Boolean isNewGroupModel = AcctGroupModelHelper.isNewGroupModel();
    // 根据分组模式，确定成本记录分录表名称
    private final static String GROUP_ENTRY_TBNUM = isNewGroupModel ? "t_cal_atgrouprecord_entry"
            : "t_cal_grouprecordentry";
    /**
     * The lock key is this prefix plus a requisition bill entry id, so each entry is locked on its
     * own key.
     */
    private static final String DLOCK_KEY = "PurOmWfAdjustFacade_";
    /**
     * The parameters are qty, base qty, qty, base qty, entry id. The same delta moves from
     * unverified to verified, so their sum stays the same. Example: with a delta of 5, verified
     * goes from 10 to 15 and unverified from 20 to 15.
     */
    private static final String REWRITE_REQBILL_SQL = "update t_im_osmreqoutbillentry_r set fosverifyqty = fosverifyqty + ?, fosverifybaseqty = fosverifybaseqty + ?,"
            + "fosunverifyqty = fosunverifyqty - ?,fosunverifybaseqty = fosunverifybaseqty - ? where fentryid = ?";
    /**
     * Unlike REWRITE_REQBILL_SQL, this writes absolute values, not deltas: base qty, then qty,
     * then the entry id.
     */
    private final static String UPDATE_WFRECORD_SQL = "update t_im_oswfrecordentry set fverifybaseqty = ?,fasstbasewritqty = ? where fentryid = ?";

    /**
     * Overwritten by each executeWfAdjust call and read by every private helper.
     */
    private PurOmWfAdjustInfo purOmWfAdjustInfo;

    /**
     * Returns the id of the saved adjustment record. The finally block releases the cost-record
     * sync lock and every DLock added to the list, also when locking or the adjustment throws.
     * Locks taken before a failure are therefore still released.
     */
    public Long executeWfAdjust(PurOmWfAdjustInfo purOmWfAdjustInfo) {
        this.purOmWfAdjustInfo = purOmWfAdjustInfo;
        DynamicObject record = BusinessDataServiceHelper.loadSingle("im_oswfrecord",
                new QFilter("id", "=", purOmWfAdjustInfo.getOmWfRecordId()).toArray());
        SyncLockHelper syncLockHelper = new SyncLockHelper(ActionEnum.MATERIALWRITEOFF.getValue(), new DynamicObject[] { record });
        List<DLock> locks = new ArrayList<>(16);
        try {
            // 锁领料单分录及核销记录
            addLock(locks, syncLockHelper);
            Long adjustRecorId = doWfAdjust();
            return adjustRecorId;
        } finally {
            syncLockHelper.close();
            unLock(locks);
        }
    }

    /**
     * Sorts the request list in place by requisition entry id. Concurrent adjustments then take
     * shared keys in the same order, and later steps and the adjustment record entries follow this
     * order too. Every busy entry is gathered before one exception is thrown. The cost-record lock
     * is taken only after all entry locks succeed.
     */
    private void addLock(List<DLock> locks, SyncLockHelper syncLockHelper) {
        List<PurOmWfReqOutBillInfo> reqBillInfos = purOmWfAdjustInfo.getReqBillList();
        // 排序
        Collections.sort(reqBillInfos, getComparator());
        // 已加锁的分录ID
        Set<Long> hasLockEntryIds = new HashSet<>(16);
        StringBuilder errBillNoBuilder = new StringBuilder();
        for (PurOmWfReqOutBillInfo reqBillInfo : reqBillInfos) {
            Long reqBillEntryId = reqBillInfo.getReqBillEntryId();
            if (hasLockEntryIds.contains(reqBillEntryId)) {
                continue;
            }
            DLock lock = DLock.createReentrant(DLOCK_KEY + reqBillEntryId, "adjustwf");
            locks.add(lock);
            // A lock that fails is still kept in the list, and the loop goes on so that the
            // message names every busy requisition bill.
            if (!lock.tryLock()) {
                errBillNoBuilder.append(reqBillInfo.getReqBillNo());
                errBillNoBuilder.append(',');
            }
        }
        if (errBillNoBuilder.length() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("存在正在执行核销调整的委外采购领料单[%1$s],请稍后再试。",
                    "PurOmWfAdjustFacade_0", "fi-cal-business"), CommonUtils.trimComma(errBillNoBuilder.toString())));
        }

        // 锁成本记录
        List<ErrorMsg> mutErrors = syncLockHelper.lock();
        if (!mutErrors.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("正在执行委外材料核销操作，请稍后重试。", "PurOmWfAdjustFacade_1",
                    "fi-cal-business"));
        }

    }

    /**
     * Goes over the list in the order the locks were added, including locks whose tryLock failed.
     */
    private void unLock(List<DLock> locks) {
        // 按加锁的顺序解锁
        for (DLock lock : locks) {
            lock.unlock();
        }
    }

    /**
     * Runs the SCM-side changes and the cost-side changes in two separate new transactions, then
     * writes the requisition quantities back outside both. The SCM transaction commits before the
     * cost one starts, so a failure in the second block leaves the first block's changes in place.
     */
    private Long doWfAdjust() {
        List<PurOmWfReqOutBillInfo> reqBillList = purOmWfAdjustInfo.getReqBillList();
        // 按调整类型划分为增加、删除、修改
        List<PurOmWfReqOutBillInfo> deleteBills = new ArrayList<>(16);
        List<PurOmWfReqOutBillInfo> addBills = new ArrayList<>(16);
        List<PurOmWfReqOutBillInfo> updateBills = new ArrayList<>(16);
        for (PurOmWfReqOutBillInfo reqBill : reqBillList) {
            // Any value other than delete or add counts as an update. A null adjust type throws
            // NullPointerException here.
            String adjustType = reqBill.getAdjustType();
            if (adjustType.equals(PurOmAdjustTypeEnum.ADJUST_DELETE.getValue())) {
                deleteBills.add(reqBill);
            } else if (adjustType.equals(PurOmAdjustTypeEnum.ADJUST_ADD.getValue())) {
                addBills.add(reqBill);
            } else {
                updateBills.add(reqBill);
            }
        }

        // Deletes run first, then updates, then adds. doAddEntry stores the new entry ids on the
        // add lines, and buildWfAdjustRecord reads them later. On any exception the transaction is
        // marked for rollback and the exception is rethrown.
        try (TXHandle scmTx = TX.requiresNew()) {
            try {
                // 如果存在删除，先删除物流委外领料核销记录关联表
                doScmDeleteEntry(deleteBills);

                // 修改
                doScmUpdateEntry(updateBills);

                // 增行
                doAddEntry(addBills);
            } catch (Exception e1) {
                scmTx.setRollback(true);
                throw e1;
            }
        }

        Long adjustRecorId = null;
        // The record is loaded again so the write-off service sees the entries deleted, updated
        // and added in the committed SCM transaction. Any failure here rolls back the group
        // changes, the write-off run and the adjustment record together.
        try (TXHandle calTx = TX.requiresNew()) {
            try {
                // 如果存在删除，先删除成本记录关联委外领料核销单分录
                doCalDeleteEntry(deleteBills);

                // 修改
                doCalUpdateEntry(updateBills);

                // 运行出库核销，包含增行、修改、删除数据的核销
                DynamicObject recordDym = BusinessDataServiceHelper.loadSingle("im_oswfrecord",
                        new QFilter("id", "=", purOmWfAdjustInfo.getOmWfRecordId()).toArray());
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                        new Object[] { ActionEnum.MATERIALWRITEOFF.getValue(), null, new DynamicObject[] { recordDym } });

                // 生成核销调整记录
                adjustRecorId = buildWfAdjustRecord(reqBillList);
            } catch (Exception e2) {
                calTx.setRollback(true);
                throw e2;
            }
        }

        // 回写引用关系
        reWriteWfQty(reqBillList);
        return adjustRecorId;
    }

    /**
     * Distinct entry ids are cut into batches of the configured size, and each batch becomes one
     * DELETE with an IN list. Example: 250 ids with a batch size of 100 give three statements, of
     * 100, 100 and 50 ids.
     */
    private void doScmDeleteEntry(List<PurOmWfReqOutBillInfo> deleteBills) {
        if (deleteBills.isEmpty()) {
            return;
        }
        Set<Long> recordEntryIds = deleteBills.stream().map(s -> s.getRecordEntryId()).collect(Collectors.toSet());
        Lists.partition(Arrays.asList(recordEntryIds.toArray(new Long[0])), CalDbParamServiceHelper.getInteger(CalDbParamConstant.COMMON_SPLITBATCHNUM)).forEach(list -> {
            String deleteWfRecordSql = "DELETE FROM t_im_oswfrecordentry WHERE fentryid in (" + StringUtils.join(list, ",") + ")";
            DB.execute(CommonUtils.getScmDBRouteKey(), deleteWfRecordSql);
        });
    }

    /**
     * 删除成本记录关联委外物料领料核销单分录
     *
     * @param deleteBills
     */
    private void doCalDeleteEntry(List<PurOmWfReqOutBillInfo> deleteBills) {
        if (deleteBills.isEmpty()) {
            return;
        }
        // cal_grouprecordentry fgroupno = im_oswfrecord.fid and cal_grouprecordentry fcostrecordentryid= cal_costrecord_subentity
        // fwriteoffid = im_oswfrecord.fid
        Set<Long> recordIds = deleteBills.stream().map(s -> s.getRecordId()).collect(Collectors.toSet());
        // 查询应该删除分组表对应的成本记录分录ID
        Map<Long, Set<Long>> wfRecordAndCostIdMap = getCostEntryIdMap(deleteBills);
        // 删除对应的分组记录
        if (wfRecordAndCostIdMap.isEmpty()) {
            return;
        }
        Set<Long> costRecordEntryIds = new HashSet<>(16);
        for (Set<Long> ids : wfRecordAndCostIdMap.values()) {
            costRecordEntryIds.addAll(ids);
        }
        SqlBuilder deleteGroupRecordSqlBuilder = new SqlBuilder();
        deleteGroupRecordSqlBuilder.append("DELETE FROM ");
        deleteGroupRecordSqlBuilder.append(GROUP_ENTRY_TBNUM);
        deleteGroupRecordSqlBuilder.append(" WHERE fgroupno in (");
        deleteGroupRecordSqlBuilder.append(StringUtils.join(recordIds, ","));
        deleteGroupRecordSqlBuilder.append(") and fcostrecordentryid in (");
        deleteGroupRecordSqlBuilder.append(StringUtils.join(costRecordEntryIds, ","));
        deleteGroupRecordSqlBuilder.append(")");
        DB.execute(CommonUtils.getCalDBRouteKey(), deleteGroupRecordSqlBuilder);
    }

    /**
     * Does nothing for an empty list; otherwise every add line becomes a new write-off entry.
     */
    private void doAddEntry(List<PurOmWfReqOutBillInfo> addBills) {
        if (addBills.isEmpty()) {
            return;
        }
        // 委外领料分录增行
        addWfRecordEntry(addBills);
    }

    /**
     * Sets each entry's verified base qty and assistant qty to the line's current values. The
     * updates run in batches of the configured size on the SCM route.
     */
    private void doScmUpdateEntry(List<PurOmWfReqOutBillInfo> updateBills) {
        if (updateBills.isEmpty()) {
            return;
        }
        List<Object[]> wfRecordParamsList = new ArrayList<>(16);
        for (PurOmWfReqOutBillInfo billInfo : updateBills) {
            BigDecimal crtAdjustWfBaseQty = billInfo.getCrtWfBaseQty();
            BigDecimal crtAdjustWfQty = billInfo.getCrtWfQty();
            Long recordEntryId = billInfo.getRecordEntryId();
            wfRecordParamsList.add(new Object[] { crtAdjustWfBaseQty, crtAdjustWfQty, recordEntryId });
        }

        Lists.partition(wfRecordParamsList, CalDbParamServiceHelper.getInteger(CalDbParamConstant.COMMON_SPLITBATCHNUM))
                .forEach(list -> DB.executeBatch(CommonUtils.getScmDBRouteKey(), UPDATE_WFRECORD_SQL, list));
    }

    /**
     * 修改-委外领料单被核销数量
     *
     * @param updateBills
     */
    private void doCalUpdateEntry(List<PurOmWfReqOutBillInfo> updateBills) {
        if (updateBills.isEmpty()) {
            return;
        }
        List<SqlBuilder> groupRecordSqlList = new ArrayList<>(16);
        // 查询对应的成本记录分录ID
        Map<Long, Set<Long>> wfRecordAndCostIdMap = getCostEntryIdMap(updateBills);
        if (wfRecordAndCostIdMap.isEmpty()) {
            return;
        }
        for (PurOmWfReqOutBillInfo billInfo : updateBills) {
            BigDecimal crtAdjustWfBaseQty = billInfo.getCrtWfBaseQty();
            Long recordEntryId = billInfo.getRecordEntryId();
            Long recordId = billInfo.getRecordId();
            // 修改分组表被核销数量
            Set<Long> recordEntryIds = wfRecordAndCostIdMap.get(recordEntryId);
            if (recordEntryIds != null) {
                SqlBuilder updateSqlBuilder = new SqlBuilder();
                updateSqlBuilder.append("update ");
                updateSqlBuilder.append(GROUP_ENTRY_TBNUM);
                updateSqlBuilder.append(" set foccupiedqty =");
                updateSqlBuilder.append(String.valueOf(crtAdjustWfBaseQty));
                updateSqlBuilder.append(",fweight = 1");
                updateSqlBuilder.append(" where fgroupno = ");
                updateSqlBuilder.append(String.valueOf(recordId));
                if (isNewGroupModel) {
                    updateSqlBuilder.append(" and fcostrecordentryid in (");
                    updateSqlBuilder.append(StringUtils.join(recordEntryIds, ","));
                    updateSqlBuilder.append(")");
                }
                groupRecordSqlList.add(updateSqlBuilder);
            }
        }

        if (!groupRecordSqlList.isEmpty()) {
            // The partition only groups the statements; each one still runs on its own on the cost
            // route.
            Lists.partition(groupRecordSqlList, CalDbParamServiceHelper.getInteger(CalDbParamConstant.COMMON_SPLITBATCHNUM))
                    .forEach(list -> {
                        for (SqlBuilder sql : list) {
                            DB.execute(CommonUtils.getCalDBRouteKey(), sql);
                        }
                    });
        }
    }

    /**
     * Appends one entry per add line to the loaded record and saves the whole record once.
     */
    private void addWfRecordEntry(List<PurOmWfReqOutBillInfo> addBills) {
        DynamicObject recordDym = BusinessDataServiceHelper.loadSingle("im_oswfrecord",
                new QFilter("id", "=", purOmWfAdjustInfo.getOmWfRecordId()).toArray());
        Set<Long> matIds = new HashSet<>(16);
        Map<Long, Long> matMasterIdMap = new HashMap<>(16);
        for (PurOmWfReqOutBillInfo billInfo : addBills) {
            matIds.add(billInfo.getMatId());
        }
        // 物料主id 转 物料id
        DataSet matInfoDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_materialinventoryinfo", "masterid,id",
                new QFilter("masterid", "in", matIds).toArray(), null);
        for (Row row : matInfoDs) {
            matMasterIdMap.put(row.getLong("masterid"), row.getLong("id"));
        }

        // 批量生成分录id
        long[] entryIds = DB.genLongIds("t_im_oswfrecordentry", addBills.size());
        int i = 0;
        for (PurOmWfReqOutBillInfo billInfo : addBills) {
            DynamicObject newEntry = recordDym.getDynamicObjectCollection("entry").addNew();
            newEntry.set("id", entryIds[i]);
            // Stored on the line so that buildWfAdjustRecord can refer to the new entry.
            billInfo.setRecordEntryId(entryIds[i]);
            newEntry.set("billtype", "im_osmaterialreqoutbill");
            newEntry.set("billno", billInfo.getReqBillNo());
            newEntry.set("billid", billInfo.getReqBillId());
            newEntry.set("billentryid", billInfo.getReqBillEntryId());
            newEntry.set("billqty", billInfo.getQty());
            newEntry.set("qty", billInfo.getCrtWfBaseQty());
            newEntry.set("asstbasewritqty", billInfo.getCrtWfQty());
            newEntry.set("asstsrcbillentryseq", billInfo.getReqBillEntrySeq());
            // 主数据id转为具体的物料ID
            Long matId = matMasterIdMap.get(billInfo.getMatId());
            // Keeps the incoming id when no inventory info row matched its master id.
            if (matId == null) {
                matId = billInfo.getMatId();
            }
            newEntry.set("asstmaterial_id", matId);
            newEntry.set("asstunit_id", billInfo.getUnitId());
            newEntry.set("unitfield", billInfo.getBaseunitId());
            newEntry.set("srcbillno", billInfo.getMainBillNum());
            newEntry.set("srcentryseq", billInfo.getMainBillEntrySeq());
            newEntry.set("datefield", billInfo.getBookDate());
            newEntry.set("asstinvscheme_id", billInfo.getInvschemeId());
            i++;
        }
        SaveServiceHelper.save(new DynamicObject[] { recordDym });
    }

    /**
     * 回写委外领料核销引用关系
     *
     * @param billInfos
     */
    private void reWriteWfQty(List<PurOmWfReqOutBillInfo> billInfos) {
        List<Object[]> reWriteParamsList = new ArrayList<>(16);
        for (PurOmWfReqOutBillInfo billInfo : billInfos) {
            BigDecimal crtAdjustWfQty = billInfo.getCrtAdjustWfQty();
            BigDecimal crtAdjustWfBaseQty = billInfo.getCrtAdjustWfBaseQty();
            Long reqBillEntryId = billInfo.getReqBillEntryId();
            reWriteParamsList
                    .add(new Object[] { crtAdjustWfQty, crtAdjustWfBaseQty, crtAdjustWfQty, crtAdjustWfBaseQty, reqBillEntryId });
        }

        Lists.partition(reWriteParamsList, CalDbParamServiceHelper.getInteger(CalDbParamConstant.COMMON_SPLITBATCHNUM))
                .forEach(list -> DB.executeBatch(CommonUtils.getScmDBRouteKey(), REWRITE_REQBILL_SQL, list));
    }

    /**
     * 构建委外核销调整记录
     *
     * @param reqBillList
     * @return
     */
    private Long buildWfAdjustRecord(List<PurOmWfReqOutBillInfo> reqBillList) {
        DynamicObject adjustRecordDym = BusinessDataServiceHelper.newDynamicObject("cal_omwfadjustrecord");
        Long id = DB.genLongId("t_cal_omwfadjustrecord");
        adjustRecordDym.set("id", id);
        adjustRecordDym.set("adjustnum", id);
        adjustRecordDym.set("adjusttime", new Date().getTime());
        adjustRecordDym.set("inbillno", purOmWfAdjustInfo.getInBillNo());
        adjustRecordDym.set("inbillseq", purOmWfAdjustInfo.getInBillSeq());
        adjustRecordDym.set("inbillid", purOmWfAdjustInfo.getInBillId());
        DynamicObjectCollection entrys = adjustRecordDym.getDynamicObjectCollection("entryentity");
        for (PurOmWfReqOutBillInfo reqBill : reqBillList) {
            DynamicObject newEntry = entrys.addNew();
            newEntry.set("recordentryid", reqBill.getRecordEntryId());
            newEntry.set("reqbillno", reqBill.getReqBillNo());
            newEntry.set("reqbillseq", reqBill.getReqBillEntrySeq());
            newEntry.set("reqbillno", reqBill.getReqBillNo());
            newEntry.set("material_id", reqBill.getMatId());
            newEntry.set("baseunit_id", reqBill.getBaseunitId());
            newEntry.set("adjustwfqty", reqBill.getCrtWfBaseQty());
            newEntry.set("diffbaseqty", reqBill.getCrtAdjustWfBaseQty());
            newEntry.set("diffqty", reqBill.getCrtAdjustWfQty());
        }
        SaveServiceHelper.save(new DynamicObject[] { adjustRecordDym });
        return id;
    }

    /**
     * Maps each write-off entry id to the cost record entry ids of its requisition entry. The
     * query filters bill ids and entry ids as independent IN lists. Rows are then kept only when
     * their entry id is in billAndRecordEntryIdMap. If two lines share a requisition entry id, the
     * later line's write-off entry id wins. When nothing matches, the map is empty, and both
     * callers return early.
     */
    private Map<Long, Set<Long>> getCostEntryIdMap(List<PurOmWfReqOutBillInfo> reqBillInfos) {
        Set<Long> bizBillIds = new HashSet<>(16);
        Set<Long> bizBillEntryIds = new HashSet<>(16);
        Map<Long, Long> billAndRecordEntryIdMap = new HashMap<>(16);
        // 领料单分录id与核销记录分录id映射
        for (PurOmWfReqOutBillInfo reqBillInfo : reqBillInfos) {
            Long recordEntryId = reqBillInfo.getRecordEntryId();
            bizBillIds.add(reqBillInfo.getReqBillId());
            bizBillEntryIds.add(reqBillInfo.getReqBillEntryId());
            // For add lines this reads the id assigned in addWfRecordEntry.
            billAndRecordEntryIdMap.put(reqBillInfo.getReqBillEntryId(), recordEntryId);
        }
        // 在领料单成本记录表中通过单据id和单据分录id找到对应的成本记录
        QFilter costRecordQ = new QFilter("bizbillid", "in", bizBillIds);
        costRecordQ.and("entry.bizbillentryid", "in", bizBillEntryIds);
        DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
                "entry.id as entryid,entry.bizbillentryid as bizbillentryid",
                costRecordQ.toArray(), null);
        Map<Long, Set<Long>> recordEntryAndCostIdMap = new HashMap<>(16);
        for (Row row : costRecordDs) {
            Long costRecordEntryId = row.getLong("entryid");
            Long reqBillEntryId = row.getLong("bizbillentryid");
            Long recordEntryId = billAndRecordEntryIdMap.get(reqBillEntryId);
            if (recordEntryId != null) {
                Set<Long> costRecordIds = recordEntryAndCostIdMap.computeIfAbsent(recordEntryId, k -> new HashSet<>(16));
                costRecordIds.add(costRecordEntryId);
            }
        }
        return recordEntryAndCostIdMap;
    }

    /**
     * Orders lines by requisition entry id, ascending. Unboxing to long throws
     * NullPointerException if either id is null.
     */
    private Comparator<PurOmWfReqOutBillInfo> getComparator() {
        Comparator<PurOmWfReqOutBillInfo> comparator = new Comparator<PurOmWfReqOutBillInfo>() {
            @Override
            public int compare(PurOmWfReqOutBillInfo o1, PurOmWfReqOutBillInfo o2) {
                long onePrior = o1.getReqBillEntryId();
                long otherPrior = o2.getReqBillEntryId();
                if (Long.compare(onePrior, otherPrior) > 0) {
                    return 1;
                } else if (Long.compare(onePrior, otherPrior) < 0) {
                    return -1;
                }
                return 0;
            }
        };

        return comparator;
    }
}
