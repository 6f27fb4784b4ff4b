/*
 * Computes moving weighted average costs for cost records, cost adjustment bills, balance
 * initialization and initial calculation bills. init loads the bills and caches per-account and
 * per-org settings. calculate queries each bill entry (or balance row) as a total row with cost
 * element '-1' plus one row per cost sub-element, left-joins them to the stored running balances
 * of cal_recentcost, and walks them in audit order, updating each balance and each row's cost.
 * Running balances are written per join group as each group finishes; cost-record write-backs,
 * tail cost adjust bills and outbound calculation reports gather in instance maps and are saved
 * once every group is done.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.business.process.inner.CalMoveDlock;
import kd.fi.cal.business.process.inner.QueryInvOrgHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.LowTimer;

/**
 * Instance state is filled by init and by calculate and is never cleared, so the maps hold
 * everything collected since construction. Callers pick the constructor that matches the entity
 * and the optional entry filter, then call calculate or calculate4AdjustBill.
 */
public class MoveAddAverageCalculate {
    private static final Log logger = LogFactory.getLog(MoveAddAverageCalculate.class);
    private String entityName;
    private Long[] billIds;
    private Long[] billEntryIds;
    /**
     * Raw comma lists of dividing-basis and dimension column names, read from one cal_setting
     * record in init; they are only used to build totalKey.
     */
    private String divideStr;
    private String caldimensionStr;
    /**
     * totalKey is the dividing-basis list and the dimension list, each passed through
     * CommonUtils.trimComma and joined by a comma. Every bill query and the recent-cost query
     * select these columns, so any join key built later from a cost account's dividing basis or a
     * row's dimension finds its column present on both sides.
     */
    private String totalKey;
    /**
     * Operation flag. "1" runs the forward path in handleRecentCost; any other value runs the
     * reversing path, which negates quantities and costs. "0" also skips checkBillInfo and
     * writeIsCal, and, with the split-entry parameter on, limits cost records to entries already
     * calculated.
     */
    private String opType;
    /**
     * 成组成本缓存
     * key:成本账簿|成组分录ID|成本子要素ID，value:成本子要素成组成本
     * key:成本账簿|成组分录ID|materialcost，value:材料成本
     * key:成本账簿|成组分录ID|fee，value:费用
     * key:成本账簿|成组分录ID|processcost，value:加工费
     * key:成本账簿|成组分录ID|manufacturecost，value:制造费用
     * key:成本账簿|成组分录ID|resource，value:资源
     */
    private Map<String,BigDecimal> billGroupMap = new HashMap<>();
    private Map<Long, CostPriceResultInfo> billCostPriceMap = new HashMap<>();

    /**
     * Cost-record entry ids whose cost came from group cost, a synced price or the running average
     * rather than the bill's own figure. writeCostRecordEntry only rebuilds entry totals when this
     * set is non-empty.
     */
    private Set<Long> costRecordEntrySet = new HashSet<>();
    /**
     * The same entries split by whether the bill's business entity number is in omInBills; only
     * issue rows are added here. writeCostRecordEntry recalculates process cost for the first set
     * and material cost for the second.
     */
    private Set<Long> omInCostRecordEntrys = new HashSet<>(16);
    private Set<Long> notOmInCostRecordEntrys = new HashSet<>(16);
    /**
     * The same entries split by whether their cost account calculates by cost element. By-element
     * entries get totals from CostElementHelper; the others get direct column updates in
     * writeCostRecordEntry.
     */
    private Set<Long> byElementCostRecordEntrySet = new HashSet<>();
    private Set<Long> noneElementCostRecordEntrySet = new HashSet<>();
    private static final String lockKey = "moveaddaverage_";
    /**
     * Tail cost adjust heads keyed by source bill entry id, one head per entry; costAdjustEntryMap
     * holds that head's single entry under the same key. checkRecentCost fills both and
     * writeCostAdjust saves and audits them.
     */
    private Map<Long, DynamicObject> costAdjustMap = new HashMap<>();
    private Map<Long, DynamicObject> costAdjustEntryMap = new HashMap<>();
    /**
     * Loaded source bills and their entries by id. init fills them for every entity except
     * cal_balance. createCostAdjustHead and createCostAdjustEntry copy organization, material and
     * inventory fields from them; checkRecentCost is never called for cal_balance, so nothing
     * reads the missing entries.
     */
    private Map<Long, DynamicObject> loadBillMap = new HashMap<>(16);
    private Map<Long, DynamicObject> loadEntryMap = new HashMap<>();
    /**
     * Entry collection name on the source bill: "entryentity" for cost adjust bills and init
     * bills, otherwise "entry". It must be set before init reads the entries.
     */
    private String entryName = "entry";
    private DynamicObject costAdjustOutBillType;
    /**
     * Period id per cost account, filled by cacheRpt (0 when no period is found).
     * createCostAdjustHead reuses it for init bills, so cacheRpt must run before the rows are
     * costed. begindateMap caches the start period's begin date per account in the same way.
     */
    private Map<Long, Long> periodMap = new HashMap<>(8);
    private Map<Long, Date> begindateMap = new HashMap<>(8);
    /**
     * Whether each cost account's calculation policy calculates by cost element. init fills it for
     * the account of every loaded bill. outHandleGroup and inHandleGroup unbox the value, so a
     * row's cost account must be in this map.
     */
    private Map<Long, Boolean> calByElementMap = new HashMap<>();

    /**
     * Outbound calculation report (cal_calculateoutrpt) per report key. The key is cost account,
     * currency, base unit, material and the row's join fields without cost element and
     * sub-element, as built by getGroupKey(row, onFields, false) or by getRptKey from a full
     * balance key.
     */
    private Map<String, DynamicObject> rptMap = new HashMap<>();
    /**
     * key: 核算单据分录ID|成本子要素ID，value: 实际成本、单位成本
     */
    private Map<String,BigDecimal[]> recordMap = new HashMap<>();
    /**
     * Per-component cost keyed by bill entry id. Element 0 is the group component amount with the
     * bill's own sign and element 1 its absolute unit cost. These maps are filled only for
     * accounts that do not calculate by element, and writeCostRecordEntry copies them into
     * t_cal_calcostrecordentry.
     */
    private Map<Long,BigDecimal[]> materialCostMap = new HashMap<>();
    private Map<Long,BigDecimal[]> feeMap = new HashMap<>();
    private Map<Long,BigDecimal[]> processCostMap = new HashMap<>();
    private Map<Long,BigDecimal[]> manufactureCostMap = new HashMap<>();
    private Map<Long,BigDecimal[]> resourceMap = new HashMap<>();
    /**
     * Price type labels shown in report rows. The group label is set when group cost is used and
     * the real-time label when the running average is used. checkBillInfo exempts rows with the
     * group label from its positive-price rule.
     */
    private String groupPriceName = ResManager.loadKDString("成组成本","FIFOCalculate_7","fi-cal-business",new Object[0]);
    private String realTimePriceName = ResManager.loadKDString("即时成本","FIFOCalculate_9","fi-cal-business",new Object[0]);
    /**是否启用标准成本*/
    private boolean enableStd = false;
    /**
     * Business entity numbers from the ominbiztype setting. Issue rows of these bills go to
     * omInCostRecordEntrys.
     */
    private Set<String> omInBills = new HashSet<>(16);

    /**
     * Business type ids from the zeroinoutbiztype setting, loaded only for cal_costrecord.
     * checkBillInfo lets rows of these types with zero cost pass.
     */
    private Set<Long> zeroInOutBizTypeIds = new HashSet<>(16);
    /**
     * Balance model chosen once per instance. With the old model, writeCostAdjust also updates
     * balances for the new cost adjust entries.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    /**
     * Lazily filled caches: the prevcostadjustparam value per calculation org, sub-element names
     * per sub-element id for report rows, and the creatediffbilltype value per calculation org
     * read in init, where "no" stops tail cost adjust bills.
     */
    private Map<Long,String> prevCostParamMap = new HashMap<>(16);
    private Map<Long,String> elementNameMap = new HashMap<>(16);
    private Map<Long,String> createDiffbillTypeMap = new HashMap<>();
    /**
     * Without entry ids, every entry of the bills that passes the query filters in getBillDataSet
     * takes part.
     */
    public MoveAddAverageCalculate(Long[] billIds,String entityName,String opType){
        init(billIds, null,entityName,opType);
    }
    /**
     * billEntryIds narrows only the cost-record query (entry.id in the list); the other entity
     * branches of getBillDataSet ignore it.
     */
    public MoveAddAverageCalculate(Long[] billIds,Long[] billEntryIds,String entityName,String opType){
        init(billIds, billEntryIds,entityName,opType);
    }
    /**
     * Also reads the cost account's enablestandardcost flag. When it is true, getInitBillSelects
     * adds cost difference to init bill amounts. The flag is set after init, which works because
     * it is only read when calculate builds its query.
     */
    public MoveAddAverageCalculate(Long[] billIds,String entityName,String opType,long costAccId){
        init(billIds, null,entityName,opType);
        DynamicObject costAcc =
                QueryServiceHelper.queryOne("cal_bd_costaccount","enablestandardcost",new QFilter[]{
                        new QFilter("id","=",costAccId)
                });
        enableStd = costAcc.getBoolean("enablestandardcost");
    }
    /**
     * Reads settings and bills once before calculate. entryName must be chosen before the entries
     * are read, and the settings row fixes totalKey for every select builder. If no bill loads,
     * init returns early and leaves the caches empty; calculate still runs its own query
     * afterwards.
     */
    private void init(Long[] billIds,Long[] billEntryIds,String entityName,String opType){
        this.entityName = entityName;
        // Cost adjust bills and init bills keep their lines in "entryentity"; every other entity
        // uses "entry".
        if("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName) ||
                "cal_initbill".equals(entityName)){
            entryName = "entryentity";
        }
        this.billIds = billIds;
        this.billEntryIds = billEntryIds;
        // The dividing-basis and dimension column lists come from one fixed cal_setting record; a
        // missing record would make calSetInfo null.
        DynamicObject calSetInfo = QueryServiceHelper.queryOne("cal_setting", "dividebasiscols,caldimensioncols",
                new QFilter("id", "=", 683799445774680063L).toArray());
        divideStr = calSetInfo.getString("dividebasiscols");
        caldimensionStr = calSetInfo.getString("caldimensioncols");
        totalKey = CommonUtils.trimComma(divideStr) + "," + CommonUtils.trimComma(caldimensionStr);
        this.opType = opType;
        // The full bills are loaded with their entries, so checkRecentCost can copy head and entry
        // fields without querying again.
        DynamicObject[] infos = BusinessDataServiceHelper.load(billIds, MetadataServiceHelper.getDataEntityType(entityName));
        if(infos == null || infos.length == 0) {
            return;
        }
        // cal_balance is skipped here because checkRecentCost, the only reader of these maps, is
        // never called for that entity.
        if(!"cal_balance".equals(entityName)){
            for(DynamicObject info : infos){
                loadBillMap.put(info.getLong("id"),info);
                for(DynamicObject entry : info.getDynamicObjectCollection(entryName)){
                    loadEntryMap.put(entry.getLong("id"),entry);
                }
            }
        }
        costAdjustOutBillType = CommonSettingHelper.getCostAdjustOutBillType();
        // Caches two settings with one lookup each, however many bills share them: whether each
        // cost account calculates by cost element, and each calculation org's creatediffbilltype
        // parameter.
        for(DynamicObject info : infos){
            Long costAccountId = info.getLong("costaccount.id");
            Boolean calByElement = calByElementMap.get(costAccountId);
            if(calByElement == null){
                calByElement = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount","calpolicy.calbycostelement").getDynamicObject("calpolicy").getBoolean("calbycostelement");
                calByElementMap.put(costAccountId,calByElement);
            }
            Long calOrgId = info.getLong("calorg.id");
            String diffbillType = createDiffbillTypeMap.get(calOrgId);
            if(diffbillType == null) {
                diffbillType = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D",
                        "10", calOrgId, 0L, "creatediffbilltype");
                createDiffbillTypeMap.put(calOrgId, diffbillType);
            }
        }
        // The om-in entity list is read for every entity, but only issue rows of cost records use
        // it.
        omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
        //costrecord零入零出业务类型字段
        if("cal_costrecord".equals(entityName)) {
            DynamicObject settingObj = CommonSettingHelper.getSettingObj();
            //零入零出业务类型编码
            DynamicObjectCollection bizTypes = settingObj.getDynamicObjectCollection("zeroinoutbiztype");
            for (DynamicObject bizType : bizTypes) {
                zeroInOutBizTypeIds.add(bizType.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
    }
    /**
     *方法描述：成本调整单加锁后执行核算计算
     */
    public void calculate4AdjustBill(){
        // Locks the cost adjust bills through CalMoveDlock before calculating and closes every
        // acquired lock in finally, so an exception thrown by calculate still releases them.
        List<DLock> locks = new ArrayList<>(16);
        try{
            CalMoveDlock calMoveDlock = new CalMoveDlock();
            Set<Long> billIdSets = new HashSet<>(Arrays.asList(billIds));
            Map<String, DLock> keyLockMap = calMoveDlock.addLockBatchByCostAdjust(billIdSets);
            locks.addAll(keyLockMap.values());
            calculate();
        }finally{
            for(DLock lock : locks){
                lock.close();
            }
        }
    }
    @Deprecated
    public void calculate4InitBill(){
        // Runs calculate directly, without taking the locks used for cost adjust bills.
        calculate();
    }

    /**
     * Main run: query rows, add a type column, sort out calc ranges, cache group costs, load the
     * running balances, cost the calc-range rows and the dividing-basis rows, then write cost
     * records, cost adjust bills and reports. Running balances are written per join group inside
     * handleDetailDataSet, while the other writes wait until every group is done.
     */
    public void calculate()
    {
        DataSet dataSet = getBillDataSet(billIds, billEntryIds, entityName);
        // getBillDataSet returns null for entity names it does not handle, so such a run does
        // nothing.
        if (dataSet != null && !dataSet.isEmpty()) {
            logger.info("------mvavg----calculate-----");
            logger.info("------mvavg----billIds.size()-----"+billIds.length);
            DataSet finalDataSet = null;
            // type '1' marks a receipt and '0' an issue; queuetype '0' becomes '1' and anything
            // else '0'. Balance and init bill rows are all receipts. The sort puts type right
            // after auditdate, so on the same audit date issues are processed before receipts.
            if (!"cal_balance".equals(entityName) && !"cal_initbill".equals(entityName)) {
                DataSet copyDataSet = dataSet.copy();

                finalDataSet =
                        copyDataSet.select(getAliasSelects() + ",case when queuetype = '0' then '1' else '0' end as type");
            } else {
                finalDataSet = dataSet.copy().addField("1", "type");
            }
            // Each later step works on its own copy, so the filters and groupBy calls below never
            // consume the datasets that other steps still need.
            DataSet copyFinalDataSet = finalDataSet.copy();
            Set<Long> calRangeSet = new HashSet<>(16);
            Set<Long> entryIdSet = new HashSet<>(16);
            Set<Long> materialIdSet = new HashSet<>(16);
            int count = 0;
            // One pass collects calc range ids (0 means none), bill entry ids for writeIsCal and
            // material ids for the balance query.
            for (Row row : dataSet.copy()) {
                long calRangeId = row.getLong("calRange");
                if (calRangeId != 0) {
                    calRangeSet.add(calRangeId);
                }
                entryIdSet.add(row.getLong("eid"));
                materialIdSet.add(row.getLong("material"));
                count++;
            }
            logger.info("------mvavg----dataSet.size()-----"+count);
            logger.info("------mvavg----calRangeSet1.size()-----"+calRangeSet.size());
            // Only calc ranges whose entry collection is non-empty stay in calRangeSet; rows of
            // any other range are handled on the dividing-basis path below.
            DynamicObject[] calRanges =
                    BusinessDataServiceHelper.load("cal_bd_calrange", "id,entry.id", new QFilter("id", "in", calRangeSet).toArray());
            calRangeSet.clear();
            for (DynamicObject calRange : calRanges) {
                if (!calRange.getDynamicObjectCollection("entry").isEmpty()) {
                    calRangeSet.add(calRange.getLong("id"));
                }
            }
            logger.info("------mvavg----calRangeSet2.size()-----"+calRangeSet.size());
            Set<DLock> lockSet = new HashSet<>();
            LowTimer time = new LowTimer();

            try {
                // Group costs must be cached before any row is costed, because outHandleGroup and
                // inHandleGroup read billGroupMap.
                cacheBillGroup(dataSet.copy());
                logger.info("------mvavg----cacheBillGroup.time-----"+time.msValue());
                time.reset();
                logger.info("------mvavg----cacheCostPrice.time-----"+time.msValue());
                time.reset();
                // Balances are loaded for every cost account seen in init and every material in
                // the rows. Without calc ranges they are narrowed further by inventory
                // organization.
                QFilter costAccountFilter = new QFilter("costaccount", "in", calByElementMap.keySet());
                QFilter recentCostFilter = new QFilter("material", "in", materialIdSet);
                //没有计算范围时，按库存组织过滤
                if (calRangeSet.isEmpty()) {
                    QueryInvOrgHelper queryInvOrgHelper = new QueryInvOrgHelper();
                    List<Long> invOrgIds = queryInvOrgHelper.queryInvOrgByEntity(entityName, Arrays.asList(billIds));
                    // The added 0 keeps balances whose storage organization is 0 in the filter,
                    // next to those of the bills' inventory organizations.
                    if (!invOrgIds.isEmpty()) {
                        invOrgIds.add(0L);
                        recentCostFilter.and(new QFilter("storageorgunit", "in", invOrgIds));
                    }
                }

                // Each balance row is per cost element and sub-element, which are turned into
                // strings so they match the to_char columns of the bill queries.
                DataSet recentCostDataSet =
                        QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_recentcost",
                                "id,material,costaccount,recentqty,recentcost,price,priceupdatetime,calrptid,calrange,to_char(costelement) as costelement,to_char(costsubelement) as costsubelement," + totalKey, new QFilter[]{costAccountFilter, recentCostFilter}, null);
                // Builds a total balance per material, account, quantity, report, calc range and
                // totalKey columns by summing cost and price over the elements, and gives it id -1
                // and elements '-1' so total rows join it. Because recentqty is a group key,
                // element rows with different quantities give separate totals.
                DataSet groupRCDataSet =
                        recentCostDataSet.copy().groupBy((String[]) ArrayUtils.concatAll(
                                new String[]{"material", "costaccount", "recentqty", "calrptid", "calrange"},
                                new String[][]{totalKey.split(",")})).sum("recentcost").sum("price").max(
                                "priceupdatetime").finish().select("-1L as id,material,costaccount,recentqty,recentcost,price,priceupdatetime,calrptid,calrange,'-1' as costelement,'-1' as costsubelement," + totalKey);
                // Element balances and total balances travel together, so a single join serves
                // both sub-element rows and total rows.
                DataSet rcDataSet = recentCostDataSet.union(groupRCDataSet);
                // Rows whose calc range has entries join balances on calrange; the rest join on
                // the cost account's dividing basis.
                if (!calRangeSet.isEmpty()) {
                    DataSet calRangeDataSet = copyFinalDataSet.copy().filter(new QFilter("calrange", "in", calRangeSet).toString());
                    if (!calRangeDataSet.isEmpty()) {
                        time.reset();
                        handleCalRangeDataSet(finalDataSet.copy(), calRangeDataSet, rcDataSet.copy());
                        logger.info("------mvavg----handleCalRangeDataSet.time-----"+time.msValue());
                        time.reset();
                    }

                    // The same rows are split by calc range membership, so each row is costed on
                    // exactly one of the two paths.
                    DataSet divideDataSet =
                            copyFinalDataSet.copy().filter((new QFilter("calrange", "not in", calRangeSet)).toString());
                    if (!divideDataSet.isEmpty()) {
                        handleDivideDataSet(finalDataSet, divideDataSet, rcDataSet);
                    }
                } else {
                    handleDivideDataSet(finalDataSet, copyFinalDataSet, rcDataSet);
                }
                // Cost-record write-backs run after every group, so all computed unit costs are
                // known. writeIsCal marks every queried entry, including those whose bill cost was
                // kept.
                if("cal_costrecord".equals(entityName)){
                    writeCostRecordEntry();
                    writeIsCal(entryIdSet);
                }
                time.reset();
                // writeCostAdjust throws when the audit fails, and writeRpt then does not run.
                writeCostAdjust();
                logger.info("------mvavg----writeCostAdjust.time-----"+time.msValue());
                time.reset();
                writeRpt();
                logger.info("------mvavg----writeCostAdjust.time-----"+time.msValue());
                time.reset();
            } finally {
                for(DLock lock : lockSet){
                    lock.unlock();
                }
            }
        }
    }
    /**
     * Saves the tail cost adjust bills, reloads them as cal_costadjust_subentity and audits them
     * with the ignoreop and ishasright options. Any error or validation message aborts with a
     * KDBizException whose text lists every message, one per line, followed by the result message.
     */
    private void writeCostAdjust(){
        if(!costAdjustMap.isEmpty()){
            // Zero-amount details for the missing sub-elements are added before saving, so the
            // saved bills carry the full element set.
            insertOtherElements();
            Set<Long> costAdjustEntryIdSet = new HashSet<>(128);
            Set<Long> costAdjustBillIdSet = new HashSet<>(costAdjustMap.size());
            SaveServiceHelper.save(costAdjustMap.values().toArray(new DynamicObject[0]));
            for(Map.Entry<Long, DynamicObject> entry : costAdjustMap.entrySet()){
                DynamicObject info = entry.getValue();
                costAdjustBillIdSet.add(info.getLong("id"));
                for(DynamicObject entryInfo : info.getDynamicObjectCollection("entryentity")){
                    costAdjustEntryIdSet.add(entryInfo.getLong("id"));
                }
            }
            // The bills are reloaded by id so the audit works on the saved state rather than on
            // the in-memory objects.
            DynamicObject[] costAdjusts = BusinessDataServiceHelper.load(costAdjustBillIdSet.toArray(),
                    MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity"));
            OperateOption option = OperateOption.create();
            option.setVariableValue("ignoreop", "true");
            option.setVariableValue("ishasright", "true");
            OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity", costAdjusts, option);
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            if(!result.isSuccess() || !errors.isEmpty()){
                StringBuilder msg = new StringBuilder();
                for(IOperateInfo error : errors){
                    OperateInfo operror = (OperateInfo)error;
                    msg.append(operror.getMessage()).append('\n');
                }
                String msg1 = String.format(ResManager.loadKDString("成本调整单审核失败：%1$s", "MoveAddAverageCalculate_8", "fi-cal-business", new Object[0]), msg + result.getMessage());
                throw new KDBizException(msg1);
            }
            // Only the old balance model updates balances here from the new cost adjust entry ids.
            if(!isNewBalance){
                new BalanceCalculator().updateBalance4CostAdjust(costAdjustEntryIdSet.toArray());
            }
        }
    }
    /**
     *方法描述：补齐其他要素
     */
    private void insertOtherElements() {
        // Gives every cost adjust entry of an account that calculates by element one detail per
        // known sub-element. The known pairs (sub-elements with syncflag 1 joined to element
        // details) load once, on the first such account. Missing sub-elements get a zero detail
        // copying material and currency from the entry's first detail. Example: details only for
        // S1, known pairs (S1,E1) and (S2,E1): a zero S2/E1 detail is added.
        List<Long[]> costAllSubElements = new ArrayList<>(16);
        Map<Long, Boolean> costElementCache = new HashMap<>(costAdjustMap.size());
        for(Map.Entry<Long, DynamicObject> entry : costAdjustMap.entrySet()) {
            DynamicObject info = entry.getValue();

            //成本账簿按成本要素核算时才处理
            Long costAccountId = (Long) info.get("costaccount");
            // Each cost account's element setting is looked up once per call.
            Boolean isCostElement = costElementCache.get(costAccountId);
            if(isCostElement == null) {
                isCostElement = ParamsHelper.getCostElementByCostAccount(costAccountId);
                costElementCache.put(costAccountId,isCostElement);
            }
            if(!isCostElement) {
                continue;
            }
            //获取所有要素
            if(costAllSubElements.isEmpty()) {
                Set<String> dupSet = new HashSet<>(16);
                QFilter q = new QFilter("syncflag", "=", "1");
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement", "id", q.toArray(), null);
                     DataSet detailDataSet =
                             QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_elementdetail", "id,element,subelement", null, null);
                     DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).
                             on("id", "subelement").select(new String[]{"id as subelement"}, new String[]{"element"}).finish();) {
                    for (Row row : joinDataSet) {
                        // The join can return the same sub-element/element pair more than once;
                        // dupSet keeps the first.
                        if (!dupSet.add(row.getLong("subelement") + "|" + row.getLong("element"))) {
                            continue;
                        }
                        costAllSubElements.add(new Long[]{row.getLong("subelement"), row.getLong("element")});
                    }
                }
            }
            for(DynamicObject entryInfo : info.getDynamicObjectCollection("entryentity")){
                DynamicObjectCollection details = entryInfo.getDynamicObjectCollection("subentryentity");
                DynamicObject firstDetail = details.get(0);
                if(firstDetail == null) {
                    continue;
                }
                // A sub-element counts as present when any detail has the same sub-element id,
                // whatever its cost element.
                for(Long[] elements : costAllSubElements) {
                    boolean isExist = false;
                    for(DynamicObject detail : details){
                        if(detail.getLong("costsubelement") == elements[0]) {
                            isExist = true;
                            break;
                        }
                    }
                    if(!isExist) {
                        DynamicObject detailInfo = details.addNew();
                        long id = DB.genLongId("t_cal_costadjust_detail");
                        detailInfo.set("id", id);
                        detailInfo.set("sub_material",firstDetail.get("sub_material")); //子分录物料ID
                        detailInfo.set("costelement",elements[1]); //子分录成本要素
                        detailInfo.set("costsubelement",elements[0]); //子分录成本子要素
                        detailInfo.set("sub_currency",firstDetail.get("sub_currency")); //子分录币别ID
                        detailInfo.set("sub_adjustamt", BigDecimal.ZERO); //子分录调整金额
                    }
                }
            }
        }
    }
    /**
     * Handles rows whose calc range has entries, one pass per distinct
     * caldimension/caldimensionstr pair taken from all rows. The pair's rows are left-joined to
     * balances on calrange, the dimension columns, cost element, sub-element, cost account and
     * material. Example: caldimensionstr "x,y" gives onFields
     * calrange,x,y,costelement,costsubelement; caldimension 0 gives
     * calrange,costelement,costsubelement. Reports here do not record dividing-basis values.
     */
    private void handleCalRangeDataSet(DataSet finalDataSet,DataSet calRangeDataSet,DataSet recentCostDataSet){
        finalDataSet = finalDataSet.groupBy(new String[]{"caldimension","caldimensionstr"}).finish().select(new String[]{"caldimension","caldimensionstr"});
        int count = 0;
        for(Row row : finalDataSet){
            DataSet copyCalRangeDataSet = calRangeDataSet.copy();
            long caldimensionid = row.getLong("caldimension");
            // Rows of other dimensions are filtered out, so each pass sees only rows that share
            // this join key layout.
            copyCalRangeDataSet = copyCalRangeDataSet.filter("caldimension = " + caldimensionid);

            String calKey = "";
            String caldimension = row.getString("caldimensionstr");
            if(caldimensionid != 0){
                calKey = "calrange," + CommonUtils.trimComma(caldimension);
            }else{
                calKey = "calrange";
            }
            calKey = calKey + ",costelement,costsubelement";
            String[] onFields = calKey.split(",");
            DataSet copyRCDataSet = recentCostDataSet.copy();
            // A left join keeps rows with no stored balance. Their balance columns stay null, and
            // cacheMap treats them as a zero balance with recent-cost id 0.
            JoinDataSet joinDataSet = copyCalRangeDataSet.join(copyRCDataSet,JoinType.LEFT);
            for(String onField : onFields){
                joinDataSet = joinDataSet.on(onField,onField);
            }
            joinDataSet = joinDataSet.on("costaccount","costaccount").on("material","material");
            // The sort order fixes the processing order: audit date, issues before receipts, bill
            // number, entry sequence, then sub-element descending. The sub-elements are strings
            // and '-' sorts below the digits, so the '-1' total row comes last within each entry,
            // which handleDetailDataSet relies on.
            DataSet detailDataSet =
                    joinDataSet.select((getAliasSelects()+",type").split(","),
                            new String[]{"id as recentcostid","recentqty","recentcost","price","priceupdatetime","calrptid"}).finish().orderBy(
                            new String[]{"auditdate", "type", "billno", "entryseq", "costsubelement desc"});
            //缓存要写入的出库核算报告单
            cacheRpt(detailDataSet.copy(),onFields,false);
            try(TraceSpan span = Tracer.create("MoveAddAverageCalculate-cacheRpt", "MoveAddAverageCalculate-cacheRpt")){
                handleDetailDataSet(detailDataSet,onFields);
            }
            count++;
        }
        logger.info("------mvavg----finalDataSet.size-----"+count);

    }
    /**
     * Handles rows outside any calc range with entries, one pass per distinct
     * dividing-basis/dimension combination. The join keys are the dividing-basis columns, then the
     * dimension columns when caldimension is not 0, then cost element and sub-element, plus cost
     * account and material. Example: dividebasisstr "a,b" and caldimensionstr "c" give
     * a,b,c,costelement,costsubelement. Reports on this path record the dividing-basis values too.
     */
    private void handleDivideDataSet(DataSet finalDataSet,DataSet divideDataSet,DataSet recentCostDataSet){
        // 核算范围为空 根据分摊维度+核算维度分组
        finalDataSet = finalDataSet.groupBy(new String[]{"dividebasis","dividebasisstr","caldimension","caldimensionstr"}).finish().select(
                new String[]{"dividebasis","dividebasisstr","caldimension","caldimensionstr"});

        for(Row row : finalDataSet){
            DataSet copyDivideDataSet = divideDataSet.copy();
            long dividebasisid = row.getLong("dividebasis");
            long caldimensionid = row.getLong("caldimension");
            String dividebasis = row.getString("dividebasisstr");
            // The filter keeps exactly the rows whose dividing basis and dimension ids match the
            // current combination.
            copyDivideDataSet = copyDivideDataSet.filter(
                    "dividebasis = " + dividebasisid + " and caldimension = " + caldimensionid);

            String calKey = "";
            String caldimension = row.getString("caldimensionstr");
            if(caldimensionid != 0){
                calKey = CommonUtils.trimComma(dividebasis) + "," + CommonUtils.trimComma(caldimension);
            }else{
                calKey = CommonUtils.trimComma(dividebasis);
            }
            calKey = calKey + ",costelement,costsubelement";

            String[] onFields = calKey.split(",");
            DataSet copyRCDataSet = recentCostDataSet.copy();
            JoinHint hint = new JoinHint();
            // The null-as-zero join option is set only on this path; the calc-range path joins
            // without it.
            hint.setNullAsZero(true);
            JoinDataSet joinDataSet = copyDivideDataSet.join(copyRCDataSet,JoinType.LEFT,hint);
            for(String onField : onFields){
                joinDataSet = joinDataSet.on(onField,onField);
            }
            joinDataSet = joinDataSet.on("costaccount","costaccount").on("material","material");
            DataSet detailDataSet =
                    joinDataSet.select((getAliasSelects()+",type").split(","),
                            new String[]{"id as recentcostid","recentqty","recentcost","price","priceupdatetime","calrptid"}).finish().orderBy(new String[]{"auditdate","type","billno","entryseq","costsubelement desc"});
            // Reports are found or created before costing, because handleDetailDataSet and
            // writeRecentCost look them up by key.
            cacheRpt(detailDataSet.copy(),onFields,true);
            handleDetailDataSet(detailDataSet,onFields);
        }
    }

    /**
     * Runs only for cost records. It collects calentryid values per "account|period" key and asks
     * GroupRelationCostCalculator for their group costs, merging every result into billGroupMap.
     * Example: rows (account 7, period 3, calentry 11) and (7, 3, 12) give one call with "7", 3
     * and the set {11, 12}.
     */
    private void cacheBillGroup(DataSet dataSet){
        if("cal_costrecord".equals(entityName)) {
            Map<String, Set<Long>> costAccount_calEntryIdMap = new HashMap<>();
            for (Row row : dataSet) {
                long costAccount = row.getLong("costaccount");
                long calentryId = row.getLong("calentryid");
                long period = row.getLong("period");
                if (costAccount_calEntryIdMap.containsKey(costAccount + "|" + period)) {
                    costAccount_calEntryIdMap.get(costAccount + "|" + period).add(calentryId);
                }else {
                    Set<Long> set = new HashSet<Long>();
                    set.add(calentryId);
                    costAccount_calEntryIdMap.put(costAccount + "|" + period, set);
                }
            }
            for (Map.Entry<String, Set<Long>> entry : costAccount_calEntryIdMap.entrySet()) {
                String key = entry.getKey();
                Map<String, BigDecimal> map =
                        GroupRelationCostCalculator.calculateCost(key.split("\\|")[0], Long.parseLong(key.split("\\|")[1]), entry.getValue());
                // Results from different account/period keys are merged into one map; a later call
                // overwrites an equal key from an earlier one.
                billGroupMap.putAll(map);
            }
            logger.info("成组关系获取：" + billGroupMap);
        }
    }

    /**
     * Finds or creates the outbound report for each report key. Reports referenced by the joined
     * balances' calrptid are loaded. A row whose report is neither loaded nor already cached gets
     * a new unsaved report with a generated id, the current period (start period for balance and
     * init bills), status A and move-average account type. Otherwise the existing report's value
     * lists grow. Example: columns "x,y" with values "W1" and "" give "W1_#"; a later "W2_L"
     * appends "&W2_L".
     */
    private void cacheRpt(DataSet detailDataSet,String[] onFields,boolean isEmptyRange){
        char innerSplit = '_';
        String outSplit = "&";
        Set<Long> rptSet = new HashSet<>();
        for(Row row : detailDataSet.copy()){
            // With no matching balance the left join leaves calrptid null; it counts as 0, meaning
            // no stored report.
            long calrptid = row.get("calrptid") == null ? 0 : row.getLong("calrptid");
            if(calrptid != 0){
                rptSet.add(calrptid);
            }
        }
        DynamicObject[] rptInfos = BusinessDataServiceHelper.load(rptSet.toArray(),
                MetadataServiceHelper.getDataEntityType("cal_calculateoutrpt"));
        Map<Object,DynamicObject> rptCacheMap = new HashMap<>(rptInfos.length);
        for(DynamicObject info : rptInfos){
            rptCacheMap.put(info.getPkValue(),info);
        }
        // Ids for new reports come from the t_cal_caloutrpt generator, so they are known before
        // writeRpt saves them and writeRecentCost can link balances to them.
        IDGenerator idGenerator = new IDGenerator("t_cal_caloutrpt");
        for(Row row : detailDataSet){
            String key = getGroupKey(row,onFields,false);
            long calrptid = row.get("calrptid") == null ? 0 : row.getLong("calrptid");
            long costaccount = row.getLong("costaccount");
            long material = row.getLong("material");
            long dividebasisid = row.getLong("dividebasis");
            long caldimensionid = row.getLong("caldimension");
            long calOrgId = row.getLong("calorgid");
            long calRangeId = row.getLong("calrange");
            String dividebasisStr = row.getString("dividebasisstr");
            String caldimensionStr = row.getString("caldimensionstr");
            String divideBasisValue = "";
            StringBuilder divideBasisValueSB = new StringBuilder();
            String caldimensionValue = "";
            StringBuilder caldimensionValueSB = new StringBuilder();
            if(StringUtils.isNotEmpty(dividebasisStr)){
                for(String s : dividebasisStr.split(",")){
                    String value = row.get(s).toString();
                    if(value.trim().isEmpty()){
                        value = "#";
                    }
                    divideBasisValueSB.append(value).append(innerSplit);
                }
                // Drops the trailing underscore separator.
                divideBasisValue = divideBasisValueSB.substring(0,divideBasisValueSB.length()-1);
            }
            if(StringUtils.isNotEmpty(caldimensionStr)){
                for(String s : caldimensionStr.split(",")){
                    String value = row.get(s).toString();
                    if(value.trim().isEmpty()){
                        value = "#";
                    }
                    caldimensionValueSB.append(value).append(innerSplit);
                }
                caldimensionValue = caldimensionValueSB.substring(0,caldimensionValueSB.length()-1);
            }
            // A new report is made only when the row's stored report was not loaded and this run
            // has no report for the key yet.
            if(!rptCacheMap.containsKey(calrptid) && !rptMap.containsKey(key)){
                DynamicObject rptInfo = BusinessDataServiceHelper.newDynamicObject("cal_calculateoutrpt");
                rptInfo.set("costaccount",costaccount);
                // The period is looked up once per cost account. A missing period is stored as 0,
                // so the lookup is not repeated.
                Long curPeriodId = periodMap.get(costaccount);
                if(curPeriodId == null){
                    DynamicObject curPeriod;
                    if(!"cal_balance".equals(entityName) && !"cal_initbill".equals(entityName)){
                        curPeriod = PeriodHelper.getCurrentPeriod(costaccount);
                    }else{
                        curPeriod = PeriodHelper.getStartPeriod(costaccount);
                    }
                    if(curPeriod != null){
                        curPeriodId = curPeriod.getLong("id");
                    }
                }
                if(curPeriodId == null){
                    curPeriodId = 0L;
                }
                periodMap.put(costaccount,curPeriodId);
                rptInfo.set("calorg",calOrgId);
                rptInfo.set("period",curPeriodId);
                rptInfo.set("material",material);
                rptInfo.set("dividebasis",dividebasisid);
                rptInfo.set("caldimension",caldimensionid);
                rptInfo.set("calrange",calRangeId);
                // Only the dividing-basis path records dividing-basis values; calc-range reports
                // leave that field unset.
                if(isEmptyRange){
                    rptInfo.set("dividebasisvalue", divideBasisValue);
                }
                rptInfo.set("caldimensionvalue",caldimensionValue);
                // 账户类型=移动加权
                rptInfo.set("accounttype", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
                rptInfo.set("caltime",TimeServiceHelper.now());
                rptInfo.set("operationuser", RequestContext.get().getUserId());
                rptInfo.set("calstatus","A");
                rptInfo.set("id",idGenerator.getId());
                rptMap.put(key,rptInfo);
            }else{
                // A loaded report wins over a cached one. Putting it back under the key makes
                // later rows, handleDetailDataSet and writeRecentCost all use the loaded object.
                DynamicObject rptInfo = rptCacheMap.get(calrptid);
                if(rptInfo == null){
                    rptInfo = rptMap.get(key);
                }
                if(rptInfo != null){
                    if(isEmptyRange){
                        // indexOf is a substring test, so a value list grows only when this
                        // combination's text does not already appear in it.
                        if(rptInfo.getString("dividebasisvalue").indexOf(divideBasisValue) < 0){
                            rptInfo.set("dividebasisvalue",rptInfo.get("dividebasisvalue") + outSplit + divideBasisValue);
                        }
                    }
                    if(rptInfo.getString("caldimensionvalue").indexOf(caldimensionValue) < 0){
                        rptInfo.set("caldimensionvalue",rptInfo.get("caldimensionvalue") + outSplit + caldimensionValue);
                    }
                    rptInfo.set("caltime",TimeServiceHelper.now());
                    rptInfo.set("operationuser", RequestContext.get().getUserId());
                    rptMap.put(key,rptInfo);
                }
            }
        }
    }

    /**
     * Costs one join group. cacheMap builds one running balance per full key and a BillInfo per
     * row, grouped by bill entry. Each entry is then processed in sorted order, sub-element rows
     * first and the total row last. For every row the opening balance is copied, handleRecentCost
     * books the receipt or issue, and sub-element rows are checked for a zero-quantity tail.
     * Report rows follow, then the group's balances are written.
     */
    private void handleDetailDataSet(DataSet detailDataSet,String[] onFields){
        Map<String,RecentCostInfo> costMap = new HashMap<>();
        Set<String> insertSet = new HashSet<>();
        Map<String,Long> costIdMap = new HashMap<>();
        Map<Long,RecentCostInfo> detailRecentCostMap = new HashMap<>();
        Map<Long,String> detailKeyMap = new HashMap<>();
        Map<Long, List<BillInfo>> dataMap = new HashMap<>();
        List<Long> entryIdList = new ArrayList<>();
        cacheMap(detailDataSet,onFields,costMap,insertSet,costIdMap,detailRecentCostMap,detailKeyMap,dataMap,entryIdList);
        for(Long entryId : entryIdList){
            List<BillInfo> list = dataMap.get(entryId);
            // 收集成本调整单子分录对应的结存
            Map<Long,RecentCostInfo> costAdjustDetailMap = new HashMap<>(16);
            // 收集各行的期初结存
            Map<Long,RecentCostInfo> beginMap = new HashMap<>(16);
            //合计行（排序后位于最后）
            BillInfo parentBillInfo = list.get(list.size()-1);
            // A balance object is shared by every row with the same key across entries, so a later
            // entry starts from the end state of earlier ones; the copy made first is that row's
            // opening balance in the report.
            for(BillInfo billInfo : list){
                String key = detailKeyMap.get(billInfo.getDetailId());
                boolean isDetail = isDetail(key);
                //父子要素共用
                RecentCostInfo recentCostInfo = detailRecentCostMap.get(billInfo.getDetailId());
                // 先拷贝一份recentcost备用
                RecentCostInfo beginInfo = recentCostInfo.copy();
                //处理截断问题
                handlePrecision(beginInfo,billInfo.getQtyPrecision(),billInfo.getAmtPrecision(),billInfo.getPricePrecision());
                // Opening balances are kept per detail id because report rows are added only after
                // every row of the entry is processed.
                beginMap.put(billInfo.getDetailId(),beginInfo);
                // 处理期末
                handleRecentCost(billInfo,parentBillInfo,recentCostInfo,costAdjustDetailMap,isDetail);
                // 子要素行且非余额初始化时，检查结存并收集成本调整
                if(isDetail && !"cal_balance".equals(entityName)){
                    // Total rows and balance initialization are not checked; for cal_balance no
                    // source bills were loaded to build a cost adjust bill from.
                    checkRecentCost(recentCostInfo,billInfo,costAdjustDetailMap);
                }
            }
            // 校验核算单据单位成本
            if("cal_costrecord".equals(entityName)){
                // The check runs after all sub-element rows, whose computed costs have already
                // been folded into the total row's cost and price.
                checkBillInfo(parentBillInfo);
            }
            //报告单期末
            RecentCostInfo parentRcInfo = detailRecentCostMap.get(parentBillInfo.getDetailId());
            //父要素期初，期末
            RecentCostInfo parentBeginInfo = beginMap.get(parentBillInfo.getDetailId());
            // The report key is the total row's key with its two element fields removed.
            String parentKey = detailKeyMap.get(parentBillInfo.getDetailId());
            DynamicObject parentRptInfo = rptMap.get(getRptKey(parentKey));
            //先处理总截断的精度
            handlePrecision(parentBillInfo,parentBillInfo.getQtyPrecision(),parentBillInfo.getAmtPrecision(),parentBillInfo.getPricePrecision());
            addRptEntry(parentRptInfo,parentBillInfo,parentBeginInfo,parentRcInfo);
            //然后添加子要素
            for(int i = 0; i < list.size() - 1; i++){
                BillInfo billInfo = list.get(i);
                String key = detailKeyMap.get(billInfo.getDetailId());
                DynamicObject rptInfo = rptMap.get(getRptKey(key));
                RecentCostInfo recentCostInfo = detailRecentCostMap.get(billInfo.getDetailId());
                RecentCostInfo beginInfo = beginMap.get(billInfo.getDetailId());
                addRptEntry(rptInfo,billInfo,beginInfo,recentCostInfo);
            }
            // 如果有成本调整单，添加成本调整单记录
            DynamicObject costAdjustbill = costAdjustMap.get(parentBillInfo.getBillEntryId());
            DynamicObject costAdjustEntry = costAdjustEntryMap.get(parentBillInfo.getBillEntryId());
            // Tail adjustment rows come after the entry's own rows and also change the shared
            // balances, so writeRecentCost below stores the adjusted figures.
            if(costAdjustbill != null && costAdjustEntry != null){
                addRptEntry4CostAdjust(parentRptInfo,parentBillInfo,parentRcInfo,costAdjustDetailMap,costAdjustbill,costAdjustEntry);
            }
        }
        // Balances are written as soon as the group is done, before the next group runs.
        writeRecentCost(costMap,insertSet,costIdMap,onFields);
    }
    /**
     * Stops the run when a cost record's total row ends with a unit cost of zero or below. It lets
     * through reversals, zero-in/zero-out business types with zero cost, and rows costed from
     * group cost. Receipts not flagged ispresent and all issues each get their own message;
     * receipts flagged ispresent pass. The message takes material number, material name and an
     * empty third argument.
     */
    private void checkBillInfo(BillInfo billInfo){
        if("0".equals(opType)) {
            return;
        }
        /*零入零出业务类型编码单位成本=0*/
        if (zeroInOutBizTypeIds.contains(billInfo.getBiztypeId()) && billInfo.getCost().compareTo(BigDecimal.ZERO)==0) {
            return;
        }
        // The price compared here is the total row's price after its sub-elements' deltas were
        // added and it was rounded.
        if(billInfo.getPrice().compareTo(BigDecimal.ZERO) <= 0 && !groupPriceName.equals(billInfo.getPriceTypeName())){
            StringBuilder msg = new StringBuilder();
            if("1".equals(billInfo.getQueueType()) &&   !billInfo.isPresent()){
                String errorMsg = ResManager.loadKDString("非赠品行入库单单位成本小于等于0，请确认。建议通过单据录入单价金额或者通过核算配置-成本取价配置单据同步取价，或者采用非即时核算算法：%3$s物料【%1$s（%2$s）】","FIFOCalculate_14",
                        "fi-cal-business",new Object[0]);
                msg.append(errorMsg);
            }else if("0".equals(billInfo.getQueueType())){
                String errorMsg = ResManager.loadKDString("单位成本小于等于0，单价异常，核算中止，请核查出库核算报告及单据，确保核算单据数量金额正确：%3$s物料【%1$s（%2$s）】","FIFOCalculate_15",
                        "fi-cal-business",new Object[0]);
                msg.append(errorMsg);
            }
            if(msg.length() > 0){
                throw new KDBizException(String.format(msg.toString(), billInfo.getMaterialNum(), billInfo.getMaterialName(),""));
            }
        }
    }
    /**
     * Cuts the last two comma-separated parts (cost element and sub-element) off a full balance
     * key. Example: "7,1,2,30,W1,E1,S1" becomes "7,1,2,30,W1".
     */
    private String getRptKey(String key){
        String rptkey = key.substring(0, key.lastIndexOf(','));
        rptkey = rptkey.substring(0, rptkey.lastIndexOf(','));
        return rptkey;
    }
    /**
     * A key ending in "-1" belongs to a total row; any other last part is a sub-element row.
     */
    private boolean isDetail(String key){
        String[] keys = key.split(",");
        String subElementId = keys[keys.length-1];
        return !"-1".equals(subElementId);
    }
    /**
     * Maps one joined row into a BillInfo. Quantity, cost and the five component amounts are
     * multiplied by signnum so they carry the row's direction, while unit cost is left unsigned.
     * Example: billqty 5, billcost 50, signnum -1 gives qty -5 and cost -50. For cost adjust bills
     * the create type's description becomes the report's describe text.
     */
    private BillInfo buildBillInfo(Row row){
        BillInfo info = new BillInfo();
        info.setAmtPrecision(row.getInteger("amtprecision"));
        info.setBaseUnitId(row.getLong("baseunit"));
        info.setBillId(row.getLong("billid"));
        info.setBillEntryId(row.getLong("eid"));
        info.setDetailId(row.getLong("entryid"));
        String billTypeName = row.getString("billtypename");
        String invbillnum = row.getString("invbillnum");
        if(StringUtils.isNotEmpty(invbillnum)){
            // An inventory bill number, when present, is appended to the bill type name shown in
            // the report.
            billTypeName = String.format(ResManager.loadKDString("%1$s(对应库存单据号：%2$s)", "MoveAddAverageCalculate_13", "fi-cal-business", new Object[0]),billTypeName,invbillnum);
        }
        if("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)){
            String createType = CostAdjustBilCreateTypeEnum.getEnumDesc(row.getString("createtype"));
            if(!StringUtils.isEmpty(createType)) {
                info.setCostpricesource(createType);
            }
        }
        info.setCreateType(row.getString("createtype"));
        if("cal_costrecord".equals(entityName)) {
            info.setBiztypeId(row.getLong("biztype"));
        }
        info.setBillTypeName(billTypeName);
        info.setBillTypeNum(row.getString("billtypenumber"));
        info.setCalEntryId(row.getLong("calentryid"));

        BigDecimal signnum = BigDecimal.valueOf(row.getInteger("signnum"));
        info.setSignnum(signnum);
        info.setCost(row.getBigDecimal("billcost").multiply(signnum));
        // Element ids arrive as strings from to_char or the '-1' literal and are parsed here; -1
        // marks the total row.
        info.setCostElementId(Long.parseLong(row.getString("costelement")));
        info.setCostSubElementId(Long.parseLong(row.getString("costsubelement")));
        info.setCurrencyId(row.getLong("currency"));
        info.setDisplayPricePrecision(row.getInteger("displaypricepc"));
        info.setMaterialId(row.getLong("material"));
        info.setPrice(row.getBigDecimal("unitactualcost"));
        // Every bill query selects 10 as priceprecision, so unit costs are computed at 10
        // decimals, while displaypricepc only controls the report text.
        info.setPricePrecision(row.getInteger("priceprecision"));
        info.setQty(row.getBigDecimal("billqty").multiply(signnum));
        info.setQtyPrecision(row.getInteger("qtyprecision"));
        info.setPresent(row.getBoolean("ispresent"));
        info.setQueueType(row.getString("type"));
        info.setCostAccountId(row.getLong("costaccount"));
        info.setBillNo(row.getString("billno"));
        info.setCalOrgId(row.getLong("calorgid"));
        info.setMaterialName(row.getString("materialname"));
        info.setMaterialNum(row.getString("materialnum"));
        info.setBizDate(row.getDate("bizdate"));
        info.setAuditDate(row.getDate("auditdate"));
        info.setFee(row.getBigDecimal("fee").multiply(signnum));
        info.setProcessCost(row.getBigDecimal("processcost").multiply(signnum));
        info.setManufactureCost(row.getBigDecimal("manufacturecost").multiply(signnum));
        info.setResource(row.getBigDecimal("resource").multiply(signnum));
        info.setMaterialCost(row.getBigDecimal("materialcost").multiply(signnum));
        info.setBizEntityObject(row.getString("bizentityobject"));
        return info;
    }
    /**
     * Writes computed costs back to cost records. Sub-element detail rows are updated from
     * recordMap first. If any entry was recomputed, entries of by-element accounts have their
     * totals rebuilt by CostElementHelper. Other entries get actual cost and each component column
     * set directly, then process or material cost recalculated under a sharding hint on the bills'
     * ids.
     */
    private void writeCostRecordEntry(){
        //更新明细
        if(!recordMap.isEmpty()){
            String recordUpateSql = "update t_cal_costrecord_detail set factualcost = ?,funitactualcost = ? where fentryid = ? and fcostsubelementid = ?";
            List<Object[]> recordList = new ArrayList<>(recordMap.size());
            for(Map.Entry<String,BigDecimal[]> entry : recordMap.entrySet()){
                String key = entry.getKey();
                // The key is "entryId|subElementId"; for example "501|12" updates the sub-element
                // 12 detail of entry 501.
                String[] keys = key.split("\\|");
                BigDecimal[] costs = entry.getValue();
                Long entryId = Long.valueOf(keys[0]);
                Long subElementId = Long.valueOf(keys[1]);
                BigDecimal actualCost = costs[0];
                BigDecimal unitCost = costs[1];
                Object[] param = new Object[]{actualCost,unitCost,entryId,subElementId};
                recordList.add(param);
            }
            if(!recordList.isEmpty()){
                // All detail updates go out as one batch on the cost database route.
                DB.executeBatch(CommonUtils.getCalDBRouteKey(),recordUpateSql, recordList);
            }
        }
        if(!costRecordEntrySet.isEmpty()){
            //更新主分录
            if(!byElementCostRecordEntrySet.isEmpty()){
                CostElementHelper.calCostRecordAllCost(byElementCostRecordEntrySet.toArray(new Long[0]));
            }
            if(!noneElementCostRecordEntrySet.isEmpty()){
                // Entries of by-element accounts are skipped in each update below because
                // calCostRecordAllCost already recalculated them.
                if(!recordMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set factualcost = ? ,funitactualcost = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(recordMap.size());
                    // Each recordMap pair of an entry sets that entry's actual and unit cost,
                    // taken from the pair's detail figures.
                    for (Map.Entry<String, BigDecimal[]> entry : recordMap.entrySet()) {
                        String key = entry.getKey();
                        String[] keys = key.split("\\|");
                        Long entryId = Long.valueOf(keys[0]);
                        if (byElementCostRecordEntrySet.contains(entryId)) {
                            continue;
                        }
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0], costs[1], entryId};
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }
                if(!materialCostMap.isEmpty()) {
                    // The five component updates share one pattern: element 0 of the stored pair
                    // becomes the amount and element 1 the unit amount of that column.
                    String sql = "update t_cal_calcostrecordentry set fmaterialcost = ? ,funitmaterialcost = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(materialCostMap.size());
                    for (Map.Entry<Long, BigDecimal[]> entry : materialCostMap.entrySet()) {
                        long entryId = entry.getKey();
                        if (byElementCostRecordEntrySet.contains(entryId)) {
                            continue;
                        }
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0], costs[1], entryId};
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }
                if(!feeMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set ffee = ? ,funitfee = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(feeMap.size());
                    for (Map.Entry<Long, BigDecimal[]> entry : feeMap.entrySet()) {
                        long entryId = entry.getKey();
                        if (byElementCostRecordEntrySet.contains(entryId)) {
                            continue;
                        }
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0], costs[1], entryId};
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }
                if(!processCostMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fprocesscost = ? ,funitprocesscost = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(processCostMap.size());
                    for (Map.Entry<Long, BigDecimal[]> entry : processCostMap.entrySet()) {
                        long entryId = entry.getKey();
                        if (byElementCostRecordEntrySet.contains(entryId)) { continue; }
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0], costs[1], entryId};
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }
                if(!manufactureCostMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fmanufacturecost = ? ,funitmanufacturecost = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(manufactureCostMap.size());
                    for (Map.Entry<Long, BigDecimal[]> entry : manufactureCostMap.entrySet()) {
                        long entryId = entry.getKey();
                        if (byElementCostRecordEntrySet.contains(entryId)) {
                            continue;
                        }
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0], costs[1], entryId};
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }
                if(!resourceMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fresource = ? ,funitresource = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(resourceMap.size());
                    for (Map.Entry<Long, BigDecimal[]> entry : resourceMap.entrySet()) {
                        long entryId = entry.getKey();
                        if (byElementCostRecordEntrySet.contains(entryId)) {
                            continue;
                        }
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0], costs[1], entryId};
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }

                // The sharding hint limits t_cal_calcostrecord access to the bills being
                // calculated while the two helpers run; try-with-resources ends it.
                try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                        new ShardingHintContext.ShardingHintCondition[]{
                                new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, billIds)})) {
                    ctx.set();
                    CostElementHelper.calCostRecordProcessCost(omInCostRecordEntrys.toArray(new Long[0]));
                    CostElementHelper.calCostRecordMaterialCost(notOmInCostRecordEntrys.toArray(new Long[0]));
                }
            }
        }
    }
    /**
     * Marks every queried cost-record entry as calculated, except on reversal. The ids are longs,
     * so joining them into the IN list gives plain numbers; one statement covers the whole set.
     */
    private void writeIsCal(Set<Long> entryIdSet){
        if(!entryIdSet.isEmpty()&&!"0".equals(opType)){
            StringBuilder sb = new StringBuilder();
            for(long entryId : entryIdSet){
                sb.append(entryId).append(",");
            }
            String ids = sb.substring(0,sb.length()-1);
            String sql = "update t_cal_calcostrecordentry set fiscalculated = '1' where fentryid in ("+ids+")";
            DB.execute(CommonUtils.getCalDBRouteKey(),sql);
        }
    }

    /**
     * Turns one row into a receipt or an issue, applies it to the running balance and writes it
     * back into the row. Forward: cost-record sub-element rows get their cost from inHandleGroup
     * or outHandleGroup and pass the difference to the total row; cost-record total rows use their
     * adjusted bill figures; cost adjust rows move cost only; balance and init rows are receipts.
     * Otherwise the bill figures are negated so the same formula undoes them. End balance =
     * balance + receipt - issue.
     */
    private void handleRecentCost(BillInfo billInfo,BillInfo parentBillInfo,RecentCostInfo recentCostInfo,
                                      Map<Long, RecentCostInfo> costAdjustDetailMap,boolean isDetail){
        String type = billInfo.getQueueType();
        int pricePrecision = billInfo.getPricePrecision();
        int amountPrecision = billInfo.getAmtPrecision();
        int qtyPrecision = billInfo.getQtyPrecision();
        //1.计算本次收发
        RecentCostInfo inInfo = null,outInfo = null;
        if("1".equals(opType)){
            if("cal_costrecord".equals(entityName)){

                if("1".equals(type)){ //入库单

                    if(isDetail){
                        inInfo = inHandleGroup(billInfo, recentCostInfo);
                        // The total row is processed after its sub-elements, so it absorbs their
                        // changes. Example: a sub-element row with bill cost 8 that is costed at
                        // 10 adds 2 to the total row's cost; price moves by its difference the
                        // same way.
                        parentBillInfo.setCost(parentBillInfo.getCost().add(inInfo.getRecentCost().subtract(billInfo.getCost())));
                        parentBillInfo.setPrice(parentBillInfo.getPrice().add(inInfo.getRecentPrice().subtract(billInfo.getPrice())));
                        // The total row's price type label follows the last sub-element whose
                        // computed cost is non-zero.
                        if(inInfo.getRecentCost().compareTo(BigDecimal.ZERO) != 0){
                            parentBillInfo.setPriceTypeName(billInfo.getPriceTypeName());
                        }
                    }else{
                        inInfo = new RecentCostInfo();
                        inInfo.setRecentCost(billInfo.getCost());
                        inInfo.setRecentQty(billInfo.getQty());
                        inInfo.setRecentPrice(billInfo.getPrice());
                    }
                }else{ //出库单
                    if(isDetail){
                        outInfo = outHandleGroup(billInfo, recentCostInfo);
                        parentBillInfo.setCost(parentBillInfo.getCost().add(outInfo.getRecentCost().subtract(billInfo.getCost())));
                        parentBillInfo.setPrice(parentBillInfo.getPrice().add(outInfo.getRecentPrice().subtract(billInfo.getPrice())));

                        if(outInfo.getRecentCost().compareTo(BigDecimal.ZERO) != 0){
                            parentBillInfo.setPriceTypeName(billInfo.getPriceTypeName());
                        }
                    }else{
                        outInfo = new RecentCostInfo();
                        outInfo.setRecentCost(billInfo.getCost());
                        outInfo.setRecentQty(billInfo.getQty());
                        outInfo.setRecentPrice(billInfo.getPrice());
                    }
                }
            }else if("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)){
                BigDecimal cost = billInfo.getCost();
                if("1".equals(type)){
                    inInfo = new RecentCostInfo();
                    inInfo.setRecentCost(cost);
                }else{
                    outInfo = new RecentCostInfo();
                    outInfo.setRecentCost(cost);
                }
            }else if("cal_balance".equals(entityName) || "cal_initbill".equals(entityName)) {
                BigDecimal qty = billInfo.getQty();
                BigDecimal cost = billInfo.getCost();
                inInfo = new RecentCostInfo();
                inInfo.setRecentCost(cost);
                inInfo.setRecentQty(qty);
            }
        }else{
            BigDecimal qty = billInfo.getQty();
            BigDecimal cost = billInfo.getCost();
            BigDecimal unitactualcost = billInfo.getPrice();
            // Reversal negates quantity and cost but keeps the unit cost. Example: an issue of 3
            // units for 9 becomes -3 for -9, so the subtraction below puts 3 units and 9 back into
            // the balance.
            if(!"cal_balance".equals(entityName) && !"cal_initbill".equals(entityName)) {
                //入库单
                if("1".equals(type)){
                    inInfo = new RecentCostInfo();
                    inInfo.setRecentCost(cost.negate());
                    inInfo.setRecentQty(qty.negate());
                    inInfo.setRecentPrice(unitactualcost);
                }else{ //出库单
                    outInfo = new RecentCostInfo();
                    outInfo.setRecentCost(cost.negate());
                    outInfo.setRecentQty(qty.negate());
                    outInfo.setRecentPrice(unitactualcost);
                }
            }else{
                inInfo = new RecentCostInfo();
                inInfo.setRecentCost(cost.negate());
                inInfo.setRecentQty(qty.negate());
            }
        }
        //2.计算末
        BigDecimal endCost = recentCostInfo.getRecentCost().add(inInfo == null ? BigDecimal.ZERO : inInfo.getRecentCost()).
                subtract(outInfo == null ? BigDecimal.ZERO : outInfo.getRecentCost());
        // Worked numbers: balance 10 units for 100 and an issue of 4 for 40 leave 6 for 60; a
        // receipt of 2 for 25 then gives 8 for 85.
        BigDecimal endQty = recentCostInfo.getRecentQty().add(inInfo == null ? BigDecimal.ZERO : inInfo.getRecentQty()).
                subtract(outInfo == null ? BigDecimal.ZERO : outInfo.getRecentQty());
        //更新本次计算
        recentCostInfo.setRecentCost(endCost);
        // The rounding that follows uses this row's precisions and rescales the stored price
        // without recomputing it; report strings derive price from cost and quantity instead.
        recentCostInfo.setRecentQty(endQty);
        //更新精度
        handlePrecision(recentCostInfo,qtyPrecision,amountPrecision,pricePrecision);
        //回写单据收发数据
        if(inInfo != null){
            // A row is a receipt or an issue, never both, so at most one of inInfo and outInfo is
            // set; its figures replace the bill's for the report and the checks.
            billInfo.setCost(inInfo.getRecentCost());
            billInfo.setPrice(inInfo.getRecentPrice());
            billInfo.setQty(inInfo.getRecentQty());
        }else if(outInfo != null){
            billInfo.setCost(outInfo.getRecentCost());
            billInfo.setPrice(outInfo.getRecentPrice());
            billInfo.setQty(outInfo.getRecentQty());
        }
        // 总的不处理，处理子的精度
        if(billInfo != parentBillInfo){
            handlePrecision(billInfo,qtyPrecision,amountPrecision,pricePrecision);
        }
    }

    /**
     * Rounds cost and quantity half-up. Price keeps its own value when non-zero; otherwise it is
     * derived from cost and quantity by getRecentPrice.
     */
    private void handlePrecision(BillInfo billInfo,int qtyPrecision,int amountPrecision,int pricePrecision){
        billInfo.setCost(billInfo.getCost().setScale(amountPrecision,RoundingMode.HALF_UP));
        billInfo.setQty(billInfo.getQty().setScale(qtyPrecision,RoundingMode.HALF_UP));
        billInfo.setPrice(getRecentPrice(billInfo,pricePrecision));
    }
    /**
     * Example: price 0, cost 10, qty 3 and precision 2 give 3.33; cost 10 with qty 0 gives 0;
     * price 2.345 with precision 2 gives 2.35.
     */
    private BigDecimal getRecentPrice(BillInfo info,int pricePrecision){
        if(info.getPrice() != null && info.getPrice().compareTo(BigDecimal.ZERO) != 0){
            return info.getPrice().setScale(pricePrecision,RoundingMode.HALF_UP);
        }else if(info.getCost() != null && info.getCost().compareTo(BigDecimal.ZERO) != 0){
            if(info.getQty().compareTo(BigDecimal.ZERO) == 0){
                return BigDecimal.ZERO;
            }
            BigDecimal price = info.getCost().divide(info.getQty(),pricePrecision,RoundingMode.HALF_UP);
            return price;
        }
        return BigDecimal.ZERO;
    }
    /**
     * Finds a tail: balance quantity exactly zero while cost is not. When adjustment is allowed
     * (getIsNoAdj false and creatediffbilltype not "no"), it books the leftover cost on a detail
     * of this bill entry's cost adjust bill, creating head and entry on first need. The balance
     * object is stored under the new detail id so the report can clear it later. Example: 0 units
     * with 0.03 left give an adjustment of 0.03.
     */
    private void checkRecentCost(RecentCostInfo recentCostInfo,BillInfo billInfo,Map<Long, RecentCostInfo> costAdjustDetailMap) {
        BigDecimal balCost = recentCostInfo.getRecentCost();
        BigDecimal balQty = recentCostInfo.getRecentQty();
        int amountPrecision = billInfo.getAmtPrecision();
        BigDecimal newCost = null;
        // 结存数量为零而金额不为零时，结存金额应调整为零
        if(balQty.signum() == 0 && balCost.signum() != 0){
            newCost = BigDecimal.ZERO;
        }
        String prevCostParam = getPrevCostParam(billInfo);
        // Init bills and some cost adjust bills suppress the adjustment; see getIsNoAdj.
        boolean isNoAdj = getIsNoAdj(billInfo.getCreateType(), prevCostParam);
        if(isNoAdj){
            return;
        }
        //不创建差异单
        String diffBillType = createDiffbillTypeMap.get(billInfo.getCalOrgId());
        if("no".equals(diffBillType)) {
            return;
        }
        // The negation makes the amount equal the leftover balance cost: -(0 - 0.03) = 0.03.
        // addRptEntry4CostAdjust later subtracts it from the balance.
        if(newCost != null){
            BigDecimal adjustAmt = newCost.subtract(balCost).negate(); //调整金额 = -(新成本 - 老成本)

            DynamicObject costAdjustInfo = costAdjustMap.get(billInfo.getBillEntryId());
            DynamicObject costAdjustEntry = costAdjustEntryMap.get(billInfo.getBillEntryId());
            DynamicObject loadBill = loadBillMap.get(billInfo.getBillId());
            DynamicObject loadEntry = loadEntryMap.get(billInfo.getBillEntryId());
            // One head and one entry per source bill entry; further sub-elements of the same entry
            // add details to that entry.
            if(costAdjustInfo != null){
                if(costAdjustEntry == null){
                    costAdjustEntry = createCostAdjustEntry(loadBill,loadEntry,costAdjustInfo);
                    //更新缓存
                    costAdjustEntryMap.put(billInfo.getBillEntryId(),costAdjustEntry);
                }
            }else{
                costAdjustInfo = createCostAdjustHead(loadBill);
                costAdjustEntry = createCostAdjustEntry(loadBill,loadEntry,costAdjustInfo);
                //更新缓存
                costAdjustMap.put(billInfo.getBillEntryId(),costAdjustInfo);
                costAdjustEntryMap.put(billInfo.getBillEntryId(),costAdjustEntry);
            }
            DynamicObject detail = createCostAdjustDetail(costAdjustEntry,billInfo,adjustAmt);
            //缓存差异
            costAdjustDetailMap.put(detail.getLong("id"),recentCostInfo);
        }

    }

    /**
     * Builds an unsaved tail cost adjust head: customer counterparty type, biztype and billstatus
     * B, actual-cost difference type, tail create type and the out bill type from settings.
     * Creator and auditor are the current user at the current time. Currency is the local currency
     * for cost records and init bills, otherwise the bill currency.
     */
    private DynamicObject createCostAdjustHead(DynamicObject loadBill){
        DynamicObject costAdjustInfo = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
        costAdjustInfo.set("cstype","bd_customer");
        if("cal_costrecord".equals(entityName)||"cal_initbill".equals(entityName)) {
            costAdjustInfo.set("currency",loadBill.get("localcurrency_id"));
        }else{
            costAdjustInfo.set("currency",loadBill.get("currency_id"));
        }
        costAdjustInfo.set("id", DB.genLongId("t_cal_costadjustbill"));
        costAdjustInfo.set("biztype","B");
        costAdjustInfo.set("billstatus","B");
        costAdjustInfo.set("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
        costAdjustInfo.set("createtype",CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getValue());

        long costaccountId = loadBill.getLong("costaccount_id");
        costAdjustInfo.set("costaccount",costaccountId);
        costAdjustInfo.set("calorg",loadBill.getLong("calorg_id"));
        costAdjustInfo.set("billtype",costAdjustOutBillType);
        Date date = TimeServiceHelper.now();
        costAdjustInfo.set("createtime",date);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        costAdjustInfo.set("creator_id",userId);
        costAdjustInfo.set("auditdate",date);
        costAdjustInfo.set("auditor_id",userId);

        // The bill number is generated from the filled head and the calculation org id, so the
        // fields set above feed the numbering.
        String number = BillNoHelper.getBillNo("cal_costadjust_subentity", costAdjustInfo,
                loadBill.getString("calorg_id"));
        costAdjustInfo.set("billno",number);//单据编号

        // Init bills use the start period's begin date for both dates and the period that cacheRpt
        // cached; other bills copy business date, bookkeeping date and administrative org.
        if("cal_initbill".equals(entityName)) {
            costAdjustInfo.set("period",periodMap.get(costaccountId));
            Date beginDate = begindateMap.get(costaccountId);
            // The begin date is loaded once per cost account.
            if(beginDate == null){
                beginDate = PeriodHelper.getStartPeriod(costaccountId).getDate("begindate");
                begindateMap.put(costaccountId,beginDate);
            }
            costAdjustInfo.set("bizdate",beginDate);
            costAdjustInfo.set("bookdate",beginDate);
        }else {
            costAdjustInfo.set("bizdate",loadBill.getDate("bizdate"));
            costAdjustInfo.set("bookdate",loadBill.getDate("bookdate"));
            costAdjustInfo.set("adminorg_id",loadBill.getLong("adminorg_id"));
        }
        return costAdjustInfo;
    }

    /**
     * Adds one entry to the head. It copies inventory dimensions from the source entry and records
     * the source bill, entry, sequence and business entity: cal_costrecord_subentity for cost
     * records, cal_initbill for init bills, else cal_costadjust_subentity. Extra fields are then
     * copied by CommonSettingHelper.setExFieldValue between the two entity types.
     */
    private DynamicObject createCostAdjustEntry(DynamicObject loadInfo,DynamicObject loadEntry,DynamicObject costAdjustInfo){
        DynamicObject costAdjustEntry = costAdjustInfo.getDynamicObjectCollection("entryentity").addNew();
        MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        long id = DB.genLongId("t_cal_costadjustbillentry");
        costAdjustEntry.set("id",id);
        // Cost records keep the storage organization on the head; the other bills keep it on each
        // entry.
        if("cal_costrecord".equals(entityName)) {
            costAdjustEntry.set("storageorgunit",loadInfo.get("storageorgunit_id"));
        }else{
            costAdjustEntry.set("storageorgunit",loadEntry.get("storageorgunit_id"));
        }
        costAdjustEntry.set("material",loadEntry.get("material_id"));
        costAdjustEntry.set("lot",loadEntry.get("lot")); //批号
        costAdjustEntry.set("warehouse",loadEntry.get("warehouse_id")); //仓库
        costAdjustEntry.set("location",loadEntry.get("location_id")); //仓位
        costAdjustEntry.set("ownertype","bos_org"); //货主类型
        costAdjustEntry.set("owner",loadEntry.get("owner_id")); //货主
        costAdjustEntry.set("ecostcenter",loadEntry.get("ecostcenter_id")); //专用成本中心
        costAdjustEntry.set("assist",loadEntry.get("assist_id")); //辅助属性
        costAdjustEntry.set("invbilltype",loadInfo.get("billtype_id"));
        costAdjustEntry.set("invbillnum",loadInfo.getString("billno"));
        costAdjustEntry.set("inventryseq",loadEntry.get("seq"));
        costAdjustEntry.set("invbillid",loadInfo.get("id")); //库存单据id
        String entityObject = "";
        if(entityName.equals("cal_costrecord")) {
            entityObject = "cal_costrecord_subentity";
        } else if(entityName.equals("cal_initbill")) {
            entityObject = entityName;
        } else {
            entityObject = "cal_costadjust_subentity";
        }
        costAdjustEntry.set("invbizentityobject", entityObject);
        costAdjustEntry.set("invbillentryid",loadEntry.get("id"));
        costAdjustEntry.set("baseunit",loadEntry.get("baseunit_id"));
        costAdjustEntry.set("project",loadEntry.get("project_id"));
        costAdjustEntry.set("invtype",loadEntry.get("invtype_id"));
        costAdjustEntry.set("invstatus",loadEntry.get("invstatus_id"));
        costAdjustEntry.set("mversion",loadEntry.get("mversion_id"));
        costAdjustEntry.set("tracknumber",loadEntry.get("tracknumber"));
        costAdjustEntry.set("configuredcode", loadEntry.get("configuredcode"));
        costAdjustEntry.set("noupdatecalfields", loadEntry.get("noupdatecalfields"));
        costAdjustEntry.set("stocktype", loadEntry.get("stocktype"));
        CommonSettingHelper.setExFieldValue(costAdjustEntityType, billEntityType, costAdjustEntry, loadEntry);
        return costAdjustEntry;
    }

    /**
     * Adds a detail for the row's sub-element with the given amount and adds the same amount to
     * the entry's adjustamt, keeping the entry total in step with its details.
     */
    private DynamicObject createCostAdjustDetail(DynamicObject costAdjustEntry,BillInfo billInfo,BigDecimal balCost){
        DynamicObject detailInfo = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
        long id = DB.genLongId("t_cal_costadjust_detail");
        detailInfo.set("id",id);
        detailInfo.set("sub_material",billInfo.getMaterialId()); //子分录物料ID
        detailInfo.set("costelement",billInfo.getCostElementId()); //子分录成本要素
        detailInfo.set("costsubelement",billInfo.getCostSubElementId()); //子分录成本子要素
        detailInfo.set("sub_currency",billInfo.getCurrencyId()); //子分录币别ID
        detailInfo.set("sub_adjustamt",balCost); //子分录调整金额
        //更新主分录
        costAdjustEntry.set("adjustamt",costAdjustEntry.getBigDecimal("adjustamt").add(balCost));
        return detailInfo;
    }
    /**
     * Appends one report row for a bill row. Sub-element rows with zero cost and zero end balance
     * are left out. In and out columns show "qty * price = cost" for total rows and cost alone for
     * sub-elements; the balance column shows opening and closing balance on two lines. Sub-element
     * rows use the sub-element name as bill number and the bill entry id as parent.
     */
    private void addRptEntry(DynamicObject rptInfo,BillInfo billInfo,RecentCostInfo beginInfo,RecentCostInfo endInfo){
        long costSubElement = billInfo.getCostSubElementId();
        boolean isSubEntry = costSubElement != -1;
        // 子要素和没有成本且期末为0的跳过
        if(isSubEntry && billInfo.getCost().compareTo(BigDecimal.ZERO) == 0 && endInfo.getRecentCost().compareTo(BigDecimal.ZERO) == 0){
            return;
        }
        int displaypricepc = billInfo.getDisplayPricePrecision();
        DynamicObject rptEntry = rptInfo.getDynamicObjectCollection("entryentity").addNew();
        String inStr = getInRecentString(billInfo,displaypricepc,isSubEntry);
        String  outStr = getOutRecentString(billInfo,displaypricepc,isSubEntry);
        String endStr = getRecentString(beginInfo,displaypricepc) + "\n" + getRecentString(endInfo,displaypricepc);
        String billno = billInfo.getBillNo();
        String billtypenumber = billInfo.getBillTypeNum();
        String billtypename = billInfo.getBillTypeName();
        long billId = billInfo.getBillId();
        long billEntryId = billInfo.getDetailId();
        // A seq of 0 means nothing is numbered yet, so numbering starts at 1; each row stores
        // seq+1 for the next row.
        int  seq = rptInfo.getInt("nextSeq");
        long parentId = 0;
        // 如果是子要素，把子要素名称设置为单据编号
        if(isSubEntry){
            // Names are cached per sub-element, so the query runs once per sub-element for the
            // whole run.
            billno = elementNameMap.get(costSubElement);
            if(billno == null){
                billno = QueryServiceHelper.queryOne("cad_subelement", "id,name,number",
                        new QFilter("id", "=", costSubElement).toArray()).getString("name");
                elementNameMap.put(costSubElement, billno);//缓存结果
            }
            parentId = billInfo.getBillEntryId();
            billtypename = ResManager.loadKDString("子要素", "MoveAddAverageCalculate_0", "fi-cal-business", new Object[0]);
        }
        String priceType = billInfo.getPriceTypeName();
        // The price type label, when set, is appended to the bill type name so the report shows
        // where the cost came from.
        if(StringUtils.isNotEmpty(priceType)){
            billtypename = billtypename + "（" + priceType + "）";
        }
        // Reversal rows get a reversal marker in their bill type name.
        if("0".equals(opType)){
            String msg = String.format(ResManager.loadKDString("%1$s（反审核）", "FIFOCalculate_13", "fi-cal-business",new Object[0]),billtypename);
            billtypename = msg;
        }
        if(seq == 0){
            seq = 1;
        }
        rptEntry.set("seq",seq);
        rptInfo.set("nextSeq",seq+1);
        rptEntry.set("bizbillid",billId);
        rptEntry.set("bizbillentryid",billEntryId);
        rptEntry.set("billnumber",billno);
        rptEntry.set("billtypenum",billtypenumber);
        rptEntry.set("billtype",billtypename);
        rptEntry.set("bizdate",billInfo.getBizDate());
        rptEntry.set("auditdate",billInfo.getAuditDate());
        rptEntry.set("instr",inStr);
        rptEntry.set("outstr",outStr);
        rptEntry.set("balancestr",endStr);
        rptEntry.set("parententryid",parentId);
        String costpricesource = billInfo.getCostpricesource();
        if(!isSubEntry && ("cal_costadjustbill".equals(entityName)||"cal_costadjust_subentity".equals(entityName))
            && !isSubEntry
        ){
            rptEntry.set("describe", costpricesource);
        }
    }
    /**
     * Appends the tail adjustment to the report and applies it to the shared balances. A header
     * row shows "0 * 0 = adjustamt" as an issue and moves the total balance by -adjustamt; each
     * non-zero detail adds a child row and moves its sub-element balance the same way. Example
     * with quantity precision 0 and amount precision 2: "0 * 0 = 0.03" becomes "0 * 0 = 0.00".
     */
    private void addRptEntry4CostAdjust(DynamicObject rptInfo,BillInfo billInfo,RecentCostInfo parentBalInfo,
                                        Map<Long, RecentCostInfo> detailBalMap,DynamicObject costAdjustbill, DynamicObject costAdjustEntry){
        DynamicObject rptEntry = rptInfo.getDynamicObjectCollection("entryentity").addNew();
        int displaypricepc = billInfo.getDisplayPricePrecision();
        int amtPrecision = billInfo.getAmtPrecision();
        int qtyPrecision = billInfo.getQtyPrecision();
        int pricePrecision = billInfo.getPricePrecision();

        int seq = rptInfo.getInt("nextSeq");
        if(seq == 0){
            seq = 1;
        }
        rptEntry.set("seq",seq);
        rptInfo.set("nextSeq",seq+1);
        rptEntry.set("bizbillid",costAdjustbill.get("id"));
        rptEntry.set("bizbillentryid",costAdjustEntry.get("id"));
        rptEntry.set("billnumber",costAdjustbill.getString("billno"));
        rptEntry.set("billtypenum","cal_costadjustbill");
        String createTypeName = "（" + CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getDesc() + "）";
        String msg = String.format(ResManager.loadKDString("成本调整单%1$s", "MoveAddAverageCalculate_9", "fi-cal-business", new Object[0]),createTypeName);
        rptEntry.set("billtype",msg);
        rptEntry.set("bizdate",costAdjustbill.getDate("bookdate"));
        rptEntry.set("auditdate",costAdjustbill.getDate("auditdate"));
        StringBuilder str = new StringBuilder();
        str.append(BigDecimal.ZERO.setScale(qtyPrecision,RoundingMode.HALF_UP).toPlainString()).append(" * ").
                append(BigDecimal.ZERO.setScale(displaypricepc,RoundingMode.HALF_UP).toPlainString()).append(" = ").
                append(toBigDecimalString(costAdjustEntry.getBigDecimal("adjustamt").setScale(amtPrecision,RoundingMode.HALF_UP)));
        rptEntry.set("outstr",str.toString());
        String endStr = getRecentString(parentBalInfo,displaypricepc) + "\n";
        // parentBalInfo is the same object held in the group's costMap, so this change is what
        // writeRecentCost stores.
        parentBalInfo.setRecentCost(parentBalInfo.getRecentCost().add(costAdjustEntry.getBigDecimal("adjustamt").negate()));
        handlePrecision(parentBalInfo,qtyPrecision,amtPrecision,pricePrecision);
        endStr = endStr + getRecentString(parentBalInfo,displaypricepc);
        rptEntry.set("balancestr",endStr);
        rptEntry.set("parententryid",0L);

        // Zero details, such as those from insertOtherElements, get no report row and leave
        // balances untouched.
        for(DynamicObject detail : costAdjustEntry.getDynamicObjectCollection("subentryentity")){
            if(detail.getBigDecimal("sub_adjustamt").compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            DynamicObject rpt1 = rptInfo.getDynamicObjectCollection("entryentity").addNew();
            long costSubElement = detail.getLong("costsubelement");
            // checkRecentCost stored this balance under the detail id when it created the detail.
            RecentCostInfo detailBalInfo = detailBalMap.get(detail.getLong("id"));
            seq = rptInfo.getInt("nextSeq");
            rpt1.set("seq",seq);
            rptInfo.set("nextSeq",seq+1);
            rpt1.set("bizbillid",costAdjustbill.get("id"));
            rpt1.set("bizbillentryid",detail.get("id"));
            rpt1.set("billnumber",QueryServiceHelper.queryOne("cad_subelement", "id,name,number",
                    new QFilter("id", "=", costSubElement).toArray()).getString("name"));
            rpt1.set("billtypenum","cal_costadjustbill");
            String msg1 = String.format(ResManager.loadKDString("子要素%1$s", "MoveAddAverageCalculate_15", "fi-cal-business", new Object[0]),createTypeName);
            rpt1.set("billtype",msg1);
            rpt1.set("bizdate",costAdjustbill.getDate("bookdate"));
            rpt1.set("auditdate",costAdjustbill.getDate("auditdate"));
            str.setLength(0);
            str.append(BigDecimal.ZERO.setScale(qtyPrecision,RoundingMode.HALF_UP).toPlainString()).append(" * ").
                    append(BigDecimal.ZERO.setScale(displaypricepc,RoundingMode.HALF_UP).toPlainString()).append(" = ").
                    append(detail.getBigDecimal("sub_adjustamt").setScale(amtPrecision,RoundingMode.HALF_UP).toPlainString());
            rpt1.set("outstr",str.toString());
            endStr = getRecentString(detailBalInfo,displaypricepc) + "\n";
            detailBalInfo.setRecentCost(detailBalInfo.getRecentCost().add(detail.getBigDecimal("sub_adjustamt").negate()));
            handlePrecision(detailBalInfo,qtyPrecision,amtPrecision,pricePrecision);
            endStr = endStr + getRecentString(detailBalInfo,displaypricepc);
            rpt1.set("balancestr",endStr);
            rpt1.set("parententryid",costAdjustEntry.getLong("id"));
        }
    }

    /**
     * Only issue rows (type '0') fill the out column. Example: qty 4, price 2.5, display precision
     * 2 and cost 10 give "4 * 2.50 = 10"; negative figures are bracketed by toBigDecimalString.
     */
    private String getOutRecentString(BillInfo billInfo,int displaypricepc,boolean isSubEntry){
        String type = billInfo.getQueueType();
        if("0".equals(type)){
            if(isSubEntry){
                return toBigDecimalString(billInfo.getCost());
            }
            return toBigDecimalString(billInfo.getQty()) + " * " + toBigDecimalString(billInfo.getPrice().setScale(displaypricepc,RoundingMode.HALF_UP)) + " = " + toBigDecimalString(billInfo.getCost());
        }
        return "";
    }
    /**
     * Receipt rows (type '1') fill the in column in the same format.
     */
    private String getInRecentString(BillInfo billInfo,int displaypricepc,boolean isSubEntry){
        String type = billInfo.getQueueType();
        if("1".equals(type)){
            if(isSubEntry){
                return toBigDecimalString(billInfo.getCost());
            }
            return toBigDecimalString(billInfo.getQty()) + " * " + toBigDecimalString(billInfo.getPrice().setScale(displaypricepc,RoundingMode.HALF_UP)) + " = " + toBigDecimalString(billInfo.getCost());
        }
        return "";
    }

    /**
     * Rounds all three figures half-up; a null balance is ignored.
     */
    private void handlePrecision(RecentCostInfo info,int qtyPrecision,int amountPrecision,int pricePrecision){
        if(info == null){
            return;
        }
        info.setRecentCost(info.getRecentCost().setScale(amountPrecision,RoundingMode.HALF_UP));
        info.setRecentQty(info.getRecentQty().setScale(qtyPrecision,RoundingMode.HALF_UP));
        //单价精度
        info.setRecentPrice(info.getRecentPrice().setScale(pricePrecision,RoundingMode.HALF_UP));
    }

    /**
     * Formats a balance as "qty * price = cost" with price derived from cost and quantity at
     * display precision; null gives an empty string.
     */
    private String getRecentString(RecentCostInfo info,int displaypricepc){
        if(info == null){
            return "";
        }
        String inStr = toBigDecimalString(info.getRecentQty()) + " * " +  toBigDecimalString(getRecentPrice(info,displaypricepc))
                + " = " + toBigDecimalString(info.getRecentCost());
        return inStr;
    }

    /**
     * Derives price from cost and quantity and ignores the stored price; zero cost or zero
     * quantity gives 0.
     */
    private BigDecimal getRecentPrice(RecentCostInfo info,int pricePrecision){
        if(info.getRecentCost() != null && info.getRecentCost().compareTo(BigDecimal.ZERO) != 0){
            if(info.getRecentQty().compareTo(BigDecimal.ZERO) == 0){
                return BigDecimal.ZERO;
            }
            BigDecimal price = info.getRecentCost().divide(info.getRecentQty(),pricePrecision,RoundingMode.HALF_UP);
            return price;
        }
        return BigDecimal.ZERO;
    }

    /**
     * Saves every report gathered in rptMap. Ids already present in cal_calculateoutrpt move from
     * insertMap to updateMap, and each set is saved through SaveServiceHelper in its own call.
     */
    private void writeRpt(){
        Map<Long,DynamicObject> insertMap = new HashMap<>(rptMap.size());
        Map<Long,DynamicObject> updateMap = new HashMap<>(rptMap.size());
        for(Map.Entry<String,DynamicObject> entry : rptMap.entrySet()){
            insertMap.put(entry.getValue().getLong("id"),entry.getValue());
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_calculateoutrpt",
                "id",new QFilter("id","in",insertMap.keySet()).toArray(),null);
        try{
            for(Row row : dataSet){
                updateMap.put(row.getLong("id"),insertMap.get(row.getLong("id")));
                insertMap.remove(row.getLong("id"));
            }
        }finally{
            if(dataSet != null) { dataSet.close(); }
        }
        if(!insertMap.isEmpty()){
            SaveServiceHelper.save(insertMap.values().toArray(new DynamicObject[0]));
        }
        if(!updateMap.isEmpty()) {
            SaveServiceHelper.save(updateMap.values().toArray(new DynamicObject[0]));
        }
    }
    /**
     * Builds the per-group working state from the joined rows. There is one RecentCostInfo per
     * full key, taken from the first row with that key and zero when the join found no balance,
     * plus the key and balance of each detail id and the BillInfos of each bill entry in row
     * order. entryIdList keeps entries in first-seen order, so processing follows the sort.
     */
    private void cacheMap(DataSet dataSet, String[] onFields, Map<String,RecentCostInfo> costMap
            ,Set<String> insertSet,Map<String,Long> costIdMap
            ,Map<Long,RecentCostInfo> detailRecentCostMap,Map<Long,String> detailKeyMap,Map<Long, List<BillInfo>> dataMap,List<Long> entryIdList){
        for(Row row : dataSet){
            String key = getGroupKey(row,onFields,true);
            RecentCostInfo recentCostInfo = costMap.get(key);
            if(recentCostInfo == null){
                recentCostInfo = new RecentCostInfo();
                BigDecimal qty = row.get("recentqty") == null ? BigDecimal.ZERO : row.getBigDecimal("recentqty");
                BigDecimal cost = row.get("recentcost") == null ? BigDecimal.ZERO : row.getBigDecimal("recentcost");
                BigDecimal price = row.get("price") == null ? BigDecimal.ZERO : row.getBigDecimal("price");

                long recentcostid = row.get("recentcostid") == null ? 0 : row.getLong("recentcostid");
                recentCostInfo.setId(recentcostid);
                recentCostInfo.setRecentQty(qty);
                recentCostInfo.setRecentCost(cost);
                recentCostInfo.setRecentPrice(price);
                recentCostInfo.setPriceUpdateTime(row.getDate("priceupdatetime"));
                // Id 0 means the join found no stored balance, so the key is inserted later; -1
                // marks a summed total balance, which writeRecentCost leaves alone.
                if(recentcostid == 0){
                    insertSet.add(key);
                }else{
                    costIdMap.put(key,recentcostid);
                }
                costMap.put(key,recentCostInfo);
            }
            // Several rows can share one key and therefore one balance object; this sharing
            // carries the running balance from row to row.
            BillInfo billInfo = buildBillInfo(row);
            detailKeyMap.put(billInfo.getDetailId(), key);
            detailRecentCostMap.put(billInfo.getDetailId(), recentCostInfo);
            long entryId = billInfo.getBillEntryId();
            if(!entryIdList.contains(entryId)){
                entryIdList.add(entryId);
            }
            List<BillInfo> list = dataMap.get(entryId);
            if(list != null){
                list.add(billInfo);
            }else{
                list = new ArrayList<>();
                list.add(billInfo);
                dataMap.put(entryId,list);
            }
        }
    }
    private void writeBackBalance(){
        if(!costRecordEntrySet.isEmpty()){
            BalanceCalculator balanceCalculator = new BalanceCalculator();
            balanceCalculator.updateBalance4Others(costRecordEntrySet.toArray(), BalanceSourceEnum.INSTANTLY_COST);
        }
    }

    /**
     * Persists the group's balances and links each to this run's report. New keys become
     * cal_recentcost objects whose account, currency, unit, material and join fields are parsed
     * back from the key; total keys are not inserted and total balances are not updated. Price is
     * cost divided by quantity at 10 decimals, stamped with the current time only when the result
     * is positive; otherwise updates keep the previous price and time.
     */
    private void writeRecentCost(Map<String,RecentCostInfo> costMap,Set<String> insertSet,
                                 Map<String,Long> costIdMap,String[] onFields){
        String updateSql = "update t_cal_recentcost set frecentcost = ? ,frecentqty = ? , fcalrptid = ?, fprice=?, fpriceupdatetime = ?  where fid = ?";
        List<Object[]> paramList = new ArrayList<>();
        Set<DynamicObject> insertInfoSet = new HashSet<>();
        for(Map.Entry<String,RecentCostInfo> entry : costMap.entrySet()){
            String key = entry.getKey();
            RecentCostInfo info = entry.getValue();
            String rptkey = key.substring(0, key.lastIndexOf(','));
            rptkey = rptkey.substring(0, rptkey.lastIndexOf(','));
            // 获取rpt，本次计算都给recent更新rpt
            DynamicObject rptInfo = rptMap.get(rptkey);
            if(insertSet.contains(key)){
                DynamicObject recentCostInfo = BusinessDataServiceHelper.newDynamicObject("cal_recentcost");
                // Example: key "7,1,2,30,W1,E1,S1" with onFields [a, costelement, costsubelement]
                // gives account 7, currency 1, unit 2, material 30, a=W1, costelement=E1,
                // costsubelement=S1.
                String[] value = key.split(",");
                long costAccount = Long.parseLong(value[0]);
                long currency = Long.parseLong(value[1]);
                long baseUnit = Long.parseLong(value[2]);
                long material = Long.parseLong(value[3]);
                recentCostInfo.set("costaccount",costAccount);
                recentCostInfo.set("currency",currency);
                recentCostInfo.set("baseunit",baseUnit);
                recentCostInfo.set("material",material);
                for(int i = 0; i < onFields.length; i++){
                    recentCostInfo.set(onFields[i],value[i + 4]);
                }
                // 合计行（成本要素为-1）不插入
                long costElement = Long.parseLong(recentCostInfo.get("costelement").toString());
                // Total keys carry cost element -1 and are not saved as balances.
                if(costElement == -1){
                    continue;
                }
                recentCostInfo.set("recentqty", info.getRecentQty());
                recentCostInfo.set("recentcost", info.getRecentCost());
                recentCostInfo.set("calrptid", rptInfo.getLong("id"));
                // Example: 6 units for 60 give price 10.0000000000 and a new timestamp; zero units
                // or a result of zero or below leave price and time unset on the new row.
                if(info.getRecentQty().compareTo(BigDecimal.ZERO) != 0 && BigDecimal.ZERO.compareTo(info.getRecentCost().divide(info.getRecentQty(),10, RoundingMode.HALF_UP)) < 0){
                    recentCostInfo.set("price",info.getRecentCost().divide(info.getRecentQty(),10, RoundingMode.HALF_UP));
                    recentCostInfo.set("priceupdatetime", TimeServiceHelper.now());
                }
                insertInfoSet.add(recentCostInfo);
            }else{
                long recentCostId = costIdMap.get(key);
                // 合计行（id为-1）不更新
                if(recentCostId != -1){
                    // The same positive-price rule applies on update; otherwise the price and time
                    // read with the balance are written back unchanged.
                    if(info.getRecentQty().compareTo(BigDecimal.ZERO) != 0 && BigDecimal.ZERO.compareTo(info.getRecentCost().divide(info.getRecentQty(),10, RoundingMode.HALF_UP)) < 0){
                        Object[] param = new Object[]{info.getRecentCost(), info.getRecentQty(), rptInfo.getLong("id"),info.getRecentCost().divide(info.getRecentQty(),10, RoundingMode.HALF_UP),new Timestamp(TimeServiceHelper.now().getTime()), recentCostId};
                        paramList.add(param);
                    }else{
                        Object[] param = new Object[]{info.getRecentCost(), info.getRecentQty(), rptInfo.getLong("id"),info.getRecentPrice(),info.getPriceUpdateTime()== null?null:new Timestamp(info.getPriceUpdateTime().getTime()), recentCostId};
                        paramList.add(param);
                    }

                }
            }
        }
        if(!insertInfoSet.isEmpty()){
            WriteLogHelper.writeInfoLog(logger,"------mvavg----writeRecentCost.insertInfoSet.size()-----" + insertInfoSet.size());
            SaveServiceHelper.save(insertInfoSet.toArray(new DynamicObject[0]));
        }
        if(!paramList.isEmpty()){
            WriteLogHelper.writeInfoLog(logger,"------mvavg----writeRecentCost.paramList.size()-----" + paramList.size());
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),updateSql, paramList);
        }

    }

    /**
     *方法描述：计算出库子要素行的发出成本
     */
    private RecentCostInfo outHandleGroup(BillInfo billInfo,RecentCostInfo recentCostInfo){
        // Works out the issue cost for one cost-record sub-element row. Sources in order: group
        // cost (per sub-element for by-element accounts, otherwise the five components with group
        // values replacing the bill's), the entry's synced cost price, the bill's own cost, and
        // last the running average. The resulting cost carries the direction of the signed
        // quantity and the unit cost is absolute. Unless the bill's cost was kept, the result is
        // queued for write-back.
        RecentCostInfo info = new RecentCostInfo();
        BigDecimal qty = billInfo.getQty();
        BigDecimal queueSign = billInfo.getSignnum();
        // sign is the direction of the signed quantity times signnum; with signnum 1 or -1 that is
        // the direction of the raw bill quantity. Example: billqty 5 with signnum -1 gives qty -5
        // and sign 1.
        BigDecimal sign = new BigDecimal(qty.signum()).multiply(queueSign);

        BigDecimal cost = billInfo.getCost();
        BigDecimal unitactualcost = billInfo.getPrice();
        long entryId = billInfo.getDetailId();
        long calEntryId = billInfo.getCalEntryId();
        long costaccount = billInfo.getCostAccountId();
        long eid = billInfo.getBillEntryId();
        long costSubElement = billInfo.getCostSubElementId(); //-1为合计行
        info.setRecentQty(qty);
        info.setId(entryId);
        int pricePrecision = billInfo.getPricePrecision();
        int amountPrecision = billInfo.getAmtPrecision();
        // 获取成组成本
        BigDecimal actualCost = null;
        BigDecimal unitCost = null;
        boolean isBillCost = false;//单据成本
        //判断是否需要按成本要素核算
        boolean isCalByCostElement = calByElementMap.get(billInfo.getCostAccountId());
        if(isCalByCostElement) {
            // By-element accounts read one value per sub-element under
            // "account|calEntry|subElement", for example "7|11|12".
            actualCost = billGroupMap.get(costaccount + "|" + calEntryId + "|" + costSubElement);
        }else {
            String costAccountKey = costaccount + "|" + calEntryId;
            //默认的合并成本
            BigDecimal materialCost = billInfo.getMaterialCost();
            BigDecimal fee = billInfo.getFee();
            BigDecimal processCost = billInfo.getProcessCost();
            BigDecimal manufactureCost = billInfo.getManufactureCost();
            BigDecimal resource = billInfo.getResource();
            boolean isGroup = false; //是成组成本
            //材料成本不空
            BigDecimal gmaterialCost = billGroupMap.get(costAccountKey + "|" + "materialcost");
            // A group value, even zero, replaces the bill's default; only a non-zero value marks
            // the row as group cost and records its unit cost. Example: group material 20 for qty
            // 4 gives unit 5.
            if (gmaterialCost != null) {
                materialCost = gmaterialCost;
                if (gmaterialCost.compareTo(BigDecimal.ZERO) != 0) {
                    isGroup = true;
                    //计算单位成本
                    BigDecimal unitMaterialCost = gmaterialCost.divide(qty, pricePrecision, RoundingMode.HALF_UP).abs();
                    materialCostMap.put(eid, new BigDecimal[]{gmaterialCost.abs().multiply(sign), unitMaterialCost});
                }
            }
            //费用不为空
            BigDecimal gfee = billGroupMap.get(costAccountKey + "|" + "fee");
            if (gfee != null) {
                fee = gfee;
                if (gfee.compareTo(BigDecimal.ZERO) != 0) {
                    isGroup = true;
                    BigDecimal unitFee = gfee.divide(qty, pricePrecision, RoundingMode.HALF_UP).abs();
                    feeMap.put(eid, new BigDecimal[]{gfee.abs().multiply(sign), unitFee});
                }
            }
            //加工费不为空
            BigDecimal gprocessCost = billGroupMap.get(costAccountKey + "|" + "processcost");
            if (gprocessCost != null) {
                processCost = gprocessCost;
                if (gprocessCost.compareTo(BigDecimal.ZERO) != 0) {
                    isGroup = true;
                    BigDecimal unitProcessCost = gprocessCost.divide(qty, pricePrecision, RoundingMode.HALF_UP).abs();
                    processCostMap.put(eid, new BigDecimal[]{gprocessCost.abs().multiply(sign), unitProcessCost});
                }
            }
            //制造费用不为空
            BigDecimal gmanufactureCost = billGroupMap.get(costAccountKey + "|" + "manufacturecost");
            if (gmanufactureCost != null) {
                manufactureCost = gmanufactureCost;
                if (gmanufactureCost.compareTo(BigDecimal.ZERO) != 0) {
                    isGroup = true;
                    BigDecimal unitManufactureCost = gmanufactureCost.divide(qty, pricePrecision, RoundingMode.HALF_UP).abs();
                    manufactureCostMap.put(eid, new BigDecimal[]{gmanufactureCost.abs().multiply(sign), unitManufactureCost});
                }
            }
            //资源不为空
            BigDecimal gresource = billGroupMap.get(costAccountKey + "|" + "resource");
            if (gresource != null) {
                resource = gresource;
                if (gresource.compareTo(BigDecimal.ZERO) != 0) {
                    isGroup = true;
                    BigDecimal unitResource = gresource.divide(qty, pricePrecision, RoundingMode.HALF_UP).abs();
                    resourceMap.put(eid, new BigDecimal[]{gresource.abs().multiply(sign), unitResource});
                }
            }
            // The group total adds all five components. Example: group material 20 and fee 5 with
            // the others at their bill values of 0 give 25.
            if (isGroup) {
                actualCost = materialCost.add(fee).add(processCost).add(manufactureCost).add(resource);
            }
        }
        if(actualCost != null && actualCost.compareTo(BigDecimal.ZERO) != 0){
            unitCost = actualCost.divide(qty,pricePrecision,RoundingMode.HALF_UP).abs();
            billInfo.setPriceTypeName(groupPriceName);
        }else{
            // 获取同步取价成本
            CostPriceResultInfo result = billCostPriceMap.get(eid);
            // The synced result gives a unit cost per sub-element; actual cost is quantity times
            // that unit cost, rounded to amount precision.
            if(result != null){
                unitCost = result.getCostSubElementUnitcostMap().get(costSubElement);
                if(unitCost != null && unitCost.compareTo(BigDecimal.ZERO) != 0){
                    actualCost = qty.multiply(unitCost).setScale(amountPrecision,RoundingMode.HALF_UP);
                    billInfo.setPriceTypeName(result.getSrcPriceName());
                }
            }
        }
        // 如果没取到，取单据成本
        if(actualCost == null || actualCost.compareTo(BigDecimal.ZERO) == 0) {
            unitCost = unitactualcost;
            actualCost = cost;
            isBillCost = true;
        }
        // Last resort, the running average. Issuing exactly the balance quantity takes the whole
        // balance cost so nothing is left: balance 3 units for 10 and an issue of 3 give 10
        // instead of 3 × 3.33 = 9.99.
        if(actualCost == null || actualCost.compareTo(BigDecimal.ZERO) == 0){
            isBillCost = false;
            // 均未取到成本时，按即时结存单价计算
            unitCost = fetchCostByRecentCost(pricePrecision,amountPrecision,recentCostInfo);
            if(qty.compareTo(recentCostInfo.getRecentQty()) == 0){
                actualCost = recentCostInfo.getRecentCost();
            }else{
                actualCost = qty.multiply(unitCost).setScale(amountPrecision,RoundingMode.HALF_UP);
            }
            billInfo.setPriceTypeName(realTimePriceName);
        }
        // Example: |12| × sign 1 × signnum -1 = -12, matching qty -5; subtracting this issue adds
        // 5 units and 12 back to the balance.
        actualCost = actualCost.abs().multiply(sign).multiply(queueSign);
        info.setRecentPrice(unitCost);//单位成本
        info.setRecentCost(actualCost);
        //非单据成本时回写核算成本记录
        if(!isBillCost) {
            recordMap.put(eid + "|" + costSubElement, new BigDecimal[]{actualCost.abs().multiply(sign), unitCost});
            costRecordEntrySet.add(eid);
            if (isCalByCostElement) {
                byElementCostRecordEntrySet.add(eid);
            } else {
                noneElementCostRecordEntrySet.add(eid);
            }
            // Issue rows are also split by om-in business entity, which picks process or material
            // cost recalculation in writeCostRecordEntry.
            if (omInBills.contains(billInfo.getBizEntityObject())) {
                omInCostRecordEntrys.add(eid);
            } else {
                notOmInCostRecordEntrys.add(eid);
            }
        }
        return info;
    }
    /**
     *方法描述：按即时结存计算单位成本
     */
    private BigDecimal fetchCostByRecentCost(int pricePrecision,int amountPrecision,RecentCostInfo recentCostInfo){
        // Balance cost divided by quantity at price precision; 0 when quantity is null or zero.
        // Example: 10 / 3 at precision 10 gives 3.3333333333.
        BigDecimal unitCost = recentCostInfo.getRecentQty() != null && recentCostInfo.getRecentQty().compareTo(BigDecimal.ZERO) != 0 ?
                recentCostInfo.getRecentCost().divide(recentCostInfo.getRecentQty(), pricePrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        return unitCost;
    }
    /**
     *方法描述：返回零单价
     */
    private BigDecimal fetchCostByPriceStrage(int pricePrecision,int amountPrecision,RecentCostInfo outInfo){
        return getPrice();
    }
    private BigDecimal getPrice(){
        return BigDecimal.ZERO;
    }
    /**
     * 方法描述：处理成组入库单分录（子要素走子要素计算）
     * @param billInfo
     * @return {@link RecentCostInfo}
     */
    private RecentCostInfo inHandleGroup(BillInfo billInfo,RecentCostInfo recentCostInfo){
        // 获取成组成本
        RecentCostInfo info = new RecentCostInfo();
        // Receipt counterpart of outHandleGroup with the same source order: group cost, synced
        // cost price, then the bill's cost. Only im_otherinbill rows fall back to the running
        // average when every source is zero; other receipts keep a zero bill cost. Unlike issues,
        // receipts are not split by om-in business entity.
        BigDecimal billQty = billInfo.getQty();
        BigDecimal billCost = billInfo.getCost();
        BigDecimal billPrice = billInfo.getPrice();
        info.setRecentQty(billQty);
        //成组分录ID
        long calEntryId = billInfo.getCalEntryId();
        //核算分录ID
        long eid = billInfo.getBillEntryId();
        // 成本账簿
        long costaccount = billInfo.getCostAccountId();
        // 核算分组键为核算分录/子要素（成组成本为合计时 子要素为 -1）
        long costSubElement = billInfo.getCostSubElementId();
        int pricePrecision = billInfo.getPricePrecision();
        int amountPrecision = billInfo.getAmtPrecision();
        BigDecimal queueSign = billInfo.getSignnum();
        BigDecimal sign = new BigDecimal(billQty.signum()).multiply(queueSign);
        // 获取成组成本，获取到成本不为零，则用成组成本
        BigDecimal actualCost = null;
        BigDecimal unitCost = null;
        boolean isBillCost = false;//单据成本
        //判断是否需要按成本要素核算
        boolean isCalByCostElement = calByElementMap.get(billInfo.getCostAccountId());
        // The group-cost lookup follows the same key rules as for issues; the components land in
        // the same per-entry maps.
        if(isCalByCostElement) {
            //按成本要素取成组成本
            actualCost = billGroupMap.get(costaccount + "|" + calEntryId + "|" + costSubElement);
        }else {
            String costAccountKey = costaccount + "|" + calEntryId;
            //默认的合并成本
            BigDecimal materialCost = billInfo.getMaterialCost();
            BigDecimal fee = billInfo.getFee();
            BigDecimal processCost = billInfo.getProcessCost();
            BigDecimal manufactureCost = billInfo.getManufactureCost();
            BigDecimal resource = billInfo.getResource();
            boolean isGroup = false; //是成组成本
            //材料成本不空
            BigDecimal gmaterialCost = billGroupMap.get(costAccountKey + "|" + "materialcost");
            if (gmaterialCost != null) {
                materialCost = gmaterialCost;
                if (gmaterialCost.compareTo(BigDecimal.ZERO) != 0) {
                    isGroup = true;
                    //计算单位成本
                    BigDecimal unitMaterialCost = gmaterialCost.divide(billQty, pricePrecision, RoundingMode.HALF_UP).abs();
                    materialCostMap.put(eid, new BigDecimal[]{gmaterialCost.abs().multiply(sign), unitMaterialCost});
                }
            }
            //费用不为空
            BigDecimal gfee = billGroupMap.get(costAccountKey + "|" + "fee");
            if (gfee != null) {
                fee = gfee;
                if (gfee.compareTo(BigDecimal.ZERO) != 0) {
                    isGroup = true;
                    BigDecimal unitFee = gfee.divide(billQty, pricePrecision, RoundingMode.HALF_UP).abs();
                    feeMap.put(eid, new BigDecimal[]{gfee.abs().multiply(sign), unitFee});
                }
            }
            //加工费不为空
            BigDecimal gprocessCost = billGroupMap.get(costAccountKey + "|" + "processcost");
            if (gprocessCost != null) {
                processCost = gprocessCost;
                if (gprocessCost.compareTo(BigDecimal.ZERO) != 0) {
                    isGroup = true;
                    BigDecimal unitProcessCost = gprocessCost.divide(billQty, pricePrecision, RoundingMode.HALF_UP).abs();
                    processCostMap.put(eid, new BigDecimal[]{gprocessCost.abs().multiply(sign), unitProcessCost});
                }
            }
            //制造费用不为空
            BigDecimal gmanufactureCost = billGroupMap.get(costAccountKey + "|" + "manufacturecost");
            if (gmanufactureCost != null) {
                manufactureCost = gmanufactureCost;
                if (gmanufactureCost.compareTo(BigDecimal.ZERO) != 0) {
                    isGroup = true;
                    BigDecimal unitManufactureCost = gmanufactureCost.divide(billQty, pricePrecision, RoundingMode.HALF_UP).abs();
                    manufactureCostMap.put(eid, new BigDecimal[]{gmanufactureCost.abs().multiply(sign), unitManufactureCost});
                }
            }
            //资源不为空
            BigDecimal gresource = billGroupMap.get(costAccountKey + "|" + "resource");
            if (gresource != null) {
                resource = gresource;
                if (gresource.compareTo(BigDecimal.ZERO) != 0) {
                    isGroup = true;
                    BigDecimal unitResource = gresource.divide(billQty, pricePrecision, RoundingMode.HALF_UP).abs();
                    resourceMap.put(eid, new BigDecimal[]{gresource.abs().multiply(sign), unitResource});
                }
            }
            if (isGroup) {
                actualCost = materialCost.add(fee).add(processCost).add(manufactureCost).add(resource);
            }
        }
        // Group cost wins whenever it is non-zero, and the unit cost is its absolute value divided
        // by the receipt quantity.
        if(actualCost != null && actualCost.compareTo(BigDecimal.ZERO) != 0){
            unitCost = actualCost.divide(billQty,pricePrecision,RoundingMode.HALF_UP).abs();
            billInfo.setPriceTypeName(groupPriceName);
        }else{
            // 获取同步取价成本
            CostPriceResultInfo result = billCostPriceMap.get(eid);
            if(result != null){
                unitCost = result.getCostSubElementUnitcostMap().get(costSubElement);
                if(unitCost != null && unitCost.compareTo(BigDecimal.ZERO) != 0){
                    // The synced unit cost times the receipt quantity, rounded to amount
                    // precision.
                    actualCost = unitCost.multiply(info.getRecentQty()).setScale(amountPrecision,RoundingMode.HALF_UP);
                    billInfo.setPriceTypeName(result.getSrcPriceName());
                }
            }
        }
        // 如果没取到，取单据成本
        if(actualCost == null || actualCost.compareTo(BigDecimal.ZERO) == 0) {
            // The bill's cost and unit price are taken as they are; isBillCost keeps them out of
            // the cost-record write-back.
            actualCost = billCost;
            unitCost = billPrice;
            isBillCost = true;
        }
        // The running average here always multiplies by quantity. Example: balance 3 for 10 gives
        // 3.3333333333, and a receipt of 2 at amount precision 2 gets 6.67.
        if("im_otherinbill".equals(billInfo.getBizEntityObject())
                && (actualCost == null || actualCost.compareTo(BigDecimal.ZERO) == 0)) {
            isBillCost = false;
            // 其他入库单均未取到成本时，按即时结存单价计算
            unitCost = fetchCostByRecentCost(pricePrecision,amountPrecision,recentCostInfo);
            actualCost = billQty.multiply(unitCost).setScale(amountPrecision,RoundingMode.HALF_UP);
            billInfo.setPriceTypeName(realTimePriceName);
        }
        actualCost = actualCost.abs().multiply(sign).multiply(queueSign);//方向化
        info.setRecentCost(actualCost);
        info.setRecentPrice(unitCost);
        // Only computed receipts are written back; receipts that kept their bill cost are left as
        // they are in the cost record.
        if(!isBillCost) {
            //核算分录ID|成本子要素ID -> 核算后金额、单位成本
            recordMap.put(eid + "|" + costSubElement, new BigDecimal[]{actualCost.abs().multiply(sign), unitCost});
            costRecordEntrySet.add(eid);
            if (isCalByCostElement) {
                byElementCostRecordEntrySet.add(eid);
            } else {
                noneElementCostRecordEntrySet.add(eid);
            }
        }
        return info;
    }
    /**
     * Builds a key from cost account, currency, base unit, material and each onFields value in
     * order, joined by commas; cost element and sub-element go in only when hasCostElement is
     * true. Empty values become a space so every position survives. Example: 7,1,2,30 with a=""
     * and elements E1,S1 give "7,1,2,30, ,E1,S1", or "7,1,2,30, " without elements.
     */
    private String getGroupKey(Row row,String[] onFields,boolean hasCostElement){
        StringBuilder key = new StringBuilder();
        long costAccount = row.getLong("costaccount");
        long currecy = row.getLong("currency");
        long baseUnit = row.getLong("baseunit");
        long material = row.getLong("material");
        key.append(costAccount).append(',');
        key.append(currecy).append(',');
        key.append(baseUnit).append(',');
        key.append(material).append(',');

        for(String field : onFields){
            Object value = row.get(field);
            if("".equals(value)){
                value = " "; //维度值为空时用空格代替
            }
            if("costelement".equals(field) || "costsubelement".equals(field)){
                if(hasCostElement){
                    key.append(value).append(',');
                }
            }else{
                key.append(value).append(',');
            }
        }
        // Drops the trailing comma.
        return key.substring(0,key.length()-1);
    }
    //查询参与移动加权核算的单据数据
	private DataSet getBillDataSet(Long[] billIds,Long[] billEntryIds,String entityName) {
        // 子要素也要计算，和父要素一块
        if(!"cal_costrecord".equals(entityName) && !"cal_costrecord_subentity".equals(entityName)) {
            // Each entity returns total rows (elements '-1') unioned with sub-element rows, using
            // the column names of getAliasSelects. Cost adjust bills take only move-average
            // entries of bills flagged isupdatecost, from the head entity and from
            // cal_costadjust_subentity.
            if ("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)) {
                QFilter q = new QFilter("id","in",billIds);
                q.and("entryentity.accounttype","=", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
                q.and("isupdatecost","=",Boolean.TRUE);
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),entityName,getCostAdjustSelects(false),q.toArray(),null);
                DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_costadjust_subentity",getCostAdjustSelects(true),q.toArray(),null);
                return dataSet.union(detailDataSet);
            }else if("cal_balance".equals(entityName)){
                // Balances have no bill entries. Each balance row joins its cal_balance_detail
                // rows (entryid = detail id) and a summary per balance (max quantity, summed cost,
                // elements '-1', entryid = balance id). entryseq and signnum are fixed at 1, and
                // an inner join with move-average cal_balance_calrange rows adds calrange and the
                // dimension, so a balance without such a row drops out.
                QFilter q = new QFilter("id","in",billIds);
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),entityName, getInitBalanceSelects(),q.toArray(), null);
                DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_detail", "id,balid,to_char(costelement) as costelement,to_char(costsubelement) as costsubelement,periodendqty as billqty,periodendactualcost as billcost", new QFilter("balid","in",billIds).toArray(), null);
                DataSet groupDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_detail", "id,balid,periodendqty as billqty,periodendactualcost as billcost,costelement,costsubelement", new QFilter("balid","in",billIds).toArray(), null).groupBy(new String[]{"balid"}).max("billqty").sum("billcost").finish().select("balid,billqty,billcost,'-1' as costelement,'-1' as costsubelement");
                dataSet = dataSet.copy().join(detailDataSet, JoinType.LEFT).on("billid", "balid").
                        select(getInitBalanceAlias().split(","), new String[]{"id as entryid", "balid as eid", "costelement", "costsubelement", "billqty", "billcost"}).finish().
                        union(dataSet.copy().join(groupDataSet,JoinType.LEFT).on("billid", "balid").
                                select(getInitBalanceAlias().split(","), new String[]{"balid as entryid", "balid as eid", "costelement", "costsubelement", "billqty", "billcost"}).finish());
                q.and("accounttype", "=", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
                DataSet balDataSet =
                        QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_calrange",
                                "id as balId,caldimension as caldimension,caldimension.caldimension as caldimensionstr,calrange as calrange", q.toArray(), null);

                dataSet = dataSet.addField("1","entryseq");
                dataSet = dataSet.addField("1","signnum");
                return dataSet.join(balDataSet, JoinType.INNER).on("billid", "balId").select(getAliasSelects().split(",")).finish();
            }else if("cal_initbill".equals(entityName)){
                //期初核算单
                QFilter q = new QFilter("id","in",billIds);
                // Init bills take move-average entries whose base quantity or amount is non-zero.
                q.and("entryentity.accounttype","=", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
                QFilter q1 = new QFilter("entryentity.baseqty","!=", 0);
                q1.or("entryentity.amount","!=", 0);
                q.and(q1);
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),entityName, getInitBillSelects(false),q.toArray(), null);
                DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, getInitBillSelects(true), q.toArray(), null);
                return dataSet.union(detailDataSet);
            }
        }else{
            // Cost records take move-average entries of bills that are neither init bills nor
            // split-created, optionally narrowed to billEntryIds; on reversal with
            // ENTRY_SPLIT_INTIME_CAL on, only entries already calculated are taken.
            QFilter q = new QFilter("id","in",billIds);
            q.and("entry.accounttype","=", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
            q.and("isinitbill","=",Boolean.FALSE);
            q.and("issplitcreate", "=", Boolean.FALSE);
            if(billEntryIds != null) {
                q.and("entry.id","in",billEntryIds);
            }
            if("0".equals(opType) && CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
                q.and("entry.iscalculated","=",Boolean.TRUE);
            }
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),entityName, getCostRecordSelects(false),q.toArray(), null);
            DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", getCostRecordSelects(true), q.toArray(), null);
            return dataSet.union(detailDataSet);
        }
	 	// Any other entity name yields null, and calculate then does nothing.
	 	return null;

    }

    /**
     * Builds the cost-record select list. Each totalKey column is prefixed with "entry." when its
     * cal_costrecord property sits on an entry type, so head and entry fields can both serve as
     * join keys. Currency is the local currency. Total rows take the entry's actual and unit cost
     * with elements '-1'; detail rows take the sub-element cost and id and keep the entry id as
     * eid.
     */
    private String getCostRecordSelects(boolean isDetail){
        StringBuilder selects = new StringBuilder();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        String entryName = "entry";
        String[] fields = totalKey.split(",");
        for(String field : fields){
            String bizField =field;
            IDataEntityProperty p = entityType.findProperty(bizField);
            if(p.getParent() instanceof EntryType) {
                selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
            }else{
                selects.append(bizField).append(" as ").append(field).append(',');
            }
        }
        selects.append("id as billid,billno as billno,billtype.number as billtypenumber,billtype.name as billtypename,bookdate as bizdate,costaccount,costaccount.calorg as calorgid,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
        selects.append("entry.caldimension as caldimension,entry.caldimension.caldimension as caldimensionstr,auditdate,entry.seq as entryseq,'0' as createtype,");
        selects.append("entry.baseqty as billqty,entry.material as material,entry.material.name as materialname,entry.material.number as materialnum,localcurrency as currency,10 as priceprecision,localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as displaypricepc,");
        selects.append("entry.baseunit as baseunit,entry.baseunit.precision as qtyprecision,entry.calrange as calrange,entry.calentryid as calentryid,entry.queuetype as queuetype,bizentityobject.number as bizentityobject,period as period,entry.ispresent as ispresent");
        selects.append(",entry.fee as fee,entry.processcost as processcost,entry.manufacturecost as manufacturecost,entry.resource as resource,entry.materialcost as materialcost,entry.signnum as signnum,biztype,'' as invbillnum");
        if(isDetail){
            selects.append(",to_char(entry.subentrycostelement.costelement) as costelement,to_char(entry.subentrycostelement.costsubelement) as costsubelement,entry.subentrycostelement.sub_actualcost as billcost,entry.subentrycostelement.sub_unitactualcost as unitactualcost,entry.subentrycostelement.id as entryid,entry.id as eid");
        }else{
            selects.append(",'-1' as costelement,'-1' as costsubelement,entry.actualcost as billcost,entry.unitactualcost as unitactualcost,entry.id as entryid,entry.id as eid");
        }

        return selects.toString();
    }

    /**
     * Same shape for cost adjust bills, read through cal_costadjustbill metadata: quantity, unit
     * cost and components are 0, the bill type number is fixed and the bill type name localized.
     * billcost is the entry adjustamt on total rows and the detail sub_adjustamt on detail rows.
     */
    private String getCostAdjustSelects(boolean isDetail){
        StringBuilder selects = new StringBuilder();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        String entryName = "entryentity";
        String[] fields = totalKey.split(",");
        for(String field : fields){
            String bizField =field;
            IDataEntityProperty p = entityType.findProperty(bizField);
            if(p.getParent() instanceof EntryType) {
                selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
            }else{
                selects.append(bizField).append(" as ").append(field).append(',');
            }
        }
        String s = ResManager.loadKDString("成本调整单","MoveAddAverageCalculate_1","fi-cal-business",new Object[0]);
        selects.append("id as billid,billno as billno,'").append("cal_costadjustbill").append("' as billtypenumber,'").append(s).append("' as billtypename,entryentity.invbizdate as bizdate,costaccount,costaccount.calorg as calorgid,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
        selects.append("entryentity.caldimension as caldimension,entryentity.caldimension.caldimension as caldimensionstr,auditdate,entryentity.seq as entryseq,createtype,");
        selects.append("0 as billqty,entryentity.material as material,entryentity.material.name as materialname,entryentity.material.number as materialnum,currency as currency,10 as priceprecision,currency.amtprecision as amtprecision,currency.priceprecision as displaypricepc,");
        selects.append("entryentity.baseunit as baseunit,entryentity.baseunit.precision as qtyprecision,entryentity.calrange as calrange,0 as calentryid,entryentity.queuetype as queuetype,'").append("cal_costadjustbill").append("' as bizentityobject,0 as unitactualcost,0 as period,'0' as ispresent");
        selects.append(",0 as fee,0 as processcost,0 as manufacturecost,0 as resource,0 as materialcost,entryentity.signnum as signnum,entryentity.invbillnum as invbillnum");
        if(isDetail){
            selects.append(",to_char(entryentity.subentryentity.costelement) as costelement,to_char(entryentity.subentryentity.costsubelement) as costsubelement,entryentity.subentryentity.sub_adjustamt as billcost,entryentity.subentryentity.id as entryid,entryentity.id as eid");
        }else{
            selects.append(",'-1' as costelement,'-1' as costsubelement,entryentity.adjustamt as billcost,entryentity.id as entryid,entryentity.id as eid");
        }
        return selects.toString();
    }

    /**
     * Head columns for balances. totalKey columns are selected by their own names and currency
     * comes from the calculation policy; element, quantity, cost and id columns come from the
     * detail joins.
     */
    private String getInitBalanceSelects(){
        StringBuilder selects = new StringBuilder();
        String[] fields = totalKey.split(",");
        for(String field : fields){
            selects.append(field).append(" as ").append(field).append(',');
        }
        String s = ResManager.loadKDString("余额初始化","MoveAddAverageCalculate_2","fi-cal-business",new Object[0]);
        selects.append("id as billid,' ' as billno,'").append("cal_balance").append("' as billtypenumber,'").append(s).append("' as billtypename,null as bizdate,costaccount,costaccount.calorg as calorgid,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,'0' as createtype,");
        selects.append("null as auditdate,material as material,material.name as materialname,material.number as materialnum,calpolicy.currency as currency,10 as priceprecision,calpolicy.currency.amtprecision as amtprecision,calpolicy.currency.priceprecision as displaypricepc,");
        selects.append("baseunit as baseunit,baseunit.precision as qtyprecision,0 as calentryid,'").append("cal_balance").append("' as bizentityobject,0 as unitactualcost,0 as period,'0' as ispresent");
        selects.append(",0 as fee,0 as processcost,0 as manufacturecost,0 as resource,0 as materialcost,'' as invbillnum");
        return selects.toString();
    }

    /**
     * Select list for init bills: queuetype '0' and signnum 1 for every row. With standard cost
     * enabled, cost is amount plus cost difference on both total and detail rows.
     */
    private String getInitBillSelects(boolean isDetail){
        StringBuilder selects = new StringBuilder();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
        String entryName = "entryentity";
        String[] fields = totalKey.split(",");
        for(String field : fields){
            IDataEntityProperty p = entityType.findProperty(field);

            if(p.getParent() instanceof EntryType) {
                selects.append(entryName).append('.').append(field).append(" as ").append(field).append(',');
            }else{
                selects.append(field).append(" as ").append(field).append(',');
            }
        }
        String s = ResManager.loadKDString("初始核算单","MoveAddAverageCalculate_5","fi-cal-business",new Object[0]);
        selects.append("id as billid,billno,'").append("cal_initbill").append("' as billtypenumber,'").append(s).append("' as billtypename,bookdate as bizdate,costaccount,calorg as calorgid,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
        selects.append("entryentity.caldimension as caldimension,entryentity.caldimension.caldimension as caldimensionstr,auditdate,entryentity.seq as entryseq,'0' as createtype,");
        selects.append("entryentity.baseqty as billqty,entryentity.material as material,entryentity.material.name as materialname,entryentity.material.number as materialnum,localcurrency as currency,10 as priceprecision,localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as displaypricepc,");
        selects.append("entryentity.baseunit as baseunit,entryentity.baseunit.precision as qtyprecision,entryentity.calrange as calrange,0 as calentryid,'0' as queuetype,'").append("cal_initbill").append("' as bizentityobject,0 as unitactualcost,period,'0' as ispresent");
        selects.append(",0 as fee,0 as processcost,0 as manufacturecost,0 as resource,0 as materialcost,1 as signnum,'' as invbillnum");
        if(isDetail){
            //启用标准成本时，成本包含成本差异
            if(enableStd) {
                selects.append(",to_char(entryentity.subentryentity.costelement) as costelement,to_char(entryentity.subentryentity.costsubelement) as costsubelement,entryentity.subentryentity.sub_amount+entryentity.subentryentity.sub_costdiff as billcost,entryentity.subentryentity.id as entryid,entryentity.id as eid");
            }else{
                selects.append(",to_char(entryentity.subentryentity.costelement) as costelement,to_char(entryentity.subentryentity.costsubelement) as costsubelement,entryentity.subentryentity.sub_amount as billcost,entryentity.subentryentity.id as entryid,entryentity.id as eid");
            }
        }else{
            if(enableStd) {
                selects.append(",'-1' as costelement,'-1' as costsubelement,entryentity.amount+entryentity.costdiff as billcost,entryentity.id as entryid,entryentity.id as eid");
            }else{
                selects.append(",'-1' as costelement,'-1' as costsubelement,entryentity.amount as billcost,entryentity.id as entryid,entryentity.id as eid");
            }
        }

        return selects.toString();
    }

    /**
     * Head column names kept from the balance query when joining details; the id, element,
     * quantity and cost columns come from the right side.
     */
    private String getInitBalanceAlias(){
        StringBuilder selects = new StringBuilder();
        selects.append(totalKey);
        selects.append(",billid,billno,billtypenumber,billtypename,bizdate,costaccount,calorgid,dividebasis,dividebasisstr,createtype,");
        selects.append("auditdate,material,materialname,materialnum,currency,priceprecision,amtprecision,displaypricepc,");
        selects.append("baseunit,qtyprecision,calentryid,bizentityobject,unitactualcost,period,ispresent");
        selects.append(",fee,processcost,manufacturecost,resource,materialcost,invbillnum");
        return selects.toString();
    }

    /**
     * Common column order every dataset is projected to, so unions, joins, getGroupKey and
     * buildBillInfo all see the same names; biztype exists only for cost records.
     */
    private String getAliasSelects(){
        StringBuilder selects = new StringBuilder();
        selects.append(totalKey);
        selects.append(",billid,billno,billtypenumber,billtypename,bizdate,costaccount,calorgid,entryid,dividebasis,dividebasisstr,createtype,");
        selects.append("caldimension,caldimensionstr,auditdate,period,ispresent,entryseq,materialname,materialnum,");
        selects.append("fee,processcost,manufacturecost,resource,materialcost,signnum,invbillnum,");
        selects.append("billqty,billcost,material,currency,priceprecision,amtprecision,displaypricepc,baseunit,qtyprecision,calrange,calentryid,bizentityobject,unitactualcost,costelement,costsubelement,eid");
        if("cal_costrecord".equals(entityName)) {
            selects.append(",biztype");
        }
        return selects.toString();
    }
    /**
     * Mutable running balance for one key; every figure starts at zero and the id is the stored
     * recent-cost id, 0 or -1.
     */
    private static class RecentCostInfo{
        private long id;
        private BigDecimal recentQty = BigDecimal.ZERO;
        private BigDecimal recentCost = BigDecimal.ZERO;
        private BigDecimal recentPrice = BigDecimal.ZERO;
        private Date priceUpdateTime = null;

        /**
         * Snapshot used as an opening balance; its id is reset to 0 so it is not tied to a stored
         * row.
         */
        public RecentCostInfo copy(){
            RecentCostInfo info = new RecentCostInfo();
            info.setId(0);
            info.setRecentCost(getRecentCost());
            info.setRecentPrice(getRecentPrice());
            info.setRecentQty(getRecentQty());
            info.setPriceUpdateTime(getPriceUpdateTime());
            return info;
        }
        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public BigDecimal getRecentQty() {
            return recentQty;
        }

        public void setRecentQty(BigDecimal recentQty) {
            this.recentQty = recentQty;
        }

        public BigDecimal getRecentCost() {
            return recentCost;
        }

        public void setRecentCost(BigDecimal recentCost) {
            this.recentCost = recentCost;
        }

        public BigDecimal getRecentPrice() {
            return recentPrice;
        }

        public void setRecentPrice(BigDecimal recentPrice) {
            this.recentPrice = recentPrice;
        }

        public Date getPriceUpdateTime() {
            return priceUpdateTime;
        }

        public void setPriceUpdateTime(Date priceUpdateTime) {
            this.priceUpdateTime = priceUpdateTime;
        }
    }
    /**
     * One row's working data. handleRecentCost replaces cost, quantity and price with the figures
     * actually booked, which the report and the checks then read.
     */
    private static class BillInfo{
        private long billId;
        private long billEntryId;
        private String billNo;
        private long costAccountId;
        private long calOrgId;
        private BigDecimal qty = BigDecimal.ZERO;
        private BigDecimal cost = BigDecimal.ZERO;
        private BigDecimal price = BigDecimal.ZERO;
        private String queueType;
        private int qtyPrecision;
        private int amtPrecision;
        private int pricePrecision;
        private long currencyId;
        private long baseUnitId;
        private long materialId;
        private String materialName;
        private String materialNum;
        private int displayPricePrecision;
        private String billTypeNum;
        private String billTypeName;
        // 数量金额方向符号
        private BigDecimal signnum = BigDecimal.ONE.stripTrailingZeros();
        private long calEntryId;
        private long detailId;
        private long costElementId;
        private long costSubElementId;
        private boolean present;
        private Date bizDate,auditDate;
        private BigDecimal materialCost,fee,processCost,manufactureCost,resource;
        private String priceTypeName;
        private String bizEntityObject;
        private long biztypeId;
        private String createType;
        private String costpricesource;

        public long getBiztypeId() {
            return biztypeId;
        }

        public void setBiztypeId(long biztypeId) {
            this.biztypeId = biztypeId;
        }

        public String getQueueType() {
            return queueType;
        }

        public void setQueueType(String queueType) {
            this.queueType = queueType;
        }

        public int getQtyPrecision() {
            return qtyPrecision;
        }

        public void setQtyPrecision(int qtyPrecision) {
            this.qtyPrecision = qtyPrecision;
        }

        public int getAmtPrecision() {
            return amtPrecision;
        }

        public void setAmtPrecision(int amtPrecision) {
            this.amtPrecision = amtPrecision;
        }

        public long getBillId() {
            return billId;
        }

        public void setBillId(long billId) {
            this.billId = billId;
        }

        public long getBillEntryId() {
            return billEntryId;
        }

        public void setBillEntryId(long billEntryId) {
            this.billEntryId = billEntryId;
        }

        public BigDecimal getQty() {
            return qty;
        }

        public void setQty(BigDecimal qty) {
            this.qty = qty;
        }

        public BigDecimal getCost() {
            return cost;
        }

        public void setCost(BigDecimal cost) {
            this.cost = cost;
        }

        public long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(long currencyId) {
            this.currencyId = currencyId;
        }

        public long getBaseUnitId() {
            return baseUnitId;
        }

        public void setBaseUnitId(long baseUnitId) {
            this.baseUnitId = baseUnitId;
        }

        public long getMaterialId() {
            return materialId;
        }

        public void setMaterialId(long materialId) {
            this.materialId = materialId;
        }

        public int getDisplayPricePrecision() {
            return displayPricePrecision;
        }

        public void setDisplayPricePrecision(int displayPricePrecision) {
            this.displayPricePrecision = displayPricePrecision;
        }

        public int getPricePrecision() {
            return pricePrecision;
        }

        public void setPricePrecision(int pricePrecision) {
            this.pricePrecision = pricePrecision;
        }

        public String getBillTypeNum() {
            return billTypeNum;
        }

        public void setBillTypeNum(String billTypeNum) {
            this.billTypeNum = billTypeNum;
        }

        public String getBillTypeName() {
            return billTypeName;
        }

        public void setBillTypeName(String billTypeName) {
            this.billTypeName = billTypeName;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public void setPrice(BigDecimal price) {
            this.price = price;
        }

        public long getCalEntryId() {
            return calEntryId;
        }

        public void setCalEntryId(long calEntryId) {
            this.calEntryId = calEntryId;
        }

        public long getDetailId() {
            return detailId;
        }

        public void setDetailId(long detailId) {
            this.detailId = detailId;
        }

        public long getCostElementId() {
            return costElementId;
        }

        public void setCostElementId(long costElementId) {
            this.costElementId = costElementId;
        }

        public long getCostSubElementId() {
            return costSubElementId;
        }

        public void setCostSubElementId(long costSubElementId) {
            this.costSubElementId = costSubElementId;
        }

        public boolean isPresent() {
            return present;
        }

        public void setPresent(boolean present) {
            this.present = present;
        }

        public long getCostAccountId() {
            return costAccountId;
        }

        public void setCostAccountId(long costAccountId) {
            this.costAccountId = costAccountId;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public long getCalOrgId() {
            return calOrgId;
        }

        public void setCalOrgId(long calOrgId) {
            this.calOrgId = calOrgId;
        }

        public String getMaterialName() {
            return materialName;
        }

        public void setMaterialName(String materialName) {
            this.materialName = materialName;
        }

        public String getMaterialNum() {
            return materialNum;
        }

        public void setMaterialNum(String materialNum) {
            this.materialNum = materialNum;
        }

        public Date getBizDate() {
            return bizDate;
        }

        public void setBizDate(Date bizDate) {
            this.bizDate = bizDate;
        }

        public Date getAuditDate() {
            return auditDate;
        }

        public void setAuditDate(Date auditDate) {
            this.auditDate = auditDate;
        }

        public BigDecimal getMaterialCost() {
            return materialCost;
        }

        public void setMaterialCost(BigDecimal materialCost) {
            this.materialCost = materialCost;
        }

        public BigDecimal getFee() {
            return fee;
        }

        public void setFee(BigDecimal fee) {
            this.fee = fee;
        }

        public BigDecimal getProcessCost() {
            return processCost;
        }

        public void setProcessCost(BigDecimal processCost) {
            this.processCost = processCost;
        }

        public BigDecimal getManufactureCost() {
            return manufactureCost;
        }

        public void setManufactureCost(BigDecimal manufactureCost) {
            this.manufactureCost = manufactureCost;
        }

        public BigDecimal getResource() {
            return resource;
        }

        public void setResource(BigDecimal resource) {
            this.resource = resource;
        }

        public String getPriceTypeName() {
            return priceTypeName;
        }

        public void setPriceTypeName(String priceTypeName) {
            this.priceTypeName = priceTypeName;
        }

        public BigDecimal getSignnum() {
            return signnum;
        }

        public void setSignnum(BigDecimal signnum) {
            this.signnum = signnum;
        }

        public String getBizEntityObject() {
            return bizEntityObject;
        }

        public void setBizEntityObject(String bizEntityObject) {
            this.bizEntityObject = bizEntityObject;
        }

        public String getCreateType() {
            return createType;
        }

        public void setCreateType(String createType) {
            this.createType = createType;
        }

        public String getCostpricesource() {
            return costpricesource;
        }

        public void setCostpricesource(String costpricesource) {
            this.costpricesource = costpricesource;
        }
    }
    /**
     * Example: -12.50 gives "(-12.50)"; toPlainString keeps large or small values out of exponent
     * form.
     */
    protected String toBigDecimalString(BigDecimal bigdecimal) {
        String bgStr = bigdecimal.toPlainString();
        if(bigdecimal.signum() < 0) {
            bgStr = "(" + bgStr + ")";
        }
        return bgStr;
    }
    /**
     * Merges group costs supplied by the caller into billGroupMap under the same key formats. To
     * take effect it must run before calculate, which reads the map while costing rows.
     */
    public void putGroupCost(Map<String, BigDecimal> groupCost) {
        billGroupMap.putAll(groupCost);
    }
    /**
     *方法描述：获取核算参数prevcostadjustparam，按核算组织缓存
     */
    private String getPrevCostParam(BillInfo billInfo){
        // Reads prevcostadjustparam from the parameter cache once per calculation org.
        Long calOrgId = billInfo.getCalOrgId();
        String prevCostParam = prevCostParamMap.get(calOrgId);
        if(prevCostParam == null){
            AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);
            String prevCostAdjustParam =
                    (String) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "prevcostadjustparam");
            prevCostParamMap.put(calOrgId,prevCostAdjustParam);
            prevCostParam = prevCostAdjustParam;
        }
        return prevCostParam;
    }
    /**
     * Decides whether a tail adjustment is suppressed. Init bills are always suppressed. Cost
     * adjust bills are suppressed when created by HAND or HAND_IMPORT, or when prevcostadjustparam
     * is not "no" and the create type is PUR_WIRTEOFF, FEE_SHARE, FEE_ESTIMATE,
     * FEE_SHARE_RUSH_BACK, OM_WRITEOFF or PUR_ADJUSTESTIMATE. Cost records and balances are never
     * suppressed here.
     */
    private boolean getIsNoAdj(String createType,String prevCostParam){
        //初始核算单不调整
        if("cal_initbill".equals(entityName)){
            return true;
        }
        //是否成本调整单
        boolean isAdjBill = "cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName);
        //手工调整单
        boolean isHandBill = CostAdjustBilCreateTypeEnum.HAND.getValue().equals(createType) || CostAdjustBilCreateTypeEnum.HAND_IMPORT.getValue().equals(createType);
        //启用参数
        boolean enablePrevCost = !"no".equals(prevCostParam);
        //系统自动生成的调整单
        boolean isAutoGenBil =
                CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue().equals(createType)
                        || CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue().equals(createType)
                        || CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue().equals(createType)
                        || CostAdjustBilCreateTypeEnum.FEE_SHARE_RUSH_BACK.getValue().equals(createType)
                        || CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue().equals(createType)
                        || CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue().equals(createType);
        // A null parameter counts as enabled, since only "no" turns it off.
        boolean enablePreCostAndIsAutoGenBill = enablePrevCost && isAutoGenBil;
        //成本调整单为手工单，或启用参数且为自动生成单时不调整
        boolean noAdj = isAdjBill && (isHandBill || enablePreCostAndIsAutoGenBill);
        return noAdj;
    }
}
