/*
 * Splits the cost records of purchase and outsourced in-bills, following payable write-off
 * records, into a written-off A record and a remaining B record. doProcessor rejects records being
 * reversed, reloads them, then works inside a new transaction that is rolled back on any runtime
 * exception. split drives the inherited splitting, which calls back into dealRecordA and
 * dealRecordB to set quantities and costs on the two halves. For self-offset relations the
 * counterpart in-bills are split too; otherwise A records are marked invoice-verified and
 * payable-versus-cost differences become adjustment bills, saved and audited before the period,
 * audit and charge-off steps.
 */
package kd.fi.cal.business.process.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.process.inner.CostRecordAuditInvoker;
import kd.fi.cal.business.process.inner.OverWfAutoUnWfHelper;
import kd.fi.cal.business.process.inner.PrevCostAdjustProcessHelper;
import kd.fi.cal.chargeoff.CalChargeOffHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 采购入库核销拆单：按应付核销记录把采购（委外）入库的核算成本记录拆成已核销的 A 单和未核销的 B 单；
 * 与应付单核销时，应付金额与 A 单入库成本的差额生成核销成本调整单（标准成本计价的生成标准成本差异单）
 */
public class PurWriteOffServiceProcess extends AbstractWriteOffServiceProcess {

    /**
     * Logs the ids of adjustment bills after each successful audit.
     */
    private static final Log logger = LogFactory.getLog(PurWriteOffServiceProcess.class);

    /** 红蓝对冲的核销关系（入库与退货、应付与应付）：A 单核销类型为 A，辅方的入库单同样拆单 */
    private static final Set<String> RED_RELATIONS = new HashSet<>(Arrays.asList(
            "purself", "apfinself", "purwrittenoff", "purreturnwrittenoff", "ominself"));

    /**
     * Bill types treated as in-bills to split; both the main side of a record and its entry rows
     * are filtered by this set.
     */
    private static final Set<String> PUR_BILLS = new HashSet<>(Arrays.asList(
            "im_purinbill", "im_mdc_ominbill", "im_ospurinbill"));

    /**
     * Each name also has a unit-prefixed price field; dealRecordA recomputes these from unit price
     * times quantity, and dealRecordB subtracts the A values from the B values.
     */
    private static final String[] COST_FIELDS = {"actualcost", "materialcost", "fee", "processcost",
            "manufacturecost", "resource", "standardcost"};

    /**
     * Copied unchanged from an A cost-record entry to each adjustment entry, so the adjustment
     * carries the same inventory dimensions.
     */
    private static final String[] ADJUST_ENTRY_FIELDS = {"material", "assist", "lot", "warehouse", "location",
            "ownertype", "owner", "ecostcenter", "project", "baseunit", "invtype", "invstatus", "mversion",
            "tracknumber", "configuredcode", "stocktype", "noupdatecalfields", "accounttype", "calrange", "caldimension"};

    /**
     * Entity numbers of outsourced in-bills; for these the adjustment compares against the unit
     * processing cost and uses the outsourcing create type.
     */
    private final Set<String> omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");

    /**
     * Taken from the first reloaded record and read by dealRecordA to choose the write-off type,
     * so all records in one call are treated as sharing it.
     */
    private String verifyRelation;

    public PurWriteOffServiceProcess() {
        // Marks this processor as working on in-bills for the inherited logic.
        calBillType = "IN";
    }

    @Override
    public void doProcessor(Map params, DynamicObject[] writeOffInfos) {
        if (writeOffInfos == null || writeOffInfos.length < 1) {
            return;
        }
        this.writeOffInfos = writeOffInfos;
        actionName = ActionEnum.PUR_WRITEOFF.getValue();
        // The cache holds ids of records under reversal as one string; a record is rejected when
        // that text contains its id, before anything is reloaded.
        String unWriteOffIds = AppCache.get("cal").get(lock_key, String.class);
        for (DynamicObject info : writeOffInfos) {
            if (unWriteOffIds != null && unWriteOffIds.contains(String.valueOf(info.getLong("id")))) {
                throw new KDBizException(new ErrorCode("5", ResManager.loadKDString("该核销记录正在反核销或者已经反核销结束。",
                        "PurWriteOffServiceProcess_5", "fi-cal-business")));
            }
        }
        // The audit check and the reload run before the transaction opens, so their failures roll
        // nothing back.
        checkBillAudit();
        DynamicObject[] infos = reLoadWriteRecord(writeOffInfos);
        // requiresNew gives this work its own transaction; every exit, including the early return
        // below, closes the handle in finally, and only a runtime exception marks it for rollback.
        TXHandle h = TX.requiresNew();
        try {
            verifytype = infos[0].getString("verifytype");
            verifyRelation = infos[0].getString("verifyrelation");
            if ("extsys".equals(verifytype)) {
                queryCalWriteoffRecordIdChange(infos);
            }
            // Keyed by main-side bill entry id; only records whose main side is a purchase in-bill
            // are kept, so records whose main side is a payable bill add nothing here.
            Map<Long, DynamicObject> groupMap = new HashMap<>(16);
            Set<Long> purIds = new HashSet<>(16);
            for (DynamicObject info : infos) {
                if (PUR_BILLS.contains(info.getString("billtype"))) {
                    groupMap.put(info.getLong("billentryid"), info);
                    purIds.add(info.getLong("billid"));
                }
            }
            // When no record has a purchase in-bill on the main side, nothing is split and every
            // later step is skipped.
            if (purIds.isEmpty()) {
                return;
            }
            Map<String, Date> dateMap = new HashMap<>(16);
            List<DynamicObject> recordAs = new ArrayList<>(16);
            for (Long purId : purIds) {
                // dateMap collects write-off dates from these main-side splits and is then passed
                // on to the red-side splits.
                recordAs.addAll(split(purId, groupMap, false, dateMap, null));
            }
            // For self-offset relations the counterpart rows are in-bills as well, so they are
            // split with their own quantities instead of generating adjustments.
            if (RED_RELATIONS.contains(verifyRelation)) {
                Map<Long, DynamicObject> redGroupMap = new HashMap<>(16);
                Map<Long, Long> billIdMap = new HashMap<>(16);
                for (DynamicObject info : infos) {
                    for (DynamicObject entry : info.getDynamicObjectCollection("entry")) {
                        if (!PUR_BILLS.contains(entry.getString("e_billtype"))) {
                            continue;
                        }
                        redGroupMap.put(entry.getLong("e_billentryid"), entry);
                        // Maps each counterpart in-bill to the main bill of its record; if the
                        // same counterpart appears under several records, the last one wins.
                        billIdMap.put(entry.getLong("e_billid"), info.getLong("billid"));
                    }
                }
                for (Long purId : billIdMap.keySet()) {
                    // The A records of these red splits are not collected, so they get no invoice
                    // marking or adjustment bills.
                    split(purId, redGroupMap, true, dateMap, billIdMap);
                }
            } else {
                // Invoice marking runs before the adjustments are created; both use only the
                // main-side A records.
                markInvoiceVerified(recordAs);
                createAdjustBills(recordAs, groupMap);
            }
            // These three steps run for both branches, after all splits are saved.
            setWriteOffEndPeriod();
            new CostRecordAuditInvoker().invoke(auditVoucherCostRecordIds);
            new CalChargeOffHelper().autoInvokeCharge(groupMap.values(), "ap_verifyrecord");
        } catch (RuntimeException e) {
            h.markRollback();
            throw e;
        } finally {
            h.close();
        }
    }

    /**
     * 重取核销记录；已拆单的核销记录不再处理，核销记录还没有时放回队列
     */
    private DynamicObject[] reLoadWriteRecord(DynamicObject[] writeOffInfos) {
        Set<Long> ids = new HashSet<>(writeOffInfos.length);
        // Ids of the records as passed in; the reload replaces those objects with current data
        // carrying every field used later.
        for (DynamicObject info : writeOffInfos) {
            ids.add(info.getLong("id"));
        }
        DynamicObject[] infos = BusinessDataServiceHelper.load("ap_verifyrecord",
                "id,billno,verifyseq,verifytype,verifyrelation,billtype,billid,billentryid,verifybaseqty,billdate,entry.e_billtype,"
                        + "entry.e_billid,entry.e_billentryid,entry.e_billno,entry.e_verifybaseqty,entry.e_localverifyamt,"
                        + "entry.e_localverifytaxamt,entry.e_verifyintercostamt,entry.e_hadwrittenoff,entry.e_writtenoffremark",
                new QFilter("id", "in", ids).toArray());
        // An empty result is put back on the queue via addQueue before failing, so the records can
        // be retried once they exist.
        if (infos.length == 0) {
            addQueue();
            throw new KDBizException(new ErrorCode("5", ResManager.loadKDString("核销记录不存在。",
                    "PurWriteOffServiceProcess_0", "fi-cal-business")));
        }
        // Looks for cost records already carrying one of these write-off ids for the same business
        // bills; any hit means the split was done, and the whole call fails.
        QFilter splitFilter = new QFilter("entry.writeoffid", "in", ids);
        splitFilter.and("bizbillid", "in", getBizBillIdByWfRecord(infos));
        if (QueryServiceHelper.exists("cal_costrecord", splitFilter.toArray())) {
            throw new KDBizException(new ErrorCode("5", ResManager.loadKDString("核销记录已拆单。",
                    "PurWriteOffServiceProcess_4", "fi-cal-business")));
        }
        return infos;
    }

    /**
     * 拆分入库单的核算成本记录，返回生成的 A 单
     */
    private List<DynamicObject> split(Long purId, Map<Long, DynamicObject> groupMap, boolean isRedBill,
                                      Map<String, Date> dateMap, Map<Long, Long> billIdMap) {
        // Splits every cost record returned for the bill and the write-off entry ids, saving each
        // source record right after its split.
        List<DynamicObject> recordAs = new ArrayList<>(4);
        for (DynamicObject costRecord : getAllCostRecordByBizBillID(purId, groupMap.keySet())) {
            DynamicObject recordA = splitCostRecord(costRecord, groupMap, false, isRedBill, dateMap, billIdMap);
            if (!isRedBill) {
                // Key is bill id, underscore, cost-account id, e.g. 1001_77; only main-side splits
                // record dates, and a later record with the same key overwrites the earlier date.
                dateMap.put(purId + "_" + recordA.getDynamicObject("costaccount").getLong("id"), recordA.getDate("writeoffdate"));
            }
            saveCostRecordInfo(costRecord);
            recordAs.add(recordA);
        }
        return recordAs;
    }

    @Override
    protected void dealRecordA(DynamicObject newRecordA, Map<Long, DynamicObject> groupMap, boolean writeBack, boolean isRedBill) {
        // Self-offset relations mark the A record as type A; every other relation marks it B.
        newRecordA.set("writeofftype", RED_RELATIONS.contains(verifyRelation) ? "A" : "B");
        int amtPrecision = newRecordA.getDynamicObject("localcurrency").getInt("amtprecision");
        DynamicObjectCollection entrys = newRecordA.getDynamicObjectCollection("entry");
        IDGenerator idGenerator = new IDGenerator("t_cal_calcostrecordentry", entrys.size());
        // Iterates backwards so removing an entry by index does not skip the next one.
        for (int i = entrys.size() - 1; i >= 0; i--) {
            DynamicObject entry = entrys.get(i);
            DynamicObject writeOffInfo = groupMap.get(entry.getLong("bizbillentryid"));
            // Entries not covered by the write-off are dropped from A and remain whole in B.
            if (writeOffInfo == null) {
                entrys.remove(i);
                continue;
            }
            entry.set("id", idGenerator.getId());
            // Red splits read the counterpart's quantity field, main splits the main record's
            // field.
            BigDecimal qty = writeOffInfo.getBigDecimal(isRedBill ? assitVerifyBaseQty : verifybaseqty);
            BigDecimal baseQty = entry.getBigDecimal("baseqty");
            // Only a partial write-off recomputes amounts: with baseqty 10, qty 4, unitactualcost
            // 2.345 and precision 2, actualcost becomes 9.38, and localtax 13.00 becomes 13.00 × 4
            // / 10 = 5.20; a full write-off keeps the copied amounts exactly.
            if (qty.compareTo(baseQty) != 0) {
                for (String field : COST_FIELDS) {
                    entry.set(field, entry.getBigDecimal("unit" + field).multiply(qty).setScale(amtPrecision, RoundingMode.HALF_UP));
                }
                entry.set("localtax", entry.getBigDecimal("localtax").multiply(qty)
                        .divide(baseQty, amtPrecision, RoundingMode.HALF_UP));
            }
            entry.set("baseqty", qty);
            // For red splits writeOffInfo is an entry row, so the record id comes from its parent.
            entry.set("writeoffid", isRedBill ? ((DynamicObject) writeOffInfo.getParent()).getLong("id") : writeOffInfo.getLong("id"));
        }
    }

    @Override
    protected void dealRecordB(DynamicObject newRecordA, DynamicObject newRecordB, Map<Long, DynamicObject> groupMap, boolean isRedBill) {
        DynamicObjectCollection entrys = newRecordB.getDynamicObjectCollection("entry");
        // A entries by business entry id, used to subtract A amounts and to check coverage at the
        // end.
        Map<Long, DynamicObject> entryAMap = new HashMap<>(8);
        for (DynamicObject entryA : newRecordA.getDynamicObjectCollection("entry")) {
            entryAMap.put(entryA.getLong("bizbillentryid"), entryA);
        }
        Set<Long> bBizEntryIds = new HashSet<>(8);
        IDGenerator idGenerator = new IDGenerator("t_cal_calcostrecordentry", entrys.size());
        for (int i = entrys.size() - 1; i >= 0; i--) {
            DynamicObject entry = entrys.get(i);
            long bizEntryId = entry.getLong("bizbillentryid");
            bBizEntryIds.add(bizEntryId);
            DynamicObject writeOffInfo = groupMap.get(bizEntryId);
            // Entries outside the write-off stay unchanged in B.
            if (writeOffInfo == null) {
                continue;
            }
            BigDecimal oldQty = entry.getBigDecimal("baseqty");
            BigDecimal qty = writeOffInfo.getBigDecimal(isRedBill ? assitVerifyBaseQty : verifybaseqty);
            // A fully written-off entry leaves nothing in B and is removed.
            if (oldQty.compareTo(qty) == 0) {
                entrys.remove(i);
                continue;
            }
            // Compared by absolute value so negative quantities are checked the same way: writing
            // off 12 against 10 remaining, or -12 against -10, fails.
            if (oldQty.abs().compareTo(qty.abs()) < 0) {
                throw overWriteOff();
            }
            // Keeps an existing id and assigns a new one only when none is set.
            if (entry.getLong("id") == 0L) {
                entry.set("id", idGenerator.getId());
            }
            DynamicObject entryA = entryAMap.get(bizEntryId);
            // B keeps the remainder: actualcost 23.45 minus A's 9.38 leaves 14.07, and baseqty 10
            // minus 4 leaves 6.
            for (String field : COST_FIELDS) {
                entry.set(field, entry.getBigDecimal(field).subtract(entryA.getBigDecimal(field)));
            }
            entry.set("localtax", entry.getBigDecimal("localtax").subtract(entryA.getBigDecimal("localtax")));
            entry.set("baseqty", oldQty.subtract(qty));
        }
        // Every business entry present in A must also appear in B; otherwise more was written off
        // than the source record held.
        if (!bBizEntryIds.containsAll(entryAMap.keySet())) {
            throw overWriteOff();
        }
    }

    private KDBizException overWriteOff() {
        // Triggers the automatic reversal of all records in this call as a side effect, then
        // returns the exception for the caller to throw.
        new OverWfAutoUnWfHelper().autoUnWf(writeOffInfos);
        return new KDBizException(new ErrorCode("5", ResManager.loadKDString("业务数据多核销，请检查核销记录。",
                "AbstractWriteOffServiceProcess_2", "fi-cal-business")));
    }

    /**
     * 单到冲回的入库已生成暂估凭证时，A 单待生成暂估冲回凭证；凭证号清空
     */
    @Override
    protected void setABillVoucherFlag(DynamicObject newCostRecordA) {
        // True only for bill-arrival discharge records that already have a provisional voucher;
        // any other A record loses all voucher flags.
        boolean tempVoucher = DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(newCostRecordA.getString("dischargetype"))
                && newCostRecordA.getBoolean("istempvoucher");
        resetVoucher(newCostRecordA, tempVoucher);
    }

    /**
     * B 单仍在 A 单所冲回的暂估凭证内
     */
    @Override
    protected void setBBillVoucherFlag(DynamicObject newCostRecordB, boolean istempVoucher) {
        // B takes the voucher state passed by the caller unchanged.
        resetVoucher(newCostRecordB, istempVoucher);
    }

    private void resetVoucher(DynamicObject record, boolean tempVoucher) {
        if (record == null) {
            return;
        }
        // Clears every voucher flag and every voucher id and number pair, so the split record
        // starts with no voucher link.
        for (String flag : new String[]{"isfivoucher", "isdischargevoucher", "iscostcarryover", "isfeevoucher"}) {
            record.set(flag, false);
        }
        for (String voucher : new String[]{"fivoucher", "tempvoucher", "dischargevoucher", "carryovervoucher", "feevoucher"}) {
            record.set(voucher + "id", null);
            record.set(voucher + "num", null);
        }
        // Both the general and the provisional voucher flag end up equal to tempVoucher.
        record.set("isvoucher", tempVoucher);
        record.set("istempvoucher", tempVoucher);
    }

    /**
     * 与发票核销的 A 单，其源成本记录标记为子单已发票核销
     */
    private void markInvoiceVerified(List<DynamicObject> recordAs) {
        Set<Long> ancestorIds = new HashSet<>(recordAs.size());
        for (DynamicObject recordA : recordAs) {
            // Takes the ancestor bill of the first entry only, so each A record must have at least
            // one entry; get(0) throws on an empty one.
            ancestorIds.add(recordA.getDynamicObjectCollection("entry").get(0).getLong("ancestorbillid"));
        }
        if (!ancestorIds.isEmpty()) {
            // The ids are numeric, so the joined SQL list holds only digits; only rows still '0'
            // are updated, so a repeat run changes nothing.
            DB.execute(CommonUtils.getCalDBRouteKey(), "update t_cal_calcostrecord set fissubbillinvoiceverify = '1' where fid in ("
                    + StringUtils.join(ancestorIds.toArray(), ',') + ") and fissubbillinvoiceverify = '0'");
        }
    }

    /**
     * 应付金额（本位币；核算政策含税时取含税金额，有拆出成本时取拆出成本）与 A 单入库单价（委外入库取加工费单价）
     * 乘核销数量之差，按 A 单生成采购（委外）核销成本调整单，核销日期记账；标准成本计价的分录生成标准成本差异单
     */
    private void createAdjustBills(List<DynamicObject> recordAs, Map<Long, DynamicObject> groupMap) {
        Map<String, DynamicObject> bills = new LinkedHashMap<>(16);
        for (DynamicObject recordA : recordAs) {
            String bizEntity = recordA.getDynamicObject("bizentityobject").getString("number");
            boolean omIn = omInBills.contains(bizEntity);
            int amtPrecision = recordA.getDynamicObject("localcurrency").getInt("amtprecision");
            // The tax-inclusive policy is read once per A record from its cost account.
            boolean supportTax = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.supporttaxamt",
                    new QFilter("id", "=", recordA.getDynamicObject("costaccount").getLong("id")).toArray())
                    .getBoolean("calpolicy.supporttaxamt");
            for (DynamicObject entry : recordA.getDynamicObjectCollection("entry")) {
                // Every A entry came from groupMap, so the lookup finds its write-off record; only
                // the payable-bill rows of that record produce adjustments.
                for (DynamicObject apEntry : groupMap.get(entry.getLong("bizbillentryid")).getDynamicObjectCollection("entry")) {
                    if (!"ap_finapbill".equals(apEntry.getString("e_billtype"))) {
                        continue;
                    }
                    BigDecimal apAmt = apEntry.getBigDecimal("e_verifyintercostamt");
                    // A zero cost amount from the payable falls back to the local write-off
                    // amount, with or without tax per the policy.
                    if (apAmt.signum() == 0) {
                        apAmt = apEntry.getBigDecimal(supportTax ? "e_localverifytaxamt" : "e_localverifyamt");
                    }
                    // For example, payable amount 120.00, unit material cost 11.5 and write-off
                    // quantity 10 give 120.00 − 115.00 = 5.00 to adjust; a zero difference adds no
                    // entry.
                    BigDecimal diff = apAmt.subtract(entry.getBigDecimal(omIn ? "unitprocesscost" : "unitmaterialcost")
                            .multiply(apEntry.getBigDecimal("e_verifybaseqty"))).setScale(amtPrecision, RoundingMode.HALF_UP);
                    if (diff.signum() == 0) {
                        continue;
                    }
                    String entity = AccountTypeEnum.STANDARDCOST.getValue().equals(entry.getString("accounttype"))
                            ? "cal_stdcostdiffbill" : "cal_costadjust_subentity";
                    // One bill per target entity and A record; the LinkedHashMap keeps creation
                    // order for saving.
                    DynamicObject bill = bills.computeIfAbsent(entity + "#" + recordA.getLong("id"),
                            k -> newAdjustBill(entity, recordA, omIn));
                    DynamicObject adjEntry = bill.getDynamicObjectCollection("entryentity").addNew();
                    for (String field : ADJUST_ENTRY_FIELDS) {
                        adjEntry.set(field, entry.get(field));
                    }
                    adjEntry.set("storageorgunit", recordA.get("storageorgunit"));
                    adjEntry.set("invbizentityobject", "cal_costrecord");
                    adjEntry.set("invbilltype", recordA.get("billtype"));
                    adjEntry.set("invbillid", recordA.getLong("id"));
                    adjEntry.set("invbillentryid", entry.getLong("id"));
                    adjEntry.set("invbillnum", recordA.getString("billno"));
                    adjEntry.set("inventryseq", entry.get("seq"));
                    adjEntry.set("invbizdate", recordA.getDate("bookdate"));
                    adjEntry.set("srcbizentityobject", "ap_finapbill");
                    adjEntry.set("srcbillid", apEntry.getLong("e_billid"));
                    adjEntry.set("srcbillentryid", apEntry.getLong("e_billentryid"));
                    adjEntry.set("srcbillnum", apEntry.getString("e_billno"));
                    adjEntry.set("adjustamt", diff);
                }
            }
        }
        List<DynamicObject> adjustBills = new ArrayList<>(bills.size());
        List<DynamicObject> diffBills = new ArrayList<>(bills.size());
        // Bills are sorted back by entity name so each list is saved and audited with its own
        // operation.
        for (DynamicObject bill : bills.values()) {
            ("cal_stdcostdiffbill".equals(bill.getDataEntityType().getName()) ? diffBills : adjustBills).add(bill);
        }
        // Adjustment bills are saved and audited first, then difference bills; only adjustment ids
        // go on to the outflow adjustment step.
        Set<Long> adjustIds = saveAndAudit("cal_costadjust_subentity", adjustBills);
        saveAndAudit("cal_stdcostdiffbill", diffBills);
        if (!adjustIds.isEmpty()) {
            new PrevCostAdjustProcessHelper().dealOutAdjustSet(adjustIds);
        }
    }

    private DynamicObject newAdjustBill(String entity, DynamicObject recordA, boolean omIn) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        // Outsourced in-bills get the outsourcing write-off create type, all others the purchase
        // one.
        bill.set("createtype", omIn ? CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue() : CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue());
        bill.set("biztype", "A");
        bill.set("cstype", "bd_supplier");
        bill.set("custsupplier", recordA.get("supplier"));
        bill.set("currency", recordA.get("localcurrency"));
        bill.set("costaccount", recordA.get("costaccount"));
        bill.set("calorg", recordA.get("calorg"));
        bill.set("adminorg", recordA.get("adminorg"));
        // Business date, book date and period all follow the A record's write-off date, not its
        // own book date.
        bill.set("bizdate", recordA.getDate("writeoffdate"));
        bill.set("bookdate", recordA.getDate("writeoffdate"));
        bill.set("period", recordA.get("writeoffperiod"));
        if (!"cal_stdcostdiffbill".equals(entity)) {
            bill.set("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
        }
        // The number is requested last, once the fields are filled, keyed by the calculation
        // organization id.
        bill.set("billno", BillNoHelper.getBillNo(entity, bill, String.valueOf(recordA.getDynamicObject("calorg").getLong("id"))));
        return bill;
    }

    private Set<Long> saveAndAudit(String entity, List<DynamicObject> bills) {
        Set<Long> ids = new HashSet<>(bills.size());
        // An empty list saves and audits nothing and returns an empty set.
        if (bills.isEmpty()) {
            return ids;
        }
        DynamicObject[] billArray = bills.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(billArray);
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        List<CostAdjustDetailParams> paramsList = new ArrayList<>(16);
        Long[] elements = CostElementHelper.getDefaultMaterialElements();
        // Ids are read after saving, so they belong to the saved bills.
        for (DynamicObject bill : billArray) {
            ids.add(bill.getLong("id"));
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // One detail per entry, giving the adjustment amount twice and elements 1 and 0 of
                // the default material elements in that order.
                paramsList.add(new CostAdjustDetailParams(entry.getLong("id"), elements[1], elements[0],
                        entry.getBigDecimal("adjustamt"), entry.getBigDecimal("adjustamt")));
            }
        }
        // The detail list is attached only for standard-cost difference bills, though it is built
        // for both entities.
        if ("cal_stdcostdiffbill".equals(entity)) {
            option.setVariableValue("CostAdjustDetailParms", SerializationUtils.toJsonString(paramsList));
        }
        // Audit runs with the ishasright variable set to true.
        OperationResult result = OperationServiceHelper.executeOperate("audit", entity, billArray, option);
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder(ResManager.loadKDString("成本调整单审核失败，系统问题，请重新执行。",
                    "PurWriteOffServiceProcess_1", "fi-cal-business"));
            for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
                msg.append(error.getMessage()).append('\n');
            }
            msg.append(result.getMessage());
            // The message lists each error on its own line after the fixed text; throwing it makes
            // doProcessor roll back the transaction.
            throw new KDBizException(msg.toString());
        }
        logger.info("PurWriteOffServiceProcess " + entity + " audited: " + ids);
        return ids;
    }
}
