/*
 * Builds, saves and audits standard cost difference bills (cal_stdcostdiffbill) from cost records
 * whose per-element actual cost differs from standard cost. A caller first fills two maps through
 * setCalentryIdGroupIdSrcBillValue: one links target calculation entry ids to group ids, the other
 * links group ids to a source "period_baseqty" string. The caller then passes both maps to
 * createCostAdjustBill. That method filters the records held since construction and reads their
 * per-element detail rows under a sharding hint. It picks a difference type for each row and
 * groups rows into one head per cost record and one entry per record entry. It then numbers the
 * entries and saves and audits the heads, with the detail parameters serialized into the operation
 * options.
 */
package kd.fi.cal.business.adjbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.process.inner.OmInBillInfoHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalStdcostdiffbillHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * Each instance works on the one array of cost records given to its constructor, so a new helper
 * is needed for each batch.
 */
public class OrderDiffAdjBillCreateHelper {

    /**
     * Read only in the skip rule of doCreateCostAdjustBill, where it enables the two
     * outsourced-inbound exclusions.
     */
    private boolean isSync;

    /**
     * Cost record headers with their "entry" collections; a null array makes
     * doCreateCostAdjustBill return null without doing anything.
     */
    private final DynamicObject[] costRecordDycs;

    /**
     * Entity numbers loaded once per instance. getDiffType uses them to pick the "G"/"K" branch
     * for inbound records, and the skip rule uses them to exclude standard-cost entries with
     * positive quantity during sync.
     */
    private Set<String> omInBills;

    /**
     * Passed as the subtype argument to OmInBillInfoHelper.getSubTypeAndBizId when collecting the
     * inbound bills to leave out.
     */
    private static final String NO_FEED = "N";

    /**
     * The Boolean argument is unboxed into the primitive field.
     */
    public OrderDiffAdjBillCreateHelper(Boolean isSync, DynamicObject[] costRecordDycs) {
        this.isSync = isSync;
        this.costRecordDycs = costRecordDycs;
        this.omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
    }


    /**
     * Runs doCreateCostAdjustBill inside a trace span that is closed by try-with-resources,
     * whether the call returns or throws.
     */
    public Set<Long> createCostAdjustBill(Map<Long, String> tgCalentryIdGroupIdMap, Map<String, String> groupIdSrcBillValueStrMap) {
        try(TraceSpan span = Tracer.create("OrderDiffAdjBillCreateHelper", "createCostAdjustBill")){
            return doCreateCostAdjustBill(tgCalentryIdGroupIdMap, groupIdSrcBillValueStrMap);
        }
    }

    /**
     * Returns null when there are no records or none pass the filter, otherwise the set of record
     * entry ids (possibly empty) that need their check queue changed; callers must handle both.
     */
    public Set<Long> doCreateCostAdjustBill(Map<Long, String> tgCalentryIdGroupIdMap, Map<String, String> groupIdSrcBillValueStrMap) {
        // 需改变校验队列的成本记录分录ID
        Set<Long> needUpdateQueuetypeEntryids = new HashSet<>(16);

        // An early null return also skips saving, so no bill is created.
        if(costRecordDycs == null) {
            return null;
        }
        // Records whose business type is in this set get difference entries; the same set gates
        // both filtering passes below.
        Set<Long> bizTypeIdSet = CommonSettingHelper.getNotUpdBalBizType();
        int cSize = this.costRecordDycs.length;
        // 获取成本账簿,用于判断是否进行标准成本核算
        Set<Long> costAccountIds = new HashSet<>(cSize);
        for (DynamicObject info : this.costRecordDycs) {
            costAccountIds.add(info.getLong("costaccount_id"));
        }
        // Cost books are loaded from cache once by distinct id, so later lookups by costaccount_id
        // do not query again.
        Map<Object, DynamicObject> costAccountMap = BusinessDataServiceHelper.loadFromCache(costAccountIds.toArray(),
                "cal_bd_costaccount");

        // 过滤非标准成本核算的成本账簿，以及业务类型和存货事务类型均不满足条件的单据
        Set<DynamicObject> validInfoSet = new HashSet<>(cSize);
        // A record is kept only if its business type is in the set or its inventory scheme
        // forwards amounts, and also if its cost book enables standard cost or at least one entry
        // is of the standard cost account type.
        for (DynamicObject info : this.costRecordDycs) {
            DynamicObject invscheme = info.getDynamicObject("invscheme");
            boolean isforwardamount =  invscheme.getBoolean("isforwardamount");
            Long bizTypeId = info.getLong("biztype_id");
            if (!bizTypeIdSet.contains(bizTypeId) && !isforwardamount) {
                continue;
            }
            // 判断成本账簿是否进行标准成本核算
            long costAccountId = info.getLong("costaccount_id");
            // The map is keyed by the ids collected just above, so every kept record's cost book
            // is expected to be present.
            DynamicObject costAccount = costAccountMap.get(costAccountId);
            boolean enableStandardCost = costAccount.getBoolean("enablestandardcost");

            boolean isStanrd = false;
            for (DynamicObject entry : info.getDynamicObjectCollection("entry")) {
                String accountType = entry.getString("accounttype");
                if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
                    isStanrd = true;
                    break;
                }
            }

            if (enableStandardCost || isStanrd) {
                validInfoSet.add(info);
            }
        }

        if (validInfoSet.isEmpty()) {
            return null;
        }


        // From here on only the filtered records are used; entries of dropped records never get
        // adjustments or queue changes.
        DynamicObject[] validInfos = validInfoSet.toArray(new DynamicObject[0]);
        List<CostAdjustDetailParams> paramsList = new ArrayList<>(1024);
        Set<DynamicObject> costAdjustSet = new HashSet<>(16);

        Set<Long> entryIdSet = new HashSet<>(1024);
        Set<Long> ids = new HashSet<>(1024);
        Map<Long, DynamicObject> entryMap = new HashMap<>(1024);
        Map<Long, DynamicObject> entryBillMap = new HashMap<>(1024);

        Set<Long> needCreateDiffBillEntryIds = new HashSet<>(16);

        // Builds lookups from record entry id to entry and to header, so each detail row can be
        // tied back to its record.
        for (DynamicObject info : validInfos) {
            Long bizTypeId = info.getLong("biztype_id");
            ids.add(info.getLong("id"));
            // Entries of records whose business type is not in the set can still get adjustments
            // later, but only if their own inventory type forwards amounts.
            boolean  needCreateDillBill = bizTypeIdSet.contains(bizTypeId);
            for (DynamicObject entry : info.getDynamicObjectCollection("entry")) {
                if(needCreateDillBill){
                    needCreateDiffBillEntryIds.add(entry.getLong("id"));
                }
                entryIdSet.add(entry.getLong("id"));
                entryMap.put(entry.getLong("id"), entry);
                entryBillMap.put(entry.getLong("id"), info);
                String calBillType = info.getString("calbilltype");
                boolean isBaseqtyUnSame = isBaseqtyUnSameSrcTg(tgCalentryIdGroupIdMap, groupIdSrcBillValueStrMap, entry);
                boolean isPeriodUnSame = isPeriodUnSameSrcTg(tgCalentryIdGroupIdMap, groupIdSrcBillValueStrMap, entry,
                    info);
                // An outbound entry is returned for a queue change only when its quantity sign
                // differs from the source and the source period differs. For example, source "7_5"
                // with target baseqty -3 in period 8 gives 5 × -3 = -15 < 0 and 7 ≠ 8, so the
                // entry is added.
                if ("OUT".equals(calBillType) && isBaseqtyUnSame && isPeriodUnSame) {
                    needUpdateQueuetypeEntryids.add( entry.getLong("id"));
                }
            }
        }

        Set<Long> needRemove = new HashSet<>(16);
        // 成本记录单
        Set<Long> bizbillIds = new HashSet<>(16);
        // 成本记录单成本记录分录
        Set<Long> bizbillentryIds = new HashSet<>(16);
        // Gathers business bill and business entry ids of the kept records for the
        // outsourced-inbound lookup below.
        for (DynamicObject costRecord : validInfos) {
            long bizbillid = costRecord.getLong("bizbillid");
            bizbillIds.add(bizbillid);
            DynamicObjectCollection entrys = costRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                long bizbillentryId = entry.getLong("bizbillentryid");
                bizbillentryIds.add(bizbillentryId);
            }

        }
        // 获取同步时不需调整的委外入库单
        OmInBillInfoHelper omHelper = new OmInBillInfoHelper();
        // needRemove is only read after this call, at the sync skip rule, where it is checked
        // against business bill ids.
        omHelper.getSubTypeAndBizId(bizbillIds, bizbillentryIds, NO_FEED, needRemove);
        // The purchase-outsourced inbound type is removed from this copy because it has its own
        // rule in the skip check; the field set itself is left unchanged.
        Set<String> omInBillsWithoutImOsPurInBIll = new HashSet<>(omInBills);
        omInBillsWithoutImOsPurInBIll.remove("im_ospurinbill");
        // 获取成本记录分录的明细
        QFilter q = new QFilter("entryid", "in", entryIdSet);

        // 将成本调整单按成本记录单,分录分组
        Map<String, DynamicObject> costAdjustMap = new HashMap<>(16);
        // One adjustment head per cost record id and one adjustment entry per record entry id.
        // Several detail rows for the same entry add into a single adjustamt.
        Map<String, DynamicObject> costAdjustEntryMap = new HashMap<>(128);

        String  updateQueuetypeIds = null;
        StringBuilder updateQueuetypeSb = new StringBuilder();
        // The sharding hint limits the t_cal_calcostrecord lookup to the kept header ids and must
        // be set before the detail query runs.
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
        new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid",
                FilterType.in_range, ids)});) {
                ctx.set();
                try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "cal_costrecord_detail",
                        "entryid,costelement,costsubelement,costsubelement.type,standardcost,actualcost", q.toArray(), null);) {
                    for (Row row : dataSet) {
                        String type = row.getString("costsubelement.type");
                        long entryId = row.getLong("entryid");
                        BigDecimal standardcost = row.getBigDecimal("standardcost");
                        BigDecimal actualcost = row.getBigDecimal("actualcost");
                        // For example, actual 105.50 against standard 100.00 gives a difference of
                        // 5.50; a negative result means actual is below standard.
                        BigDecimal diffAmount = actualcost.subtract(standardcost);

                        // 如果标准成本等于实际成本,不需要调整
                        if (diffAmount.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }

                        // Detail rows come only from entry ids in entryIdSet, so both lookups are
                        // filled for every row.
                        DynamicObject info = entryBillMap.get(entryId);
                        DynamicObject entry = entryMap.get(entryId);
                        boolean isBaseqtyUnSame = isBaseqtyUnSameSrcTg(tgCalentryIdGroupIdMap, groupIdSrcBillValueStrMap,
                            entry);
                        String diffType = getDiffType(type, info, isBaseqtyUnSame);
                        // An empty type means the record is an opening bill or the subelement type
                        // has no mapping, and the row is dropped.
                        if (diffType.isEmpty()) {
                            continue;
                        }

                        // 创建/获取成本调整单据头
                        long billId = info.getLong("id");
                        DynamicObject costAdjustInfo = null;
                        String billCreateType = String.valueOf(billId);
                        if (costAdjustMap.containsKey(billCreateType)) {
                            costAdjustInfo = costAdjustMap.get(billCreateType);
                        } else {
                            // The head is created before the per-entry checks, so a head whose
                            // rows are all skipped stays in this map but never reaches
                            // costAdjustSet and is not saved.
                            costAdjustInfo = createCostAdjustHead(info);
                            costAdjustMap.put(billCreateType, costAdjustInfo);
                        }

                        // 如果成本账簿未进行标准成本核算,不需要调整,除非该分录核算类型为标准成本
                        DynamicObject costAccount = costAccountMap.get(info.get("costaccount_id"));
                        boolean enableStandardCost = costAccount.getBoolean("enablestandardcost");

                        // 创建/获取成本调整单分录
                        if (entry != null) {
                            DynamicObject invtype = entry.getDynamicObject("invtype");
                            boolean isforwardamount =  false;
                            if (invtype != null) {
                                 isforwardamount = invtype.getBoolean("isforwardamount");
                            }
                            // Applies the rule noted earlier: rows of records outside the business
                            // type set pass only when the entry's inventory type forwards amounts.
                            if(!needCreateDiffBillEntryIds.contains(entryId) && !isforwardamount){
                                continue;
                            }
                            String accountType = entry.getString("accounttype");
                            String bizEntityObject =  info.getDynamicObject("bizentityobject").getString("id");
                            boolean stdAndQtyLargeZero =
                                    AccountTypeEnum.STANDARDCOST.getValue().equals(accountType) && entry.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) > 0;
                            long bizbillid = info.getLong("bizbillid");
                            // A row is skipped in three cases. The first two apply only during
                            // sync: a purchase-outsourced inbound bill found in needRemove, or any
                            // other outsourced inbound type on a standard cost entry with positive
                            // quantity. The third is a cost book without standard cost whose entry
                            // is not of the standard cost type.
                            if ((isSync && "im_ospurinbill".equals(bizEntityObject) && needRemove.contains(bizbillid))
                                    || (isSync && omInBillsWithoutImOsPurInBIll.contains(bizEntityObject) && stdAndQtyLargeZero)
                                    || (!enableStandardCost && !AccountTypeEnum.STANDARDCOST.getValue().equals(accountType))) {
                                continue;
                            }
                            DynamicObject costAdjustEntry = null;
                            String entryCreateType = String.valueOf(entryId);
                            if (costAdjustEntryMap.containsKey(entryCreateType)) {
                                costAdjustEntry = costAdjustEntryMap.get(entryCreateType);
                            } else {
                                // The entry is added to the head's entryentity collection when
                                // created, so it is saved with the head.
                                costAdjustEntry = createCostAdjustEntry(costAdjustInfo, info, entry);
                                costAdjustEntryMap.put(entryCreateType, costAdjustEntry);
                                // 初始化分录id,供差异明细参数引用
                                long costAdjustEntryId = DBServiceHelper.genLongIds("t_cal_costadjustbillentry", 1)[0];
                                costAdjustEntry.set("id", costAdjustEntryId);
                            }

                            String calBillType = info.getString("calbilltype");
                            // Adds this element's difference to the running total. For example,
                            // two rows with 5.50 and -2.00 leave adjustamt at 3.50 on a new entry.
                            costAdjustEntry.set("adjustamt",
                                    costAdjustEntry.getBigDecimal("adjustamt").add(diffAmount));

                            // 创建成本差异单的差异分录
                            CostAdjustDetailParams param = new CostAdjustDetailParams();

                            param.setAdjustAmt(diffAmount);
                            param.setEntryid(costAdjustEntry.getLong("id"));

                            param.setCostElementId(row.getLong("costelement"));
                            param.setCostSubElementId(row.getLong("costsubelement"));

                            // 设置差异
                            CalStdcostdiffbillHelper.setParamSubDdiffAmt(diffType, diffAmount, param);

                            if ("OUT".equals(calBillType)) {
                                boolean isPeriodUnSame = isPeriodUnSameSrcTg(tgCalentryIdGroupIdMap, groupIdSrcBillValueStrMap,
                                    entry, info);
                                // Matches the condition used for needUpdateQueuetypeEntryids. The
                                // entry is marked with queuetype "0" and signnum -1, and its
                                // adjustment entry id is added to the comma list sent to save.
                                if (isBaseqtyUnSame &&isPeriodUnSame ) {
                                    costAdjustEntry.set("queuetype", "0");
                                    costAdjustEntry.set("signnum", -1);
                                    updateQueuetypeSb.append(costAdjustEntry.getLong("id"));
                                    updateQueuetypeSb.append(",");

                                }
                            }
                            // A head is put into costAdjustSet only once one of its rows gets this
                            // far, so only heads with surviving rows are saved.
                            costAdjustSet.add(costAdjustInfo);
                            paramsList.add(param);
                        }
                    }

                }
        }

        // The trailing comma is removed, so "101,102," becomes "101,102". When no entry matched,
        // updateQueuetypeIds stays null.
        if (updateQueuetypeSb.length() > 0) {
            // 去掉末尾的逗号
           updateQueuetypeIds = updateQueuetypeSb.substring(0,updateQueuetypeSb.length()-1);
        }
        // 设置分录序号
        setSeq(costAdjustSet);
        // 保存审核成本调整单
        saveAudit(costAdjustSet, updateQueuetypeIds,paramsList);
        return needUpdateQueuetypeEntryids;
    }

    /**
     * Returns true only when the source quantity and the entry's baseqty have opposite signs
     * (their product is below zero). Null maps, a null entry, a missing group or an empty value
     * string all give false. The value string is "period_qty", so index 1 holds the quantity.
     */
    private boolean isBaseqtyUnSameSrcTg(Map<Long, String> tgCalentryIdGroupIdMap,
        Map<String, String> groupIdSrcBillValueStrMap, DynamicObject entry) {
        boolean isBaseqtyUnSame = false;
        if (null == tgCalentryIdGroupIdMap || null == groupIdSrcBillValueStrMap) {

            return isBaseqtyUnSame;
        }
        if (entry != null) {
            Long calentryid = entry.getLong("calentryid");
            if (tgCalentryIdGroupIdMap.containsKey(calentryid)) {
                String groupId = tgCalentryIdGroupIdMap.get(calentryid);
                if (groupIdSrcBillValueStrMap.containsKey(groupId)) {
                    String valueStr = groupIdSrcBillValueStrMap.get(groupId);
                    if (!StringUtils.isEmpty(valueStr)) {
                        String[] values = valueStr.split("_");
                        BigDecimal srcBaseqty = new BigDecimal(values[1]);
                        BigDecimal tgBaseqty = entry.getBigDecimal("baseqty");
                        BigDecimal mulBaseqty = srcBaseqty.multiply(tgBaseqty);
                        if (mulBaseqty.compareTo(BigDecimal.ZERO) < 0) {
                            isBaseqtyUnSame = true;
                        }
                    }
                }
            }

        }
        return isBaseqtyUnSame;
    }

    /**
     * Returns true when the source period id (index 0 of "period_qty") differs from the record
     * header's period id. Null maps, an unknown calentryid or an empty value string give false.
     * Unlike the quantity check, the entry must not be null.
     */
    private boolean isPeriodUnSameSrcTg(Map<Long, String> tgCalentryIdGroupIdMap,
        Map<String, String> groupIdSrcBillValueStrMap, DynamicObject entry, DynamicObject info) {
        boolean isPeriodUnSame = false;
        if (null == tgCalentryIdGroupIdMap || null == groupIdSrcBillValueStrMap) {
            return isPeriodUnSame;
        }
        Long calentryid = entry.getLong("calentryid");
        if (tgCalentryIdGroupIdMap.containsKey(calentryid)) {
            String groupId = tgCalentryIdGroupIdMap.get(calentryid);
            if (groupIdSrcBillValueStrMap.containsKey(groupId)) {
                String valueStr = groupIdSrcBillValueStrMap.get(groupId);
                if (!StringUtils.isEmpty(valueStr)) {
                    String[] values = valueStr.split("_");
                    Long srcPeriod = Long.parseLong(values[0]);
                    Long tgPeriod = info.getDynamicObject("period").getLong("id");
                    if (srcPeriod.longValue() != tgPeriod.longValue()) {
                        isPeriodUnSame = true;
                    }
                }
            }
        }

        return isPeriodUnSame;
    }

    /**
     * 获取差异类型
     * 
     * @param subEleType 成本子要素类型
     * @param recordDyc 成本记录单
     * @param isBaseqtyUnSame 源单与目标单数量是否异号
     * @return 差异类型
     */
    private String getDiffType(String subEleType, DynamicObject recordDyc, boolean isBaseqtyUnSame) {
        // The empty string is the "no adjustment" result that the caller skips on.
        String diffType = "";
        boolean isInitBill = recordDyc.getBoolean("isinitbill");
        if (isInitBill) {
            return diffType;
        }
        String calBillType = recordDyc.getString("calbilltype");
        String bizEntityObject =  recordDyc.getDynamicObject("bizentityobject").getString("id");
        // 出库记录
        if ("OUT".equals(calBillType)) {
            if ("002".equals(subEleType)) {
                diffType = "K";
            } else {
                diffType = "T";
            }
            if (isBaseqtyUnSame) {
                diffType = "M";
            }
            // 调拨入库单同样按M类差异处理
            if (!isBaseqtyUnSame && ("im_transinbill".equals(bizEntityObject))) {
                diffType = "M";
            }
        } else {
            // 入库记录
            if ("im_purinbill".equals(bizEntityObject)||omInBills.contains(bizEntityObject)) {
                boolean purInOrdDiff = "001".equals(subEleType) || "003".equals(subEleType) || "004".equals(subEleType)
                        || "005".equals(subEleType);
                if (purInOrdDiff) {
                    diffType = "G";
                } else if ("002".equals(subEleType)) {
                    diffType = "K";
                }
            } else {
                boolean otherDiff = "001".equals(subEleType) || "003".equals(subEleType) || "004".equals(subEleType)
                        || "005".equals(subEleType);
                if (otherDiff) {
                    diffType = "T";
                } else if ("002".equals(subEleType)) {
                    diffType = "K";
                }
            }
        }
        return diffType;
    }

    /**
     * 创建成本差异单据头
     * 
     * @param info 成本记录单
     * @return 成本调整单据头
     */
    private DynamicObject createCostAdjustHead(DynamicObject info) {
        // Creates a new cost difference head without saving it; saveAudit persists it later.
        DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");

        // 往来单位
        String calbilltype = info.getString("calbilltype");
        // Inbound records take the supplier as the counterparty; every other type, including
        // outbound, takes the customer.
        if ("IN".equals(calbilltype)) {
            costAdjustBill.set("cstype", "bd_supplier");
            costAdjustBill.set("custsupplier", info.get("supplier_id"));
        } else {
            costAdjustBill.set("cstype", "bd_customer");
            costAdjustBill.set("custsupplier", info.get("customer_id"));
        }

        // 币别
        costAdjustBill.set("currency", info.get("localcurrency_id"));

        // 业务日期
        Date firstDate = null;
        try {
                // Any failure while reading the current period's begin date is turned into a
                // business exception with a localized message, which stops the whole batch.
                firstDate = PeriodHelper.getCurrentPeriod(info.getLong("costaccount.id")).getDate("begindate");
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("获取成本账簿当前最大期间日期失败，请检查核算期间设置。",
                    "OrderDiffAdjBillCreateHelper_0", "fi-cal-business", new Object[0]));
        }
        Date bizdate = info.getDate("bizdate");
        // Dates earlier than the current period are moved to its begin date. For example, a
        // bizdate in an earlier period becomes the first day of the current one, and a later date
        // is kept.
        if (bizdate.before(firstDate)) {
            bizdate = firstDate;
        }
        costAdjustBill.set("bizdate", bizdate);
        // 入账日期
        Date bookdate = info.getDate("bookdate");
        if (bookdate.before(firstDate)) {
            bookdate = firstDate;
        }
        costAdjustBill.set("bookdate", bookdate);

        // 出库业务类型为B,入库业务类型为A
        costAdjustBill.set("biztype", "A");
        String calBillType = info.getString("calbilltype");
        if ("OUT".equals(calBillType)) {
            costAdjustBill.set("biztype", "B");
        }
        // 单据状态
        costAdjustBill.set("billstatus", "B");

        // 来源类型为同步生成
        costAdjustBill.set("createtype", CostAdjustBilCreateTypeEnum.BILL_SYNC.getValue());

        // 核算组织和成本账簿
        costAdjustBill.set("costaccount",
                info.getLong("costaccount_id"));

        Object accountID = info.get("costaccount_id");
        // Loads only the calorg field of the cost book, which both sets the head's accounting
        // organization and supplies the org id for numbering.
        DynamicObject costAccont = BusinessDataServiceHelper.loadSingle(accountID,
                "cal_bd_costaccount", "calorg");
        costAdjustBill.set("calorg", costAccont.get("calorg"));

        // 单据类型
        costAdjustBill.set("billtype", info.get("billtype_id"));

        // 创建时间和创建人
        Date date = TimeServiceHelper.now();
        costAdjustBill.set("createtime", date);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        costAdjustBill.set("creator_id", userId);

        // 管理组织
        costAdjustBill.set("adminorg", info.get("adminorg_id"));

        // 获取下一个单据编号
        String number = BillNoHelper.getBillNo("cal_stdcostdiffbill", costAdjustBill,
            costAccont.getString("calorg_id"));
        costAdjustBill.set("billno", number);
        return costAdjustBill;
    }

    /**
     * 根据成本记录创建成本调整单分录
     * 
     * @param costAdjustBillHead 成本调整单据头
     * @param costRecordInfo 成本记录单
     * @param costRecordEntry 成本记录分录
     * @return 成本调整单分录
     */
    private DynamicObject createCostAdjustEntry(DynamicObject costAdjustBillHead, DynamicObject costRecordInfo,
            DynamicObject costRecordEntry) {
        // Both entity types are only used to copy extension fields between a cost record entry and
        // the new adjustment entry.
        MainEntityType costRecordEntityType =
                MetadataServiceHelper.getDataEntityType("cal_costrecord");
        MainEntityType costAdjustEntityType =
                MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        // addNew attaches the entry to the head's collection, so the caller only sets its id and
        // amount; seq is set later by setSeq.
        DynamicObject entry =
                costAdjustBillHead.getDynamicObjectCollection("entryentity").addNew();
        // 库存组织
        entry.set("storageorgunit", costRecordInfo.get("storageorgunit_id"));

        // 物料
        entry.set("material", costRecordEntry.get("material_id"));

        // 批号
        entry.set("lot", costRecordEntry.get("lot"));

        // 仓库和仓位
        entry.set("warehouse", costRecordEntry.get("warehouse_id"));
        entry.set("location", costRecordEntry.get("location_id"));

        // 货主类型和货主
        entry.set("ownertype", "bos_org");
        entry.set("owner", costRecordEntry.get("owner_id"));

        // 核算维度
        entry.set("ecostcenter", costRecordEntry.get("ecostcenter_id"));
        entry.set("assist", costRecordEntry.get("assist_id"));

        // 单据类型,单据编号
        entry.set("invbilltype", costRecordInfo.get("billtype_id"));
        entry.set("invbillnum", costRecordInfo.getString("billno"));

        // 存货分录号
        entry.set("inventryseq", costRecordEntry.get("seq"));

        // Keeps a link back to the cost record and its entry through the bill id, entity name and
        // entry id.
        entry.set("invbillid", costRecordInfo.get("id"));
        entry.set("invbizentityobject", "cal_costrecord");
        entry.set("invbillentryid", costRecordEntry.get("id"));

        // 基本计量单位
        entry.set("baseunit", costRecordEntry.get("baseunit_id"));

        // 项目
        entry.set("project", costRecordEntry.get("project_id"));
        entry.set("invtype", costRecordEntry.get("invtype_id"));
        entry.set("invstatus", costRecordEntry.get("invstatus_id"));
        entry.set("mversion", costRecordEntry.get("mversion_id"));
        entry.set("tracknumber", costRecordEntry.get("tracknumber"));
        entry.set("configuredcode", costRecordEntry.get("configuredcode"));
        entry.set("productline", costRecordEntry.get("productline_id"));
        entry.set("noupdatecalfields", costRecordEntry.get("noupdatecalfields"));
        entry.set("stocktype", costRecordEntry.get("stocktype"));
        // 扩展字段
        CommonSettingHelper.setExFieldValue(costAdjustEntityType, costRecordEntityType, entry,
            costRecordEntry);
        return entry;
    }

    /***
     * 获取关联关系,并设置
     *
     * @param billIdSet
     *            目标单据id集合
     * @param tgCalentryIdGroupIdMap
     *            目标核算分录id与分组id的映射
     * @param groupIdSrcBillValueStrMap
     *            分组id与源单期间_数量的映射
     */
    public void setCalentryIdGroupIdSrcBillValue(Set<Long> billIdSet, Map<Long, String> tgCalentryIdGroupIdMap, Map<String, String> groupIdSrcBillValueStrMap) {
        // Fills both caller-owned output maps; the group model setting decides which of the two
        // group record sources is read.
        if (AcctGroupModelHelper.isBizGroupModel()){
            setCalentryIdGroupIdSrcBillValueByBizGroup(billIdSet, tgCalentryIdGroupIdMap, groupIdSrcBillValueStrMap);
        }else{
            setCalentryIdGroupIdSrcBillValueByGroup(billIdSet, tgCalentryIdGroupIdMap, groupIdSrcBillValueStrMap);
        }
    }

    /**
     * Maps the given business bill ids to the cost records that reference them. It groups their
     * business bill ids by entity, which is how the group record builder is queried.
     */
    private void setCalentryIdGroupIdSrcBillValueByBizGroup(Set<Long> billIdSet, Map<Long, String> tgCalentryIdGroupIdMap, Map<String, String> groupIdSrcBillValueStrMap) {
        // 获取业务单据id
        QFilter costRecordFilter = new QFilter("entryentity.bizbillid", "in", billIdSet);
        Map<String, Set<Long>> formId2BizbillidMap = new HashMap<>(4);
        // 查找关联关系
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(GroupRelationCostCalculator.class.getName(), "cal_costrecord",
            "bizentityobject,bizbillid", costRecordFilter.toArray(), null);){
            for (Row row : dataSet) {
                String formid = row.getString("bizentityobject");
                Long bizbillid = row.getLong("bizbillid");
                Set<Long> bizbillids = formId2BizbillidMap.computeIfAbsent(formid, k -> new HashSet<>(16));
                bizbillids.add(bizbillid);
            }
        }

        DataSet groupBillRecords = new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(formId2BizbillidMap);
        // Splits the group records into type '0' (source) rows and type '1' (target) rows. Only
        // target rows fill the calentryid-to-group map.
        DataSet[] ds = groupBillRecords.select("type,calentryid,groupid,bizbillid").splitByFilter(new String[]{"type = '0'","type = '1'"}, false);
        DataSet srcDS = ds[0];
        DataSet destDS = ds[1];
        for (Row row : destDS) {
            tgCalentryIdGroupIdMap.put(row.getLong("calentryid"), row.getString("groupid"));
        }

        Set<Long> srcbillIds = new HashSet<>(16);
        // Iterates a copy so srcDS itself is still available for the join below.
        for (Row row : srcDS.copy()) {
            srcbillIds.add(row.getLong("bizbillid"));
        }

        QFilter bizBillIdF = new QFilter("bizbillid", "in", srcbillIds);
        // Only cost records with bill status "A" or "B" of the source business bills supply period
        // and quantity.
        QFilter billStatusF = new QFilter("billstatus", "in", new String[] {"A", "B"});
        DataSet costRecordDs = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                "bizbillid,period,entry.baseqty as baseqty", new QFilter[] {bizBillIdF, billStatusF}, null);
        costRecordDs = srcDS.join(costRecordDs).on("bizbillid", "bizbillid")
                .select(new String[] {"groupid", "bizbillid"}, new String[] {"period", "baseqty"}).finish();
        for (Row row : costRecordDs) {
            String groupId = row.getString("groupid");
            // The quantity is cut to a long, so 4.7 in period 12 is stored as "12_4". When a group
            // joins to several rows, the last row read sets the value.
            String valueStr = row.getLong("period") + "_" + row.getBigDecimal("baseqty").longValue();
            groupIdSrcBillValueStrMap.put(groupId, valueStr);
        }
    }

    /**
     * Uses the new or the legacy group record entity. In the legacy entity the target entry id
     * comes from billentryid, and in the new one from calentryid.
     */
    private void setCalentryIdGroupIdSrcBillValueByGroup(Set<Long> billIdSet, Map<Long, String> tgCalentryIdGroupIdMap, Map<String, String> groupIdSrcBillValueStrMap) {
        QFilter tgtIdF = new QFilter("entryentity.bizbillid", "in", billIdSet);
        QFilter isTgtF = new QFilter("entryentity.type", "=", "1");
        Set<Long> groupIdSet = new HashSet<>(16);
        // 查找关联关系
        String groupRecKey = AcctGroupModelHelper.isNewGroupModel() ? "cal_account_grouprecord" : "cal_groupbillrecord";
        String tgSelectFields = "id,entryentity.billentryid as tgcalentryid";
        if ("cal_account_grouprecord".equals(groupRecKey)) {
            tgSelectFields = "id,entryentity.calentryid as tgcalentryid";
        }
        try(DataSet billGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                groupRecKey, tgSelectFields, new QFilter[] {tgtIdF, isTgtF}, null);){
            for (Row row : billGroupDs) {
                // Group ids are stored as strings in the map but kept as longs in groupIdSet for
                // the source query.
                tgCalentryIdGroupIdMap.put(row.getLong("tgcalentryid"), row.getLong("id").toString());
                groupIdSet.add(row.getLong("id"));
            }
        }
        // 获取源单id
        QFilter billGroupIdF = new QFilter("id", "in", groupIdSet);
        QFilter isSrcF = new QFilter("entryentity.type", "=", "0");
        Set<Long> srcbillIds = new HashSet<>(16);
        try(DataSet billGroupRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                groupRecKey, "id as groupid,entryentity.bizbillid as srcbizbillid", new QFilter[] {billGroupIdF, isSrcF},
                null);){

            // Reads a copy so billGroupRecordDs can still be joined with the cost records
            // afterwards.
            for (Row row : billGroupRecordDs.copy()) {
                srcbillIds.add(row.getLong("srcbizbillid"));
            }

            QFilter bizBillIdF = new QFilter("bizbillid", "in", srcbillIds);
            QFilter billStatusF = new QFilter("billstatus", "in", new String[] {"A", "B"});
            DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "bizbillid,period,entry.baseqty as baseqty",
                    new QFilter[] {bizBillIdF,billStatusF }, null);

            costRecordDs = billGroupRecordDs.join(costRecordDs).on("srcbizbillid", "bizbillid")
                    .select(new String[] {"groupid", "srcbizbillid"}, new String[] {"period", "baseqty"}).finish();

            for (Row row : costRecordDs) {
                Long groupId = row.getLong("groupid");
                String valueStr = row.getLong("period") + "_" + row.getBigDecimal("baseqty").longValue();
                // As in the business group variant, each group keeps the "period_qty" value of the
                // last joined row.
                groupIdSrcBillValueStrMap.put(groupId.toString(), valueStr);

            }
        }
    }

    /**
     * 为每个单据的分录重新设置序号
     * 
     * @param costAdjustSet 成本调整单
     */
    private void setSeq(Set<DynamicObject> costAdjustSet) {
        // Numbers each head's entries from 1 in collection order, so three entries get 1, 2 and 3.
        for (DynamicObject costAdjustInfo : costAdjustSet) {
            if (!costAdjustInfo.getDynamicObjectCollection("entryentity").isEmpty()) {
                // 得到成本调整单单据分录集合
                int seq = 1;
                for (DynamicObject entry : costAdjustInfo
                        .getDynamicObjectCollection("entryentity")) {
                    entry.set("seq", seq);
                    ++seq;
                }
            }
        }
    }

    /**
     * 保存并审核
     * 
     * @param costAdjustSet 成本调整单集合
     * @param updateQueuetypeIds 需改变校验队列的成本调整单分录ID
     * @param paramsList 成本调整单明细参数集合
     */
    private void saveAudit(Set<DynamicObject> costAdjustSet, String updateQueuetypeIds,List<CostAdjustDetailParams> paramsList) {
        // Nothing is saved when no head has a surviving row. Otherwise the heads are saved and the
        // saved ids are reloaded and audited, with the same option passed to both calls.
        if (!costAdjustSet.isEmpty()) {
            OperateOption option = OperateOption.create();
            // The detail parameters travel as one JSON string in the options and reference
            // adjustment entries by the ids assigned before saving.
            String params = SerializationUtils.toJsonString(paramsList);
            option.setVariableValue("CostAdjustDetailParms", params);
            // 需改变校验队列的成本调整单分录ID
            option.setVariableValue("updateQueuetypeIds", updateQueuetypeIds);
            option.setVariableValue("ishasright", "true");
            OperationResult result = OperationServiceHelper.executeOperate("save",
                    "cal_stdcostdiffbill",
                    costAdjustSet.toArray(new DynamicObject[0]), option);
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            // Any save error or validation message stops processing with one exception listing
            // every message, so nothing is audited.
            if (!errors.isEmpty()) {
                StringBuilder msg = new StringBuilder();
                msg.append(ResManager.loadKDString("（订单价差成本调整单新增保存失败）",
                        "SyncBizBill4AuditServiceProcess_9", "fi-cal-business", new Object[0]));
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    msg.append(operror.getMessage()).append('\n');
                }
                throw new KDBizException(msg.toString());
            }
            List<Object> idList = result.getSuccessPkIds();
            MainEntityType costAdjustEntityType = MetadataServiceHelper
                    .getDataEntityType("cal_stdcostdiffbill");
            // The bills are reloaded by the saved ids, so audit works on the persisted state and
            // not on the in-memory heads.
            DynamicObject[] costAdjusts = BusinessDataServiceHelper.load(idList.toArray(), costAdjustEntityType);
            result = OperationServiceHelper.executeOperate("audit",
                    "cal_stdcostdiffbill", costAdjusts, option);
            errors = result.getAllErrorOrValidateInfo();
            // The audit outcome is judged by isSuccess; the message then includes each error
            // detail and the overall result message.
            if (!result.isSuccess()) {
                StringBuilder msg = new StringBuilder();
                msg.append(ResManager.loadKDString("（订单价差成本调整单审核失败）",
                        "SyncBizBill4AuditServiceProcess_10", "fi-cal-business", new Object[0]));
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    msg.append(operror.getMessage()).append('\n');

                }
                msg.append(result.getMessage()).append('\n');
                throw new KDBizException(msg.toString());
            }
        }
    }
}
