/*
 * When a batch of business bills is audited, this processor brings the cost records derived from
 * them into line with the audit. First it runs the initial-bill creation step. Then it writes the
 * auditor and audit date onto the in/out calc bills and cost records, and recomputes each cost
 * record's period from its book date. Cost records are grouped by business bill id in a map, and
 * errors from every stage are collected in the shared errMap keyed by bill id. After each check
 * (stop-sync, operation legality, period, standard cost info), the flagged bills are dropped from
 * that map and from the bill array, so later stages only see bills that passed. Surviving records
 * are priced, their cost price source is filled in and saved, and a zero-amount check runs last;
 * the finally block turns every collected error into a message.
 */
package kd.fi.cal.business.process.impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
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
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.inner.CostRecordCostHandle;
import kd.fi.cal.business.process.inner.PeriodChecker;
import kd.fi.cal.business.process.inner.SyncOpLegalChecker;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostPriceSourceTypeHelper;
import kd.fi.cal.common.helper.CostTypeHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.ScmParamsHelper;
import kd.fi.cal.common.helper.StandardCostHelper;
import kd.fi.cal.common.helper.StopSyncBizBillHelper;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DBUtil;
import kd.fi.cal.common.util.DateUtils;

/**
 业务单据审核时同步核算单据
 1、回写审核信息并确认核算单据期间
 2、校验每一条核算单据，剔除异常单据
 3、计价并更新成本价格来源
 */
public class SyncBizBill4AuditNewServiceProcess extends AbstractBizProcessor {

    private static final Log logger = LogFactory.getLog(SyncBizBill4AuditNewServiceProcess.class);
    /* 错误集 */
    private Map<Long, SynBillErrInfo> errMap = new HashMap<>(32);

    /**
     * Entity name of the first bill in the batch, set in init. Every SQL update, query and
     * purchase/outsourcing test in this class uses this one name for the whole batch.
     */
    private String bizbillentityname;


    //采购类业务单据，之后再加入委外入库类业务单据
    private Set<String>purOutSourceBills = CommonSettingHelper.getBizEntityNumbers
            ("purbiztype");

    /* 成本账簿维度上，缓存是否启用标准成本,避免重复查询 */
    private Map<Long, Boolean> enableStandCostMap = new HashMap<>(16);

    /**
     * Replaced in init by the configured business types that do not update balances.
     * checkCadMatcostInfo skips cost records whose business type is in this set.
     */
    private Set<Long> notUpdBalBizTypeIdSet = new HashSet<>(16);

    /**
     * 存放计金额（isforwardamount）的库存事务ID
     */
    private Set<Long> isCalInvSchemeIds = new HashSet<>(16);
    /**
     * 存放计金额（isforwardamount）的库存类型ID
     */
    private Set<Long> isCalInvTypeIds = new HashSet<>(16);
    /**
     * Name of the bill entity's first plain entry (not a link entry or sub-entry), found in init
     * and handed to the cost handler. It is null when the entity has no such entry.
     */
    private String bizbillentrykey;

    /**
     * Order matters here. Each check adds its failures to errMap, and the following
     * removeErrorCostRecord/removeErrorBizBillDyc calls drop those bills before the next stage, so
     * pricing only sees records of bills that passed every check. The early returns leave the
     * remaining stages unrun, but the finally block still reports whatever errMap holds.
     */
    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) {

        try {
            // A null or empty batch returns before init, so nothing is processed and no error is
            // reported.
            if (bizBills == null || bizBills.length < 1) {
                return;
            }
            Long currtime = System.currentTimeMillis();
            // Only this first bill feeds init, so the entity name and entry key derived from it
            // are applied to every bill in the batch.
            DynamicObject bizBill = bizBills[0];
            logger.debug("SyncBizBill4AuditNewServiceProcess-进入插件-" + bizBill.getString("billno") + ":"
                    + System.currentTimeMillis());
            init(bizBill);

            // Initial-bill creation runs on the full batch before any audit sync, and its errors
            // are merged into this processor's error list.
            CreateInitCalBillProcess createInitCalBillProcess = new CreateInitCalBillProcess();
            createInitCalBillProcess.doProcessor(params, bizBills);
            this.getErrors().addAll(createInitCalBillProcess.getErrors());
			
            // Inventory initial bills (im_initbill) stop here, so only the initial-bill processor
            // above handles them.
            if (bizBills.length == 0 || "im_initbill".equals(bizBills[0].getDataEntityType().getName())) {
                return;
            }
			
            Set<String> omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
            // Outsourced-receipt entity numbers are added to the purchase entities, so
            // checkAmountZero applies to both kinds of bill.
            purOutSourceBills.addAll(omInBills);

            Set<Long> allBizBillId = new HashSet<>(16);
            for (DynamicObject item : bizBills) {
                allBizBillId.add(item.getLong("id"));
            }
            //提交同步回写业务单据信息
            currtime = System.currentTimeMillis();
            // setOperateInfo may remove ids of unaudited bills from allBizBillId and record them
            // in errMap. Cost records are loaded only afterwards, and only for the ids that
            // remain.
            setOperateInfo(allBizBillId);
            if (allBizBillId.isEmpty()) {
                return;
            }
            // 查询核算单据，对核算单据分组处理
            DynamicObject[] costRecordDycs = loadCostRecordDycs(allBizBillId);
            // This bill-id-to-records map decides which cost records are still in play.
            // removeErrorCostRecord deletes whole bill groups from it, so one failing record
            // excludes every record of its bill.
            Map<Long, Set<DynamicObject>> costRecordMap = new HashMap<>(16);
            for (DynamicObject item : costRecordDycs) {
                Long bizBillId = item.getLong("bizbillid");
                Set<DynamicObject> recordDycs = costRecordMap.computeIfAbsent(bizBillId, k -> new HashSet<>(16));
                recordDycs.add(item);
            }

            // 处理核算单据，对需要停用的单据进行停用
            currtime = System.currentTimeMillis();
            // Bills returned by the stop-sync helper are treated as errors and excluded from the
            // rest of the sync, just like failed checks.
            Map<Long, SynBillErrInfo> stopSyncBizBillMap =
                    new StopSyncBizBillHelper().doStopSync(costRecordMap);
            if (stopSyncBizBillMap != null && !stopSyncBizBillMap.isEmpty()) {
                errMap.putAll(stopSyncBizBillMap);
            }
            // The cost records and the bill array are filtered separately; the legality checker
            // below works on bills, the period checker on cost records.
            costRecordDycs = removeErrorCostRecord(costRecordMap);
            bizBills = removeErrorBizBillDyc(bizBills);
            // 对核算引擎操作权限合法性校验
            SyncOpLegalChecker opCheck = new SyncOpLegalChecker(bizBills, ActionEnum.AUDIT.getValue());
            opCheck.doCheck();
            errMap.putAll(opCheck.getErrMap());
            costRecordDycs = removeErrorCostRecord(costRecordMap);

            //校验核算单据业务日期对应的期间是否启用
            PeriodChecker periodChecker = new PeriodChecker(costRecordDycs);
            periodChecker.doCheck();
            errMap.putAll(periodChecker.getErrMap());
            costRecordDycs = removeErrorCostRecord(costRecordMap);

            // If every record was removed, the method stops; the finally block still reports the
            // collected errors.
            if (costRecordDycs.length < 1) {
                return;
            }
            bizBills = removeErrorBizBillDyc(bizBills);

            // The audit time is written into the cost record entry table only for records that
            // passed the period check.
            setCostRecordEntryAuditDate(costRecordDycs);
            //不更新余额表的业务类型ID
            Set<Long> notUpdbizTypeIds = CommonSettingHelper.getNotUpdBalBizType();
            //从成本账簿获取是否启用标准成本 存入缓存
            cacheAcctEnableStandCostMap(costRecordDycs);

            currtime = System.currentTimeMillis();
            // This must run before checkCadMatcostInfo, which uses the cached inventory scheme and
            // type ids to decide which entries need standard cost.
            cacheInvSchemeAndInvTypeInfos();
            currtime = System.currentTimeMillis();
            //标准成本启用的情况下校验是否有按期间维护的标准成本信息。
            try (TraceSpan span = Tracer.create("SyncBizBill4AuditNewServiceProcess.checkCadMatcostInfo",
                    "checkCadMatcostInfo");) {
                // The standard-cost-info check runs inside its own trace span, and bills whose
                // materials lack valid standard cost are added to errMap here.
                checkCadMatcostInfo(costRecordDycs);
            }
            costRecordDycs = removeErrorCostRecord(costRecordMap);
            currtime = System.currentTimeMillis();

            if (costRecordDycs.length < 1) {
                return;
            }
            currtime = System.currentTimeMillis();

            // String.valueOf turns a missing "type" parameter into the text "null". The value is
            // passed both to the cost handler and to the price source helper.
            String auditType = String.valueOf(params.get("type"));
            // Pricing may return different record objects, and the method rebuilds costRecordMap
            // to match them.
            costRecordDycs = costRecordCostHandle(bizBills, costRecordDycs, costRecordMap, auditType);
            //更新核算单据单位成本价格来源
            updateAfterCostPriceSource(costRecordDycs, auditType);
            //校验金额0点情况
            checkAmountZero(costRecordDycs, notUpdbizTypeIds);
            //异常校验
            costRecordDycs = removeErrorCostRecord(costRecordMap);
            if (costRecordDycs.length < 1) {
                return;

            }

        } finally {
            // Every errMap entry becomes an error message keyed by bill id. This runs after early
            // returns and after exceptions as well, so no recorded failure is lost.
            if (!errMap.isEmpty()) {
                for (Map.Entry<Long, SynBillErrInfo> entry : errMap.entrySet()) {
                    addErrorMsg(entry.getKey(), entry.getValue());
                }
            }
        }

    }



    /**
     * Prices the records synchronously, but only when the context has no "ifromsubmit" parameter;
     * otherwise the input array comes back unchanged. The handler's returned records replace the
     * grouping map's contents, and its errors are merged into errMap before bills with errors are
     * filtered out.
     */
    private DynamicObject[] costRecordCostHandle(DynamicObject[] bizBills, DynamicObject[] costRecordDycs,
                                                    Map<Long, Set<DynamicObject>> costRecordMap, String auditType) {
        // The same flag also makes loadCostRecordDycs load the cal_costrecord_subentity form of
        // the records, so pricing and loading follow one rule.
        if (calProcessContext.getCustomerParams("ifromsubmit") == null) {
            //过滤在计价之前存在的核算维度
            CostElementHelper.addCostRecElements(costRecordDycs);
            //同步调用计价引擎进行计价
            CostRecordCostHandle costHandle = new CostRecordCostHandle(costRecordDycs, auditType);
            costHandle.setBizBillEntityName(bizbillentityname);
            costHandle.setBizBillEntryKey(bizbillentrykey);
            costHandle.setSyncPrice(Boolean.TRUE);
            // handle() returns a new array. The map is cleared and regrouped by bizbillid so that
            // later removeErrorCostRecord calls filter the priced records, not the stale ones.
            costRecordDycs = costHandle.handle();
            costRecordMap.clear();
            for (DynamicObject costRecordDyc : costRecordDycs) {
                Long bizBillId = costRecordDyc.getLong("bizbillid");
                Set<DynamicObject> recordDycs = costRecordMap.computeIfAbsent(bizBillId, k -> new HashSet<>(16));
                recordDycs.add(costRecordDyc);
            }
            errMap.putAll(costHandle.getErrMap());
            costRecordDycs = removeErrorCostRecord(costRecordMap);
            bizBills = removeErrorBizBillDyc(bizBills);
        }
        return costRecordDycs;
    }

    /**
     * Caches the entity name, the entry key and the set of business types that do not update
     * balances. Everything later in the batch relies on these three fields, so this must run
     * first.
     */
    protected void init(DynamicObject bizBill) {
        Long currtime = System.currentTimeMillis();
        logger.info("SyncBizBill4AuditNewServiceProcess-进入插件-" + bizBill.getString("billno") + ":" + System.currentTimeMillis());
        this.bizbillentityname = bizBill.getDataEntityType().getName();
        /*
         * 1、获取单据实体名称 2、获取分录标识
         */
        this.bizbillentrykey = this.getEntryKey(bizbillentityname);
        // This set is read again from the common settings on each call, replacing whatever the
        // field held before.
        this.notUpdBalBizTypeIdSet = CommonSettingHelper.getNotUpdBalBizType();
        logger.info("SyncBizBill4AuditNewServiceProcess-结束初始化方法init：" + (System.currentTimeMillis() - currtime));
    }

    /**
     * @description:校验标准成本下非赠品行金额是否为0
     */
    private void checkAmountZero(DynamicObject[] costRecordDycs, Set<Long> notUpdbizTypeIds) {
        // Only purchase and outsourced-receipt entities, listed in purOutSourceBills, are checked
        // for zero amounts; other bills return at once.
        if (!purOutSourceBills.contains(bizbillentityname)) {

            return;
        }
        String msg = ResManager.loadKDString(
                "成本账簿启用了标准成本或者计价方法是标准成本时非赠品行金额为0。",
                "SyncBizBill4AuditServiceProcess_19", "fi-cal-business");
        // Each record is examined entry by entry. The first failing entry records one error for
        // the record's bill and stops that record's loop.
        for (DynamicObject costRecordDyc : costRecordDycs) {
            boolean notUpdBal = notUpdbizTypeIds.contains(costRecordDyc.getLong("biztype_id"));
            DynamicObjectCollection recordEntryDycs = costRecordDyc.getDynamicObjectCollection("entry");
            Long costAccountId = costRecordDyc.getLong("costaccount_id");
            for (DynamicObject recordEntryDyc : recordEntryDycs) {

                String accountType = recordEntryDyc.getString("accounttype");
                BigDecimal actualCost = recordEntryDyc.getBigDecimal("actualcost");
                BigDecimal unitActualCost = recordEntryDyc.getBigDecimal("unitactualcost");
                // An entry counts as standard-cost when its own account type is standard cost, or
                // when its record's cost account enables standard cost according to the cache
                // built by cacheAcctEnableStandCostMap.
                boolean stdAcct = AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)
                        || enableStandCostMap.get(costAccountId);
                boolean isFree = recordEntryDyc.getBoolean("ispresent");
                // Moving-average and FIFO entries are exempt from the zero check.
                boolean moveOrFIFO = (AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(accountType))
                        || (AccountTypeEnum.FIN_FOUT.getValue().equals(accountType));
                // An entry is zero only when both total and unit actual cost compare equal to
                // zero. For example, a total of 0.00 with a unit cost of 0 counts as zero, while a
                // total of 0 with a unit cost of 1.5 does not.
                boolean actIsZero =
                        actualCost.compareTo(BigDecimal.ZERO) == 0 && unitActualCost.compareTo(BigDecimal.ZERO) == 0;
                DynamicObject invscheme = costRecordDyc.getDynamicObject("invscheme");
                // Inventory schemes flagged zerocost allow zero amounts and skip the error.
                boolean zerocost = invscheme.getBoolean("zerocost");
                // Business types listed under zeroinoutbiztype in the common settings are also
                // exempt. The set is rebuilt from the setting object for each entry.
                Set<Long> zeroInOutBizTypeIds = new HashSet<>();
                DynamicObject settingObj = CommonSettingHelper.getSettingObj();
                DynamicObjectCollection bizTypes = settingObj.getDynamicObjectCollection("zeroinoutbiztype");
                for (DynamicObject bizType : bizTypes) {
                    zeroInOutBizTypeIds.add(bizType.getDynamicObject("fbasedataid").getLong("id"));
                }
                long biztype = costRecordDyc.getDynamicObject("biztype").getLong("id");
                String biztypenumber = costRecordDyc.getDynamicObject("bizentityobject").getString("number");
                //标准成本或者计价方法是标准成本，非赠品行金额为0进行校验
                if (stdAcct && !isFree && actIsZero && !zerocost && !moveOrFIFO && !notUpdBal
                        && (!"im_purinbill".equals(biztypenumber) || !"im_ospurinbill".equals(biztypenumber))) {
                    // The error applies only when the record's business type is not one of the
                    // zero-in/zero-out types; an empty set exempts nothing.
                    if (zeroInOutBizTypeIds.isEmpty() || !zeroInOutBizTypeIds.contains(biztype)) {
                        // Code "3" marks a validation failure. put replaces any earlier error for
                        // the same bill, so a bill keeps only this one message.
                        errMap.put(costRecordDyc.getLong("bizbillid"), new SynBillErrInfo("3", msg));
                        break;
                    }

                }
            }
        }
    }

    //缓存成本账簿标准成本：key是成本账簿id；value是是否启用标准成本。
    private void cacheAcctEnableStandCostMap(DynamicObject[] costRecordDycs) {
        // Collects the distinct cost account ids and queries cal_bd_costaccount once. The result
        // is cached as id to enablestandardcost for checkAmountZero.
        Set<Object> costAccountIds = new HashSet<>(16);
        for (DynamicObject info : costRecordDycs) {
            costAccountIds.add(info.get("costaccount_id"));
        }
        QFilter acctf = new QFilter("id", "in", costAccountIds);
        DynamicObjectCollection costAccountDycs =
                QueryServiceHelper.query("cal_bd_costaccount",
                        "id,enablestandardcost,costtype,costtype.name", acctf.toArray());

        for (DynamicObject costAccountDyc : costAccountDycs) {
            Long id = costAccountDyc.getLong("id");
            Boolean enableStandCost = costAccountDyc.getBoolean("enablestandardcost");
            enableStandCostMap.put(id, enableStandCost);
        }
    }

    /**
     * 是否启用标准成本则校验是否有按期间维护的标准成本信息
     *
     * @param infos
     * @description 是否启用标准成本则校验是否有按期间维护的标准成本信息
     */
    private void checkCadMatcostInfo(DynamicObject[] infos) {

        // Builds one standard-cost query parameter and one dataset row per qualifying entry. It
        // then finds the entries that have no standard cost valid at their standard-cost date and
        // puts one combined message per bill into errMap.
        if (infos == null) {
            return;
        }
        int cSize = infos.length;
        Set<Object> costAccountIds = new HashSet<>(cSize);
        for (DynamicObject info : infos) {
            costAccountIds.add(info.get("costaccount_id"));
        }
        // Cost accounts are read once for all records. The flag map below is keyed by the id as a
        // string because the records' costaccount_id is read with getString.
        QFilter q = new QFilter("id", "in", costAccountIds);
        DynamicObjectCollection costAccounts =
                QueryServiceHelper.query("cal_bd_costaccount",
                        "id,enablestandardcost,costtype,costtype.name,costtype.number", q.toArray());

        int cSize1 = costAccountIds == null ? 16 : costAccountIds.size();
        Map<Long, Long> billCostTypeMap = new HashMap<>(cSize1);
        Map<String, Boolean> enableStandCostMap = new HashMap<>(cSize1);
        // A cost account enters the flag map only when both its id and its cost type are present.
        for (DynamicObject costaccount : costAccounts) {
            String id = costaccount.getString("id");
            String costtype = costaccount.getString("costtype");
            Boolean enableStandCost = costaccount.getBoolean("enablestandardcost");
            if (id != null && costtype != null) {
                enableStandCostMap.put(id, enableStandCost);
            }
        }
        // Each row ties an entry to its bill, cost type, material and dates. These rows are joined
        // on entryid with the standard cost result.
        RowMeta rowMeta = new RowMeta(
                new Field[]{
                        new Field("entryid", DateType.LongType),
                        new Field("bizbillid", DateType.LongType),
                        new Field("costtype", DateType.LongType),
                        new Field("material", DateType.LongType),
                        new Field("auditdate", DateType.TimestampType),
                        new Field("bookdate", DateType.TimestampType),
                }
        );

        DataSetBuilder billMatCostDataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);

        Set<Long> costTypeSet = new HashSet<>(16);
        Set<Long> materialIdSet = new HashSet<>(16);

        // 1、获取业务单据成本类型
        billCostTypeMap = CostTypeHelper.getCostTypeByBillAndBookDate(infos, new String[]{"auditdate", "costaccount", "calorg", "storageorgunit", "bookdate"}, 0);

        // 2、获取核算维度
        Map<String, List<Map<String, Object>>> paramsMap = new HashMap<>(16);
        // The dimension set from common settings decides which extra entry fields are sent as
        // standard cost query keys.
        Set<String> calDimensionSet = StandardCostHelper.
                getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());
        // The cost record metadata tells whether a dimension exists on the entry and whether it is
        // a basedata property.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cal_costrecord");
        // 3、构造标准成本查询参数
        for (DynamicObject info : infos) {

            Long invscheme = info.getLong("invscheme_id");
            Long bizType = info.getLong("biztype_id");

            // Records with a business type that does not update balances need no standard cost and
            // are skipped entirely.
            if (notUpdBalBizTypeIdSet.contains(bizType)) {
                continue;
            }
            Long bizBillId = info.getLong("bizbillid");
            String costAccountId = info.getString("costaccount_id");
            String calorgId = info.getString("calorg_id");
            String storageorgunitId = info.getString("storageorgunit_id");
            // Query parameters are grouped per calculation org and cost account, for example under
            // the key "1001_2002" for org 1001 and account 2002.
            String paramKey = calorgId + "_" + costAccountId;

            Date auditdate = info.getDate("auditdate");
            Date bookdate = info.getDate("bookdate");
            // The lookup date combines the two dates. If the audit at 14:30:05 falls on the book
            // date's day, the date becomes that day at 14:30:05; if the days differ, it becomes
            // the end of the book date's day.
            auditdate = getStandardCostDate(auditdate ,bookdate);

            Boolean enableStandCost = enableStandCostMap.get(costAccountId);
            // The cost type comes from the per-record map built by getCostTypeByBillAndBookDate,
            // keyed by cost record id.
            Long costTypeId = billCostTypeMap.get(info.getLong("id"));
            DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");
            for (DynamicObject entryInfo : coll) {
                Long invtype = entryInfo.getLong("invtype_id");
                // Only entries whose inventory scheme and inventory type both have isforwardamount
                // set, as cached by cacheInvSchemeAndInvTypeInfos, need standard cost.
                if(!isCalInvSchemeIds.contains(invscheme)||!isCalInvTypeIds.contains(invtype)){
                    continue;
                }
                // An entry continues only when its account type is standard cost or its cost
                // account enables standard cost.
                String accounttype = entryInfo.getString("accounttype");
                //是否标准成本未启用 并且不是标准成本都不进入
                if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype) &&
                        !enableStandCost) {
                    continue;
                }
                // The entry id goes in as uniqueID, and the later join matches the standard cost
                // result to the builder rows on entryid.
                Map<String, Object> param = new HashMap<>(16);
                Long materialId = entryInfo.getLong("material_id");
                materialIdSet.add(materialId);
                Long entryid = entryInfo.getLong("id");
                param.put("uniqueID", entryid);
                param.put("invorg", storageorgunitId);
                param.put("date", auditdate);
                param.put("material", materialId);
                // noupdatecalfields is tested with a substring match, so any dimension name that
                // appears inside that text is left out of the query.
                String noupdatecalfields = entryInfo.getString("noupdatecalfields");
                if (null != calDimensionSet && calDimensionSet.size() > 0) {
                    for (String calDimension : calDimensionSet) {
                        if (StringUtils.isNotEmpty(noupdatecalfields) &&
                                noupdatecalfields.contains(calDimension)) {
                            continue;
                        }
                        Object value = entryInfo.get(calDimension);

                        // A dimension with no property on cal_costrecord is not sent at all.
                        IDataEntityProperty property = dataEntityType.findProperty(calDimension);
                        if (null == property) {
                            continue;
                        }

                        // Basedata dimensions are reduced to an id by getBaseId, so the query
                        // receives ids rather than objects.
                        if (property instanceof BasedataProp) {
                            value = getBaseId(entryInfo, calDimension);
                        }

                        if (value != null) {
                            if (value instanceof DynamicObject) {
                                param.put(calDimension, ((DynamicObject) value).getPkValue());
                            } else {
                                param.put(calDimension, value);
                            }
                        } else {
                            // A missing dimension value is sent as 0L, so the query keys are never
                            // null.
                            param.put(calDimension, 0L);
                        }
                    }
                }
                // The entry's parameters are appended to the list for its org/account key, and a
                // new list is created the first time that key is seen.
                List<Map<String, Object>> params = paramsMap.get(paramKey);
                if (null == params || params.size() == 0) {
                    params = new ArrayList<>(16);
                    params.add(param);
                    paramsMap.put(paramKey, params);
                } else {
                    params.add(param);
                }
                // This row is appended for every entry that received query parameters, so both
                // sides of the join cover the same entries.
                billMatCostDataSetBuilder.append(
                        new Object[]{
                                entryid,
                                bizBillId,
                                costTypeId,
                                materialId,
                                auditdate,
                                bookdate
                        }
                );
            }
        }

        // 获取成本类型信息
        costTypeSet = CostTypeHelper.getCostTypeByOrgAndBookDate(infos, new String[]{"auditdate", "costaccount", "calorg", "storageorgunit", "accounttype", "bookdate"}, errMap, 0);

        // If there is no cost type, no material or no query parameter, there is nothing to verify
        // and no error is added.
        if (costTypeSet.isEmpty() || materialIdSet.isEmpty() || paramsMap.isEmpty()) {
            return;
        }

        // Cost type names and numbers are loaded here only for the error text.
        Map<Long, DynamicObject> costTypeInfosMap = CostTypeHelper.getCostTypeInfos(costTypeSet);

        // 4、查询标准成本
        try (DataSet queryMatCostInfoDataSet = new StandardCostHelper().getStandardCost(paramsMap, true);) {
            // The first dataset deduplicates the rows, inner-joins the standard cost result on
            // entryid, and keeps matches whose validity window holds the standard-cost date
            // (effectdate <= date < expdate). A copy is taken so the builder's dataset can be
            // joined again.
            try (DataSet billMatCostDataSet = billMatCostDataSetBuilder.build();) {
                // 去重、只获取有标准成本的
                DataSet dataSet = billMatCostDataSet.copy()
                        .groupBy(new String[]{"entryid", "bizbillid", "costtype", "material", "auditdate"}).finish()
                        .join(queryMatCostInfoDataSet, JoinType.INNER).on("entryid", "entryid")
                        .select(new String[]{"entryid", "bizbillid", "costtype", "material", "auditdate"}, new String[]{"effectdate", "expdate"}).finish()
                        .where("effectdate <= auditdate and expdate > auditdate")
                ;

                // A left join back to the matched rows leaves auditdate null for entries with no
                // valid standard cost. Such entries are kept only when they have a cost type.
                dataSet = billMatCostDataSet
                        .join(dataSet, JoinType.LEFT).on("entryid", "entryid")
                        .select(new String[]{"entryid", "bizbillid", "costtype", "material"}, new String[]{"auditdate"}).finish()
                        .where("auditdate = null and costtype is not null")
                ;

                Set<Long> matIds = new HashSet<>(16);
                Map<Long, Map<Long, Set<Long>>> noCostInfoBizBillIdCostTypeMatMaps = new HashMap<>(16);
                // The missing materials are grouped as bill, then cost type, then set of material
                // ids, so each bill gets one message listing each cost type with its materials.
                for (Row row : dataSet) {
                    Long bizbillid = row.getLong("bizbillid");
                    Long costType = row.getLong("costtype");
                    Long matId = row.getLong("material");
                    Map<Long, Set<Long>> noCostInfoCostTypeMatMaps = noCostInfoBizBillIdCostTypeMatMaps.get(bizbillid);

                    if (noCostInfoCostTypeMatMaps == null) {
                        noCostInfoCostTypeMatMaps = new HashMap<>(16);
                        noCostInfoBizBillIdCostTypeMatMaps.put(bizbillid, noCostInfoCostTypeMatMaps);
                    }

                    Set<Long> noCostInfoMatIds = noCostInfoCostTypeMatMaps.get(costType);
                    if (noCostInfoMatIds == null) {
                        noCostInfoMatIds = new HashSet<>(16);
                        noCostInfoCostTypeMatMaps.put(costType, noCostInfoMatIds);
                    }
                    noCostInfoMatIds.add(matId);
                    matIds.add(matId);
                }

                // When no entry lacks standard cost, the check ends without adding errors.
                if (matIds.isEmpty()) {
                    return;
                }

                // 获取物料的编码
                Map<Long, String> materialNumMap = new HashMap<>(16);
                // Material numbers are read in one query for all missing materials and used only
                // to build the message.
                QFilter materialFilter = new QFilter ("id", "in", matIds);
                try (DataSet materialDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id,number", materialFilter.toArray(), null);) {
                    for (Row row : materialDS) {
                        Long matId = row.getLong("id");
                        String number = row.getString("number");
                        materialNumMap.put(matId, number);
                    }
                }

                // The name set is reused and cleared for each cost type, so every message part
                // lists only that cost type's materials.
                Set<String> materialNames = new HashSet<>(16);
                for (Map.Entry<Long, Map<Long, Set<Long>>> bizBillMapEntry : noCostInfoBizBillIdCostTypeMatMaps.entrySet()) {
                    Long bizBillId = bizBillMapEntry.getKey();
                    Map<Long, Set<Long>> noCostInfoCostTypeMatMaps = bizBillMapEntry.getValue();
                    StringBuilder msg = new StringBuilder();

                    for (Map.Entry<Long, Set<Long>> mapEntry : noCostInfoCostTypeMatMaps.entrySet()) {
                        Long costtypeId = mapEntry.getKey();
                        Set<Long> materialIds = mapEntry.getValue();
                        // Cost types that have no loaded info are left out of the message.
                        if (costTypeInfosMap.get(costtypeId) == null) {
                            continue;
                        }
                        String costTypeName = costTypeInfosMap.get(costtypeId).getString("name");
                        String costTypeNum = costTypeInfosMap.get(costtypeId).getString("number");
                        costTypeNum = costTypeNum == null ? "" : costTypeNum;
                        costTypeName = costTypeName == null ? "" : costTypeName;
                        materialNames.clear();
                        for (Long matId : materialIds) {
                            String materialNum = materialNumMap.get(matId);
                            materialNames.add("【" + materialNum + "】");

                        }
                        if (!materialNames.isEmpty()) {
                            // Each cost type adds one formatted sentence with its bracketed
                            // material numbers and its "number [name]" label. The sentences are
                            // concatenated per bill.
                            String errorMsg = String.format(
                                    ResManager.loadKDString("物料“%1$s”，没有维护成本类型为“%2$s”的物料成本信息。",
                                            "SyncBizBill4AuditServiceProcess_30", "fi-cal-business"),
                                    String.join(",", materialNames),
                                    costTypeNum + " [" + costTypeName + "]"
                            );
                            msg.append(errorMsg);
                        }
                    }
                    if (msg.length() > 0) {
                        // A bill whose message is non-empty is marked with error code "3" and
                        // excluded in the next filter step.
                        errMap.put(bizBillId, new SynBillErrInfo("3", msg.toString()));
                    }
                }
            }
        }
    }

    /**
     * Caches the ids of inventory schemes (im_invscheme) and inventory types (bd_invtype) whose
     * isforwardamount flag is true. checkCadMatcostInfo requires an entry to match both sets.
     */
    private void cacheInvSchemeAndInvTypeInfos() {

        QFilter invSchemeFilter = new QFilter("isforwardamount", "=", true);
        DynamicObjectCollection invSchemes =
                QueryServiceHelper.query("im_invscheme", "id", invSchemeFilter.toArray());
        for (DynamicObject dynamicObject : invSchemes) {
            this.isCalInvSchemeIds.add(dynamicObject.getLong("id"));
        }
        QFilter invTypeFilter = new QFilter("isforwardamount", "=", true);
        DynamicObjectCollection invTypes =
                QueryServiceHelper.query("bd_invtype", "id", invTypeFilter.toArray());
        for (DynamicObject dynamicObject : invTypes) {
            this.isCalInvTypeIds.add(dynamicObject.getLong("id"));
        }
    }

    /**
     * Walks the entity's sub-entities in the order getAllEntities returns them. It returns the
     * name of the first entry type that is neither a link entry nor a sub-entry, or null when
     * there is none.
     */
    private String getEntryKey(String entityname) {
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(entityname);
        for (Map.Entry<String, EntityType> entryItem : bizEntityType.getAllEntities().entrySet()) {
            EntityType entityType = entryItem.getValue();
            if (entityType instanceof EntryType && !(entityType instanceof LinkEntryType)
                    && !(entityType instanceof SubEntryType)) {
                return entityType.getName();
            }
        }
        return null;
    }

    /**
     * 更新核算单据的审核人、审核时间，并确认核算单据期间
     *
     * @param bizBillIds 业务单据Id
     */
    private void setOperateInfo(Set<Long> bizBillIds) {
        // Writes the auditor and audit date from each business bill onto the matching rows of the
        // three calc tables. It removes unaudited bills from the caller's id set and then
        // recomputes the periods of the remaining cost records.
        if (bizBillIds.size() == 0) {
            return;
        }
        // All three statements take the same four parameters, so one parameter list serves every
        // batch.
        String updateInCalBillSql = "update t_cal_incalbill set fauditorid = ?,fauditdate = ? where fbizentityobjectid = ? and fbizbillid = ?";
        String updateOutCalBillSql = "update t_cal_outcalbill set fauditorid = ?,fauditdate = ? where fbizentityobjectid = ? and fbizbillid = ?";
        String updateCostRecordSql = "update t_cal_calcostrecord set fauditorid = ?,fauditdate = ? where fbizentityobjectid = ? and fbizbillid = ?";
        CalGroupAccountHelper cgaHelper = new CalGroupAccountHelper();
        // The cost record statement is extended by the group account helper, so only
        // non-group-account records are updated.
        updateCostRecordSql = cgaHelper.addNotGroupAcctFilter4CostRecordSql(updateCostRecordSql, bizBillIds);
        List<Object[]> updateParams = new ArrayList<>(16);
        Map<Long, Date> bizBillIdNewBookDateMap = new HashMap<>(16);

        // Whether the bill entity has a bookdate field decides which columns are read and whether
        // the audit check and min/max tracking run at all.
        boolean containsBookdateField = EntityMetadataCache.getDataEntityType(this.bizbillentityname)
                .getProperties().containsKey("bookdate");
        String selectFields =
                containsBookdateField ? "id,modifier,modifytime,auditor,auditdate,bookdate,biztime"
                        : "id,modifier,modifytime,auditor,auditdate,biztime";
        String unAuditMsg = ResManager.loadKDString("业务单据未审核，该任务取消。",
                "SyncBizBill4AuditServiceProcess_25", "fi-cal-business");

        Date maxBookDate = null;
        Date minBookDate = null;

        // Parameter INV0005 controls how a missing audit date is handled in the loop below.
        boolean isBizFinInt = ScmParamsHelper.isEnable("INV0005");
        try (DataSet billAuditDateDs = QueryServiceHelper.queryDataSet(this.getClass().getName()
                , this.bizbillentityname,
                selectFields, new QFilter("id", "in", bizBillIds).toArray(),
                null)) {

            if (containsBookdateField) {
                for (Row row : billAuditDateDs) {
                    Date auditdate = row.getDate("auditdate");
                    // A bill with no audit date becomes a code "5" error and leaves bizBillIds
                    // when INV0005 is off. When it is on, the current time is used as the audit
                    // date instead.
                    if (auditdate == null) {
                        if(!isBizFinInt){
                            errMap.put(row.getLong("id"), new SynBillErrInfo("5", unAuditMsg));
                            bizBillIds.remove(row.getLong("id"));
                            continue;
                        }else {
                            auditdate=TimeServiceHelper.now();
                        }
                    }
                    // Each bill's book date is kept for resetBillGroup, which writes it into the
                    // group report entries.
                    bizBillIdNewBookDateMap.put(row.getLong("id"), row.getDate("bookdate"));

                    //bookdate最大值和最小值
                    Date temp = row.getDate("bookdate");

                    // The smallest and largest book dates bound the period query in
                    // resetCostRecordPeriod.
                    if (null == maxBookDate) {
                        maxBookDate = temp;
                    } else {
                        if (temp.compareTo(maxBookDate) > 0) maxBookDate = temp;
                    }

                    if (null == minBookDate) {
                        minBookDate = temp;
                    } else {
                        if (temp.compareTo(minBookDate) < 0) minBookDate = temp;
                    }

                    // The values follow the SQL placeholders in order: auditor, audit timestamp,
                    // entity name and bill id.
                    updateParams.add(new Object[]{row.get("auditor"),
                            new Timestamp(auditdate.getTime()), this.bizbillentityname, row.get("id")});
                }
            } else {
                // Without a bookdate field, rows are not checked for a missing audit date, no book
                // dates are collected, and the min/max dates passed on stay null.
                for (Row row : billAuditDateDs) {
                    Date auditdate = row.getDate("auditdate");
                    updateParams.add(new Object[]{row.get("auditor"),
                            new Timestamp(auditdate.getTime()), this.bizbillentityname, row.get("id")});
                }
            }
        }

        // The three tables are updated in separate batches on the calc database route.
        if (updateParams.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateInCalBillSql, updateParams);
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateOutCalBillSql, updateParams);
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCostRecordSql, updateParams);
        }

        // Period recomputation uses the trimmed id set, so bills removed above as unaudited keep
        // their current period.
        this.resetCostRecordPeriod(bizBillIds, maxBookDate, minBookDate);

        //更新集合报表
        if (!AcctGroupModelHelper.isNewGroupModel()) {
            // The group report is refreshed only under the older group model, and new group models
            // skip both updates.
            resetBillGroup(bizBillIdNewBookDateMap);
            //更新集合报表单据最新更新时间
            handleGroupUpdateTime(bizBillIds);
        }
    }

    /**
     * @param bizBillIdNewBookDateMap
     * @description:更新集合报表单据明细bookdate
     */
    private void resetBillGroup(Map<Long, Date> bizBillIdNewBookDateMap) {

        // Sets fbookdate on the group report entries of each bill to that bill's new book date,
        // with one batched update per bill id.
        if (bizBillIdNewBookDateMap.isEmpty()) return;
        List<Object[]> billGroupBookDateParams = new ArrayList<>(16);
        String updateBillGroupSql = "update t_cal_grouprecordentry set fbookdate = ? "
                + "where fbizbillid = ?";
        for (Map.Entry<Long, Date> item : bizBillIdNewBookDateMap.entrySet()) {
            billGroupBookDateParams.add(new Object[]{item.getValue(), item.getKey()});
        }
        if (billGroupBookDateParams.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateBillGroupSql, billGroupBookDateParams);
        }
    }

    /**
     * @param allBizBillId 业务单据Id
     * @description:更新集合报表单据最新更新时间
     */
    private void handleGroupUpdateTime(Set<Long> allBizBillId) {

        // Stamps the current time on every group bill record that has an entry for any of the
        // given bills. The id list is inlined into the SQL by DBUtil while the time is bound as a
        // parameter.
        if (allBizBillId.isEmpty()) return;
        StringBuilder sql = new StringBuilder();
        sql.append("update t_cal_groupbillrecord set fupdatetime = ? where fid in ")
                .append("( select fid from t_cal_grouprecordentry where fbizbillid in ")
                .append(DBUtil.getInStringFromSet2(allBizBillId))
                .append(")");
        DB.execute(CommonUtils.getCalDBRouteKey(), sql.toString(), new Object[]{TimeServiceHelper.now()});
    }

    /**
     * 去除同步异常的业务单据生成的核算单据
     *
     * @param costRecordMap 参数说明
     */
    private DynamicObject[] removeErrorCostRecord(Map<Long, Set<DynamicObject>> costRecordMap) {
        // The map is modified in place: every bill in errMap loses its group. The records left are
        // returned as one array whose order is not kept because a HashSet collects them.
        for (Long errorBillId : errMap.keySet()) {
            costRecordMap.remove(errorBillId);
        }
        Set<DynamicObject> newCostRecordDycs = new HashSet<>(16);
        for (Set<DynamicObject> item : costRecordMap.values()) {
            newCostRecordDycs.addAll(item);
        }

        return newCostRecordDycs.toArray(new DynamicObject[0]);
    }

    /**
     * 去除同步异常的业务单据
     *
     * @param bizBills 参数说明
     */
    private DynamicObject[] removeErrorBizBillDyc(DynamicObject[] bizBills) {
        // Keeps the bills whose id is not in errMap, in their original order.
        List<DynamicObject> newBizDycs = new ArrayList<>(16);
        for (DynamicObject billDyc : bizBills) {
            if (!errMap.containsKey(billDyc.getLong("id"))) {
                newBizDycs.add(billDyc);
            }
        }
        return newBizDycs.toArray(new DynamicObject[0]);
    }

    /**
     * 设置核算单据同步时候的审核时间
     *
     * @param costRecordDycs 参数说明
     */
    private void setCostRecordEntryAuditDate(DynamicObject[] costRecordDycs) {
        // Uses each cost record's header audit date as faudittime for all entry rows whose fid is
        // that record's id.
        String updateCostRecordEntrySql = "update t_cal_calcostrecordentry set faudittime = ? where fid = ?";
        List<Object[]> updateParams = new ArrayList<>(16);
        for (DynamicObject item : costRecordDycs) {
            updateParams.add(new Object[]{item.get("auditdate"), item.get("id")});
        }
        if (updateParams.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCostRecordEntrySql, updateParams);
        }
    }

    /**
     * 加载需要进行同步、计价的核算单据实体数据包
     *
     * @param allBizBillId 参数说明
     */
    private DynamicObject[] loadCostRecordDycs(Set<Long> allBizBillId) {
        // Loads cost records in status B or C for the given bills, leaving out group accounts. The
        // ids are queried first, then the full objects are loaded.
        Set<Long> costRecordIds = new HashSet<>(16);
        QFilter qf = new QFilter("bizbillid", "in", allBizBillId);
        qf.and(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        CalGroupAccountHelper cgaHelper = new CalGroupAccountHelper();
        cgaHelper.addNotGroupAcctFilter4Bill(qf);
        try (DataSet dataSet =
                     QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id",
                             qf.toArray(), null)) {
            for (Row row : dataSet) {
                long id = row.getLong("id");
                costRecordIds.add(id);
            }
        }
        String entity = "cal_costrecord";
        // Without the "ifromsubmit" parameter the records are loaded as cal_costrecord_subentity,
        // the same condition under which costRecordCostHandle prices them.
        if (null == calProcessContext.getCustomerParams("ifromsubmit")) {
            entity = "cal_costrecord_subentity";
        }
        DynamicObject[] costRecordDycs = BusinessDataServiceHelper.load(costRecordIds.toArray(),
                MetadataServiceHelper.getDataEntityType(entity));
        return costRecordDycs;
    }

    /**
     * @param bizBillIds 参数说明
     * @param minBookDate
     * @param maxBookDate
     * @description:确认核算单据期间
     * 期初单据且账簿日期不晚于当前期间---按成本账簿当前期间
     * 其他---按账簿日期所在期间
     *
     */
    private void resetCostRecordPeriod(Set<Long> bizBillIds, Date maxBookDate, Date minBookDate) {
        // Recomputes the period, write-off period and write-off date of the bill's cost records.
        // Records with the initial-bill flag can be placed in the cost account's current period
        // instead of their book date's period.
        List<Object[]> updateCostRecordParams = new ArrayList<>(16);
        String updateCostRecordPeriodSql = "update t_cal_calcostrecord set fperiodid = ?,"
                + "fwriteoffperiodid = ?,fwriteoffdate = ? where fid = ?";

        // Records are matched by bill id and by this processor's entity name, and the group
        // account filter is added as in the other queries.
        QFilter costRecordQF = new QFilter("bizbillid", "in", bizBillIds);
        costRecordQF.and(new QFilter("bizentityobject", "=", this.bizbillentityname));

        CalGroupAccountHelper cgaHelper = new CalGroupAccountHelper();
        cgaHelper.addNotGroupAcctFilter4Bill(costRecordQF);
        boolean resetBookDate = false;
        try (DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord",
                "id, costaccount, bookdate, bizdate, costaccount.calpolicy.periodtype as "
                        + "costperiodtype, isinitbill",
                costRecordQF.toArray(), null);) {

            Set<Long> periodTypeIdSet = new HashSet<>(16);
            // A copy is iterated so costRecordDs can still be joined below. Only records whose
            // business date differs from their book date add their period type, and only those
            // types take part in the join.
            for (Row costRecord : costRecordDs.copy()) {
                if (costRecord.getDate("bizdate").compareTo(costRecord.getDate("bookdate")) != 0) {
                    resetBookDate = true;
                    periodTypeIdSet.add(costRecord.getLong("costperiodtype"));
                }
            }

            // If every record's business date equals its book date, no period is recomputed.
            if (!resetBookDate) return;


            // Periods of the collected types that overlap the min..max book date range are read,
            // excluding adjustment periods.
            QFilter periodQF = new QFilter("periodtype", "in", periodTypeIdSet);
            periodQF.and("begindate", "<=", maxBookDate);
            periodQF.and("enddate", ">=", minBookDate);
            periodQF.and(new QFilter("isadjustperiod", "=", false));
            try (DataSet periodDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "bd_period", "id, periodtype, begindate, enddate",
                    periodQF.toArray(), null);) {
                //根据日期和期间类型对比 获取期间
                DataSet dataSet = costRecordDs
                        .join(periodDs).on("costperiodtype", "periodtype")
                        .select(
                                new String[]{"id as costrecordid", "bookdate", "isinitbill", "costaccount"},
                                new String[]{"id as periodid", "begindate", "enddate"}).finish()
                        .filter("bookdate >= begindate and bookdate <= enddate");
                // Each joined row pairs a cost record with the period that holds its book date,
                // with both ends of the period included.
                for (Row row : dataSet) {//更新数据
                    // For initial bills with a book date on or before the end of the account's
                    // current period, the current period is used and its begin date becomes the
                    // write-off date. An account with no current period raises an error.
                    if (row.getBoolean("isinitbill")) {
                        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(row.getLong("costaccount"));
                        if (null == currentPeriod) {
                            throw new KDBizException(ResManager.loadKDString("该成本账簿没有设置当前期间，可能还未启用。",
                                    "CostRecordBuilder_5", "fi-cal-business"));
                        }
                        Date enddate = currentPeriod.getDate("enddate");
                        Date bookdate = row.getDate("bookdate");
                        if (bookdate.compareTo(enddate) <= 0) {
                            long currentPeriodId = currentPeriod.getLong("id");
                            Timestamp begindate = new Timestamp(currentPeriod.getDate("begindate").getTime());
                            updateCostRecordParams
                                    .add(new Object[]{
                                            currentPeriodId,
                                            currentPeriodId,
                                            begindate,
                                            row.get("costrecordid")
                                    });
                            continue;
                        }
                        updateCostRecordParams
                                .add(new Object[]{
                                        row.get("periodid"),
                                        row.get("periodid"),
                                        row.get("bookdate"),
                                        row.get("costrecordid")
                                });
                    } else {
                        // Other records take the period containing their book date, and the book
                        // date itself becomes the write-off date.
                        updateCostRecordParams.add(new Object[]{row.get("periodid"),
                                row.get("periodid"), row.get("bookdate"), row.get("costrecordid")});
                    }
                }


            }
        }

        // One batched update writes all the recomputed periods.
        if (updateCostRecordParams.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCostRecordPeriodSql, updateCostRecordParams);
        }
    }

    /**
     * 获取标准成本的日期：审核日期与账簿日期为同一天时，取账簿日期加审核日期的时分秒；不是同一天时取账簿日期当天23:59:59
     *
     * @param auditdate 审核日期
     * @param bookdate  账簿日期
     * @return 标准成本日期，任一日期为空时返回审核日期
     */
    public static Date getStandardCostDate (Date auditdate, Date bookdate) {
        // If either date is null, the audit date is returned unchanged.
        if (null != auditdate && null != bookdate) {
            // On the same day, the result is the book date's day start plus the audit's hour,
            // minute and second. For an audit at 09:15:40, for example, the result is the book day
            // at 09:15:40.
            if (DateUtils.isTheSameDay(auditdate, bookdate)) {
                bookdate = DateUtils.getDayStartTime(bookdate);
                int hour = DateUtils.getIntByDate(auditdate, Calendar.HOUR_OF_DAY);
                int minute = DateUtils.getIntByDate(auditdate, Calendar.MINUTE);
                int second = DateUtils.getIntByDate(auditdate, Calendar.SECOND);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(bookdate);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, second);
                bookdate = calendar.getTime();
            } else {
                // When the days differ, the end of the book date's day is used, so any standard
                // cost that takes effect within that day still counts.
                bookdate = DateUtils.getDayEndTime(bookdate);
            }
            return bookdate;
        }
        return auditdate;
    }

    /**
     * @param infos 参数说明
     * @param type
     * @description:更新成本价格来源,反写核算单据
     */
    private void updateAfterCostPriceSource(DynamicObject[] infos, String type) {

        // Fills in the cost price source and the designated-cost flag on each entry, then saves
        // all records together. Zero-in/zero-out business types are read once from the common
        // settings.
        Set<Long> zeroInOutBizTypeIds = new HashSet<>();
        DynamicObject settingObj = CommonSettingHelper.getSettingObj();
        DynamicObjectCollection bizTypes = settingObj.getDynamicObjectCollection("zeroinoutbiztype");
        for (DynamicObject bizType : bizTypes) {
            zeroInOutBizTypeIds.add(bizType.getDynamicObject("fbasedataid").getLong("id"));
        }

        for (DynamicObject costRecord : infos) {
            DynamicObject bizentityobject = costRecord.getDynamicObject("bizentityobject");
            DynamicObjectCollection entrys = costRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                String accountType = entry.getString("accounttype");

                // Entries under a zerocost inventory scheme with the add-average or FIFO-by-period
                // method are marked as already calculated.
                DynamicObject invscheme = costRecord.getDynamicObject("invscheme");
                boolean zerocost = invscheme.getBoolean("zerocost");
                if (zerocost) {
                    if (AccountTypeEnum.ADD_AVERAGE.getValue().equals(accountType) || AccountTypeEnum
                            .FIN_FOUT_PERIOD.getValue().equals(accountType)) {
                        entry.set("iscalculated", true);
                    }
                }
                String costpricesource = entry.getString("costpricesource");
                // When the helper says the price source follows from the audit type and the
                // existing source, the entry is left unchanged.
                boolean isUpdateFromExpCalcute =
                        CostPriceSourceTypeHelper.isUpdateFromExpCalcute(type, costpricesource);
                if (isUpdateFromExpCalcute) {
                    continue;
                }
                BigDecimal unitactualcost = entry.getBigDecimal("unitactualcost");
                // For a non-zero unit cost, the add-average, special, FIFO-by-period and
                // standard-cost methods only get document specification when no source is set yet.
                // Any other method is overwritten with document specification.
                if (unitactualcost != null && unitactualcost.compareTo(BigDecimal.ZERO) != 0) {

                // 这些计价方法已有成本价格来源的,不处理
                    if ((AccountTypeEnum.ADD_AVERAGE.getValue().equals(accountType) || AccountTypeEnum
                            .SPECIAL_ACCT.getValue().equals(accountType) || AccountTypeEnum
                            .FIN_FOUT_PERIOD.getValue().equals(accountType) || AccountTypeEnum.STANDARDCOST
                            .getValue().equals(accountType))) {
                        //未设置成本价格来源时默认单据指定
                        if (StringUtils.isEmpty(costpricesource)) {
                            entry.set("costpricesource", CostPriceSourceTypeEnum.getCostPriceSourceValue(
                                    CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
                            entry.set("designatedcost",
                                    CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated());
                        }
                        continue;
                    }
                    // 单据指定
                    entry.set("costpricesource", CostPriceSourceTypeEnum.getCostPriceSourceValue(
                            CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
                    entry.set("designatedcost", CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated());
                    continue;
                }

                // The entity object's id is the entity number, so it is compared against receipt
                // bill names.
                String bizEntityObject = bizentityobject.getString("id");
                if ("im_purinbill".equals(bizEntityObject) || "im_mdc_omcmplinbill".equals(bizEntityObject) ||
                        "im_mdc_ominbill".equals(bizEntityObject) || "im_ospurinbill".equals(bizEntityObject)
                        || "im_otherinbill".equals(bizEntityObject)) {
                    // Gift lines on purchase, outsourced or other receipt bills get document
                    // specification.
                    boolean ispresent = entry.getBoolean("ispresent");
                    if (ispresent) {
                        entry.set("costpricesource", CostPriceSourceTypeEnum.getCostPriceSourceValue(
                                CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
                        entry.set("designatedcost", CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated());
                    }

                }
                // A zerocost inventory scheme sets document specification no matter which entity
                // the record comes from.
                if (zerocost) {
                    entry.set("costpricesource", CostPriceSourceTypeEnum.getCostPriceSourceValue(
                            CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
                    entry.set("designatedcost", CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated());
                }
                DynamicObject biztypeDy = costRecord.getDynamicObject("biztype");
                // A record with no business type uses 0, which matches no configured
                // zero-in/zero-out type.
                long biztype = 0;
                if (biztypeDy != null) {
                    biztype = biztypeDy.getLong("id");
                }
                //零出零入业务类型设置单据指定的成本价格来源
                if (zeroInOutBizTypeIds != null && zeroInOutBizTypeIds.contains(biztype)) {
                    // For zero-in/zero-out types under standard cost, only purchase and
                    // outsourced-purchase receipts get document specification.
                    if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
                        //标准成本下仅采购入库、委外入库单设置单据指定
                        if ("im_purinbill".equals(bizEntityObject) || "im_ospurinbill".equals(bizEntityObject)) {
                            entry.set("costpricesource", CostPriceSourceTypeEnum.getCostPriceSourceValue(
                                    CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
                            entry.set("designatedcost",
                                    CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated());
                        }
                        continue;
                    } else if (AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(accountType) || AccountTypeEnum
                            .FIN_FOUT.getValue().equals(accountType)) {
                        // For moving-average and FIFO under zero-in/zero-out types, document
                        // specification is always set.
                        entry.set("costpricesource", CostPriceSourceTypeEnum.getCostPriceSourceValue(
                                CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
                        entry.set("designatedcost",
                                CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated());
                        continue;
                    }
                }
            }
        }
        // All records are saved in one call, including records whose entries were not changed.
        if (infos.length > 0) {
            SaveServiceHelper.save(infos);
        }
    }

    // 获取基础资料变量的id
    private Long getBaseId(DynamicObject info, String baseIdKey) {
        // The id starts as the value of "<key>_id". It is replaced by the raw value only when that
        // value is a non-zero Long, so a DynamicObject value keeps the "_id" result.
        Long baseId = info.getLong(baseIdKey + "_id");
        Object baseIdObj = info.get(baseIdKey);

        if (baseIdObj instanceof Long && !baseIdObj.equals(0L)) {
            baseId = (Long) baseIdObj;
        }
        return baseId;

    }
}
