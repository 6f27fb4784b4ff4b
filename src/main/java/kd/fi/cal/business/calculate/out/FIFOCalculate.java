/*
 * Computes first-in-first-out inventory cost for one cost account's cost records, cost adjustment
 * bills or initial bills, stages every result in instance fields, and writes them out in a
 * separate step. calculate4NotToDB and calculate4Sync load each bill entry as detail rows (one per
 * cost sub-element) plus a summary row whose sub-element is "-1". They load the open FIFO balance
 * layers and split the rows by calculation range or by divide basis. handleDetailDataSet then
 * prices each entry, consumes or adds layers, and fills the staging maps. writeToDB flushes those
 * maps to the balance table, the report links, the cost record and auto-created cost adjustment
 * bills, so it must follow a calculate call on the same instance.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostPriceSourceTypeHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Stateful worker for one batch: the constructor reads account, period and settings; a calculate
 * method fills the maps below; writeToDB flushes them. The maps are never cleared, so reusing one
 * instance for a second batch would also write the first batch's results again.
 */
public class FIFOCalculate {

    private static final Log logger = LogFactory.getLog(FIFOCalculate.class);

    /**
     * Decides which query, select list and branch of handleDetailDataSet is used:
     * "cal_costrecord", "cal_costadjustbill"/"cal_costadjust_subentity" or "cal_initbill"; any
     * other name makes getBillDataSet return null and the calculation does nothing.
     */
    private String entityName;
    /**
     * Bill header ids to calculate; also the ids loaded by loadBill4CreateAdj and passed to the
     * cost price lookup.
     */
    private Long[] billIds;
    /**
     * Optional narrowing to specific cost record entries, set through setBillEntryIds before
     * calculating; only the cost record query reads it.
     */
    private Long[] billEntryIds = null;
    /**
     * Comma-separated divide-basis field list from the common settings, used to build totalKey.
     */
    private String divideStr;
    /**
     * Comma-separated calculation-dimension field list from the common settings, used to build
     * totalKey.
     */
    private String caldimensionStr;
    /**
     * Every dimension field that the bill selects and the balance query must carry, built in the
     * constructor from divideStr and caldimensionStr.
     */
    private String totalKey;
    /**
     * "1" is the audit direction: prices are fetched, cost checks run and signed quantities get
     * +1; any other value flips the sign through FiFoBillInfo.setOpType, "0" also skips writeIsCal
     * and checkBillInfo.
     */
    private String opType;

    /**
     * Group-relation costs. Keys are "costaccount|calEntryId|costSubElementId" when calculating by
     * cost element, otherwise "costaccount|calEntryId|materialcost" (or fee, processcost,
     * manufacturecost, resource); read by fetchGroupPrice.
     */
    private Map<String, BigDecimal> billGroupMap = new HashMap<>(16);
    /**
     * Cached pricing-strategy results per cost record entry id; cacheCostPrice stores only results
     * that are both detail and successful.
     */
    private Map<Long, CostPriceResultInfo> billCostPriceMap = new HashMap<>(16);

    /**
     * Cost record entry ids whose detail costs went into recordCostMap; when empty,
     * writeCostRecord skips the whole summary write-back stage.
     */
    private Set<Long> costRecordEntrySet = new HashSet<>(16);
    /**
     * Entries whose business object is one of omInBills; their processing cost is recomputed after
     * write-back.
     */
    private Set<Long> omInCostRecordEntrys = new HashSet<>(16);
    /**
     * Entries not in omInBills; their material cost is recomputed after write-back.
     */
    private Set<Long> notOmInCostRecordEntrys = new HashSet<>(16);
    /**
     * Business entity numbers read from the "ominbiztype" setting, matched against each row's
     * bizentityobject.
     */
    private Set<String> omInBills = new HashSet<>(16);

    /**
     * Stays 0 when PeriodHelper finds no period; used as the adjustment bill period for initial
     * bills.
     */
    private long curPeriodId = 0;
    /**
     * Begin date of the chosen period; used as biz and book date of adjustment bills raised by
     * initial bills.
     */
    private Date periodBeginDate;

    // 成本核算信息
    private long costAccountId = 0;
    /**
     * Calculation org of the cost account; written to new balance rows and adjustment bills and
     * used for bill numbering and the purchase zero-cost parameter.
     */
    private Long calOrgId = 0L;

    // 成本计算单据
    private Map<String,BigDecimal[]> recordCostMap = new HashMap<>();

    // 先进先出余额表
    private Set<DynamicObject> insertBalSet = new HashSet<>();
    /**
     * Balance id to {endqty, endcost, endunitcost}; a later put for the same id replaces the
     * earlier one, so only the final in-memory state of each layer is written.
     */
    private Map<Long, Object[]> updateBalMap = new HashMap<>();
    /**
     * Balance ids deleted by writeFifoBal; only delBalList4InitBill adds to it.
     */
    private Set<Long> deleteBalSet = new HashSet<>(16);
    /**
     * Balance id to report id, filled through rptHolder.addRptEntry and written as fcalrptid.
     */
    private Map<Long, Long> updateRptMap = new HashMap<>(32);

    /**
     * Cost record entry id to its ancestor entry id, used by createSortList4CostAdjust to find the
     * layer an adjustment belongs to.
     */
    private Map<Long, Long> costRecordChildMap = new HashMap<>(32);

    // 成本调整单据
    private Map<Long, DynamicObject> costAdjustMap = new HashMap<>(32);
    /**
     * Adjustment entry per source bill entry id; its presence tells calAdjBillEntry that a
     * tail-difference adjustment was raised for that entry.
     */
    private Map<Long, DynamicObject> costAdjustEntryMap = new HashMap<>(32);
    /**
     * Source bill headers by id, loaded once per instance by loadBill4CreateAdj when the first
     * adjustment is needed.
     */
    private Map<Long, DynamicObject> loadBillMap = new HashMap<>(32);
    /**
     * Source bill entries by id, filled together with loadBillMap.
     */
    private Map<Long, DynamicObject> loadEntryMap = new HashMap<>(32);

    // 单据分录标识
    private String entryName = "entry";
    /**
     * Bill type given to every auto-created adjustment header.
     */
    private DynamicObject costAdjustOutBillType;

    // 是否分项核算
    private boolean isCalByCostElement = false;

    // 字段是否是基础资料
    private Map<String, Boolean> fieldIsBaseDateMap = new HashMap<>(16);

    // 未按成本要素核算时，成组关系取到的各成本项
    private Map<Long,BigDecimal[]> materialCostMap = new HashMap<>();
    /**
     * Like materialCostMap: bill entry id to {signed amount, unit amount}; only filled by
     * fetchGroupPrice when not calculating by cost element.
     */
    private Map<Long,BigDecimal[]> feeMap = new HashMap<>();
    private Map<Long,BigDecimal[]> processCostMap = new HashMap<>();
    private Map<Long,BigDecimal[]> manufactureCostMap = new HashMap<>();
    private Map<Long,BigDecimal[]> resourceMap = new HashMap<>();
    /**
     * Every bill entry id (eid) seen in the loaded rows; writeIsCal flags these as calculated.
     */
    private Set<Long> entryIdSet = new HashSet<>(16);

    /**
     * When false, writeCostAdjust also calls BalanceCalculator for the new adjustment entries.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    // 待回写到成本计算单分录的取价来源参数
    private List<Object[]> updateCostPricesParams = new ArrayList<>(16);

    /**
     * Price-source display names added to FiFoBillInfo for reports: real-time cost, zero cost and
     * gift.
     */
    private String realTimePriceName = ResManager.loadKDString("即时成本", "FIFOCalculate_9", "fi-cal-business", new Object[0]);
    private String zeroCostPriceName = ResManager.loadKDString("零成本", "FIFOCalculate_10", "fi-cal-business", new Object[0]);
    private String presentPriceName = ResManager.loadKDString("赠品", "MoveAddAverageCalculate4Sync_0", "fi-cal-business", new Object[0]);
    /**
     * Internal price-type tags stored on each FiFoBillInfo; hasPrice checks them to decide which
     * later price sources still run.
     */
    private static String GROUP_PRICE = "group_price";
    private static String INVENTORY_TRANSACTION_ZEROCOST = "inventory_transaction_zerocost";
    private static String STRATEGY_SYNC_PRICE = "strategy_sync_price";
    private static String BILL_PRICE = "bill_price";
    private static String FIFO_PRICE = "fifo_price";

    // 成本账簿是否启用标准成本
    private boolean enableStd;
    /**
     * When true, cost check failures are collected into errorMsgMap and returned instead of
     * thrown.
     */
    private boolean isSync = false;

    // 同步取价时候，错误信息的汇总
    private Map<String, Object[]> errorMsgMap;
    /**
     * Error rows keyed by "groupKey,bizBillId", filled only when calInTimeRemoveAllErr is on;
     * calculate4Sync returns these in preference to errorMsgMap.
     */
    private Map<String, Object[]> domainKeyBillIdBillInfoMap = new HashMap<>(16);
    /**
     * Database parameter that makes sync mode also list every later entry of a failed group key.
     */
    private boolean calInTimeRemoveAllErr = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_INTIME_REMOVE_ALL_ERR);
    // 零成本入库单的业务类型
    private Set<Long> zeroInOutBizTypeIds = new HashSet<>(16);
    /**
     * Account id to name for error messages; the constructor adds the current account and
     * setCostAcctIdNameMap can replace the whole map.
     */
    private Map<Long, String> costAcctIdNameMap = new HashMap<>(16);

    // 审核类型
    private String auditType;

    // 核算报告
    private CalInTimeFifoRptHolder rptHolder = new CalInTimeFifoRptHolder();

    // 核算组织的采购入库零成本取价参数
    private Map<Long, Boolean> calOrgPurZeroCostMap = new HashMap<>();

    /**
     * Reads the cost account, the period, the balance field metadata and the settings the
     * calculation needs. costAccountId must name an existing account, because its fields are read
     * without a null check.
     */
    public FIFOCalculate(Long[] billIds, String entityName, String opType, long costAccountId) {
        this.entityName = entityName;
        // Adjustment and initial bills keep their entries in "entryentity"; loadBill4CreateAdj
        // walks entries under this name.
        if("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName) || "cal_initbill".equals(entityName)){
            this.entryName = "entryentity";
        }
        this.billIds = billIds;
        // Divide-basis and dimension field lists come from common settings, so they apply to all
        // bills in the batch.
        this.divideStr = CommonSettingHelper.getDivideBasisStr();
        this.caldimensionStr = CommonSettingHelper.getCalDimensionStr();
        // Each list is passed through CommonUtils.trimComma before joining, so totalKey can be
        // split on commas into plain field names for selects and groupings.
        this.totalKey = CommonUtils.trimComma(divideStr) + "," + CommonUtils.trimComma(caldimensionStr);
        this.opType = opType;
        this.costAccountId = costAccountId;
        this.omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
        // One query reads standard-cost use, org, cost-element policy and name for the account.
        DynamicObject costAcc = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "enablestandardcost,calorg,calpolicy.calbycostelement,id,name",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        this.enableStd = costAcc.getBoolean("enablestandardcost");
        DynamicObject period = null;
        // Initial bills belong to the account's start period; everything else to its current
        // period.
        if("cal_initbill".equals(entityName)){
            period = PeriodHelper.getStartPeriod(this.costAccountId);
        }else{
            period = PeriodHelper.getCurrentPeriod(this.costAccountId);
        }

        // With no period found, curPeriodId stays 0 and periodBeginDate stays null.
        if (period != null) {
            this.curPeriodId = period.getLong("id");
            this.periodBeginDate = period.getDate("begindate");
        }
        this.calOrgId = costAcc.getLong("calorg");
        // Bill type later set on every adjustment header created by createCostAdjustHead.
        this.costAdjustOutBillType = CommonSettingHelper.getCostAdjustOutBillType();
        // Switches writeCostRecord and fetchGroupPrice between per-element and per-cost-category
        // handling.
        this.isCalByCostElement = costAcc.getBoolean("calpolicy.calbycostelement");

        // Marks each field of the FIFO balance entity as base data or not, for the report holder.
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_balance_fifo");
        for (IDataEntityProperty pro : entitytype.getProperties()) {
            if (pro instanceof BasedataProp) {
                this.fieldIsBaseDateMap.put(pro.getName(), true);
            } else {
                this.fieldIsBaseDateMap.put(pro.getName(), false);
            }
        }

        // The report holder receives org, period, field map, entity and operation so it can build
        // report rows on its own.
        this.rptHolder.setCalOrgId(this.calOrgId);
        this.rptHolder.setCurPeriodId(this.curPeriodId);
        this.rptHolder.setFieldIsBaseDateMap(this.fieldIsBaseDateMap);
        this.rptHolder.setEntityName(this.entityName);
        this.rptHolder.setOpType(opType);

        //零成本入库单的业务类型
        if ("cal_costrecord".equals(entityName)) {
            // Only cost records use the zero-cost business types; checkBillInfo accepts a zero
            // cost for them.
            DynamicObject settingObj = CommonSettingHelper.getSettingObj();
            DynamicObjectCollection bizTypes = settingObj.getDynamicObjectCollection("zeroinoutbiztype");
            for (DynamicObject bizType : bizTypes) {
                // Each setting row holds the type as base data under "fbasedataid"; only its id is
                // kept.
                zeroInOutBizTypeIds.add(bizType.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        // The map was created with the instance, so this lookup misses and the app parameter
        // "ispurfetchzerocost" is read for the org.
        Boolean isPurZeroCost = calOrgPurZeroCostMap.get(calOrgId);
        if(isPurZeroCost == null){
            isPurZeroCost = (Boolean) ParamsHelper.getAppParam(calOrgId, "ispurfetchzerocost");
            calOrgPurZeroCostMap.put(calOrgId, isPurZeroCost);
        }
        // Seeds the name used in "cost account" error text for this account.
        this.costAcctIdNameMap.put(costAcc.getLong("id"), costAcc.getString("name"));
    }

    /**
     * 构造函数
     *
     * @param billIds     单据id
     * @param entityName  实体名称
     * @param opType      操作类型
     * @param costAccountId 成本账簿id
     * @param isSync      是否同步核算
     * @param auditType   审核类型
     */
    public FIFOCalculate(Long[] billIds, String entityName, String opType, long costAccountId, boolean isSync, String auditType) {
        // Runs the base constructor first, so period, settings and report holder are ready before
        // sync mode is set.
        this(billIds, entityName, opType, costAccountId);
        this.isSync = isSync;
        // Creating the error map here is what makes sync mode able to collect messages; the
        // four-argument constructor leaves it null.
        this.errorMsgMap = new HashMap<>();

        //零成本入库单的业务类型
        if ("cal_costrecord".equals(entityName)) {
            // Adds the same zero-cost business type ids again; being a set, the content stays the
            // same.
            DynamicObject settingObj = CommonSettingHelper.getSettingObj();
            DynamicObjectCollection bizTypes = settingObj.getDynamicObjectCollection("zeroinoutbiztype");
            for (DynamicObject bizType : bizTypes) {
                zeroInOutBizTypeIds.add(bizType.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        // Passed to CostPriceSourceTypeHelper.isUpdateFromExpCalcute when deciding whether to
        // record the price source.
        this.auditType = auditType;
    }

    /**
     * 进行成本计算的方法
     */
    public void calculate() {
        // Calculates everything into memory first, then flushes; writeToDB depends on the maps
        // filled here.
        calculate4NotToDB();
        writeToDB();
    }

    /**
     * 先进先出核算，不落库
     * 1、查询核算单据
     * 2、查询先进先出余额表
     * 3、按核算范围维度或分摊维度分组计算
     */
    public void calculate4NotToDB() {
        // 1、查询核算单据
        DataSet dataSet = getBillDataSet(billIds, entityName);

        // An unsupported entity gives null and an empty query gives no rows; both return before
        // any state is touched, so writeToDB then writes nothing.
        if (dataSet == null || dataSet.isEmpty()) {
            return;
        } else {
            //启用标准成本时，初始核算单成本加上差异
            if (enableStd && "cal_initbill".equals(entityName)) {
                // Adds the standard cost difference: e.g. unit 10, costdiff 20, qty 4 gives unit
                // 10 + 20/4 = 15 and billcost raised by 20; getInitCalAliasSelects lists the other
                // columns so the select keeps them.
                dataSet = dataSet.select(getInitCalAliasSelects()
                        + ",(unitactualcost+costdiff/billqty) as unitactualcost,"
                        + "billcost+costdiff as billcost");
            }
            // Group and strategy prices are needed only when pricing, which happens for audits of
            // cost records; each step iterates a copy so dataSet itself stays unread for later
            // steps.
            if ("1".equals(opType) && "cal_costrecord".equals(entityName)) {
                //审核时缓存成组关系和取价结果
                cacheBillGroup(dataSet.copy());
                // Fills billCostPriceMap per entry before any row is priced.
                cacheCostPrice(dataSet.copy());
            }
        }

        // Collected in one pass: ranges to check, materials for the balance query, cost record
        // links and all entry ids.
        Set<Long> calRangeSet = new HashSet<>(16);
        Set<Long> materialSet = new HashSet<>(16);
        Set<Long> recordEntryIdSet = new HashSet<>(16);
        Set<Long> costRecIds = new HashSet<>(16);
        // Only adjustment bills select a non-zero costrecordentryid; cost record and initial
        // selects give 0, so only adjustments fill recordEntryIdSet.
        for (Row row : dataSet.copy()) {
            long calRangeId = row.getLong("calRange");
            if (calRangeId != 0) {
                calRangeSet.add(calRangeId);
            }
            materialSet.add(row.getLong("material"));
            if (row.getLong("costrecordentryid") != 0L) {
                recordEntryIdSet.add(row.getLong("costrecordentryid"));
                costRecIds.add(row.getLong("costrecordid"));
            }
            // eid is the bill entry id on both summary and detail rows, so the set holds each
            // entry once.
            entryIdSet.add(row.getLong("eid"));
        }

        // Maps each linked cost record entry to its ancestor entry, so an adjustment can find a
        // layer created by the ancestor entry.
        if (!recordEntryIdSet.isEmpty()) {
            QFilter filter = new QFilter("entry.id", "in", recordEntryIdSet);
            // Restricting by the parent ids as well as entry ids narrows the query to the linked
            // cost records.
            filter.and("id","in",costRecIds);
            DataSet recordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "entry.ancestorentryid,entry.id"
                    , filter.toArray(), null);
            try {
                for (Row row : recordDataSet) {
                    // Cost record entries with no ancestor map to the value the row returns for
                    // ancestorentryid; createSortList4CostAdjust treats null as no ancestor.
                    costRecordChildMap.put(row.getLong("entry.id"),row.getLong("entry.ancestorentryid"));
                }
            } finally {
                // The query DataSet is closed even when iteration fails.
                if (recordDataSet != null) {
                    recordDataSet.close();
                }
            }

        }

        // 查询核算范围
        DataSet calRangeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_calrange", "id,entry.id"
                , new QFilter("id", "in", calRangeSet).toArray(), null);

        // The set is rebuilt to hold only ranges that have entry rows; bills in other ranges, or
        // with range 0, go to divide-basis grouping.
        try {
            calRangeSet.clear();
            for (Row row : calRangeDataSet) {
                if (row.getLong("entry.id") != 0) {
                    calRangeSet.add(row.getLong("id"));
                }
            }
        } finally {
            if (calRangeDataSet != null) {
                calRangeDataSet.close();
            }
        }

        // 查询先进先出余额表
        QFilter q = new QFilter("material", "in", materialSet);
        // Only this account's layers for the bills' materials are loaded, and only layers with
        // non-zero quantity or cost, so fully consumed layers are skipped.
        q.and("costaccount", "=", costAccountId);
        QFilter q1 = new QFilter("endqty", "<>", 0);
        q1.or("endcost", "<>", 0);
        q.and(q1);

        // costelement and costsubelement are read as text so they match the bill rows' to_char
        // values in getJoinKey and getGroupKey.
        DataSet balDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_fifo",
                "id,material,costaccount,"
                        + "endqty,endcost,endunitcost,calrptid,calrange,bizdate,auditdate,billno,entryseq,billentryid as entryid,"
                        + "to_char(costelement) as costelement,to_char(costsubelement) as costsubelement" + ","
                        + totalKey, q.toArray(), null);

        // Report ids referenced by the open layers are passed to the report holder before
        // grouping.
        Set<Long> rptIdSet = new HashSet<>();
        for(Row row : balDataSet.copy()){
            rptIdSet.add(row.getLong("calrptid"));
        }
        rptHolder.createEmptyRptDycs(rptIdSet);

        // 按汇总维度构造不带成本要素的余额
        DataSet groupBalDataSet = balDataSet.copy().groupBy(ArrayUtils.concatAll(new String[]{"material",
                "costaccount","endqty","calrange", "bizdate", "auditdate", "billno", "entryseq","entryid"}, totalKey.split(",")))
                .sum("endcost").sum("endunitcost").max("calrptid").finish()
                .select("-1L as id,material,costaccount,"
                        + "endqty,endcost,endunitcost,calrptid,calrange,bizdate,auditdate,billno,entryseq,entryid,"
                        + "'-1' as costelement,'-1' as costsubelement" + ","
                        + totalKey);
        // Each layer now appears once per cost sub-element plus once as a summary row with id -1
        // and elements "-1"; e.g. a layer of qty 10 with material 60 and fee 40 gives a summary
        // row with endcost 100. endqty is a grouping key, so sub-element rows of one layer must
        // share their quantity.
        balDataSet = balDataSet.union(groupBalDataSet);
        // Oldest layers first, which is the order in which mergeBalList consumes them.
        balDataSet = balDataSet.orderBy(new String[]{"bizdate asc", "auditdate asc", "billno asc", "entryseq asc", "costsubelement asc"});

        // Without any range that has entries, all rows take divide-basis grouping.
        if (!calRangeSet.isEmpty()) {
            // 进行核算范围维度分组
            DataSet calRangeDataSet1 = dataSet.copy().filter(new QFilter("calrange", "in", calRangeSet).toString());

            if (!calRangeDataSet1.isEmpty()) {
                // Range bills are grouped by range plus dimension fields and handled first,
                // against a copy of the balances.
                handleCalRangeDataSet(dataSet.copy(), calRangeDataSet1, balDataSet.copy());
            }

            // 进行分摊维度分组
            DataSet divideDataSet = dataSet.copy().filter(new QFilter("calrange", "not in", calRangeSet).toString());

            if (!divideDataSet.isEmpty()) {
                // The remaining bills use the divide-basis fields plus dimension fields as keys.
                handleDivideDataSet(dataSet.copy(), divideDataSet, balDataSet);
            }
        } else {
            // 进行分摊维度分组
            handleDivideDataSet(dataSet.copy(), dataSet, balDataSet);
        }
    }

    /**
     * 落库方法
     */
    public void writeToDB() {
        // 先进先出余额表落库
        writeFifoBal();
        // 关联表落库
        rptHolder.writeRptBySql();
        // Cost-record write-back and the calculated flag apply only to cost records; balances,
        // report links and adjustments apply to every entity.
        if ("cal_costrecord".equals(entityName)) {
            // 成本计算单据成本落库
            writeCostRecord();
            // entryIdSet was filled during calculation, so the flags cover every entry loaded.
            writeIsCal(entryIdSet);
        }
        // 成本调整单自动创建并审核
        writeCostAdjust();
    }

    /**
     * 同步核算
     *
     * @return 返回核算出错的单据信息
     */
    public Collection<Object[]> calculate4Sync() {

        // 1、查询核算单据
        DataSet dataSet = getBillDataSet(billIds, entityName);

        // No rows means nothing to report, so null is returned, like the no-error case.
        if (dataSet == null || dataSet.isEmpty()) {
            return null;
        } else {
            //启用标准成本时，初始核算单成本加上差异
            if (enableStd && "cal_initbill".equals(entityName)) {
                // Same standard-cost difference step as calculate4NotToDB.
                dataSet = dataSet.select(getInitCalAliasSelects()
                        + ",(unitactualcost+costdiff/billqty) as unitactualcost,"
                        + "billcost+costdiff as billcost");
            }
            // Unlike calculate4NotToDB, group and strategy prices are cached for any opType here.
            if ("cal_costrecord".equals(entityName)) {
                //查询成组关系信息
                cacheBillGroup(dataSet.copy());
                // Strategy price results cached here are read by fetchSyncPrice during pricing.
                cacheCostPrice(dataSet.copy());
            }
        }

        // Same collection as calculate4NotToDB except that cost record parent ids are not
        // gathered.
        Set<Long> calRangeSet = new HashSet<>(16);
        Set<Long> materialSet = new HashSet<>(16);
        Set<Long> recordEntryIdSet = new HashSet<>(16);
        for (Row row : dataSet.copy()) {
            long calRangeId = row.getLong("calRange");
            if (calRangeId != 0) {
                calRangeSet.add(calRangeId);
            }
            materialSet.add(row.getLong("material"));
            // Non-zero only for adjustment bills, which link to a cost record entry.
            if (row.getLong("costrecordentryid") != 0L) {
                recordEntryIdSet.add(row.getLong("costrecordentryid"));
            }
            entryIdSet.add(row.getLong("eid"));
        }

        // This lookup filters only by entry id, not by parent bill id.
        if (!recordEntryIdSet.isEmpty()) {
            DataSet recordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "entry.ancestorentryid,entry.id"
                    , new QFilter("entry.id", "in", recordEntryIdSet).toArray(), null);
            try {
                for (Row row : recordDataSet) {
                    costRecordChildMap.put(row.getLong("entry.id"),row.getLong("entry.ancestorentryid"));
                }
            } finally {
                if (recordDataSet != null) {
                    recordDataSet.close();
                }
            }
        }

        // 查询核算范围
        DataSet calRangeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_calrange", "id,entry.id"
                , new QFilter("id", "in", calRangeSet).toArray(), null);

        // Keeps only ranges with entry rows, as in calculate4NotToDB.
        try {
            calRangeSet.clear();
            for (Row row : calRangeDataSet) {
                if (row.getLong("entry.id") != 0) {
                    calRangeSet.add(row.getLong("id"));
                }
            }
        } finally {
            if (calRangeDataSet != null) {
                calRangeDataSet.close();
            }
        }

        // 查询先进先出余额表
        QFilter q = new QFilter("material", "in", materialSet);
        // Same balance filter as calculate4NotToDB: this account, these materials, non-zero
        // quantity or cost.
        q.and("costaccount", "=", costAccountId);
        QFilter q1 = new QFilter("endqty", "<>", 0);
        q1.or("endcost", "<>", 0);
        q.and(q1);
        DataSet balDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_fifo",
                "id,material,costaccount,"
                        + "endqty,endcost,endunitcost,calrptid,calrange,bizdate,auditdate,billno,entryseq,billentryid as entryid,"
                        + "to_char(costelement) as costelement,to_char(costsubelement) as costsubelement" + ","
                        + totalKey, q.toArray(), null);


        Set<Long> rptIdSet = new HashSet<>();
        for(Row row : balDataSet.copy()){
            rptIdSet.add(row.getLong("calrptid"));
        }
        // The report holder gets the existing report ids before rows are grouped.
        rptHolder.createEmptyRptDycs(rptIdSet);

        // 按汇总维度构造不带成本要素的余额
        DataSet groupBalDataSet = balDataSet.copy().groupBy(ArrayUtils.concatAll(new String[]{"material",
                "costaccount","endqty","calrange", "bizdate", "auditdate", "billno", "entryseq","entryid"}, totalKey.split(",")))
                .sum("endcost").sum("endunitcost").max("calrptid").finish()
                .select("-1L as id,material,costaccount,"
                        + "endqty,endcost,endunitcost,calrptid,calrange,bizdate,auditdate,billno,entryseq,entryid,"
                        + "'-1' as costelement,'-1' as costsubelement" + ","
                        + totalKey);
        // Adds the per-layer summary rows, exactly as in calculate4NotToDB.
        balDataSet = balDataSet.union(groupBalDataSet);
        balDataSet = balDataSet.orderBy(new String[]{"bizdate asc", "auditdate asc", "billno asc", "entryseq asc", "costsubelement asc"});
        // Same split between range grouping and divide-basis grouping; errors go into the maps
        // instead of being thrown because isSync is set.
        if (!calRangeSet.isEmpty()) {
            // 进行核算范围维度分组
            DataSet calRangeDataSet1 = dataSet.copy().filter(new QFilter("calrange", "in", calRangeSet).toString());

            if (!calRangeDataSet1.isEmpty()) {
                handleCalRangeDataSet(dataSet.copy(), calRangeDataSet1, balDataSet.copy());
            }

            // 进行分摊维度分组
            DataSet divideDataSet = dataSet.copy().filter(new QFilter("calrange", "not in", calRangeSet).toString());

            if (!divideDataSet.isEmpty()) {
                handleDivideDataSet(dataSet.copy(), divideDataSet, balDataSet);
            }
        } else {
            // 进行分摊维度分组
            handleDivideDataSet(dataSet.copy(), dataSet, balDataSet);
        }

        // With the remove-all parameter on, the wider list (failed entries plus later entries of
        // the same key) takes precedence.
        if (calInTimeRemoveAllErr && domainKeyBillIdBillInfoMap != null && !domainKeyBillIdBillInfoMap.isEmpty()) {
            return domainKeyBillIdBillInfoMap.values();
        }

        // Each returned Object[] is {bizBillId, message, billNo, materialNum, costAccountId,
        // billId, billEntryId, materialId}.
        if (this.errorMsgMap == null || this.errorMsgMap.isEmpty()) {
            return null;
        }
        return this.errorMsgMap.values();
    }

    /**
     * Sets fiscalculated on every entry seen, except for the "0" operation or when no entries were
     * loaded.
     */
    private void writeIsCal(Set<Long> entryIdSet) {
        if (entryIdSet.isEmpty() || "0".equals(opType)) {
            return;
        }
        // Builds an id list such as "101,102,"; the trailing comma is cut before use.
        StringBuilder sb = new StringBuilder();
        for (long entryId : entryIdSet) {
            sb.append(entryId).append(",");
        }
        String ids = sb.substring(0, sb.length() - 1);
        // The ids are longs, so only digits and commas go into the SQL text.
        String sql = "update t_cal_calcostrecordentry set fiscalculated = '1' where fentryid in ("+ids+")";
        DB.execute(CommonUtils.getCalDBRouteKey(), sql);
    }

    /**
     * 成本调整单自动创建并审核
     */
    private void writeCostAdjust() {
        // Saves all staged adjustment bills in one call, reloads them and audits them with the
        // "ignoreop" and "ishasright" variables set; any audit error or validation message stops
        // the run with all messages joined.
        if (!costAdjustMap.isEmpty()) {

            Set<Long> costAdjustEntryIdSet = new HashSet<>(16);
            Set<Long> costAdjustBillIdSet = new HashSet<>(16);
            // 创建自动成本调整单
            SaveServiceHelper.save(costAdjustMap.values().toArray(new DynamicObject[0]));
            // Ids were set before saving (createCostAdjustHead and createCostAdjustEntry), so they
            // are known for the reload and the balance update.
            for (Map.Entry<Long, DynamicObject> entry : costAdjustMap.entrySet()) {
                DynamicObject info = entry.getValue();
                costAdjustBillIdSet.add(info.getLong("id"));
                for (DynamicObject entryInfo : info.getDynamicObjectCollection("entryentity")) {
                    costAdjustEntryIdSet.add(entryInfo.getLong("id"));
                }
            }

            // Reloading gives full bill objects in the entity used by the audit operation.
            DynamicObject[] costAdjusts = BusinessDataServiceHelper.load(costAdjustBillIdSet.toArray(),
                    MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity"));

            OperateOption option = OperateOption.create();
            option.setVariableValue("ignoreop", "true");
            option.setVariableValue("ishasright", "true");
            OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity", costAdjusts, option);

            // 处理审核提示
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            // Every message is joined on its own line into one KDBizException; the balance update
            // below is then skipped.
            if (!errors.isEmpty()) {
                StringBuilder msg = new StringBuilder();
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    msg.append(operror.getMessage()).append('\n');
                }
                throw new KDBizException(msg.toString());
            }

            // 旧余额模型下按成本调整单分录更新余额
            if (!isNewBalance) {
                // Only the old balance model needs this extra per-entry balance update.
                BalanceCalculator balanceCalculator = new BalanceCalculator();
                balanceCalculator.updateBalance4CostAdjust(costAdjustEntryIdSet.toArray());
            }

        }
    }

    /**
     * 成本计算单回写
     */
    private void writeCostRecord() {
        // recordCostMap keys are "entryId|subElementId" with values {actual cost, unit cost}, one
        // detail row per key.
        if (!recordCostMap.isEmpty()) {
            String recordUpateSql = "update t_cal_costrecord_detail set factualcost = ?,funitactualcost = ? where fentryid = ? and fcostsubelementid = ?";
            List<Object[]> recordList = new ArrayList<>(recordCostMap.size());
            for (Map.Entry<String,BigDecimal[]> entry : recordCostMap.entrySet()) {
                String key = entry.getKey();
                // E.g. "1001|2002" becomes entry 1001 and sub-element 2002 for the detail row
                // update.
                String[] keys = key.split("\\|");
                BigDecimal[] costs = entry.getValue();
                Long entryId = Long.valueOf(keys[0]);
                Long subElementId = Long.valueOf(keys[1]);
                BigDecimal actualCost = costs[0];
                BigDecimal unitCost = costs[1];
                Object[] param = new Object[]{actualCost, unitCost, entryId, subElementId};
                recordList.add(param);
            }
            if (!recordList.isEmpty()) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), recordUpateSql, recordList);
            }
        }

        // The summary write-back runs only when at least one detail cost was written.
        if (!costRecordEntrySet.isEmpty()) {

            // By cost element the helper sums element costs into the entry; otherwise the costs
            // are written directly below.
            if (isCalByCostElement) {
                //按照成本要素分项核算，归集各个要素成本的逻辑
                CostElementHelper.calCostRecordAllCost(costRecordEntrySet.toArray(new Long[0]));
            } else {
                // 组合成本回写
                if (!recordCostMap.isEmpty()) {
                    // Each recordCostMap key updates the entry found in its first part, so with
                    // several sub-elements for one entry several batch rows target the same entry.
                    String sql = "update t_cal_calcostrecordentry set factualcost = ? ,funitactualcost = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(recordCostMap.size());
                    for (Map.Entry<String, BigDecimal[]> entry : recordCostMap.entrySet()) {
                        String key = entry.getKey();
                        String[] keys = key.split("\\|");
                        Long entryId = Long.valueOf(keys[0]);
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0],costs[1], entryId};
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }
                // Group-relation material cost per entry from fetchGroupPrice, with its unit
                // value.
                if (!this.materialCostMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fmaterialcost = ? ,funitmaterialcost = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(materialCostMap.size());
                    for (Map.Entry<Long,BigDecimal[]> entry : materialCostMap.entrySet()) {
                        long entryId = entry.getKey();
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0],costs[1],entryId};
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }

                // Fee from group relation, written the same way as material cost.
                if (!this.feeMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set ffee = ? ,funitfee = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(feeMap.size());
                    for (Map.Entry<Long,BigDecimal[]> entry : feeMap.entrySet()) {
                        long entryId = entry.getKey();
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0],costs[1],entryId};
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }

                // Processing cost from group relation.
                if (!this.processCostMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fprocesscost = ? ,funitprocesscost = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(processCostMap.size());
                    for (Map.Entry<Long,BigDecimal[]> entry : processCostMap.entrySet()) {
                        long entryId = entry.getKey();
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0],costs[1],entryId};
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }

                // Manufacturing cost from group relation.
                if (!this.manufactureCostMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fmanufacturecost = ? ,funitmanufacturecost = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(manufactureCostMap.size());
                    for (Map.Entry<Long,BigDecimal[]> entry : manufactureCostMap.entrySet()) {
                        long entryId = entry.getKey();
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0],costs[1],entryId};
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }

                // Resource cost from group relation.
                if (!this.resourceMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fresource = ? ,funitresource = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(resourceMap.size());
                    for (Map.Entry<Long,BigDecimal[]> entry : resourceMap.entrySet()) {
                        long entryId = entry.getKey();
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0],costs[1],entryId};
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }

                // 加工费、材料费的金额要重新计算
                CostElementHelper.calCostRecordProcessCost(this.omInCostRecordEntrys.toArray(new Long[0]));
                // The split made in handleDetailDataSet decides which entries get processing cost
                // and which get material cost recomputed.
                CostElementHelper.calCostRecordMaterialCost(this.notOmInCostRecordEntrys.toArray(new Long[0]));
            }

        }

        //更新成本计算单分录上的取价来源和指定成本标识
        if(updateCostPricesParams.size() > 0) {
            // The helper turns the staged {source, designated, entryId} rows into database
            // parameters; an empty result writes nothing.
            List<Object[]> updateDbParams = CostPriceSourceTypeHelper.getUpdateCostPriceSourceParams(updateCostPricesParams);
            if(updateDbParams !=  null && updateDbParams.size() > 0){
                String updatecostrecordentrysql = " update t_cal_calcostrecordentry set fcostpricesource = ?,fdesignatedcost = ? where fentryid = ?";
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), updatecostrecordentrysql, updateDbParams);
            }
        }
    }

    /**
     * 先进先出余额表更新
     */
    private void writeFifoBal() {
        // New layers are saved through the entity service; the ids came from DB.genLongId in
        // createBalInfo.
        if (!this.insertBalSet.isEmpty()) {
            SaveServiceHelper.save(this.insertBalSet.toArray(new DynamicObject[0]));
        }
        if (!this.updateBalMap.isEmpty()) {
            // Each balance id is written once with its last staged quantity, cost and unit cost.
            String sql = "update t_cal_balance_fifo set fendqty = ?,fendcost = ?,fendunitcost = ? where fid = ?";
            List<Object[]> paramList = new ArrayList<>(updateBalMap.size());
            for (Map.Entry<Long,Object[]> entry : updateBalMap.entrySet()) {
                long id = entry.getKey();
                Object[] o = entry.getValue();
                paramList.add(new Object[]{o[0],o[1],o[2],id});
            }
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
        }
        if (!this.updateRptMap.isEmpty()) {
            // Report links are written after quantity updates, so a layer touched by both receives
            // both.
            String sql = "update t_cal_balance_fifo set fcalrptid = ? where fid = ?";
            List<Object[]> paramList = new ArrayList<>(updateRptMap.size());
            for (Map.Entry<Long,Long> entry : updateRptMap.entrySet()) {
                paramList.add(new Object[]{entry.getValue(),entry.getKey()});
            }
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
        }
        if (!this.deleteBalSet.isEmpty()) {
            // Deletes run last; only layers removed by unauditing initial bills are listed here.
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cal_balance_fifo"), deleteBalSet.toArray());
        }
    }

    /**
     * 获取计算单据
     *
     * @param billIds    单据id
     * @param entityName 实体名称
     * @return 汇总行与成本要素明细行合并后的单据DataSet，不支持的实体返回null
     */
    private DataSet getBillDataSet(Long[] billIds, String entityName) {
        // Each branch unions the summary-row query with the detail-row query; both use the same
        // filter, so every entry has both kinds of rows.
        if ("cal_costrecord".equals(entityName)) {
            // Only outbound-accounted entries of the given bills qualify, for every entity.
            QFilter q = new QFilter("id", "in", billIds);
            // 成本计算直接按照出库进行核算
            q.and("entry.accounttype", "=", AccountTypeEnum.FIN_FOUT.getValue());
            // Initial-bill and split-created cost records are excluded.
            q.and("isinitbill","=",false);
            q.and("issplitcreate","=", Boolean.FALSE);
            // When setBillEntryIds was called, only those entries are calculated.
            if(this.billEntryIds != null){
                q.and("entry.id","in", billEntryIds);
            }
            // For "0" with the entry-split database parameter on, only entries already flagged as
            // calculated are loaded, since only those have balances to reverse.
            if("0".equals(opType) && CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)){
                q.and("entry.iscalculated","=", Boolean.TRUE);
            }
            // Rows of other cost accounts on the same bills are ignored.
            q.and("costaccount", "=", costAccountId);
            // 只取结转金额的库存事务和库存类型
            q.and("invscheme.isforwardamount", "=", Boolean.TRUE);
            // Both the inventory scheme and the inventory type must carry amounts forward.
            q.and("entry.invtype.isforwardamount", "=", Boolean.TRUE);

            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, this.getCostRecordSelects(false), q.toArray(), null);
            // Detail rows come from the sub-entity with the same filter;
            // getCostRecordSelects(true) maps element fields into costelement and costsubelement.
            DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", this.getCostRecordSelects(true), q.toArray(), null);
            return dataSet.union(detailDataSet);
        } else if ("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)) {
            // Only adjustments that update cost are calculated.
            QFilter q = new QFilter("id", "in", billIds);
            // 成本调整直接按照出库进行核算
            q.and("entryentity.accounttype", "=", AccountTypeEnum.FIN_FOUT.getValue());
            q.and("isupdatecost","=", Boolean.TRUE);

            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, this.getCostAdjustSelects(false), q.toArray(), null);
            DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity", this.getCostAdjustSelects(true), q.toArray(), null);
            // The union gives one summary row per adjustment entry plus one row per adjustment
            // detail line.
            return dataSet.union(detailDataSet);
        } else if ("cal_initbill".equals(entityName)) {
            QFilter q = new QFilter("id", "in", billIds);
            q.and("entryentity.accounttype", "=", AccountTypeEnum.FIN_FOUT.getValue());
            // 初始核算单：数量和金额都为0的分录不纳入核算
            QFilter q1 = new QFilter("entryentity.baseqty","!=",0);
            q1.or("entryentity.amount","!=",0);
            q.and(q1);

            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, this.getInitBillSelects(false), q.toArray(), null);
            // Both queries use the initial bill entity; the detail select reaches into its
            // sub-entries.
            DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, this.getInitBillSelects(true), q.toArray(), null);
            return dataSet.union(detailDataSet);
        }
        // Any other entity name yields null, which the callers treat as nothing to do.
        return null;
    }

    /**
     * 进行核算范围维度的拆分
     *
     * @param finalDataSet   全部单据的DataSet
     * @param calRangeDataSet 包含核算范围的DataSet
     * @param balDataSet     余额表的DataSet
     */
    private void handleCalRangeDataSet(DataSet finalDataSet, DataSet calRangeDataSet, DataSet balDataSet) {

        // Distinct dimension id/field-list pairs across all bills; each pair gets its own key and
        // its own pass over the range bills.
        finalDataSet = finalDataSet.groupBy(new String[]{"caldimension", "caldimensionstr"}).finish()
                .select(new String[]{"caldimension", "caldimensionstr"});
        for (Row row : finalDataSet) {
            // A fresh copy per pass, because filtering and ordering consume the DataSet.
            DataSet copyCalRangeDataSet = calRangeDataSet.copy();

            long caldimensionid = row.getLong("caldimension");

            // The id is a long, so the filter text holds only digits.
            copyCalRangeDataSet = copyCalRangeDataSet.filter("caldimension = " + caldimensionid);

            // Sorting costsubelement descending as text puts "-1" after digit-led ids, so each
            // entry's summary row comes after its detail rows; handleDetailDataSet takes the last
            // row of an entry as the summary.
            copyCalRangeDataSet = copyCalRangeDataSet.orderBy(new String[]{"bizdate", "auditdate", "billno", "entryseq", "costsubelement desc"});
            String fifoKey = "";
            String caldimension = row.getString("caldimensionstr");
            // E.g. field list "lot" gives keys [calrange, lot, costelement, costsubelement]; id 0
            // gives [calrange, costelement, costsubelement].
            if (caldimensionid != 0) {
                fifoKey = "calrange," + CommonUtils.trimComma(caldimension);
            } else {
                fifoKey = "calrange";
            }

            // The element fields always come last; isDetail and getRptKey rely on this position.
            fifoKey = fifoKey + ",costelement,costsubelement";

            String[] onFields = fifoKey.split(",");

            // Each pass reads its own copy of the balances in date order.
            DataSet copyRCDataSet = balDataSet.copy();
            copyRCDataSet = copyRCDataSet.orderBy(new String[]{"bizdate", "auditdate", "billno", "entryseq"});
            copyCalRangeDataSet = copyCalRangeDataSet.orderBy(new String[]{"bizdate", "auditdate", "billno", "entryseq", "costsubelement desc"});

            // Projects every row to the same column set, so buildBillInfo finds every column for
            // every entity.
            copyCalRangeDataSet = copyCalRangeDataSet.select(getAliasSelects().split(","));

            // Layers and bills are matched on these fields plus account and material.
            List<String> allKeysSet = getAllKeys(onFields);


            // Layers grouped by join key in date order, so each list is oldest first.
            Map<String,List<FiFoSelfBalInfo>> balDataMap = new HashMap<>(16);
            for (Row calBalRow : copyRCDataSet) {
                // The same getJoinKey is used for bill rows, so a bill finds its layers when all
                // key fields print the same.
                String joinKey = getJoinKey(allKeysSet, calBalRow);
                FiFoSelfBalInfo selfBalInfo = new FiFoSelfBalInfo();
                selfBalInfo.setBalid((Long) calBalRow.get("id"));
                selfBalInfo.setEndqty((BigDecimal) calBalRow.get("endqty"));
                selfBalInfo.setEndcost((BigDecimal) calBalRow.get("endcost"));
                selfBalInfo.setEndunitcost((BigDecimal) calBalRow.get("endunitcost"));
                selfBalInfo.setCalrptid((Long) calBalRow.get("calrptid"));
                selfBalInfo.setBalbizdate((Date) calBalRow.get("bizdate"));
                selfBalInfo.setBalauditdate((Date) calBalRow.get("auditdate"));
                selfBalInfo.setBalbillno((String) calBalRow.get("billno"));
                selfBalInfo.setBalentryseq((Integer) calBalRow.get("entryseq"));
                selfBalInfo.setBalentryid((Long) calBalRow.get("entryid"));
                List<FiFoSelfBalInfo> balData = balDataMap.get(joinKey);
                if (balData == null) {
                    balData = new ArrayList<>(16);
                    balData.add(selfBalInfo);
                    balDataMap.put(joinKey, balData);
                } else{
                    balData.add(selfBalInfo);
                }
            }

            // Report rows are prepared before the balances change; false is passed as the
            // isEmptyRange flag.
            cacheRpt(copyCalRangeDataSet.copy(),balDataMap, onFields, false);
            // Prices, consumes and records the range bills of this dimension.
            handleDetailDataSet(copyCalRangeDataSet, balDataMap, onFields);//核算范围维度


        }
    }

    /**
     * 进行分摊维度的拆分
     *
     * @param finalDataSet 全部单据的数据集，用于取分摊、核算维度分组
     * @param divideDataSet 包含分摊维度的数据集
     * @param balDataSet   余额表数据集
     */
    private void handleDivideDataSet(DataSet finalDataSet, DataSet divideDataSet, DataSet balDataSet) {
        // Distinct divide-basis and dimension pairs; each gets its own key and pass.
        finalDataSet = finalDataSet.groupBy(new String[]{"dividebasis", "dividebasisstr", "caldimension", "caldimensionstr"}).finish()
                .select(new String[]{"dividebasis", "dividebasisstr", "caldimension", "caldimensionstr"});
        for (Row row : finalDataSet) {
            DataSet copyDivideDataSet = divideDataSet.copy();

            long dividebasisid = row.getLong("dividebasis");
            long caldimensionid = row.getLong("caldimension");
            String dividebasis = row.getString("dividebasisstr");

            // Both ids are longs, so the filter text holds only digits.
            copyDivideDataSet = copyDivideDataSet.filter("dividebasis = " + dividebasisid + " and caldimension = " + caldimensionid);

            // Same order as the range pass: date, audit date, bill number, entry sequence, then
            // the summary row after the detail rows.
            copyDivideDataSet = copyDivideDataSet.orderBy(new String[]{"bizdate", "auditdate", "billno", "entryseq", "costsubelement desc"});
            String calKey = "";
            String caldimension = row.getString("caldimensionstr");
            // E.g. field list "material,warehouse" with dimension id 0 gives keys [material,
            // warehouse, costelement, costsubelement].
            if (caldimensionid != 0) {
                calKey = CommonUtils.trimComma(dividebasis) + "," + CommonUtils.trimComma(caldimension);
            } else {
                calKey = CommonUtils.trimComma(dividebasis);
            }
            calKey = calKey + ",costelement,costsubelement";
            // Split into the field names used for grouping and for new balance rows.
            String[] onFields = calKey.split(",");
            DataSet copyBalDataSet = balDataSet.copy();
            copyBalDataSet = copyBalDataSet.orderBy(new String[]{"bizdate", "auditdate", "billno", "entryseq"});
            // Ordered once more right before projecting, as in the range pass.
            copyDivideDataSet = copyDivideDataSet.orderBy(new String[]{"bizdate", "auditdate", "billno", "entryseq", "costsubelement desc"});

            // Gives these rows the same columns as the range rows.
            copyDivideDataSet = copyDivideDataSet.select(getAliasSelects().split(","));

            List<String> allKeysSet = getAllKeys(onFields);
            // Layers bucketed by join key, oldest first, built the same way as in
            // handleCalRangeDataSet.
            Map<String, List<FiFoSelfBalInfo>> balDataMap = new HashMap<>(16);
            for (Row calBalRow : copyBalDataSet) {
                String joinKey = getJoinKey(allKeysSet, calBalRow);
                FiFoSelfBalInfo selfBalInfo = new FiFoSelfBalInfo();
                selfBalInfo.setBalid((Long) calBalRow.get("id"));
                selfBalInfo.setEndqty((BigDecimal) calBalRow.get("endqty"));
                selfBalInfo.setEndcost((BigDecimal) calBalRow.get("endcost"));
                selfBalInfo.setEndunitcost((BigDecimal) calBalRow.get("endunitcost"));
                selfBalInfo.setCalrptid((Long) calBalRow.get("calrptid"));
                selfBalInfo.setBalbizdate((Date) calBalRow.get("bizdate"));
                selfBalInfo.setBalauditdate((Date) calBalRow.get("auditdate"));
                selfBalInfo.setBalbillno((String) calBalRow.get("billno"));
                selfBalInfo.setBalentryseq((Integer) calBalRow.get("entryseq"));
                selfBalInfo.setBalentryid((Long) calBalRow.get("entryid"));
                List<FiFoSelfBalInfo> balData = balDataMap.get(joinKey);
                if (balData == null) {
                    balData = new ArrayList<>(16);
                    balData.add(selfBalInfo);
                    balDataMap.put(joinKey, balData);
                } else{
                    balData.add(selfBalInfo);
                }
            }

            // True is passed as the isEmptyRange flag.
            cacheRpt(copyDivideDataSet.copy(), balDataMap, onFields, true);
            handleDetailDataSet(copyDivideDataSet, balDataMap, onFields);

        }
    }

    /**
     * 处理详细出库数据集
     *
     * @param detailDataSet 详细出库数据集
     * @param onFields      待取余额表Key
     */
    private void handleDetailDataSet(DataSet detailDataSet, Map<String, List<FiFoSelfBalInfo>> balData,  String[] onFields) {
        // Two phases: first attach a balance list to every row, sharing one list among rows with
        // the same key so that earlier bills consume layers before later ones; then handle each
        // bill entry (detail rows followed by its summary row) according to the entity.
        Map<String, List<FiFoBalInfo>> cacheBalMap = new HashMap<>();// key为余额分组key
        Map<Long, List<FiFoBalInfo>> balMap = new HashMap<>();// key细表id，value为账簿信息
        List<FiFoBillInfo> billList = new ArrayList<>();
        Map<Long, String> detailKeyMap = new HashMap<>();// key细表id，value为账簿key
        // The last detail id and key are used to share lists between successive rows with the same
        // key.
        long lastDetailId = 0;
        String lastKey = "";
        Map<Long, FiFoBillInfo> cacheBillMap = new HashMap<>(); //细表id为key
        for (Row row : detailDataSet) {
            // Key with the element fields, e.g. "5001,7,11,12"; parentKey drops them, e.g.
            // "5001,7".
            String key = getGroupKey(row, onFields, true);      //含成本要素的key
            String parentKey = getGroupKey(row, onFields, false);// 不含成本要素的key
            // Detail row ids are unique, so each row builds its FiFoBillInfo once.
            FiFoBillInfo billInfo = cacheBillMap.get(row.getLong("entryid"));
            if (billInfo == null) {
                billInfo = buildBillInfo(row, parentKey);
                cacheBillMap.put(row.getLong("entryid"), billInfo);
            }
            // Keeps the first appearance order of rows in billList.
            if(!detailKeyMap.containsKey(billInfo.getDetailId())) {
                billList.add(billInfo);
                detailKeyMap.put(billInfo.getDetailId(), key);
            }

            // A list already cached under this key is shared, so changes made by an earlier bill
            // are seen here.
            List<FiFoBalInfo> list = cacheBalMap.get(key);
            if (list != null) {//已缓存同key的余额列表
                balMap.put(billInfo.getDetailId(), list);
            } else {
                // First time a key appears: the layers are copied from the balance map as new
                // objects.
                List<String> allKeys = getAllKeys(onFields);
                String joinKey = getJoinKey(allKeys, row);
                // With no layers for the key, the list stays empty and a later outbound creates a
                // negative layer.
                List<FiFoSelfBalInfo> selfBalInfos = balData.get(joinKey);
                list = balMap.get(billInfo.getDetailId());
                if (list == null) {
                    list = new ArrayList<>();
                    if (selfBalInfos != null && !selfBalInfos.isEmpty()) {
                        List<FiFoBalInfo> transfer = transferBalInfo(selfBalInfos);
                        if (transfer != null && !transfer.isEmpty()) {
                            list.addAll(transfer);
                        }
                    }
                    balMap.put(billInfo.getDetailId(), list);
                } else{
                    //追加余额表中的余额
                    if (selfBalInfos != null && !selfBalInfos.isEmpty()) {
                        List<FiFoBalInfo> transfer = transferBalInfo(selfBalInfos);
                        if (transfer != null && !transfer.isEmpty()) {
                            list.addAll(transfer);
                        }
                    }

                }
            }

            // 细表切换时缓存上一细表的余额列表，同key共用
            if (lastDetailId != 0 && lastDetailId != billInfo.getDetailId()) {
                // The cache is updated when the row changes, so the next bill with the same key
                // uses the list already changed by earlier bills.
                cacheBalMap.put(lastKey, balMap.get(lastDetailId));
                if (lastKey.equals(key)) {
                    // Consecutive rows with the same key point to the same list.
                    balMap.put(billInfo.getDetailId(), balMap.get(lastDetailId));
                }
            }
            lastKey = key;
            lastDetailId = billInfo.getDetailId();
        }

        // Groups rows by bill entry id, keeping the first appearance order in entryIdList.
        if (!billList.isEmpty()) {
            // 按单据分录id对单据信息分组
            Map<Long, List<FiFoBillInfo>> map = new HashMap<>();
            List<Long> entryIdList = new ArrayList<>();
            for (FiFoBillInfo billInfo : billList) {
                long entryId = billInfo.getBillEntryId();
                // List.contains is a linear check; order must be kept because balances are
                // consumed in it.
                if (!entryIdList.contains(entryId)) {
                    entryIdList.add(entryId);
                }
                // 单据分录id相同时，插入到同一个list中
                List<FiFoBillInfo> list = map.get(entryId);
                if (list != null) {
                    list.add(billInfo);
                } else {
                    list = new ArrayList<>();
                    list.add(billInfo);
                    map.put(entryId, list);
                }
            }

            if ("cal_costrecord".equals(entityName)) {
                for (Long entryId : entryIdList) {
                    List<FiFoBillInfo> list = map.get(entryId);
                    // The summary row is last in each group because of the descending sub-element
                    // sort.
                    FiFoBillInfo parentBillInfo = list.get(list.size() - 1);

                    // In sync mode, once a key has an error, later entries with that key are
                    // skipped and only recorded in the remove-all list.
                    if (isSync && errorMsgMap.containsKey(parentBillInfo.getKey())) {
                        putCalInTimeAllErr(parentBillInfo, null);
                        continue;
                    }

                    String queueType = parentBillInfo.getQueueType();
                    // Outbound queues: zero cost is allowed when the layers needed for the
                    // quantity carry no cost. E.g. out 5 against layers (3, 0) and (4, 0): sumQty
                    // 7, sumCost 0, so zero cost is allowed.
                    if (!"0".equals(queueType)) {
                        BigDecimal baseQty = parentBillInfo.getQty();
                        List<FiFoBalInfo> balList = balMap.get(parentBillInfo.getDetailId());
                        parentBillInfo.setIgnoreZeroCost(false);
                        // 出库数量对应的库存金额为0时，允许零成本
                        BigDecimal sumQty = BigDecimal.ZERO;
                        BigDecimal sumCost = BigDecimal.ZERO;
                        // Walks summary layers until their quantities cover the outbound quantity.
                        for (FiFoBalInfo balInfo : balList) {
                            sumQty = sumQty.add(balInfo.getQty());
                            sumCost = sumCost.add(balInfo.getCost());
                            if (baseQty.compareTo(sumQty) <= 0) {
                                break;
                            }
                        }

                        if (sumQty.compareTo(BigDecimal.ZERO) != 0 && sumCost.compareTo(BigDecimal.ZERO) == 0) {
                            parentBillInfo.setIgnoreZeroCost(true);
                        }
                    }else{
                        // Inbound entries allow zero cost only for gift lines.
                        parentBillInfo.setIgnoreZeroCost(parentBillInfo.isPresent());
                    }

                    // Only audits fetch prices; other operations reuse the cost on the row.
                    if ("1".equals(opType)) {
                        if ("0".equals(queueType)) {
                            inBillFetchPrice(list, detailKeyMap, balMap);
                        } else {
                            outBillFetchPrice(list, detailKeyMap, balMap);
                        }
                    }

                    // Adds up the detail rows' signed costs and unit costs into the summary row.
                    BigDecimal sumCost = BigDecimal.ZERO;
                    BigDecimal sumPrice = BigDecimal.ZERO;
                    for (FiFoBillInfo billInfo : list) {
                        String key = detailKeyMap.get(billInfo.getDetailId());
                        if (isDetail(key)) {

                            BigDecimal billQty = billInfo.getQty();

                            long subElementId = billInfo.getCostSubElementId();
                            BigDecimal queueSign = billInfo.getSignnum();
                            // sign = sign(qty) × signnum. E.g. qty −3, signnum 1, cost 30, unit 10
                            // gives −30; a unit of −10 turns it back to 30.
                            BigDecimal sign = new BigDecimal(billQty.signum()).multiply(queueSign);
                            BigDecimal actualCost = billInfo.getCost();
                            BigDecimal unitCost = billInfo.getPrice();
                            if(actualCost == null){
                                actualCost = BigDecimal.ZERO;
                            }
                            if(unitCost == null){
                                unitCost = BigDecimal.ZERO;
                            }
                            // The absolute cost gets the direction of the quantity, and a negative
                            // unit cost flips it again.
                            actualCost = actualCost.abs().multiply(sign).multiply(queueSign);
                            if(unitCost.signum() < 0){
                                actualCost = actualCost.multiply(new BigDecimal(unitCost.signum()));
                            }
                            billInfo.setCost(actualCost);
                            billInfo.setPrice(unitCost);

                            // 汇总行记录各明细行的取价类型
                            parentBillInfo.addAllPriceTypeNames(billInfo.getPriceTypeNames());
                            // The summary row gathers the price types of its detail rows;
                            // checkBillInfo reads them.
                            parentBillInfo.addAllPriceTypes(billInfo.getPriceTypes());

                            // 汇总成本和单价
                            sumCost = sumCost.add(actualCost);
                            // The summary unit cost is the sum of the element unit costs.
                            sumPrice = sumPrice.add(unitCost);
                            // Costs taken from the bill itself are not written back; every other
                            // price goes to recordCostMap.
                            if(!billInfo.getPriceTypes().contains(BILL_PRICE)){
                                // The written value leaves out the second signnum factor used in
                                // actualCost.
                                BigDecimal wbActualCost = actualCost.abs().multiply(sign);
                                if(unitCost.signum() < 0){
                                    wbActualCost = actualCost.abs().multiply(sign)
                                            .multiply(new BigDecimal(unitCost.signum()));
                                }
                                // One entry per entry and sub-element; a later write for the same
                                // key replaces the earlier one.
                                this.recordCostMap.put(entryId + "|" + subElementId, new BigDecimal[]{wbActualCost,unitCost});
                                this.costRecordEntrySet.add(entryId);
                                // 区分委外入库与其他单据
                                if(omInBills.contains(billInfo.getBizEntityObject())){
                                    // Outsourced receipts later get processing cost recomputed,
                                    // other entries material cost.
                                    this.omInCostRecordEntrys.add(entryId);
                                }else{
                                    this.notOmInCostRecordEntrys.add(entryId);
                                }
                            }

                        }
                    }
                    parentBillInfo.setCost(sumCost);
                    parentBillInfo.setPrice(sumPrice);

                    // Maps adjustment detail ids to the layer they correct, for calAdjBillEntry.
                    Map<Long, FiFoBalInfo> detailBalMap = new HashMap<>();
                    for (FiFoBillInfo billInfo : list) {
                        String key = detailKeyMap.get(billInfo.getDetailId());
                        List<FiFoBalInfo> balList = balMap.get(billInfo.getDetailId());
                        // Only detail rows change persisted layers; the summary row changes its
                        // in-memory list below.
                        if (isDetail(key)) { // 按详细成本要素出库
                              // Adds or consumes the element layers for this row and stages
                              // inserts or updates.
                              calculate4CostRecordDetail(key, onFields, billInfo, balList);
                              // Raises a tail-difference adjustment when the last layer ends with
                              // zero quantity but non-zero cost.
                              checkBalList(billInfo, balList, detailBalMap);
                        }
                    }

                    // 校验汇总行成本，通过后更新汇总余额并记录关联表
                    String errorMsg = checkBillInfo(parentBillInfo);
                    // In sync mode the error is recorded and the summary balance and reports are
                    // skipped; the detail balance changes staged above remain.
                    if (isSync && !StringUtils.isEmpty(errorMsg)) {
                        // Same Object[] layout as returned by calculate4Sync.
                        this.errorMsgMap.put(parentBillInfo.getKey(),
                                new Object[]{parentBillInfo.getBizBillId(), errorMsg, parentBillInfo.getBillNo(),
                                        parentBillInfo.getMaterialNum(), parentBillInfo.getCostAccountId(),
                                        parentBillInfo.getBillId(),parentBillInfo.getBillEntryId(),parentBillInfo.getMaterialId()});
                        putCalInTimeAllErr(parentBillInfo, errorMsg);
                        continue;
                    } else {
                        // calculate4CostRecord passes isDetail false, so summary layers change
                        // only in memory and are used for pricing and reports.
                        calculate4CostRecord(detailKeyMap.get(parentBillInfo.getDetailId()), parentBillInfo, balMap.get(parentBillInfo.getDetailId()));
                        List<FiFoBalInfo> parentBalList = balMap.get(parentBillInfo.getDetailId());
                        String parentKey = detailKeyMap.get(parentBillInfo.getDetailId());
                        // The last summary layer takes the summary part of any adjustment raised
                        // for this entry.
                        FiFoBalInfo parentBalInfo = parentBalList.get(parentBalList.size() - 1);
                        // Report rows for the summary and then each detail row are added with
                        // their keys and layer lists.
                        rptHolder.addRptEntry(parentKey, parentBillInfo, parentBalList, updateRptMap);

                        //记录汇总关系以及回写单据信息
                        for (int j = 0; j < list.size() - 1; j++) {//最后一条为汇总行，已处理
                            // Indexes stop before the last row, which was the summary handled
                            // above.
                            FiFoBillInfo billInfo = list.get(j);
                            String key = detailKeyMap.get(billInfo.getDetailId());
                            List<FiFoBalInfo> balList = balMap.get(billInfo.getDetailId());
                            rptHolder.addRptEntry(key, billInfo, balList, updateRptMap);
                        }

                        // Applies any adjustment raised by checkBalList to the layers and adds its
                        // report rows.
                        calAdjBillEntry(parentBillInfo, detailBalMap, parentKey, parentBalInfo);
                    }
                }

            } else if ("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)) {
                // Adjustment entries change layers first, then raise tail adjustments, then record
                // reports.
                for (Long entryId : entryIdList) {
                    List<FiFoBillInfo> list = map.get(entryId);

                    Map<Long, FiFoBalInfo> detailBalMap = new HashMap<>();
                    for (FiFoBillInfo billInfo : list) {
                        String key = detailKeyMap.get(billInfo.getDetailId());

                        List<FiFoBalInfo> balList = balMap.get(billInfo.getDetailId());
                        // A linked adjustment works on a reordered copy so its amount lands on the
                        // layer of the linked entry; the layer objects are shared, so the change
                        // is still seen through the original list.
                        if (billInfo.getCostRecordEntryId() != 0L && !balList.isEmpty()) {
                            List<FiFoBalInfo> copyBalList = createSortList4CostAdjust(billInfo.getCostRecordEntryId(), balList);

                            calculate4CostAdjust(key, onFields, billInfo, copyBalList);
                        } else {
                            // Unlinked adjustments, or ones with no layers, go to the oldest layer
                            // or create a new layer.
                            calculate4CostAdjust(key, onFields, billInfo, balList);
                        }

                        // 按详细成本要素出库
                        if (isDetail(key)) {
                            // Manual adjustments are excluded inside checkBalList, while automatic
                            // ones can raise more tail adjustments.
                            checkBalList(billInfo, balList, detailBalMap);
                        }
                    }
                    // The summary row is last because of the sort; calculate4CostAdjust left its
                    // list non-empty.
                    FiFoBillInfo parentBillInfo = list.get(list.size() - 1);
                    List<FiFoBalInfo> parentBalList = balMap.get(parentBillInfo.getDetailId());
                    String parentKey = detailKeyMap.get(parentBillInfo.getDetailId());
                    FiFoBalInfo parentBalInfo = parentBalList.get(parentBalList.size() - 1);
                    // Report rows for the summary and then the details, like cost records.
                    rptHolder.addRptEntry(parentKey, parentBillInfo, parentBalList, updateRptMap);

                    //记录汇总关系以及回写单据信息
                    for (int j = 0; j < list.size() - 1; j++) {//最后一条为汇总行，已处理
                        FiFoBillInfo billInfo = list.get(j);
                        String key = detailKeyMap.get(billInfo.getDetailId());
                        List<FiFoBalInfo> balList = balMap.get(billInfo.getDetailId());
                        rptHolder.addRptEntry(key, billInfo, balList, updateRptMap);
                    }

                    calAdjBillEntry(parentBillInfo, detailBalMap, parentKey, parentBalInfo);
                }
            } else if ("cal_initbill".equals(entityName)) {
                // Initial bills only add or remove layers and record reports; they raise no
                // adjustments here.
                for (Long entryId : entryIdList) {
                    List<FiFoBillInfo> list = map.get(entryId);

                    for (FiFoBillInfo billInfo : list) {
                        String key = detailKeyMap.get(billInfo.getDetailId());

                        List<FiFoBalInfo> balList = balMap.get(billInfo.getDetailId());

                        // Audit adds a layer, other operations remove the matching one.
                        calculate4InitBill(key, onFields, billInfo, balList);
                    }
                    FiFoBillInfo parentBillInfo = list.get(list.size() - 1);
                    List<FiFoBalInfo> parentBalList = balMap.get(parentBillInfo.getDetailId());
                    String parentKey = detailKeyMap.get(parentBillInfo.getDetailId());
                    // Report rows for the summary, then detail rows, as for other entities.
                    rptHolder.addRptEntry(parentKey, parentBillInfo, parentBalList, updateRptMap);

                    //记录汇总关系以及回写单据信息
                    for (int j = 0; j < list.size() - 1; j++) {//最后一条为汇总行，已处理
                        FiFoBillInfo billInfo = list.get(j);
                        String key = detailKeyMap.get(billInfo.getDetailId());
                        List<FiFoBalInfo> balList = balMap.get(billInfo.getDetailId());
                        rptHolder.addRptEntry(key, billInfo, balList, updateRptMap);
                    }
                }
            }
        }
    }

    /**
     * Records a failed entry under "groupKey,bizBillId", so each business bill appears once per
     * key; does nothing unless the remove-all parameter is on.
     */
    private void putCalInTimeAllErr(FiFoBillInfo parentBillInfo, String errorMsg) {
        if (!calInTimeRemoveAllErr) {
            return;
        }
        // Skipped entries have no own message and reuse the message stored for their key, or "" if
        // none.
        if (StringUtils.isEmpty(errorMsg)) {
            Object[] errorBillInfo = errorMsgMap.get(parentBillInfo.getKey());
            errorMsg = errorBillInfo == null ? "" : (String) errorBillInfo[1];
        }
        Object[] errBillInfo = new Object[]{parentBillInfo.getBizBillId(), errorMsg, parentBillInfo.getBillNo(),
                parentBillInfo.getMaterialNum(), parentBillInfo.getCostAccountId(),
                parentBillInfo.getBillId(),parentBillInfo.getBillEntryId(),parentBillInfo.getMaterialId()};
        // Joining the group key and business bill id keeps entries of different bills apart.
        String domainKeyBillId = parentBillInfo.getKey() + "," + parentBillInfo.getBizBillId();
        domainKeyBillIdBillInfoMap.put(domainKeyBillId, errBillInfo);
    }

    /**
     * Applies a tail-difference adjustment staged by checkBalList to the layers; runs only when an
     * adjustment header and entry exist for this bill and entry.
     */
    private void calAdjBillEntry(FiFoBillInfo parentBillInfo, Map<Long, FiFoBalInfo> detailBalMap, String parentKey,
                                 FiFoBalInfo parentBalInfo){
        DynamicObject costAdjustbill = this.costAdjustMap.get(parentBillInfo.getBillId());
        DynamicObject costAdjustEntry = this.costAdjustEntryMap.get(parentBillInfo.getBillEntryId());

        if (costAdjustbill != null && costAdjustEntry != null) {
            // The summary layer's cost drops by the entry's total adjustment, in memory only.
            parentBalInfo.setCost(parentBalInfo.getCost()
                    .add(costAdjustEntry.getBigDecimal("adjustamt").negate()));
            for (DynamicObject detail : costAdjustEntry.getDynamicObjectCollection("subentryentity")) {
                // Zero-amount detail lines change nothing, so they are skipped.
                if(detail.getBigDecimal("sub_adjustamt").compareTo(BigDecimal.ZERO) == 0){
                    continue;
                }
                // detailBalMap was filled by checkBalList for this entry, mapping each adjustment
                // detail to the layer it corrects.
                FiFoBalInfo detailBalInfo = detailBalMap.get(detail.getLong("id"));
                // E.g. last layer qty 0, cost 0.05, adjustment 0.05: cost becomes 0 and the unit
                // cost becomes 0 through getPriceStr.
                detailBalInfo.setCost(detailBalInfo.getCost()
                        .add(detail.getBigDecimal("sub_adjustamt").negate()));
                detailBalInfo.setPrice(getPriceStr(detailBalInfo, parentBillInfo.getPricePrecision()));
                // The corrected layer is staged for the database update.
                updateBalMap.put(detailBalInfo.getBalId(), new Object[]{detailBalInfo.getQty(),
                        detailBalInfo.getCost(), detailBalInfo.getPrice()});
            }
            // 成本调整关联表写入
            rptHolder.addRptEntry4CostAdjust(parentKey, parentBillInfo, parentBalInfo,
                    detailBalMap, costAdjustbill, costAdjustEntry);
        }
    }


    /**
     * Audit adds the initial quantity as a new layer; other operations remove that layer again.
     */
    private void calculate4InitBill(String key, String[] onFields, FiFoBillInfo billInfo, List<FiFoBalInfo> balList) {
        boolean isDetail = isDetail(key);
        if ("1".equals(opType)) {
            addBalList(key, billInfo, onFields, balList, isDetail);
        } else {
            delBalList4InitBill(key, billInfo, onFields, balList, isDetail);
        }
    }

    /**
     * Removes the layer created by this initial entry; it must still match exactly in entry id,
     * cost and quantity.
     */
    private void delBalList4InitBill(String key, FiFoBillInfo billInfo, String[] onFields, List<FiFoBalInfo> balList, boolean isDetail) {
        long entryId = billInfo.getBillEntryId();
        BigDecimal cost = billInfo.getCost();
        BigDecimal qty = billInfo.getQty();

        int removeIndex = -1;
        // E.g. layer 10/100 from this entry: after an outbound of 4 it is 6/60, no longer matches,
        // and unaudit is refused.
        for (int i = 0; i < balList.size(); i++) {
            FiFoBalInfo balInfo = balList.get(i);
            if (balInfo.getBillEntryId() == entryId
                    && cost.compareTo(balInfo.getCost()) == 0
                    && qty.compareTo(balInfo.getQty()) == 0) {
                removeIndex = i;
                break;
            }
        }

        if (removeIndex != -1) {
            // Only detail layers exist in the table; summary layers live only in memory.
            if (isDetail) {
                long balId = balList.get(removeIndex).getBalId();
                deleteBalSet.add(balId);
            }
            // Removing from the shared list also hides the layer from later bills with the same
            // key.
            balList.remove(removeIndex);
        } else {
            // No matching layer means the initial stock has been partly consumed.
            throw new KDBizException(ResManager.loadKDString("初始化数据已出库，不允许反审核。", "FIFOCalculate_5",
                    "fi-cal-business", new Object[0]));
        }

    }

    // 按业务日期、审核日期、单号、分录序号从小到大排序
    private void sortBalList(List<FiFoBalInfo> balList) {
        // Orders layers by business date, audit date, bill number and entry sequence;
        // Collections.sort is stable, so equal layers keep their insertion order.
        Collections.sort(balList, new Comparator<FiFoBalInfo>() {
            @Override
            public int compare(FiFoBalInfo o1, FiFoBalInfo o2) {
                Date bizDate1 = o1.getBizDate();
                Date auditDate1 = o1.getAuditDate();
                String billNo1 = o1.getBillNo();
                int entrySeq1 = o1.getEntrySeq();

                Date bizDate2 = o2.getBizDate();
                Date auditDate2 = o2.getAuditDate();
                String billNo2 = o2.getBillNo();
                int entrySeq2 = o2.getEntrySeq();
                // Compared field by field; the first difference decides.
                if (bizDate1.compareTo(bizDate2) > 0) {
                    return 1;
                } else if (bizDate1.compareTo(bizDate2) < 0) {
                    return -1;
                } else {
                    if (auditDate1.compareTo(auditDate2) > 0) {
                        return 1;
                    } else if (auditDate1.compareTo(auditDate2) < 0) {
                        return -1;
                    } else {
                        if (billNo1.compareTo(billNo2) > 0) {
                            return 1;
                        } else if (billNo1.compareTo(billNo2) < 0) {
                            return -1;
                        } else {
                            if (entrySeq1 > entrySeq2) {
                                return 1;
                            } else if (entrySeq1 < entrySeq2) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Stages a tail-difference adjustment when the last layer of the list is left with quantity 0
     * but non-zero cost; the list must not be empty.
     */
    private void checkBalList(FiFoBillInfo billInfo, List<FiFoBalInfo> balList, Map<Long, FiFoBalInfo> detailBalMap) {
        // 取最后一条余额
        FiFoBalInfo lastBalInfo = balList.get(balList.size() - 1);
        // Only the newest layer is checked, since consumption empties earlier layers completely.
        BigDecimal balQty = lastBalInfo.getQty();
        BigDecimal balCost = lastBalInfo.getCost();

        BigDecimal newCost = null;
        // 处理库存等于0时金额不为0，生成成本调整单
        if (balQty.signum() == 0 && balCost.signum() != 0) {
            // The corrected cost for a zero-quantity layer is zero.
            newCost = BigDecimal.ZERO;
        }

        // 手工创建的成本调整单和初始核算单不生成尾差调整单
        if (!(("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName))
                && CostAdjustBilCreateTypeEnum.HAND.getValue().equals(billInfo.getCreateType())
                || "cal_initbill".equals(entityName))) {
            // 结存数量为0而金额不为0时，生成成本调整单
            if (newCost != null) {
                // Source bills are loaded once per instance, on the first adjustment needed.
                this.loadBill4CreateAdj(billIds, entityName);

                // adjustAmt = −(0 − balCost) = balCost; e.g. a leftover 0.03 gives an adjustment
                // of 0.03.
                BigDecimal adjustAmt = newCost.subtract(balCost).negate();

                // Header per source bill, entry per source bill entry; both are reused by later
                // rows of the same bill or entry.
                DynamicObject costAdjustInfo = this.costAdjustMap.get(billInfo.getBillId());
                DynamicObject costAdjustEntry = this.costAdjustEntryMap.get(billInfo.getBillEntryId());

                // The source bill and entry supply currency, dimensions and references for the new
                // adjustment.
                DynamicObject loadBill = this.loadBillMap.get(billInfo.getBillId());
                DynamicObject loadEntry = this.loadEntryMap.get(billInfo.getBillEntryId());
                // 已有单据头时复用，否则新建
                if (costAdjustInfo != null) {

                    // Same bill, new entry: a new entry line is added to the existing header.
                    if (costAdjustEntry == null) {
                        costAdjustEntry = createCostAdjustEntry(loadBill, loadEntry, costAdjustInfo);
                        costAdjustEntryMap.put(billInfo.getBillEntryId(), costAdjustEntry);
                    }
                } else {
                    // First adjustment for this bill: header and entry are created together.
                    costAdjustInfo = createCostAdjustHead(loadBill);
                    costAdjustEntry = createCostAdjustEntry(loadBill, loadEntry, costAdjustInfo);

                    costAdjustMap.put(billInfo.getBillId(), costAdjustInfo);
                    costAdjustEntryMap.put(billInfo.getBillEntryId(), costAdjustEntry);
                }

                // The detail carries the amount, and its id is linked to the layer for
                // calAdjBillEntry.
                DynamicObject detail = createCostAdjustDetail(costAdjustEntry, billInfo, adjustAmt);
                detailBalMap.put(detail.getLong("id"), lastBalInfo);
            }
        }
    }

    /**
     * Builds an unsaved adjustment header with a generated id and number, status "B", actual-cost
     * difference and the tail-adjustment creation type.
     */
    private DynamicObject createCostAdjustHead(DynamicObject loadBill) {
        // Created as the sub-entity type that writeCostAdjust reloads and audits.
        DynamicObject costAdjustInfo = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");

        costAdjustInfo.set("cstype", "bd_customer");
        // 单据本位币
        if ("cal_costrecord".equals(entityName)) {
            // Cost records hold their currency in localcurrency; other bills in currency.
            costAdjustInfo.set("currency", loadBill.get("localcurrency_id"));
        } else {
            costAdjustInfo.set("currency", loadBill.get("currency_id"));
        }
        // 预先生成id
        costAdjustInfo.set("id", DB.genLongId("t_cal_costadjustbill"));
        // Biz type and bill status are both set to "B".
        costAdjustInfo.set("biztype", "B");
        costAdjustInfo.set("billstatus", "B");
        costAdjustInfo.set("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
        // Marks the bill as auto-created, unlike the HAND type that checkBalList skips.
        costAdjustInfo.set("createtype", CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getValue());
        costAdjustInfo.set("costaccount", loadBill.getLong("costaccount_id"));
        costAdjustInfo.set("calorg", calOrgId);
        // Bill type fetched once in the constructor.
        costAdjustInfo.set("billtype", costAdjustOutBillType);

        // Creation and audit time are the same moment, with the current user as creator and
        // auditor.
        Date date = TimeServiceHelper.now();
        costAdjustInfo.set("createtime", date);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        costAdjustInfo.set("creator_id",userId);
        costAdjustInfo.set("auditdate", date);
        costAdjustInfo.set("auditor_id", userId);

        // The number is generated for the calculation org.
        String number = BillNoHelper.getBillNo("cal_costadjust_subentity", costAdjustInfo, calOrgId.toString());
        costAdjustInfo.set("billno", number);

        // Initial bills take period and dates from the start period; others copy admin org and
        // dates from the source bill.
        if ("cal_initbill".equals(entityName)) {
            costAdjustInfo.set("period", curPeriodId);
            costAdjustInfo.set("bizdate", periodBeginDate);
            costAdjustInfo.set("bookdate", periodBeginDate);
        } else {
            costAdjustInfo.set("adminorg_id", loadBill.getLong("adminorg_id"));
            costAdjustInfo.set("bizdate", loadBill.getDate("bizdate"));
            costAdjustInfo.set("bookdate", loadBill.getDate("bookdate"));
        }

        return costAdjustInfo;
    }

    /**
     * 创建成本调整单分录
     *
     * @param loadInfo
     * @param loadEntry
     * @param costAdjustInfo
     * @return
     */
    private DynamicObject createCostAdjustEntry(DynamicObject loadInfo, DynamicObject loadEntry, DynamicObject costAdjustInfo) {
        // Adds an entry to the header and copies material, stock, owner and tracking fields from
        // the source entry; extension fields are copied by CommonSettingHelper.setExFieldValue.
        DynamicObject costAdjustEntry = costAdjustInfo.getDynamicObjectCollection("entryentity").addNew();
        MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        // The id is set now so costAdjustEntryMap and the reload can use it.
        long id = DB.genLongId("t_cal_costadjustbillentry");
        costAdjustEntry.set("id", id);
        if ("cal_costrecord".equals(entityName)) {
            // Cost records hold the storage org on the header; other bills on the entry.
            costAdjustEntry.set("storageorgunit", loadInfo.get("storageorgunit_id"));
        } else {
            costAdjustEntry.set("storageorgunit", loadEntry.get("storageorgunit_id"));
        }
        costAdjustEntry.set("material", loadEntry.get("material_id"));
        costAdjustEntry.set("lot", loadEntry.get("lot"));
        costAdjustEntry.set("warehouse", loadEntry.get("warehouse_id"));
        costAdjustEntry.set("location", loadEntry.get("location_id"));
        costAdjustEntry.set("ownertype", "bos_org");
        costAdjustEntry.set("owner", loadEntry.get("owner_id"));
        costAdjustEntry.set("ecostcenter", loadEntry.get("ecostcenter_id"));
        costAdjustEntry.set("assist", loadEntry.get("assist_id"));
        // References back to the source bill: type, number, sequence, id and entry id.
        costAdjustEntry.set("invbilltype", loadInfo.get("billtype_id"));
        costAdjustEntry.set("invbillnum", loadInfo.getString("billno"));
        costAdjustEntry.set("inventryseq", loadEntry.get("seq"));
        costAdjustEntry.set("invbillid", loadInfo.get("id"));
        String entityObject = "";
        // Cost records are referenced through their sub-entity; all other bills through the
        // adjustment sub-entity.
        if (entityName.equals("cal_costrecord")) {
            entityObject = "cal_costrecord_subentity";
        } else {
            entityObject = "cal_costadjust_subentity";
        }
        costAdjustEntry.set("invbizentityobject", entityObject);
        costAdjustEntry.set("invbillentryid", loadEntry.get("id"));
        costAdjustEntry.set("baseunit", loadEntry.get("baseunit_id"));
        costAdjustEntry.set("project", loadEntry.get("project_id"));
        costAdjustEntry.set("invtype", loadEntry.get("invtype_id"));
        costAdjustEntry.set("invstatus", loadEntry.get("invstatus_id"));
        costAdjustEntry.set("mversion", loadEntry.get("mversion_id"));
        costAdjustEntry.set("tracknumber", loadEntry.get("tracknumber"));
        costAdjustEntry.set("configuredcode", loadEntry.get("configuredcode"));
        costAdjustEntry.set("noupdatecalfields", loadEntry.get("noupdatecalfields"));
        costAdjustEntry.set("stocktype", loadEntry.get("stocktype"));
        // Copies extension fields that the adjustment and source entities share.
        CommonSettingHelper.setExFieldValue(costAdjustEntityType, billEntityType, costAdjustEntry, loadEntry);
        return costAdjustEntry;
    }

    /**
     * 创建成本调整单分录明细行
     *
     * @param costAdjustEntry
     * @param billInfo
     * @param balCost
     * @return
     */
    private DynamicObject createCostAdjustDetail(DynamicObject costAdjustEntry, FiFoBillInfo billInfo, BigDecimal balCost) {
        // Adds a detail line for one cost element and raises the entry's adjustamt by the amount
        // passed as balCost.
        DynamicObject detailInfo = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
        // A pre-generated id lets checkBalList map this detail to its layer before saving.
        long id = DB.genLongId("t_cal_costadjust_detail");
        detailInfo.set("id", id);
        detailInfo.set("sub_material", billInfo.getMaterialId());
        detailInfo.set("costelement", billInfo.getCostElementId());
        detailInfo.set("costsubelement", billInfo.getCostSubElementId());
        detailInfo.set("sub_currency", billInfo.getCurrencyId());
        detailInfo.set("sub_adjustamt", balCost);
        // The entry total is kept as the running sum of its detail amounts.
        costAdjustEntry.set("adjustamt", costAdjustEntry.getBigDecimal("adjustamt").add(balCost));
        return detailInfo;
    }

    /**
     * 成本调整单按关联的成本计算单分录（或其源分录），将对应的余额表信息移至第一条位置
     *
     * @param costRecordEntryId
     * @param balList
     * @return
     */
    private List<FiFoBalInfo> createSortList4CostAdjust(long costRecordEntryId, List<FiFoBalInfo> balList) {
        // Returns a copy of the list with the first layer of the linked cost record entry (or its
        // ancestor) moved to the front; the other layers keep their order.
        List<FiFoBalInfo> copyBalList = new ArrayList<>(balList.size());
        for (FiFoBalInfo info : balList) {
            copyBalList.add(info);
        }
        int j = -1;
        for (int i = 0; i < copyBalList.size(); i++) {
            // The ancestor is looked up for each layer, and the result is the same every time.
            Long ancestorEntryId = costRecordChildMap.get(costRecordEntryId);
            if (costRecordEntryId == copyBalList.get(i).getBillEntryId() || (ancestorEntryId != null && ancestorEntryId == copyBalList.get(i).getBillEntryId())) {
                j = i;
                break;
            }
        }
        // E.g. [A,B,C,D] with a match at index 2 becomes [C,A,B,D]; no match or a match at index 0
        // leaves the order unchanged.
        if (j != -1 && j != 0) {
            FiFoBalInfo info = copyBalList.get(j);
            FiFoBalInfo lastInfo = copyBalList.get(0);

            // Each of the first j layers moves down one place.
            for (int i = 1; i <= j; i++) {
                FiFoBalInfo preInfo = copyBalList.get(i);
                copyBalList.set(i, lastInfo);
                lastInfo = preInfo;
            }
            copyBalList.set(0, info);
        }
        return copyBalList;

    }

    /**
     * 按余额的金额和数量计算单位成本
     *
     * @param balInfo
     * @param pricePrecision 单位成本精度
     * @return
     */
    private BigDecimal getPriceStr(FiFoBalInfo balInfo, int pricePrecision) {
        // Unit cost is zero for a null or zero cost or a zero quantity; otherwise cost/qty rounded
        // half-up, e.g. 100/3 at 10 places is 33.3333333333.
        if (balInfo.getCost() == null || balInfo.getCost().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
        }
        if (balInfo.getQty().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
        }
        BigDecimal price = balInfo.getCost().divide(balInfo.getQty(), pricePrecision, BigDecimal.ROUND_HALF_UP);
        return price;
    }

    /**
     * 成本调整单更新余额表：余额为空时新增，否则按先进先出冲减
     *
     * @param key
     * @param onFields
     * @param billInfo
     * @param balList
     */
    private void calculate4CostAdjust(String key, String[] onFields, FiFoBillInfo billInfo, List<FiFoBalInfo> balList) {
        // Adjustments add a layer when there are none, otherwise they merge into the oldest layer
        // of the list.
        boolean isDetail = isDetail(key);
        if (balList.isEmpty()) {
            addBalList(key, billInfo, onFields, balList, isDetail);
        } else {
            // Adjustments select a quantity of 0, so mergeBalList puts the whole amount on the
            // first layer that stays non-negative.
            mergeBalList(billInfo, balList, isDetail);
        }
    }

    /**
     * Classifies a detail row by queue type and the sign of qty × opType: inbound gains and
     * reversed outbounds add a layer; outbound issues and reversed inbounds consume layers; a zero
     * product changes nothing.
     */
    private void calculate4CostRecordDetail(String key, String[] onFields, FiFoBillInfo billInfo, List<FiFoBalInfo> balList) {
        String queueType = billInfo.getQueueType();
        BigDecimal opType = billInfo.getOpType();
        BigDecimal qty = billInfo.getQty();

        // E.g. queue "1", qty 5: audit gives 5 (consume); the reversal gives −5 and adds back a
        // layer of 5 rather than restoring the old layers.
        if (("0".equals(queueType) && qty.multiply(opType).signum() > 0)
                || ("1".equals(queueType) && qty.multiply(opType).signum() < 0)) {
            // 入库时余额表直接新增
            addBalList(key, billInfo, onFields, balList, true);
        } else if (("0".equals(queueType) && qty.multiply(opType).signum() < 0)
                || ("1".equals(queueType) && qty.multiply(opType).signum() > 0)) {
            // 出库时根据先进先出规则对余额表进行更新
            // 余额表为空时，直接构造负库存余额表信息
            if (balList.isEmpty()) {
                // No layers: the outbound creates a negative layer.
                addBalList(key, billInfo, onFields, balList, true);
            } else {
                // A reversed receipt first takes its quantity from its own layer.
                if ("0".equals(queueType) && qty.multiply(opType).signum() < 0) {
                    // 入库冲回时，先冲减本单对应的余额
                    List<FiFoBalInfo> copyBalList = createSortList4InBill(billInfo, balList);
                    // isDetail true stages the balance table writes.
                    mergeBalList(billInfo, copyBalList, true);
                } else {
                    mergeBalList(billInfo, balList, true);
                }
            }
        }

    }

    /**
     * Same classification as calculate4CostRecordDetail for the summary row; isDetail false and no
     * field list, so only the in-memory summary list changes.
     */
    private void calculate4CostRecord(String key, FiFoBillInfo billInfo, List<FiFoBalInfo> balList) {
        String queueType = billInfo.getQueueType();
        BigDecimal opType = billInfo.getOpType();
        BigDecimal qty = billInfo.getQty();

        // Summary rows use the same direction rules as detail rows.
        if (("0".equals(queueType) && qty.multiply(opType).signum() > 0)
                || ("1".equals(queueType) && qty.multiply(opType).signum() < 0)) {
            // 入库时余额表直接新增
            addBalList(key, billInfo, null, balList, false);
        } else if (("0".equals(queueType) && qty.multiply(opType).signum() < 0)
                || ("1".equals(queueType) && qty.multiply(opType).signum() > 0)) {
            // 出库时根据先进先出规则对余额表进行更新
            // 余额表为空时，直接构造负库存余额表信息
            if (balList.isEmpty()) {
                // A negative summary layer is created when the list is empty.
                addBalList(key, billInfo, null, balList, false);
            } else {
                if ("0".equals(queueType) && qty.multiply(opType).signum() < 0) {
                    // 入库冲回时，先冲减本单对应的余额
                    List<FiFoBalInfo> copyBalList = createSortList4InBill(billInfo, balList);
                    // A reversed receipt first takes its quantity from its own layer.
                    mergeBalList(billInfo, copyBalList, false);
                } else {
                    mergeBalList(billInfo, balList, false);
                }
            }
        }

    }

    /**
     * Like createSortList4CostAdjust but matches only this bill's own entry id; returns a
     * reordered copy.
     */
    private List<FiFoBalInfo> createSortList4InBill(FiFoBillInfo billInfo, List<FiFoBalInfo> balList) {
        List<FiFoBalInfo> copyBalList = new ArrayList<>(balList.size());
        for (FiFoBalInfo info : balList) {
            copyBalList.add(info);
        }
        int j = -1;
        for (int i = 0; i < copyBalList.size(); i++) {
            long entryId = billInfo.getBillEntryId();
            // Matching by bill entry id finds the layer the receipt created.
            if (entryId == copyBalList.get(i).getBillEntryId()) {
                j = i;
                break;
            }
        }
        // E.g. [A,B,C] with a match at index 1 becomes [B,A,C].
        if (j != -1 && j != 0) {
            FiFoBalInfo info = copyBalList.get(j);
            FiFoBalInfo lastInfo = copyBalList.get(0);

            for (int i = 1; i <= j; i++) {
                FiFoBalInfo preInfo = copyBalList.get(i);
                copyBalList.set(i, lastInfo);
                lastInfo = preInfo;
            }
            copyBalList.set(0, info);
        }
        return copyBalList;

    }

    /**
     * 校验单位成本，同步核算时返回错误信息，否则抛出异常
     *
     * @param billInfo
     */
    private String checkBillInfo(FiFoBillInfo billInfo) {
        // 非审核操作不校验
        if("0".equals(this.opType)){
            // Only the audit operation is checked.
            return "";
        }
        // Zero-cost business types with zero cost pass; the caller checks with isEmpty, so null
        // and "" both mean no error.
        if (zeroInOutBizTypeIds.contains(billInfo.getBiztypeId()) && billInfo.getCost().compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        String queueType = billInfo.getQueueType();
        BigDecimal unitActualCost = billInfo.getPrice();

        // Non-positive unit costs are errors unless the price came from group relation.
        if ((unitActualCost.compareTo(BigDecimal.ZERO) == 0 || unitActualCost.signum() < 0)
                && !billInfo.getPriceTypes().contains(GROUP_PRICE)) {
            StringBuilder msg = new StringBuilder();
            // Inbound lines pass when they are gifts or allowed zero cost.
            if ("0".equals(queueType) && !billInfo.isPresent() && !billInfo.isIgnoreZeroCost()) {
                msg.append(ResManager.loadKDString("非赠品行入库单单位成本小于等于0，请确认。建议通过单据录入单价金额或者通过核算配置-成本取价配置单据同步取价，或者采用非即时核算算法：%3$s物料【%1$s（%2$s）】",
                        "FIFOCalculate_14", "fi-cal-business", new Object[0]));
            } else if ("1".equals(queueType) && !billInfo.isIgnoreZeroCost()) {
                // Outbound lines pass only when zero cost was allowed.
                msg.append(ResManager.loadKDString("单位成本小于等于0，单价异常，核算中止，请核查出库核算报告及单据，确保核算单据数量金额正确：%3$s物料【%1$s（%2$s）】",
                        "FIFOCalculate_15", "fi-cal-business", new Object[0]));
            }
            // 允许零成本的出库，库存事务零成本的回写单据指定，否则回写计算成本
            if ("1".equals(billInfo.getQueueType()) && billInfo.isIgnoreZeroCost()) {
                // Allowed zero-cost outbounds have their price source written right away, outside
                // the staged writes.
                List<Object[]> sqlParams = new ArrayList<>(16);
                Long billEntryId = billInfo.getBillEntryId();
                // Inventory-scheme zero cost counts as document-specified; other cases as
                // calculated cost.
                if (billInfo.isInvTxZeroCost()) {
                    sqlParams.add(new Object[]{CostPriceSourceTypeEnum.getValueStrBySourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()),
                            CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated(), billEntryId});
                    billInfo.setCostpricesource(CostPriceSourceTypeEnum.getValueStrBySourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
                } else {
                    sqlParams.add(new Object[]{CostPriceSourceTypeEnum.getValueStrBySourceValue(CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue()),
                            CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getDesignated(), billEntryId});
                    billInfo.setCostpricesource(CostPriceSourceTypeEnum.getValueStrBySourceValue(CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue()));
                }
                if (sqlParams.size() > 0) {
                    // The update SQL comes from CostPriceSourceTypeEnum.
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), CostPriceSourceTypeEnum.getCostpriceSourceSql(), sqlParams);
                }
            }

            // Placeholders: %1$s material number, %2$s material name, %3$s the account label,
            // empty when no name is known.
            if (msg.length() > 0) {
                String costAcctName = getCostAcctIdNameMap().get(billInfo.getCostAccountId());
                String costAcctNameMsg = "";
                if (StringUtils.isNotEmpty(costAcctName)) {
                    costAcctNameMsg = ResManager.loadKDString("成本账簿【%1$s】", "CalMoveAddAverageNewProcess_3",
                            "fi-cal-business", new Object[0]);
                    costAcctNameMsg = String.format(costAcctNameMsg, costAcctName);
                }
                String format = String.format(msg.toString(), billInfo.getMaterialNum(), billInfo.getMaterialName(), costAcctNameMsg);
                // Sync mode returns the message; otherwise the exception stops the whole
                // calculation before writeToDB.
                if(isSync)
                {
                    return format;
                }
                else
                {
                    throw new KDBizException(format);
                }
            }
        }
        // Empty means the entry passed.
        return "";
    }

    /**
     * 新增先进先出余额表记录
     *
     * @param key
     * @param billInfo
     * @param onFields
     * @param balId
     */
    private void insertBalSet(String key, FiFoBillInfo billInfo, String[] onFields, long balId) {
        // Builds a new balance row for a detail layer using the id already used in memory, so
        // later updates to that layer target the same row.
        DynamicObject balInfo = BusinessDataServiceHelper.newDynamicObject("cal_balance_fifo");
        // The key is material followed by the field values, so field i is at keys[i + 1].
        String[] keys = key.split(",");
        BigDecimal opType = billInfo.getOpType();
        BigDecimal sign = BigDecimal.ONE;
        String queueType = billInfo.getQueueType();

        // Outbound-queue rows store negated quantity and cost, as in createBalInfo.
        if ("1".equals(queueType)) {
            sign = new BigDecimal("-1");
        }
        balInfo.set("id", balId);

        balInfo.set("costaccount", costAccountId);
        balInfo.set("calorg", calOrgId);
        balInfo.set("currency", billInfo.getCurrencyId());
        balInfo.set("baseunit", billInfo.getBaseUnitId());
        balInfo.set("material", billInfo.getMaterialId());

        balInfo.set("auditdate", billInfo.getAuditDate());
        balInfo.set("billno", billInfo.getBillNo());
        balInfo.set("billentryid", billInfo.getBillEntryId());
        balInfo.set("bizdate", billInfo.getBizDate());
        // E.g. queue "1", qty 5, reversal opType −1: 5 × −1 × −1 = 5.
        balInfo.set("endqty", billInfo.getQty().multiply(opType).multiply(sign));
        balInfo.set("endcost", billInfo.getCost().multiply(opType).multiply(sign));
        balInfo.set("endunitcost", billInfo.getPrice());

        balInfo.set("entryseq", billInfo.getEntrySeq());
        // The report id is looked up with the key minus its element fields; cacheRpt must have
        // created that report first.
        String rptKey = getRptKey(key);
        balInfo.set("calrptid", rptHolder.getRptMap().get(rptKey).get("id"));
        int i = 0;

        // Writes each key field, element fields included, as stored in the key.
        for (String field : onFields) {
            balInfo.set(field, keys[i + 1]);
            i++;
        }
        insertBalSet.add(balInfo);
    }

    /**
     * 入库取价
     *
     * @param list       入库单的细表信息
     * @param detailKeyMap
     * @param balMap
     */
    private void inBillFetchPrice(List<FiFoBillInfo> list, Map<Long, String> detailKeyMap, Map<Long, List<FiFoBalInfo>> balMap) {
        // Inbound pricing: group relation, then zero cost or gift, then sync strategy, then bill
        // price, then real-time FIFO cost; each source runs only when the earlier ones set no tag.
        FiFoBillInfo parentBillInfo = list.get(list.size() - 1);
        // 取价顺序：成组关系、库存事务零成本、同步取价策略、单据成本、即时成本
        fetchPrice(list, detailKeyMap, balMap, GROUP_PRICE);

        // Group price found means no zero-cost pricing.
        if (!hasPrice(list, GROUP_PRICE)) {
            // 库存事务零成本
            fetchPrice(list, detailKeyMap, balMap, INVENTORY_TRANSACTION_ZEROCOST);
        }

        // The strategy price runs when neither group nor zero cost was found.
        if (!hasPrice(list, GROUP_PRICE, INVENTORY_TRANSACTION_ZEROCOST)) {
            // 同步取价策略
            fetchPrice(list, detailKeyMap, balMap, STRATEGY_SYNC_PRICE);
        }
        // Bill price runs unless zero cost applied; fetchPrice skips rows already priced by group
        // or strategy.
        if (!hasPrice(list, INVENTORY_TRANSACTION_ZEROCOST)) {
            //单据成本
            fetchPrice(list, detailKeyMap, balMap, BILL_PRICE);
        }

        // Boolean read from the map filled in the constructor.
        boolean purZeroPrice = calOrgPurZeroCostMap.get(calOrgId);
        // Purchase, outsourced receipt and outsourced-purchase receipts take real-time cost only
        // when the org parameter allows it.
        boolean isPur = "im_purinbill".equals(parentBillInfo.getBizEntityObject()) ||
                "im_mdc_ominbill".equals(parentBillInfo.getBizEntityObject()) ||
                "im_ospurinbill".equals(parentBillInfo.getBizEntityObject());
        //前面都取不到价时取即时成本，采购类入库按参数决定
        if (!hasPrice(list, GROUP_PRICE, STRATEGY_SYNC_PRICE, BILL_PRICE) &&
                !parentBillInfo.isIgnoreZeroCost() &&
                (!isPur || isPur && purZeroPrice)) {
            // Real-time cost from the layers, used when no other source priced the entry.
            fetchPrice(list, detailKeyMap, balMap, FIFO_PRICE);
        }
    }

    /**
     * Outbound pricing in the same order as inbound; real-time cost runs whenever no earlier
     * source gave a price, without the gift or purchase conditions.
     */
    private void outBillFetchPrice(List<FiFoBillInfo> list, Map<Long, String> detailKeyMap, Map<Long, List<FiFoBalInfo>> balMap) {
        // 取价顺序：成组关系、库存事务零成本、同步取价策略、单据成本、即时成本
        fetchPrice(list, detailKeyMap, balMap, GROUP_PRICE);

        // Group price found means no zero-cost pricing.
        if (!hasPrice(list, GROUP_PRICE)) {
            // 库存事务零成本
            fetchPrice(list, detailKeyMap, balMap, INVENTORY_TRANSACTION_ZEROCOST);
        }

        // Strategy price runs when no group or zero-cost tag exists.
        if (!hasPrice(list, GROUP_PRICE, INVENTORY_TRANSACTION_ZEROCOST)) {
            // 同步取价策略
            fetchPrice(list, detailKeyMap, balMap, STRATEGY_SYNC_PRICE);
        }
        // Bill price is still tried after group or strategy prices, but fetchPrice skips rows
        // already priced.
        if (!hasPrice(list, INVENTORY_TRANSACTION_ZEROCOST)) {
            //单据成本
            fetchPrice(list, detailKeyMap, balMap, BILL_PRICE);
        }

        //即时成本
        if (!hasPrice(list, GROUP_PRICE, STRATEGY_SYNC_PRICE, BILL_PRICE, INVENTORY_TRANSACTION_ZEROCOST)) {
            // Zero-cost tags also block real-time cost for outbounds.
            fetchPrice(list, detailKeyMap, balMap, FIFO_PRICE);
        }

    }

    /**
     * 取指定类型的价格，并记录取价成功的取价来源
     * @param list
     * @param detailKeyMap
     * @param balMap
     * @param priceType    成组关系、库存事务零成本、同步取价策略、单据成本、即时成本
     */
    private void fetchPrice(List<FiFoBillInfo> list, Map<Long, String> detailKeyMap, Map<Long, List<FiFoBalInfo>> balMap, String priceType) {
        // Prices every detail row with one source; a row takes the result only when the source
        // added its tag, and the sources used are recorded once per entry.
        StringBuilder costPriceSourceSb = new StringBuilder();
        Set<String> costPriceSourceSet = new HashSet<>(16);
        String costPriceSourceStr = null;
        // All rows of the list share one bill entry id, so the last value is the entry to update.
        long entryId = 0;
        FiFoBillInfo parentBillInfo = list.get(list.size() - 1);

        for (FiFoBillInfo billInfo : list) {
            String key = detailKeyMap.get(billInfo.getDetailId());
            entryId = billInfo.getBillEntryId();
            List<FiFoBalInfo> balList = balMap.get(billInfo.getDetailId());

            // 只对成本要素明细行取价
            if (isDetail(key)) {
                // Default zero cost, used by the zero-cost source.
                BigDecimal[] costs = {BigDecimal.ZERO, BigDecimal.ZERO};
                if (GROUP_PRICE.equals(priceType)) {
                    // Group relation by element or by cost category.
                    costs = fetchGroupPrice(billInfo);
                } else if (INVENTORY_TRANSACTION_ZEROCOST.equals(priceType)) {
                    FiFoBillInfo parentBill = list.get(list.size() - 1);
                    // Zero-cost inventory schemes and inbound gifts get zero cost and allow it.
                    if (billInfo.isInvTxZeroCost() || (parentBill.isPresent() && "0".equals(parentBill.getQueueType()))) {
                        parentBill.setIgnoreZeroCost(Boolean.TRUE);
                        costs[0] = BigDecimal.ZERO;
                        costs[1] = BigDecimal.ZERO;
                        billInfo.addPriceType(INVENTORY_TRANSACTION_ZEROCOST);
                        // Gift wins the display name when both apply.
                        if (parentBill.isPresent() && "0".equals(parentBill.getQueueType())) {
                            billInfo.addPriceTypeName(presentPriceName);
                        } else if (billInfo.isInvTxZeroCost()) {
                            billInfo.addPriceTypeName(zeroCostPriceName);
                        }
                    }
                } else if (STRATEGY_SYNC_PRICE.equals(priceType)) {
                    // May return null when the bill may not use strategy pricing; it then adds no
                    // tag and costs is not read.
                    costs = fetchSyncPrice(billInfo);
                } else if (BILL_PRICE.equals(priceType)) {
                    // Rows already priced by group, strategy or zero cost keep that price.
                    if (billInfo.getPriceTypes().contains(GROUP_PRICE) || billInfo.getPriceTypes().contains(STRATEGY_SYNC_PRICE)
                            || billInfo.getPriceTypes().contains(INVENTORY_TRANSACTION_ZEROCOST)) {
                        continue;
                    }

                    costs = fetchBillPrice(billInfo);
                } else if (FIFO_PRICE.equals(priceType)) {
                    costs = this.fetchFIFOPrice(billInfo, balList);
                }

                // Only a source that added its tag overwrites cost and price.
                if (billInfo.getPriceTypes().contains(priceType)) {
                    billInfo.setCost(costs[0]);
                    billInfo.setPrice(costs[1]);

                    if (GROUP_PRICE.equals(priceType)) {
                        // Bill types that may not use a strategy record no group source.
                        String costpricesource = billInfo.getCostpricesource();
                        // 不允许设置取价策略的单据不记录取价来源
                        costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
                        String bizEntityObject = billInfo.getBizEntityObject();
                        if (!CostPriceSourceTypeHelper.checkDisassemAdjustCostprice(bizEntityObject, costpricesource)) {
                            costPriceSourceSet.add(CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue());
                        }
                    } else if (STRATEGY_SYNC_PRICE.equals(priceType)) {
                        String bizEntityObject = billInfo.getBizEntityObject();
                        String costpricesource = billInfo.getCostpricesource();
                        costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
                        if (!CostPriceSourceTypeHelper.checkDisassemAdjustCostprice(bizEntityObject, costpricesource)) {
                            costPriceSourceSet.add(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                        }
                    } else if (BILL_PRICE.equals(priceType) || INVENTORY_TRANSACTION_ZEROCOST.equals(priceType)) {
                        // Bill price and zero cost are both recorded as document-specified.
                        costPriceSourceSet.add(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());
                    } else if (FIFO_PRICE.equals(priceType)) {
                        // Real-time cost is recorded as calculated cost.
                        costPriceSourceSet.add(CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue());
                    }
                }
            }
        }

        // A HashSet does not keep order; the codes are joined with commas.
        if (!costPriceSourceSet.isEmpty()) {
            for (String costPriceSource : costPriceSourceSet) {
                costPriceSourceSb.append(costPriceSource).append(",");
            }
        }
        if (costPriceSourceSb.length() > 0) {
            // Drops the trailing comma, e.g. "A,B," becomes "A,B".
            costPriceSourceStr = costPriceSourceSb.substring(0, costPriceSourceSb.length() - 1);

            String designated = "0";
            // The designated flag follows the last source in the string, defaulting to "0".
            String costPriceSource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costPriceSourceStr);
            CostPriceSourceTypeEnum costPriceSourceTypeEnum = CostPriceSourceTypeEnum.getEnumByValue(costPriceSource);
            if (null != costPriceSourceTypeEnum) {
                designated = costPriceSourceTypeEnum.getDesignated();
            }
            // Converted to the stored form; empty means nothing to record.
            String costPriceSourceStrs = CostPriceSourceTypeEnum.getCostPriceSourceValue(costPriceSourceStr);
            if (StringUtils.isNotEmpty(costPriceSourceStrs)) {
                String costpricesource = parentBillInfo.getCostpricesource();
                // Some audit types keep the existing source, and then nothing is recorded.
                boolean isUpdateFromExpCalcute = CostPriceSourceTypeHelper.isUpdateFromExpCalcute(auditType, costpricesource);
                if (!isUpdateFromExpCalcute) {
                    // Staged for writeCostRecord; the summary row's source is updated as well.
                    this.updateCostPricesParams.add(new Object[]{costPriceSourceStrs, designated, entryId});
                    // 更新汇总行的取价来源
                    parentBillInfo.setCostpricesource(costPriceSourceStr);
                }
            }
        }
    }

    /**
     * Returns {cost, unit cost} from group relation, or {null, null}; by element it reads one key,
     * otherwise it replaces whichever of the five cost categories have group values.
     */
    private BigDecimal[] fetchGroupPrice(FiFoBillInfo billInfo) {
        // 成组关系取价
        BigDecimal billQty = billInfo.getQty();
        long calEntryId = billInfo.getCalEntryId();
        long eid = billInfo.getBillEntryId();
        long costaccount = billInfo.getCostAccountId();
        long costSubElement = billInfo.getCostSubElementId();
        int pricePrecision = billInfo.getPricePrecision();
        BigDecimal queueSign = billInfo.getSignnum();
        // Same sign rule as handleDetailDataSet: sign(qty) × signnum.
        BigDecimal sign = new BigDecimal(billQty.signum()).multiply(queueSign);

        BigDecimal actualCost = null;
        BigDecimal unitCost = null;
        if (isCalByCostElement) {
            // By element: a missing key leaves actualCost null and no tag is added.
            actualCost = billGroupMap.get(costaccount + "|" + calEntryId + "|" + costSubElement);
        } else {
            // 未按成本要素核算时，按各成本项取成组成本
            String costAccountKey = costaccount + "|" + calEntryId;
            // Categories without a group value keep the row's own amount in the total.
            BigDecimal materialCost = billInfo.getMaterialCost();
            BigDecimal fee = billInfo.getFee();
            BigDecimal processCost = billInfo.getProcessCost();
            BigDecimal manufactureCost = billInfo.getManufactureCost();
            BigDecimal resource = billInfo.getResource();
            boolean isGroup = false;
            BigDecimal gmaterialCost = billGroupMap.get(costAccountKey + "|" + "materialcost");
            if (gmaterialCost != null) {
                materialCost = gmaterialCost;
                isGroup = true;

                // E.g. gmaterialCost 100, signnum 1, qty 4 gives 25.0000000000; the written amount
                // is ±100 by sign and unit sign.
                BigDecimal unitMaterialCost = gmaterialCost.multiply(queueSign).divide(billQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                BigDecimal priceSignum = new BigDecimal(unitMaterialCost.signum());
                this.materialCostMap.put(eid, new BigDecimal[]{gmaterialCost.abs().multiply(sign).multiply(priceSignum),unitMaterialCost});
            }
            // Fee follows the same steps as material cost.
            BigDecimal gfee = billGroupMap.get(costAccountKey + "|" + "fee");
            if (gfee != null) {
                fee = gfee;
                isGroup = true;

                BigDecimal unitFee = gfee.multiply(queueSign).divide(billQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                BigDecimal priceSignum = new BigDecimal(unitFee.signum());
                this.feeMap.put(eid, new BigDecimal[]{gfee.abs().multiply(sign).multiply(priceSignum),unitFee});
            }
            // Processing cost follows the same steps.
            BigDecimal gprocessCost = billGroupMap.get(costAccountKey + "|" + "processcost");
            if (gprocessCost != null) {
                processCost = gprocessCost;
                isGroup = true;

                BigDecimal unitProcessCost = gprocessCost.multiply(queueSign).divide(billQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                BigDecimal priceSignum = new BigDecimal(unitProcessCost.signum());
                this.processCostMap.put(eid, new BigDecimal[]{gprocessCost.abs().multiply(sign).multiply(priceSignum),unitProcessCost});
            }
            // Manufacturing cost follows the same steps.
            BigDecimal gmanufactureCost = billGroupMap.get(costAccountKey + "|" + "manufacturecost");
            if (gmanufactureCost != null) {
                manufactureCost = gmanufactureCost;
                isGroup = true;

                BigDecimal unitManufactureCost = gmanufactureCost.multiply(queueSign).divide(billQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                BigDecimal priceSignum = new BigDecimal(unitManufactureCost.signum());
                this.manufactureCostMap.put(eid, new BigDecimal[]{gmanufactureCost.abs().multiply(sign).multiply(priceSignum),unitManufactureCost});
            }
            // Resource cost follows the same steps.
            BigDecimal gresource = billGroupMap.get(costAccountKey + "|" + "resource");
            if (gresource != null) {
                resource = gresource;
                isGroup = true;

                BigDecimal unitResource = gresource.multiply(queueSign).divide(billQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                BigDecimal priceSignum = new BigDecimal(unitResource.signum());
                this.resourceMap.put(eid, new BigDecimal[]{gresource.abs().multiply(sign).multiply(priceSignum),unitResource});
            }
            // 任一成本项取到成组成本时，汇总实际成本
            if (isGroup) {
                // Total of the five categories, mixing group and own values.
                actualCost = materialCost.add(fee).add(processCost).add(manufactureCost).add(resource);
            }
        }
        if (actualCost != null) {
            // Unit cost = cost × signnum / qty at the row's price precision.
            unitCost = actualCost.multiply(queueSign).divide(billQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
            billInfo.addPriceType(GROUP_PRICE);
        }

        // Nulls mean no group price; fetchPrice then leaves the row unchanged.
        return new BigDecimal[]{actualCost, unitCost};
    }

    /**
     * 同步取价策略
     * @param billInfo
     * @return
     */
    private BigDecimal[] fetchSyncPrice(FiFoBillInfo billInfo) {
        // Returns the cached strategy unit cost for this entry and sub-element times the quantity,
        // or null when the bill may not use strategies.
        int amtPrecision = billInfo.getAmtPrecision();
        BigDecimal billQty = billInfo.getQty();
        long subElementId = billInfo.getCostSubElementId();
        long entryId = billInfo.getBillEntryId();
        BigDecimal actualCost = null;
        BigDecimal unitCost = null;

        // 不允许设置取价策略的单据不取价
        String costpricesource = billInfo.getCostpricesource();
        costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
        String bizEntityObject = billInfo.getBizEntityObject();
        // The same check as in fetchPrice for bills that may not use strategies.
        if (CostPriceSourceTypeHelper.checkDisassemAdjustCostprice(bizEntityObject, costpricesource)) {
            return null;
        }

        // 按成本子要素取缓存的取价结果
        CostPriceResultInfo result = billCostPriceMap.get(entryId);
        if (result != null) {
            // The cache keeps a unit cost per sub-element.
            unitCost = result.getCostSubElementUnitcostMap().get(subElementId);
            // A zero unit cost counts as no price.
            if (unitCost != null && unitCost.compareTo(BigDecimal.ZERO) != 0) {
                // E.g. unit 2.5, qty 3, 2 decimals: 7.50.
                actualCost = unitCost.multiply(billQty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                // The display name gets the source bill number when there is one.
                String srcBillno = result.getSrcBillno();
                if (StringUtils.isNotEmpty(srcBillno)) {
                    billInfo.addPriceTypeName(result.getSrcPriceName() + srcBillno);
                } else {
                    billInfo.addPriceTypeName(result.getSrcPriceName());
                }
                billInfo.addPriceType(STRATEGY_SYNC_PRICE);
            }
        }
        // Without a usable result both values may be null, with no tag set.
        return new BigDecimal[]{actualCost, unitCost};
    }

    /**
     * 拿单据单位成本
     * @param billInfo
     * @return
     */
    private BigDecimal[] fetchBillPrice(FiFoBillInfo billInfo) {
        // Uses the row's own cost and unit cost when either is non-zero.
        BigDecimal billCost = billInfo.getCost();
        BigDecimal billPrice = billInfo.getPrice();

        BigDecimal actualCost = null;
        BigDecimal unitCost = null;
        // Both zero means the bill carries no price.
        if (billCost.compareTo(BigDecimal.ZERO) != 0 || billPrice.compareTo(BigDecimal.ZERO) != 0) {
            actualCost = billCost;
            unitCost = billPrice;
            billInfo.addPriceType(BILL_PRICE);
        }

        // Nulls mean no bill price.
        return new BigDecimal[]{actualCost, unitCost};
    }

    /**
     * Wraps getFIFOPrice and tags the row only when cost or unit cost is non-zero.
     */
    private BigDecimal[] fetchFIFOPrice(FiFoBillInfo billInfo, List<FiFoBalInfo> balList) {
        BigDecimal actualCost = null;
        BigDecimal unitCost = null;

        // List holds cost then unit cost.
        List<BigDecimal> list = getFIFOPrice(billInfo, balList);

        actualCost = list.get(0);
        unitCost = list.get(1);
        // A zero result is not tagged.
        if ((actualCost != null && actualCost.compareTo(BigDecimal.ZERO) != 0) ||
                (unitCost != null && unitCost.compareTo(BigDecimal.ZERO) != 0)) {
            billInfo.addPriceTypeName(realTimePriceName);
            billInfo.addPriceType(FIFO_PRICE);
        }
        // Untagged results are ignored by fetchPrice.
        return new BigDecimal[]{actualCost, unitCost};
    }


    /**
     * 是否有价格
     *
     * @param list
     * @param priceType
     * @return
     */
    private boolean hasPrice(List<FiFoBillInfo> list, String... priceType) {
        // True when any row carries any of the given tags.
        for (FiFoBillInfo info : list) {
            for (String type : priceType) {
                if (info.getPriceTypes().contains(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 按先进先出余额计算即时成本
     *
     * @param billInfo
     * @param balList
     * @return 返回{实际成本，单位成本}
     */
    private List<BigDecimal> getFIFOPrice(FiFoBillInfo billInfo, List<FiFoBalInfo> balList) {
        // Computes {cost, unit cost} from the layers without changing them. Outbounds walk the
        // layers in order; inbounds take the average of all layers.
        BigDecimal actualCost = null;
        BigDecimal unitCost = null;

        // 单据信息
        String queueType = billInfo.getQueueType();
        // Unit costs use 10 places; amounts use the currency precision.
        int pricePrecision = 10;
        int amtPrecision = billInfo.getAmtPrecision();
        BigDecimal opType = billInfo.getOpType();
        BigDecimal billQty = billInfo.getQty();
        BigDecimal sign = BigDecimal.ONE;
        if ("1".equals(queueType)) {
            sign = new BigDecimal("-1");
        }
        // Outbound quantity as a negative number for audit, e.g. 4 × 1 × −1 = −4.
        BigDecimal newCalQty = billQty.multiply(opType).multiply(sign);

        // Outbounds first check the layers they would touch for negative unit costs or zero
        // quantity with non-zero cost.
        if (!"0".equals(queueType)) {
            // 出库覆盖的余额中是否有负单价或数量为0金额不为0的记录
            boolean isAddPrice = false;
            // Stops at the first layer that covers the remaining quantity.
            for (FiFoBalInfo balInfo : balList) {
                BigDecimal qty = balInfo.getQty();
                BigDecimal newQty = newCalQty.add(qty);
                // 单位成本是否为负
                boolean isNegPrice = balInfo.getPrice().signum() < 0;
                // 结存数量为0但金额不为0
                boolean qtyIsZero = qty.compareTo(BigDecimal.ZERO) == 0 && balInfo.getCost().compareTo(BigDecimal.ZERO) != 0;
                // Either case switches to the cumulative method below.
                if (isNegPrice || qtyIsZero) {
                    isAddPrice = true;
                }
                if (newQty.signum() >= 0) {
                    break;
                } else {
                    newCalQty = newQty;
                }
            }

            // 重新赋值newQty
            BigDecimal calQty = billQty.multiply(opType).multiply(sign);
            // Normal method: full layers, then part of the last.
            if (!isAddPrice) {
                // 1、按余额顺序逐条取，直到满足出库数量
                int i = 0;
                // Sums of layers fully used so far.
                BigDecimal sumQty = BigDecimal.ZERO;
                BigDecimal sumCost = BigDecimal.ZERO;
                // E.g. layers (3, 30) and (5, 60), out 4: the first layer leaves −1; the second
                // gives 30 + 1 × 12 = 42 and a unit cost of 10.5.
                for (FiFoBalInfo balInfo : balList) {
                    BigDecimal qty = balInfo.getQty();
                    BigDecimal cost = balInfo.getCost();
                    // 判断当前余额数量是否足够出库，不够则继续往后取
                    BigDecimal newQty = calQty.add(qty);
                    if (newQty.signum() >= 0) {
                        // Remaining quantity × layer unit cost, rounded to the amount precision,
                        // plus the sum so far.
                        actualCost = sumCost.add(billQty.subtract(sumQty).multiply(balInfo.getPrice()).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
                        if (newQty.signum() == 0) {
                            // An exactly used layer contributes its whole cost, so no rounding
                            // remainder is left.
                            actualCost = sumCost.add(cost);
                        }
                        // 出库成本与数量方向相反时取不到价
                        if (actualCost.signum() * billQty.signum() >= 0) {
                            // 只用到第一条余额时取其单价，否则按金额/数量计算
                            if (i == 0) {
                                // One layer: its own unit cost.
                                unitCost = balInfo.getPrice();
                            } else {
                                // Several layers: cost / qty at 10 places.
                                unitCost = actualCost.divide(billQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                            }
                            break;
                        }
                    } else {
                        // A layer that cannot cover the rest is added in full and the walk
                        // continues.
                        calQty = newQty;
                        sumQty = sumQty.add(qty);
                        sumCost = sumCost.add(cost);
                    }
                    // A covering layer with the wrong sign is not added, and the walk moves on.
                    i++;
                }
                // 取不到时，按累计数量金额计算单位成本
                if (unitCost == null || unitCost.compareTo(BigDecimal.ZERO) == 0) {

                    // Fallback: average of the fully used layers, or 0 when the sums are 0.
                    unitCost = (sumQty.compareTo(BigDecimal.ZERO) == 0 || sumCost.compareTo(BigDecimal.ZERO) == 0) ?
                            BigDecimal.ZERO : sumCost.divide(sumQty, pricePrecision, BigDecimal.ROUND_HALF_UP);

                    // When the layers match the quantity exactly, their total cost is used.
                    if (billQty.compareTo(sumQty) == 0) {
                        actualCost = sumCost;
                    } else {
                        // Otherwise quantity × average, rounded.
                        actualCost = billQty.multiply(unitCost).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                    }
                }
            } else {
                // 2、按累计数量金额计算单位成本

                int i = 0;
                // Cumulative method: every layer walked is added to the sums first.
                BigDecimal sumQty = BigDecimal.ZERO;
                BigDecimal sumCost = BigDecimal.ZERO;
                // Continues while the quantity is short or the sums have opposite signs.
                for (FiFoBalInfo balInfo : balList) {
                    BigDecimal qty = balInfo.getQty();
                    BigDecimal cost = balInfo.getCost();

                    // 判断当前余额数量是否足够出库，不够则继续往后取
                    BigDecimal newQty = calQty.add(qty);
                    // The sums include the current layer before the check.
                    sumCost = sumCost.add(cost);
                    sumQty = sumQty.add(qty);

                    // 数量不足或累计金额与数量方向相反时继续往后取
                    if (newQty.signum() < 0 || (sumCost.signum() * sumQty.signum() < 0)) {
                        // The layer is used up and the remaining quantity shrinks.
                        calQty = newQty;
                    } else {
                        // 只用到第一条余额时取其单价，否则按累计金额/数量计算

                        if (i == 0) {
                            // Stop at the first layer: its unit cost.
                            unitCost = balInfo.getPrice();
                        } else {
                            // Later layers: cumulative cost / quantity.
                            unitCost = sumCost.divide(sumQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                        }

                        // Exact use takes the cumulative cost.
                        if (newQty.signum() == 0) {
                            actualCost = sumCost;
                        } else {
                            // Otherwise unit × qty, rounded.
                            actualCost = unitCost.multiply(billQty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                        }

                        break;
                    }
                    i++;
                }
                // 取不到时，按累计数量金额计算单位成本
                if (unitCost == null || unitCost.compareTo(BigDecimal.ZERO) == 0) {

                    // Fallback as in the normal method.
                    unitCost = (sumQty.compareTo(BigDecimal.ZERO) == 0 || sumCost.compareTo(BigDecimal.ZERO) == 0) ?
                            BigDecimal.ZERO : sumCost.divide(sumQty, pricePrecision, BigDecimal.ROUND_HALF_UP);

                    // Same rule as the normal method fallback.
                    if (billQty.compareTo(sumQty) == 0) {
                        actualCost = sumCost;
                    } else {
                        actualCost = billQty.multiply(unitCost).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                    }
                }
            }

        } else {
            // Inbound: average over all layers.
            BigDecimal sumQty = BigDecimal.ZERO;
            BigDecimal sumCost = BigDecimal.ZERO;
            // Adds every layer, negative ones included.
            for (FiFoBalInfo balInfo : balList) {
                BigDecimal qty = balInfo.getQty();
                BigDecimal cost = balInfo.getCost();

                sumCost = sumCost.add(cost);
                sumQty = sumQty.add(qty);
            }
            // E.g. (2, 20) and (3, 36) give 56/5 = 11.2; no layers give 0.
            unitCost = (sumQty.compareTo(BigDecimal.ZERO) == 0 || sumCost.compareTo(BigDecimal.ZERO) == 0) ?
                    BigDecimal.ZERO : sumCost.divide(sumQty, pricePrecision, BigDecimal.ROUND_HALF_UP);

            // 单位成本不大于0时，取最后一条正单价
            if (unitCost.signum() <= 0) {
                // A non-positive average falls back to the newest layer with a positive unit cost.
                for (int i = balList.size() - 1; i >= 0; i--) {
                    FiFoBalInfo balInfo = balList.get(i);
                    if (balInfo.getPrice().signum() > 0) {
                        unitCost = balInfo.getPrice();
                        break;
                    }
                }
            }
            // E.g. qty 10 × 11.2 gives 112.00 at 2 decimals.
            actualCost = billQty.multiply(unitCost).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
        }
        // 是否取到即时成本
        if (unitCost == null && actualCost == null) {
            // Real-time cost is flagged as missing only when both values are null.
            billInfo.setHasRecentCost(false);
        } else {
            billInfo.setHasRecentCost(true);
        }

        // Cost first, unit cost second.
        List<BigDecimal> list = new ArrayList<>();
        list.add(actualCost);
        list.add(unitCost);
        return list;
    }


    /**
     * 根据key获取rptKey
     *
     * @param key
     * @return
     */
    private String getRptKey(String key) {
        // Drops the two element fields, e.g. "5001,7,11,12" becomes "5001,7"; the key needs at
        // least two commas.
        String rptkey = key.substring(0, key.lastIndexOf(','));
        rptkey = rptkey.substring(0, rptkey.lastIndexOf(','));
        return rptkey;
    }

    /**
     * Builds an in-memory layer from a row with a new balance id; outbound queues store negated
     * values.
     */
    private FiFoBalInfo createBalInfo(FiFoBillInfo billInfo) {
        FiFoBalInfo balInfo = new FiFoBalInfo();
        BigDecimal opType = billInfo.getOpType();
        BigDecimal qty = billInfo.getQty();
        BigDecimal cost = billInfo.getCost();
        BigDecimal sign = BigDecimal.ONE;
        String queueType = billInfo.getQueueType();
        // Outbound queues are negated, matching insertBalSet.
        if ("1".equals(queueType)) {
            sign = new BigDecimal("-1");
        }
        // 出库队列的数量金额取反
        balInfo.setQty(qty.multiply(opType).multiply(sign));
        // The row cost is used as the layer cost.
        balInfo.setCost(cost.multiply(opType).multiply(sign));
        balInfo.setBillEntryId(billInfo.getBillEntryId());
        balInfo.setAuditDate(billInfo.getAuditDate());
        balInfo.setBillNo(billInfo.getBillNo());
        balInfo.setBizDate(billInfo.getBizDate());
        balInfo.setEntrySeq(billInfo.getEntrySeq());
        balInfo.setPrice(billInfo.getPrice());
        // The same id is later used for the table insert.
        long balId = DB.genLongId("t_cal_balance_fifo");
        balInfo.setBalId(balId);
        return balInfo;
    }

    /**
     * Builds a layer from a row with bal-prefixed columns; a null balid gives null.
     */
    private FiFoBalInfo buildBalInfo(Row row) {
        // Row.getLong returns a Long, so a missing value can be null.
        if (row.getLong("balid") == null) {
            return null;
        }
        FiFoBalInfo info = new FiFoBalInfo();
        info.setBalId(row.getLong("balid"));
        info.setBillEntryId(row.getLong("balentryid"));
        info.setAuditDate(row.getDate("balauditdate"));
        info.setBillNo(row.getString("balbillno"));
        info.setBizDate(row.getDate("balbizdate"));
        info.setEntrySeq(row.getInteger("balentryseq"));
        info.setCost(row.getBigDecimal("endcost"));
        info.setQty(row.getBigDecimal("endqty"));
        info.setPrice(row.getBigDecimal("endunitcost"));
        return info;
    }

    /**
     * Turns a selected row into a FiFoBillInfo with quantity and costs multiplied by signnum and
     * the operation direction fixed by opType.
     */
    private FiFoBillInfo buildBillInfo(Row row, String key) {
        FiFoBillInfo info = new FiFoBillInfo();
        // signnum multiplies quantity, cost and every cost category.
        BigDecimal signNum = row.getBigDecimal("signnum");

        info.setBillId(row.getLong("billid"));
        info.setBillEntryId(row.getLong("eid"));
        info.setAmtPrecision(row.getInteger("amtprecision"));
        info.setAuditDate(row.getDate("auditdate"));
        // The key without element fields is stored for error grouping.
        info.setKey(key);
        // Only cost records carry a business bill id.
        if ("cal_costrecord_subentity".equals(entityName) || "cal_costrecord".equals(entityName)) {
            info.setBizBillId(row.getLong("bizbillid"));
        }
        if ("cal_costrecord".equals(entityName)) {
            info.setBiztypeId(row.getLong("biztype"));
        }
        info.setBaseUnitId(row.getLong("baseunit"));
        info.setBillNo(row.getString("billno"));
        info.setBizDate(row.getDate("bizdate"));
        // E.g. cost 30, signnum −1: −30.
        info.setCost(row.getBigDecimal("billcost").multiply(signNum));
        info.setCurrencyId(row.getLong("currency"));
        info.setEntrySeq(row.getInteger("entryseq"));
        // "1" gives +1; anything else −1.
        info.setOpType("1".equals(opType) ? BigDecimal.ONE : new BigDecimal("-1"));
        info.setQty(row.getBigDecimal("billqty").multiply(signNum));
        info.setQtyPrecision(row.getInteger("qtyprecision"));
        // The unit cost is taken without signnum.
        info.setPrice(row.getBigDecimal("unitactualcost"));
        info.setQueueType(row.getString("queuetype"));
        info.setSignnum(row.getBigDecimal("signnum"));
        info.setMaterialId(row.getLong("material"));

        info.setDisplayPricePrecision(row.getInteger("displaypricepc"));
        // Calculations use 10 places; the currency's own price precision is kept only for display.
        info.setPricePrecision(10);
        // 有库存单据号时，单据类型名称附带库存单据号
        String billTypeName = row.getString("billtypename");
        // With a stock bill number the type name becomes "name(stock bill: number)" through the
        // resource text.
        String invbillnum = row.getString("invbillnum");
        if (StringUtils.isNotEmpty(invbillnum)) {
            billTypeName = String.format(ResManager.loadKDString("%1$s(对应库存单据号：%2$s)", "MoveAddAverageCalculate_13",
                    "fi-cal-business", new Object[0]), billTypeName, invbillnum);
        }

        // Adjustments show their creation type as the price source and keep the type code for
        // checkBalList.
        if ("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)) {
            String createType = CostAdjustBilCreateTypeEnum.getEnumDesc(row.getString("createtype"));
            if (!StringUtils.isEmpty(createType)) {
                info.setCostpricesource(createType);
            }
            info.setCreateType(row.getString("createtype"));
        } else if ("cal_costrecord_subentity".equals(entityName) || "cal_costrecord".equals(entityName)) {
            // Cost records keep the price source already on the entry.
            info.setCostpricesource(row.getString("costpricesource"));
        }

        info.setBillTypeName(billTypeName);
        info.setBillTypeNum(row.getString("billtypenumber"));
        info.setBizEntityObject(row.getString("bizentityobject"));
        info.setCostRecordEntryId(row.getLong("costrecordentryid"));
        info.setCalEntryId(row.getLong("calentryid"));
        // detailId is the sub-row id for detail rows and the entry id for summary rows.
        info.setDetailId(row.getLong("entryid"));

        info.setCostElementId(row.getLong("costelement"));
        info.setCostSubElementId(row.getLong("costsubelement"));

        info.setPresent(row.getBoolean("ispresent"));

        info.setMaterialName(row.getString("materialname"));
        info.setMaterialNum(row.getString("materialnum"));
        info.setFee(row.getBigDecimal("fee").multiply(signNum));
        info.setProcessCost(row.getBigDecimal("processcost").multiply(signNum));
        info.setManufactureCost(row.getBigDecimal("manufacturecost").multiply(signNum));
        info.setResource(row.getBigDecimal("resource").multiply(signNum));
        info.setMaterialCost(row.getBigDecimal("materialcost").multiply(signNum));
        info.setCostAccountId(row.getLong("costaccount"));
        // Inventory-scheme zero cost, used by the zero-cost source.
        info.setInvTxZeroCost(row.getBoolean("zerocost"));
        return info;
    }

    /**
     * A key is a detail key unless its last field, the cost sub-element, is "-1"; e.g.
     * "5001,7,-1,-1" is a summary key.
     */
    private boolean isDetail(String key) {
        String[] keys = key.split(",");
        String subElementId = keys[keys.length - 1];
        return !"-1".equals(subElementId);
    }

    /**
     * Adds a layer, re-sorts the list by date keys and stages a table insert for detail layers
     * only.
     */
    private void addBalList(String key, FiFoBillInfo billInfo, String[] onFields, List<FiFoBalInfo> balList, boolean isDetail) {
        FiFoBalInfo balInfo = createBalInfo(billInfo);
        balList.add(balInfo);
        // A back-dated bill lands at its date position rather than at the end.
        sortBalList(balList);
        // Summary layers exist only in memory.
        if (isDetail) {
            insertBalSet(key, billInfo, onFields, balInfo.getBalId());
        }
    }

    /**
     * Consumes layers from the front: each layer is set to zero until one covers the rest; the
     * last layer may go negative. Costs come from the bill's priced cost, not from the layers.
     */
    private void mergeBalList(FiFoBillInfo billInfo, List<FiFoBalInfo> balList, boolean isDetail) {
        String queueType = billInfo.getQueueType();
        BigDecimal opType = billInfo.getOpType();
        BigDecimal qty = billInfo.getQty();
        BigDecimal cost = billInfo.getCost();
        BigDecimal sign = BigDecimal.ONE;
        // Outbound queues use the negated quantity, so an issue of 4 becomes −4.
        if ("1".equals(queueType)) {
            sign = sign.multiply(new BigDecimal("-1"));
        }

        // E.g. out 4 with cost 42 against (3, 30) and (5, 60): the first layer becomes (0, 0)
        // carrying (−1, −12); the second becomes (4, 48).
        BigDecimal billQty = qty.multiply(opType).multiply(sign);
        BigDecimal billCost = cost.multiply(opType).multiply(sign);

        boolean isLast = false;
        // isLast lets the final layer keep a negative balance.
        for (int i = 0; i < balList.size(); i++) {
            if (i == balList.size() - 1) {
                isLast = true;
            }
            FiFoBalInfo balInfo = balList.get(i);
            BigDecimal balQty = balInfo.getQty();
            BigDecimal balCost = balInfo.getCost();

            BigDecimal newQty = billQty.add(balQty);
            BigDecimal newCost = billCost.add(balCost);

            // Still short: this layer is used up and the rest carries on.
            if (newQty.signum() < 0) {
                billQty = newQty;
                billCost = newCost;
                // Layers before the last drop to zero.
                if (!isLast) {
                    balInfo.setQty(BigDecimal.ZERO);
                    balInfo.setCost(BigDecimal.ZERO);
                } else {
                    // 最后一条余额表若出库后仍为负，赋实际负数值
                    balInfo.setQty(newQty);
                    // E.g. (3, 30) with out 5 at 50: the last layer becomes (−2, −20).
                    balInfo.setCost(newCost);
                }
                // Unit cost is recomputed from the new values.
                balInfo.setPrice(getPriceStr(balInfo, billInfo.getPricePrecision()));
                if (isDetail) {
                    updateBalMap.put(balInfo.getBalId(), new Object[]{balInfo.getQty(), balInfo.getCost(), balInfo.getPrice()});
                }
            } else {
                // Covered: the layer keeps the remainder and the walk ends.
                balInfo.setQty(newQty);
                balInfo.setCost(newCost);
                balInfo.setPrice(getPriceStr(balInfo, billInfo.getPricePrecision()));
                if (isDetail) {
                    updateBalMap.put(balInfo.getBalId(), new Object[]{balInfo.getQty(), balInfo.getCost(), balInfo.getPrice()});
                }
                // Later layers stay unchanged.
                break;
            }
        }
    }

    /**
     * 成本计算单单据信息查询
     *
     * @param isDetail
     * @return
     */
    private String getCostRecordSelects(boolean isDetail) {
        // Builds the select list for cost records; detail selects read sub-element rows, summary
        // selects use "-1" element values.
        StringBuilder selects = new StringBuilder();

        // Used to find whether each dimension field lives on the header or the entry.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        String entryName = "entry";
        // 将分摊和核算维度字段关联上
        String[] fields = totalKey.split(",");
        // Entry fields get the "entry." prefix and keep their plain name as alias.
        for (String field : fields) {
            String bizField = field;
            IDataEntityProperty p = entityType.findProperty(bizField);
            // findProperty must return a property for every field in totalKey.
            if (p.getParent() instanceof EntryType) {
                selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
            } else {
                selects.append(bizField).append(" as ").append(field).append(',');
            }
        }

        // Booking date is used as business date; divide basis comes from the cost account.
        selects.append("id as billid,bizbillid,billno as billno,bookdate as bizdate,billtype.number as billtypenumber,billtype.name as billtypename,costaccount,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
        // Cost records have no creation type; "0" is a constant.
        selects.append("entry.caldimension as caldimension,entry.caldimension.caldimension as caldimensionstr,auditdate,'0' as createtype,");
        // Quantity is the base quantity; the price precision is fixed at 10.
        selects.append("entry.baseqty as billqty,entry.material as material,entry.material.name as materialname,entry.material.number as materialnum,localcurrency as currency,10 as priceprecision,localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as displaypricepc,entry.signnum as signnum,");
        // Cost records link to no other cost record, so the link columns are 0.
        selects.append("entry.baseunit as baseunit,entry.baseunit.precision as qtyprecision,entry.calrange as calrange,entry.calentryid as calentryid,entry.queuetype as queuetype,bizentityobject.number as bizentityobject,period as period,entry.ispresent as ispresent,entry.seq as entryseq,0 as costrecordentryid,0 as costrecordid");
        // Cost categories are read for group pricing; invbillnum is empty.
        selects.append(",entry.fee as fee,entry.processcost as processcost,entry.manufacturecost as manufacturecost,entry.resource as resource,entry.materialcost as materialcost,biztype,costaccount.calorg as calorgid,entry.costpricesource as costpricesource,'' as invbillnum");
        // Detail rows take sub-element cost and unit cost; both variants map eid to the entry id.
        if (isDetail) {
            selects.append(",to_char(entry.subentrycostelement.costelement) as costelement,to_char(entry.subentrycostelement.costsubelement) as costsubelement,entry.subentrycostelement.sub_actualcost billcost,entry.subentrycostelement.sub_unitactualcost as unitactualcost,"
                    + "entry.subentrycostelement.id as entryid,entry.id as eid,invscheme.zerocost as zerocost");
        } else {
            // Summary rows use the entry's actual and unit cost.
            selects.append(",'-1' as costelement,'-1' as costsubelement,entry.actualcost as billcost,entry.unitactualcost as unitactualcost,"
                    + "entry.id as entryid,entry.id as eid,invscheme.zerocost as zerocost");
        }

        return selects.toString();
    }

    /**
     * Builds the select list for adjustment bills: quantity and unit cost are 0 and the link
     * columns point at the adjusted cost record entry.
     */
    private String getCostAdjustSelects(boolean isDetail) {
        StringBuilder selects = new StringBuilder();
        // Entry fields get the "entryentity." prefix.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        // 将分摊和核算维度字段关联上
        String entryName = "entryentity";
        // Dimension fields are resolved as in getCostRecordSelects.
        String[] fields = totalKey.split(",");
        for (String field : fields) {
            String bizField = field;
            IDataEntityProperty p = entityType.findProperty(bizField);
            if (p.getParent() instanceof EntryType) {
                selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
            } else {
                selects.append(bizField).append(" as ").append(field).append(',');
            }
        }

        // The bill type name is the resource text for adjustment bills.
        String s = ResManager.loadKDString("成本调整单", "MoveAddAverageCalculate_1", "fi-cal-business", new Object[0]);
        // The inventory business date is used as business date.
        selects.append("id as billid,0L as bizbillid,billno as billno,entryentity.invbizdate as bizdate,'cal_costadjustbill' as billtypenumber,'")
                .append(s).append("' as billtypename,costaccount,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
        selects.append("entryentity.caldimension as caldimension,entryentity.caldimension.caldimension as caldimensionstr,auditdate,createtype,");
        // Adjustments carry amounts only, so quantity is 0.
        selects.append("0 as billqty,entryentity.material as material,entryentity.material.name as materialname,entryentity.material.number as materialnum,currency as currency,10 as priceprecision,currency.amtprecision as amtprecision,currency.priceprecision as displaypricepc,entryentity.signnum as signnum,");
        // costrecordentryid links to the adjusted cost record entry, used by
        // createSortList4CostAdjust.
        selects.append("entryentity.baseunit as baseunit,entryentity.baseunit.precision as qtyprecision,entryentity.calrange as calrange,0 as calentryid,entryentity.queuetype as queuetype,'cal_costadjustbill' as bizentityobject,0 as unitactualcost,0 as period,'0' as ispresent,entryentity.seq as entryseq,entryentity.invbillentryid as costrecordentryid,entryentity.invbillid as costrecordid");
        selects.append(",0 as fee,0 as processcost,0 as manufacturecost,0 as resource,0 as materialcost,' ' as costpricesource,entryentity.invbillnum as invbillnum");

        // Detail rows take each sub-element adjustment amount as the cost.
        if (isDetail) {
            selects.append(",to_char(entryentity.subentryentity.costelement) as costelement,to_char(entryentity.subentryentity.costsubelement) as costsubelement,entryentity.subentryentity.sub_adjustamt billcost,"
                    + "entryentity.subentryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
        } else {
            selects.append(",'-1' as costelement,'-1' as costsubelement,entryentity.adjustamt as billcost,"
                    + "entryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
        }

        return selects.toString();
    }

    /**
     * Builds the select list for initial bills: always inbound (queue "0", signnum 1), with
     * costdiff added when standard cost is enabled.
     */
    private String getInitBillSelects(boolean isDetail) {
        StringBuilder selects = new StringBuilder();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
        // 将分摊和核算维度字段关联上
        String entryName = "entryentity";
        String[] fields = totalKey.split(",");
        for (String field : fields) {
            String bizField = field;
            IDataEntityProperty p = entityType.findProperty(bizField);
            if (p.getParent() instanceof EntryType) {
                selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
            } else {
                selects.append(bizField).append(" as ").append(field).append(',');
            }
        }

        // The bill type name is the resource text for initial bills.
        String s = ResManager.loadKDString("初始核算单", "FIFOCalculate_6", "fi-cal-business", new Object[0]);
        selects.append("id as billid,0L as bizbillid,billno as billno,bookdate as bizdate,'cal_initbill' as billtypenumber,'")
                .append(s).append("' as billtypename,costaccount,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
        selects.append("entryentity.caldimension as caldimension,entryentity.caldimension.caldimension as caldimensionstr,auditdate,'0' as createtype,");
        // signnum is 1, so quantities keep their sign.
        selects.append("entryentity.baseqty as billqty,entryentity.material as material,entryentity.material.name as materialname,entryentity.material.number as materialnum,localcurrency as currency,10 as priceprecision,localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as displaypricepc,1 as signnum,");
        // Queue "0" makes every initial entry an inbound.
        selects.append("entryentity.baseunit as baseunit,entryentity.baseunit.precision as qtyprecision,entryentity.calrange as calrange,0 as calentryid,'0' as queuetype,'cal_initbill' as bizentityobject,0 as period,'0' as ispresent,entryentity.seq as entryseq,'0' as costrecordentryid,0 as costrecordid");
        selects.append(",0 as fee,0 as processcost,0 as manufacturecost,0 as resource,0 as materialcost,'' as invbillnum");

        if (isDetail) {
            selects.append(",to_char(entryentity.subentryentity.costelement) as costelement,to_char(entryentity.subentryentity.costsubelement) as costsubelement,entryentity.subentryentity.sub_amount as billcost,entryentity.subentryentity.sub_price as unitactualcost,"
                    + "entryentity.subentryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
            // costdiff is selected only when calculate4NotToDB needs it.
            if (enableStd) {
                selects.append(",entryentity.subentryentity.sub_costdiff as costdiff");
            }
        } else {
            selects.append(",'-1' as costelement,'-1' as costsubelement,entryentity.amount as billcost,"
                    + "entryentity.price as unitactualcost,entryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
            if (enableStd) {
                selects.append(",entryentity.costdiff as costdiff");
            }
        }

        return selects.toString();
    }

    /**
     * 获取别名信息
     *
     * @return
     */
    private String getAliasSelects() {
        // Column list shared by every entity after grouping, so buildBillInfo finds the same
        // columns.
        StringBuilder selects = new StringBuilder();
        // Dimension fields first, then fixed columns.
        selects.append(totalKey);
        // 单据信息
        selects.append(",billid,bizbillid,billno,bizdate,billtypenumber,billtypename,costaccount,entryid,dividebasis,dividebasisstr,");
        selects.append("caldimension,caldimensionstr,auditdate,period,ispresent,entryseq,queuetype,signnum,createtype,");
        selects.append("billqty,billcost,material,materialname,materialnum,currency,priceprecision,amtprecision,displaypricepc,baseunit,qtyprecision,costrecordentryid,costrecordid,");
        selects.append("fee,processcost,manufacturecost,resource,materialcost,invbillnum,");
        selects.append("calrange,calentryid,bizentityobject,unitactualcost,costelement,costsubelement,eid,zerocost");
        // Only cost records carry price source, biz type and org id.
        if ("cal_costrecord".equals(entityName)) {
            selects.append(",costpricesource");
            selects.append(",biztype");
            selects.append(",calorgid");
        }

        return selects.toString();
    }

    /**
     * Column list for the standard-cost case; billcost and unitactualcost are left out because the
     * caller adds them as costdiff expressions.
     */
    private String getInitCalAliasSelects() {
        // 单据信息
        StringBuilder selects = new StringBuilder();
        // Dimension fields first.
        selects.append(totalKey);
        selects.append(",billid,bizbillid,billno,bizdate,billtypenumber,billtypename,costaccount,entryid,dividebasis,dividebasisstr");
        selects.append(",caldimension,caldimensionstr,auditdate,period,ispresent,entryseq,queuetype,signnum,createtype");
        selects.append(",billqty,material,materialname,materialnum,currency,priceprecision,amtprecision");
        selects.append(",displaypricepc,baseunit,qtyprecision,costrecordentryid,costrecordid,costdiff");
        selects.append(",fee,processcost,manufacturecost,resource,materialcost");
        // Price source and stock bill number are constants for initial bills.
        selects.append(",calrange,calentryid,bizentityobject,costelement,costsubelement,eid,zerocost,' ' as costpricesource,'' as invbillnum");
        return selects.toString();
    }

    /**
     * 缓存关联表
     *
     * @param detailDataSet
     * @param balData
     * @param onFields
     */
    private void cacheRpt(DataSet detailDataSet, Map<String, List<FiFoSelfBalInfo>> balData, String[] onFields, boolean isEmptyRange) {

        // Creates or updates report rows for each bill row: one call per matching layer with that
        // layer's report id, or one call with id 0 when there are none.
        for (Row row : detailDataSet) {
            List<String> allKeys = getAllKeys(onFields);
            String joinKey = getJoinKey(allKeys, row);
            List<FiFoSelfBalInfo> selfBalInfos = balData.get(joinKey);
            String key = getGroupKey(row, onFields, false);
            // E.g. three layers give three calls; none gives one call with 0.
            int limit = balData.get(joinKey) != null && !balData.get(joinKey).isEmpty() ? balData.get(joinKey).size() : 0;
            int index = 0;
            do {
                // 没有余额时按rptid为0创建关联表
                FiFoSelfBalInfo selfBalInfo = (balData.get(joinKey) != null && !balData.get(joinKey).isEmpty()) ? selfBalInfos.get(index) : null;
                long calrptid = selfBalInfo == null ? 0L : selfBalInfo.getCalrptid();
                // Report rows are keyed without element fields.
                rptHolder.createOrUpdateRpt(calrptid, key, onFields, row, isEmptyRange);
            } while (++index < limit);
        }

    }

    /**
     * 按核算要素获取key
     *
     * @param row
     * @param onFields
     * @return
     */
    private String getGroupKey(Row row, String[] onFields, boolean hasCostElement) {
        // Key = material, then each field value in order, joined with commas; element fields are
        // included only when asked.
        StringBuilder key = new StringBuilder();
        // Material always comes first; insertBalSet and getRptKey rely on this.
        long material = row.getLong("material");
        key.append(material).append(',');

        for (String field : onFields) {
            Object value = row.get(field);
            // Empty strings become a space so the key keeps its position when split.
            if ("".equals(value)) {
                value = " ";
            }
            // E.g. [7, "", "11", "12"] for material 5001 gives "5001,7, ,11,12", or "5001,7, "
            // without elements.
            if (!("costelement".equals(field) || "costsubelement".equals(field))) {
                key.append(value).append(',');
            } else {
                if (hasCostElement) {
                    key.append(value).append(',');
                }
            }

        }

        // Drops the trailing comma.
        return key.substring(0, key.length() - 1);
    }

    /**
     * 组合成本业务处理
     *
     * @param dataSet
     */
    private void cacheBillGroup(DataSet dataSet) {
        // Groups calculation entry ids by "account|period" and loads group costs for each group.
        if("cal_costrecord".equals(this.entityName)) {
            Map<String, Set<Long>> costAccount_calEntryIdMap = new HashMap<>();
            for (Row row : dataSet) {
                long costAccount = row.getLong("costaccount");
                long calentryId = row.getLong("calentryid");
                long period = row.getLong("period");
                // One set per account and period.
                if (costAccount_calEntryIdMap.containsKey(costAccount + "|" + period)) {
                    costAccount_calEntryIdMap.get(costAccount + "|" + period).add(calentryId);
                } else {
                    Set<Long> set = new HashSet<>();
                    set.add(calentryId);
                    costAccount_calEntryIdMap.put(costAccount + "|" + period, set);
                }
            }

            for (Map.Entry<String, Set<Long>> entry : costAccount_calEntryIdMap.entrySet()) {
                String key = entry.getKey();
                // The key is split back into account and period.
                Map<String, BigDecimal> map = GroupRelationCostCalculator.calculateCost(key.split("\\|")[0], Long.parseLong(key.split("\\|")[1]), entry.getValue());
                this.billGroupMap.putAll(map);
            }
            // The loaded costs are logged at info level.
            logger.info("成组关系获取：" + billGroupMap);
        }
    }

    /**
     * Groups distinct entry ids by business object and loads strategy prices for each; only
     * detail, successful results are kept.
     */
    private void cacheCostPrice(DataSet dataSet) {
        if("cal_costrecord".equals(this.entityName)) {
            Map<String, List<Long>> entityObject_entryIdMap = new HashMap<>();
            for (Row row : dataSet) {
                long entryId = row.getLong("eid");
                String bizEntityObject = row.getString("bizentityobject");
                List<Long> list = entityObject_entryIdMap.get(bizEntityObject);
                if(list != null) {
                    // Entry ids are kept once per business object.
                    if(!list.contains(entryId)) {
                        list.add(entryId);
                    }
                }else{
                    list = new ArrayList<>();
                    list.add(entryId);
                    entityObject_entryIdMap.put(bizEntityObject,list);
                }
            }

            for (Map.Entry<String, List<Long>> entry : entityObject_entryIdMap.entrySet()) {
                CostPrice4Others priceHelper = new CostPrice4Others();
                String bizEntityObject = entry.getKey();
                // Price object "C" for this business object.
                QFilter qFilter = new QFilter("priceobject", "=", "C");
                qFilter.and("entityobject", "=", bizEntityObject);
                CostPriceResultInfo[] resultList = priceHelper.getPrice4MoveAddAverage(entry.getValue(), qFilter, this.billIds);
                if (resultList != null) {
                    for (CostPriceResultInfo result : resultList) {
                        // Other results are dropped, so fetchSyncPrice finds no price for those
                        // entries.
                        if (result.isDetail() && result.isSuccess()) {
                            billCostPriceMap.put(result.getEntryId(), result);
                        }
                    }
                }
            }
            logger.info("取价获取：" + billCostPriceMap);

        }
    }

    /**
     * 追加成组关系成本
     *
     * @param groupCost
     */
    public void putGroupCost(Map<String, BigDecimal> groupCost){
        // fetchGroupPrice reads these during calculation, so they count only if added before a
        // calculate call; cacheBillGroup later overwrites equal keys.
        this.billGroupMap.putAll(groupCost);
    }

    /**
     * Must be called before calculating; only cost record queries use it.
     */
    public void setBillEntryIds(Long[]billEntryIds){
        this.billEntryIds = billEntryIds;
    }

    /**
     * Replaces the map, including the name added by the constructor.
     */
    public void setCostAcctIdNameMap(Map<Long, String> costAcctIdNameMap) {
        this.costAcctIdNameMap = costAcctIdNameMap;
    }

    /**
     * Read by checkBillInfo for the account name in messages.
     */
    public Map<Long, String> getCostAcctIdNameMap() {
        return costAcctIdNameMap;
    }

    /**
     * Negative values are wrapped in parentheses, e.g. −12.5 becomes "(-12.5)".
     */
    protected String toBigDecimalString(BigDecimal bigdecimal) {
        String bgStr = bigdecimal.toPlainString();
        if (bigdecimal.signum() < 0) {
            bgStr = "(" + bgStr + ")";
        }
        return bgStr;
    }

    /**
     * 余额列表是否为空或金额全为0
     * @param list
     * @return
     */
    private boolean isBalListZero(List<FiFoBalInfo> list) {
        // Null, empty or all-zero-cost lists count as zero.
        if(list != null && !list.isEmpty()) {
            for (FiFoBalInfo info : list) {
                if (info.getCost().compareTo(BigDecimal.ZERO) != 0) {
                    return false;
                }
            }
            return true;
        }else{
            return true;
        }
    }

    /**
     * Turns bucketed balance data into new FiFoBalInfo objects, so each key starts from its own
     * copies of the table values.
     */
    private List<FiFoBalInfo> transferBalInfo(List<FiFoSelfBalInfo> selfBalInfos) {
        if (selfBalInfos == null || selfBalInfos.isEmpty()) {
            return new ArrayList<>();
        }

        List<FiFoBalInfo> result = new ArrayList<>(selfBalInfos.size());
        for (FiFoSelfBalInfo selfBalInfo : selfBalInfos) {
            result.add(buildBalInfoNew(selfBalInfo));
        }
        return result;
    }

    /**
     * Builds one layer from balance data; summary rows carry id −1 and are kept as well.
     */
    private FiFoBalInfo buildBalInfoNew(FiFoSelfBalInfo row) {
        if (row.getBalid() == null) {
            return null;
        }
        FiFoBalInfo info = new FiFoBalInfo();
        info.setBalId(row.getBalid());
        // 记录余额表上原有的关联表id
        info.setDbRptId(row.getCalrptid());
        // Bill entry, dates, number and sequence are copied so sortBalList and the reorder helpers
        // can use them.
        info.setBillEntryId(row.getBalentryid());
        info.setAuditDate(row.getBalauditdate());
        info.setBillNo(row.getBalbillno());
        info.setBizDate(row.getBalbizdate());
        info.setEntrySeq(row.getBalentryseq());
        info.setCost(row.getEndcost());
        info.setQty(row.getEndqty());
        info.setPrice(row.getEndunitcost());
        return info;
    }

    /**
     * Joins the values with "#", e.g. "L1#11#12#9#5001#"; bill rows and balance rows must print
     * each value the same way to match.
     */
    private String getJoinKey(List<String> allKeysSet, Row calBalRow) {
        StringBuilder sb = new StringBuilder();
        for (String onField : allKeysSet) {
            Object o = calBalRow.get(onField);
            sb.append(o).append("#");
        }
        return sb.toString();
    }

    /**
     * The key fields plus account and material, in that order.
     */
    private List<String> getAllKeys(String[] onFields) {
        List<String> allKeys = new ArrayList<>(Arrays.asList(onFields));
        allKeys.add("costaccount");
        allKeys.add("material");
        return allKeys;
    }


    /**
     * Loads all bills of the batch once, with their entries, for building adjustments.
     */
    private void loadBill4CreateAdj(Long[] billIds, String entityName) {
        // A non-empty map means the bills were already loaded.
        if(this.loadBillMap.size() > 0){
            return;
        }
        // Entries are read under entryName, which the constructor sets per entity.
        DynamicObject[] infos = BusinessDataServiceHelper.load(billIds, MetadataServiceHelper.getDataEntityType(entityName));
        for (DynamicObject info : infos) {
            this.loadBillMap.put(info.getLong("id"), info);
            for (DynamicObject entry : info.getDynamicObjectCollection(this.entryName)) {
                this.loadEntryMap.put(entry.getLong("id"), entry);
            }
        }
    }

}
