/*
 * Reverses the split cost sub-records (A records) tied to write-off verify records when those
 * write-offs are undone, and can undo that reversal again. The public entry filters the verify
 * ids, rolls back any earlier reversal, loads the matching A records and reverses them in batches
 * that hold one A record per source cost record. Each batch saves negated clones of the A records
 * and of their cost adjustment and standard cost difference bills, creates or extends follow-up B
 * records, shifts B entry amounts by SQL and clears write-off end periods. The calBillType and
 * bizBillIdsCache fields carry state from one step to the next.
 */
package kd.fi.cal.chargeoff;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.adjbill.AdjBillDeleteHelper;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SynBizBillHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DBUtil;
import kd.fi.cal.common.util.DynamicObjectUtils;

/***
 * 核算冲销接口处理方法
 */
public class CalChargeOffHelper {
    private static final Log logger = LogFactory.getLog(CalChargeOffHelper.class);

    /**
     * Detail-level amount fields of a standard cost difference bill that costStdcostdiffbillToRed
     * negates alongside sub_adjustamt; a field read as null is skipped.
     */
    private static final String[] SUB_AMT_FIELDS = new String[]{"ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q",
            "ddiff_r", "ddiff_m", "ddiff_s", "ddiff_t", "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y"};

    /**
     * Entry-level amount fields of a standard cost difference bill that costStdcostdiffbillToRed
     * negates alongside adjustamt, again skipping null values.
     */
    private static final String[] AMT_FIELDS = new String[]{"diff_g", "diff_h", "diff_k", "diff_p", "diff_q", "diff_r",
            "diff_m", "diff_s", "diff_t", "diff_c", "diff_x", "diff_w", "diff_y"};

    /**
     * Cost record entry fields that costRecordToRed negates on a reversal clone; negate is called
     * with no null check, so each of these must hold a value.
     */
    private static final String[] COSTRECORD_RED_ENTRYFIELDS = new String[]{"baseqty", "standardcost", "actualcost",
            "materialcost", "fee", "processcost", "manufacturecost", "resource", "localtax", "tax", "taxamt", "loctaxamt"};

    /**
     * Fields of each subentrycostelement row that costRecordToRed negates in the same way.
     */
    private static final String[] COSTRECORD_RED_SUBENTRYFIELDS = new String[]{"sub_baseqty", "sub_standardcost", "sub_actualcost"};

    // 核算单据类型
    private String calBillType = "IN";

    /**
     * Business bill ids of the verify records that filterRecordIds keeps; getCostRecordDycs and
     * the rollback query accept only A records whose bizbillid is in this set. Ids are only ever
     * added, so a reused instance still holds the ids from its earlier calls.
     */
    private final Set<Long> bizBillIdsCache = new HashSet<>(16);

    /**
     * Public entry that reverses the A records linked to the given verify ids. It returns, per
     * source cost record id, the write-off end period it cleared, in the shape
     * chargeOffWriteRecord4RollBack takes to restore it. The id set is filtered in place, so
     * afterwards the caller sees only the kept ids.
     */
    public Map<Long, Long> chargeOffWriteRecord(Set<Long> srcWriteOffRecordIds, Date bizDate, Date bookedDate, Date chargeOffDate, String chargeOffReason) {
        Map<Long, Long> writeOffEndPeriodMap = null;
        // Joins the caller's transaction or opens one; any failure marks it for rollback and is
        // rethrown, so a half-written reversal is never committed.
        try (TXHandle tx = TX.required()) {
            try {
                writeOffEndPeriodMap = doChargeOffWriteRecord(srcWriteOffRecordIds, bizDate, bookedDate, chargeOffDate, chargeOffReason);
            } catch (Throwable ex) {
                tx.markRollback();
                throw ex;
            }
        }
        // The listener is registered only when the reversal returned normally. The callback does
        // not read the rollbacked flag, so the AP voucher write-back runs whenever the surrounding
        // transaction ends.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                // Needs a new transaction because the surrounding one has already ended when the
                // listener fires; it works on the id set after filterRecordIds trimmed it.
                try (TXHandle tx = TX.requiresNew()) {
                    autoWriteBackApVou(srcWriteOffRecordIds);
                }
            }
        });
        return writeOffEndPeriodMap;
    }

    /**
     * The steps are filter, undo, load, group, then batch. The undo must come first: it deletes
     * reversal records from an earlier run and resets the originals' fischargeoffed. Only then
     * does getCostRecordDycs, which needs ischargeoff and ischargeoffed both false, find them.
     */
    private Map<Long, Long> doChargeOffWriteRecord(Set<Long> srcWriteOffRecordIds, Date bizDate, Date bookedDate, Date chargeOffDate, String chargeOffReason) {
        logger.info("核算冲销接口处理开始");
        long startTime = System.currentTimeMillis();
        // Replaces the set's content with the verify ids that pass the sync and start-date checks
        // and fills bizBillIdsCache; both are used by every later step.
        filterRecordIds(srcWriteOffRecordIds);
        // The undo runs in its own new transaction and gets no end-period map. It therefore
        // deletes old reversal records but restores no write-off end periods.
        doUnChargeOff(srcWriteOffRecordIds);
        // An empty set after filtering means no verify record qualifies; an empty map is returned
        // and no batch runs.
        if (srcWriteOffRecordIds.isEmpty()) {
            logger.info("核算冲销接口处理结束，该核销记录对应的主方单据不满足核算同步条件，或者完全找不到核销记录数据，或者该核销记录在核算启用期间之前发生，无需触发核算冲销，耗时：" + (System.currentTimeMillis() - startTime) + "ms");
            return new HashMap<>();
        }
        DynamicObject[] costRecordAs = getCostRecordDycs(srcWriteOffRecordIds);
        // Groups the A records by the ancestorbillid of their first entry.
        Map<Long, List<DynamicObject>> ancIdCostRecDycsMap = getAncIdCostRecDycsMap(costRecordAs);
        // Each batch holds at most one A record per source; the end-period maps returned by all
        // batches are merged into the result.
        Map<Long, Long> allWriteOffEndPeriodMap = splitByAncIdInvoke(bookedDate, chargeOffReason, ancIdCostRecDycsMap);
        logger.info("核算冲销接口处理结束，耗时：" + (System.currentTimeMillis() - startTime) + "ms");
        return allWriteOffEndPeriodMap;
    }

    /**
     * Loads, with every entity field so they can be cloned, the A records whose entries reference
     * the verify ids. A record must be neither a reversal nor already reversed, and its business
     * bill must be in bizBillIdsCache.
     */
    private DynamicObject[] getCostRecordDycs(Set<Long> srcWriteOffRecordIds) {
        QFilter q = new QFilter("entry.writeoffid", "in", srcWriteOffRecordIds);
        //未冲销
        q.and("ischargeoff", "=", Boolean.FALSE);
        //未冲销完
        q.and("ischargeoffed", "=", Boolean.FALSE);
        //已在启用期间生成的子单
        q.and("bizbillid", "in", bizBillIdsCache);
        DynamicObject[] costRecordAs = BusinessDataServiceHelper.load("cal_costrecord_subentity",
                getEntityFields("cal_costrecord_subentity"), q.toArray());
        return costRecordAs;
    }

    /**
     * Reverses one batch. It validates, loads the related adjustment bills and the B state, builds
     * negated clones, then saves and audits them. It then moves amounts into B records, clears end
     * periods and updates the verify flag on the sources. It returns the cleared end periods keyed
     * by source cost record id.
     */
    private Map<Long, Long> doChargeOffByBatch(Set<Long> srcWriteOffRecordIds, Date bookedDate, String chargeOffReason, DynamicObject[] costRecordAs) {
        //先校验源核销记录
        doCheck(srcWriteOffRecordIds, costRecordAs);
        // The bill type is taken from the first A record and then filters every B and A query of
        // this batch. A record of another calbilltype in the same batch is therefore not matched
        // by those queries.
        calBillType = costRecordAs[0].getString("calbilltype");
        Set<Long> costRecordAIds = new HashSet<>(costRecordAs.length);
        Set<Long> costAccountIds = new HashSet<>(costRecordAs.length);
        Set<Long> srcCostRecordIds = new HashSet<>(costRecordAs.length);
        Set<Long> bizbillIds = new HashSet<>(costRecordAs.length);
        // Collects the A ids, cost accounts, business bills and source cost record ids (each
        // entry's ancestorbillid) that key the queries below.
        for (DynamicObject info : costRecordAs) {
            costRecordAIds.add(info.getLong("id"));
            costAccountIds.add(info.getDynamicObject("costaccount").getLong("id"));
            bizbillIds.add(info.getLong("bizbillid"));
            for (DynamicObject entry : info.getDynamicObjectCollection("entry")) {
                srcCostRecordIds.add(entry.getLong("ancestorbillid"));
            }
        }
        //待冲销的成本调整单
        QFilter q = new QFilter("entryentity.invbillid", "in", costRecordAIds);
        // Loads cost adjustment bills that point at these A records through entryentity.invbillid.
        // The same filter q is later reused unchanged for the standard cost difference bills.
        DynamicObject[] costAdjusts = BusinessDataServiceHelper.load("cal_costadjust_subentity",
                getEntityFields("cal_costadjust_subentity"), q.toArray());
        //key:核算成本记录A的id，value:对应的成本调整单
        Map<Long, Set<DynamicObject>> costAdjustMap = new HashMap<>(16);
        // Maps each adjustment id to its A record id, so that adjustments generated from it can be
        // filed under the same A record.
        Map<Long, Long> costAdjustId2InvIdMap = new HashMap<>(costAdjusts.length);
        // 所有成本调整单
        Set<DynamicObject> costAdjustAllSet = new HashSet<>(16);
        // 所有标准成本差异调整单
        Set<DynamicObject> stdcostdiffbillAllSet = new HashSet<>(16);

        for (DynamicObject costAdjust : costAdjusts) {
            costAdjustAllSet.add(costAdjust);
            // Only the first entryentity row's invbillid is read, so each bill is filed under
            // exactly one A record.
            Long invbillid =   costAdjust.getDynamicObjectCollection("entryentity").get(0).getLong("invbillid");
            Set<DynamicObject> invbillCostAdjustSet = costAdjustMap.get(invbillid);
            if (null == invbillCostAdjustSet || invbillCostAdjustSet.size() == 0) {
                invbillCostAdjustSet = new HashSet<>(16);
                invbillCostAdjustSet.add(costAdjust);
                costAdjustMap.put(invbillid, invbillCostAdjustSet);
            } else {
                invbillCostAdjustSet.add(costAdjust);
            }
            costAdjustId2InvIdMap.put(costAdjust.getLong("id"), costAdjust.getDynamicObjectCollection("entryentity").get(0).getLong("invbillid"));
        }

        // 待冲销的标准成本差异调整
        DynamicObject[] stdcostdiffbills = BusinessDataServiceHelper.load("cal_stdcostdiffbill",
                getEntityFields("cal_stdcostdiffbill"), q.toArray());
        // Standard cost difference bills, grouped per A record in the same way as the adjustments.
        Map<Long, Set<DynamicObject>> stdcostdiffbillMap = new HashMap<>(16);
        for (DynamicObject stdcostdiffbill : stdcostdiffbills) {
            stdcostdiffbillAllSet.add(stdcostdiffbill);
            Long invbillid =   stdcostdiffbill.getDynamicObjectCollection("entryentity").get(0).getLong("invbillid");
            Set<DynamicObject> invbillCostAdjustSet = stdcostdiffbillMap.get(invbillid);
            if (null == invbillCostAdjustSet || invbillCostAdjustSet.size() == 0) {
                invbillCostAdjustSet = new HashSet<>(16);
                invbillCostAdjustSet.add(stdcostdiffbill);
                stdcostdiffbillMap.put(invbillid, invbillCostAdjustSet);
            } else {
                invbillCostAdjustSet.add(stdcostdiffbill);
            }
        }

        // 查询由上述成本调整单生成（createtype为V）的成本调整单
        q = new QFilter("entryentity.srcbillid", "in", costAdjustId2InvIdMap.keySet());
        // Adjustments created with createtype V from the adjustments above. Each is filed under
        // the A record of its source adjustment and reversed together with that A record.
        q.and("createtype", "=", "V");
        Map<Long, DynamicObject> preCostAdjustMap = new HashMap<>(costAdjusts.length);
        DynamicObject[] preCostAdjusts = BusinessDataServiceHelper.load("cal_costadjust_subentity", getEntityFields("cal_costadjust_subentity"), q.toArray());
        for (DynamicObject preCostAdjust : preCostAdjusts) {
            costAdjustAllSet.add(preCostAdjust);
            // The source adjustment id leads, through costAdjustId2InvIdMap, to the A record id.
            // The generated bill is also put into costAdjustAllSet so that it is saved with the
            // other originals.
            preCostAdjustMap.put(costAdjustId2InvIdMap.get(preCostAdjust.getDynamicObjectCollection("entryentity").get(0).getLong("srcbillid")), preCostAdjust);
        }
        //查询源核算成本记录是否已生成暂估凭证
        q = new QFilter("bizbillid", "in", bizbillIds);
        // Non-split source cost records for this batch's bills, cost accounts and bill type; their
        // istempvoucher value decides whether a BILLCOMECLEAR reversal starts as vouchered.
        q.and("costaccount", "in", costAccountIds);
        //非拆单生成
        q.and("issplitcreate", "=", Boolean.FALSE);
        q.and("calbilltype", "=", calBillType);
        q.and("id", "in", srcCostRecordIds);

        //key:源核算成本记录id，value:istempvoucher
        Map<Long, Boolean> srcCostRecordMap = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,bizbillid,costaccount,istempvoucher", q.toArray(), null)) {
            for (Row row : dataSet) {
                srcCostRecordMap.put(row.getLong("id"), row.getBoolean("istempvoucher"));
            }
        }

        //查询已有的核销续后子单B
        q = new QFilter("bizbillid", "in", bizbillIds);
        // Existing B follow-up records for the same sources. costRecordBMap keeps, per source id,
        // each B's write-off period id and its istempvoucher flag.
        q.and("costaccount", "in", costAccountIds);
        //拆单生成
        q.and("issplitcreate", "=", Boolean.TRUE);
        q.and("writeoffstatus", "=", "B");
        q.and("calbilltype", "=", calBillType);
        q.and("entry.ancestorbillid", "in", srcCostRecordIds);
        //key:源核算成本记录id，value:小Map的key:writeoffperiod，value:istempvoucher
        Map<Long, Map<Long, Boolean>> costRecordBMap = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,writeoffperiod,bizbillid,costaccount,istempvoucher,entry.ancestorbillid", q.toArray(), null)) {
            for (Row row : dataSet) {
                Long ancestorbillid = row.getLong("entry.ancestorbillid");
                Map<Long, Boolean> periodTempVoucher = costRecordBMap.get(ancestorbillid);
                if (periodTempVoucher == null) {
                    periodTempVoucher = new HashMap<>(16);
                    costRecordBMap.put(ancestorbillid, periodTempVoucher);
                }
                // The query returns one row per B entry, so the same B is put several times with
                // the same values.
                periodTempVoucher.put(row.getLong("writeoffperiod"), row.getBoolean("istempvoucher"));
            }
        }

        // Filled by handleCostRecord and the two adjustment handlers: the new reversal ids, the
        // reversal period and date per original A id, and the reversal bills to save.
        Set<Long> chargeOffCostRecordAIds = new HashSet<>(costRecordAs.length);
        Map<Long, Long> chargeOffPeriodMap = new HashMap<>(costRecordAs.length);
        Map<Long, Date> chargeOffDateMap = new HashMap<>(costRecordAs.length);
        Set<DynamicObject> chargeOffCostRecords = new HashSet<>(costRecordAs.length);
        Set<DynamicObject> chargeOffAdjusts = new HashSet<>(costRecordAs.length);
        Set<DynamicObject> chargeOffstdcostdiffbills = new HashSet<>(costRecordAs.length);
        //当前财务期间
        Map<Long, DynamicObject> curPeriodMap = PeriodHelper.getCurrentPeriods(costAccountIds);
        // Starts as every entry id of the batch's A records. Entries whose amounts were already
        // placed into a B entry are removed later. writeBackRecordB only uses reversal entries
        // whose srcbillentryid is still listed here.
        Set<Long> noWriteChildEntryIds = new HashSet<>(costRecordAs.length);

        for (DynamicObject oldCostRecord : costRecordAs) {
            for (DynamicObject entry : oldCostRecord.getDynamicObjectCollection("entry")) {
                noWriteChildEntryIds.add(entry.getLong("id"));
            }

            Date oldWriteOffDate = oldCostRecord.getDate("writeoffdate");
            Long costAccountId = oldCostRecord.getDynamicObject("costaccount").getLong("id");
            String dischargeType = oldCostRecord.getString("dischargetype");

            //红字核销日期取值当前财务期间的第一天、核销日期、原核销记录的核销日期的最大值
            Date writeOffDate = getRedWriteOffDate(oldWriteOffDate, bookedDate, costAccountId, curPeriodMap);
            // The period containing the red write-off date for this cost account; its id, year and
            // number set the reversal's period, bill number and B lookups.
            DynamicObject writeOffPeriodInfo = PeriodHelper.getPeriodByDate(writeOffDate, costAccountId);
            // Stays false unless the record's discharge type is BILLCOMECLEAR.
            Boolean isTempVoucher = false;
            if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType)) {
                Long ancestorbillid = oldCostRecord.getDynamicObjectCollection("entry").get(0).getLong("ancestorbillid");
                // The reversal is temp-vouchered when the source record itself has istempvoucher
                // set. The Boolean is unboxed, so the source must have been returned by the
                // earlier query.
                if (srcCostRecordMap.get(ancestorbillid)) {
                    isTempVoucher = true;
                } else {
                    // Otherwise it is temp-vouchered when some B of the same source, in a period
                    // whose id is smaller than the reversal period id, has istempvoucher set; the
                    // first such B ends the search.
                    Map<Long, Boolean> periodTempVoucher = costRecordBMap.get(ancestorbillid);
                    if (periodTempVoucher != null && !periodTempVoucher.isEmpty()) {
                        for (Map.Entry<Long, Boolean> periodEntry : periodTempVoucher.entrySet()) {
                            if (periodEntry.getKey() < writeOffPeriodInfo.getLong("id") && periodEntry.getValue()) {
                                isTempVoucher = true;
                                break;
                            }
                        }
                    }
                }
            }
            // Year times 100 plus period number, e.g. periodyear y and periodnumber 7 give
            // y*100+7; used in the HC- bill numbers of all three reversal kinds.
            int writeOffPeriodNumber = writeOffPeriodInfo.getInt("periodyear") * 100 + writeOffPeriodInfo.getInt("periodnumber");
            //处理成本记录
            handleCostRecord(oldCostRecord, chargeOffCostRecords, chargeOffCostRecordAIds, chargeOffPeriodMap,
                    chargeOffDateMap, writeOffPeriodInfo, writeOffDate, writeOffPeriodNumber, chargeOffReason, isTempVoucher);
            //处理成本调整单
            Set<DynamicObject> oldCostAdjust = costAdjustMap.get(oldCostRecord.getLong("id"));
            // Every adjustment filed under this A record is reversed with the same period, date
            // and bill number scheme.
            if (oldCostAdjust != null && !oldCostAdjust.isEmpty()) {
                for (DynamicObject info : oldCostAdjust) {
                    handleCostAdjust(info, chargeOffAdjusts, writeOffPeriodInfo, writeOffDate, writeOffPeriodNumber, chargeOffReason);
                }
            }

            // 处理标准成本差异调整
            Set<DynamicObject> stdcostdiffbillSet = stdcostdiffbillMap.get(oldCostRecord.getLong("id"));
            // Reverses, in the same way, each standard cost difference bill filed under this A
            // record.
            if (stdcostdiffbillSet != null && !stdcostdiffbillSet.isEmpty()) {
                for (DynamicObject info : stdcostdiffbillSet) {
                    handleStdcostdiffbill(info, chargeOffstdcostdiffbills, writeOffPeriodInfo, writeOffDate, writeOffPeriodNumber, chargeOffReason);
                }
            }

            DynamicObject oldPreCostAdjust = preCostAdjustMap.get(oldCostRecord.getLong("id"));
            // A generated createtype V adjustment traced to this A record is reversed as well.
            if(oldPreCostAdjust != null) {
                handleCostAdjust(oldPreCostAdjust, chargeOffAdjusts, writeOffPeriodInfo, writeOffDate, writeOffPeriodNumber, chargeOffReason);
            }
        }

        //新增核销续后子单
        addNewRecordB(chargeOffCostRecords, srcCostRecordIds, noWriteChildEntryIds, costRecordAs);
        //单据保存
        billsWriteToDB(chargeOffCostRecords, costRecordAs, chargeOffAdjusts, costAdjustAllSet,
                chargeOffstdcostdiffbills, stdcostdiffbillAllSet);
        //回写核销续后子单B
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range, bizbillIds)})) {
            // The sharding hint restricts t_cal_calcostrecord access inside writeBackRecordB to
            // the batch's fbizbillid values; it is set before the call and released when the try
            // block closes.
            ctx.set();
            // Runs after billsWriteToDB so the reversal records, whose new ids are passed here,
            // can be read back. Their negated amounts are subtracted from the matching B entries,
            // which raises them, e.g. a reversal baseqty of -10 adds 10 to the B entry.
            writeBackRecordB(chargeOffCostRecordAIds, bizbillIds, noWriteChildEntryIds);
        }

        //新增核销续后子单或补齐其分录
        addNewRecordB(costRecordAs, chargeOffPeriodMap, chargeOffDateMap, srcCostRecordIds, noWriteChildEntryIds);

        // The second write-back runs only if some reversal entries are still listed after the B
        // records were created or extended in the step just before.
        if (!noWriteChildEntryIds.isEmpty()) {
            //回写核销续后子单B
            try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                    new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range, bizbillIds)})) {
                ctx.set();
                writeBackRecordB(chargeOffCostRecordAIds, bizbillIds, noWriteChildEntryIds);
            }
        }

        //供冲销前调用消除之前的核销收尾记录
        Map<Long, Long> writeOffEndPeriodMap = clearWriteOffEndPeriod(srcCostRecordIds, bizbillIds);
        //反写上游单据成本核销成本记录校验标识
        writeBackAncestorBillVerifyField(srcCostRecordIds, false, bizbillIds);
        return writeOffEndPeriodMap;
    }

    /**
     * Undoes an earlier reversal of the same verify ids through the rollback entry. It passes no
     * end-period map, so rollBackWriteOffEndPeriod returns at once.
     */
    private void doUnChargeOff(Set<Long> srcWriteOffRecordIds) {
        chargeOffWriteRecord4RollBack(srcWriteOffRecordIds, null);
    }

    /**
     * 新增核销续后子单
     *
     * @param chargeOffCostRecords 冲销后的核算成本记录A单
     */
    private void addNewRecordB(Set<DynamicObject> chargeOffCostRecords, Set<Long> srcCostRecordIds, Set<Long> noWriteChildEntryIds, DynamicObject[] costRecordAs) {
        //已存在核算成本记录的key（核销期间,源核算成本id）
        Set<String> wfPeriodAncIdKeys = getWfPeriodAncIdKeys(chargeOffCostRecords, srcCostRecordIds);
        // Keys take the form 'period id,source id'. They are read before billsWriteToDB, so this
        // batch's reversal records are not yet in the table and do not count.
        logger.info("writeoffperiod,ancestorbillid==>{}", wfPeriodAncIdKeys);

        Map<Long, DynamicObject> needAddBAncestorBillIDycMap = new HashMap<>(16);
        //没有对应记录的，需要新增核销续后子单
        Set<Long> bizBillIds = new HashSet<>(16);
        Set<Long> acctIds = new HashSet<>(16);
        // A reversal needs a new B when no split record of any status exists for its source in its
        // write-off period. The map holds one reversal per source, which the one-A-per-source
        // batching keeps true.
        for (DynamicObject info : chargeOffCostRecords) {
            long bizbillId = info.getLong("bizbillid");
            long costaccountId = info.getDynamicObject("costaccount").getLong("id");
            DynamicObject writeOffPeriod = info.getDynamicObject("writeoffperiod");
            long writeoffPeriodId = writeOffPeriod.getLong("id");
            DynamicObjectCollection entryDycs = info.getDynamicObjectCollection("entry");
            long ancestorBillId = entryDycs.get(0).getLong("ancestorbillid");
            String key = buildWfPeriodAncIdKey(writeoffPeriodId, ancestorBillId);
            if (!wfPeriodAncIdKeys.contains(key)) {
                needAddBAncestorBillIDycMap.put(ancestorBillId, info);
                bizBillIds.add(bizbillId);
                acctIds.add(costaccountId);
            }
        }

        logger.info("needAddBAncestorBillIDycMap==>{}", needAddBAncestorBillIDycMap.keySet());
        // Nothing is created when every reversal already has a record in its period.
        if (needAddBAncestorBillIDycMap.isEmpty()) {
            return;
        }

        //找冲销期间之前核销期间最大的核销续后子单B
        Set<Long> maxBeforeBRecIds = getMaxBeforeBRecIds(needAddBAncestorBillIDycMap, bizBillIds, acctIds);
        logger.info("maxBeforeBRecIds==>{}", maxBeforeBRecIds);

        // Each new B is cloned from the latest unfinished B before the reversal period; a source
        // with no such B gets no B from this step.
        createBRecs(maxBeforeBRecIds, needAddBAncestorBillIDycMap, noWriteChildEntryIds, costRecordAs);
    }

    /***
     * 从最大核销期间的核销记录B，新增续后核销子单B
     */
    private void createBRecs(Set<Long> maxBeforeBRecIds, Map<Long, DynamicObject> needAddBAncestorBillIDycMap, Set<Long> noWriteChildEntryIds, DynamicObject[] costRecordAs) {
        //key:ancestorbillid，value:ancestorentryid对应的A分录
        Map<Long, Map<Long, DynamicObject>> ancIdAncEIdCostRecAMap = new HashMap<>(16);
        // Indexes the batch's A entries per source cost record by ancestorentryid; these fill in
        // entries the cloned B lacks.
        for (DynamicObject srcCostRecADyc : costRecordAs) {
            DynamicObjectCollection entryDycs = srcCostRecADyc.getDynamicObjectCollection("entry");
            long ancestorBillId = entryDycs.get(0).getLong("ancestorbillid");
            Map<Long, DynamicObject> ancEIdCostRecEntryAMap = ancIdAncEIdCostRecAMap.computeIfAbsent(ancestorBillId, k -> new HashMap<>(16));
            for (DynamicObject entryDyc : entryDycs) {
                ancEIdCostRecEntryAMap.put(entryDyc.getLong("ancestorentryid"), entryDyc);
            }
        }

        // 收集生成的单据编号，统一输出日志
        Set<String> billBNos = new HashSet<>(4);

        // Loads the chosen B records in chunks of 5000 ids, which bounds the size of each
        // in-filter.
        Lists.partition(new ArrayList<>(maxBeforeBRecIds), 5000).forEach(list -> {
            QFilter idsF = new QFilter("id", "in", list);
            DynamicObject[] recordBs = BusinessDataServiceHelper.load("cal_costrecord_subentity",
                    getEntityFields("cal_costrecord_subentity"), idsF.toArray(), null);
            for (DynamicObject recordB : recordBs) {
                // The clone starts with the old B's entries and amounts. Its period and date come
                // from the reversal of the same source, so the new B sits in the reversal period.
                DynamicObject infoB = cloneCostRecord(recordB, "cal_costrecord_subentity");
                DynamicObjectCollection entryDycs = infoB.getDynamicObjectCollection("entry");
                long ancestorBillId = entryDycs.get(0).getLong("ancestorbillid");
                // Looked up by the B's first-entry ancestorbillid; getMaxBeforeBRecIds returns
                // only B ids whose source is in this map.
                DynamicObject chargeCostRecDyc = needAddBAncestorBillIDycMap.get(ancestorBillId);
                DynamicObject writeOffPeriod = chargeCostRecDyc.getDynamicObject("writeoffperiod");
                long writeoffPeriodId = writeOffPeriod.getLong("id");
                //核销期间取冲销子单的核销期间
                infoB.set("writeoffperiod_id", writeoffPeriodId);
                //核销日期取冲销子单的核销日期
                infoB.set("writeoffdate", chargeCostRecDyc.getDate("writeoffdate"));
                infoB.set("writeoffstatus", "B");
                infoB.set("writeofftype", null);
                infoB.set("ischargeoff", Boolean.FALSE);
                infoB.set("ischargeoffed", Boolean.FALSE);
                //核销收尾期间清零
                infoB.set("writeoffendperiod_id", 0L);
                //核算单号修改
                String sourceBillNo = infoB.getString("billnumber");
                int periodNumber = writeOffPeriod.getInt("periodyear") * 100 + writeOffPeriod.getInt("periodnumber");
                // Bill number is the old B's billnumber, '-B-' and the period number, e.g. R in
                // period number 305 gives R-B-305.
                String value = sourceBillNo + "-B-" + periodNumber;
                billBNos.add(value);
                infoB.set("billno", value);
                //凭证相关清空
                infoB.set("isvoucher", Boolean.FALSE);
                // Voucher flags, numbers and ids are cleared so that the new B is not taken as
                // already vouchered.
                infoB.set("isfivoucher", Boolean.FALSE);
                infoB.set("istempvoucher", Boolean.FALSE);
                infoB.set("isdischargevoucher", Boolean.FALSE);
                infoB.set("iscostcarryover", Boolean.FALSE);
                infoB.set("isfeevoucher", Boolean.FALSE);
                infoB.set("fivouchernum", null);
                infoB.set("tempvouchernum", null);
                infoB.set("dischargevouchernum", null);
                infoB.set("carryovervouchernum", null);
                infoB.set("feevouchernum", null);
                infoB.set("fivoucherid", null);
                infoB.set("tempvoucherid", null);
                infoB.set("dischargevoucherid", null);
                infoB.set("carryovervoucherid", null);
                infoB.set("feevoucherid", null);

                //补齐A子单有而B子单没有的分录
                DynamicObjectCollection entryBs = infoB.getDynamicObjectCollection("entry");
                Map<Long, DynamicObject> ancEidEntryBMap = new HashMap<>(16);
                for (DynamicObject entryB : entryBs) {
                    // Entries lose their verify record link through writeoffid 0 and are indexed
                    // by ancestorentryid to find the gaps.
                    entryB.set("writeoffid", 0L);
                    ancEidEntryBMap.put(entryB.getLong("ancestorentryid"), entryB);
                }
                Map<Long, DynamicObject> curAncEidCostRecAMap = ancIdAncEIdCostRecAMap.get(ancestorBillId);
                if (curAncEidCostRecAMap != null) {
                    for (Map.Entry<Long, DynamicObject> curAncEidCostRecAEntry : curAncEidCostRecAMap.entrySet()) {
                        Long ancEid = curAncEidCostRecAEntry.getKey();
                        DynamicObject entryA = curAncEidCostRecAEntry.getValue();
                        // An A entry whose ancestorentryid the B lacks is copied in with its A
                        // amounts. Its id leaves noWriteChildEntryIds, so writeBackRecordB does
                        // not add the same amounts again.
                        if (ancEidEntryBMap.get(ancEid) == null) {
                            DynamicObject newEntry = entryBs.addNew();
                            DynamicObjectUtils.copy(entryA, newEntry);
                            newEntry.set("writeoffid", 0L);
                            noWriteChildEntryIds.remove(entryA.getLong("id"));
                        }
                    }
                }

                // Each new B is saved on its own inside the chunk loop.
                SaveServiceHelper.save(new DynamicObject[]{infoB});
            }
        });

        logger.info("createBRecs==>{}", billBNos);
    }

    /**
     * For each source needing a B, picks the split B with the largest write-off period whose end
     * period is null or 0 and whose period id is smaller than the reversal period id. Rows arrive
     * in descending period order and a source is marked done on its first match. E.g. Bs in
     * periods 30 and 20 against a reversal in 25: 30 fails the id test and 20 is kept.
     */
    private Set<Long> getMaxBeforeBRecIds(Map<Long, DynamicObject> needAddBAncestorBillIDycMap, Set<Long> bizBillIds, Set<Long> acctIds) {
        QFilter q = new QFilter("bizbillid", "in", bizBillIds);
        q.and("costaccount", "in", acctIds);
        q.and("writeoffstatus", "=", "B");
        q.and("issplitcreate", "=", Boolean.TRUE);
        q.and("calbilltype", "=", calBillType);
        q.and("entry.ancestorbillid", "in", needAddBAncestorBillIDycMap.keySet());
        String select = "id,writeoffendperiod,writeoffperiod,entry.ancestorbillid ancestorbillid";
        // 已找到核销续后子单B的源核算成本id
        Set<Long> hasAddAncIds = new HashSet<>(16);
        Set<Long> maxBeforeBRecIds = new HashSet<>(16);
        //按核销期间降序处理
        DataSet maxBeforeBDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", select, q.toArray(), null)
                .orderBy(new String[]{"writeoffperiod desc"});
        for (Row row : maxBeforeBDs) {
            Long ancestorBillId = row.getLong("ancestorbillid");
            Long writeoffPeriodId = row.getLong("writeoffperiod");
            Long writeoffendperiod = row.getLong("writeoffendperiod");
            DynamicObject costRecDyc = needAddBAncestorBillIDycMap.get(ancestorBillId);
            if (costRecDyc != null && !hasAddAncIds.contains(ancestorBillId) &&
                    (writeoffendperiod == null || writeoffendperiod == 0)) {
                // 未收尾的B记录，且核销期间早于冲销子单的核销期间
                DynamicObject writeOffPeriod = costRecDyc.getDynamicObject("writeoffperiod");
                long wfPeriod = writeOffPeriod.getLong("id");
                if (wfPeriod > writeoffPeriodId) {
                    maxBeforeBRecIds.add(row.getLong("id"));
                    hasAddAncIds.add(ancestorBillId);
                }
            }
        }
        return maxBeforeBRecIds;
    }

    /**
     * Builds the 'period id,source id' string key shared by the B lookups, e.g. 101 and 555 give
     * '101,555'; addEntryB splits it back on the comma.
     */
    private String buildWfPeriodAncIdKey(long writeoffPeriodId, long ancestorBillId) {
        StringBuilder sb = new StringBuilder();
        sb.append(writeoffPeriodId).append(",").append(ancestorBillId);
        String key = sb.toString();
        return key;
    }

    /**
     * Collects keys of split records of any writeoffstatus that already exist for the batch's
     * reversal periods, bills, cost accounts and sources. The filters are independent sets, so a
     * key may come from a combination that no single reversal has. Callers only test membership of
     * their own key.
     */
    private Set<String> getWfPeriodAncIdKeys(Set<DynamicObject> chargeOffCostRecords, Set<Long> srcCostRecordIds) {
        Set<String> wfPeriodAncIdKeys = new HashSet<>(16);
        Set<Long> bizBillIds = new HashSet<>(16);
        Set<Long> acctIds = new HashSet<>(16);
        Set<Long> wfPeriodIds = new HashSet<>(16);
        for (DynamicObject info : chargeOffCostRecords) {
            long bizbillId = info.getLong("bizbillid");
            long costaccountId = info.getDynamicObject("costaccount").getLong("id");
            DynamicObject writeOffPeriod = info.getDynamicObject("writeoffperiod");
            long writeoffPeriodId = writeOffPeriod.getLong("id");
            bizBillIds.add(bizbillId);
            acctIds.add(costaccountId);
            wfPeriodIds.add(writeoffPeriodId);
        }
        QFilter q = new QFilter("bizbillid", "in", bizBillIds);
        q.and("costaccount", "in", acctIds);
        q.and("writeoffperiod", "in", wfPeriodIds);
        q.and("issplitcreate", "=", Boolean.TRUE);
        q.and("calbilltype", "=", calBillType);
        q.and("entry.ancestorbillid", "in", srcCostRecordIds);
        logger.info("getBizIdAcctIdWfPeriodKeys-filter==>{}", q.toString());
        String selectFields = "bizbillid,costaccount,writeoffperiod,entry.ancestorbillid ancestorbillid";
        DataSet costRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", selectFields, q.toArray(), null);
        for (Row row : costRecDs) {
            String key = buildWfPeriodAncIdKey(row.getLong("writeoffperiod"), row.getLong("ancestorbillid"));
            wfPeriodAncIdKeys.add(key);
        }
        return wfPeriodAncIdKeys;
    }

    /**
     * 冲销回滚入口，在新事务中执行
     */
    public void chargeOffWriteRecord4RollBack(Set<Long> srcWriteOffRecordIds, Map<Long, Long> writeOffEndPeriodMap) {
        // Public rollback entry. It deletes the reversal records for the verify ids, subtracts the
        // original A amounts from the B entries, removes emptied B records and restores the given
        // end periods. The id set is refiltered only when bizBillIdsCache is empty; after
        // doChargeOffWriteRecord filtered it on this instance, it is used as is.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (bizBillIdsCache == null || bizBillIdsCache.isEmpty()) {
                    filterRecordIds(srcWriteOffRecordIds);
                }
                doChargeOffWriteRecord4RollBack(srcWriteOffRecordIds, writeOffEndPeriodMap);
            } catch (Throwable ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Undoes a reversal in this order: B write-back with the original A records, B cleanup,
     * deletion of the reversal bills, end-period restore, and verify flag restore.
     */
    private void doChargeOffWriteRecord4RollBack(Set<Long> srcWriteOffRecordIds, Map<Long,Long> writeOffEndPeriodMap) {
        logger.info("核算冲销接口处理开始（回滚）");
        long startTime = System.currentTimeMillis();
        //查找本次所有需要处理的A子单，含冲销子单
        QFilter q = new QFilter("entry.writeoffid", "in", srcWriteOffRecordIds);
        q.and("bizbillid", "in", bizBillIdsCache);
        Set<Long> srcCostRecordAIds = new HashSet<>(srcWriteOffRecordIds.size());
        Set<Long> chargeOffCostRecordAIds = new HashSet<>(srcWriteOffRecordIds.size());
        Set<Long> srcCostRecordIds = new HashSet<>(srcWriteOffRecordIds.size());
        Set<Long> bizbillIds = new HashSet<>(srcWriteOffRecordIds.size());
        // Rows with ischargeoff true are reversal records and the others are originals.
        // calBillType ends with the value of the last row read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,ischargeoff,bizbillid,calbilltype,entry.ancestorbillid", q.toArray(), null)) {
            for (Row row : dataSet) {
                calBillType = row.getString("calbilltype");
                srcCostRecordIds.add(row.getLong("entry.ancestorbillid"));
                bizbillIds.add(row.getLong("bizbillid"));
                if (row.getBoolean("ischargeoff")) {
                    chargeOffCostRecordAIds.add(row.getLong("id"));
                } else {
                    srcCostRecordAIds.add(row.getLong("id"));
                }
            }
        }
        // Without a reversal record there is nothing to undo, and returning here leaves the B
        // records and flags untouched.
        if (chargeOffCostRecordAIds.isEmpty()) {
            logger.info("核算冲销接口处理结束（回滚），但是并未找到冲销子单，耗时：" + (System.currentTimeMillis() - startTime) + "ms");
            return;
        }
        //回写核销续后子单B
        Set<Long> bEntryIds;
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range, bizbillIds)})) {
            ctx.set();
            // Passes the original A ids with no filter set. Their positive amounts are subtracted
            // from every joined B entry in the same or a later period, and the touched B entry ids
            // are returned for cleanup.
            bEntryIds = writeBackRecordB(srcCostRecordAIds, bizbillIds, null);
        }
        // 删除核销续后子单B
        deleteRecordB(bEntryIds);
        // 删除上游核算成本单据已生成的冲销记录。
        deleteChargeBills(chargeOffCostRecordAIds, srcCostRecordAIds);
        // 还原核销收尾期间
        rollBackWriteOffEndPeriod(writeOffEndPeriodMap, bizbillIds);
        //反写上游单据成本核销成本记录校验标识
        writeBackAncestorBillVerifyField(srcCostRecordIds, true, bizbillIds);

        logger.info("核算冲销接口处理结束（回滚），耗时：" + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Writes each saved end period back onto the source record and onto every record whose entry
     * points to that source, both limited to the given bills. A null or empty map, as from
     * doUnChargeOff, changes nothing.
     */
    private void rollBackWriteOffEndPeriod(Map<Long, Long> writeOffEndPeriodMap, Set<Long> bizbillIds) {
        if (writeOffEndPeriodMap == null || writeOffEndPeriodMap.isEmpty()) {
            return;
        }
        //B成本记录
        QFilter q = new QFilter("entry.ancestorbillid", "in", writeOffEndPeriodMap.keySet());
        q.and("bizbillid", "in", bizbillIds);
        DynamicObject[] writeBackRecords = BusinessDataServiceHelper.load("cal_costrecord",
                "id,writeoffendperiod,entry.ancestorbillid", q.toArray());
        for (DynamicObject costRecordDyc : writeBackRecords) {
            long ancestorbillid =  costRecordDyc.getDynamicObjectCollection("entry").get(0).getLong("ancestorbillid");
            // Each record takes the value saved for its first entry's ancestorbillid.
            costRecordDyc.set("writeoffendperiod", writeOffEndPeriodMap.get(ancestorbillid));
        }
        SaveServiceHelper.save(writeBackRecords);

        //A成本记录
        q = new QFilter("id", "in", writeOffEndPeriodMap.keySet());
        q.and("bizbillid", "in", bizbillIds);
        DynamicObject[] srcWriteBackRecords = BusinessDataServiceHelper.load("cal_costrecord",
                "id,writeoffendperiod", q.toArray());
        for (DynamicObject costRecordDyc : srcWriteBackRecords) {
            costRecordDyc.set("writeoffendperiod", writeOffEndPeriodMap.get(costRecordDyc.getLong("id")));
        }
        SaveServiceHelper.save(srcWriteBackRecords);
    }

    /**
     * Deletes the reversal sub-records, hands a filter for reversal adjustments to
     * AdjBillDeleteHelper, then resets fischargeoffed on the originals by SQL. That reset lets
     * getCostRecordDycs select the originals again.
     */
    private void deleteChargeBills(Set<Long> chargeOffCostRecordAIds, Set<Long> srcCostRecordAIds) {
        //1、删除冲销子单
        DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity"), chargeOffCostRecordAIds.toArray());
        //2、删除冲销成本调整单
        QFilter q = new QFilter("entryentity.invbillid", "in", srcCostRecordAIds);
        // Reversal adjustments are found through the invbillid they carry, which points at the
        // original A record, combined with their own ischargeoff flag.
        q.and("ischargeoff", "=", Boolean.TRUE);
        new AdjBillDeleteHelper().delete(q);
        //3、恢复未冲销的状态
        String sql = "update t_cal_calcostrecord set fischargeoffed = '0' where fid in " + DBUtil.getInStringFromSet2(srcCostRecordAIds);
        DB.execute(CommonUtils.getCalDBRouteKey(), sql);
    }

    /***
     * 删除核销续后子单
     */
    private void deleteRecordB(Set<Long> bEntryIds) {
        //1、移除数量为0的B分录
        QFilter q = new QFilter("entry.id", "in", bEntryIds);
        // Works only on B records that hold one of the given entry ids. The first two steps save
        // their changes before the third step queries again.
        DynamicObject[] infos = BusinessDataServiceHelper.load("cal_costrecord_subentity",
                "id,entry.id,entry.baseqty", q.toArray());
        for (DynamicObject info : infos) {
            Iterator<DynamicObject> it = info.getDynamicObjectCollection("entry").iterator();
            while (it.hasNext()) {
                DynamicObject entry = it.next();
                BigDecimal baseQty = entry.getBigDecimal("baseqty");
                // compareTo ignores scale, so 0 and 0.00 both count as a zero quantity.
                if (BigDecimal.ZERO.compareTo(baseQty) == 0) {
                    it.remove();
                }
            }
        }
        SaveServiceHelper.save(infos);
        // 2、删除分录全部移除后的单据
        Set<Long> delIds = new HashSet<>(bEntryIds.size());
        // Only records whose entries were all removed are deleted, e.g. a B with entries of
        // baseqty 0 and 4 keeps the second entry and stays.
        for (DynamicObject info : infos) {
            if (info.getDynamicObjectCollection("entry").isEmpty()) {
                delIds.add(info.getLong("id"));
            }
        }
        if (!delIds.isEmpty()) {
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity"), delIds.toArray());
        }
        // 3、删除同核销期间没有对应A记录的B记录
        if (!bEntryIds.isEmpty()) {
            Set<Long> bizbillIds = new HashSet<>(16);
            Set<Long> costaccountIds = new HashSet<>(16);
            // Records deleted above no longer match these entry ids, so only the surviving B
            // records are checked against A records.
            q = new QFilter("entry.id", "in", bEntryIds);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "id,bizbillid,costaccount", q.toArray(), null)) {
                for (Row row : dataSet) {
                    bizbillIds.add(row.getLong("bizbillid"));
                    costaccountIds.add(row.getLong("costaccount"));
                }
            }
            QFilter qb = new QFilter("entry.id", "in", bEntryIds);
            QFilter qa = new QFilter("costaccount", "in", costaccountIds);
            qa.and("bizbillid", "in", bizbillIds);
            qa.and("issplitcreate", "=", Boolean.TRUE);
            qa.and("writeoffstatus", "=", "A");
            try (DataSet dataSetB = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "id,writeoffperiod,bizbillid,costaccount", qb.toArray(), null);
                 DataSet dataSetA = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                         "id,writeoffperiod,bizbillid,costaccount", qa.toArray(), null)
            ) {
                // Left join on period, bill and cost account. A B row with a null aid has no split
                // A record in its own period and is deleted.
                try (DataSet joinSet = dataSetB.leftJoin(dataSetA).on("writeoffperiod", "writeoffperiod")
                        .on("bizbillid", "bizbillid")
                        .on("costaccount", "costaccount")
                        .select(new String[]{"id as bid"}, new String[]{"id as aid"}).finish()) {
                    Set<Long> delbid = new HashSet<>(16);
                    for (Row row : joinSet) {
                        Long aid = row.getLong("aid");
                        if (aid == null) {
                            delbid.add(row.getLong("bid"));
                        }
                    }
                    if (!delbid.isEmpty()) {
                        QFilter filter = new QFilter("id", "in", delbid);
                        DeleteServiceHelper.delete("cal_costrecord_subentity", filter.toArray());
                    }
                }
            }
        }
    }

    /**
     * Stops the batch when some verify id has no A entry with that writeoffid. It also stops when
     * an entry of a source cost record already has fee estimate or fee allocation rows in
     * subentryentity or subentryentityest; the error names that source bill number.
     */
    private void doCheck(Set<Long> srcWriteOffRecordIds, DynamicObject[] costRecordAs) {
        Set<Long> unSyncRecordIds = new HashSet<>(srcWriteOffRecordIds);
        Set<Long> srcCostRecordIds = new HashSet<>(costRecordAs.length);
        for (DynamicObject info : costRecordAs) {
            for (DynamicObject entry : info.getDynamicObjectCollection("entry")) {
                srcCostRecordIds.add(entry.getLong("ancestorbillid"));
                // Ids still left after removing every entry's writeoffid are verify records for
                // which no split A record exists.
                unSyncRecordIds.remove(entry.getLong("writeoffid"));
            }
        }
        // 存在未找到对应子单的核销记录
        if (!unSyncRecordIds.isEmpty()) {
            noSplitBill();
        }

        QFilter q = new QFilter("id", "in", srcCostRecordIds);
        DynamicObject[] srcCostRecords = BusinessDataServiceHelper.load("cal_costrecord",
                "id,billno,entry.id,entry.subentryentity.id,entry.subentryentityest.id", q.toArray());
        for (DynamicObject srcCostRecord : srcCostRecords) {
            for (DynamicObject entry : srcCostRecord.getDynamicObjectCollection("entry")) {
                // 已费用暂估或费用分摊的不允许冲销
                if (!(entry.getDynamicObjectCollection("subentryentity").isEmpty() && entry.getDynamicObjectCollection("subentryentityest").isEmpty())) {
                    // 单据“%1$s”的核算成本记录已费用暂估过或费用分摊过。
                    String content = String.format(ResManager.loadKDString("单据“%1$s”的核算成本记录已费用暂估过或费用分摊过。", "CalChargeOffHelper_6", "fi-cal-mservice", new Object[]{}), srcCostRecord.getString("billno"));
                    throw new KDBizException(content);
                }
            }
        }
    }

    /**
     * Builds the reversal of one original A record and marks the original as reversed; both are
     * saved later in billsWriteToDB. The reversal gets a new id and negated amounts. It takes the
     * red write-off date and period and an 'HC-' bill number. Its voucher data is cleared and its
     * entries link back to the original.
     */
    private void handleCostRecord(DynamicObject oldCostRecord, Set<DynamicObject> chargeOffCostRecords
            , Set<Long> chargeOffCostRecordAIds, Map<Long, Long> chargeOffPeriodMap, Map<Long, Date> chargeOffDateMap, DynamicObject writeOffPeriodInfo, Date writeOffDate, int writeOffPeriodNumber, String chargeOffReason, Boolean isTempVoucher) {
        logger.info("被冲销子单：" + oldCostRecord.getString("billno"));
        DynamicObject chargeOffCostRecord = cloneCostRecord(oldCostRecord, "cal_costrecord_subentity");
        chargeOffCostRecords.add(chargeOffCostRecord);
        //id
        Long chargeOffBillId = DB.genLongId("t_cal_calcostrecord");
        chargeOffCostRecordAIds.add(chargeOffBillId);
        chargeOffCostRecord.set("id", chargeOffBillId);
        //数值转红
        costRecordToRed(chargeOffCostRecord);
        //核销日期
        chargeOffCostRecord.set("writeoffdate", writeOffDate);
        // Stores the reversal period and date per original A id, read later by getMaxAInfoMap and
        // createRecordBHasANoB.
        chargeOffPeriodMap.put(oldCostRecord.getLong("id"), writeOffPeriodInfo.getLong("id"));
        chargeOffDateMap.put(oldCostRecord.getLong("id"), writeOffDate);
        //单号
        chargeOffCostRecord.set("billno", "HC-" + writeOffPeriodNumber + "-" + oldCostRecord.getString("billno"));
        //核销期间
        chargeOffCostRecord.set("writeoffperiod", writeOffPeriodInfo);
        //备注
        chargeOffCostRecord.set("comment", chargeOffReason);
        //是否冲销单
        chargeOffCostRecord.set("ischargeoff", Boolean.TRUE);
        //核销收尾期间
        chargeOffCostRecord.set("writeoffendperiod", 0L);
        //凭证标识
        chargeOffCostRecord.set("isfivoucher", Boolean.FALSE);
        // Both voucher flags follow isTempVoucher, so the reversal of a temp-vouchered source
        // starts out marked as vouchered.
        chargeOffCostRecord.set("isvoucher", isTempVoucher);
        chargeOffCostRecord.set("istempvoucher", isTempVoucher);
        chargeOffCostRecord.set("isdischargevoucher", Boolean.FALSE);
        chargeOffCostRecord.set("iscostcarryover", Boolean.FALSE);
        chargeOffCostRecord.set("isfeevoucher", Boolean.FALSE);
        //凭证号及凭证id清空
        chargeOffCostRecord.set("fivouchernum", null);
        chargeOffCostRecord.set("tempvouchernum", null);
        chargeOffCostRecord.set("dischargevouchernum", null);
        chargeOffCostRecord.set("carryovervouchernum", null);
        chargeOffCostRecord.set("feevouchernum", null);
        chargeOffCostRecord.set("fivoucherid", null);
        chargeOffCostRecord.set("tempvoucherid", null);
        chargeOffCostRecord.set("dischargevoucherid", null);
        chargeOffCostRecord.set("carryovervoucherid", null);
        chargeOffCostRecord.set("feevoucherid", null);
        // 核算明细与源单明细关联
        int i = 0;
        // Entries are matched to the original by position, so the clone must keep the entry order.
        // srcbillentryid is what writeBackRecordB checks against noWriteChildEntryIds.
        for (DynamicObject costRecordEntry : chargeOffCostRecord.getDynamicObjectCollection("entry")) {
            costRecordEntry.set("srcbillid",oldCostRecord.getLong("id"));
            costRecordEntry.set("srcbillentryid",oldCostRecord.getDynamicObjectCollection("entry").get(i).getLong("id"));
            i++;
        }
        //旧核算成本已冲销
        oldCostRecord.set("ischargeoffed", Boolean.TRUE);
    }

    /**
     * Reverses one cost adjustment and marks the original as reversed; the original is saved
     * through costAdjustAllSet. The clone gets negated adjust amounts and biz and book dates equal
     * to the red write-off date. It also gets the reversal period, an 'HC-' bill number, status B,
     * the reversal flag and cleared voucher data.
     */
    private void handleCostAdjust(DynamicObject oldCostAdjust, Set<DynamicObject> chargeOffAdjusts, DynamicObject writeOffPeriodInfo, Date writeOffDate, int writeOffPeriodNumber, String chargeOffReason) {
        logger.info("被冲销成本调整单：" + oldCostAdjust.getString("billno"));
        DynamicObject chargeOffCostAdjust = cloneCostRecord(oldCostAdjust, "cal_costadjust_subentity");
        chargeOffAdjusts.add(chargeOffCostAdjust);
        costAdjustToRed(chargeOffCostAdjust);
        //日期
        chargeOffCostAdjust.set("bizdate", writeOffDate);
        chargeOffCostAdjust.set("bookdate", writeOffDate);
        //期间
        chargeOffCostAdjust.set("period", writeOffPeriodInfo);
        //单号
        chargeOffCostAdjust.set("billno", "HC-" + writeOffPeriodNumber + "-" + oldCostAdjust.getString("billno"));
        //备注
        chargeOffCostAdjust.set("remark", chargeOffReason);
        //单据状态
        chargeOffCostAdjust.set("billstatus", "B");
        //是否冲销单
        chargeOffCostAdjust.set("ischargeoff", Boolean.TRUE);
        //凭证相关清空
        chargeOffCostAdjust.set("isvoucher", Boolean.FALSE);
        //成本凭证号
        chargeOffCostAdjust.set("vouchernum", null);
        //成本凭证id
        chargeOffCostAdjust.set("voucherid", null);
        //旧成本调整已冲销
        oldCostAdjust.set("ischargeoffed", Boolean.TRUE);
    }

    /**
     * Applies the same reversal to a standard cost difference bill, also negating the difference
     * amount fields. The set passed as chargeOffAdjusts is, for this call, the standard cost
     * difference reversal set.
     */
    private void handleStdcostdiffbill(DynamicObject oldCostAdjust, Set<DynamicObject> chargeOffAdjusts, DynamicObject writeOffPeriodInfo, Date writeOffDate, int writeOffPeriodNumber, String chargeOffReason) {
        WriteLogHelper.writeInfoLog(logger, "handleStdcostdiffbill："+oldCostAdjust.getString("billno"), new Object[0]);
        DynamicObject chargeOffCostAdjust = cloneCostRecord(oldCostAdjust, "cal_stdcostdiffbill");
        chargeOffAdjusts.add(chargeOffCostAdjust);
        costStdcostdiffbillToRed(chargeOffCostAdjust);
        //日期
        chargeOffCostAdjust.set("bizdate", writeOffDate);
        chargeOffCostAdjust.set("bookdate", writeOffDate);
        //期间
        chargeOffCostAdjust.set("period", writeOffPeriodInfo);
        //单号
        chargeOffCostAdjust.set("billno", "HC-" + writeOffPeriodNumber + "-" + oldCostAdjust.getString("billno"));
        //备注
        chargeOffCostAdjust.set("remark", chargeOffReason);
        //单据状态
        chargeOffCostAdjust.set("billstatus", "B");
        //是否冲销单
        chargeOffCostAdjust.set("ischargeoff", Boolean.TRUE);
        //凭证相关清空
        chargeOffCostAdjust.set("isvoucher", Boolean.FALSE);
        //成本凭证号
        chargeOffCostAdjust.set("vouchernum", null);
        //成本凭证id
        chargeOffCostAdjust.set("voucherid", null);
        //旧成本调整已冲销
        oldCostAdjust.set("ischargeoffed", Boolean.TRUE);
    }

    /**
     * Negates the listed amounts in place on every entry and every cost element row, e.g. baseqty
     * 10 becomes -10 and -2 becomes 2.
     */
    private void costRecordToRed(DynamicObject costRecordInfo) {
        DynamicObjectCollection entrys = costRecordInfo.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            for (String field : COSTRECORD_RED_ENTRYFIELDS) {
                entry.set(field, entry.getBigDecimal(field).negate());
            }
            for (DynamicObject detail : entry.getDynamicObjectCollection("subentrycostelement")) {
                for (String field : COSTRECORD_RED_SUBENTRYFIELDS) {
                    detail.set(field, detail.getBigDecimal(field).negate());
                }
            }
        }
    }

    /**
     * Negates adjustamt on each entryentity row and sub_adjustamt on each of its subentryentity
     * rows; other amounts stay as cloned.
     */
    private void costAdjustToRed(DynamicObject costAdjustInfo) {
        DynamicObjectCollection entrys = costAdjustInfo.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            entry.set("adjustamt", entry.getBigDecimal("adjustamt").negate());
            for (DynamicObject detail : entry.getDynamicObjectCollection("subentryentity")) {
                detail.set("sub_adjustamt", detail.getBigDecimal("sub_adjustamt").negate());
            }
        }
    }

    /**
     * Works like costAdjustToRed but also negates the diff_ and ddiff_ fields. Those may be null
     * and are then skipped, while adjustamt and sub_adjustamt are negated directly.
     */
    private void costStdcostdiffbillToRed(DynamicObject costAdjustInfo) {
        DynamicObjectCollection entrys = costAdjustInfo.getDynamicObjectCollection("entryentity");
        BigDecimal fieldAmt;
        for (DynamicObject entry : entrys) {
            entry.set("adjustamt", entry.getBigDecimal("adjustamt").negate());
            //父级金额字段红冲
            for (String field : AMT_FIELDS) {
                fieldAmt = entry.getBigDecimal(field);
                if(fieldAmt != null){
                    entry.set(field, fieldAmt.negate());
                }
            }
            for (DynamicObject detail : entry.getDynamicObjectCollection("subentryentity")) {
                detail.set("sub_adjustamt", detail.getBigDecimal("sub_adjustamt").negate());
                //子级金额字段红冲
                for (String field : SUB_AMT_FIELDS) {
                    fieldAmt = detail.getBigDecimal(field);
                    if(fieldAmt != null){
                        detail.set(field, fieldAmt.negate());
                    }
                }
            }
        }
    }

    /**
     * Saves the originals, now flagged as reversed, before their reversals. For each adjustment
     * kind it then saves all originals and the reversals, reloads the reversals by id and runs the
     * audit operation. Any error or validation message throws a KDBizException listing the
     * messages, which rolls back the whole reversal in chargeOffWriteRecord.
     */
    private void billsWriteToDB(Set<DynamicObject> chargeOffCostRecords, DynamicObject[] costRecordAs, Set<DynamicObject> chargeOffAdjusts, Set<DynamicObject> costAdjustAllSet,
                                Set<DynamicObject> chargeOffstdcostdiffbills, Set<DynamicObject> stdcostdiffbillAllSet) {
        // The original A records are saved only when reversal records exist for them.
        if (!chargeOffCostRecords.isEmpty()) {
            //成本核算
            SaveServiceHelper.save(costRecordAs);
            //冲销成本核算
            SaveServiceHelper.save(chargeOffCostRecords.toArray(new DynamicObject[0]));
        }
        // 普通的成本调整单和冲销成本调整单
        if (!chargeOffAdjusts.isEmpty()) {
            //成本调整单
            SaveServiceHelper.save(costAdjustAllSet.toArray(new DynamicObject[0]));
            //冲销成本调整单
            SaveServiceHelper.save(chargeOffAdjusts.toArray(new DynamicObject[0]));
            //审核冲销成本调整单
            Set<Long> costAdjustIdSet = new HashSet<>(chargeOffAdjusts.size());
            // Reloads the saved reversals by id and entity type so the audit operation receives
            // the persisted bills.
            for (DynamicObject info : chargeOffAdjusts) {
                costAdjustIdSet.add(info.getLong("id"));
            }
            DynamicObject[] auditCostAdjusts = BusinessDataServiceHelper.load(costAdjustIdSet.toArray(),
                    EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
            OperateOption option = OperateOption.create();
            // Sets the ishasright variable on the option before running audit on
            // cal_costadjust_subentity.
            option.setVariableValue("ishasright", "true");
            OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity", auditCostAdjusts, option);
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            if ((!errors.isEmpty())) {
                StringBuilder msg = new StringBuilder();
                msg.append(ResManager.loadKDString("成本调整单审核失败：", "CalChargeOffHelper_2", "fi-cal-mservice", new Object[]{}));
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    msg.append(operror.getMessage()).append('\n');
                }
                throw new KDBizException(msg.toString());
            }
        }
        // 标准成本差异调整单和冲销标准成本差异调整单
        if (!chargeOffstdcostdiffbills.isEmpty()) {
            //标准成本差异调整单
            SaveServiceHelper.save(stdcostdiffbillAllSet.toArray(new DynamicObject[0]));
            //冲销标准成本差异调整单
            SaveServiceHelper.save(chargeOffstdcostdiffbills.toArray(new DynamicObject[0]));
            //审核冲销标准成本差异调整单
            Set<Long> costAdjustIdSet = new HashSet<>(chargeOffAdjusts.size());
            // Same audit flow for cal_stdcostdiffbill; the error message text and key are shared
            // with the adjustment branch.
            for (DynamicObject info : chargeOffstdcostdiffbills) {
                costAdjustIdSet.add(info.getLong("id"));
            }
            DynamicObject[] auditCostAdjusts = BusinessDataServiceHelper.load(costAdjustIdSet.toArray(),
                    EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill"));
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_stdcostdiffbill", auditCostAdjusts, option);
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            if ((!errors.isEmpty())) {
                StringBuilder msg = new StringBuilder();
                msg.append(ResManager.loadKDString("成本调整单审核失败：", "CalChargeOffHelper_2", "fi-cal-mservice", new Object[]{}));
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    msg.append(operror.getMessage()).append('\n');
                }
                throw new KDBizException(msg.toString());
            }
        }
    }

    /**
     * 确定红字核销日期
     *
     * @param oldWriteOffDate 原核销记录核销日期
     * @param bookedDate      冲销记账日期
     * @param costAccountId   成本账簿ID
     * @param curPeriodMap    所有的当前财务期间
     */
    private Date getRedWriteOffDate(Date oldWriteOffDate, Date bookedDate, Long costAccountId, Map<Long, DynamicObject> curPeriodMap) {
        // A cost account without a current period has not finished initialization, and the whole
        // reversal aborts.
        DynamicObject curPeriod = curPeriodMap.get(costAccountId);
        if (curPeriod == null) {
            // 未结束初始化。
            throw new KDBizException(ResManager.loadKDString("成本账簿未结束初始化。", "CalChargeOffHelper_3", "fi-cal-mservice", new Object[]{}));
        }
        Date beginDate = curPeriod.getDate("begindate");
        // E.g. period start D1, old write-off date D2 and booked date D3 with D1 < D2 < D3 give
        // D3. bookedDate is compared directly, so it must not be null.
        Date maxDate = beginDate.compareTo(bookedDate) > 0 ? beginDate : bookedDate;
        maxDate = oldWriteOffDate.compareTo(maxDate) > 0 ? oldWriteOffDate : maxDate;
        return maxDate;
    }

    /**
     * Groups the vouchersource values of cal_voucher rows by costrecordid; ids with no voucher
     * rows are absent from the map.
     */
    private Map<Long, List<String>> getVouSourceMap(Set<Long> idSet) {
        Map<Long, List<String>> vouSourceMap = new HashMap<>(idSet.size());
        QFilter filter = new QFilter("costrecordid", "in", idSet);
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_voucher", "costrecordid,vouchersource",
                new QFilter[]{filter});
        for (DynamicObject info : coll) {
            List<String> list = vouSourceMap.get(info.getLong("costrecordid"));
            if (list == null) {
                list = new ArrayList<>(16);
                vouSourceMap.put(info.getLong("costrecordid"), list);
            }
            list.add(info.getString("vouchersource"));
        }
        return vouSourceMap;
    }

    /**
     * 成本记录是否有来源为A或B的凭证
     *
     * @return true:有凭证 false:无凭证
     */
    private boolean hasVoucher(Long recordID, Map<Long, List<String>> vouSourceMap) {
        // A record with no voucher rows, or only with sources other than A and B, counts as having
        // no voucher.
        List<String> voucherSources = vouSourceMap.get(recordID);
        if (voucherSources == null) {
            return false;
        }
        for (String vouchersource : voucherSources) {
            if ("A".equals(vouchersource) || "B".equals(vouchersource)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按A子单分录扣减对应核销续后子单B分录的数量和金额，返回被回写的B分录id
     */
    private Set<Long> writeBackRecordB(Set<Long> costRecordAIds, Set<Long> bizbillIds, Set<Long> noWriteChildEntryIds) {
        //billid,billno
        Map<Long, String> updateIdsMap = new HashMap<>();

        // Joins the B entries of the A records' sources with the A entries on ancestorentryid and
        // sums the A amounts per B entry. It adds the negated sums to the B entry and its cost
        // detail rows by batch SQL. Reversal amounts are negative, so B grows: entries of -3 and
        // -2 on one B add 5.
        QFilter qa = new QFilter("id", "in", costRecordAIds);
        Set<Long> ancestorIds = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "entry.ancestorbillid", qa.toArray(), null)) {
            for (Row row : dataSet) {
                ancestorIds.add(row.getLong("entry.ancestorbillid"));
            }
        }
        // B side: follow-up records in status B for the same sources and business bills, in any
        // write-off period.
        QFilter qb = new QFilter("entry.ancestorbillid", "in", ancestorIds);
        qb.and("writeoffstatus", "=", "B");
        qb.and("bizbillid", "in", bizbillIds);
        //key为B的分录id,value为A的字段值的汇总
        Map<Long, Map<String, BigDecimal>> bMap = new HashMap<>();
        // Adds the negated sums to seven entry columns; manufacture cost and resource are handled
        // by updateSql_a.
        final String updateSql = "update t_cal_calcostrecordentry set " +
                "fbaseqty = fbaseqty + ?," +
                "fmaterialcost = fmaterialcost + ?," +
                "fprocesscost = fprocesscost + ?," +
                "fstandardcost = fstandardcost + ?," +
                "ffee = ffee + ?," +
                "flocaltax = flocaltax + ?," +
                "factualcost = factualcost + ? " +
                "where fentryid = ?";
        final String updateSql_a = "update t_cal_calcostrecordentry set " +
                "fmanufacturecost = fmanufacturecost + ?," +
                "fresource = fresource + ? " +
                "where fentryid = ?";

        //key为B分录id，value是A分录id的集合
        Map<Long, Set<Long>> abIdMap = new HashMap<>();
        //已回写的A子单对应的源分录id
        Set<Long> aIDs = new HashSet<>(16);
        try (DataSet dataSetA = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord", "id,entry.id,entry.srcbillentryid,entry.baseqty,entry.materialcost,entry.processcost," +
                        "entry.standardcost,entry.fee,entry.manufacturecost,entry.resource,entry.localtax,entry.actualcost,entry.ancestorentryid,writeoffperiod",
                qa.toArray(), null)) {
            try (DataSet dataSetB = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "id,billno,entry.id,entry.ancestorentryid,writeoffperiod", qb.toArray(), null)) {
                try (DataSet joinSet = dataSetB.join(dataSetA)
                        .on("entry.ancestorentryid", "entry.ancestorentryid")
                        .select(new String[]{"id as bid", "billno", "entry.id as bentryid", "writeoffperiod as bwriteoffperiod"},
                                new String[]{"id as aid", "entry.id as aentryid", "entry.srcbillentryid as asrcentryid", "entry.baseqty as abaseqty",
                                        "entry.materialcost as amaterialcost", "entry.processcost as aprocesscost", "entry.standardcost as astandardcost",
                                        "entry.fee as afee", "entry.manufacturecost as amanufacturecost", "entry.resource as aresource",
                                        "entry.localtax as alocaltax", "entry.actualcost as aactualcost", "writeoffperiod as awriteoffperiod"}).finish()) {
                    // 多个A分录可能对应同一B分录
                    for (Row row : joinSet) {
                        //A的核销期间不能晚于B的核销期间
                        Long aWriteoffperiod = row.getLong("awriteoffperiod");
                        Long bWriteoffperiod = row.getLong("bwriteoffperiod");
                        // Pairs where the A period id is greater than the B period id are skipped,
                        // so only B records in the A period or later change.
                        if (aWriteoffperiod > bWriteoffperiod) {
                            continue;
                        }
                        Long bEntryId = row.getLong("bentryid");
                        Long aEntryId = row.getLong("aentryid");
                        Long aSrcEntryId = row.getLong("asrcentryid");

                        // With a filter set, only A entries whose srcbillentryid is still listed
                        // are used; a null set, as in rollback, uses every joined pair.
                        if (noWriteChildEntryIds != null && !noWriteChildEntryIds.contains(aSrcEntryId)) {
                            continue;
                        }
                        // aIDs collects the source entry ids written here; they are removed from
                        // the filter set before the voucher check runs.
                        aIDs.add(aSrcEntryId);
                        updateIdsMap.put(row.getLong("bid"), row.getString("billno"));
                        //同一B分录的A值累加
                        Map<String, BigDecimal> aMap = bMap.get(bEntryId);
                        Set<Long> aidSet = abIdMap.get(bEntryId);
                        if (aidSet == null) {
                            aidSet = new HashSet<>();
                            abIdMap.put(bEntryId, aidSet);
                        }
                        aidSet.add(aEntryId);
                        if (aMap == null) {
                            aMap = new HashMap<>(16);
                            aMap.put("baseqty", row.getBigDecimal("abaseqty"));
                            aMap.put("materialcost", row.getBigDecimal("amaterialcost"));
                            aMap.put("processcost", row.getBigDecimal("aprocesscost"));
                            aMap.put("standardcost", row.getBigDecimal("astandardcost"));
                            aMap.put("fee", row.getBigDecimal("afee"));
                            aMap.put("manufacturecost", row.getBigDecimal("amanufacturecost"));
                            aMap.put("resource", row.getBigDecimal("aresource"));
                            aMap.put("localtax", row.getBigDecimal("alocaltax"));
                            aMap.put("actualcost", row.getBigDecimal("aactualcost"));
                            bMap.put(bEntryId, aMap);
                        } else {
                            aMap.put("baseqty", aMap.get("baseqty").add(row.getBigDecimal("abaseqty")));
                            aMap.put("materialcost", aMap.get("materialcost").add(row.getBigDecimal("amaterialcost")));
                            aMap.put("processcost", aMap.get("processcost").add(row.getBigDecimal("aprocesscost")));
                            aMap.put("standardcost", aMap.get("standardcost").add(row.getBigDecimal("astandardcost")));
                            aMap.put("fee", aMap.get("fee").add(row.getBigDecimal("afee")));
                            aMap.put("manufacturecost", aMap.get("manufacturecost").add(row.getBigDecimal("amanufacturecost")));
                            aMap.put("resource", aMap.get("resource").add(row.getBigDecimal("aresource")));
                            aMap.put("localtax", aMap.get("localtax").add(row.getBigDecimal("alocaltax")));
                            aMap.put("actualcost", aMap.get("actualcost").add(row.getBigDecimal("aactualcost")));
                        }
                    }
                }
            }
        }

        //已回写的分录不再需要补B
        if (noWriteChildEntryIds != null) {
            // Removed ids count as already placed into a B, so later passes in this batch skip
            // them.
            noWriteChildEntryIds.removeAll(aIDs);
        }
        //回写的B单据已生成凭证时不允许冲销
        if (!updateIdsMap.isEmpty()) {
            // Any touched B record with a voucher of source A or B aborts the whole operation and
            // names its bill number; the update statements below have not run yet at that point.
            Map<Long, List<String>> vouSourceMap = getVouSourceMap(updateIdsMap.keySet());
            for (Map.Entry<Long, String> entry : updateIdsMap.entrySet()) {
                Long recordID = entry.getKey();
                String billNo = entry.getValue();
                if (hasVoucher(recordID, vouSourceMap)) {
                    StringBuffer msg = new StringBuffer();
                    msg.append(ResManager.loadKDString("未核销单据：", "CalChargeOffHelper_4", "fi-cal-mservice", new Object[]{}))
                            .append(billNo)
                            .append(ResManager.loadKDString("已生成凭证，导致冲销失败，请先删除凭证。", "CalChargeOffHelper_5", "fi-cal-mservice", new Object[]{}));
                    throw new KDBizException(msg.toString());
                }
            }
        }
        // One parameter list per update statement, each row ending with the B entry id used in the
        // where clause.
        List<Object[]> paramList = new ArrayList<>(bMap.size());
        List<Object[]> paramList_a = new ArrayList<>(bMap.size());
        for (Map.Entry<Long, Map<String, BigDecimal>> entry : bMap.entrySet()) {
            Map<String, BigDecimal> aMap = entry.getValue();
            paramList.add(new Object[]{
                    aMap.get("baseqty").negate(),
                    aMap.get("materialcost").negate(),
                    aMap.get("processcost").negate(),
                    aMap.get("standardcost").negate(),
                    aMap.get("fee").negate(),
                    aMap.get("localtax").negate(),
                    aMap.get("actualcost").negate(),
                    entry.getKey()});
            paramList_a.add(new Object[]{
                    aMap.get("manufacturecost").negate(),
                    aMap.get("resource").negate(),
                    entry.getKey()});
        }
        if (!paramList.isEmpty()) {
            // The updates add to the current column values on the cal database route, so running
            // them twice would add twice.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql, paramList);
        }
        if (!paramList_a.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql_a, paramList_a);
        }

        // Without joined A entries there are no detail rows to update.
        if (abIdMap.isEmpty()) {
            return bMap.keySet();
        }

        Set<Long> aidSet = new HashSet<>();
        for (Set<Long> set : abIdMap.values()) {
            aidSet.addAll(set);
        }

        //按成本子要素扣减B分录的成本明细
        DynamicObjectCollection costRecordADetailArray = QueryServiceHelper.query("cal_costrecord_detail",
                "id,entryid,costsubelement,actualcost,unitactualcost,baseqty,standardcost,unitstandardcost",
                new QFilter("entryid", "in", aidSet).toArray());
        // Cost detail rows of the joined A entries are grouped by A entry id. Each detail adds its
        // negated quantity and costs to the B detail row with the same entry and costsubelement.
        // Only existing B detail rows change; none are inserted.
        if (costRecordADetailArray == null || costRecordADetailArray.isEmpty()) {
            return bMap.keySet();
        }
        Map<Long, Set<DynamicObject>> aInfoMap = new HashMap<>();
        for (DynamicObject info : costRecordADetailArray) {
            Long aEntryId = info.getLong("entryid");
            Set<DynamicObject> set = aInfoMap.get(aEntryId);
            if (set == null) {
                set = new HashSet<>();
                aInfoMap.put(aEntryId, set);
            }
            set.add(info);
        }
        final String detailSql = "update t_cal_costrecord_detail set " +
                "fbaseqty = fbaseqty + ?," +
                "factualcost = factualcost + ?," +
                "fstandardcost = fstandardcost + ? " +
                "where fentryid = ? and fcostsubelementid = ?";

        List<Object[]> detailParamList = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> entry : abIdMap.entrySet()) {
            Long bEntryId = entry.getKey();
            Set<Long> aEntryIds = entry.getValue();
            for (Long aEntryId : aEntryIds) {
                Set<DynamicObject> aInfoSet = aInfoMap.get(aEntryId);
                if (aInfoSet != null) {
                    for (DynamicObject info : aInfoSet) {
                        detailParamList.add(new Object[]{
                                info.getBigDecimal("baseqty").negate(),
                                info.getBigDecimal("actualcost").negate(),
                                info.getBigDecimal("standardcost").negate(),
                                bEntryId,
                                info.getLong("costsubelement")});
                    }
                }
            }
        }
        if (!detailParamList.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), detailSql, detailParamList);
        }
        // Returns the B entry ids that received amounts; in rollback they drive deleteRecordB.
        return bMap.keySet();
    }

    /**
     * Makes sure each source has a B in the period of its latest A record at or after the reversal
     * period. A missing B is cloned from the A, and an existing B gets the A entries it lacks.
     * Both paths remove the copied A entry ids from noWriteChildEntryIds.
     */
    private void addNewRecordB(DynamicObject[] costRecords, Map<Long, Long> chargeOffPeriodMap, Map<Long, Date> chargeOffDateMap, Set<Long> srcCostRecordIds,
                              Set<Long> noWriteChildEntryIds) {
        //每个源核算成本在冲销期间及之后最新的A子单信息
        Map<String, Object[]> existAPeriodDate = getMaxAInfoMap(costRecords, chargeOffPeriodMap, chargeOffDateMap, srcCostRecordIds);
        //已存在的核销续后子单B
        Map<String, Long> ancIdWfIdBIdMap = getAncIdWfIdBIdMap(costRecords, existAPeriodDate);
        //已存在核销续后子单B的不用再新建
        existAPeriodDate.keySet().removeAll(ancIdWfIdBIdMap.keySet());
        logger.info("existAPeriodDate.keySet()==>{}", existAPeriodDate.keySet());

        //不存在核销续后子单B的，新建B
        createRecordBHasANoB(costRecords, existAPeriodDate, noWriteChildEntryIds, chargeOffPeriodMap, chargeOffDateMap);
        //已存在核销续后子单B的，补齐分录
        addEntryB(costRecords, noWriteChildEntryIds, ancIdWfIdBIdMap);
    }

    /**
     * Loads the existing B records found for the keys. For each batch A record it copies in the A
     * entries whose ancestorentryid those B records lack, and saves only B records that gained
     * entries.
     */
    private void addEntryB(DynamicObject[] costRecords, Set<Long> noWriteChildEntryIds, Map<String, Long> ancIdWfIdBIdMap) {
        if (ancIdWfIdBIdMap.isEmpty()) {
            return;
        }
        Set<Long> existBIds = new HashSet<>(ancIdWfIdBIdMap.values());

        //key:源核算成本id，value:核销续后子单B的id
        Map<Long, Set<Long>> ansIdBIdsMap = new HashMap<>(16);
        for (Map.Entry<String, Long> entry : ancIdWfIdBIdMap.entrySet()) {
            // The source id is the part after the comma in the 'period,source' key, e.g. '101,555'
            // gives 555.
            Long ansId = Long.valueOf(entry.getKey().split(",")[1]);
            Set<Long> bIds = ansIdBIdsMap.computeIfAbsent(ansId, k -> new HashSet<>(16));
            bIds.add(entry.getValue());
        }

        //加载已有的核销续后子单B
        DynamicObject[] existBInfos = BusinessDataServiceHelper.load("cal_costrecord_subentity",
                getEntityFields("cal_costrecord_subentity"), new QFilter("id", "in", existBIds).toArray());

        //核算成本记录id，dynamicObject对象
        Map<Long, DynamicObject> bCostRecIdDycMap = new HashMap<>(16);
        for (DynamicObject bInfo : existBInfos) {
            bCostRecIdDycMap.put((Long) bInfo.getPkValue(), bInfo);
        }
        //需要新增分录的B单据集合
        Set<DynamicObject> allNeedAddEntryRecordBs = new HashSet<>(16);
        for (DynamicObject infoA : costRecords) {
            DynamicObjectCollection entryDycs = infoA.getDynamicObjectCollection("entry");
            long ancestorBillId = entryDycs.get(0).getLong("ancestorbillid");
            Set<Long> tmpExistBIds = ansIdBIdsMap.get(ancestorBillId);
            // A records whose source has no existing B at the found period are skipped here.
            if (tmpExistBIds == null || tmpExistBIds.isEmpty()) {
                continue;
            }
            List<DynamicObject> tmpExistBDycs = new ArrayList<>(16);
            for (Long tmpExistBId : tmpExistBIds) {
                tmpExistBDycs.add(bCostRecIdDycMap.get(tmpExistBId));
            }
            DynamicObject[] tmpExistBInfos = tmpExistBDycs.toArray(new DynamicObject[0]);
            //补齐B子单缺少的分录
            Set<DynamicObject> needAddEntryRecordBs = addNewRecordBEntry(tmpExistBIds, infoA, noWriteChildEntryIds, tmpExistBInfos);
            allNeedAddEntryRecordBs.addAll(needAddEntryRecordBs);
        }
        SaveServiceHelper.save(allNeedAddEntryRecordBs.toArray(new DynamicObject[0]));
    }

    /**
     * 为没有核销续后子单B的A子单新建B子单
     */
    private void createRecordBHasANoB(DynamicObject[] costRecords, Map<String, Object[]> existAPeriodDate, Set<Long> noWriteChildEntryIds, Map<Long, Long> chargeOffPeriodMap, Map<Long, Date> chargeOffDateMap) {
        // For each key still without a B, clones the batch A record of that source into a new B in
        // the key's period. The clone carries all A entries and amounts, so their ids leave
        // noWriteChildEntryIds.
        if (existAPeriodDate.isEmpty()) {
            return;
        }
        Set<Long> wfPeriodIds = new HashSet<>(16);

        for (Object[] value : existAPeriodDate.values()) {
            wfPeriodIds.add((Long) value[1]);
        }

        Map<Long, Integer> periodNumberMap = new HashMap<>(16);
        // Period numbers (year times 100 plus number) for the bill numbers, read once for all
        // periods involved.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
                "id,periodyear,periodnumber", new QFilter("id", "in", wfPeriodIds).toArray(), null)) {
            for (Row row : dataSet) {
                int period = row.getInteger("periodyear") * 100 + row.getInteger("periodnumber");
                periodNumberMap.put(row.getLong("id"), period);
            }
        }

        Set<DynamicObject> infoBs = new HashSet<>(16);
        //key:源核算成本id，value:当前的A子单
        Map<Long, DynamicObject> ansIdACostRecDycMap = new HashMap<>(16);
        for (DynamicObject infoA : costRecords) {
            DynamicObjectCollection entryDycs = infoA.getDynamicObjectCollection("entry");
            long ancestorBillId = entryDycs.get(0).getLong("ancestorbillid");
            // One A record per source; the one-A-per-source batching means no source maps to two A
            // records here.
            ansIdACostRecDycMap.put(ancestorBillId, infoA);
        }

        //收集生成的单据编号，统一输出日志
        Set<String> billBNos = new HashSet<>(4);
        for (Map.Entry<String, Object[]> entry : existAPeriodDate.entrySet()) {
            Object[] value = entry.getValue();
            Long ancId = (Long) value[0];
            Long writeOffPeriodB = (Long) value[1];
            Date periodDate = (Date) value[2];
            //对应的A子单
            DynamicObject infoA = ansIdACostRecDycMap.get(ancId);
            //冲销期间
            Long chargeOffPeriod = chargeOffPeriodMap.get(infoA.getLong("id"));
            //冲销日期
            Date chargeOffDate = chargeOffDateMap.get(infoA.getLong("id"));

            DynamicObject infoB = cloneCostRecord(infoA, "cal_costrecord_subentity");
            for (DynamicObject entryA : infoA.getDynamicObjectCollection("entry")) {
                noWriteChildEntryIds.remove(entryA.getLong("id"));
            }

            infoB.set("writeoffperiod_id", writeOffPeriodB);
            if (writeOffPeriodB.longValue() == chargeOffPeriod.longValue()) {
                //与冲销期间相同时取冲销日期，否则取查到的A记录的核销日期
                infoB.set("writeoffdate", chargeOffDate);
            } else {
                infoB.set("writeoffdate", periodDate);
            }

            infoB.set("writeoffstatus", "B");
            infoB.set("writeofftype", null);
            infoB.set("ischargeoff", Boolean.FALSE);
            infoB.set("ischargeoffed", Boolean.FALSE);
            //核销收尾期间清零
            infoB.set("writeoffendperiod_id", 0L);
            //核算单号修改
            String srcBillNo = infoA.getString("billnumber");
            String billno = srcBillNo + "-B-" + periodNumberMap.get(writeOffPeriodB);
            infoB.set("billno", billno);
            billBNos.add(billno);
            //凭证相关清空
            infoB.set("isvoucher", Boolean.FALSE);
            infoB.set("isfivoucher", Boolean.FALSE);
            infoB.set("istempvoucher", Boolean.FALSE);
            infoB.set("isdischargevoucher", Boolean.FALSE);
            infoB.set("iscostcarryover", Boolean.FALSE);
            infoB.set("isfeevoucher", Boolean.FALSE);
            infoB.set("fivouchernum", null);
            infoB.set("tempvouchernum", null);
            infoB.set("dischargevouchernum", null);
            infoB.set("carryovervouchernum", null);
            infoB.set("feevouchernum", null);
            infoB.set("fivoucherid", null);
            infoB.set("tempvoucherid", null);
            infoB.set("dischargevoucherid", null);
            infoB.set("carryovervoucherid", null);
            infoB.set("feevoucherid", null);

            for (DynamicObject entryB : infoB.getDynamicObjectCollection("entry")) {
                // Entries keep the A amounts but lose the verify record link through writeoffid 0.
                entryB.set("writeoffid", 0L);
            }
            infoBs.add(infoB);

        }
        if (!infoBs.isEmpty()) {
            // All new B records of the batch are saved in one call.
            SaveServiceHelper.save(infoBs.toArray(new DynamicObject[0]));
        }
        logger.info("createRecordBHasANoB==>{}", billBNos);
    }

    /**
     * 返回已存在的核销续后子单B，key:核销期间,源核算成本id，value:B单据id
     */
    private Map<String, Long> getAncIdWfIdBIdMap(DynamicObject[] costRecords, Map<String, Object[]> existAPeriodDate) {
        // An empty key map returns at once. For several rows with the same period and source, the
        // last row read sets the B id.
        Map<String, Long> ancIdWfIdBIdMap = new HashMap<>(16);
        if (existAPeriodDate.isEmpty()) {
            return ancIdWfIdBIdMap;
        }
        Set<Long> bizBillids = new HashSet<>(16);
        Set<Long> acctIds = new HashSet<>(16);
        for (DynamicObject infoA : costRecords) {
            Long bizBillId = infoA.getLong("bizbillid");
            Long costAccountId = infoA.getDynamicObject("costaccount").getLong("id");
            bizBillids.add(bizBillId);
            acctIds.add(costAccountId);
        }
        Set<Long> ancIds = new HashSet<>(16);
        Set<Long> wfPeriodIds = new HashSet<>(16);

        for (Object[] value : existAPeriodDate.values()) {
            ancIds.add((Long) value[0]);
            wfPeriodIds.add((Long) value[1]);
        }
        QFilter q = new QFilter("writeoffperiod", "in", wfPeriodIds);
        q.and("bizbillid", "in", bizBillids);
        q.and("costaccount", "in", acctIds);
        q.and("writeoffstatus", "=", "B");
        q.and("issplitcreate", "=", Boolean.TRUE);
        q.and("calbilltype", "=", calBillType);
        q.and("entry.ancestorbillid", "in", ancIds);
        logger.info("getAncIdWfIdBIdMap-filter==>{}", q.toString());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,writeoffperiod,entry.ancestorbillid ancestorbillid", q.toArray(), null)) {
                for (Row row : dataSet) {
                    Long wfPeriodId = row.getLong("writeoffperiod");
                    Long ancId = row.getLong("ancestorbillid");
                    String key = buildWfPeriodAncIdKey(wfPeriodId, ancId);
                    ancIdWfIdBIdMap.put(key, row.getLong("id"));
                }
        }
        logger.info("ancIdWfIdBIdMap==>{}", ancIdWfIdBIdMap);
        return ancIdWfIdBIdMap;
    }

    /***
     * 返回每个源核算成本在冲销期间及之后核销日期最大的A记录，key:核销期间,源核算成本id，value:{源核算成本id, 核销期间, 核销日期}
     * @param costRecords 核算成本单据A单
     * @param chargeOffPeriodMap 本次核销的核算成本记录id对应的核销期间
     * @param srcCostRecordIds 上游核算成本ancestorbillids
     */
    private Map<String, Object[]> getMaxAInfoMap(DynamicObject[] costRecords, Map<Long, Long> chargeOffPeriodMap,
                                                 Map<Long, Date> chargeOffDateMap, Set<Long> srcCostRecordIds) {
        // The query bound is the smallest reversal period id of the batch; rows below a source's
        // own reversal period id are skipped afterwards. A null or empty array returns an empty
        // map.
        Map<String, Object[]> maxAInfoMap = new HashMap<>(16);
        if (costRecords == null || costRecords.length < 1) {
            return maxAInfoMap;
        }
        Long minWfPeriod = null;
        Set<Long> bizBillIds = new HashSet<>(16);
        Set<Long> acctIds = new HashSet<>(16);
        //上游核算成本ancestorbillid与本次核销期间
        Map<Long, Long> ancestorBillIdWfPeriodMap = new HashMap<>(16);
        for (DynamicObject infoA : costRecords) {
            Long chargeOffPeriod = chargeOffPeriodMap.get(infoA.getLong("id"));
            Date chargeOffDate = chargeOffDateMap.get(infoA.getLong("id"));
            Long bizBillId = infoA.getLong("bizbillid");
            Long costAccountId = infoA.getDynamicObject("costaccount").getLong("id");
            bizBillIds.add(bizBillId);
            acctIds.add(costAccountId);
            DynamicObjectCollection entryDycs = infoA.getDynamicObjectCollection("entry");
            long ancestorBillId = entryDycs.get(0).getLong("ancestorbillid");
            ancestorBillIdWfPeriodMap.put(ancestorBillId, chargeOffPeriod);
            // Tracks the smallest reversal period id across the batch for the query's lower bound.
            if (minWfPeriod == null || minWfPeriod.compareTo(chargeOffPeriod) > 0) {
                minWfPeriod = chargeOffPeriod;
            }
        }
        QFilter q = new QFilter("writeoffperiod", ">=", minWfPeriod);
        q.and("bizbillid", "in", bizBillIds);
        q.and("costaccount", "in", acctIds);
        q.and("writeoffstatus", "=", "A");
        q.and("issplitcreate", "=", Boolean.TRUE);
        q.and("entry.ancestorbillid", "in", srcCostRecordIds);

        // 已取到A记录的源核算成本id
        Set<Long> hasAddAncIds = new HashSet<>(16);
        String selectFields = "writeoffperiod,writeoffdate,entry.ancestorbillid ancestorbillid";
        logger.info("getMaxAInfoMap-filter==>{}", q.toString());
        //按核销日期降序处理
        Map<String, String> keyMaps = new HashMap<>(4);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                selectFields, q.toArray(), "writeoffdate desc")) {
            for (Row row : dataSet) {
                Long ancestorBillId = row.getLong("ancestorbillid");
                Long aWfPeriod = ancestorBillIdWfPeriodMap.get(ancestorBillId);
                Long wfPeriodId = row.getLong("writeoffperiod");
                Date wfDate = row.getDate("writeoffdate");
                // Rows arrive latest write-off date first, so the first row of a source at or
                // after its reversal period wins. E.g. rows dated D3 in period 40 and D2 in period
                // 30, with reversal period 30, give the D3 row.
                if (aWfPeriod != null && !hasAddAncIds.contains(ancestorBillId) && wfPeriodId.compareTo(aWfPeriod) >= 0) {
                    String key = buildWfPeriodAncIdKey(wfPeriodId, ancestorBillId);
                    maxAInfoMap.put(key, new Object[]{ancestorBillId, wfPeriodId, wfDate});
                    keyMaps.put(key, ancestorBillId+"#"+wfPeriodId+"#"+wfDate);
                    hasAddAncIds.add(ancestorBillId);
                }
            }
        }
        logger.info("maxAInfoMap==>{}", keyMaps);
        return maxAInfoMap;
    }

    /**
     * Compares entries by ancestorentryid with a nested loop. Each A entry missing from a B is
     * added as a copy with writeoffid 0 and its id leaves noWriteChildEntryIds; the B is then
     * returned for saving. An empty existBIds yields an empty set.
     */
    private Set<DynamicObject> addNewRecordBEntry(Set<Long> existBIds, DynamicObject infoA, Set<Long> noWriteChildEntryIds, DynamicObject[] existBInfos) {
        Set<DynamicObject> infoBs = new HashSet<>(existBIds.size());
        if (!existBIds.isEmpty()) {
            //将B中没有的A分录补入B
            DynamicObjectCollection entryAs = infoA.getDynamicObjectCollection("entry");
            for (DynamicObject infoB : existBInfos) {
                boolean needSave = false;
                DynamicObjectCollection entryBs = infoB.getDynamicObjectCollection("entry");
                for (DynamicObject entryA : entryAs) {
                    boolean hasA = false;
                    for (DynamicObject entryB : entryBs) {
                        if (entryB.getLong("ancestorentryid") == entryA.getLong("ancestorentryid")) {
                            hasA = true;
                            break;
                        }
                    }
                    if (!hasA) {
                        DynamicObject newEntry = entryBs.addNew();
                        DynamicObjectUtils.copy(entryA, newEntry);
                        newEntry.set("writeoffid", 0L);
                        needSave = true;
                        noWriteChildEntryIds.remove(entryA.getLong("id"));
                    }
                }
                if (needSave) {
                    infoBs.add(infoB);
                }
            }
        }
        return infoBs;
    }

    /**
     * 反写上游单据成本核销成本记录校验标识
     *
     * @param ancestorIds 源核算成本记录id
     * @param isRollBack  是否回滚接口调用
     */
    private void writeBackAncestorBillVerifyField(Set<Long> ancestorIds, boolean isRollBack, Set<Long> bizbillIds) {
        // On reversal it starts from all sources, drops those that still have an active split A
        // record of writeofftype B, and sets issubbillinvoiceverify false on the rest. On rollback
        // it starts empty, adds the sources that have such a record and sets the flag true. A null
        // or empty id set does nothing.
        if (ancestorIds == null || ancestorIds.isEmpty()) {
            return;
        }
        // Works on a copy so the caller's source id set is not changed.
        Set<Long> copyAncestorIds = new HashSet<>(ancestorIds);
        if (isRollBack) {
            copyAncestorIds = new HashSet<>(ancestorIds.size());
        }
        QFilter isInvoiceFilter = new QFilter("entry.ancestorbillid", "in", ancestorIds);
        isInvoiceFilter.and("writeoffstatus", "=", "A");
        isInvoiceFilter.and("writeofftype", "=", "B");
        // Flags are matched as the characters '1' and '0': split-created, not a reversal and not
        // reversed.
        isInvoiceFilter.and("issplitcreate", "=", Character.valueOf('1'));
        isInvoiceFilter.and("ischargeoff", "=", Character.valueOf('0'));
        isInvoiceFilter.and("ischargeoffed", "=", Character.valueOf('0'));
        isInvoiceFilter.and("bizbillid", "in", bizbillIds);
        DynamicObject[] isInvoiceRecords = BusinessDataServiceHelper.load("cal_costrecord", "entry.ancestorbillid", new QFilter[]{isInvoiceFilter});
        for (DynamicObject invoiceRecord : isInvoiceRecords) {
            DynamicObjectCollection recordEntry = invoiceRecord.getDynamicObjectCollection("entry");
            // Only the first entry's ancestorbillid is read; a record with no entry is ignored.
            if (recordEntry.size() > 0) {
                if (isRollBack) {
                    copyAncestorIds.add(recordEntry.get(0).getLong("ancestorbillid"));
                } else {
                    copyAncestorIds.remove(recordEntry.get(0).getLong("ancestorbillid"));
                }
            }
        }
        // Nothing is loaded or saved when the resulting set is empty.
        if (copyAncestorIds.isEmpty()) {
            return;
        }
        //上游单据核销记录
        QFilter writeBackIds = new QFilter("id", "in", copyAncestorIds);
        DynamicObject[] writeBackRecords = BusinessDataServiceHelper.load("cal_costrecord", "issubbillinvoiceverify", new QFilter[]{writeBackIds});
        for (DynamicObject writeBackRecord : writeBackRecords) {
            if (isRollBack) {
                writeBackRecord.set("issubbillinvoiceverify", Boolean.valueOf(true));
            } else {
                writeBackRecord.set("issubbillinvoiceverify", Boolean.valueOf(false));
            }
        }
        SaveServiceHelper.save(writeBackRecords);
    }

    /**
     * 查询源核算成本记录的核销收尾期间并清零，返回原收尾期间
     */
    private Map<Long, Long> clearWriteOffEndPeriod(Set<Long> ancestorIds, Set<Long> bizbillIds) {
        // Records each source's nonzero write-off end period, then sets it to 0 on the source and
        // on every record whose entry points to that source within the given bills. The returned
        // map, e.g. {555: 88}, lets rollBackWriteOffEndPeriod put 88 back.
        Map<Long, Long> writeOffEndPeriodMap = new HashMap<>(16);
        Set<Long> updateIdSet = new HashSet<>(ancestorIds.size());
        QFilter q = new QFilter("id", "in", ancestorIds);
        q.and("writeoffendperiod", "<>", 0L);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,writeoffendperiod", q.toArray(), null)) {
            for (Row row : dataSet) {
                writeOffEndPeriodMap.put(row.getLong("id"), row.getLong("writeoffendperiod"));
                updateIdSet.add(row.getLong("id"));
            }
        }
        if (updateIdSet.isEmpty()) {
            return writeOffEndPeriodMap;
        }
        //B成本记录
        q = new QFilter("entry.ancestorbillid", "in", updateIdSet);
        q.and("bizbillid", "in", bizbillIds);
        DynamicObject[] writeBackRecords = BusinessDataServiceHelper.load("cal_costrecord", "writeoffendperiod", q.toArray());
        for (DynamicObject costRecordDyc : writeBackRecords) {
            costRecordDyc.set("writeoffendperiod", 0L);
        }
        SaveServiceHelper.save(writeBackRecords);
        //A成本记录
        q = new QFilter("id", "in", updateIdSet);
        q.and("bizbillid", "in", bizbillIds);
        DynamicObject[] srcWriteBackRecords = BusinessDataServiceHelper.load("cal_costrecord", "writeoffendperiod", q.toArray());
        for (DynamicObject costRecordDyc : srcWriteBackRecords) {
            costRecordDyc.set("writeoffendperiod", 0L);
        }
        SaveServiceHelper.save(srcWriteBackRecords);
        return writeOffEndPeriodMap;
    }

    /**
     * Creates an empty object of the target entity and copies the source into it through
     * DynamicObjectUtils.copy; handleCostRecord then overwrites the id.
     */
    private DynamicObject cloneCostRecord(DynamicObject oldCostRecordInfo, String entityName) {
        DynamicObject newRecord = BusinessDataServiceHelper.newDynamicObject(entityName);
        DynamicObjectUtils.copy(oldCostRecordInfo, newRecord);
        return newRecord;
    }

    /**
     * Joins every field key from the entity metadata with commas and appends the entry sequence.
     * For cost records it also appends the subentryentity and subentryentityest ids. E.g. keys a
     * and b give 'a,b,entryentity.seq' for an adjustment entity.
     */
    private String getEntityFields(String entityName) {
        StringBuilder fields = new StringBuilder();
        MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(entityName);
        Set<String> selectorsSet = calEntityType.getAllFields().keySet();
        for (String o : selectorsSet) {
            fields.append(o).append(',');
        }
        if ("cal_costrecord_subentity".equals(entityName) || "cal_costrecord".equals(entityName)) {
            fields.append("entry.seq,");
            fields.append("entry.subentryentity.id,entry.subentryentityest.id");
        } else {
            fields.append("entryentity.seq");
        }
        return fields.toString();
    }

    /**
     * Loads matching AR and AP verify records, excluding bill type im_mdc_omcmplinbill. It then
     * refills the caller's set with the ids that pass the sync check and the start-date filter,
     * caching their business bill ids. AP records are used only when no AR record matched.
     */
    private void filterRecordIds(Set<Long> srcWriteOffRecordIds) {
        QFilter q = new QFilter("id", "in", srcWriteOffRecordIds);
        q.and("billtype", "!=", "im_mdc_omcmplinbill");
        DynamicObject[] arRecords = BusinessDataServiceHelper.load("ar_verifyrecord", "id,org,billdate,billid,billtype,billentryid,entry.e_billid,entry.e_billtype", q.toArray());
        DynamicObject[] apRecords = BusinessDataServiceHelper.load("ap_verifyrecord", "id,org,billdate,billid,billtype,billentryid,entry.e_billid,entry.e_billtype", q.toArray());
        // The set is emptied even when no record is kept, and the caller then stops with nothing
        // to do.
        srcWriteOffRecordIds.clear();
        if (arRecords != null && arRecords.length > 0) {
            arRecords = SynBizBillHelper.checkBillsSync(arRecords, true);
            arRecords = filterBeforeDateBills(arRecords);
            for (DynamicObject info : arRecords) {
                srcWriteOffRecordIds.add(info.getLong("id"));
                cacheBizBillIds(info);
            }
        } else if (apRecords != null && apRecords.length > 0) {
            apRecords = SynBizBillHelper.checkBillsSync(apRecords, true);
            apRecords = filterBeforeDateBills(apRecords);
            for (DynamicObject info : apRecords) {
                srcWriteOffRecordIds.add(info.getLong("id"));
                cacheBizBillIds(info);
            }
        }
    }

    /**
     * Caches the verify record's main bill id and each entry's e_billid, except for entries of
     * type ap_finapbill, ar_finarbill or ar_revcfmbill.
     */
    private void cacheBizBillIds(DynamicObject info) {
        bizBillIdsCache.add(info.getLong("billid"));
        for (DynamicObject entryDyc : info.getDynamicObjectCollection("entry")) {
            String assBillType = entryDyc.getString("e_billtype");
            // 财务应付单、财务应收单、收入确认单不缓存
            if (!"ap_finapbill".equals(assBillType) && !"ar_finarbill".equals(assBillType) && !"ar_revcfmbill".equals(assBillType)) {
                bizBillIdsCache.add(entryDyc.getLong("e_billid"));
            }
        }
    }

    /**
     * Keeps verify records that are initial bills, or whose billdate is on or after the earliest
     * start-period begin date among the org's enabled cost accounts. An org with no enabled
     * account drops all its non-initial records. Records pass through a HashSet, so their order is
     * not kept.
     */
    private DynamicObject[] filterBeforeDateBills(DynamicObject[] verifyRecords) {
        if (verifyRecords == null || verifyRecords.length == 0) {
            return new DynamicObject[0];
        }

        Set<Long> orgIds = new HashSet<>(verifyRecords.length);
        for (DynamicObject info : verifyRecords) {
            orgIds.add(info.getDynamicObject("org").getLong("id"));
        }
        QFilter q = new QFilter("org", "in", orgIds);
        // Only cost accounts with enable '1' count toward an org's start date.
        q.and("entry.costaccount.enable", "=", "1");
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_sysctrlentity", "org,entry.startperiod.begindate as begindate", q.toArray(), null);
        // Groups by org and keeps the minimum begin date, e.g. accounts starting D1 and D2 with D1
        // < D2 give D1.
        dataSet = dataSet.groupBy(new String[]{"org"}).min("begindate").finish();
        Map<Long, Date> calOrgMinDateMap = new HashMap<>(verifyRecords.length);
        for (Row row : dataSet) {
            calOrgMinDateMap.put(row.getLong("org"), row.getDate("begindate"));
        }

        Set<Long> initBillIdSet = getInitBillIdSet(verifyRecords);
        Set<DynamicObject> billSet = new HashSet<>(verifyRecords.length);
        for (DynamicObject info : verifyRecords) {
            Long billId = info.getLong("billid");
            if (initBillIdSet.contains(billId)) {
                billSet.add(info);
                continue;
            }
            Date billDate = info.getDate("billdate");
            Date calOrgMinDate = calOrgMinDateMap.get(info.getDynamicObject("org").getLong("id"));
            if (calOrgMinDate != null && !billDate.before(calOrgMinDate)) {
                billSet.add(info);
            }
        }
        return billSet.toArray(new DynamicObject[0]);
    }

    private Set<Long> getInitBillIdSet(DynamicObject[] verifyRecords) {
        // Groups bill ids by bill type number. For each type whose entity has an isinitbill
        // property, it queries which of those bills have isinitbill '1', merging all per-type
        // queries through Algo into one data set.
        Set<Long> initBillIdSet = new HashSet<>(16);
        Map<String, Set<Long>> billTypeAndIdMap = new HashMap<>(16);
        for (DynamicObject info : verifyRecords) {
            Long billId = info.getLong("billid");
            // A bill type value that is neither a String nor a DynamicObject leaves the name as a
            // single space.
            String billTypeName = " ";
            Object billType = info.get("billtype");
            if (billType instanceof String) {
                billTypeName = (String) billType;
            } else if (billType instanceof DynamicObject) {
                billTypeName = ((DynamicObject) billType).getString("number");
            }
            Set<Long> billlIdSet = billTypeAndIdMap.get(billTypeName);
            if (billlIdSet == null) {
                MainEntityType billEntity = MetadataServiceHelper.getDataEntityType(billTypeName);
                // A type with no metadata, or with no isinitbill property, is skipped, so its
                // bills never count as initial here.
                if (billEntity == null || billEntity.getProperty("isinitbill") == null) {
                    continue;
                }
                billlIdSet = new HashSet<>(16);
            }
            billlIdSet.add(billId);
            billTypeAndIdMap.put(billTypeName, billlIdSet);
        }

        List<OrmInput> billIOs = new ArrayList<>(16);
        QFilter q = new QFilter("isinitbill", "=", Character.valueOf('1'));
        for (Map.Entry<String, Set<Long>> entry : billTypeAndIdMap.entrySet()) {
            QFilter billQ = q.copy().and("id", "in", entry.getValue());
            OrmInput input = new OrmInput(this.getClass().getName(), entry.getKey(), "id", billQ.toArray());
            billIOs.add(input);
        }
        if (billIOs.isEmpty()) {
            return initBillIdSet;
        }
        Algo algo = Algo.create(this.getClass().getName());
        DataSet billDataSet = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));
        for (Row row : billDataSet) {
            initBillIdSet.add(row.getLong("id"));
        }
        return initBillIdSet;
    }

    /**
     * Public entry for a list of verify records or their entries; an empty input returns at once.
     * It groups the verify record ids of entries already written off by associated bill and reads
     * a book date and remark per associated bill. It then calls chargeOffWriteRecord once per bill
     * inside one transaction.
     */
    public void autoInvokeCharge(Collection<DynamicObject> wfRecordDycs, String wfRecordEntity) {
        if (wfRecordDycs.isEmpty()) {
            return;
        }
        //一对多
        Map<Long, Set<Long>> assBillIdWfIdsMap = new HashMap<>(16);
        //key:billtype，value:billids
        Map<String, Set<Long>> assBillTypeBillIdsMap = new HashMap<>(16);
        for (DynamicObject wfRecDyc : wfRecordDycs) {
            // Entry objects are read directly, while header objects are expanded into their entry
            // rows.
            if (wfRecDyc.getDataEntityType() instanceof EntryType) {
                this.getAssInfo(assBillIdWfIdsMap, assBillTypeBillIdsMap, wfRecDyc);
            } else {
                DynamicObjectCollection entryDycs = wfRecDyc.getDynamicObjectCollection("entry");
                for (DynamicObject entryDyc : entryDycs) {
                    this.getAssInfo(assBillIdWfIdsMap, assBillTypeBillIdsMap, entryDyc);
                }
            }
        }

        //关联单据id，对应核销备注
        Map<Long, String> assBillIdRemarkMap = new HashMap<>(16);
        //key:关联单据id，value:业务日期
        Map<Long, Date> assBillIdDateMap = new HashMap<>(16);
        // For each bill type, reads rows of wfRecordEntity whose main bill is one of the
        // associated bills and whose entry has the same type; the last row per bill sets its date
        // and remark.
        for (Map.Entry<String, Set<Long>> entry : assBillTypeBillIdsMap.entrySet()) {
            String assBillType = entry.getKey();
            Set<Long> assBillIds = entry.getValue();
            QFilter mainBillIdF = new QFilter("billid", "in", assBillIds);
            QFilter billTypeF = new QFilter("billtype", "=", assBillType);
            QFilter assBillTypeF = new QFilter("entry.e_billtype", "=", assBillType);
            DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), wfRecordEntity, "billid,entry.e_billdate bookdate,entry.e_writtenoffremark remark",
                    new QFilter[]{mainBillIdF, billTypeF, assBillTypeF}, null);
            for (Row row : billDs) {
                assBillIdRemarkMap.put(row.getLong("billid"), row.getString("remark"));
                assBillIdDateMap.put(row.getLong("billid"), row.getDate("bookdate"));
            }
        }
        try (TXHandle t = TX.required()) {
            for (Map.Entry<Long, Set<Long>> entry : assBillIdWfIdsMap.entrySet()) {
                Long assBillId = entry.getKey();
                String wfRemark = assBillIdRemarkMap.get(assBillId);
                Date bookDate = assBillIdDateMap.get(assBillId);
                // A bill without a book date is skipped, so its verify records are not reversed.
                if (bookDate == null) {
                    continue;
                }
                // bizDate and chargeOffDate are passed as null, and doChargeOffWriteRecord does
                // not read them. Each call registers its own AP voucher write-back listener and
                // adds to the same bizBillIdsCache.
                chargeOffWriteRecord(entry.getValue(), null, bookDate, null, wfRemark);
            }
        }
    }

    /**
     * Ignores entries not yet written off. Otherwise it files the entry's e_billid under its
     * e_billtype and adds the parent verify record id to that bill's set, so one associated bill
     * can collect several verify records.
     */
    private void getAssInfo(Map<Long, Set<Long>> assBillIdWfIdsMap, Map<String, Set<Long>> assBillTypeBillIdsMap, DynamicObject entryDyc) {
        boolean hadWf = entryDyc.getBoolean("e_hadwrittenoff");
        if (!hadWf) {
            return;
        }
        long assBillId = entryDyc.getLong("e_billid");
        String billType = entryDyc.getString("e_billtype");
        Set<Long> assBillIds = assBillTypeBillIdsMap.computeIfAbsent(billType, k -> new HashSet<>(16));
        assBillIds.add(assBillId);
        Set<Long> srcWfRecIds = assBillIdWfIdsMap.computeIfAbsent(assBillId, k -> new HashSet<>(16));
        srcWfRecIds.add(((DynamicObject) entryDyc.getParent()).getLong("id"));
    }

    /**
     * 冲销后自动反写冲销应付单的凭证
     */
    private void autoWriteBackApVou(Set<Long> srcWriteOffRecordIds) {
        // Chains four lookups: AP finance bills written off against purchase in-bills in these
        // verify records, then the AP bills written off against those, then the vouchers
        // ai_daptracker links to them, then the voucher numbers. It calls the fiApWriteBack
        // service once per voucher with its AP bill ids and number.
        logger.info("CalChargeOffHelper-autoWriteBackApVou-自动调用冲销应付单反写凭证-开始");
        Set<Long> chargeOffedApIds = getChargeOffedApIds(srcWriteOffRecordIds);
        Set<Long> chargeOffApIds = getChargeOffApIds(chargeOffedApIds);
        Map<Long, Set<Long>> vouIdApIdsMap = getVouIdApIdsMap(chargeOffApIds);
        Map<Long, String> vouIdVouNumMap = getVouIdVouNumMap(vouIdApIdsMap.keySet());
        for (Map.Entry<Long, Set<Long>> vouIdApIdsEnt : vouIdApIdsMap.entrySet()) {
            Long vouId = vouIdApIdsEnt.getKey();
            DispatchServiceHelper.invokeBizService("fi", "cal", "VoucherWriteBackService", "fiApWriteBack", new Object[]{"1", vouIdApIdsEnt.getValue(), vouId, vouIdVouNumMap.get(vouId)});
        }
        logger.info("CalChargeOffHelper-autoWriteBackApVou-自动调用冲销应付单反写凭证-结束");
    }

    /**
     * Maps gl_voucher ids to bill numbers; an empty id set returns an empty map without querying.
     */
    private Map<Long, String> getVouIdVouNumMap(Set<Long> vouIds) {
        Map<Long, String> vouIdVouNumMap = new HashMap<>(16);
        if (vouIds.isEmpty()) {
            return vouIdVouNumMap;
        }
        QFilter vouIdsF = new QFilter("id", "in", vouIds);
        DataSet vouDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher", "id,billno", new QFilter[]{vouIdsF}, null);
        for (Row row : vouDs) {
            vouIdVouNumMap.put(row.getLong("id"), row.getString("billno"));
        }
        return vouIdVouNumMap;
    }

    /**
     * Groups source bill ids from ai_daptracker by voucher id, so one voucher can carry several AP
     * bills into the write-back.
     */
    private Map<Long, Set<Long>> getVouIdApIdsMap(Set<Long> chargeOffApIds) {
        Map<Long, Set<Long>> vouIdApIdsMap = new HashMap<>(16);
        if (chargeOffApIds.isEmpty()) {
            return vouIdApIdsMap;
        }
        QFilter filter = new QFilter("sourcebillid", "in", chargeOffApIds);
        DataSet apDapDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ai_daptracker", "voucherid,sourcebillid", new QFilter[]{filter}, null);
        for (Row row : apDapDs) {
            Long voucherid = row.getLong("voucherid");
            Long sourcebillid = row.getLong("sourcebillid");
            Set<Long> sourcebillIds = vouIdApIdsMap.computeIfAbsent(voucherid, k -> new HashSet<>(16));
            sourcebillIds.add(sourcebillid);
        }
        return vouIdApIdsMap;
    }

    /**
     * Reads ap_verifyrecord rows whose main bill is one of the given AP bills and whose main and
     * entry bill types are both ap_finapbill, and returns their entry bill ids.
     */
    private Set<Long> getChargeOffApIds(Set<Long> chargeOffedApIds) {
        Set<Long> chargeOffApIds = new HashSet<>(16);
        if (chargeOffedApIds.isEmpty()) {
            return chargeOffApIds;
        }
        QFilter billIdF = new QFilter("billid", "in", chargeOffedApIds);
        QFilter billTypeF = new QFilter("billtype", "=", "ap_finapbill");
        QFilter assBillTypeF = new QFilter("entry.e_billtype", "=", "ap_finapbill");
        DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_verifyrecord", "billid,entry.e_billid as e_billid",
                new QFilter[]{billIdF, billTypeF, assBillTypeF}, null);
        for (Row row : billDs) {
            chargeOffApIds.add(row.getLong("e_billid"));
        }
        return chargeOffApIds;
    }

    /**
     * Returns the ap_finapbill entry bill ids of the given verify records that belong to purchase
     * in-bills and whose entry is already written off.
     */
    private Set<Long> getChargeOffedApIds(Set<Long> srcWriteOffRecordIds) {
        Set<Long> chargeOffedApIds = new HashSet<>(16);
        if (srcWriteOffRecordIds.isEmpty()) {
            return chargeOffedApIds;
        }
        QFilter wfRecIdsF = new QFilter("id", "in", srcWriteOffRecordIds);
        QFilter billTypeF = new QFilter("billtype", "=", "im_purinbill");
        QFilter assBillTypeF = new QFilter("entry.e_billtype", "=", "ap_finapbill");
        QFilter chargeOffedF = new QFilter("entry.e_hadwrittenoff", "=", Boolean.TRUE);
        DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_verifyrecord", "entry.e_billid as e_billid",
                new QFilter[]{wfRecIdsF, billTypeF, assBillTypeF, chargeOffedF}, null);
        for (Row row : billDs) {
            chargeOffedApIds.add(row.getLong("e_billid"));
        }
        return chargeOffedApIds;
    }

    /**
     * Runs rounds that each take the first remaining A record of every source group, so a batch
     * holds at most one A per source, as the per-source maps in the B steps need. E.g. X with A1,
     * A2 and Y with A3 give {A1, A3}, then {A2}, then an empty round that ends the loop. The map
     * is consumed.
     */
    private Map<Long, Long> splitByAncIdInvoke(Date bookedDate, String chargeOffReason, Map<Long, List<DynamicObject>> ancIdCostRecDycsMap) {
        Map<Long, Long> allWriteOffEndPeriodMap = new HashMap<>(16);
        int invokeTimes = 0;
        while (true) {
            List<DynamicObject> batchCostRecordDycs = new ArrayList<>(16);
            Set<Long> batchSrcWriteOffRecordIds = new HashSet<>(16);
            Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = ancIdCostRecDycsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, List<DynamicObject>> ancIdCostRecDycsEnt = iterator.next();
                List<DynamicObject> curCostRecDycs = ancIdCostRecDycsEnt.getValue();
                if (curCostRecDycs.isEmpty()) {
                    iterator.remove();
                    continue;
                }
                DynamicObject firstCostRecDyc = curCostRecDycs.remove(0);
                batchCostRecordDycs.add(firstCostRecDyc);
                DynamicObjectCollection entryDycs = firstCostRecDyc.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entryDycs) {
                    batchSrcWriteOffRecordIds.add(entry.getLong("writeoffid"));
                }
            }
            if (batchCostRecordDycs.isEmpty()) {
                // An empty first round means no A record was found at all, and the reversal aborts
                // with the not-split message.
                if (invokeTimes == 0) {
                    noSplitBill();
                }
                return allWriteOffEndPeriodMap;
            }
            DynamicObject[] batchCostRecAs = batchCostRecordDycs.toArray(new DynamicObject[0]);
            // Each batch runs the full reversal; writes from earlier batches stay in the same
            // transaction and are visible to later batches.
            Map<Long, Long> writeOffEndPeriodMap = doChargeOffByBatch(batchSrcWriteOffRecordIds, bookedDate, chargeOffReason, batchCostRecAs);
            allWriteOffEndPeriodMap.putAll(writeOffEndPeriodMap);
            invokeTimes++;
        }
    }

    /**
     * Always throws a KDBizException saying the verify record has no split A record yet.
     */
    private void noSplitBill() {
        throw new KDBizException(ResManager.loadKDString("核销记录未找到对应的核算成本记录子单，可能还在拆单或者拆单失败，请查看核算业务处理日志。", "CalChargeOffHelper_0", "fi-cal-mservice", new Object[]{}));
    }

    /**
     * 按源核算成本id对A子单分组
     */
    private Map<Long, List<DynamicObject>> getAncIdCostRecDycsMap(DynamicObject[] costRecordAs) {
        // Groups A records by their first entry's ancestorbillid, keeping load order within each
        // group. The lists must be mutable because splitByAncIdInvoke removes from them.
        Map<Long, List<DynamicObject>> ancIdCostRecDycsMap = new HashMap<>(16);
        for (DynamicObject costRecDyc : costRecordAs) {
            DynamicObjectCollection entryDycs = costRecDyc.getDynamicObjectCollection("entry");
            long ancestorBillId = entryDycs.get(0).getLong("ancestorbillid");
            List<DynamicObject> costRecDycs = ancIdCostRecDycsMap.computeIfAbsent(ancestorBillId, k -> new ArrayList<>(16));
            costRecDycs.add(costRecDyc);
        }
        return ancIdCostRecDycsMap;
    }
}
