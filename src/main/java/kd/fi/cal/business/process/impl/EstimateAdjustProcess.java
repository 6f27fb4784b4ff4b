/*
 * Turns payable business bills (ap_busbill) that revalue or reverse purchase estimates into cost
 * adjustment bills and standard cost difference bills, posted against the inventory cost records
 * of the linked purchase receipts (im_purinbill). doProcessor reloads the bills and splits them by
 * isadjust. For each group it gathers the estimate, receipt and cost record links into an
 * AdjustEstimateInfo or EstimateInfo holder that later steps read. validateData then drops bills
 * whose book date precedes the cost account's start or current period, whose receipts fail the
 * accounting filter rules, or that already produced adjustments. For each surviving entry it
 * computes a price difference against the cost record and groups new entries into one head per
 * cost record, account-type group and payable bill, then saves and audits the heads and flags the
 * payable entries with fisallocate.
 */
package kd.fi.cal.business.process.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.inner.PrevCostAdjustProcessHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBillRuleCheckHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalStdcostdiffbillHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * Works as a business processor. The batch overload of doProcessor does all the work, and every
 * helper gets its state through parameters or the two holder classes, so an instance keeps only
 * the omInBills lookup between calls.
 */
public class EstimateAdjustProcess extends AbstractBizProcessor {

    private static final Log logger = LogFactory.getLog(EstimateAdjustProcess.class);

    /**
     * Entity numbers read from the ominbiztype common setting. When a cost record's
     * bizentityobject.number is in this set, createCostAdjust compares against the entry's
     * unitprocesscost instead of its unitmaterialcost. The set is loaded once per processor
     * instance.
     */
    private Set<String> omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
    /**
     * Mode flags for createAdjustEstimateAndPurchase: QUERY_ENTRY selects the bill-level maps, and
     * any other value, such as QUERY_HEAD, selects the entry-level maps.
     */
    private static final String QUERY_HEAD = "head";
    private static final String QUERY_ENTRY = "entry";


    /**
     * Placeholder that replaces every account type other than standard cost in the head key, so
     * all such entries for one cost record and one payable bill share a single cost adjustment
     * head. It is also passed to createCostAdjustHead, where any value other than standard cost
     * yields the actual-cost difference type.
     */
    private static final String COMMON_GROUP_ACCOUNTTYPE = "#@#";

    /**
     * Link tables for the reversal adjustment path (isadjust true). queryAPBill,
     * createAdjustBizPurchaseMap, createAdjustEstimateAndPurchase,
     * createEstimateAndLastAdjustEstimateEntryId and getAdjustEstimatePurchaseBillNo fill the
     * links to estimates and receipts. getCostRecordInfo adds the cost records, and
     * getLegalEstimateBill adds the cost adjustments generated earlier. The generation loop in
     * doProcessor only reads them. For write-off (writeoffbusiness) bills, the estimate links are
     * keyed by the adjustment bill being written off, not by the write-off bill itself.
     */
    private static class AdjustEstimateInfo {
        // 重估冲回调整关联采购入库单信息
        Map<Long, Set<Long>> adjustEstimateIdAndPurchaseId = new HashMap<>(16);
        /**
         * Adjustment entry id to purchase receipt entry ids, composed from
         * adjustEstimateEntryIdAndEstimateEntryId and estimateEntryIdAndPurchaseEntryId; the
         * generation loop walks it to reach the cost record entries.
         */
        Map<Long, Set<Long>> adjustEstimateEntryIdAndPurchaseEntryId = new HashMap<>(16);
        /**
         * Receipt id to the cost records whose bizbillid is that receipt; validation uses it to
         * look up periods per cost account and to report receipts that have no records.
         */
        Map<Long, List<DynamicObject>> adjustEstimatePurchaseIdAndCostRecord = new HashMap<>(16);
        /**
         * Receipt entry id to the cost record entries whose bizbillentryid points at it; each
         * element's parent is its cost record, which the loop gets back with getParent.
         */
        Map<Long, Set<DynamicObject>> adjustEstimatePurchaseEntryIdAndCostRecordEntry = new HashMap<>(16);
        /**
         * Adjustment entry id to the flat query row of the original estimate entry it reverses;
         * isLastAdjustEstimate reads e_unwoffqty from this row.
         */
        Map<Long, DynamicObject> adjustEstimateEntryIdAndEstimateEntryBill = new HashMap<>(16);
        /**
         * Receipt id to its bill number, used only in the error for a receipt without cost
         * records.
         */
        Map<Long, String> purchaseIdAndNumber = new HashMap<>(16);
        //wfAdjustEstimateId:红冲单id
        Map<Long, Long> wfAdjustEstimateId_AdjustEstimateId = new HashMap<>(16);
        //adjustEstimateId:被冲的冲回调整单id
        Map<Long, Long> adjustEstimateId_wfAdjustEstimateId = new HashMap<>(16);
        /**
         * Write-off entry id to the id of the adjustment entry it writes off. getTargetId uses it
         * to send a write-off entry to the links built for that entry, and isLastAdjustEstimate
         * uses its keys to recognise write-off entries.
         */
        Map<Long, Long> wfAdjustEstimateEntryId_AdjustEstimateEntryId = new HashMap<>(16);
        /**
         * Payable bill id to its writeoffbusiness flag. queryAPBill stores a value for every
         * adjustment bill it receives, and createCostAdjust reads it to decide the write-off
         * handling.
         */
        Map<Long, Boolean> adjustEstimateIdAndIsWf = new HashMap<>(16);

        //重估冲回调整关联成本调整单信息
        Map<Long, Set<Long>> srcEntryId_costAdjustId = new HashMap<>(16);
        /**
         * Adjustment bill id to the original estimate bill ids its entries point at. A non-empty
         * map is also what makes getLegalEstimateBill treat its input as the adjustment path.
         */
        Map<Long, Set<Long>> adjustEstimateIdAndEstimateId = new HashMap<>(16);
        /**
         * Adjustment entry id to original estimate entry ids. getAdjustEstimateCostAdjust starts
         * from it, and addCostAdjustBillEntry takes the first id as costestimatebillentryid.
         */
        Map<Long, Set<Long>> adjustEstimateEntryIdAndEstimateEntryId = new HashMap<>(16);
        /**
         * Adjustment bill id to its own entry ids. It supplies source entry ids for the duplicate
         * query and, for write-offs, leads to the cost adjustments of the bill being written off.
         */
        Map<Long, Set<Long>> adjustEstimateIdAndEntryId = new HashMap<>(16);
        // 重估单相关信息
        Map<Long, Set<Long>> estimateIdAndPurchaseId = new HashMap<>(16);
        /**
         * Estimate entry id to purchase receipt entry id, taken from e_srcentryid of the flat
         * estimate rows.
         */
        Map<Long, Set<Long>> estimateEntryIdAndPurchaseEntryId = new HashMap<>(16);
        /**
         * Estimate bill id to its entry ids, filled by queryAPBill from the e_srcbillid and
         * e_srcentryid pairs of adjustment entries.
         */
        Map<Long, Set<Long>> estimateIdAndEntryId = new HashMap<>(16);

        //重估冲回调整关联对应的重估成本记录成本账簿
        Map<Long, Set<Long>> estimateIdEntryIdAndCostAccountId = new HashMap<>(16);

        //成本账簿关联成本调整单分录
        Map<Long, Set<Long>> costAccountIdAndCostAdjustEntry = new HashMap<>(16);
        /**
         * Cost adjustment entry id to the flat query row (head and entry fields together) from the
         * duplicate query in getLegalEstimateBill; getAdjustEstimateCostAdjust reads createtype,
         * checkstrikeaccount, costestimatebillentryid and adjustamt from it.
         */
        Map<Long, DynamicObject> costAdjustEntryIdAndDynamic = new HashMap<>(16);

        //重估单id分录与最新重估单id分录
        Map<Long, Long> estimateEntryIdAndMaxAdjustEstimateEntryId = new HashMap<>(16);

    }

    /**
     * Link tables for plain estimate bills (isadjust false). createBizPurchaseMap fills the bill,
     * entry and receipt links, getEstimatePurchaseBillNo the receipt numbers, and
     * getCostRecordInfo the cost records. Nothing about earlier adjustments is kept here.
     */
    private static class EstimateInfo {
        // 重估单关联采购入库单信息
        Map<Long, Set<Long>> estimateBillIdAndPurchaseId = new HashMap<>(16);
        /**
         * Estimate entry id to receipt entry ids from e_srcentryid; the generation loop skips an
         * entry that has none.
         */
        Map<Long, Set<Long>> estimateBillEntryIdAndPurchaseEntryId = new HashMap<>(16);
        /**
         * Estimate bill id to its entry ids, used to build the source entry filter of the
         * duplicate query.
         */
        Map<Long, Set<Long>> estimateIdAndEntryId = new HashMap<>(16);
        /**
         * Receipt id to cost records, read by validation for the period checks and the
         * missing-record error.
         */
        Map<Long, List<DynamicObject>> estimatePurchaseIdAndCostRecord = new HashMap<>(16);
        /**
         * Receipt entry id to the cost record entries that reference it; elements are entries
         * whose parent is the record.
         */
        Map<Long, Set<DynamicObject>> estimatePurchaseEntryIdAndCostRecordEntry = new HashMap<>(16);
        /**
         * Receipt id to bill number for error messages.
         */
        Map<Long, String> purchaseIdAndNumber = new HashMap<>(16);

    }

    /**
     * Entry point for a batch of payable business bills. The steps run in a fixed order: reload,
     * split by isadjust, gather cost records and links, load cost accounts, validate, build
     * entries, flag reversed cost adjustments, save and audit both kinds of head, and flag the
     * payable entries. An audit failure throws KDBizException after the write-off flags were
     * already written in their own transaction, but before the processed payable entries are
     * flagged.
     */
    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) throws Exception {
        super.doProcessor(params, bizBills);
        logger.info("EstimateAdjustProcess-开始插件：" + System.currentTimeMillis());
        if (bizBills.length == 0) {
            return;
        }
        // Only the first bill's entity type is checked, so the whole batch is processed only when
        // it starts with an ap_busbill.
        if (!"ap_busbill".equals(bizBills[0].getDataEntityType().getName())) {
            return;
        }
        // 查询单据
        List<DynamicObject> bizBillList = queryBizBIll(bizBills);
        logger.info("EstimateAdjustProcess-初始：单据条数 " + bizBillList.size());

        AdjustEstimateInfo adjustEstimateInfo = new AdjustEstimateInfo();
        EstimateInfo estimateInfo = new EstimateInfo();

        List<DynamicObject> adjustEstimateBills = new ArrayList<>(16);
        List<DynamicObject> estimateBills = new ArrayList<>(16);
        Map<Long, DynamicObject> bizBillMap = new HashMap<>(16);

        // 冲回调整单和估价单的区分
        for (DynamicObject bizBill : bizBillList) {
            // isadjust separates reversal adjustment bills from estimate bills; each group gets
            // its own link holder and its own validation run.
            boolean isadjust = bizBill.getBoolean("isadjust");
            if (isadjust) {
                adjustEstimateBills.add(bizBill);
            } else {
                estimateBills.add(bizBill);
            }
            // bizBillMap keeps every reloaded bill by id. Validation removes failing ids from it,
            // so a bill must still be in it to be generated.
            long id = bizBill.getLong("id");
            bizBillMap.put(id, bizBill);
        }

        // 获取调整单、重估单所关联的存货成本记录
        // 01.调整单关联的存货成本记录
        List<DynamicObject> adjustEstimateCostRecords = getAdjustEstimateCostRecord(adjustEstimateBills, adjustEstimateInfo);
        // 02.估价单关联的存货成本记录
        List<DynamicObject> estimateCostRecords = getEstimateCostRecord(estimateBills, estimateInfo);

        // getCostRecordInfo indexes the found cost records into the holder maps by receipt and by
        // receipt entry, and returns the distinct cost account ids that validateData uses for the
        // period lookups.
        Set<Long> adjustEstimateCostAccountId = getCostRecordInfo(adjustEstimateCostRecords,
                adjustEstimateInfo.adjustEstimatePurchaseIdAndCostRecord,
                adjustEstimateInfo.adjustEstimatePurchaseEntryIdAndCostRecordEntry);
        Set<Long> estimateCostAccountId = getCostRecordInfo(estimateCostRecords,
                estimateInfo.estimatePurchaseIdAndCostRecord,
                estimateInfo.estimatePurchaseEntryIdAndCostRecordEntry);

        logger.info("EstimateAdjustProcess-查询对应成本记录，冲回单："
                + (adjustEstimateBills.isEmpty() ? "" : (bizBillMap.get(adjustEstimateBills.get(0).getLong("id")) == null ? "" : bizBillMap.get(adjustEstimateBills.get(0).getLong("id")).getString("billno"))
                + " | " + adjustEstimateCostAccountId.size()));
        logger.info("EstimateAdjustProcess-查询对应成本记录，重估单："
                + (estimateBills.isEmpty() ? "" : (bizBillMap.get(estimateBills.get(0).getLong("id")) == null ? "" : bizBillMap.get(estimateBills.get(0).getLong("id")).getString("billno")) + " | " + estimateBills.size()));

        // Cost accounts of both groups are loaded in one query. createCostAdjust reads
        // calpolicy.supporttaxamt from this map, and convertAmount reads the currency precision
        // and names.
        Set<Long> allCostAccountIds = new HashSet<>(16);

        allCostAccountIds.addAll(adjustEstimateCostAccountId);
        allCostAccountIds.addAll(estimateCostAccountId);
        Map<Long, DynamicObject> costAccountMap = getCostAccount(allCostAccountIds);

        // 相关校验
        List<DynamicObject> legalBizBills = validateData(bizBillMap, adjustEstimateCostAccountId, estimateCostAccountId, adjustEstimateInfo, estimateInfo);
        logger.info("EstimateAdjustProcess-校验结果：单据条数 " + legalBizBills.size());

        // 成本调整单
        Map<String, DynamicObject> newCalAdjustBillMap = new HashMap<>(16);
        // 标准成本差异单
        Map<String, DynamicObject> newCalStdcostdiffBillMap = new HashMap<>(16);
        // Collects ids of existing cost adjustment bills that a write-off bill reverses;
        // createCostAdjust fills it and updateCostAdjustWfMark flags them once all entries are
        // built.
        Set<Long> wfMarked_costAdjust = new HashSet<>(16);
        // 生成成本调整单
        Set<Long> succBizEntryIds = new HashSet<>(16);
        // succBizEntryIds receives each payable entry id that reached at least one cost record
        // entry, even when its difference came out zero and no cost entry was written. Those
        // entries are flagged fisallocate at the end.
        for (DynamicObject bizBill : legalBizBills) {
            boolean isadjust = bizBill.getBoolean("isadjust");
            Long apId = bizBill.getLong("id");
            DynamicObjectCollection bizBillEntrys = bizBill.getDynamicObjectCollection("entry");
            for (DynamicObject bizBillEntry : bizBillEntrys) {
                long entryId = bizBillEntry.getLong("id");
                BigDecimal bizQty = bizBillEntry.getBigDecimal("e_baseunitqty");
                // Prices per base unit at scale 10, HALF_UP: e_localamt 1000 over e_baseunitqty 3
                // gives 333.3333333333. Index 0 holds the local amount price, 1 the tax-inclusive
                // total price and 2 the intercostamt price, which is zero when intercostamt is
                // null. createCostAdjust picks one of them.
                BigDecimal[] standbyPrice = new BigDecimal[3];
                BigDecimal bizPrice = bizBillEntry.getBigDecimal("e_localamt").divide(bizQty, 10, RoundingMode.HALF_UP);
                BigDecimal taxAmtPrice = bizBillEntry.getBigDecimal("e_pricetaxtotalbase").divide(bizQty, 10, RoundingMode.HALF_UP);
                BigDecimal intercostamtPrice = bizBillEntry.getBigDecimal("intercostamt") == null ? BigDecimal.ZERO: bizBillEntry.getBigDecimal("intercostamt").divide(bizQty, 10, RoundingMode.HALF_UP);
                standbyPrice[0] = bizPrice;
                standbyPrice[1] = taxAmtPrice;
                standbyPrice[2] = intercostamtPrice;
                // An adjustment entry either fully reverses the net amount already posted for its
                // estimate, when it is the last adjustment and nothing is left unwritten-off, or
                // goes through the per-unit difference path in createCostAdjust.
                if (isadjust) { // 按调整估价单所关联的重估单，依次生成调整单
                    // isLastAdjustEstimate is true only for a non-write-off entry that is the
                    // recorded last adjustment of its source bill and whose original estimate
                    // entry has no unwritten-off quantity left.
                    if (isLastAdjustEstimate(bizBillEntry, adjustEstimateInfo)) {
                        // 重估冲回，选择的是最后一次估价
                        Set<Long> purchaseEntryIds = adjustEstimateInfo.adjustEstimateEntryIdAndPurchaseEntryId.get(entryId);
                        for (Long purchaseEntryId : purchaseEntryIds) {
                            Set<DynamicObject> costRecordEntryList = adjustEstimateInfo.adjustEstimatePurchaseEntryIdAndCostRecordEntry.get(purchaseEntryId);
                            if (costRecordEntryList == null || costRecordEntryList.isEmpty()) {
                                continue;
                            }
                            for (DynamicObject costRecordEntry : costRecordEntryList) {
                                DynamicObject costRecord = (DynamicObject) costRecordEntry.getParent();
                                // 计算调整单差异
                                String createType = CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue();
                                // Two lists taken from the cost adjustments already generated for
                                // the estimate entries behind this adjustment entry on the same
                                // cost account: rows with checkstrikeaccount false were posted by
                                // estimates, rows with true by earlier adjustments.
                                List<DynamicObject> estimateCostAdjusts = getAdjustEstimateCostAdjust(adjustEstimateInfo, entryId, costRecord, Boolean.FALSE, createType);
                                List<DynamicObject> adjustEstimateCostAdjusts = getAdjustEstimateCostAdjust(adjustEstimateInfo, entryId, costRecord, Boolean.TRUE, createType);

                                BigDecimal estimateSum = BigDecimal.ZERO;
                                BigDecimal adjustEstimateSum = BigDecimal.ZERO;
                                for (DynamicObject estimateCostAdjust : estimateCostAdjusts) {
                                    BigDecimal adjustamt = estimateCostAdjust.getBigDecimal("entryentity.adjustamt") == null ? BigDecimal.ZERO : estimateCostAdjust.getBigDecimal("entryentity.adjustamt");
                                    estimateSum = estimateSum.add(adjustamt);
                                }

                                for (DynamicObject adjustEstimateCostAdjust : adjustEstimateCostAdjusts) {
                                    BigDecimal adjustamt = adjustEstimateCostAdjust.getBigDecimal("entryentity.adjustamt") == null ? BigDecimal.ZERO : adjustEstimateCostAdjust.getBigDecimal("entryentity.adjustamt");
                                    adjustEstimateSum = adjustEstimateSum.add(adjustamt);
                                }

                                // The new amount is the negated net of both lists, which brings
                                // the total posted for this estimate on this cost account back to
                                // zero. Estimate adjustments of 120 and earlier reversals of -50
                                // net to 70, so this entry posts -70.
                                BigDecimal adjustamt = estimateSum.add(adjustEstimateSum).multiply(new BigDecimal("-1"));
                                // A net of zero writes no entry, but the payable entry is still
                                // added to succBizEntryIds below.
                                if (adjustamt.compareTo(BigDecimal.ZERO) != 0) {
                                    // 创建调整单
                                    long costRecordId = costRecord.getLong("id");
                                    String accountType = costRecordEntry.getString("accounttype");
                                    if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
                                        accountType = COMMON_GROUP_ACCOUNTTYPE;
                                    }
                                    // Head key costRecordId#accountType#apId: entries for the same
                                    // cost record, account-type group and payable bill go into one
                                    // head. Standard-cost keys live in a separate map, whose heads
                                    // become standard cost difference bills.
                                    String key = costRecordId + "#" + accountType + "#" + apId;
                                    DynamicObject costAdjustHead = null;
                                    if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
                                        costAdjustHead = newCalStdcostdiffBillMap.get(key);
                                    } else {
                                        costAdjustHead = newCalAdjustBillMap.get(key);
                                    }

                                    if (costAdjustHead == null) {
                                        if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
                                            // The head is created as non-write-off;
                                            // checkstrikeaccount is copied from the payable bill's
                                            // isadjust, which is true on this branch.
                                            costAdjustHead = createCostAdjustHead(costRecord, bizBill, accountType, Boolean.FALSE, Boolean.TRUE);
                                            newCalStdcostdiffBillMap.put(key, costAdjustHead);
                                        } else {
                                            costAdjustHead = createCostAdjustHead(costRecord, bizBill, accountType, Boolean.FALSE, Boolean.FALSE);
                                            newCalAdjustBillMap.put(key, costAdjustHead);
                                        }
                                    }
                                    // Passing adjustEstimateInfo makes costestimatebillid and
                                    // costestimatebillentryid point at the original estimate
                                    // instead of this adjustment bill. getAdjustEstimateCostAdjust
                                    // matches on that id.
                                    DynamicObject newEntry = addCostAdjustBillEntry(costRecord, costRecordEntry, bizBill, bizBillEntry, adjustEstimateInfo,costAdjustHead);
                                    // 设置调整单差异
                                    newEntry.set("adjustamt", adjustamt);
                                }
                                succBizEntryIds.add(entryId);
                            }
                        }
                    } else {
                        // For a write-off entry, the id is replaced by the id of the adjustment
                        // entry it writes off, because the receipt links were built for that
                        // entry. The replaced id is also what goes into succBizEntryIds. Other
                        // entries keep their own id.
                        entryId = getTargetId(adjustEstimateInfo.wfAdjustEstimateEntryId_AdjustEstimateEntryId, entryId);
                        Set<Long> purchaseEntryIds = adjustEstimateInfo.adjustEstimateEntryIdAndPurchaseEntryId.get(entryId);
                        // An entry with no linked receipt entry produces nothing and is not marked
                        // as processed.
                        if (purchaseEntryIds == null || purchaseEntryIds.isEmpty()) {
                            continue;
                        }
                        for (Long purchaseEntryId : purchaseEntryIds) {
                            Set<DynamicObject> costRecordEntryList = adjustEstimateInfo.adjustEstimatePurchaseEntryIdAndCostRecordEntry.get(purchaseEntryId);
                            if (costRecordEntryList == null || costRecordEntryList.isEmpty()) {
                                continue;
                            }
                            for (DynamicObject costRecordEntry : costRecordEntryList) {
                                DynamicObject costRecord = (DynamicObject) costRecordEntry.getParent();
                                // isAdjust TRUE makes createCostAdjust negate the difference
                                // unless the bill is a write-off, and lets it collect the reversed
                                // cost adjustments of a write-off bill.
                                createCostAdjust(costAccountMap, newCalAdjustBillMap, newCalStdcostdiffBillMap, wfMarked_costAdjust, bizBill, bizBillEntry, standbyPrice, bizQty, Boolean.TRUE, costRecord, costRecordEntry, adjustEstimateInfo);
                                succBizEntryIds.add(entryId);
                            }
                        }
                    }
                } else { // 按估价单所关联的成本记录，依次生成调整单
                    // Plain estimates compare their price with the cost record entry of each
                    // linked receipt entry; no earlier adjustments are looked up on this path.
                    Set<Long> purchaseEntryIds = estimateInfo.estimateBillEntryIdAndPurchaseEntryId.get(entryId);
                    if (purchaseEntryIds == null || purchaseEntryIds.isEmpty()) {
                        continue;
                    }
                    for (Long purchaseEntryId : purchaseEntryIds) {
                        Set<DynamicObject> costRecordEntryList = estimateInfo.estimatePurchaseEntryIdAndCostRecordEntry.get(purchaseEntryId);
                        if (costRecordEntryList == null || costRecordEntryList.isEmpty()) {
                            continue;
                        }
                        for (DynamicObject costRecordEntry : costRecordEntryList) {
                            DynamicObject costRecord = (DynamicObject) costRecordEntry.getParent();
                            // A null holder and a null mark set: with no holder, createCostAdjust
                            // never treats the bill as a write-off, so the mark set is never
                            // touched.
                            createCostAdjust(costAccountMap, newCalAdjustBillMap, newCalStdcostdiffBillMap, null, bizBill, bizBillEntry, standbyPrice, bizQty, Boolean.FALSE, costRecord, costRecordEntry, null);
                            succBizEntryIds.add(entryId);
                        }
                    }
                }
            }
        }
        // Write-off flags reach the database before any new bill is saved, through their own
        // TX.requiresNew handle.
        updateCostAdjustWfMark(wfMarked_costAdjust);

        // 进行成本调整单保存和审核
        invokeCostAdjustSaveAndAudit(newCalAdjustBillMap);
        logger.info("EstimateAdjustProcess-调整单生成条数："+newCalAdjustBillMap.size());
        invokeStdcostdiffBillSaveAndAudit(newCalStdcostdiffBillMap);
        logger.info("EstimateAdjustProcess-标准成本差异单生成条数："+newCalStdcostdiffBillMap.size());
        // 应付单反写分摊标识
        updateAPBillFinish(succBizEntryIds);
        logger.info("EstimateAdjustProcess-应付单回写重估标识条数："+succBizEntryIds.size());

        logger.info("EstimateAdjustProcess-结束插件："+System.currentTimeMillis());
    }

    /**
     * Sets fischargeoffed to '1' on each listed cost adjustment bill id with one batch update on
     * the cal route. A null or empty set does nothing.
     */
    private void updateCostAdjustWfMark(Set<Long> wfMarked_costAdjust) {
        if (wfMarked_costAdjust == null || wfMarked_costAdjust.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(16);
        for (Long bizId : wfMarked_costAdjust) {
            params.add(new Object[]{bizId});
        }
        try (TXHandle h = TX.requiresNew()) {
            String sql = "update t_cal_costadjustbill set fischargeoffed = '1' where fid = ? ";
            DB.executeBatch(new DBRoute("cal"), sql, params);
        }
    }

    /**
     * Builds one cost adjustment entry from the per-unit price difference between the payable
     * entry and one cost record entry. It chooses the price (intercostamt, else tax-inclusive when
     * the cost account supports tax, else local). It converts currency when the payable base
     * currency differs from the cost record's local currency, subtracts the receipt cost and sets
     * the sign. The entry is added to a head found or created by key, and a zero difference adds
     * nothing. For write-off adjustment bills it also adds the reversed cost adjustment ids to
     * wfMarked_costAdjust.
     */
    private void createCostAdjust(Map<Long, DynamicObject> costAccountMap,
                                  Map<String, DynamicObject> newCalAdjustBillMap,
                                  Map<String, DynamicObject> newCalStdcostdiffBillMap,
                                  Set<Long> wfMarked_costAdjust, DynamicObject bizBill,
                                  DynamicObject bizBillEntry, BigDecimal[] standbyPrice,
                                  BigDecimal bizQty,
                                  boolean isAdjust,
                                  DynamicObject costRecord,
                                  DynamicObject costRecordEntry,
                                  AdjustEstimateInfo adjustEstimateInfo) {
        // 1.获取成本记录上的采购单价
        BigDecimal purchasePrice;
        // Receipt cost per base unit on the cost record entry: the unit process cost when the
        // record's business entity is in omInBills, otherwise the unit material cost.
        String bizEntityObject = costRecord.getString("bizentityobject.number");
        if (omInBills.contains(bizEntityObject)) {
            purchasePrice = costRecordEntry.getBigDecimal("unitprocesscost");
        } else {
            purchasePrice = costRecordEntry.getBigDecimal("unitmaterialcost");
        }

        // 获取币别精度
        DynamicObject basecurrency = bizBill.getDynamicObject("basecurrency");
        // The payable bill's base currency precision is used to round the final difference.
        int amtprecision = basecurrency.getInt("amtprecision");

        //计算调整金额-----支持税金、拆出成本、都不支持 分别取对应的单价
        long apId = bizBill.getLong("id");
        BigDecimal bizPrice = standbyPrice[0];
        BigDecimal taxAmtPrice = standbyPrice[1];
        BigDecimal intercostamtPrice = standbyPrice[2];
        BigDecimal decidePrice;

        //是否有拆出成本
        if (BigDecimal.ZERO.compareTo(intercostamtPrice) != 0) {
            decidePrice = intercostamtPrice;
        } else {
            //成本账簿是否含税
            Long costaccountId = costRecord.getDynamicObject("costaccount").getLong("id");
            DynamicObject costAccountDynamic = costAccountMap.get(costaccountId);
            boolean supporttaxamt = costAccountDynamic.getBoolean("calpolicy.supporttaxamt");
            if (supporttaxamt) {
                decidePrice = taxAmtPrice;
            } else {
                decidePrice = bizPrice;
            }
        }

        // Amount the payable entry implies for its quantity, in the payable base currency; for
        // example, quantity 10 at price 12 gives 120.
        BigDecimal bizAmt = bizQty.multiply(decidePrice);

        //判断币别是否相同 不同转换
        if (!sameCurrency(costRecord, bizBill)) {
            bizAmt = convertAmount(costRecord, bizBill, costAccountMap, bizAmt);
        }
        //取绝对值
        BigDecimal diffAmt = bizAmt.abs().subtract(purchasePrice.multiply(bizQty).abs()).setScale(amtprecision, RoundingMode.HALF_UP);

        //负数入库时，差异额取反
        BigDecimal costRecordQty = costRecordEntry.getBigDecimal("baseqty");
        // The difference just computed is |bizAmt| minus |purchasePrice × quantity|, rounded to
        // amtprecision. Multiplying by the sign of the cost record entry's baseqty flips it for
        // negative receipts. Example: 120 against 11 × 10 = 110 gives 10, and with baseqty -10 it
        // becomes -10. A zero baseqty makes it zero, which ends the method below.
        int signum = costRecordQty.signum();
        diffAmt = diffAmt.multiply(new BigDecimal(String.valueOf(signum)));

        //判断是否为核销单
        boolean isWf = false;
        // Only the adjustment path passes a holder, so estimates are never write-offs here.
        if (adjustEstimateInfo != null) {
            Map<Long, Boolean> adjustEstimateIdAndIsWf = adjustEstimateInfo.adjustEstimateIdAndIsWf;
            if (adjustEstimateIdAndIsWf != null && !adjustEstimateIdAndIsWf.isEmpty()) {
                isWf = adjustEstimateIdAndIsWf.get(apId);
            }
        }

        // For a write-off bill, find the adjustment bill it writes off and add to
        // wfMarked_costAdjust every cost adjustment id whose source payable entry is one of that
        // bill's entries (srcEntryId_costAdjustId is keyed by that source entry).
        if (isWf) {
            Map<Long, Long> wfAdjustEstimateId_adjustEstimateId = adjustEstimateInfo.wfAdjustEstimateId_AdjustEstimateId;
            Long adjustEstimateId = wfAdjustEstimateId_adjustEstimateId.get(apId);
            Map<Long, Set<Long>> adjustEstimateIdAndEntryId = adjustEstimateInfo.adjustEstimateIdAndEntryId;
            if (adjustEstimateIdAndEntryId != null && !adjustEstimateIdAndEntryId.isEmpty()) {
                Set<Long> entryIds = adjustEstimateIdAndEntryId.get(adjustEstimateId);
                if (entryIds != null && !entryIds.isEmpty()) {
                    for (Long entryId : entryIds) {
                        Map<Long, Set<Long>> srcEntryId_costAdjustId = adjustEstimateInfo.srcEntryId_costAdjustId;
                        if (srcEntryId_costAdjustId == null || srcEntryId_costAdjustId.isEmpty()) {
                            continue;
                        }
                        Set<Long> costAdjustIds = srcEntryId_costAdjustId.get(entryId);
                        if (costAdjustIds == null || costAdjustIds.isEmpty()) {
                            continue;
                        }
                        wfMarked_costAdjust.addAll(costAdjustIds);
                    }
                }
            }
        }

        // Adjustment bills reverse the estimate, so their difference is negated (10 becomes -10);
        // write-off adjustment bills keep the sign.
        if ((isAdjust) && !isWf && diffAmt.compareTo(BigDecimal.ZERO) != 0) {
            diffAmt = diffAmt.multiply(new BigDecimal("-1"));
        }

        // With a zero difference no head or entry is created, so a payable bill whose differences
        // are all zero produces no bill.
        if (diffAmt.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        long costRecordId = costRecord.getLong("id");
        String accountType = costRecordEntry.getString("accounttype");
        if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
            accountType = COMMON_GROUP_ACCOUNTTYPE;
        }
        // Same key scheme as the full-reversal branch in doProcessor, so entries from both
        // branches for one cost record and payable bill can share a head.
        String key = costRecordId + "#" + accountType + "#" + apId;

        DynamicObject costAdjustHead = null;
        if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
            costAdjustHead = newCalStdcostdiffBillMap.get(key);
        } else {
            costAdjustHead = newCalAdjustBillMap.get(key);
        }

        if (costAdjustHead == null) {
            if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
                // The write-off flag is passed on so that a write-off head gets ischargeoff set.
                costAdjustHead = createCostAdjustHead(costRecord, bizBill, accountType, isWf, true);
                newCalStdcostdiffBillMap.put(key, costAdjustHead);
            } else {
                costAdjustHead = createCostAdjustHead(costRecord, bizBill, accountType, isWf, false);
                newCalAdjustBillMap.put(key, costAdjustHead);
            }
        }

        // 根据不同类型添加分录
        DynamicObject newEntry;
        // Adjustment entries take their costestimatebill ids from the holder's links; estimate
        // entries pass no holder, so they reference the estimate bill and entry themselves.
        if (isAdjust) {
            newEntry = addCostAdjustBillEntry(costRecord, costRecordEntry, bizBill, bizBillEntry, adjustEstimateInfo, costAdjustHead);
        } else {
            newEntry = addCostAdjustBillEntry(costRecord, costRecordEntry, bizBill, bizBillEntry, null,costAdjustHead);
        }
        // 设置调整单差异
        newEntry.set("adjustamt", diffAmt);
    }

    /**
     * 核算成本记录表所有的Field
     */
    protected String getCostReorcdField(boolean hasCostDetail) {
        // Builds the select list for cost record loads: every key of getAllFields() for
        // cal_costrecord (or cal_costrecord_subentity when hasCostDetail is true) plus a few
        // explicit paths, de-duplicated through a set and followed by four fixed paths. Every call
        // in this class passes false.
        String costRecordEntity = "cal_costrecord";
        if (hasCostDetail) {
            costRecordEntity = "cal_costrecord_subentity";
        }
        StringBuilder fields = new StringBuilder();
        MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(costRecordEntity);
        Set<String> selectorsSet = calEntityType.getAllFields().keySet();
        Set<String> curSet = new HashSet<>(selectorsSet);
        curSet.add("id");
        curSet.add("entry.id");
        curSet.add("bizentityobject.number");
        curSet.add("costaccount");
        curSet.add("entry.bizbillentryid");
        curSet.add("entry.srcbillid");
        curSet.add("entry.noupdatecalfields");
        curSet.add("entry.stocktype");
        for (String o : curSet) {
            fields.append(o).append(',');
        }
        fields.append("costaccount.calpolicy.convertmode,");
        fields.append("entry.seq,");
        fields.append("costaccount.calpolicy.exratetable,");
        fields.append("entry.subentryentity.id,entry.subentryentityest.id");
        return fields.toString();
    }

    /**
     * 获取重估冲回调整单关联的成本调整单分录
     * @param adjustEstimateInfo
     * @param adjustEstimateEntryId 重估冲回调整单分录id
     * @return
     */
    private List<DynamicObject> getAdjustEstimateCostAdjust(AdjustEstimateInfo adjustEstimateInfo,
                                                            Long adjustEstimateEntryId,
                                                            DynamicObject costRecord, boolean isadjust, String createType) {
        // Finds the cost adjustment rows generated earlier that apply to one adjustment entry on
        // one cost record. It starts from the estimate entries behind the adjustment entry, takes
        // the cost accounts with adjustments for each of them, keeps only the cost record's own
        // account, and scans that account's adjustment entries. costAccountIdAndCostAdjustEntry is
        // keyed by account alone, so each row must also match the create type, have
        // checkstrikeaccount equal to isadjust, and carry the same costestimatebillentryid. This
        // leaves out adjustments of other estimates on the same account.
        Map<Long, Set<Long>> bizEntryIdAndCostAccountId = adjustEstimateInfo.estimateIdEntryIdAndCostAccountId;
        Map<Long, Set<Long>> costAccountIdAndCostAdjustEntry = adjustEstimateInfo.costAccountIdAndCostAdjustEntry;
        Map<Long, DynamicObject> costAdjustEntryIdAndDynamic = adjustEstimateInfo.costAdjustEntryIdAndDynamic;
        Map<Long, Set<Long>> adjustEstimateEntryIdAndEstimateEntryId = adjustEstimateInfo.adjustEstimateEntryIdAndEstimateEntryId;

        List<DynamicObject> legalCostAdjust = new ArrayList<>(16);

        Set<Long> estimateEntryIds = adjustEstimateEntryIdAndEstimateEntryId.get(adjustEstimateEntryId);
        Long costRecordCostAccount = costRecord.getDynamicObject("costaccount").getLong("id");

        for (Long estimateEntryId : estimateEntryIds) {
            Set<Long> costAccountIds = bizEntryIdAndCostAccountId.get(estimateEntryId);
            if (costAccountIds == null || costAccountIds.isEmpty()) {
                continue;
            }
            for (Long costAccountId : costAccountIds) {
                // sameLongValue treats null or zero ids as unequal, so a cost record without a
                // cost account matches nothing.
                if (sameLongValue(costRecordCostAccount, costAccountId)) {
                    Set<Long> costAdjustEntryIds = costAccountIdAndCostAdjustEntry.get(costAccountId);
                    if (costAdjustEntryIds == null || costAdjustEntryIds.isEmpty()) {
                        continue;
                    }
                    for (Long costAdjustEntryId : costAdjustEntryIds) {
                        DynamicObject costAdjustEntry = costAdjustEntryIdAndDynamic.get(costAdjustEntryId);
                        boolean checkstrikeaccount = costAdjustEntry.getBoolean("checkstrikeaccount");
                        String createtype = costAdjustEntry.getString("createtype");
                        long costAdjustEstimateEntryId = costAdjustEntry.getLong("entryentity.costestimatebillentryid");

                        if (createType.equals(createtype) && (checkstrikeaccount == isadjust) && sameLongValue(costAdjustEstimateEntryId,estimateEntryId)) {
                            legalCostAdjust.add(costAdjustEntry);
                        }
                    }
                }
            }
        }
        return legalCostAdjust;
    }

    /**
     * True only when both ids are non-null, non-zero and equal; two zero ids never match.
     */
    private boolean sameLongValue(Long costAccount1, Long costAccount2) {
        return costAccount1 != null && costAccount1 != 0L && costAccount2 != null && costAccount2 != 0L && costAccount1.equals(costAccount2);
    }

    /**
     * Loads the listed cost accounts with their calculation policy, currency and organisation
     * fields in one query and keys them by id.
     */
    private Map<Long, DynamicObject> getCostAccount(Set<Long> costAccountIds) {
        Map<Long, DynamicObject> costAccountMap = new HashMap<>(16);
        String costAccountField = "id,name,number,calpolicy," +
                "calpolicy.currency," +
                "calpolicy.currency.amtprecision," +
                "calpolicy.currency.priceprecision," +
                "dividebasis," +
                "calpolicy.currency.number," +
                "calpolicy.currency.name," +
                "calpolicy.convertmode," +
                "calpolicy.exratetable," +
                "calpolicy.calbycostelement," +
                "calpolicy.supporttaxamt," +
                "calorg,calorg.name,calorg.number";
        List<DynamicObject> costAccounts = QueryServiceHelper.query(
                "cal_bd_costaccount", costAccountField,
                new QFilter[]{new QFilter("id", "in", costAccountIds)}, null);
        for (DynamicObject costAccount : costAccounts) {
            costAccountMap.put(costAccount.getLong("id"), costAccount);
        }
        return costAccountMap;
    }

    /**
     * Converts an amount from the payable bill's base currency to the cost record's local currency
     * at the bill's bookdate, using the bill's exchange rate table. The rate configuration decides
     * direct quoting (mode 1, multiply) or indirect quoting (mode 2, divide). When no direct rate
     * exists and neither currency has id 6, the amount goes through currency 6 in two legs. When
     * one of them is currency 6, or either leg has no rate, a KDBizException naming the cost
     * account is thrown.
     */
    private BigDecimal convertAmount(DynamicObject costRecord, DynamicObject estimateBill, Map<Long, DynamicObject> costAccountMap, BigDecimal amount) {
        long billLocalCurrencyId = estimateBill.getDynamicObject("basecurrency").getLong("id");
        long localCurrencyId = costRecord.getDynamicObject("localcurrency").getLong("id");
        Date date = estimateBill.getDate("bookdate");
        Long exratetable = estimateBill.getDynamicObject("exratetable").getLong("id");

        String convertMode = "1";
        String convertMode4TargetUSD = null;
        String convertMode4sourceUSD = null;
        BigDecimal exchangeRate4TargetUSD = null;
        BigDecimal exchangeRate4sourceUSD = null;

        DynamicObject costAccount = costAccountMap.get(costRecord.getDynamicObject("costaccount").getLong("id"));
        String errorhead = String.format(ResManager.loadKDString("在成本账簿【%1$s）】下生成核算成本记录失败：",
                "CostRecordBuilder_16", "fi-cal-business",
                new Object[0]), costAccount.getString("number") + "（" + costAccount.getString("name"));
        // Precision defaults to 10 and is replaced by the cost account currency's amount
        // precision.
        int amtPrecision = 10;
        if (costAccount != null) {
            amtPrecision = costAccount.getInt("calpolicy.currency.amtprecision");
        }

        BigDecimal exchangeRate;
        // A bill without a base currency (id 0) converts at rate 1.
        if (billLocalCurrencyId == 0) {
            exchangeRate = BigDecimal.ONE;
        } else {
            boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(billLocalCurrencyId, localCurrencyId, date);
            if (isIndirect) {
                convertMode = "2";
            }
            exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(billLocalCurrencyId, localCurrencyId, exratetable, date, isIndirect);
        }
        if (exchangeRate == null) { // 说明没有查到汇率
            // 没有汇率，并且源币别、目标币别中一个是美元，那么不找中间币转换
            if (billLocalCurrencyId == 6 || localCurrencyId == 6) {
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(billLocalCurrencyId, "bd_currency");
                String msg = String.format(ResManager.loadKDString("“%1$s”单据本位币“%2$s”与成本账簿本位币“%3$s”" +
                                "没有汇率关系，请先维护汇率表再重新执行。",
                        "CostRecordBuilder_18", "fi-cal-business",
                        new Object[0]), errorhead, currency.getString("name"), costAccount.getString("calpolicy.currency.name"));
                throw new KDBizException(msg);
            }
            // 美元作为中间币转换
            boolean isIndirect4TargetUSD = BaseDataServiceHelper.getRateConversionConfig(billLocalCurrencyId, 6, date);
            convertMode4TargetUSD = "1";
            if (isIndirect4TargetUSD) {
                convertMode4TargetUSD = "2";
            }
            exchangeRate4TargetUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(billLocalCurrencyId, 6, Long.valueOf(exratetable.toString()), date, isIndirect4TargetUSD);

            // Second leg: currency 6 to the cost record's local currency, again with its own
            // quoting mode.
            boolean isIndirect4sourceUSD = BaseDataServiceHelper.getRateConversionConfig(6, localCurrencyId, date);
            convertMode4sourceUSD = "1";
            if (isIndirect4sourceUSD) {
                convertMode4sourceUSD = "2";
            }
            exchangeRate4sourceUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(6, localCurrencyId, Long.valueOf(exratetable.toString()), date, isIndirect4sourceUSD);

            // Each leg without a rate gets its own message, naming which side has no rate
            // relation.
            if (exchangeRate4TargetUSD == null) {
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(billLocalCurrencyId, "bd_currency");
                String msg = String.format(ResManager.loadKDString("“%1$s”单据本位币“%2$s”与成本账簿本位币“%3$s”没有汇率关系，" +
                                "并且单据本位币“%4$s”与“美元”没有汇率关系，" +
                                "请先维护汇率表再重新执行。",
                        "CostRecordBuilder_19", "fi-cal-business",
                        new Object[0]), errorhead, currency.getString("name"), costAccount.getString("calpolicy.currency.name"), currency.getString("name"));
                throw new KDBizException(msg);
            }

            if (exchangeRate4sourceUSD == null) {
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(billLocalCurrencyId, "bd_currency");
                String msg = String.format(ResManager.loadKDString("“%1$s”单据本位币“%2$s”与成本账簿本位币“%3$s”没有汇率关系，" +
                                "并且“美元”与成本账簿本位币“%4$s”没有汇率关系，" +
                                "请先维护汇率表再重新执行。",
                        "CostRecordBuilder_20", "fi-cal-business",
                        new Object[0]), errorhead, currency.getString("name"), costAccount.getString("calpolicy.currency.name"), costAccount.getString("calpolicy.currency.name"));
                throw new KDBizException(msg);
            }

        }

        BigDecimal newAmount = amount;
        // Equal currencies return the amount unchanged, whatever rate was found.
        if (!sameCurrency(costRecord, estimateBill)) {
            if (exchangeRate != null) {
                newAmount = getTargetAmount(exchangeRate, convertMode, amount, amtPrecision);
            } else { // 中间币转换
                // Two-leg conversion, each leg rounded to amtPrecision: 100 at a direct rate of
                // 0.14 gives 14.00, and an indirect rate of 0.5 then gives 28.00.
                newAmount = getTargetAmount(exchangeRate4sourceUSD, convertMode4sourceUSD, getTargetAmount(exchangeRate4TargetUSD, convertMode4TargetUSD, amount, amtPrecision), amtPrecision);
            }
        }

        return newAmount;
    }

    /**
     * Applies one rate: mode 1 multiplies and any other mode divides, both rounded HALF_UP to
     * amtPrecision. For example, 100 × 7.1 gives 710.00, and 100 ÷ 7.1 at precision 2 gives 14.08.
     * A null or zero amount, or a null rate, yields zero.
     */
    private BigDecimal getTargetAmount(BigDecimal exchangeRate, String convertMode, BigDecimal sourceAmount, int amtPrecision) {

        BigDecimal targetAmount = BigDecimal.ZERO;
        if (sourceAmount == null || sourceAmount.compareTo(BigDecimal.ZERO) == 0) {
            return targetAmount;
        }
        if (exchangeRate == null) {
            return targetAmount;
        } else if ("1".equals(convertMode)) {
            // 直接汇率-乘
            targetAmount = sourceAmount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);// 四舍五入
        } else {
            // 间接汇率-除
            targetAmount = sourceAmount.divide(exchangeRate,amtPrecision, RoundingMode.HALF_UP);
        }

        return targetAmount;
    }

    /**
     * Saves all new standard cost difference heads in one call and reloads them as
     * cal_stdcostdiffbill by their new ids. It then runs the audit operation with per-entry detail
     * parameters serialised to JSON under CostAdjustDetailParms. An unsuccessful audit throws a
     * KDBizException joining the generic message, each error or validation message and the result
     * message.
     */
    private void invokeStdcostdiffBillSaveAndAudit(Map<String, DynamicObject> newCalStdcostdiffBillMap) {
        if (newCalStdcostdiffBillMap.isEmpty()) {
            return;
        }

        List<DynamicObject> costAdjustList = new ArrayList<>(16);
        for (Map.Entry<String, DynamicObject> mapEntry : newCalStdcostdiffBillMap.entrySet()) {
            costAdjustList.add(mapEntry.getValue());
        }

        // The auditor id is read from the first head only and applied to the whole audit, even
        // when the heads come from different payable bills.
        String auditorId = costAdjustList.get(0).getString("auditor_id");

        SaveServiceHelper.save(costAdjustList.toArray(new DynamicObject[costAdjustList.size()]));

        Set<Long> set = new HashSet<>(costAdjustList.size());
        for (DynamicObject info : costAdjustList) {
            set.add(info.getLong("id"));
        }
        // Reloading gives the saved bills with their entry ids, which buildCostAdjustDetail puts
        // into the detail parameters.
        DynamicObject[] costAdjusts = BusinessDataServiceHelper.load(set.toArray(), EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill"));

        List<CostAdjustDetailParams> paramsList = buildCostAdjustDetail(costAdjusts);
        OperateOption option = OperateOption.create();
        String params = SerializationUtils.toJsonString(paramsList);
        option.setVariableValue("CostAdjustDetailParms", params);
        option.setVariableValue("ishasright", "true");

        // An auditor id is passed only when it is non-empty and not 0.
        if (!StringUtils.isEmpty(auditorId) && !"0".equals(auditorId)) {
            option.setVariableValue("auditor_id", auditorId);
        }

        // 调用审核操作
        OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_stdcostdiffbill", costAdjusts, option);

        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            msg.append(ResManager.loadKDString("成本调整单审核失败，系统问题，请重新执行。",
                    "PurWriteOffServiceProcess_1", "fi-cal-business",
                    new Object[0]));
            if (!errors.isEmpty()) {
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    msg.append(operror.getMessage()).append('\n');
                }
            }
            msg.append(result.getMessage()).append('\n');
            throw new KDBizException(msg.toString());
        }
    }

    /**
     * Same save, reload and audit sequence for cost adjustment heads, without detail parameters;
     * they are created as cal_costadjustbill and reloaded as cal_costadjust_subentity for the
     * audit. After a successful audit the saved ids go to
     * PrevCostAdjustProcessHelper.dealOutAdjustSet. A failed audit throws before that call.
     */
    private void invokeCostAdjustSaveAndAudit(Map<String, DynamicObject> newCalAdjustBillMap) {
        if (newCalAdjustBillMap.isEmpty()) {
            return;
        }

        List<DynamicObject> costAdjustList = new ArrayList<>(16);
        for (Map.Entry<String, DynamicObject> mapEntry : newCalAdjustBillMap.entrySet()) {
            costAdjustList.add(mapEntry.getValue());
        }

        String auditorId = costAdjustList.get(0).getString("auditor_id");

        SaveServiceHelper.save(costAdjustList.toArray(new DynamicObject[costAdjustList.size()]));

        Set<Long> set = new HashSet<>(costAdjustList.size());
        for (DynamicObject info : costAdjustList) {
            set.add(info.getLong("id"));
        }
        DynamicObject[] costAdjusts = BusinessDataServiceHelper.load(set.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));

        OperateOption option = OperateOption.create();

        option.setVariableValue("ishasright", "true");

        if (!StringUtils.isEmpty(auditorId) && !"0".equals(auditorId)) {
            option.setVariableValue("auditor_id", auditorId);
        }

        // 调用审核操作
        OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity", costAdjusts, option);

        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            msg.append(ResManager.loadKDString("成本调整单审核失败，系统问题，请重新执行。",
                    "PurWriteOffServiceProcess_1", "fi-cal-business",
                    new Object[0]));
            if (!errors.isEmpty()) {
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    msg.append(operror.getMessage()).append('\n');
                }
            }
            msg.append(result.getMessage()).append('\n');
            throw new KDBizException(msg.toString());
        }

        PrevCostAdjustProcessHelper prevCostAdjustProcessHelper = new PrevCostAdjustProcessHelper();
        prevCostAdjustProcessHelper.dealOutAdjustSet(set);
    }


    /**
     * Runs getLegalEstimateBill once per group, with the current and start periods of that group's
     * cost accounts, and returns the bills that pass. A group with no bill-to-receipt links is
     * skipped. Both runs share bizBillMap and remove failing bills from it.
     */
    private List<DynamicObject> validateData(Map<Long, DynamicObject> bizBillMap, Set<Long> adjustEstimateCostAccountId, Set<Long> estimateCostAccountId, AdjustEstimateInfo adjustEstimateInfo, EstimateInfo estimateInfo) {
        Map<Long, DynamicObject> adjustCurrentPeriods = PeriodHelper.getCurrentPeriods(adjustEstimateCostAccountId);
        Map<Long, DynamicObject> adjustStartPeriods = PeriodHelper.getStartPeriods(adjustEstimateCostAccountId);
        Map<Long, DynamicObject> currentPeriods = PeriodHelper.getCurrentPeriods(estimateCostAccountId);
        Map<Long, DynamicObject> startPeriods = PeriodHelper.getStartPeriods(estimateCostAccountId);

        List<DynamicObject> successBill = new ArrayList<>(16);
        if (!adjustEstimateInfo.adjustEstimateIdAndPurchaseId.isEmpty()) {
            List<DynamicObject> succAdjustEstimateBill = getLegalEstimateBill(bizBillMap, adjustEstimateInfo.adjustEstimateIdAndEstimateId,
                    adjustCurrentPeriods, adjustStartPeriods, adjustEstimateInfo);
            successBill.addAll(succAdjustEstimateBill);
        }
        if (!estimateInfo.estimateBillIdAndPurchaseId.isEmpty()) {
            List<DynamicObject> succEstimateBill = getLegalEstimateBill(bizBillMap, null,
                    currentPeriods, startPeriods, estimateInfo);
            successBill.addAll(succEstimateBill);

        }
        return successBill;
    }

    /**
     * Checks one group and returns those of its bills that may be generated; info is read as
     * AdjustEstimateInfo when adjustEstimateIdAndEstimateId is non-empty, else as EstimateInfo.
     * For each bill it checks the book date against each linked cost record's account periods and
     * runs the accounting filter rules on the receipts. It then queries cost adjustments already
     * generated for these bills and their sources, indexes them into the holder on the adjustment
     * path, and rejects bills that already have one. Failing bills get an error through
     * addErrorMsg and leave bizBillMap, and some also get their entries flagged fisallocate.
     */
    private List<DynamicObject> getLegalEstimateBill(Map<Long, DynamicObject> bizBillMap, Map<Long, Set<Long>> adjustEstimateIdAndEstimateId,
                                                     Map<Long, DynamicObject> adjustCurrentPeriods, Map<Long, DynamicObject> adjustStartPeriods, Object info) {
        Map<Long, Set<Long>> bizIdAndPurchaseId;
        Map<Long, List<DynamicObject>> purchaseIdAndCostRecord;
        Map<Long, String> purchaseIdAndBillNo;
        Map<Long, Set<Long>> adjustEstimateIdAndEntryId;
        Map<Long, Set<Long>> estimateIdAndEntryId;
        Map<Long, Set<Long>> estimateIdEntryIdAndCostAccountId;
        Map<Long, Set<Long>> costAccountIdAndCostAdjustEntry;
        Map<Long, DynamicObject> costAdjustEntryIdAndDynamic;
        Map<Long, Long> adjustEstimateId_wfAdjustEstimateId;
        Map<Long, Set<Long>> srcEntryId_costAdjustId;
        if (adjustEstimateIdAndEstimateId != null && !adjustEstimateIdAndEstimateId.isEmpty()) {
            AdjustEstimateInfo adjustInfo = (AdjustEstimateInfo) info;
            bizIdAndPurchaseId = adjustInfo.adjustEstimateIdAndPurchaseId;
            purchaseIdAndCostRecord = adjustInfo.adjustEstimatePurchaseIdAndCostRecord;
            purchaseIdAndBillNo = adjustInfo.purchaseIdAndNumber;
            adjustEstimateIdAndEntryId = adjustInfo.adjustEstimateIdAndEntryId;
            estimateIdAndEntryId = adjustInfo.estimateIdAndEntryId;

            estimateIdEntryIdAndCostAccountId = adjustInfo.estimateIdEntryIdAndCostAccountId;
            costAccountIdAndCostAdjustEntry = adjustInfo.costAccountIdAndCostAdjustEntry;
            costAdjustEntryIdAndDynamic = adjustInfo.costAdjustEntryIdAndDynamic;
            adjustEstimateId_wfAdjustEstimateId = adjustInfo.adjustEstimateId_wfAdjustEstimateId;
            srcEntryId_costAdjustId = adjustInfo.srcEntryId_costAdjustId;
        } else {
            EstimateInfo estimateInfo = (EstimateInfo) info;
            bizIdAndPurchaseId = estimateInfo.estimateBillIdAndPurchaseId;
            purchaseIdAndCostRecord = estimateInfo.estimatePurchaseIdAndCostRecord;
            purchaseIdAndBillNo = estimateInfo.purchaseIdAndNumber;
            estimateIdAndEntryId = estimateInfo.estimateIdAndEntryId;

            // The estimate path keeps no cost adjustment lookups; putMap ignores null maps, so the
            // indexing below fills them only on the adjustment path.
            adjustEstimateIdAndEntryId = new HashMap<>(1);
            estimateIdEntryIdAndCostAccountId = null;
            costAccountIdAndCostAdjustEntry = null;
            costAdjustEntryIdAndDynamic = null;
            adjustEstimateId_wfAdjustEstimateId = null;
            srcEntryId_costAdjustId = null;
        }

        //记账日期<启用期间的bizId
        Set<Long> failAndWriteIsAllocateIds = new HashSet<>(16);
        //记账日期<启用期间的bizEntryId
        Set<Long> failAndWriteIsAllocateEntryIds = new HashSet<>(16);
        //记账日期<当前期间的bizId
        Set<Long> failBizIds = new HashSet<>(16);
        //不满足核算单过滤规则的采购单id
        Set<Long> failPurchaseIds = new HashSet<>(16);
        //应付单id-采购单id
        for (Map.Entry<Long, Set<Long>> bizEntry : bizIdAndPurchaseId.entrySet()) {
            Long bizId = bizEntry.getKey();
            Set<Long> purchaseIds = bizEntry.getValue();
            // Adjustment links for a write-off are keyed by the bill being written off, while
            // bizBillMap holds the write-off bill, so the key is mapped across before the lookup.
            Long isWfBizId = getTargetId(adjustEstimateId_wfAdjustEstimateId, bizId);
            DynamicObject bizBill = bizBillMap.get(isWfBizId);
            Date bookdate = bizBill.getDate("bookdate");
            for (Long purchaseId : purchaseIds) {
                //采购单关联的成本记录，按成本账簿取启用期间和当前期间
                List<DynamicObject> recordRecordList = purchaseIdAndCostRecord.get(purchaseId);
                if (recordRecordList == null || recordRecordList.isEmpty()) {
                    continue;
                }
                for (DynamicObject costRecord : recordRecordList) {
                    //取成本记录的成本账簿
                    Long costAccountId = costRecord.getDynamicObject("costaccount") == null ? 0L : costRecord.getDynamicObject("costaccount").getLong("id");

                    //取成本账簿的当前期间和启用期间
                    Date currentPeriod = adjustCurrentPeriods.get(costAccountId) == null ? null : adjustCurrentPeriods.get(costAccountId).getDate("begindate");
                    Date startPeriod = adjustStartPeriods.get(costAccountId) == null ? null : adjustStartPeriods.get(costAccountId).getDate("begindate");

                    // 记账日期 < 启用期间
                    if (startPeriod == null || bookdate.before(startPeriod)) {
                        // Book date before the start period: the bill fails, and all its entries
                        // are queued for the fisallocate flag, unlike a current-period failure.
                        failAndWriteIsAllocateIds.add(bizId);
                        DynamicObjectCollection bizBillEntrys = bizBill.getDynamicObjectCollection("entry");
                        for (DynamicObject bizBillEntry : bizBillEntrys) {
                            failAndWriteIsAllocateEntryIds.add(bizBillEntry.getLong("id"));
                        }
                        addErrorMsg(bizId, "5",
                                ResManager.loadKDString("“记账日期”小于账簿的“启用期间”，生成失败。",
                                        "CostEstimateBillAdjustProcess_3", "fi-cal-business",
                                        new Object[0]));
                    }

                    // 记账日期 < 当前期间
                    if (currentPeriod == null || bookdate.before(currentPeriod)) {
                        // Book date before the current period: the bill fails, but its entries are
                        // not flagged.
                        failBizIds.add(bizId);
                        addErrorMsg(bizId, "5",
                                ResManager.loadKDString("“记账日期”小于账簿的当期期间，生成失败。",
                                        "CostEstimateBillAdjustProcess_1", "fi-cal-business",
                                        new Object[0]));
                    }
                }
            }

            // The failure sets grow over the loop, so the receipt ids of every bill that has
            // failed so far are removed from this bill's set. That set is the live value in
            // bizIdAndPurchaseId, so later steps also see it reduced.
            if (!failAndWriteIsAllocateIds.isEmpty()) {
                for (Long estimateId : failAndWriteIsAllocateIds) {
                    purchaseIds.removeAll(bizIdAndPurchaseId.get(estimateId));
                }
            }
            if (!failBizIds.isEmpty()) {
                for (Long estimateId : failBizIds) {
                    purchaseIds.removeAll(bizIdAndPurchaseId.get(estimateId));
                }
            }

            //判断采购入库单过滤条件
            CalBillRuleCheckHelper calBillRuleCheckHelper = new CalBillRuleCheckHelper("im_purinbill", purchaseIds);
            calBillRuleCheckHelper.addSkipProperty("billstatus");
            Set<Long> curFailPurchaseIds = calBillRuleCheckHelper.check();
            if (curFailPurchaseIds != null && !curFailPurchaseIds.isEmpty()) {
                for (Long curFailPurchaseId : curFailPurchaseIds) {
                    failPurchaseIds.add(curFailPurchaseId);
                }
            }
        }


        //过滤规则及错误信息
        Set<Long> failSettingEstimateIds = new HashSet<>(16);
        Set<Long> failSettingEstimateEntryIds = new HashSet<>(16);
        // Receipts failing the rules are removed from every bill's set; a bill left with no
        // receipt fails with an error and is dropped from bizBillMap.
        if (!failPurchaseIds.isEmpty()) {
            for (Map.Entry<Long, Set<Long>> entry : bizIdAndPurchaseId.entrySet()) {
                Long adjustEstimateId = entry.getKey();
                Set<Long> purchaseIds = entry.getValue();
                purchaseIds.removeAll(failPurchaseIds);
                if (purchaseIds.isEmpty()) {
                    failSettingEstimateIds.add(adjustEstimateId);
                    addErrorMsg(adjustEstimateId,
                            "5",
                            ResManager.loadKDString("业务单据不满足核算单配置的过滤条件。",
                                    "SyncBizBill4AuditServiceProcess_4", "fi-cal-business",
                                    new Object[0]));
                }
                DynamicObject bizBill = bizBillMap.get(adjustEstimateId);
                DynamicObjectCollection bizBillEntrys = bizBill.getDynamicObjectCollection("entry");
                for (DynamicObject bizBillEntry : bizBillEntrys) {
                    failSettingEstimateEntryIds.add(bizBillEntry.getLong("id"));
                }
            }
        }
        if (!failSettingEstimateIds.isEmpty()) {
            bizBillMap.keySet().removeAll(failSettingEstimateIds);
        }

        // Collects the ids and entry ids of these bills and of the estimates they point at, to
        // query cost adjustments already generated with the PUR_ADJUSTESTIMATE create type.
        Set<Long> srcIds = new HashSet<>(16);
        Set<Long> srcEntryIds = new HashSet<>(16);
        if (adjustEstimateIdAndEstimateId != null && !adjustEstimateIdAndEstimateId.isEmpty()) {
            Set<Long> adjustEstimateIds = bizIdAndPurchaseId.keySet();
            srcIds.addAll(adjustEstimateIds);
            for (Long adjustEstimateId : adjustEstimateIds) {
                Set<Long> adjustEstimateEntryIds = adjustEstimateIdAndEntryId.get(adjustEstimateId);
                if (adjustEstimateEntryIds != null && !adjustEstimateEntryIds.isEmpty()) {
                    srcEntryIds.addAll(adjustEstimateEntryIds);
                }
                Set<Long> estimateIds = adjustEstimateIdAndEstimateId.get(adjustEstimateId);
                if (estimateIds != null && !estimateIds.isEmpty()) {
                    srcIds.addAll(estimateIds);
                    for (Long estimateId : estimateIds) {
                        Set<Long> estimateEntryIds = estimateIdAndEntryId.get(estimateId);
                        if (estimateEntryIds != null && !estimateEntryIds.isEmpty()) {
                            srcEntryIds.addAll(estimateEntryIds);
                        }
                    }
                }
            }
        } else {
            Set<Long> estimateIds = bizIdAndPurchaseId.keySet();
            srcIds.addAll(estimateIds);
            for (Long estimateId : estimateIds) {
                Set<Long> estimateEntryIds = estimateIdAndEntryId.get(estimateId);
                if (estimateEntryIds != null && !estimateEntryIds.isEmpty()) {
                    srcEntryIds.addAll(estimateEntryIds);
                }
            }
        }
        Map<Long, DynamicObject> srcIdAndCostAdjustMap = new HashMap<>(16);
        //查询已生成的成本调整单
        QFilter srcFilter = new QFilter("entryentity.costestimatebillid", "in", srcIds);
        QFilter srcEntryFilter = new QFilter("entryentity.costestimatebillentryid", "in", srcEntryIds);
        QFilter createTypeFilter = new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue());
        String selectField = "id,entryentity.id,costaccount,createtype,checkstrikeaccount,entryentity.srcbillid,entryentity.srcbillentryid,entryentity.costestimatebillid,entryentity.costestimatebillentryid,entryentity.adjustamt";
        List<DynamicObject> costAdjusts = QueryServiceHelper.query("cal_costadjust_subentity", selectField, new QFilter[]{srcFilter, srcEntryFilter, createTypeFilter});

        List<DynamicObject> stdcostdiffbills = QueryServiceHelper.query("cal_stdcostdiffbill", selectField, new QFilter[]{srcFilter, srcEntryFilter, createTypeFilter});

        if (costAdjusts != null && stdcostdiffbills != null) {
            costAdjusts.addAll(stdcostdiffbills);
        }

        // Each row is indexed four ways: by source payable bill for the duplicate check below,
        // estimate entry to cost account, cost account to adjustment entry, and source payable
        // entry to adjustment bill id. getAdjustEstimateCostAdjust and createCostAdjust read these
        // lookups later.
        if (costAdjusts != null && !costAdjusts.isEmpty()) {
            for (DynamicObject costAdjust : costAdjusts) {
                long id = costAdjust.getLong("id");
                long apId = costAdjust.getLong("entryentity.srcbillid");
                long apEntryId = costAdjust.getLong("entryentity.srcbillentryid");
                long srcbillentryid = costAdjust.getLong("entryentity.costestimatebillentryid");
                long costAccountId = costAdjust.getLong("costaccount");
                long costAdjustEntryId = costAdjust.getLong("entryentity.id");
                srcIdAndCostAdjustMap.put(apId, costAdjust);
                putMap(estimateIdEntryIdAndCostAccountId, srcbillentryid, costAccountId);
                putMap(costAccountIdAndCostAdjustEntry, costAccountId, costAdjustEntryId);
                putMap(srcEntryId_costAdjustId, apEntryId, id);
                if (costAdjustEntryIdAndDynamic != null) {
                    costAdjustEntryIdAndDynamic.put(costAdjustEntryId, costAdjust);
                }
            }
        }
        // A bill that is already the source of a generated adjustment fails as a duplicate and is
        // removed.
        if (bizIdAndPurchaseId != null && !bizIdAndPurchaseId.isEmpty()) {
            for (Long bizId : bizIdAndPurchaseId.keySet()) {
                bizId = getTargetId(adjustEstimateId_wfAdjustEstimateId, bizId);
                DynamicObject costAdjust = srcIdAndCostAdjustMap.get(bizId);
                if (costAdjust != null) {
                    failBizIds.add(bizId);
                    String content = createErrMsg(bizBillMap, bizId);
                    addErrorMsg(bizId, "5", content);
                }
            }
        }

        // Start-period failures get their entries flagged and leave bizBillMap; current-period and
        // duplicate failures only leave it.
        if (!failAndWriteIsAllocateIds.isEmpty()) {
            if (!failAndWriteIsAllocateEntryIds.isEmpty()) {
                updateAPBillFinish(failAndWriteIsAllocateEntryIds);
            }
            bizBillMap.keySet().removeAll(failAndWriteIsAllocateIds);
        }
        if (!failBizIds.isEmpty()) {
            bizBillMap.keySet().removeAll(failBizIds);
        }

        // Filter-rule failures also have entries flagged fisallocate.
        if (!failSettingEstimateIds.isEmpty() && !failSettingEstimateEntryIds.isEmpty()) {
            updateAPBillFinish(failSettingEstimateEntryIds);
        }

        //最终校验通过的应付单
        Set<DynamicObject> successBizBill = new HashSet<>(16);
        // Final pass: a bill still in bizBillMap passes when at least one of its remaining
        // receipts has cost records. Each receipt without records adds an error with code 3 naming
        // that receipt, but that alone does not drop the bill. The set keeps each bill once.
        for (Map.Entry<Long, Set<Long>> entry : bizIdAndPurchaseId.entrySet()) {
            Long apBillId = entry.getKey();
            Set<Long> purchaseIds = entry.getValue();
            apBillId = getTargetId(adjustEstimateId_wfAdjustEstimateId, apBillId);
            DynamicObject adjustEstimateBill = bizBillMap.get(apBillId);

            for (Long purchaseId : purchaseIds) {
                List<DynamicObject> costRecord = purchaseIdAndCostRecord.get(purchaseId);
                if (costRecord == null || costRecord.isEmpty()) {
                    String purchaseBillNo = purchaseIdAndBillNo.get(purchaseId) == null ? "" : purchaseIdAndBillNo.get(purchaseId);

                    String content = ResManager.loadKDString("未找到已审核的核算成本记录，请查看核算业务处理日志或稍后重新执行：%1$s", "AbstractWriteOffServiceProcess_3", "fi-cal-business",
                            new Object[0]);
                    String msg = String.format(content, purchaseBillNo);
                    addErrorMsg(apBillId, "3", msg);
                } else if (adjustEstimateBill != null) {
                    successBizBill.add(adjustEstimateBill);
                }
            }


        }

        return new ArrayList<>(successBizBill);

    }

    /**
     * Returns the mapped id when the map has srcId as a key, otherwise srcId itself; a null map
     * always returns srcId.
     */
    private Long getTargetId(Map<Long, Long> src_target_map, Long srcId) {
        if (src_target_map != null && src_target_map.containsKey(srcId)) {
            srcId = src_target_map.get(srcId);
        }
        return srcId;
    }

    /**
     * Duplicate-generation message with the bill number, or with an empty number when the bill is
     * no longer in bizBillMap.
     */
    private String createErrMsg(Map<Long, DynamicObject> bizBillMap, long adjustEstimateId) {
        DynamicObject bizBill = bizBillMap.get(adjustEstimateId);
        String billNo = "";
        if (bizBill != null) {
            billNo = bizBill.getString("billno");
        }
        String msg = ResManager.loadKDString("%1$s重估单已生成成功，不允许重复生成。请检查数据", "CostEstimateBillAdjustProcess_2", "fi-cal-business",
                new Object[0]);
        msg = String.format(msg, billNo);
        return msg;
    }

    /**
     * Sets fisallocate to '1' on the payable entries whose ids are given (matched on fentryid)
     * with one batch update on the fi route, inside its own TX.requiresNew handle. A null or empty
     * set does nothing.
     */
    private void updateAPBillFinish(Set<Long> bizBillIds) {
        if (bizBillIds == null || bizBillIds.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(16);
        for (Long bizId : bizBillIds) {
            params.add(new Object[]{bizId});
        }
        try (TXHandle h = TX.requiresNew()) {
            String sql = "update t_ap_busbillentry set fisallocate = '1' where fentryid = ? ";
            DB.executeBatch(new DBRoute("fi"), sql, params);
        }
    }


    /**
     * Reloads the passed bills by id with the header and entry fields the later steps read,
     * including isadjust, writeoffbusiness, amounts, quantities, source ids, currency, dates and
     * people; the returned list is mutable.
     */
    private List<DynamicObject> queryBizBIll(DynamicObject[] bills) {
        DynamicObject[] bizBillData;

        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong("id"));
        }

        String queryField = "id,entry.id,entry.e_localamt,entry.e_pricetaxtotalbase,entry.intercostamt,entry.e_unitprice,entry.e_baseunitqty,entry.e_srcbillid," +
                "entry.e_srcentryid,entry.seq,entry.e_unwoffqty,basecurrency,isadjust,hadrevaluation,isrevaluation,bookdate,exratetable,exratedate," +
                "entry.isallocate,org,billno,auditor,creator,billtype,writeoffbusiness";
        bizBillData = BusinessDataServiceHelper.load("ap_busbill", queryField, new QFilter[]{new QFilter("id", "in", ids)}, null);

        return new ArrayList<>(Arrays.asList(bizBillData));
    }

    /**
     * Indexes cost records: each record goes into the list for its bizbillid (receipt id), and
     * each of its entries into the set for its bizbillentryid. The distinct cost account ids are
     * returned. A null or empty list returns an empty set and leaves the maps untouched.
     */
    private Set<Long> getCostRecordInfo(List<DynamicObject> costRecords, Map<Long, List<DynamicObject>> purchaseIdAndCostRecord, Map<Long, Set<DynamicObject>> purchaseEntryIdAndCostRecord) {
        Set<Long> costAccountIds = new HashSet<>(16);
        if (costRecords == null || costRecords.isEmpty()) {
            return costAccountIds;
        }
        for (DynamicObject costRecord : costRecords) {
            long costAccountId = costRecord.getDynamicObject("costaccount").getLong("id");
            costAccountIds.add(costAccountId);
            long purchaseId = costRecord.getLong("bizbillid");
            List<DynamicObject> costRecordList = purchaseIdAndCostRecord.get(purchaseId);
            if (costRecordList == null) {
                costRecordList = new ArrayList<>(16);
                costRecordList.add(costRecord);
                purchaseIdAndCostRecord.put(purchaseId, costRecordList);
            } else {
                costRecordList.add(costRecord);
            }
            DynamicObjectCollection entrys = costRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                long purchaseEntryId = entry.getLong("bizbillentryid");
                Set<DynamicObject> entryCostRecordList = purchaseEntryIdAndCostRecord.get(purchaseEntryId);
                if (entryCostRecordList == null) {
                    entryCostRecordList = new HashSet<>(16);
                    entryCostRecordList.add(entry);
                    purchaseEntryIdAndCostRecord.put(purchaseEntryId, entryCostRecordList);
                } else {
                    entryCostRecordList.add(entry);
                }
            }

        }
        return costAccountIds;
    }

    /**
     * Estimate path: links first, then receipt numbers from those links, then the cost records of
     * the receipts referenced by the bills' entries.
     */
    private List<DynamicObject> getEstimateCostRecord(List<DynamicObject> estimateBills, EstimateInfo estimateInfo) {
        // 重估单和应付单关联的采购单信息
        createBizPurchaseMap(estimateBills, estimateInfo);
        // 获取采购单的单据编号
        getEstimatePurchaseBillNo(estimateInfo);
        return queryCostRecord(estimateBills);
    }

    /**
     * 获取冲回调整单所关联的存货成本记录
     *
     * @param bizBills          冲回调整单
     * @param adjustEstimateInfo
     * @return
     */
    private List<DynamicObject> getAdjustEstimateCostRecord(List<DynamicObject> bizBills, AdjustEstimateInfo adjustEstimateInfo) {
        // Adjustment path, in dependency order. queryAPBill records the adjustment-to-estimate
        // links and returns the flat estimate rows. createAdjustBizPurchaseMap turns those rows
        // into estimate-to-receipt links, and the two createAdjustEstimateAndPurchase calls
        // compose them into adjustment-to-receipt links. Run in another order, the composed maps
        // stay empty. The last-entry map and receipt numbers follow, and the cost records are
        // loaded from the estimate rows.
        List<DynamicObject> estimateBillList = queryAPBill(bizBills, adjustEstimateInfo);
        //重估单和应付单关联的采购单信息
        //1.重估单关联采购单
        createAdjustBizPurchaseMap(estimateBillList, adjustEstimateInfo);
        //2.冲回调整单关联采购单
        //冲回调整单分录-采购单分录
        createAdjustEstimateAndPurchase(adjustEstimateInfo, QUERY_HEAD);
        //冲回调整单-采购单
        createAdjustEstimateAndPurchase(adjustEstimateInfo, QUERY_ENTRY);
        createEstimateAndLastAdjustEstimateEntryId(bizBills, adjustEstimateInfo);
        // 获取采购单的单据编号
        getAdjustEstimatePurchaseBillNo(adjustEstimateInfo);
        // 查询对应的采购入库单成本记录
        return queryAdjustBillCostRecord(estimateBillList);
    }

    /**
     * Collects every receipt id linked to an estimate and loads their bill numbers into
     * purchaseIdAndNumber for error messages.
     */
    private void getEstimatePurchaseBillNo(EstimateInfo estimateInfo) {
        Set<Long> allPurchaseIds = new HashSet<>(16);
        Map<Long, Set<Long>> adjustEstimateIdAndPurchaseId = estimateInfo.estimateBillIdAndPurchaseId;
        if (adjustEstimateIdAndPurchaseId != null && !adjustEstimateIdAndPurchaseId.isEmpty()) {
            Collection<Set<Long>> purchaseIds = adjustEstimateIdAndPurchaseId.values();
            for (Set<Long> purchaseId : purchaseIds) {
                allPurchaseIds.addAll(purchaseId);
            }
        }

        Map<Long, String> purchaseIdAndNumber = estimateInfo.purchaseIdAndNumber;
        List<DynamicObject> purchaseBills = QueryServiceHelper.query("im_purinbill", "id,billno",
                new QFilter[]{new QFilter("id", "in", allPurchaseIds)}, null);
        for (DynamicObject purchaseBill : purchaseBills) {
            long purchaseId = purchaseBill.getLong("id");
            String billno = purchaseBill.getString("billno");
            purchaseIdAndNumber.put(purchaseId, billno);
        }
    }

    /**
     * Same lookup for the adjustment path, based on adjustEstimateIdAndPurchaseId, which must
     * already be composed.
     */
    private void getAdjustEstimatePurchaseBillNo(AdjustEstimateInfo adjustEstimateInfo) {
        Set<Long> allPurchaseIds = new HashSet<>(16);
        Map<Long, Set<Long>> adjustEstimateIdAndPurchaseId = adjustEstimateInfo.adjustEstimateIdAndPurchaseId;
        if (adjustEstimateIdAndPurchaseId != null && !adjustEstimateIdAndPurchaseId.isEmpty()) {
            Collection<Set<Long>> purchaseIds = adjustEstimateIdAndPurchaseId.values();
            for (Set<Long> purchaseId : purchaseIds) {
                allPurchaseIds.addAll(purchaseId);
            }
        }
        Map<Long, String> purchaseIdAndNumber = adjustEstimateInfo.purchaseIdAndNumber;
        List<DynamicObject> purchaseBills = QueryServiceHelper.query("im_purinbill", "id,billno",
                new QFilter[]{new QFilter("id", "in", allPurchaseIds)}, null);
        for (DynamicObject purchaseBill : purchaseBills) {
            long purchaseId = purchaseBill.getLong("id");
            String billno = purchaseBill.getString("billno");
            purchaseIdAndNumber.put(purchaseId, billno);
        }
    }

    /**
     * Composes two links: for each key of adjustBillAndBill, the receipt ids of all its source ids
     * are merged into adjustEstimateAndPurchase. Example: adjustment A points at estimates E1 and
     * E2, E1 links receipt P1, and E2 links P1 and P2, so A gets {P1, P2}. An existing set is
     * extended, not replaced.
     */
    private void createAdjustEstimateAndPurchase(AdjustEstimateInfo adjustEstimateInfo, String mode) {
        Map<Long, Set<Long>> adjustBillAndBill;
        Map<Long, Set<Long>> billAndPurchase;
        Map<Long, Set<Long>> adjustEstimateAndPurchase;
        if (QUERY_ENTRY.equals(mode)) {
            adjustBillAndBill = adjustEstimateInfo.adjustEstimateIdAndEstimateId;
            billAndPurchase = adjustEstimateInfo.estimateIdAndPurchaseId;
            adjustEstimateAndPurchase = adjustEstimateInfo.adjustEstimateIdAndPurchaseId;
        } else {
            adjustBillAndBill = adjustEstimateInfo.adjustEstimateEntryIdAndEstimateEntryId;
            billAndPurchase = adjustEstimateInfo.estimateEntryIdAndPurchaseEntryId;
            adjustEstimateAndPurchase = adjustEstimateInfo.adjustEstimateEntryIdAndPurchaseEntryId;
        }
        if (adjustBillAndBill == null || adjustBillAndBill.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, Set<Long>> entry : adjustBillAndBill.entrySet()) {
            Long id = entry.getKey();
            Set<Long> srcIds = entry.getValue();
            Set<Long> purchaseIds = adjustEstimateAndPurchase.get(id);
            if (purchaseIds == null) {
                purchaseIds = new HashSet<>(16);
                for (Long srcId : srcIds) {
                    Set<Long> curPurchaseIds = billAndPurchase.get(srcId);
                    if (curPurchaseIds == null || curPurchaseIds.isEmpty()) {
                        continue;
                    }
                    purchaseIds.addAll(curPurchaseIds);
                }
                adjustEstimateAndPurchase.put(id, purchaseIds);
            } else {
                for (Long srcId : srcIds) {
                    Set<Long> curPurchaseIds = billAndPurchase.get(srcId);
                    if (curPurchaseIds == null || curPurchaseIds.isEmpty()) {
                        continue;
                    }
                    purchaseIds.addAll(curPurchaseIds);
                }
            }

        }
    }

    /**
     * Queries all adjustment payable bills (isadjust '1') whose entries reference the same source
     * bills as this batch, and stores one adjustment entry id per source bill id (e_srcbillid).
     * entry.id is one of the group keys, so each group is a single entry, and the value kept for a
     * source bill is the entry id from the last row read for it. isLastAdjustEstimate looks this
     * value up by the entry's e_srcbillid.
     */
    private void createEstimateAndLastAdjustEstimateEntryId(List<DynamicObject> bizBills, AdjustEstimateInfo adjustEstimateInfo) {
        if (bizBills == null || bizBills.isEmpty()) {
            return;
        }
        //估价单与调整估价单的最后分录关联
        Map<Long, Long> estimateEntryIdAndLastAdjustEstimateEntryId = adjustEstimateInfo.estimateEntryIdAndMaxAdjustEstimateEntryId;
        Set<Long> srcIds = new HashSet<>(16);
        for (DynamicObject bizBill : bizBills) {
            long id = bizBill.getLong("id");
            DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                long srcId = entry.getLong("e_srcbillid");
                srcIds.add(srcId);
            }
        }
        QFilter idFilter = new QFilter("entry.e_srcbillid", "in", srcIds);
        QFilter isAdjustFilter = new QFilter("isadjust", "=", '1');
        //过滤条件，冲回调整暂估单，原来的估价单
        DataSet adjustEstimateBills = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_busbill", "id,entry.id,entry.e_srcbillid", new QFilter[]{idFilter, isAdjustFilter}, null).groupBy(new String[]{"entry.e_srcbillid", "entry.id"}).max("entry.id").finish();
        for (Row adjustEstimateBill : adjustEstimateBills) {
            Long estimateId = adjustEstimateBill.getLong("entry.e_srcbillid");
            Long adjustEstimateBillEntryId = adjustEstimateBill.getLong("entry.id");
            estimateEntryIdAndLastAdjustEstimateEntryId.put(estimateId, adjustEstimateBillEntryId);
        }
    }

    /**
     * Each flat estimate row is one estimate entry; it adds estimate-to-receipt links at bill and
     * entry level.
     */
    private void createAdjustBizPurchaseMap(List<DynamicObject> estimateBillList, AdjustEstimateInfo adjustEstimateInfo) {
        if (estimateBillList == null || estimateBillList.isEmpty()) {
            return;
        }
        Map<Long, Set<Long>> billIdAndPurchaseId = adjustEstimateInfo.estimateIdAndPurchaseId;
        Map<Long, Set<Long>> billEntryIdAndPurchaseEntryId = adjustEstimateInfo.estimateEntryIdAndPurchaseEntryId;
        for (DynamicObject estimateBill : estimateBillList) {
            long id = estimateBill.getLong("id");
            long entryId = estimateBill.getLong("entry.id");
            long srcId = estimateBill.getLong("entry.e_srcbillid");
            long srcEntryId = estimateBill.getLong("entry.e_srcentryid");
            putMap(billIdAndPurchaseId, id, srcId);
            putMap(billEntryIdAndPurchaseEntryId, entryId, srcEntryId);
        }
    }

    /**
     * Links loaded estimate bills to their receipts at bill and entry level, and records each
     * bill's entries.
     */
    private void createBizPurchaseMap(List<DynamicObject> estimateBills, EstimateInfo estimateInfo) {
        Map<Long, Set<Long>> billIdAndPurchaseId = estimateInfo.estimateBillIdAndPurchaseId;
        Map<Long, Set<Long>> billEntryIdAndPurchaseEntryId = estimateInfo.estimateBillEntryIdAndPurchaseEntryId;
        Map<Long, Set<Long>> estimateIdAndEntryId = estimateInfo.estimateIdAndEntryId;
        if (estimateBills == null || estimateBills.isEmpty()) {
            return;
        }
        for (DynamicObject estimateBill : estimateBills) {
            long id = estimateBill.getLong("id");
            DynamicObjectCollection entrys = estimateBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                long entryId = entry.getLong("id");
                long srcId = entry.getLong("e_srcbillid");
                long srcEntryId = entry.getLong("e_srcentryid");
                putMap(billIdAndPurchaseId, id, srcId);
                putMap(billEntryIdAndPurchaseEntryId, entryId, srcEntryId);
                putMap(estimateIdAndEntryId, id, entryId);
            }
        }

    }

    /**
     * Loads the cost records of the receipts referenced by the flat estimate rows. Filters: not
     * split-created, matching receipt and receipt entry ids, billstatus C, and a cost account
     * whose accountcosttype is not B. An empty result is retried through tryGetCostRecord, and a
     * null row list gives empty id sets.
     */
    private List<DynamicObject> queryAdjustBillCostRecord(List<DynamicObject> estimateBillList) {
        Set<Long> bizBillIds = new HashSet<>(16);
        Set<Long> bizBillEntryIds = new HashSet<>(16);
        if (estimateBillList != null && !estimateBillList.isEmpty()) {
            for (DynamicObject estimateBill : estimateBillList) {
                long srcId = estimateBill.getLong("entry.e_srcbillid");
                long srcEntryId = estimateBill.getLong("entry.e_srcentryid");
                bizBillIds.add(srcId);
                bizBillEntryIds.add(srcEntryId);
            }
        }
        String fields = getCostReorcdField(false);
        QFilter splitCreateFilter = new QFilter("issplitcreate", "=", '0');
        QFilter idFilter = new QFilter("bizbillid", "in", bizBillIds);
        QFilter entryIdFilter = new QFilter("entry.bizbillentryid", "in", bizBillEntryIds);
        QFilter stateFilter = new QFilter("billstatus", "=", "C");
        QFilter costaccountFilter = new QFilter("costaccount.accountcosttype",
                "!=", "B");
        QFilter[] qFilters = {splitCreateFilter, idFilter, entryIdFilter, stateFilter, costaccountFilter};
        DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord", fields, qFilters);
        costRecords = tryGetCostRecord(fields, qFilters, costRecords);
        return new ArrayList<>(Arrays.asList(costRecords));
    }

    /**
     * Retries the load up to three times while it returns nothing, sleeping before each try for
     * the millisecond count in the ESTIMATE_QUERY_RETRYTIME parameter; the first non-empty result
     * ends the loop. An interrupt is only logged and the retry goes on, so the worst case is three
     * sleeps and four loads in total.
     */
    private DynamicObject[] tryGetCostRecord(String fields, QFilter[] qFilters, DynamicObject[] costRecords) {
        Integer retryTime = CalDbParamServiceHelper.getInteger(CalDbParamConstant.ESTIMATE_QUERY_RETRYTIME);
        for (int i = 0; i < 3; i++) {
            if (costRecords == null || costRecords.length == 0) {
                try {
                    Thread.sleep(retryTime);
                } catch (InterruptedException e) {
                    logger.info("EstimateAdjustProcess tryGetCostRecord", e);
                }
                costRecords = BusinessDataServiceHelper.load("cal_costrecord", fields, qFilters);
            } else {
                break;
            }
        }
        return costRecords;
    }

    /**
     * 查询估价单关联的成本记录
     *
     * @param estimateBillList
     * @return
     */
    private List<DynamicObject> queryCostRecord(List<DynamicObject> estimateBillList) {
        // Same cost record load as queryAdjustBillCostRecord, but the receipt ids come from the
        // entries of loaded estimate bills.
        Set<Long> bizBillIds = new HashSet<>(16);
        Set<Long> bizBillEntryIds = new HashSet<>(16);
        if (estimateBillList != null && !estimateBillList.isEmpty()) {
            for (DynamicObject estimateBill : estimateBillList) {
                DynamicObjectCollection entrys = estimateBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    long srcId = entry.getLong("e_srcbillid");
                    long srcEntryId = entry.getLong("e_srcentryid");
                    bizBillIds.add(srcId);
                    bizBillEntryIds.add(srcEntryId);
                }
            }
        }
        String fields = getCostReorcdField(false);
        QFilter splitCreateFilter = new QFilter("issplitcreate", "=", Character.valueOf('0'));
        QFilter idFilter = new QFilter("bizbillid", "in", bizBillIds);
        QFilter entryIdFilter = new QFilter("entry.bizbillentryid", "in", bizBillEntryIds);
        QFilter stateFilter = new QFilter("billstatus", "=", "C");
        QFilter costaccountFilter = new QFilter("costaccount.accountcosttype",
                "!=", "B");
        QFilter[] qFilters = {splitCreateFilter, idFilter, entryIdFilter, stateFilter, costaccountFilter};
        DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord", fields, qFilters);
        costRecords = tryGetCostRecord(fields, qFilters, costRecords);
        return new ArrayList<>(Arrays.asList(costRecords));
    }

    /**
     * 查询冲回调整单关联的原估价单
     * 1. 根据传入的调整单查询调整单的关联信息
     * 2. 获取红蓝冲单关联的调整单及其原估价单
     * @param bizBills
     * @return
     */
    private List<DynamicObject> queryAPBill(List<DynamicObject> bizBills, AdjustEstimateInfo adjustEstimateInfo) {
        // Returns null for an empty list; the later steps accept a null list.
        if (bizBills == null || bizBills.isEmpty()) {
            return null;
        }
        //单头
        Map<Long, Set<Long>> adjustBillIdAndBillId = adjustEstimateInfo.adjustEstimateIdAndEstimateId;
        //单分录
        Map<Long, Set<Long>> adjustBillEntryIdAndBillEntryId = adjustEstimateInfo.adjustEstimateEntryIdAndEstimateEntryId;
        //调整估价单分录关联的原估价单分录数据
        Map<Long, DynamicObject> adjustEstimateEntryIdAndEstimateEntryBill = adjustEstimateInfo.adjustEstimateEntryIdAndEstimateEntryBill;
        //调整单：调整单头-调整单分录
        Map<Long, Set<Long>> adjustEstimateIdAndEntryId = adjustEstimateInfo.adjustEstimateIdAndEntryId;
        //重估单：重估单头-重估单分录
        Map<Long, Set<Long>> estimateIdAndEntryId = adjustEstimateInfo.estimateIdAndEntryId;
        //红冲单id-被冲的单据id
        Map<Long, Long> wfAdjustEstimateId_adjustEstimateId = adjustEstimateInfo.wfAdjustEstimateId_AdjustEstimateId;
        Map<Long, Long> adjustEstimateId_wfAdjustEstimateId = adjustEstimateInfo.adjustEstimateId_wfAdjustEstimateId;
        //红冲单分录id- 被冲单分录id
        Map<Long, Long> wfAdjustEstimateEntryId_adjustEstimateEntryId = adjustEstimateInfo.wfAdjustEstimateEntryId_AdjustEstimateEntryId;
        //冲回调整单id-是否是红蓝冲单
        Map<Long, Boolean> adjustEstimateIdAndIsWf = adjustEstimateInfo.adjustEstimateIdAndIsWf;

        Map<Long, Long> estimateEntryIdAndAdjustEstimateEntryId = new HashMap<>(16);
        //估价单id
        Set<Long> bizBillIds = new HashSet<>(16);
        Set<Long> bizBillEntryIds = new HashSet<>(16);
        //红蓝冲单据
        List<DynamicObject> writeOffBizBills = new ArrayList<>(16);
        //1. 获取调整单相关的估价单
        for (DynamicObject bizBill : bizBills) {
            long id = bizBill.getLong("id");
            //是否是红蓝冲单
            boolean writeoffbusiness = bizBill.getBoolean("writeoffbusiness");
            // Every bill, write-off or not, gets its write-off flag recorded here for
            // createCostAdjust.
            adjustEstimateIdAndIsWf.put(id, writeoffbusiness);
            // Write-off bills are linked in the second step, through the adjustment bill they
            // write off.
            if (writeoffbusiness) {
                writeOffBizBills.add(bizBill);
                continue;
            }
            //单分录
            DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                //单据分录id
                long entryId = entry.getLong("id");
                //估价单单头id
                long srcId = entry.getLong("e_srcbillid");
                //估价单单据分录id
                long srcEntryId = entry.getLong("e_srcentryid");
                bizBillIds.add(srcId);
                bizBillEntryIds.add(srcEntryId);
                //冲回调整单头关联的原估价单头
                putMap(adjustBillIdAndBillId, id, srcId);
                //冲回调整单分录关联的原估价单分录
                putMap(adjustBillEntryIdAndBillEntryId, entryId, srcEntryId);
                putMap(adjustEstimateIdAndEntryId, id, entryId);
                putMap(estimateIdAndEntryId, srcId, srcEntryId);
                // Reverse index used to attach the queried estimate rows to adjustment entries;
                // when two adjustment entries point at the same estimate entry, the later one
                // wins.
                estimateEntryIdAndAdjustEstimateEntryId.put(srcEntryId, entryId);
            }
        }
        //查询原估价单
        QFilter idFilter = new QFilter("id", "in", bizBillIds);
        // Original estimates are loaded as flat rows, one per entry, with isadjust '0' and
        // including e_unwoffqty.
        QFilter entryIdFilter = new QFilter("entry.id", "in", bizBillEntryIds);
        QFilter isAdjustFilter = new QFilter("isadjust", "=", '0');
        List<DynamicObject> estimateBills = QueryServiceHelper.query(this.getClass().getName(), "ap_busbill", "id,entry.id,entry.e_srcbillid,entry.e_srcentryid,entry.e_unwoffqty,entry.e_taxunitprice,entry.e_quantity", new QFilter[]{idFilter, entryIdFilter, isAdjustFilter}, null);
        //获取单价和单位数量和剩余未核销数量
        if (estimateBills != null && !estimateBills.isEmpty()) {
            for (DynamicObject estimateBill : estimateBills) {
                long estimateEntryId = estimateBill.getLong("entry.id");
                // Only entries actually referenced by this batch are attached to their adjustment
                // entry.
                if (bizBillEntryIds.contains(estimateEntryId)) {
                    Long adjustEstimateEntryId = estimateEntryIdAndAdjustEstimateEntryId.get(estimateEntryId);
                    adjustEstimateEntryIdAndEstimateEntryBill.put(adjustEstimateEntryId, estimateBill);
                }
            }
        }
        //红蓝冲单对应的原估价单id
        Set<Long> wfSrcIds = new HashSet<>(16);
        Set<Long> wfSrcEntryIds = new HashSet<>(16);

        //2. 获取红蓝冲单相关的调整估价单
        if (!writeOffBizBills.isEmpty()) {
            // A write-off entry's source is an adjustment bill, and both directions of the bill
            // link and the entry link are recorded. The bill link keeps the source of the last
            // entry for each write-off bill.
            Set<Long> srcIds = new HashSet<>(16);
            for (DynamicObject writeOffBizBill : writeOffBizBills) {
                long writeOffBizId = writeOffBizBill.getLong("id");
                DynamicObjectCollection entrys = writeOffBizBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    //调整估价单id
                    long srcId = entry.getLong("e_srcbillid");
                    //调整估价单分录id
                    long srcEntryId = entry.getLong("e_srcentryid");
                    srcIds.add(srcId);
                    //红蓝冲单id-源冲回调整单id
                    wfAdjustEstimateId_adjustEstimateId.put(writeOffBizId, srcId);
                    //源冲回调整单id-红蓝冲单id
                    adjustEstimateId_wfAdjustEstimateId.put(srcId, writeOffBizId);
                    //红蓝冲分录id
                    long writeOffBizEntryId = entry.getLong("id");
                    //红蓝冲分录id-源冲回调整单分录id
                    wfAdjustEstimateEntryId_adjustEstimateEntryId.put(writeOffBizEntryId, srcEntryId);
                }
            }
            // The adjustment bills being written off are loaded and linked to their original
            // estimates exactly as in the first step, so a write-off reuses their links.
            String queryField = "id,entry.id,entry.e_localamt,entry.e_pricetaxtotalbase,entry.intercostamt,entry.e_unitprice,entry.e_baseunitqty,entry.e_srcbillid," +
                    "entry.e_srcentryid,entry.seq,entry.e_unwoffqty,basecurrency,isadjust,hadrevaluation,isrevaluation,bookdate,exratetable,exratedate," +
                    "entry.isallocate,org,billno,auditor,creator,billtype";
            //查询红蓝冲单关联的源调整单
            DynamicObject[] bizBillLists = BusinessDataServiceHelper.load("ap_busbill", queryField, new QFilter[]{new QFilter("id", "in", srcIds)}, null);
            for (DynamicObject bizBill : bizBillLists) {
                long id = bizBill.getLong("id");
                DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    long entryId = entry.getLong("id");
                    long srcId = entry.getLong("e_srcbillid");
                    long srcEntryId = entry.getLong("e_srcentryid");
                    wfSrcIds.add(srcId);
                    wfSrcEntryIds.add(srcEntryId);
                    putMap(adjustBillIdAndBillId, id, srcId);
                    putMap(adjustBillEntryIdAndBillEntryId, entryId, srcEntryId);
                    putMap(adjustEstimateIdAndEntryId, id, entryId);
                    putMap(estimateIdAndEntryId, srcId, srcEntryId);
                    estimateEntryIdAndAdjustEstimateEntryId.put(srcEntryId, entryId);
                }
            }
        }
        // Original estimates behind the written-off adjustment bills; with no write-offs, the
        // filters are built from empty sets.
        QFilter writeAdjustEstimateIdFilter = new QFilter("id", "in", wfSrcIds);
        QFilter writeAdjustEstimateEntryIdFilter = new QFilter("entry.id", "in", wfSrcEntryIds);
        QFilter writeAdjustEstimateIsAdjustFilter = new QFilter("isadjust", "=", '0');
        List<DynamicObject> writeOffEstimateBills = QueryServiceHelper.query(this.getClass().getName(), "ap_busbill", "id,entry.id,entry.e_srcbillid,entry.e_srcentryid,entry.e_unwoffqty,entry.e_taxunitprice,entry.e_quantity", new QFilter[]{writeAdjustEstimateIdFilter, writeAdjustEstimateEntryIdFilter, writeAdjustEstimateIsAdjustFilter}, null);
        if (writeOffEstimateBills != null && !writeOffEstimateBills.isEmpty()) {
            for (DynamicObject estimateBill : writeOffEstimateBills) {
                long estimateEntryId = estimateBill.getLong("entry.id");
                if (wfSrcEntryIds.contains(estimateEntryId)) {
                    Long adjustEstimateEntryId = estimateEntryIdAndAdjustEstimateEntryId.get(estimateEntryId);
                    adjustEstimateEntryIdAndEstimateEntryBill.put(adjustEstimateEntryId, estimateBill);
                }
            }
        }

        // Combined flat estimate rows from both steps; they feed createAdjustBizPurchaseMap and
        // the cost record query.
        List<DynamicObject> r = new ArrayList<>(16);
        if (estimateBills != null && !estimateBills.isEmpty()) {
            r.addAll(estimateBills);
        }
        if (writeOffEstimateBills != null && !writeOffEstimateBills.isEmpty()) {
            r.addAll(writeOffEstimateBills);
        }

        return r;
    }

    /**
     * Adds srcEntryId to the set under key srcId, creating the set on first use. Duplicates are
     * absorbed by the set, and a null map is ignored.
     */
    private void putMap(Map<Long, Set<Long>> estimateIdAndEntryId, long srcId, long srcEntryId) {
        if (estimateIdAndEntryId == null) {
            return;
        }
        Set<Long> estimateEntryIds = estimateIdAndEntryId.get(srcId);
        if (estimateEntryIds == null) {
            estimateEntryIds = new HashSet<>(16);
            estimateEntryIds.add(srcEntryId);
            estimateIdAndEntryId.put(srcId, estimateEntryIds);
        } else {
            estimateEntryIds.add(srcEntryId);
        }
    }

    /**
     *
     * @param bizBillEntry 单分录
     * @param adjustEstimateInfo 单据关联信息
     * @return
     */
    private boolean isLastAdjustEstimate(DynamicObject bizBillEntry, AdjustEstimateInfo adjustEstimateInfo) {
        //单据分录id-估价单
        Map<Long, DynamicObject> adjustEstimateEntryIdAndEstimateBill = adjustEstimateInfo.adjustEstimateEntryIdAndEstimateEntryBill;
        //估价单id-最后一次调整估价单分录id
        Map<Long, Long> estimateIdAndLastEntryId = adjustEstimateInfo.estimateEntryIdAndMaxAdjustEstimateEntryId;
        //红冲单：红冲单分录-被冲单分录
        Map<Long, Long> wfAdjustEstimateEntryId_AdjustEstimateEntryId = adjustEstimateInfo.wfAdjustEstimateEntryId_AdjustEstimateEntryId;
        // True only when this entry is not a write-off entry, the original estimate entry it
        // reverses has exactly zero e_unwoffqty, and its id equals the adjustment entry id
        // recorded for its source bill. A null remaining quantity, no recorded id, or any
        // write-off entry gives false, which sends the entry to createCostAdjust.
        long adjustApEntryId =  bizBillEntry.getLong("id");

        //未核销数量
        BigDecimal unwoffqty = null;
        //最后一次重估分录id
        Long lastAdjustEstimateEntryId = null;
        if (wfAdjustEstimateEntryId_AdjustEstimateEntryId != null && wfAdjustEstimateEntryId_AdjustEstimateEntryId.containsKey(bizBillEntry.getLong("id"))) {
            //红蓝冲单据
            unwoffqty = null;
            lastAdjustEstimateEntryId = null;
        } else {
            //非红蓝冲单据
            DynamicObject estimateBill = adjustEstimateEntryIdAndEstimateBill.get(adjustApEntryId);
            //冲回调整单分录关联原估价单分录上的未核销数量
            unwoffqty = estimateBill.getBigDecimal("entry.e_unwoffqty");
            //估价单单头id
            Long estimateId = bizBillEntry.getLong("e_srcbillid");
            //取最后一次估价id
            lastAdjustEstimateEntryId = estimateIdAndLastEntryId.get(estimateId);
        }

        return unwoffqty != null && unwoffqty.compareTo(BigDecimal.ZERO) == 0 && sameLongValue(lastAdjustEstimateEntryId, bizBillEntry.getLong("id"));
    }

    /**
     * Compares the payable bill's base currency id with the cost record's local currency id.
     */
    private boolean sameCurrency(DynamicObject costRecord, DynamicObject bizBill) {
        long billLocalCurrencyId = bizBill.getDynamicObject("basecurrency").getLong("id");
        long localCurrencyId = costRecord.getDynamicObject("localcurrency").getLong("id");
        return localCurrencyId == billLocalCurrencyId;
    }

    /**
     * 创建成本调整单头
     * @param costRecordInfo
     * @param estimateBill
     * @param accountType
     * @param isWf
     * @param isDiffbill
     * @return
     */
    private DynamicObject createCostAdjustHead(DynamicObject costRecordInfo, DynamicObject estimateBill, String accountType, boolean isWf, boolean isDiffbill) {
        // Creates an unsaved head: a standard cost difference bill when isDiffbill is true, a cost
        // adjustment bill otherwise. It has status B, create type PUR_ADJUSTESTIMATE, the cost
        // record's supplier, currency, cost account and organisations, and the payable bill's
        // bookdate. checkstrikeaccount copies the payable bill's isadjust, which
        // getAdjustEstimateCostAdjust filters on later. The bill number is taken for the matching
        // entity and the cost account's calculation organisation.
        DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
        if (isDiffbill) {
            costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        }

        costAdjustBill.set("cstype", "bd_supplier");
        costAdjustBill.set("custsupplier", costRecordInfo.get("supplier"));
        costAdjustBill.set("currency", costRecordInfo.get("localcurrency"));
        costAdjustBill.set("bizdate", estimateBill.getDate("bookdate"));
        costAdjustBill.set("bookdate", estimateBill.getDate("bookdate"));
        costAdjustBill.set("biztype", "A");
        costAdjustBill.set("billstatus", "B");
        costAdjustBill.set("createtype", CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue());
        costAdjustBill.set("costaccount", costRecordInfo.getDynamicObject("costaccount"));
        // The cost account is loaded by its masterid to read calorg, which sets the head's calorg
        // and the numbering organisation.
        Object accountID = costRecordInfo.getDynamicObject("costaccount").get("masterid");
        DynamicObject costAccont = BusinessDataServiceHelper.loadSingle(accountID, "cal_bd_costaccount", "calorg");
        costAdjustBill.set("calorg", costAccont.get("calorg"));
        costAdjustBill.set("billtype", costRecordInfo.get("billtype"));
        Date date = TimeServiceHelper.now();
        costAdjustBill.set("createtime", date);
        costAdjustBill.set("creator_id", estimateBill.getDynamicObject("creator").getLong("id"));
        // Creator and auditor come from the payable bill; the save-and-audit steps read auditor_id
        // back.
        costAdjustBill.set("auditor_id", estimateBill.getDynamicObject("auditor").getLong("id"));
        costAdjustBill.set("adminorg", costRecordInfo.getDynamicObject("adminorg"));

        String number = BillNoHelper.getBillNo("cal_costadjust_subentity", costAdjustBill, costAccont.getString("calorg_id"));
        if (isDiffbill) {
            number = BillNoHelper.getBillNo("cal_stdcostdiffbill", costAdjustBill, costAccont.getString("calorg_id"));
        }

        costAdjustBill.set("billno", number);
        costAdjustBill.set("checkstrikeaccount", estimateBill.getBoolean("isadjust"));

        // Only cost adjustment bills get a difftype: actual cost for non-standard-cost groups,
        // order difference for standard cost.
        if (!isDiffbill) {
            //添加差异类型
            String difftype;
            if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
                difftype = CostAdjustBillDiffTypeEnum.ACT_COST.getValue();
            } else {
                difftype = CostAdjustBillDiffTypeEnum.ORDER_DIFF.getValue();
            }
            costAdjustBill.set("difftype", difftype);
        }
        if (isWf) {
            costAdjustBill.set("ischargeoff", "1");
        }
        return costAdjustBill;
    }

    /**
     *
     * @param costRecordInfo 成本记录
     * @param costRecordEntry 应付单分录关联的成本记录分录
     * @param estimateBillHead 单头
     * @param estimateBillEntry 应付单分录
     * @param adjustEstimateInfo
     */
    private DynamicObject addCostAdjustBillEntry(DynamicObject costRecordInfo, DynamicObject costRecordEntry, DynamicObject estimateBillHead,
                                                 DynamicObject estimateBillEntry, AdjustEstimateInfo adjustEstimateInfo, DynamicObject costAdjustBillHead) {
        // Appends one entry to the head's entryentity and returns it without an amount; the caller
        // sets the amount. Dimensions such as storage, material, lot, warehouse and owner come
        // from the cost record entry, and the srcbill fields reference the payable bill and entry.
        // costestimatebillid and costestimatebillentryid also reference the payable bill and
        // entry, unless the bill is an adjustment that the holder maps to estimates. In that case
        // the first id of each mapped set is used, in set order.
        Map<Long, Set<Long>> adjustEstimateIdAndEstimateId;
        Map<Long, Set<Long>> adjustEstimateEntryIdAndEstimateEntryId;

        if (adjustEstimateInfo != null) {
            adjustEstimateIdAndEstimateId = adjustEstimateInfo.adjustEstimateIdAndEstimateId;
            adjustEstimateEntryIdAndEstimateEntryId = adjustEstimateInfo.adjustEstimateEntryIdAndEstimateEntryId;
        } else {
            adjustEstimateIdAndEstimateId = new HashMap<>(1);
            adjustEstimateEntryIdAndEstimateEntryId = new HashMap<>(1);
        }
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");

        String lot = costRecordEntry.getString("lot");
        long warehsBillID = costRecordEntry.getLong("warehouse_id");
        long locationID = costRecordEntry.getLong("location_id");
        long ownerID = costRecordEntry.getLong("owner_id");
        long assistId = costRecordEntry.getLong("assist_id");
        DynamicObject entry = costAdjustBillHead.getDynamicObjectCollection("entryentity").addNew();

        entry.set("storageorgunit", costRecordInfo.get("storageorgunit"));
        entry.set("material", costRecordEntry.get("material"));
        entry.set("lot", lot);
        costAdjustBillHead.set("biztype","A");
        entry.set("warehouse", warehsBillID);
        entry.set("location", locationID);
        entry.set("ownertype", "bos_org");
        entry.set("owner", ownerID);
        entry.set("ecostcenter", costRecordEntry.getLong("ecostcenter_id"));
        entry.set("assist", assistId);
        entry.set("invbilltype", costRecordInfo.get("billtype"));
        entry.set("invbillnum", costRecordInfo.getString("billno"));
        entry.set("inventryseq", costRecordEntry.get("seq"));
        entry.set("invbillid", costRecordInfo.get("id"));
        entry.set("invbizentityobject", "cal_costrecord");
        entry.set("invbillentryid", costRecordEntry.get("id"));
        // A payable bill without a billtype stores 0.
        entry.set("srcbilltype", estimateBillHead.getDynamicObject("billtype") == null ? 0L : estimateBillHead.getDynamicObject("billtype").getLong("id"));
        entry.set("srcbillnum", estimateBillHead.getString("billno"));
        entry.set("srcentryseq", estimateBillEntry.getInt("seq"));
        entry.set("srcbillid", estimateBillHead.getLong("id"));
        entry.set("srcbillentryid", estimateBillEntry.getLong("id"));
        entry.set("srcbizentityobject", "ap_busbill");
        entry.set("baseunit", costRecordEntry.get("baseunit"));
        entry.set("project", costRecordEntry.get("project"));

        entry.set("invtype", costRecordEntry.get("invtype"));
        entry.set("invstatus", costRecordEntry.get("invstatus"));
        entry.set("mversion", costRecordEntry.get("mversion"));
        entry.set("tracknumber", costRecordEntry.get("tracknumber"));
        entry.set("configuredcode", costRecordEntry.get("configuredcode"));

        boolean isadjust = estimateBillHead.getBoolean("isadjust");
        long bizId = estimateBillHead.getLong("id");
        long bizEntryId = estimateBillEntry.getLong("id");

        if (isadjust) {
            List<Long> estimateIds = null;
            if (adjustEstimateIdAndEstimateId.get(bizId) != null) {
                estimateIds = new ArrayList<>(adjustEstimateIdAndEstimateId.get(bizId));
            }
            if (estimateIds != null && !estimateIds.isEmpty()) {
                bizId = estimateIds.get(0);
            }
            List<Long> estimateEntryIds = null;
            if (adjustEstimateEntryIdAndEstimateEntryId.get(bizEntryId) != null) {
                estimateEntryIds = new ArrayList<>(adjustEstimateEntryIdAndEstimateEntryId.get(bizEntryId));
            }

            if (estimateEntryIds != null && !estimateEntryIds.isEmpty()) {
                bizEntryId = estimateEntryIds.get(0);
            }
        }

        entry.set("costestimatebillid", bizId);
        entry.set("costestimatebillentryid", bizEntryId);
        entry.set("noupdatecalfields", costRecordEntry.get("noupdatecalfields"));
        entry.set("stocktype", costRecordEntry.get("stocktype"));

        //设置扩展字段
        Set<String> exFieldSet =
                CommonSettingHelper.getExFieldSet();
        // Extension fields named in the common settings are copied from the cost record entry,
        // using the metadata of both entity types.
        CommonSettingHelper.setExFieldValue(exFieldSet, costAdjustEntityType,
                costRecordEntityType, entry, costRecordEntry);

        return entry;
    }

    /**
     * Builds one detail parameter per entry of the saved difference bills, carrying the entry id,
     * the full adjustamt, and fixed cost element and sub-element ids. Each parameter is then
     * passed with code G and the amount to CalStdcostdiffbillHelper.setParamSubDdiffAmt.
     */
    private List<CostAdjustDetailParams> buildCostAdjustDetail(DynamicObject[] newDiffBills) {
        List<CostAdjustDetailParams> paramsList = new ArrayList<>();
        for (DynamicObject newDiffBill : newDiffBills) {
            DynamicObjectCollection newDiffBillEntry = newDiffBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject outentry : newDiffBillEntry) {
                long entryId = outentry.getLong("id");
                BigDecimal adjustamt = outentry.getBigDecimal("adjustamt");
                CostAdjustDetailParams param = new CostAdjustDetailParams();
                param.setEntryid(entryId);
                param.setCostElementId(773126985240072192L);
                param.setCostSubElementId(773175233367685120L);
                param.setAdjustAmt(adjustamt);

                CalStdcostdiffbillHelper.setParamSubDdiffAmt("G", adjustamt, param);
                paramsList.add(param);
            }
        }

        return paramsList;
    }


    /**
     * Single-bill overload: only the base processor's handling runs, so no adjustment is generated
     * for a bill passed this way.
     */
    @Override
    public void doProcessor(Map params, DynamicObject bill) {
        super.doProcessor(params, bill);
    }

}
