/*
 * Turns bills of entity im_initbill into initial cost-accounting bills (cal_initbill). Each cost
 * account of each owner on a bill gets its own bill. doProcessor calls init, which loads the
 * entity metadata, the enabled mapping rules and the entry key. It then calls createInitCalBill.
 * For each rule, that method maps fields, filters entries, builds one template bill per bill and
 * owner, and copies the template once per cost account that has no bill yet. The copies pass
 * through accounting-type, standard-cost and stop-sync helpers, which write failures into the
 * shared errMap. Bills without errors are saved and may be submitted and audited. The finally
 * block in doProcessor reports every errMap entry.
 */
package kd.fi.cal.business.process.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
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
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.inner.CalBillInfo;
import kd.fi.cal.business.process.inner.Field;
import kd.fi.cal.business.process.inner.FieldMappingResult;
import kd.fi.cal.business.process.inner.FilterInfoChecker;
import kd.fi.cal.common.constant.BillTypeConstants;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountType4CostAdjustHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.MulCalBillSyncRuleHelper;
import kd.fi.cal.common.helper.StopSyncBizBillHelper;
import kd.fi.cal.common.helper.SynBizBillHelper;
import kd.fi.cal.common.model.CostAccountInfo;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.DynamicObjectUtils;

/**
 * @Description  该插件主要用于同步业务单据到生成初始核算单
 */
public class CreateInitCalBillProcess  extends AbstractBizProcessor {
    private static final Log logger = LogFactory.getLog(CreateInitCalBillProcess.class);
    /**
     * Columns loaded for each mapping rule in getCalBillRules: fieldmap rows supply calfield,
     * sourcefield and isextendfield, and filter_tag feeds both FilterInfoChecker and
     * getValidEntrys.
     */
    private static final String CALRULEFIELDS = "id,number,calbill.id,calbill.number,fieldmap.calfield,fieldmap.sourcefield,fieldmap.isorgfield,"
            + "fieldmap.orgtype,filter,filter_tag,fieldmap.isextendfield,errortip";
    /**
     * Columns queried for each owner in getAllCostAccount; newInitCalBill reads id, calorg,
     * calpolicy.currency and calpolicy.exratetable from these rows.
     */
    private static final String COSTACCOUNTFIELDS = "id,name,number,calpolicy,calpolicy.currency,calpolicy.currency.amtprecision,calpolicy.currency.priceprecision,"
        + "dividebasis,calpolicy.currency.number,calpolicy.currency.name,calpolicy.convertmode,calpolicy.exratetable,calpolicy.calbycostelement,calpolicy.supporttaxamt,"
        + "calorg,calorg.name,calorg.number";
    /*成本核算账簿的缓存*/
    private Map<Long, DynamicObjectCollection> costAccountMap = new HashMap<>(32);
    /*业务单-核算规则映射*/
    private Map<String, CalBillInfo> calbilltypemap;
    /*业务单的实体类*/
    private MainEntityType bizbillentitytype;
    /*业务单的实体名称*/
    private String bizbillentityname;
    /*业务单主键分录的分录id*/
    private String bizbillentrykey;
    /*网控实体对象*/
    private DynamicObject bizEntityObject;
    /*扩展字段*/
    private Map<Long, Set<String>> exFieldMap = new HashMap<>(32);
    /*核算规则*/
    private Collection<DynamicObject> rules = new HashSet<>(16);
    /*错误信息*/
    private Map<Long, SynBillErrInfo> errMap = new HashMap<>(32);
    /*是否为审核后校验生成核算单 true 表示  审核后生成*/
    private boolean isAuditCheck = false;

    /**
     * 单据处理
     * @param params         其他参数
     * @param bizBills       需要处理的数据
     */
    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) {
        // Returns before the try block, so an empty or null array reports no errors at all.
        if(bizBills == null || bizBills.length < 1 ) {
            return;
        }
        // Only the first bill's entity type is examined; the whole array is treated as that
        // entity.
        bizbillentityname = bizBills[0].getDataEntityType().getName();
        // Bills of any other entity are ignored by this processor.
        if(!"im_initbill".equals(bizbillentityname)){
            return;
        }
        //是否为审核后校验生成核算单 true 表示  审核后生成
        if (params != null && params.containsKey("isAuditCheck")) {
            // Switches to check-only mode: bill-status filter failures are dropped, billstatus
            // filter rows are widened in getValidEntrys, and nothing is saved, submitted or
            // audited.
            this.isAuditCheck = (Boolean) params.get("isAuditCheck");
        }
        try {
            DynamicObject bizBill = bizBills[0];
            if(bizBill == null){
                throw new KDBizException(ResManager.loadKDString("业务单据不存在，可能已经被删除了。",
                    "SyncBizBill4AuditServiceProcess_0", "fi-cal-business"));
            }
            // Metadata, rules and the entry key come only from this first bill and serve every
            // bill in the array; init must run before createInitCalBill, which reads those fields.
            init(bizBill);
            //初始化后再次判断是否是初始化业务单
            //如果是的话 则继续处理业务单据
            if(!"im_initbill".equals(bizbillentityname)){
                return;
            }
            createInitCalBill(bizBills);
        } finally {
            // Runs even when an exception escapes, so errors gathered before the failure are still
            // passed, one per business bill id, to addErrorMsg.
            if (!errMap.isEmpty()) {
                // 构建异常信息
                for (Map.Entry<Long, SynBillErrInfo> entry : errMap.entrySet()) {
                    addErrorMsg(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     *  生成初始核算单
     */
    private void createInitCalBill(DynamicObject[] bizBills) {
        // With no enabled rule for the entity, every bill gets an error with code "5" and nothing
        // is generated.
        if(rules.isEmpty()){
            String msg = ResManager.loadKDString("业务单据没有配置映射关系。",
                "SyncBizBill4AuditServiceProcess_1", "fi-cal-business");
            for(DynamicObject info : bizBills){
                errMap.put(info.getLong("id"), new SynBillErrInfo("5",msg));
            }
            return ;
        }
        int bizSize = bizBills.length;
        // idSet is the working set of bill ids: filter failures and bills that already have all
        // their bills are removed from it, so later rules and queries only see bills still in
        // play.
        Set<Long> idSet = new HashSet<>(bizSize);
        for(DynamicObject info : bizBills){
            idSet.add(info.getLong("id"));
        }
        if(idSet.isEmpty()){
            return;
        }
        /*初始核算单缓存，业务单据id和货主id的组合作为key，初始核算单作为value*/
        Map<String,DynamicObject> ownerMapCalBill = new HashMap<>(bizSize);
        /*记录成本核算启用期间的*/
        Map<Long, DynamicObject> costAcc2StartPeriod = new HashMap<>(16);
        /*owner记录*/
        Map<Long, DynamicObject> ownerMap = new HashMap<>(16);
        Map<Long, Boolean> AccEndInitMap = new HashMap<>(16);
        /*bill 与 owner的映射*/
        Map<Long,Set<Long>> billOwnerMap = new HashMap<>(bizSize);
        /*业务单据id与已存在核算单数量的映射*/
        Map<Long,Integer> billcountsMap = new HashMap<>(bizSize);
        /*成本核算账簿信息，用于处理标准成本*/
        Map<Long, CostAccountInfo> costAcc2Std = new HashMap<>(16);
        /*已存在的初始核算单*/
        Set<String> existInitBill = new HashSet<>(bizSize);
        /*初始核算单和汇率表的映射*/
        Map<Long, Long> calBillExratetableMap = new HashMap<>(16);
        /*业务单据和币别的映射*/
        Map<Long, Long> billCurrencyMap = new HashMap<>(bizSize);
        /*单据个数*/
        int genIniBillNum = 0;
        /*错误提示*/
        String errortip = null;
        /*校验失败的单据及原因*/
        Map<Long,String> unValidIdMap = new HashMap<>(16);

        // The checker loads the bills once by id; each rule then reuses it with its own selector
        // and filter.
        FilterInfoChecker checker = new FilterInfoChecker(bizbillentityname, idSet);
        checker.loadSyncBillsByID();

        /*核算单标识 + 业务单据id */
        Set<String> genCalEntityBizBillIdStrs = new HashSet<>(16);
        /*被多个规则匹配的业务单据id*/
        Set<Long> mulRuleBillIds = new HashSet<>(16);
        // Every rule targets one cal bill entity; templates from all rules accumulate in
        // ownerMapCalBill.
        for(DynamicObject rule : rules){
            if(StringUtils.isEmpty(errortip)) {
                errortip = rule.getString("errortip");
            }
            DynamicObject calBill = rule.getDynamicObject("calbill");
            String calBillNumber = calBill.getString("number");
            // Existing cal bills of this rule's entity linked to the bills; genExistBillSet turns
            // them into per-bill counts and "billId,costAccountId" keys used for skipping.
            DynamicObjectCollection coll = QueryServiceHelper.query(calBillNumber,"id,bizbillid,costaccount",new QFilter("bizbillid", "in", idSet).toArray());
            genExistBillSet(billcountsMap, existInitBill, coll);
            FieldMappingResult mappingResult = getFieldMapping(rule,calBillNumber);
            String ownerkey = mappingResult.getOwnerField().getTotalkey();
            StringBuilder bizEntryKey = new StringBuilder();
            // Builds the entry id key from the owner key by replacing its last segment with id.
            // For example, "billentry.owner" becomes "billentry.id", and a header-level "owner"
            // becomes just "id".
            String[] entryOwners = ownerkey.split("\\.");
            entryOwners[entryOwners.length - 1] = "id";
            for(String name : entryOwners) {
                bizEntryKey.append(name).append('.');
            }
            String bizEntryKeyStr = bizEntryKey.toString().substring(0, bizEntryKey.length() -1);
            // 货主字段在表头时，以业务单据分录id区分分录
            if ("id".equals(bizEntryKeyStr)) {
                bizEntryKeyStr = bizbillentrykey + ".id";
            }
            String bizSelector = getBizBillSelector(mappingResult.getBizFieldSet());
            // The entry id column must be queried so getValidEntrys can group rows and drop
            // repeated entries by it.
            if (!bizSelector.contains(bizEntryKeyStr)) {
                bizSelector  = bizSelector + "," + bizEntryKeyStr;
            }
            String filter = rule.getString("filter_tag");
            checker.setBizSelector(bizSelector);
            checker.setFilterStr(filter);
            // Returns bill id mapped to the reason for bills that fail this rule's filter.
            Map<Long,String> checkErrorInfos = checker.doCheckErrorInfo();
            if (isAuditCheck) {
                // In audit-check mode, failures whose message mentions the bill-status label are
                // ignored, because getValidEntrys rewrites the billstatus condition itself.
                removeIgnoreBillIds(checkErrorInfos);
            }
            unValidIdMap.putAll(checkErrorInfos);
            // Failed bills leave the working set, so neither this rule's entry query nor later
            // rules see them; their reasons become errors at the end.
            idSet.removeAll(checkErrorInfos.keySet());
            Map<Long, DynamicObjectCollection> validEntryMaps = getValidEntrys(rule,idSet,bizSelector,bizEntryKeyStr);
            /*保持bill与owner的映射关系*/
            getbillOwnerMap(billOwnerMap, ownerkey, validEntryMaps);

            /*map的数据结构 单据id和单据entry集合*/
            for(Map.Entry<Long, DynamicObjectCollection> entry : validEntryMaps.entrySet()) {
                long billId = entry.getKey();
                DynamicObjectCollection bizBillColl = entry.getValue();
                if(bizBillColl.isEmpty()){
                    continue;
                }
                // The key joins the cal bill number and the bill id. A failed add means another
                // rule for the same cal bill entity already produced this bill, so the id is
                // flagged for MulCalBillSyncRuleHelper.
                boolean isAddBillIdSucess = genCalEntityBizBillIdStrs.add(calBillNumber + billId);
                if(!isAddBillIdSucess) {
                    mulRuleBillIds.add(billId);
                }
                Set<String> exFieldSet = dealExFieldSet(rule);
                Map<Field, Field> headMapping = mappingResult.getHeadmap();
                Map<Field, Field> entryMapping = mappingResult.getEntrymap();
                Set<Long> ownerIds = new HashSet<>(16);
                // Each entry contributes to the template of its owner; cost accounts per owner are
                // cached in costAccountMap.
                for (DynamicObject billentry : bizBillColl) {
                    long ownerId = billentry.getLong(ownerkey);
                    DynamicObjectCollection CostAccColl = getAllCostAccount(ownerId);
                    // A failed account check stops the remaining entries of this bill; templates
                    // and entries already built for it stay in ownerMapCalBill.
                    if(!SynBizBillHelper.verifyCostAccount(CostAccColl, ownerId, billId, ownerMap, AccEndInitMap, idSet, errMap, costAcc2StartPeriod, billentry)){
                        break;
                    }
                    ownerIds.add(ownerId);
                    // One template per bill and owner, keyed "billId,ownerId", for example
                    // "1001,2002", so all entries of the same owner land on one template.
                    calBill = ownerMapCalBill.get(billId + "," + ownerId);
                    if(calBill == null) {
                        // 初始化核算单的头部属性
                        calBill = setCalBillHead(ownerMapCalBill, calBillNumber, billId, headMapping, billentry, ownerId);
                        // The currency of the entry that created the template is recorded per bill
                        // for the standard-cost step.
                        billCurrencyMap.put(calBill.getLong("bizbillid"),billentry.getLong("currency"));
                    }
                    // 初始化核算单分录
                    setEntry(bizEntryKeyStr, exFieldSet, entryMapping, billentry, calBill);
                }
                // Estimates the output size. Each owner's template is copied once per cost
                // account, so two owners with 2 and 3 accounts add 5. The map entry exists because
                // getAllCostAccount cached it above.
                for (Long ownerId : ownerIds) {
                    genIniBillNum += costAccountMap.get(ownerId).size();
                }
            }
            // After each rule, bills whose every account already has a bill are rejected and their
            // count is subtracted.
            genIniBillNum = verifyExistBill(idSet, ownerMapCalBill, billOwnerMap, billcountsMap, genIniBillNum);
        }

        // The estimate is only the initial list capacity, and a negative capacity would make
        // ArrayList throw.
        if((genIniBillNum < 0)){
            genIniBillNum = 0;
        }
        // Ids are drawn before saving so calBillExratetableMap can be keyed by each new bill's id.
        IDGenerator initIdGenerator = new IDGenerator("t_cal_initbill");
        List<DynamicObject> initCalBills = new ArrayList<>(genIniBillNum);
        // Errors for bills matched by several rules are merged into errMap, so the errMap check
        // before saving excludes all their bills.
        Map<Long, SynBillErrInfo> billIdErrMap = new MulCalBillSyncRuleHelper().removeMulRuleCalBill(mulRuleBillIds, ownerMapCalBill);
        errMap.putAll(billIdErrMap);
        for(Map.Entry<String,DynamicObject> id2calBill : ownerMapCalBill.entrySet()){
            String idKey = id2calBill.getKey();
            // Splits the "billId,ownerId" key written by setCalBillHead back into its two ids.
            long billId = Long.parseLong(idKey.split(",")[0]);
            long ownerId = Long.parseLong(idKey.split(",")[1]);
            DynamicObjectCollection costAccounts = costAccountMap.get(ownerId);
            for(DynamicObject costAcc : costAccounts){
                // Skips account and bill pairs already recorded by genExistBillSet, so rerunning
                // does not duplicate bills.
                if(existInitBill.contains(billId + "," + costAcc.getLong("id"))){
                    continue;
                }
                initCalBills.add(newInitCalBill(id2calBill.getValue(), costAcc, initIdGenerator, costAcc2StartPeriod, calBillExratetableMap));
            }
        }
        Set<DynamicObject> saveBillSet = new HashSet<>(initCalBills.size());
        // 管控类型为核算维度时的处理
        if(!initCalBills.isEmpty()){
            DynamicObject[] billarr = initCalBills.toArray(new DynamicObject[0]);
            // Handles cost-adjust accounting types on the new bills; problems are written into
            // errMap.
            new AccountType4CostAdjustHelper(billarr).handleCalRangeAccType4InitBill(errMap);
            // 保存初始核算单
            logger.info("SyncBizBill4AuditServiceProcess-开始保存核算单："+System.currentTimeMillis());
            /* 保存前处理 调整初始化核算单的标准成本 */
            SynBizBillHelper.handleInitBillStdCost(billarr, costAcc2Std, errMap, billCurrencyMap, calBillExratetableMap);
            StopSyncBizBillHelper stopSyncBizBillHelper = new StopSyncBizBillHelper();
            // Bills whose sync is stopped are reported by business bill id and merged into errMap.
            Map<Long, SynBillErrInfo> stopBizBillMap = stopSyncBizBillHelper.getStopSynMap4InitCal(billarr, true);
            if(!stopBizBillMap.isEmpty()){
                errMap.putAll(stopBizBillMap);
            }
            for(DynamicObject bill : billarr){
                // Any error for a business bill excludes all of its generated bills, across every
                // owner and cost account.
                if(errMap.containsKey(bill.getLong("bizbillid"))) {
                    continue;
                }
                saveBillSet.add(bill);
            }
            // Audit-check mode builds and checks bills but never saves them.
            if(!saveBillSet.isEmpty() && !isAuditCheck) {
                SaveServiceHelper.save(saveBillSet.toArray(new DynamicObject[0]));
            }
            logger.info("SyncBizBill4AuditServiceProcess-结束保存核算单："+System.currentTimeMillis());
        }
        // 根据系统参数判断是否由系统自动提交 审核初始核算单
        if (!isAuditCheck) {
            // Only bills that passed every check are submitted and audited.
            submitAndAuditInitCalBills(saveBillSet);
        }
        if(!unValidIdMap.isEmpty()){
            for(Map.Entry<Long,String> entry : unValidIdMap.entrySet()){
                // Filter failures are reported after generation with code "5", matching the
                // no-rule error.
                errMap.put(entry.getKey(), new SynBillErrInfo("5",entry.getValue()));
                idSet.remove(entry.getKey());
            }
        }
    }

    /** 
     * @description:判断业务单据是否已全部生成初始核算单，若是则记录错误并移除对应的核算单缓存
     * @param idSet@param ownerMapCalBill@param billOwnerMap@param billcountsMap@param genIniBillNum
     * @return int 返回类型   
     */  
    private int verifyExistBill(Set<Long> idSet, Map<String, DynamicObject> ownerMapCalBill,
            Map<Long,Set<Long>> billOwnerMap, Map<Long,Integer> billcountsMap, int genIniBillNum) {
        // Compares expected and existing bill counts. For owners A with 2 accounts and B with 1, 3
        // bills are expected; if 3 already exist, the bill is rejected. Owners and counts
        // accumulate over all rules processed so far.
        for(Map.Entry<Long,Set<Long>> billOwnerEntry : billOwnerMap.entrySet()){
            long billId = billOwnerEntry.getKey();
            // A bill with no existing cal bill is never rejected here.
            if(billcountsMap.get(billId) == null){
                continue;
            }
            Set<Long> ownerSet = billOwnerEntry.getValue();
            int genBills = 0;
            for(Long ownerId : ownerSet){
                // An owner with no cached accounts contributes nothing to the expected count.
                if(costAccountMap.get(ownerId) == null){
                    continue;
                }
                genBills += costAccountMap.get(ownerId).size();
            }
            if(genBills == billcountsMap.get(billId)) {
                String msg = ResManager.loadKDString("执行失败，仍存在同步生成的初始核算单。", "CreateInitCalBillProcess_1", "fi-cal-business", new Object[0]);
                errMap.put(billId,new SynBillErrInfo("5", msg));
                idSet.remove(billId);
                // Keeps the capacity estimate in step with the templates that are dropped.
                genIniBillNum -= genBills;
                // Drops this bill's templates so no cal bill is built from them.
                Iterator<Map.Entry<String, DynamicObject>> iter = ownerMapCalBill.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, DynamicObject> entry = iter.next();
                    if (entry.getKey().contains(String.valueOf(billId))) {
                        iter.remove();
                    }
                }
                for (String key : ownerMapCalBill.keySet()) {
                    if (key.contains(String.valueOf(billId))) {
                        ownerMapCalBill.remove(key);
                    }
                }
            }
        }
        return genIniBillNum;
    }

    /** 
     * @description:生成已存在初始核算单的集合并统计数量
     * @param billcountsMap@param existInitBill@param coll 
     */  
     private void genExistBillSet(Map<Long, Integer> billcountsMap, Set<String> existInitBill, DynamicObjectCollection coll) {
        // Called once per rule, so counts for a bill add up across rules. Each key
        // "bizBillId,costAccountId" matches the lookup made when bills are expanded per account.
        for (DynamicObject info : coll) {
            long bizBillId = info.getLong("bizbillid");
            Integer counts = billcountsMap.get(bizBillId);
            if (counts == null) {
                billcountsMap.put(bizBillId, 1);
            } else {
                counts += 1;
                billcountsMap.put(bizBillId, counts);
            }
            existInitBill.add(bizBillId + "," + info.getLong("costaccount"));
        }
    }

    /** 
     * @description:设置核算单分录的相关信息 
     * @param bizEntryKeyStr@param exFieldSet@param entryMapping@param billentry@param calBill 
     */  
     private void setEntry(String bizEntryKeyStr, Set<String> exFieldSet, Map<Field, Field> entryMapping,
            DynamicObject billentry, DynamicObject calBill) {
        // Appends a new cal entry; seq is the size after the add, so numbering starts at 1.
        DynamicObjectCollection entryCol = calBill.getDynamicObjectCollection("entryentity");
        DynamicObject calBillEntry = entryCol.addNew();
        calBillEntry.set("seq", entryCol.size());
        for(Map.Entry<Field, Field> entryMap : entryMapping.entrySet()){
            // Entry values are set by the cal field's property and read from the business row by
            // the source field's full key.
            calBillEntry.set(entryMap.getKey().getProperty(), billentry.get(entryMap.getValue().getTotalkey()));
        }
        if(StringUtils.isEmpty(bizEntryKeyStr)) {
            // With no entry key given, falls back to the main entry's id column.
            calBillEntry.set("bizbillentryid", billentry.get(bizbillentrykey + ".id"));
        } else {
            calBillEntry.set("bizbillentryid", billentry.get(bizEntryKeyStr));
        }
        calBillEntry.set("srcbizentityobject", bizbillentityname);
        // Extension fields are recorded per template id; every entry of the same template writes
        // the same rule's set.
        exFieldMap.put(calBill.getLong("id"),exFieldSet);
    }

    /**
     * @description:生成核算单头部的信息
     * @param ownerMapCalBill
     * @param calBillNumber
     * @param billId
     * @param headMapping
     * @param billentry
     * @param ownerId
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private DynamicObject setCalBillHead(Map<String, DynamicObject> ownerMapCalBill, String calBillNumber, long billId,
            Map<Field, Field> headMapping, DynamicObject billentry, long ownerId) {
        // A fresh object of the rule's cal bill entity; head fields are copied from whichever
        // entry first meets this owner.
        DynamicObject calBill = BusinessDataServiceHelper.newDynamicObject(calBillNumber);
        for(Map.Entry<Field, Field> mapEntry : headMapping.entrySet()){
            calBill.set(mapEntry.getKey().getTotalkey(), billentry.get(mapEntry.getValue().getTotalkey()));
        }

        // Links the template to its business bill, whose id is used for error lookups before
        // saving.
        calBill.set("bizbillid", billentry.get("id"));
        calBill.set("bizentityobject", bizEntityObject);
        calBill.set("billtype", BillTypeConstants.INITCAL_BILL);
        calBill.set("billstatus", "A");
        calBill.set("billno", billentry.get("billno"));
        // Registering the template lets later entries of the same bill and owner reuse it instead
        // of creating another.
        ownerMapCalBill.put(billId + "," + ownerId, calBill);
        return calBill;
    }

    /**
     * @description:处理扩展字段
     * @param rule
     * @return java.util.Set<java.lang.String>
     */
    private Set<String> dealExFieldSet(DynamicObject rule) {
        // Collects the cal field names of mapping rows marked as extension fields; the set depends
        // only on the rule.
        Set<String> exFieldSet = new HashSet<>(8);
        for(DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")){
            boolean isExtendField = ruleEntry.getBoolean("isextendfield");
            if(isExtendField){
                String calFieldName = ruleEntry.getString("calfield");
                exFieldSet.add(calFieldName);
            }
        }
        return exFieldSet;
    }

    /**
     * @description:  保持bill与owner的映射关系
     * @param billOwnerMap@param ownerkey@param validEntryMaps
     */
     private void getbillOwnerMap(Map<Long, Set<Long>> billOwnerMap, String ownerkey,
            Map<Long, DynamicObjectCollection> validEntryMaps) {
        /*map的数据结构 单据id和单据entry集合*/
        for(Map.Entry<Long, DynamicObjectCollection> entry : validEntryMaps.entrySet()) {
            long billId = entry.getKey();
            // computeIfAbsent records a bill even when it has no entries. Its empty owner set
            // gives an expected count of 0, which never equals a stored count, since counts start
            // at 1.
            Set<Long> ownerSet = billOwnerMap.computeIfAbsent(billId, k -> new HashSet<>(8));
            DynamicObjectCollection bizBillColl = entry.getValue();
            if(bizBillColl.isEmpty()){
                continue;
            }
            for (DynamicObject billentry : bizBillColl) {
                // Owner sets grow across rules, so verifyExistBill sees every owner found by any
                // rule.
                ownerSet.add(billentry.getLong(ownerkey));
            }
        }
    }

    /**
     * 由初始化核算单模板构建初始化核算单,同时设置共同字段的值
     * @param calInitBill
     * @param costAccount 成本核算账簿
     * @param initIdGenerator
     * @param costAcc2StartPeriod
     * @param calBillExratetableMap
     * @return 初始化核算单
     */
    private DynamicObject newInitCalBill(DynamicObject calInitBill,DynamicObject costAccount,IDGenerator initIdGenerator, Map<Long, DynamicObject> costAcc2StartPeriod, Map<Long, Long> calBillExratetableMap){
        // Expands one template into a cal_initbill for one cost account.
        Long costAccountId = costAccount.getLong("id");
        DynamicObject newInitBill = BusinessDataServiceHelper.newDynamicObject("cal_initbill");
        // All template fields and entries are copied first; the per-account fields set below then
        // override them.
        DynamicObjectUtils.copy(calInitBill, newInitBill);
        Long id = initIdGenerator.getId();
        newInitBill.set("id",id);
        newInitBill.set("costaccount_id", costAccountId);
        newInitBill.set("calorg", costAccount.getLong("calorg"));
        newInitBill.set("calorg_id", costAccount.getLong("calorg"));
        // Period is the start period stored for the account in costAcc2StartPeriod, which is
        // filled during the account check.
        newInitBill.set("period", costAcc2StartPeriod.get(costAccountId));
        newInitBill.set("localcurrency", costAccount.get("calpolicy.currency"));
        newInitBill.set("billstatus", "A");
        // Exchange-rate table kept against the new bill id for the standard-cost step.
        calBillExratetableMap.put(id, costAccount.getLong("calpolicy.exratetable"));
        // Copied entries get fresh ids from their own entry table generator.
        IDGenerator eIdGenerator = new IDGenerator("t_cal_initbillentry");
        DynamicObjectCollection entrys = newInitBill.getDynamicObjectCollection("entryentity");
        for(DynamicObject entry : entrys){
            entry.set("id",eIdGenerator.getId());
        }
        return newInitBill;
    }

    /**
     * 处理初始化参数
     * @param bizBill
     */
    protected void init(DynamicObject bizBill) {
        // Timings are logged around initialisation. Rules must be loaded before the entry key,
        // because getEntryKey reads the rules field.
        Long currtime=System.currentTimeMillis();
        logger.info("SyncBizBill4AuditServiceProcess-进入插件-"+bizBill.getString("billno")+":"+System.currentTimeMillis());
        //业务实体的名称
        bizbillentityname = bizBill.getDataEntityType().getName();
        // 业务实体类型查找该业务单据的所有业务属性和单据体
        bizbillentitytype = EntityMetadataCache.getDataEntityType(bizbillentityname);
        // 业务单据与核算单据的规则
        rules = getCalBillRules();
        // 关联的单据体 如果多个默认取第一个
        bizbillentrykey = getEntryKey(bizbillentityname);
        // Cache of rule configuration per cal bill number, reset on each init.
        calbilltypemap = new HashMap<>();
        // Looked up by entity number; written into each template's bizentityobject field.
        bizEntityObject = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject","id,number,name",
                new QFilter("number","=",bizbillentityname).toArray());
        logger.info("SyncBizBill4AuditServiceProcess-结束初始化方法init："+(System.currentTimeMillis()-currtime));
    }

    /**
     * 返回核算规则配置信息封装的对象
     * @param calBillNo
     * @return
     */
    private CalBillInfo getCalBillInfo(String calBillNo){
        // Lazily creates and caches one CalBillInfo per cal bill number.
        CalBillInfo info = calbilltypemap.get(calBillNo);
        if(info == null){
            info = new CalBillInfo(calBillNo);
            calbilltypemap.put(calBillNo, info);
        }
        return info;
    }

    /**
     * 获取业务单据登记的字段
     * @param bizFields
     * @return
     */
    private String getBizBillSelector(Collection<Field> bizFields){
        // Joins the full keys with commas and removes the trailing comma; it needs at least one
        // field, since with none setLength(-1) would throw.
        StringBuilder bizSelectorsSb = new StringBuilder();
        for(Field bizField : bizFields){
            bizSelectorsSb.append(bizField.getTotalkey()).append(',');
        }
        bizSelectorsSb.setLength(bizSelectorsSb.length()-1);
        String fields = bizSelectorsSb.toString();
        //追加业务单据的分录id
        if(!fields.contains(bizbillentrykey + ".id")){
            // For example, fields "billentry.material,billentry.owner" with entry key "billentry"
            // become "billentry.id,billentry.material,billentry.owner".
            fields = bizbillentrykey + ".id," + fields;
        }
        if(!"im_initbill".equals(bizbillentityname)){
            // The header id is prepended only for entities other than im_initbill.
            fields = "id," + fields;
        }
        return fields;
    }

    /**
     * 构建核算单和业务单之前的字段映射，并且记录字段所在的分录标识
     * @return 返回头部字段和分录字段的映射对象
     */
    private FieldMappingResult getFieldMapping(DynamicObject rule,String calBillNumber) {
        FieldMappingResult result = new FieldMappingResult();
        // Each fieldmap row becomes one pair of cal and business fields; rows that cannot be
        // resolved are skipped.
        for(DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")){
            String bizFieldName = ruleEntry.getString("sourcefield");
            if(StringUtils.isEmpty(bizFieldName)){
                //如果未设置映射字段，则过滤
                continue;
            }
            String calFieldName = ruleEntry.getString("calfield");
            CalBillInfo calBillInfo = getCalBillInfo(calBillNumber);
            // Resolves the cal field on the rule's cal bill entity type held by CalBillInfo.
            IDataEntityProperty calEntity = calBillInfo.getType().findProperty(calFieldName);
            //因为核算单表体支持关联字段，所以在注册的时候是bizbill.id,bizbill.number,需要先截取
            IDataEntityProperty bizEntity = bizbillentitytype.findProperty(bizFieldName.split("\\.")[0]);
            if(calEntity == null || bizEntity == null){
                //如果实体属性未发现，则跳过
                continue;
            }
            // 用于注册的核算字段如果是分录，则记录该核算字段对象
            IDataEntityType parentyCalEntity = calEntity.getParent();
            // 用于注册的业务字段如果是分录，则记录该业务字段对象
            IDataEntityType parentBizEntity = bizEntity.getParent();
            if(parentyCalEntity instanceof LinkEntryType
                    || parentBizEntity  instanceof LinkEntryType){
                //核算单的表体或者业务单的表体的关联表体内的字段不用同步
                continue;
            }
            Field bizField = null;
            Field calField;
            // Cal fields inside an entry are keyed under the cal bill's entry key; other cal
            // fields are header fields.
            if(parentyCalEntity instanceof EntryType){
                calField = new Field(calFieldName, true, calBillInfo.getEntrykey(), calEntity);
            } else {
                calField = new Field(calFieldName, false, null, calEntity);
            }
            if(parentBizEntity instanceof SubEntryType){
                // Business subentry fields are keyed as main entry key plus subentry name, for
                // example "billentry.subentity".
                bizField = new Field(bizFieldName, true, bizbillentrykey + "." + parentBizEntity.getName(), bizEntity);
            } else if(parentBizEntity instanceof EntryType){
                bizField = new Field(bizFieldName, true, bizbillentrykey, bizEntity);
            } else {
                bizField = new Field(bizFieldName, false, null, bizEntity);
            }
            //记录分录上的货主字段和公司组织字段
            if(calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".owner")){
                result.setOwnerField(bizField);
            }
            if(calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".companyorg")){
                result.setCalOrgField(bizField);
            }
            result.addMapping(calField,bizField);
        }
        // Without an owner mapping, per-owner grouping is impossible, so processing aborts; the
        // finally block in doProcessor still reports errors gathered so far.
        if(!result.hasOwnerField()){
            String msg = String.format(ResManager.loadKDString("%1$s映射规则没有配置货主字段。",
                "SyncBizBill4AuditServiceProcess_5", "fi-cal-business", new Object[0]),calBillNumber);
            throw new KDBizException(msg);
        }
        return result;
    }

    /**
     * 过滤符合条件的业务单据分录，按单据id分组返回
     */
    protected Map<Long, DynamicObjectCollection> getValidEntrys(DynamicObject rule,Object bizBillID, String selectors, String  bizEntryKey){

        logger.info("SyncBizBill4AuditServiceProcess-开始过滤符合条件的分录："+System.currentTimeMillis());

        // The same filter_tag the checker used is applied again here, this time to select entries.
        String filter = rule.getString("filter_tag");
        QFilter[] qs = null;
        if(StringUtils.isNotEmpty(filter)){
            FilterCondition filterCondition =  SerializationUtils.fromJsonString(filter, FilterCondition.class);
            // 过账后生成核算单的处理，填入单据状态的判断
            if(isAuditCheck) {
                for(SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
                    if("billstatus".equals(filterRow.getFieldName())) {
                        filterRow.setCompareType("17");
                        FilterValue value = new FilterValue();
                        value.setId("dsfjoeiwf");
                        value.setValue("B");
                        filterRow.getValue().add(value);
                    }
                }
            }
            FilterBuilder filterBuilder = new FilterBuilder(bizbillentitytype, filterCondition);
            filterBuilder.buildFilter();
            // The rule filter is combined with the id restriction on the bills still in the
            // working set.
            QFilter qf = new QFilter("id","in",bizBillID);
            qs = qf.and(filterBuilder.getQFilter()).toArray();
        } else {
            qs = new QFilter[]{new QFilter("id","in",bizBillID)};
        }
        // The query returns flattened rows, one per entry (or subentry) row of each bill.
        DynamicObjectCollection bizBillColl = QueryServiceHelper.query(bizbillentityname, selectors, qs);
        Map<Long, DynamicObjectCollection> map = new HashMap<>();
        Set<Long> hasEntryIds = new HashSet<>(16);
        // Groups rows by bill id and keeps the first row per entry id. For example, rows (1,10),
        // (1,10), (1,11) give bill 1 entries 10 and 11. The seen-id set is shared across all
        // bills.
        for(DynamicObject info : bizBillColl){
            long id = info.getLong("id");
            DynamicObjectCollection coll = map.get(id);
            if(coll !=null) {
                boolean isExist = false;
                if(!hasEntryIds.add(info.getLong(bizEntryKey))) {
                    isExist = true;
                }
                if(!isExist) {
                    coll.add(info);
                }
            } else {
                coll = new DynamicObjectCollection();
                coll.add(info);
                map.put(id, coll);
                hasEntryIds.add(info.getLong(bizEntryKey));
            }
        }
        logger.info("SyncBizBill4AuditServiceProcess-结束过滤符合条件的分录："+System.currentTimeMillis());
        return map;
    }

    /**
     * 获取业务实体单据体的标识
     * @return 单据实体
     */
    private String getEntryKey(String entityname){
        // Depends on the rules field, so it must be called after getCalBillRules.
        return SynBizBillHelper.getFirstEntryKeyByMatField(entityname, rules);
    }

    /**
     * 获取既定的核算转换规则
     * @return
     */
    private Collection<DynamicObject> getCalBillRules(){
        // Enabled rules whose source bill number equals the business entity; null entries are
        // dropped.
        QFilter filter = new QFilter("sourcebill.number", "=", bizbillentityname);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] billRules = BusinessDataServiceHelper.load("cal_calbillrule", CALRULEFIELDS, filter.toArray());
        Set<DynamicObject> billRuleSet = new HashSet<>(billRules.length);
        for(DynamicObject rull : billRules){
            if(rull != null){
                billRuleSet.add(rull);
            }
        }
        return billRuleSet;
    }

    /**
     * 由货主的id获取有效的账簿集合
     * @param ownerId
     * @return 账簿集合
     */
    private DynamicObjectCollection getAllCostAccount(long ownerId){
        // Cached per owner on the instance, empty results included, so each owner is queried at
        // most once per processor instance.
        DynamicObjectCollection accountcoll = costAccountMap.get(ownerId);
        if(accountcoll == null){
            DynamicObjectCollection coll = AccountingSysHelper.getAccountingSysCollsByOwner(ownerId,null);
            // Starts from an always-false condition so the OR of (calsystem, calorg) pairs matches
            // nothing when the owner has no accounting system.
            QFilter q = QFilter.of("1 <> 1",new Object[0]);
            for(DynamicObject info : coll){
                long calSystemId = info.getLong("id");
                long calOrgId = info.getLong("calorgid");
                QFilter q1 = new QFilter("calsystem", "=", calSystemId);
                q1.and("calorg","=", calOrgId);
                q.or(q1);
            }
            // Only accounts with status C and enabled are kept.
            q.and("status","=","C");
            q.and("enable", "=", "1");
            /*过滤掉集团账簿*/
            new CalGroupAccountHelper().addNotGroupAcctFilterSelf(q);
            accountcoll = QueryServiceHelper.query("cal_bd_costaccount", COSTACCOUNTFIELDS, q.toArray());
            costAccountMap.put(ownerId,accountcoll);
        }
        return accountcoll;
    }

    /**
     * 移除该项 针对过账后校验的单据状态校验
     * 
     * @param checkErrorInfos
     */
    private void removeIgnoreBillIds(Map<Long, String> checkErrorInfos) {
        // Ids are collected first and removed afterwards, so the map is not changed while it is
        // being iterated.
        if (checkErrorInfos == null || checkErrorInfos.isEmpty()) {
            return;
        }
        String ignoreContent = ResManager.loadKDString("单据状态", "CreateInitCalBillProcess_2", "fi-cal-business");
        Set<Long> ignoreBillIds = new HashSet<>(16);
        for (Map.Entry<Long, String> checkErrorInfo : checkErrorInfos.entrySet()) {
            // Matches on the localized bill-status label inside the checker's message text.
            if (checkErrorInfo.getValue().contains(ignoreContent)) {
                ignoreBillIds.add(checkErrorInfo.getKey());
            }
        }
        for (Long id : ignoreBillIds) {
            checkErrorInfos.remove(id);
        }
    }

    /**
     * 根据系统参数配置做初始核算单提交以及审核的处理
     * 
     * @param initCalBillDycs
     *            初始核算单的动态对象集合
     */
    private void submitAndAuditInitCalBills(Set<DynamicObject> initCalBillDycs) {
        Boolean isCalInitBillAutoAudit =
                CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CALINITBILL_AUTO_AUDIT);
        // Does nothing unless the auto-audit parameter is on and at least one bill was saved.
        if (!isCalInitBillAutoAudit || initCalBillDycs.size() < 1) {
            return;
        }
        Set<Long> calInitBillIds = new HashSet<>(16);
        for (DynamicObject calInitBillDyc : initCalBillDycs) {
            calInitBillIds.add(calInitBillDyc.getLong("id"));
        }
        // The same options, which skip permission checks, validation rules and the material
        // account check, are used for both submit and audit.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true"); // 特共用检查参数，标示不需要进行权限检查
        option.setVariableValue("ignoreValidation", "true"); // 跳过校验规则
        option.setVariableValue("notcheckmatinvinfo", "true"); // 不校验 物料账户信息是否为空
        OperationResult result = OperationServiceHelper.executeOperate("submit", "cal_initbill",
                calInitBillIds.toArray(), option);
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        // A failed submit throws with every error message joined, so the audit step is never
        // reached.
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            msg.append(ResManager.loadKDString("初始核算单提交失败：", "CreateInitCalBillProcess_3", "fi-cal-business"));
            for (IOperateInfo error : errors) {
                OperateInfo operror = (OperateInfo) error;
                msg.append(operror.getMessage()).append('\n');
            }
            msg.append(result.getMessage()).append('\n');
            throw new KDBizException(msg.toString());
        }
        // Audit runs only after the submit has fully succeeded.
        result = OperationServiceHelper.executeOperate("audit",
                "cal_initbill", calInitBillIds.toArray(), option);
        errors = result.getAllErrorOrValidateInfo();
        // A failed audit throws; the exception leaves doProcessor after its finally block has
        // reported the errors collected.
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            msg.append(ResManager.loadKDString("初始核算单审核失败：", "CreateInitCalBillProcess_4", "fi-cal-business"));
            for (IOperateInfo error : errors) {
                OperateInfo operror = (OperateInfo) error;
                msg.append(operror.getMessage()).append('\n');
            }
            msg.append(result.getMessage()).append('\n');
            throw new KDBizException(msg.toString());
        }
    }
}
