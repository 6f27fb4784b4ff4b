/*
 * Creates a cal_initbill record for each im_initbill that has no cal_initbill pointing back to it
 * yet, then updates the balance for the new records. execute first loads the enabled conversion
 * rules, their filters and each cost account's start period. It then finds pending source ids by
 * anti-joining im_initbill ids against existing bizbillid values. For each rule it builds the
 * field mapping, pages the pending ids and queries the filtered source rows. It groups the rows
 * into one draft per bill and owner, copies each draft once per cost account of that owner, saves
 * the copies and updates the balance. Instance maps cache owner accounts and start periods across
 * rules and pages, and the run's outcome is written to the "cal" app cache.
 */
package kd.fi.cal.business.extsysupgrade;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.InitBillOldBalanceCalculator;
import kd.fi.cal.business.process.inner.CalBillInfo;
import kd.fi.cal.business.process.inner.Field;
import kd.fi.cal.business.process.inner.FieldMappingResult;
import kd.fi.cal.common.constant.BillTypeConstants;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountType4CostAdjustHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.MaterialCategoryHandle;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.DynamicObjectUtils;

/**
 * @Description : 前期初始化单据同步生成核算初始化单据并更新余额的任务
 */
public class PrePeriodImInitBillSyncSubTask extends AbstractTask {

    /**
     * Records exceptions from execute before they are rethrown, and the time at which row
     * filtering ends.
     */
    private static final Log logger = LogFactory.getLog(PrePeriodImInitBillSyncSubTask.class);

    /**
     * Shared "cal" application cache; execute's finally block always writes the run result here
     * under the caller-supplied batch key.
     */
    private IAppCache CACHE = AppCache.get("cal");

    /**
     * Columns loaded for each conversion rule, including the fieldmap rows read by getFieldMapping
     * and dealExFieldSet and the serialized filter_tag read by initCalBillRules.
     */
    private static final String CALRULEFIELDS="id,number,calbill.id,calbill.number,fieldmap.calfield,fieldmap.sourcefield,fieldmap.isorgfield,fieldmap.orgtype,filter,filter_tag,fieldmap.isextendfield,errortip";

    /**
     *    规则id => 过滤条件
     */
    private Map<Long,List<QFilter>>ruleFilterMap = new HashMap<>(4);


    /**
     * Metadata of the source bill, used by getFieldMapping to resolve each source field name to a
     * property and find whether it lives on the header, an entry or a sub-entry.
     */
    private MainEntityType bizbillentitytype = MetadataServiceHelper.getDataEntityType("im_initbill");

    /**
     * Key of the source bill's entry collection; it is the prefix for entry ids in selectors and
     * the fallback when the entry key string is empty.
     */
    private String bizbillentrykey = "billentry";

    /**
     * Cost account columns; newInitCalBill reads id, calorg and calpolicy.currency from these rows
     * when it copies drafts.
     */
    private static final String COSTACCOUNTFIELDS="id,name,number,"
            +"calpolicy,calpolicy.currency,calpolicy.currency.amtprecision,calpolicy.currency.priceprecision,dividebasis,"
            + "calpolicy.currency.number,calpolicy.currency.name,calpolicy.convertmode,calpolicy.exratetable,"
            + "calpolicy.calbycostelement,calpolicy.supporttaxamt,"
            + "calorg,calorg.name,calorg.number";

    /**
     * 货主对应核算账簿
     * (货主 -> 核算账簿列表)
     */
    private Map<Long,DynamicObjectCollection>costAccountMap=new HashMap<>(32);


    /**
     * 核算单据对应的扩展字段
     * 核算单据id => 扩展字段集合
     */
    private Map<Long,Set<String>>exFieldMap=new HashMap<>(32);

    /**
     * 核算账簿 => 启用期间
     * entry.costaccount(核算账簿) entry.startperiod(启用期间)
     */
    private Map<Long,Long>costAcc2StartPeriod = new HashMap<>(4);

    /**
     * 单据的错误信息
     * 单据id => 错误信息
     */
    private Map<Long,SynBillErrInfo> errMap=new HashMap<>(32);

    /**
     * Supplies a fresh id to each cal_initbill entry row in newInitCalBill.
     */
    private IDGenerator initEIdGenerator = new IDGenerator("t_cal_initbillentry");
    /**
     * Supplies the bill id before saving, so the ids are already known when the balance operation
     * is called after the save.
     */
    private IDGenerator initIdGenerator = new IDGenerator("t_cal_initbill");
    /**
     * 是否使用新余额模型
     */
    private  boolean isNewBal=CalBalanceModelHelper.isNewBalance();

    /**
     * 业务单据转化为核算初始化单据的规则
     */
    private Set<DynamicObject> rules = new HashSet<>(4);


    /**
     * EAS同步是否处理核算范围及物料分类
     */
    private boolean eas_sync_handle_catrange =CalDbParamServiceHelper.getBoolean(CalDbParamConstant.EAS_SYNC_HANDLE_CATRANGE);

    /**
     * 按转单规则将尚未同步的前期初始化单据生成核算初始化单据，
     * 执行结果写入缓存，缓存键为参数 BATCHSTR 的值
     */
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        // Key under which the result string is cached; the caller is expected to poll the cache
        // with it.
        String BATCHSTR = (String) paramMap.get("BATCHSTR");
        // Page size for the pending id list; Guava's Lists.partition rejects a size that is not
        // positive.
        int batch_size = CalDbParamServiceHelper.getInteger(CalDbParamConstant.EAS_SYNC_BATCH_SIZE);
        // Stays "success" on both early returns, so a run with no rules or no pending bills still
        // reports success.
        String msg = "success";
        try {
            //1.初始化
            this.init();
            // With no enabled rules nothing is converted and only the success marker is cached.
            if (rules == null || rules.isEmpty()) {
                return;
            }
            //2.过滤前期初始化单据
            //1.1 已生成过的前期初始化
            DataSet initCalBillDS = getInitCalBillDS();
            //1.2 当前需要比对的EAS初始化单据
            DataSet initImBillDS = getInitImBillDS();
            // Example: if the source ids are {1,2,3} and existing cal bills carry bizbillid {2},
            // the pending set is {1,3}.
            Set<Long> needSyncInitImBillIds = getNeedSyncInitImBillIds(initCalBillDS, initImBillDS);
            if (needSyncInitImBillIds == null || needSyncInitImBillIds.isEmpty()) {
                return;
            }
            //3 转成初始化单据
            CalBillInfo calBillInfo = new CalBillInfo("cal_initbill");
            // The pending id set is computed once before this loop and is not refreshed as each
            // rule saves bills.
            for (DynamicObject rule : rules) {
                //3.1 规则字段映射
                FieldMappingResult mappingResult = getFieldMapping(rule, "cal_initbill", calBillInfo);
                //3.2 取源单分录货主字段
                String ownerkey = mappingResult.getOwnerField().getTotalkey();
                // Builds the key of the source entry id from the owner key, so that entries can be
                // told apart and deduplicated.
                StringBuilder bizEntryKey = new StringBuilder();
                String entryOwners[] = ownerkey.split("\\.");
                // 货主字段在表头时，以业务单据分录id区分分录
                if (entryOwners.length == 1) {
                    // An owner key with no dot is a header field, so the entry collection prefix
                    // is added. For example, "owner" becomes "billentry.id".
                    bizEntryKey.append(bizbillentrykey).append('.');
                }
                // Swaps the last segment for "id", so a key like "billentry.owner" yields
                // "billentry.id".
                entryOwners[entryOwners.length - 1] = "id";
                for (String name : entryOwners) {
                    bizEntryKey.append(name).append('.');
                }
                // Drops the trailing dot left by the loop.
                String bizEntryKeyStr = bizEntryKey.toString().substring(0, bizEntryKey.length() - 1);
                //3.3 生成基础查询字段
                String bizSelector = getBizBillSelector(mappingResult.getBizFieldSet());
                // These are substring tests; they make sure the entry id, auditor and auditdate
                // are selected, because setEntry and setCalBillHead read them from each row.
                if (!bizSelector.contains(bizEntryKeyStr)) {
                    bizSelector += "," + bizEntryKeyStr;
                }
                if (!bizSelector.contains("auditor")) {
                    bizSelector += ",auditor";
                }
                if (!bizSelector.contains("auditdate")) {
                    bizSelector += ",auditdate";
                }
                String finalBizSelector = bizSelector;

                //3.4获取规则对应的过滤条件,根据条件和初始化id过滤
                List<QFilter> filters = ruleFilterMap.get(rule.getLong("id"));
                //3.5 构造扩展字段集合
                Set<String> exFieldSet = dealExFieldSet(rule);

                //3.6 准备头字段映射,分录字段映射
                Map<Field, Field> headMapping = mappingResult.getHeadmap();
                Map<Field, Field> entryMapping = mappingResult.getEntrymap();

                // Splits the pending ids into pages. For example, 250 ids with a batch size of 100
                // give pages of 100, 100 and 50, each queried and saved separately.
                List<List<Long>> pageList = Lists.partition(Arrays.asList(needSyncInitImBillIds.toArray(new Long[0])), batch_size);
                pageList.forEach(list -> {
                    // A fresh map for each page, so drafts from different pages are never merged
                    // into one bill.
                    Map<String, DynamicObject> ownerMapCalBill = new HashMap<>(batch_size);
                    //3.7 取得过滤后的单据信息
                    Map<Long, DynamicObjectCollection> validEntryMaps = getValidEntrys(rule, list, finalBizSelector, bizEntryKeyStr, filters);
                    //获取 billId - 业务主体ids
                    Map<Long, Set<Long>> billOwnerMap = getbillOwnerMap(ownerkey, validEntryMaps);

                    for (Map.Entry<Long, DynamicObjectCollection> entry : validEntryMaps.entrySet()) {
                        long billId = entry.getKey();

                        DynamicObjectCollection bizBillColl = entry.getValue();
                        if (bizBillColl.isEmpty()) {
                            continue;
                        }

                        for (DynamicObject billentry : bizBillColl) {
                            // A bill whose entries have different owners produces one draft per
                            // owner.
                            long ownerId = billentry.getLong(ownerkey);
                            //3.8 获取货主对应的成本账簿，一个货主可能对应多个
                            DynamicObjectCollection costaccounts = getAllCostAccount(ownerId);
                            //先根据billId和ownerId获取，解决 同一单据分录行货主不一致时处理
                            DynamicObject calBill = ownerMapCalBill.get(billId + "," + ownerId);
                            //初始化头
                            if (calBill == null) {
                                //设置初始化头字段
                                calBill = setCalBillHead(ownerMapCalBill, billId, headMapping, billentry, ownerId);
                            }
                            //设置初始化分录
                            setEntry(bizEntryKeyStr, exFieldSet, entryMapping, billentry, calBill);
                        }
                    }
                    Iterator<Map.Entry<String, DynamicObject>> it = ownerMapCalBill.entrySet().iterator();
                    List<DynamicObject> initCalBills = new ArrayList(4);
                    while (it.hasNext()) {
                        Map.Entry<String, DynamicObject> id2calBill = it.next();
                        String idKey = id2calBill.getKey();
                        // Splits the composite key back into its bill and owner ids.
                        long billId = Long.parseLong(idKey.split(",")[0]);
                        long ownerId = Long.parseLong(idKey.split(",")[1]);
                        //3.9 取货主匹配到的成本账簿
                        DynamicObjectCollection costAccounts = costAccountMap.get(ownerId);
                        // An owner with no matching cost account yields an empty collection here,
                        // so its draft is dropped and nothing is saved for it.
                        for (DynamicObject costAcc : costAccounts) {
                            initCalBills.add(newInitCalBill(id2calBill.getValue(), costAcc));
                        }
                    }
                    //3.9.2 保存单据
                    if (!initCalBills.isEmpty()) {
                        DynamicObject[] infos = initCalBills.toArray(new DynamicObject[0]);
                        // When the database parameter is on, calculation range and material
                        // category are resolved on the unsaved bills. Range problems are recorded
                        // in errMap.
                        if (eas_sync_handle_catrange) {
                            //3.9.3 处理核算范围
                            new AccountType4CostAdjustHelper(infos).handleCalRangeAccType4InitBill(errMap);
                            //3.9.4 处理物料分类
                            MaterialCategoryHandle.handle4Bill(infos);
                        }
                        // The bills carry their generated ids, so the balance step after the save
                        // can refer to them.
                        SaveServiceHelper.save(infos);
                        //3.10 更新余额表
                        if (isNewBal) {
                            // The new balance model takes the saved bill ids and runs the balance
                            // operation for cal_initbill.
                            Set<Long> billIds = new HashSet<>(4);
                            for (DynamicObject info : infos) {
                                billIds.add(info.getLong("id"));
                            }
                            BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
                            balanceOpInvoker.setEntity("cal_initbill");
                            balanceOpInvoker.invokeBalOp(billIds, null);
                        } else {
                            // The old balance model recalculates directly from the saved bill
                            // objects.
                            new InitBillOldBalanceCalculator().updateAudit(infos);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // The trace id is cached in place of "success" so the caller can find the log, and the
            // exception is then rethrown.
            msg = "error-traceid:"+RequestContext.get().getTraceId();
            logger.error(e);
            throw e;
        } finally {
            // Runs on every path, including the early returns, so the batch key always gets a
            // value.
            CACHE.put(BATCHSTR, msg);
        }
    }




    /**
     * 初始化
     */
    private void init(){
        // Rules must be loaded first, because the rule filter map they build is used when the
        // pending source ids are queried.
        this.initCalBillRules();
        this.initCostAccountStartPeriodMap();
    }

    /**
     * Maps each enabled cost account to its start period from system control rows. If an account
     * appears more than once, the last row read wins. The try block closes the DataSet after
     * iteration.
     */
    private void initCostAccountStartPeriodMap(){
        QFilter filter = new QFilter("entry.costaccount.enable", "=",true);
        String fields = "org,entry.costaccount,entry.startperiod";
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_sysctrlentity", fields, filter.toArray(), null);
        try(DataSet _tmpSet = dataSet){
            for (Row row : _tmpSet) {
                costAcc2StartPeriod.put(row.getLong("entry.costaccount"), row.getLong("entry.startperiod"));
            }
        }

    }



    /**
     * Copies one owner draft into a new cal_initbill tied to one cost account. It takes calorg,
     * local currency and period from that account, and the period is null if the account has no
     * enabled start period. Status is set to "C" and calculation status to "A".
     */
    private DynamicObject newInitCalBill(DynamicObject calInitBill,DynamicObject costAccount){
        Long costAccountId = costAccount.getLong("id");
        DynamicObject newInitBill = BusinessDataServiceHelper.newDynamicObject("cal_initbill");
        DynamicObjectUtils.copy(calInitBill,newInitBill);
        Long id = initIdGenerator.getId();
        newInitBill.set("id", id);
        newInitBill.set("costaccount_id", costAccountId);
        newInitBill.set("calorg", Long.valueOf(costAccount.getLong("calorg")));
        newInitBill.set("calorg_id", Long.valueOf(costAccount.getLong("calorg")));
        newInitBill.set("period", costAcc2StartPeriod.get(costAccountId));
        newInitBill.set("localcurrency", costAccount.get("calpolicy.currency"));
        newInitBill.set("billstatus", "C");
        newInitBill.set("calstatus", "A");
        //设置分录信息
        DynamicObjectCollection entrys = newInitBill.getDynamicObjectCollection("entryentity");
        // Each copy gets new entry ids, so several copies from one draft do not share entry ids.
        for (DynamicObject entry : entrys) {
            entry.set("id",initEIdGenerator.getId());
            entry.set("ecalstatus","A");
            entry.set("entrystatus","C");
        }
        // Adds exactly one sub-entry per entry, with fixed cost element and sub-element ids, and
        // fills it with the entry's quantities, prices and yearly in and out figures.
        for (DynamicObject entry : entrys) {
            DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
            DynamicObject subEntryRow = subEntrys.addNew();
            subEntryRow.set("costelement", Long.valueOf(773126985240072192L));
            subEntryRow.set("costsubelement", Long.valueOf(773175233367685120L));
            subEntryRow.set("sub_material", entry.get("material_id"));
            subEntryRow.set("sub_baseunit", entry.get("baseunit_id"));
            subEntryRow.set("sub_baseqty", entry.get("baseqty"));
            subEntryRow.set("sub_price", entry.get("price"));
            subEntryRow.set("sub_amount", entry.get("amount"));
            subEntryRow.set("sub_baseqty", entry.get("baseqty"));
            subEntryRow.set("sub_yearinqty", entry.get("yearinqty"));
            subEntryRow.set("sub_yearincost", entry.get("yearincost"));
            subEntryRow.set("sub_yearissueqty", entry.get("yearissueqty"));
            subEntryRow.set("sub_yearissuecost",entry.get("yearissuecost"));
        }
        return newInitBill;
    }

    /**
     * Builds a draft head from the first source row of a bill and owner pair using the head
     * mapping. It sets bizbillid from the row's id, which is the source header id, and sets status
     * "A". It also registers the draft in the page map under the composite key.
     */
    private DynamicObject setCalBillHead(Map<String, DynamicObject> ownerMapCalBill,long billId,
                                         Map<Field, Field> headMapping,DynamicObject billentry,long ownerId){
        DynamicObject calBill = BusinessDataServiceHelper.newDynamicObject("cal_initbill");
        for (Map.Entry<Field, Field> mapEntry : headMapping.entrySet()) {
            calBill.set(mapEntry.getKey().getTotalkey(),
                    billentry.get(mapEntry.getValue().getTotalkey()));
        }
        calBill.set("bizbillid",billentry.get("id"));
        calBill.set("bizentityobject","im_initbill");
        calBill.set("billtype",BillTypeConstants.INITCAL_BILL);
        calBill.set("billstatus","A");
        //设置审核人 审核日期
        calBill.set("auditor",billentry.get("auditor"));
        calBill.set("auditdate",billentry.get("auditdate"));

        calBill.set("billno",billentry.get("billno"));
        ownerMapCalBill.put(billId+","+ownerId,calBill);
        return calBill;
    }

    /**
     * Appends one entry to the draft for each source row. Mapped fields are set by property name,
     * because the new row already belongs to the entry collection.
     */
    private void setEntry(String bizEntryKeyStr,
                          Set<String> exFieldSet,
                          Map<Field, Field> entryMapping,DynamicObject billentry,DynamicObject calBill){
        DynamicObjectCollection entryCol = calBill.getDynamicObjectCollection("entryentity");
        DynamicObject calBillEntry = entryCol.addNew();
        // Reads the size after addNew, so seq is numbered from 1 in insertion order.
        calBillEntry.set("seq", Integer.valueOf(entryCol.size()));
        for (Map.Entry<Field, Field> entryMap : entryMapping.entrySet()) {
            calBillEntry.set(entryMap.getKey().getProperty(),
                    billentry.get(entryMap.getValue().getTotalkey()));
        }
        // When no entry key string is given, the default "billentry.id" column is used.
        if(StringUtils.isEmpty(bizEntryKeyStr)){
            calBillEntry.set("bizbillentryid",billentry.get(bizbillentrykey + ".id"));
        }else{
            calBillEntry.set("bizbillentryid",billentry.get(bizEntryKeyStr));
        }
        calBillEntry.set("srcbizentityobject","im_initbill");
        exFieldMap.put(calBill.getLong("id"),exFieldSet);
    }

    /**
     * 返回货主对应的所有已审核、已启用的核算账簿（剔除组账簿），结果按货主缓存
     * @param ownerId 货主id
     * @return 核算账簿集合
     */
    private DynamicObjectCollection getAllCostAccount(long ownerId) {
        // The result is cached per owner, including empty results, so each owner is queried at
        // most once per task instance.
        DynamicObjectCollection accountcoll = costAccountMap.get(ownerId);
        if (accountcoll == null) {
            DynamicObjectCollection coll = AccountingSysHelper.getAccountingSysCollsByOwner(ownerId, null);
            // Seeds the condition with an always-false term. With no accounting systems, the OR
            // stays false and no account is returned.
            QFilter q = QFilter.of("1 <> 1");
            for (DynamicObject info : coll) {
                long calSystemId = info.getLong("id");
                long calOrgId = info.getLong("calorgid");
                // Each accounting system adds a term matching that system together with its
                // calculation organization.
                QFilter q1 = new QFilter("calsystem", "=", calSystemId);
                q1.and("calorg", "=", calOrgId);
                q.or(q1);
            }
            q.and("status", "=", "C");
            q.and("enable", "=", "1");
            //增加过滤，剔除成本账簿组账簿
            new CalGroupAccountHelper().addNotGroupAcctFilterSelf(q);
            accountcoll = QueryServiceHelper.query("cal_bd_costaccount", COSTACCOUNTFIELDS, q.toArray());
            costAccountMap.put(ownerId, accountcoll);

        }
        return accountcoll;
    }

    /**
     *  构造扩展字段集合
     * @param rule 转单规则
     * @return 标记为扩展字段的核算字段名
     */
    private Set<String> dealExFieldSet(DynamicObject rule){
        // The set is rebuilt for every call, so it holds only the current rule's extension fields.
        Set<String> exFieldSet = new HashSet<>(8);
        for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
            boolean isExtendField = ruleEntry.getBoolean("isextendfield");
            if (!isExtendField) {
                continue;
            }
            //记录扩展字段对应的核算字段
            String calFieldName = ruleEntry.getString("calfield");
            exFieldSet.add(calFieldName);
        }
        return exFieldSet;
    }

    /**
     * Builds a map from bill id to its owner ids. A bill whose row collection is empty still gets
     * an empty set, because computeIfAbsent runs before the emptiness check.
     */
    private Map<Long,Set<Long>> getbillOwnerMap(String ownerkey,Map<Long, DynamicObjectCollection> validEntryMaps){
        Map<Long, Set<Long>> billOwnerMap = new HashMap<>(4);
        for (Map.Entry<Long, DynamicObjectCollection> entry : validEntryMaps.entrySet()) {
            long billId = entry.getKey();
            Set<Long> ownerSet = billOwnerMap.computeIfAbsent(billId, k -> new HashSet<>(8));
            DynamicObjectCollection bizBillColl = entry.getValue();
            if (bizBillColl.isEmpty()) {
                continue;
            }
            for (DynamicObject billentry : bizBillColl) {
                ownerSet.add(billentry.getLong(ownerkey));
            }
        }
        return billOwnerMap;
    }

    /**
     * 获取符合条件的分录
     *
     * @param bizEntryKey  源单分录ID的key
     * @return 单据id => 分录集合
     */
    protected Map<Long, DynamicObjectCollection> getValidEntrys(DynamicObject rule, Object bizBillID,
                                                                String selectors, String bizEntryKey,List<QFilter> filters) {

        // Combines the rule's own filters with the page's id list, so only the current page's
        // bills that satisfy the rule are queried.
        List<QFilter> allFitlers = new ArrayList<>(4);
        allFitlers.addAll(filters);
        allFitlers.add(new QFilter("id", "in", bizBillID));



        DynamicObjectCollection bizBillColl = QueryServiceHelper.query("im_initbill", selectors,
                allFitlers.toArray(new QFilter[0]));
        Map<Long, DynamicObjectCollection> map = new HashMap<>();
        // Entry ids already taken, tracked across every bill of the page. If the flat query
        // returns an entry more than once, only its first row is kept.
        Set<Long> hasEntryIds = new HashSet<>(16);
        for (DynamicObject info : bizBillColl) {
            long id = info.getLong("id");
            DynamicObjectCollection coll = map.get(id);
            if (coll != null) {
                boolean isExist = false;
                if (!hasEntryIds.add(info.getLong(bizEntryKey))) {
                    isExist = true;
                }
                if (!isExist) {
                    coll.add(info);
                }
                continue;
            }
            // Starts a bill's collection and records its first entry id, so later repeats of that
            // entry are skipped.
            coll = new DynamicObjectCollection();
            coll.add(info);
            map.put(id, coll);
            hasEntryIds.add(info.getLong(bizEntryKey));
        }

        logger.info("SyncBizBill4AuditServiceProcess-结束过滤符合条件的分录：" + System.currentTimeMillis());
        return map;
    }

    private String getBizBillSelector(Collection<Field> bizFields) {

        // Joins each source field's full key with commas, then trims the trailing comma; the
        // mapping is expected to contain at least one field.
        StringBuilder bizSelectorsSb = new StringBuilder();
        for (Field bizField : bizFields) {
            bizSelectorsSb.append(bizField.getTotalkey()).append(',');
        }
        bizSelectorsSb.setLength(bizSelectorsSb.length() - 1);
        String fields = bizSelectorsSb.toString();
        //      如果字段不包含分录主键，则加上
        if (!fields.contains(bizbillentrykey + ".id")) {
            fields = bizbillentrykey + ".id," + fields;
        }
        return fields;
    }

    /**
     * 构造字段映射
     *
     * @param rule 转单规则
     * @param calBillNumber 核算单据标识
     * @param calBillInfo 核算单据信息
     * @return 字段映射结果
     */
    private FieldMappingResult getFieldMapping(DynamicObject rule, String calBillNumber, CalBillInfo calBillInfo) {
        FieldMappingResult result = new FieldMappingResult();
        for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
            String bizFieldName = ruleEntry.getString("sourcefield");
            // Rows without a source field are ignored; so are rows whose fields cannot be
            // resolved, and fields in link entries.
            if (StringUtils.isEmpty(bizFieldName)) {
                continue;
            }

            String calFieldName = ruleEntry.getString("calfield");
            IDataEntityProperty calEntity = calBillInfo.getType().findProperty(calFieldName);//表单实体属性字段
            // Only the first segment of a dotted source name is looked up. For example,
            // "material.number" is resolved through "material".
            IDataEntityProperty bizEntity = bizbillentitytype.findProperty(bizFieldName.split("\\.")[0]);//业务来源单据实体属性字段

            if (calEntity == null || bizEntity == null) {
                continue;
            } else {
                IDataEntityType parentyCalEntity = calEntity.getParent();
                IDataEntityType parentBizEntity = bizEntity.getParent();

                if (parentyCalEntity instanceof LinkEntryType || parentBizEntity instanceof LinkEntryType) {
                    continue;
                }
                Field bizField = null;
                Field calField;
                if (parentyCalEntity instanceof EntryType) {
                    calField = new Field(calFieldName, true, calBillInfo.getEntrykey(), calEntity);
                } else {
                    calField = new Field(calFieldName, false, null, calEntity);
                }
                // A source field in a sub-entry gets the entry key "billentry.<sub-entry name>", a
                // field in an entry gets "billentry", and a header field gets none.
                if (parentBizEntity instanceof SubEntryType) {
                    bizField = new Field(bizFieldName, true, bizbillentrykey + "." + parentBizEntity.getName(),
                            bizEntity);
                } else if (parentBizEntity instanceof EntryType) {
                    bizField = new Field(bizFieldName, true, bizbillentrykey, bizEntity);
                } else {
                    bizField = new Field(bizFieldName, false, null, bizEntity);
                }
                // The cal field whose full key is the entry key plus ".owner" marks its source
                // field as the owner field, which execute uses to group drafts.
                if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".owner")) {
                    result.setOwnerField(bizField);
                }
                if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".companyorg")) {
                    result.setCalOrgField(bizField);
                }
                result.addMapping(calField, bizField);
            }

        }
        // A rule with no owner mapping stops the whole run with a business exception.
        if (!result.hasOwnerField()) {
            String msg = String.format(ResManager.loadKDString("%1$s映射规则没有配置货主字段。", "SyncBizBill4AuditServiceProcess_5", "fi-cal-business", new Object[0]),
                    calBillNumber);
            throw new KDBizException(msg);
        }
        return result;
    }


    /**
     * 过滤需要生成计算单据的初始化单
     * @param initCalBillDS 已生成的核算初始化单据
     * @param initImBillDS 库存初始化单据
     * @return 尚未生成核算初始化单据的库存初始化单据id
     */
    private Set<Long> getNeedSyncInitImBillIds(DataSet initCalBillDS,DataSet initImBillDS){

        // A left join on id = bizbillid followed by a null filter keeps only source ids with no
        // existing cal_initbill.
        DataSet dataSet= initImBillDS.join(initCalBillDS,JoinType.LEFT)
                .on("id", "bizbillid")
                .select(new String[]{"id"}, new String[]{"bizbillid"})
                .finish()
                .where("bizbillid = null");
        // Collected into a Set, so ids repeated across rule inputs are counted once.
        Set<Long> needSyncInitImBillIds = new HashSet<>(4);
        for (Row row : dataSet) {
            needSyncInitImBillIds.add(row.getLong("id"));
        }
        return  needSyncInitImBillIds;
    }


    private  DataSet getInitImBillDS(){
        // Builds one source id input per rule, each using that rule's filter list. A rule with an
        // empty list selects every im_initbill.
        List<Input> initImInputs = new ArrayList(4);
        for (List<QFilter> value : ruleFilterMap.values()) {
            OrmInput input = new OrmInput(this.getClass().getName(), "im_initbill", "id",
                    value.toArray(new QFilter[0]));
            initImInputs.add(input);
        }
        DataSet initCalBillDS = Algo.create(this.getClass().getName()).createDataSet(initImInputs.toArray(new Input[0]));
        return initCalBillDS;
    }

    private  DataSet getInitCalBillDS(){
        // Reads bizbillid from every cal_initbill with no filter, so any existing cal bill with a
        // matching bizbillid excludes the source id.
        DataSet initCalBillDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill", "bizbillid", null, null);
        return  initCalBillDS;
    }
    /**
     * 从数据库取转单规则
     */
    private void initCalBillRules() {
        QFilter filter = new QFilter("sourcebill.number","=","im_initbill");
        filter.and(new QFilter("enable","=","1"));
        // Loads only enabled rules whose source bill number is im_initbill, with the columns in
        // CALRULEFIELDS.
        DynamicObject[] billRules = BusinessDataServiceHelper.load("cal_calbillrule", CALRULEFIELDS, filter.toArray());
        for (DynamicObject rull : billRules) {
            if(rull !=null){
                rules.add(rull);
            }
        }

        for (DynamicObject rule : rules) {
            // A filter_tag holds a serialized FilterCondition. It is built against the im_initbill
            // metadata into one QFilter, and an empty tag leaves the rule's list empty.
            String ruleFilter = rule.getString("filter_tag");
            List<QFilter> list = new ArrayList<>(4);
            if(StringUtils.isNotEmpty(ruleFilter)){
                FilterCondition filterCondition = SerializationUtils.fromJsonString(ruleFilter, FilterCondition.class);
                FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType("im_initbill"), filterCondition);
                filterBuilder.buildFilter();
                list.add(filterBuilder.getQFilter());
            }
            ruleFilterMap.put(rule.getLong("id"),list);
        }


    }


}
