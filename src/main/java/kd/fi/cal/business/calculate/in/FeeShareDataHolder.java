/*
 * Gathers, once for a batch of fee-share records, the data that inbound cost calculation needs to
 * apply them. The constructor walks each record's entry rows and splits them in two: main-bill
 * rows supply payable bill ids, expense items and materials, and the other rows supply cost record
 * ids and calculation entry ids. It then queries payable bill entries for their sequence and
 * exchange-rate date, and loads main-book and then auxiliary-book cost record entries keyed by
 * calculation entry id. It builds a FeeShareConfigHelper from the accounts, periods, expense items
 * and materials it collected. Last, it gathers share ids that are already used elsewhere and
 * narrows them to the current records, while the getters hand out the live collections themselves.
 */
package kd.fi.cal.business.calculate.in;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CommonConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.util.DateUtils;

public class FeeShareDataHolder {
    private FeeShareConfigHelper feeShareConfigHelper;
    // 实际费用分摊
    private boolean isActualFeeShare;
    /**
     * Filled in the constructor with every record passed in, kept in the input order.
     */
    private List<DynamicObject> feeShareRecords = new ArrayList<>(16);
    // 主账簿成本记录分录，key：核算单据分录id。
    private Map<Long, DynamicObject> mainCostRecordEntryMap = new HashMap<>(16);
    // 辅助账簿的成本记录, key: 核算单据分录id， value：辅助账簿成本记录分录。
    private Map<Long, List<DynamicObject>> notMainCostRecordEntryMap = new HashMap<>(16);
    // 总共涉及到的费用单据
    private Set<Long> bizbillids = new HashSet<>(16);
    /*
     * 将分摊记录与主单分录建立映射关系，key-分摊记录id，value-分摊记录的主单分录。
     */
    private Map<Long, DynamicObject> recordId2FeeShareRecMainEntryMap = new HashMap<>(16);
    /*
     * 建立应付单据分录id与序号的映射关系
     */
    private Map<Long, Integer> apBillEntryId2SeqMap = new HashMap<>(16);
    /*
     * 建立应付单据分录id与汇率日期的映射关系
     */
    private Map<Long, Date> apBillEntryId2ExratedateMap = new HashMap<>(16);
    // 出现调整类型的赊购应付单符合条件的应付单id
    private Set<Long> adjustBusApBillIds = new HashSet<>(16);
    // 表头id
    private Set<Long> currentFeeShareIds = new HashSet<>(16);
    // 被分摊的id
    private Set<Long> feeSharedIds = new HashSet<>(16);

    /**
     * The list must not be empty, because the write-off type is read from its first element and
     * get(0) throws on an empty list.
     */
    public FeeShareDataHolder(List<DynamicObject> feeShareRecords) {
        DynamicObject writeofftypeid = feeShareRecords.get(0).getDynamicObject("writeofftypeid");
        if (writeofftypeid == null) {
            String msg = ResManager.loadKDString("分摊类别为空，请检查数据。", "FeeShareDataHolder_0", 
            		"fi-cal-business", new Object[] {});
            throw new KDBizException(msg);
        }
        // Sharing counts as actual-fee only when the type id equals
        // CommonConstant.HXLB_ACTUALFEE_SHARE; every other type takes the estimated path.
        isActualFeeShare = CommonConstant.HXLB_ACTUALFEE_SHARE.compareTo(writeofftypeid.getLong("id")) == 0;
        this.feeShareRecords.addAll(feeShareRecords);
        // 成本账簿id
        Set<Long> costaccountIds = new HashSet<>(16);
        Set<Long> expenseitemIds = new HashSet<>(16);
        Set<Long> materialIds = new HashSet<>(16);
        //本次操作最小的过账日期
        Date minBookdate = null;
        Date maxBookdate = null;
        Set<Long> mainCostRecordIds = new HashSet<>(16);
        // 核算单据分录
        Set<Long> calEntryIds = new HashSet<>(16);
        // 应付单据分录id
        Set<Long> apBillEntryIds = new HashSet<>(16);
        // 应付单id
        Set<Long> apBillIds = new HashSet<>(16);
        // 成本期间id
        Set<Long> periodIds = new HashSet<>(16);
        Date maxShareDate = null;
        for (DynamicObject feeShareRecord : feeShareRecords) {
            Long feeShareRecordId = feeShareRecord.getLong("id");
            currentFeeShareIds.add(feeShareRecordId);
            Date shareDate = feeShareRecord.getDate("createtime");
            // 最大分摊日期
            if (shareDate != null && (maxShareDate == null || maxShareDate.before(shareDate))) {
                maxShareDate = shareDate;
            }
            DynamicObjectCollection entry = feeShareRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entryRow : entry) {
                Date bookdate = entryRow.getDate("bookdate");
                // Tracks the earliest booking date across all entry rows of all records, which
                // later bounds the adjustment-bill query.
                if (minBookdate == null || bookdate.before(minBookdate)) {
                    minBookdate = bookdate;
                }
                if (maxBookdate == null || bookdate.after(maxBookdate)) {
                    maxBookdate = bookdate;
                }
                // On a main-bill row, billid and billentryid point to a payable bill; on any other
                // row, billid is a cost record id and calentryid is a calculation entry id.
                boolean isMainBill = entryRow.getBoolean("ismianbill");
                if (isMainBill) {
                    // 主单
                    apBillIds.add(entryRow.getLong("billid"));
                    apBillEntryIds.add(entryRow.getLong("billentryid"));
                    //保证分摊依据为费用项目和物料的情况都有做
                    Long expenseitem = entryRow.getLong("expenseitem.id");
                    Long material = entryRow.getLong("material.id");
                    // Null and zero ids are skipped, so only expense items and materials that are
                    // actually set reach the config helper.
                    if (expenseitem != null && expenseitem != 0L)
                        expenseitemIds.add(expenseitem);
                    if (material != null && material != 0L)
                        materialIds.add(material);
                    recordId2FeeShareRecMainEntryMap.put(feeShareRecordId, entryRow);
                } else {
                    mainCostRecordIds.add(entryRow.getLong("billid"));
                    calEntryIds.add(entryRow.getLong("calentryid"));
                }
            }
        }
        //取最小过账日期当天的开始时间
        if (minBookdate != null) {
            // Truncating to the start of the day lets the later ">=" filter include bills booked
            // earlier that same day. For example, an earliest date at 14:30 becomes 00:00 of the
            // same day.
            minBookdate = DateUtils.getDayStartTime(minBookdate);
        }
        // 查询应付单分录的序号和汇率日期
        String apBillEntityKey, selectFields, entryidFields;
        // Actual sharing reads financial payables and their detailentry lines, while estimated
        // sharing reads business payables and their entry lines.
        if (isActualFeeShare) {
            apBillEntityKey = "ap_finapbill";
            selectFields = "id,istaxdeduction,detailentry.seq as seq,detailentry.id as entryid,exratedate";
            entryidFields = "detailentry.id";
        } else {
            apBillEntityKey = "ap_busbill";
            selectFields = "id,isadjust,entry.seq as seq,entry.id as entryid,exratedate";
            entryidFields = "entry.id";
        }
        QFilter apBillFilter = new QFilter("id", "in", apBillIds);
        // Filtering on both the header id and the entry id returns only the payable lines that the
        // share rows reference.
        apBillFilter.and(entryidFields, "in", apBillEntryIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), apBillEntityKey,
                selectFields, apBillFilter.toArray(), null)) {
            for (Row row : ds) {
                // The short-circuit keeps isadjust from being read in actual mode, where the query
                // does not select it.
                if (!isActualFeeShare && row.getBoolean("isadjust"))
                    adjustBusApBillIds.add(row.getLong("id"));
                // Both maps are keyed by payable entry id, so a repeated row just writes the same
                // key again.
                apBillEntryId2SeqMap.put(row.getLong("entryid"), row.getInteger("seq"));
                apBillEntryId2ExratedateMap.put(row.getLong("entryid"), row.getDate("exratedate"));
            }
        }
        // 查询主账簿的数据。
        QFilter mainCostRecordFilter = new QFilter("id", "in", mainCostRecordIds);
        // Cost records whose account cost type is "B" are left out; the auxiliary query below
        // applies the same rule.
        mainCostRecordFilter.and("costaccount.accountcosttype", "!=", "B");
        // All fields are loaded because whole entry rows are stored and handed to callers.
        String costRecordAllFields = FeeShareConfigHelper.getBillAllFields("cal_costrecord_subentity");
        DynamicObject[] mainCostRecords = BusinessDataServiceHelper.load("cal_costrecord_subentity",
                costRecordAllFields, mainCostRecordFilter.toArray());
        for (DynamicObject mainCostRecord : mainCostRecords) {
            bizbillids.add(mainCostRecord.getLong("bizbillid"));
            costaccountIds.add(mainCostRecord.getDynamicObject("costaccount").getLong("id"));
            periodIds.add(mainCostRecord.getDynamicObject("period").getLong("id"));
            DynamicObjectCollection entry = mainCostRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entryRow : entry) {
                Long calentryid = entryRow.getLong("calentryid");
                // Only entries referenced by the share rows are kept, and each calculation entry
                // id maps to one main entry; a later match would overwrite it.
                if (calEntryIds.contains(calentryid)) {
                    mainCostRecordEntryMap.put(calentryid, entryRow);
                    if (isActualFeeShare)
                        // 添加已分摊费用单id
                        addActFeeShardIds(entryRow);
                    else
                    	addEstFeeShardIds(entryRow);
                }
            }
        }
        // 查询辅助账簿的成本记录。
        QFilter notMainCostRecordFilter = new QFilter("bizbillid", "in", bizbillids);
        notMainCostRecordFilter.and("costaccount.enable", "=", "1");
        notMainCostRecordFilter.and("costaccount.ismainaccount", "=", false);
        notMainCostRecordFilter.and("costaccount.accountcosttype", "!=", "B");
        notMainCostRecordFilter.and("calbilltype", "=", "IN");
        notMainCostRecordFilter.and("issplitcreate", "=", false);
        DynamicObject[] notMainCostRecords = BusinessDataServiceHelper.load("cal_costrecord_subentity",
                costRecordAllFields, notMainCostRecordFilter.toArray());
        // Guards the loop in case load returns null.
        if (notMainCostRecords == null) {
            notMainCostRecords = new DynamicObject[0];
        }
        for (DynamicObject costRecord : notMainCostRecords) {
            DynamicObjectCollection entry = costRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entryRow : entry) {
                Long calentryid = entryRow.getLong("calentryid");
                // A calculation entry id can collect several auxiliary entries, one for each
                // auxiliary book that records the same business line.
                if (!calEntryIds.contains(calentryid)) {
                    continue;
                }
                List<DynamicObject> costRecords = notMainCostRecordEntryMap.computeIfAbsent(calentryid,
                        k -> new ArrayList<>(4));
                costRecords.add(entryRow);
                // Auxiliary accounts and periods are added so that the configuration also covers
                // them.
                costaccountIds.add(costRecord.getDynamicObject("costaccount").getLong("id"));
                periodIds.add(costRecord.getDynamicObject("period").getLong("id"));
            }
        }
        // 初始化配置
        feeShareConfigHelper = new FeeShareConfigHelper(costaccountIds, expenseitemIds,
                periodIds, isActualFeeShare, materialIds);
        //查询成本调整单中是否有记录同时也在当前操作分摊的数据中
        addFeeShareIdsByCostAdjustBill(costaccountIds, minBookdate, currentFeeShareIds);
        //只保留与当前操作分摊的单据的交集
        feeSharedIds.retainAll(currentFeeShareIds);
    }

    /**
     * 查询生单类型为费用预估、费用分摊和费用分摊冲回的成本调整单与标准成本差异单，收集其中属于当前分摊操作的分摊标识
     */
    private void addFeeShareIdsByCostAdjustBill(Set<Long> costaccountIds, Date minBookdate,Set<Long> currentFeeShareIds) {
        QFilter costAdjustFilter = new QFilter("costaccount", "in", costaccountIds);
        costAdjustFilter.and("bookdate", ">=", minBookdate);
        //生单类型是费用预估、费用分摊或费用分摊冲回，同时数据已经被使用在成本调整单中
        costAdjustFilter.and("createtype", "in", new String[]{CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue(), CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue(),CostAdjustBilCreateTypeEnum.FEE_SHARE_RUSH_BACK.getValue()});
        costAdjustFilter.and("feeshareflag", "in", currentFeeShareIds);
        try (DataSet costAdjustDS =
                     QueryServiceHelper.queryDataSet(getClass().getName(),"cal_costadjustbill", "feeshareflag", costAdjustFilter.toArray(), null)) {
            for (Row row : costAdjustDS) {
                feeSharedIds.add(row.getLong("feeshareflag"));
            }
        }
        //查询标准成本差异单，逻辑同上
        try (DataSet stdCostDiffDS =
                     QueryServiceHelper.queryDataSet(getClass().getName(),"cal_stdcostdiffbill", "feeshareflag", costAdjustFilter.toArray(), null)) {
            for (Row row : stdCostDiffDS) {
                feeSharedIds.add(row.getLong("feeshareflag"));
            }
        }
    }

    /*
     *添加已分摊费用单id
     */
    private void addEstFeeShardIds(DynamicObject entryRow) {
        DynamicObjectCollection feeEstSubEntity = entryRow.getDynamicObjectCollection("subentryentityest");
        if (feeEstSubEntity == null || feeEstSubEntity.isEmpty()) {
            return;
        }
        for (DynamicObject feeEstShareRow : feeEstSubEntity)
            feeSharedIds.add(feeEstShareRow.getLong("estimatebillid"));
    }

    /**
     * 添加已分摊费用单id
     */
    private void addActFeeShardIds(DynamicObject entryRow) {
        DynamicObjectCollection feeShareSubEntity = entryRow.getDynamicObjectCollection("subentryentity");
        if (feeShareSubEntity == null || feeShareSubEntity.isEmpty()) {
            return;
        }
        for (DynamicObject feeShareRow : feeShareSubEntity)
            feeSharedIds.add(feeShareRow.getLong("sharercdid"));
    }

    /**
     * This getter and the ones below return the internal collections themselves, so changes made
     * by a caller are seen by every other user of this holder.
     */
    public Map<Long, DynamicObject> getRecordId2FeeShareRecMainEntryMap() {
        return recordId2FeeShareRecMainEntryMap;
    }

    public Map<Long, Integer> getApBillEntryId2SeqMap() {
        return apBillEntryId2SeqMap;
    }

    public FeeShareConfigHelper getFeeShareConfigHelper() {
        return feeShareConfigHelper;
    }

    public List<DynamicObject> getFeeShareRecords() {
        return feeShareRecords;
    }

    public Map<Long, DynamicObject> getMainCostRecordEntryMap() {
        return mainCostRecordEntryMap;
    }

    public Map<Long, List<DynamicObject>> getNotMainCostRecordEntryMap() {
        return notMainCostRecordEntryMap;
    }

    public Map<Long, Date> getApBillEntryId2ExratedateMap() {
        return apBillEntryId2ExratedateMap;
    }

    /**
     * 已分摊费用单id
     */
    public Set<Long> getFeeSharedIds() {
        return feeSharedIds;
    }

    /**
     * Always empty in actual-fee mode.
     */
    public Set<Long> getAdjustBusApBillIds() {
        return adjustBusApBillIds;
    }
}
