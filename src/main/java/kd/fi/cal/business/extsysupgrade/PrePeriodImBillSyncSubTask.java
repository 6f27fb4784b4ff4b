/*
 * Synchronizes inventory business bills in a date range into cost accounting: each bill without a
 * cost record yet gets internal and external cost bills built from the configured bill rules, then
 * one cost record per cost bill and cost account. execute drives the flow: init loads per-entry
 * purchase fee and cost figures into maps, bills already recorded are skipped, and the rest are
 * grouped by entity and split into batches. Per batch, createCalBill fills a map of cost bills
 * keyed by business bill id and owner, createCostRecord turns them into records, and handleCost
 * writes purchase amounts into them. The field errorBizBillIds gathers failing business bills
 * across these steps so execute can delete what was generated for them at the end of each batch.
 */
package kd.fi.cal.business.extsysupgrade;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.builder.CostAccountCache;
import kd.fi.cal.business.builder.CostRecordBuilder;
import kd.fi.cal.business.builder.CreateCostRecordHelper;
import kd.fi.cal.business.builder.IBillNoGenerator;
import kd.fi.cal.business.process.inner.CalBillInfo;
import kd.fi.cal.business.process.inner.FieldMappingResult;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.AccountTypeHelperNew;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalBillRuleHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.CostPriceSourceTypeHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.MaterialCategoryHandle;
import kd.fi.cal.common.helper.SynBizBillHelper;
import kd.fi.cal.common.model.CalBillRule;
import kd.fi.cal.common.util.DateUtils;

/**
 * <p>
 * 子任务实现，执行同步。<br>
 */
public class PrePeriodImBillSyncSubTask extends AbstractTask {

    /**
     * This logger.
     */
    private static final Log logger = LogFactory.getLog(PrePeriodImBillSyncSubTask.class);

    /**
     * task缓存
     */
    private IAppCache CACHE = AppCache.get("cal");

    /**
     * Two-column schema shared by every OrmInput built in allBizBillInputs; the select list there
     * must yield exactly an id and a string entity column in this order.
     */
    private RowMeta rowMeta = new RowMeta(
            new Field[] { new Field("id", DataType.LongType), new Field("entity", DataType.StringType) });

    /**
     * Per-entity cache of entity metadata, filled lazily by getEntityType so each entity is looked
     * up once per task instance.
     */
    private Map<String, MainEntityType> entity2EntityTypeMap = new HashMap<>(4);

    /**
     * Per-entity cache of the entity-object record that createCalBill stores in each cost bill's
     * bizentityobject field.
     */
    private Map<String, DynamicObject> entity2DynamicObjectMap = new HashMap<>(4);

    /**
     * Per-entity cache of the business bill entry key resolved by getBizEntityEntryKey from all in
     * and out rules of that entity.
     */
    private Map<String, String> entity2EntryKeyMap = new HashMap<>(4);

    /**
     * Select list for cost accounts, including policy currency precisions and calculation org,
     * passed to the cost record builder through getAllCostAccount.
     */
    private static final String COSTACCOUNTFIELDS = "id,name,number,calpolicy,calpolicy.currency,calpolicy.currency.amtprecision,calpolicy.currency.priceprecision,dividebasis,calpolicy.currency.number,calpolicy.currency.name,calpolicy.convertmode,calpolicy.exratetable,calpolicy.calbycostelement,calpolicy.supporttaxamt,calorg,calorg.name,calorg.number";

    /**
     * Cost accounts per owner id; an empty result is cached too, so an owner with no account is
     * queried only once.
     */
    private Map<Long, DynamicObjectCollection> costAccountMap = new HashMap<>(32);

    /**
     * Filled by cacheInvSchemeAndInvTypeInfos with the ids of inventory schemes whose
     * isforwardamount flag is true.
     */
    private Set<Long> isCalInvSchemeIds = new HashSet<>(16);

    /**
     * Filled by cacheInvSchemeAndInvTypeInfos with the ids of inventory types whose
     * isforwardamount flag is true.
     */
    private Set<Long> isCalInvTypeIds = new HashSet<>(16);

    /**
     * Read once per instance; when true, execute saves cal_calbill_pk rows built by
     * getCalBillPKArr instead of the cost bills, and deletes from that entity on error.
     */
    private boolean isBizGroupModel = AcctGroupModelHelper.isBizGroupModel();

    /**
     * When true, createCostRecord also runs material category, account type and cost price source
     * handling before saving the records.
     */
    private boolean eas_sync_handle_catrange = CalDbParamServiceHelper
            .getBoolean(CalDbParamConstant.EAS_SYNC_HANDLE_CATRANGE);

    /**
     * Business bill ids whose cost bills failed to save or whose cost records failed to build;
     * cleared at the start of each batch and consumed at its end by the delete step in execute.
     */
    private Set<Long> errorBizBillIds = new HashSet<>(4);

    /**
     * Purchase fee per business bill entry id, loaded by init and read by handleCost.
     */
    private Map<Long, BigDecimal> purFeeMap = new HashMap<>(4);
    /**
     * Material cost per business bill entry id, read by handleCost only for im_ospurinbill.
     */
    private Map<Long, BigDecimal> purMaterialCostMap = new HashMap<>(4);
    /**
     * Actual cost per business bill entry id, read by handleCost for im_purinbill and
     * im_ospurinbill.
     */
    private Map<Long, BigDecimal> purActualCostMap = new HashMap<>(4);

    /**
     * Id source for cost records; each record built in createCostRecord gets its id from here,
     * overriding any id set by the builder.
     */
    private IDGenerator cosRecIdGen = new IDGenerator("t_cal_calcostrecord");

    /**
     * 核算单id生成器
     */
    private IDGenerator idGenerator = new IDGenerator("t_cal_calbill_pk");

    /**
     * 执行任务
     *
     * @throws KDException
     *             任务异常
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        // Guava's Lists.partition below requires this to be positive, otherwise it throws
        // IllegalArgumentException before any batch runs.
        int batch_size = CalDbParamServiceHelper.getInteger(CalDbParamConstant.EAS_SYNC_BATCH_SIZE);

        String BATCHSTR = (String) paramMap.get("BATCHSTR");
        String begindateStr = (String) paramMap.get("begindate");
        // Dates arrive as epoch milliseconds in string form; a missing begin date stays null,
        // which init treats as having no lower bound.
        Date begindate = (begindateStr == null ? null : new Date(Long.parseLong(begindateStr)));
        String enddateStr = (String) paramMap.get("enddate");
        Date enddate = (enddateStr == null ? null : new Date(Long.parseLong(enddateStr)));
        String msg = "success";
        String taskKey = (String) paramMap.get("taskKey");

        // Must run before the batches, since handleCost reads the purchase maps that init fills.
        init(taskKey, begindate, enddate);

        try {

            // 日期范围内已生成成本记录的业务单据
            Map<String, Set<Long>> entity2BizBillIdMap = getCostRecordBizBillIdMap(begindate, enddate);

            // 一次性查询所有单据，过滤已同步的单据
            CalBillRuleHelper calBillRuleHelper = new CalBillRuleHelper();
            // Rules are loaded once here and shared by all entities and batches of this run.
            calBillRuleHelper.loadAllRules();

            // Map<实体编码, List<内部核算单规则>>
            Map<String, List<CalBillRule>> inCalBillRuleMap = calBillRuleHelper.getInCalBillRuleMap();
            Map<String, List<CalBillRule>> outCalBillRuleMap = calBillRuleHelper.getOutCalBillRuleMap();

            List<Input> allBizBillInputs = new ArrayList<>(4);
            // Inputs for in-rules and out-rules are built separately and merged, so one business
            // bill can appear several times; the set below removes repeats.
            List<Input> inBizBillInputs = allBizBillInputs(begindate, enddate, inCalBillRuleMap);
            List<Input> outBizBillInputs = allBizBillInputs(begindate, enddate, outCalBillRuleMap);
            allBizBillInputs.addAll(inBizBillInputs);
            allBizBillInputs.addAll(outBizBillInputs);

            if (allBizBillInputs.isEmpty()) {
                // The return still passes through finally, so the batch key is marked "success"
                // even when nothing was to be synced.
                return;
            }

            cacheInvSchemeAndInvTypeInfos();

            Algo algo = Algo.create(this.getClass().getName());
            // One dataset over all inputs, each row holding a business bill id and the entity code
            // it was queried from.
            DataSet allBillDs = algo.createDataSet(allBizBillInputs.toArray(new OrmInput[allBizBillInputs.size()]));

            // Map<实体编码, 要同步的业务单据ID>
            Map<String, Set<Long>> needSyncEntity2BizBillIdMap = new HashMap<>(16);
            for (Row row : allBillDs) {
                String entity = row.getString("entity");
                Long bizbillid = row.getLong("id");
                Set<Long> syncedBizBillids = entity2BizBillIdMap.get(entity);
                // A bill is skipped only when its id is already recorded under the same entity
                // code, since ids are compared per entity.
                if (syncedBizBillids != null && syncedBizBillids.contains(bizbillid)) {
                    continue;
                }
                Set<Long> needSyncBizBillids =
                        needSyncEntity2BizBillIdMap.computeIfAbsent(entity, k -> new HashSet<Long>(4));
                needSyncBizBillids.add(bizbillid);
            }

            // Only one CalBillInfo per direction exists for the run, so every rule of a direction
            // writes into the same inner map of calBillMap, and rows of different rules with the
            // same bill and owner merge into one cost bill.
            CalBillInfo inCalBillInfo = new CalBillInfo("cal_incalbill");
            CalBillInfo outCalBillInfo = new CalBillInfo("cal_outcalbill");

            // 按业务实体分组，每组再分批处理
            for (Map.Entry<String, Set<Long>> bizIdEntry : needSyncEntity2BizBillIdMap.entrySet()) {
                String entity = bizIdEntry.getKey();
                Set<Long> bizbillids = bizIdEntry.getValue();
                List<CalBillRule> inCalBillRules = inCalBillRuleMap.get(entity) == null ? Collections.emptyList()
                        : inCalBillRuleMap.get(entity);
                List<CalBillRule> outCalBillRules = outCalBillRuleMap.get(entity) == null ? Collections.emptyList()
                        : outCalBillRuleMap.get(entity);
                // For example, 250 ids with a batch size of 100 give batches of 100, 100 and 50,
                // each processed and saved independently.
                List<List<Long>> bizbillidArr = Lists.partition(Arrays.asList(bizbillids.toArray(new Long[0])), batch_size);
                bizbillidArr.forEach(list -> {
                    // Errors are tracked per batch, so one batch's failures never delete another
                    // batch's output.
                    errorBizBillIds.clear();
                    // 原始单据分发内部核算单以及核算单
                    // Map<内部核算单实体, Map<业务单ID,归属ID, 内部核算单>>
                    Map<CalBillInfo, Map<String, DynamicObject>> calBillMap = new HashMap<>(4);
                    // Maps each cost bill id to its extended field names, filled by createCalBill
                    // and read by createCostRecord for the builder.
                    Map<Long, Set<String>> exFieldMap = new HashMap<>(32);

                    // 内部核算单规则
                    for (CalBillRule calBillRule : inCalBillRules) {
                        this.createCalBill(inCalBillInfo, entity, inCalBillRules, outCalBillRules, list, calBillMap,
                                exFieldMap, calBillRule, "cal_incalbill");
                    }

                    // 外部核算单规则
                    for (CalBillRule calBillRule : outCalBillRules) {
                        // Out-rules run after in-rules but write to their own CalBillInfo key, so
                        // in and out bills for the same bill and owner stay separate.
                        this.createCalBill(outCalBillInfo, entity, inCalBillRules, outCalBillRules, list, calBillMap,
                                exFieldMap, calBillRule, "cal_outcalbill");
                    }

                    // Map<业务单ID,归属ID, List<核算单>>
                    Map<String, List<DynamicObject>> costBillMap = new HashMap<>(4);
                    // Each CalBillInfo is saved on its own, so a save failure of the out bills
                    // does not stop the in bills from being saved.
                    for (Map.Entry<CalBillInfo, Map<String, DynamicObject>> calBillInfoMapEntry : calBillMap.entrySet()) {
                        CalBillInfo calInfo = calBillInfoMapEntry.getKey();
                        Map<String, DynamicObject> map = calBillInfoMapEntry.getValue();
                        DynamicObject[] billarr = map.values().toArray(new DynamicObject[0]);
                        if (this.isBizGroupModel) {
                            // In group model the saved array becomes one cal_calbill_pk row per
                            // bill entry, while the bills in map still feed the cost records
                            // below.
                            billarr = this.getCalBillPKArr(billarr, calInfo);
                        }
                        if (billarr.length > 0) {
                            try {
                                // 保存核算单
                                SaveServiceHelper.save(billarr);
                            } catch (Exception e) {
                                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
                                logger.info(
                                        "kd.fi.cal.business.process.impl.CreateCostRecordProcess-保存核算单异常" + exceptionStackTraceMessage);
                                // Every business bill in the failed set is marked, and continue
                                // keeps these bills out of costBillMap so no cost records are
                                // built from them.
                                for (DynamicObject unsavedBill : map.values()) {
                                    errorBizBillIds.add(unsavedBill.getLong("bizbillid"));
                                }
                                continue;
                            }
                        }
                        for (Map.Entry<String, DynamicObject> stringDynamicObjectEntry : map.entrySet()) {
                            List<DynamicObject> dynamicObjects =
                                    costBillMap.computeIfAbsent(stringDynamicObjectEntry.getKey(), k -> new ArrayList<>(4));
                            dynamicObjects.add(stringDynamicObjectEntry.getValue());
                        }
                    }
                    // Records are saved inside createCostRecord; a failure there for a bill adds
                    // that bill's id to errorBizBillIds for the cleanup below.
                    this.createCostRecord(exFieldMap, costBillMap, entity);

                    // 出错的业务单据，删除其生成的成本记录及核算单
                    if (!errorBizBillIds.isEmpty()) {
                        QFilter q1 = new QFilter("bizbillid", "in", errorBizBillIds);
                        // Deletes cost records already saved for failed bills, including those
                        // built for other owners of the same bill before the failure.
                        DeleteServiceHelper.delete("cal_costrecord_subentity", new QFilter[] { q1 });
                        logger.info("CreateCostRecordProcess-核算成本记录删除：");
                        if (this.isBizGroupModel) {
                            // In group model only the cal_calbill_pk rows were saved, so those are
                            // what is deleted.
                            DeleteServiceHelper.delete("cal_calbill_pk", new QFilter[] { q1 });
                        } else {
                            DeleteServiceHelper.delete("cal_incalbill", new QFilter[] { q1 });
                            DeleteServiceHelper.delete("cal_outcalbill", new QFilter[] { q1 });
                        }
                    }
                });
            }

        } catch (Exception e) {
            // The trace id is stored as the outcome so a failing subtask can be matched to its log
            // entry; the exception is still rethrown.
            msg = "error-traceid:" + RequestContext.get().getTraceId();
            logger.error(e);
            throw e;
        } finally {
            // Runs on success, early return and failure, writing the outcome under the batch key
            // taken from the parameters.
            CACHE.put(BATCHSTR, msg);
        }

    }

    private void init(String taskKey, Date begindate, Date enddate) {
        // The cache id is shared through the app cache under the task key, so later subtasks of
        // the same task reuse the dataset instead of querying the temp table again.
        String cacheid = CACHE.get(taskKey + "#PURCOSTINFO", String.class);
        DataSet infoDS = null;
        try {
            // A missing or expired cache id makes this throw or yield nothing; either way infoDS
            // stays null and the table is queried below.
            infoDS = Algo.getCacheDataSet(cacheid).toDataSet(Algo.create(this.getClass().getName()), false);
        } catch (Exception e) {
            logger.error(e);
        }
        if (infoDS == null) {
            String selectfields =
                    "fbizbillentryid,fpurchasefee,fmaterialcost,factualcost,fbizdate";
            infoDS = DB.queryDataSet(this.getClass().getName(), new DBRoute("cal"),
                    "select " + selectfields + " from t_im_purinwarehsentry_caltemp");
            // 缓存cachedataset
            CacheHint cacheHint = new CacheHint();
            // The query result is cached and then reopened from the cache, so this subtask reads
            // it the same way later subtasks will.
            CachedDataSet cache = infoDS.cache(cacheHint);
            String cacheId = cache.getCacheId();
            CACHE.put(taskKey + "#PURCOSTINFO", cacheId);
            infoDS = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), false);
        }

        // With no begin date only the upper bound is applied; for example an end date of a month's
        // last day keeps every row dated on or before it.
        if (begindate == null) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("enddateValue", enddate);
            infoDS = infoDS.where("fbizdate <= enddateValue", map);
        } else {
            Map<String, Object> map = new HashMap<>(4);
            map.put("enddateValue", enddate);
            map.put("begindateValue", begindate);
            infoDS = infoDS.where("fbizdate <= enddateValue and fbizdate >= begindateValue", map);
        }
        // Later rows for the same entry id overwrite earlier ones in all three maps.
        for (Row row : infoDS) {
            Long entryid = row.getLong("fbizbillentryid");
            BigDecimal fpurchasefee = row.getBigDecimal("fpurchasefee");
            BigDecimal fmaterialcost = row.getBigDecimal("fmaterialcost");
            BigDecimal factualcost = row.getBigDecimal("factualcost");
            purFeeMap.put(entryid, fpurchasefee);
            purMaterialCostMap.put(entryid, fmaterialcost);
            purActualCostMap.put(entryid, factualcost);
        }
    }

    /**
     * Builds one cost record per cost bill and cost account for each "bizBillId,ownerId" key, then
     * post-processes and saves all records in one call.
     */
    private void createCostRecord(Map<Long, Set<String>> exFieldMap, Map<String, List<DynamicObject>> costBillMap,
            String entity) {
        Map<Long, Set<DynamicObject>> costRecordMap = new HashMap<>();
        Set<DynamicObject> costRecordAllSet = new HashSet<>(16);

        Map<Long, CostAccountCache> costAccountCache = new HashMap<>();
        Map<Long, DynamicObject> ownerMap = new HashMap<>();
        DynamicObject owner;
        for (Map.Entry<String, List<DynamicObject>> mapEntry : costBillMap.entrySet()) {
            Set<DynamicObject> costRecordSet = new HashSet<>(16);
            String key = mapEntry.getKey();
            // Key layout comes from createCalBill: the part before the comma is the business bill
            // id, the part after it the owner id.
            long billId = Long.parseLong(key.split(",")[0]);
            Long ownerId = Long.valueOf(key.split(",")[1]);
            DynamicObjectCollection costAccounts = getAllCostAccount(ownerId);
            // With no enabled cost account for the owner no record is built; the owner is only
            // looked up across org, supplier and customer and kept in a local map.
            if (costAccounts.isEmpty()) {
                owner = ownerMap.get(ownerId);
                if (owner == null) {
                    owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bos_org", "id,number,name");
                }
                if (owner == null) {
                    owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bd_supplier", "id,number,name");
                }
                if (owner == null) {
                    owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bd_customer", "id,number,name");
                }
                if (owner != null) {
                    ownerMap.put(ownerId, owner);
                }
                continue;
            }
            // 生成核算成本记录
            int size = costAccounts.size();
            DynamicObject calBill = null;
            if (size > 0) {
                List<DynamicObject> calBillList = mapEntry.getValue();
                int listSize = calBillList.size();
                boolean isSingle = listSize == 1;
                if (listSize > 1) {
                    // Puts cal_outcalbill ahead of cal_incalbill, so with one bill of each the out
                    // bill takes sequence 1 and the in bill sequence 2 in the record numbers.
                    Collections.sort(calBillList, new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject o1, DynamicObject o2) {
                            if ("cal_outcalbill".equals(o1.getDataEntityType().getName())) {
                                return -1;
                            }
                            if ("cal_incalbill".equals(o1.getDataEntityType().getName())) {
                                return 1;
                            }
                            return 0;
                        }
                    });
                }
                boolean isErr = false;
                // Every bill in the list is paired with every cost account, so two bills and three
                // accounts give six records for this key.
                loop: for (int i = 0; i < listSize; i++) {
                    calBill = calBillList.get(i);
                    String calNo = calBill.getString("billNo");
                    for (DynamicObject costAccount : costAccounts) {
                        // 核算成本记录的单据编号算法根据是否存在2个核算单而定，若有1个核算单，就不需要“-”和序号
                        IBillNoGenerator generator = new CostRecordNoGenerator(calNo, isSingle, i + 1);
                        Set<String> exFieldSet = exFieldMap.get(calBill.getLong("id"));
                        try {
                            CostRecordBuilder builder = new CostRecordBuilder(calBill, costAccount, exFieldSet,
                                    costAccountCache, false);
                            // The shared costAccountCache lets the builder reuse per-account data
                            // across all keys of this call.
                            DynamicObject record = builder.createCostRecord(generator, costAccountCache);
                            record.set("id", cosRecIdGen.getId());
                            costRecordSet.add(record);
                        } catch (Exception e) {
                            logger.error("CreateCostRecordProcess-异常", e);
                            isErr = true;
                        }
                        if (isErr) {
                            // The first failure abandons the whole key, so records already built
                            // for it in costRecordSet are dropped rather than saved partially.
                            break loop;
                        }
                    }
                }
                if (!isErr) {
                    Set<DynamicObject> set = costRecordMap.get(billId);
                    if (set == null) {
                        set = new HashSet<>(16);
                        costRecordMap.put(billId, set);
                    }
                    set.addAll(costRecordSet);
                } else {
                    // The business bill is marked as failed, so execute later deletes its cost
                    // bills and any records saved for its other owners.
                    errorBizBillIds.add(billId);
                }
            }
        }

        for (Map.Entry<Long, Set<DynamicObject>> entry : costRecordMap.entrySet()) {
            for (DynamicObject info : entry.getValue()) {
                costRecordAllSet.add(info);
            }
        }

        // Records are post-processed in a fixed order: costs first, then category and account
        // type, then cost price source, which reads the unit actual cost set by handleCost.
        if (costRecordAllSet != null && !costRecordAllSet.isEmpty()) {
            DynamicObject[] infos = costRecordAllSet.toArray(new DynamicObject[costRecordAllSet.size()]);
            this.handleCost(infos, entity);
            // 启用时处理物料分类、收发类型和成本取价来源
            if (eas_sync_handle_catrange) {
                // 物料分类处理
                MaterialCategoryHandle.handle4Bill(infos);
                // 收发类型处理
                new AccountTypeHelperNew(infos).handleCalRangeAccountType();
                // 重新设定核算成本记录的“成本取价来源”字段值（基于现有取价来源/单位实际成本是否为0）
                updateBeforeCostPriceSource(infos, null);
            }

            // All records of the batch are saved together, after every key has been built.
            SaveServiceHelper.save(infos);
        }

    }

    /**
     * Marks each record and entry as status C, overwrites purchase amounts from the init maps, and
     * adds one cost element row per entry.
     */
    private void handleCost(DynamicObject[] infos, String entity) {
        for (DynamicObject info : infos) {
            info.set("billstatus", "C");
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            for (DynamicObject entryRow : entry) {
                entryRow.set("entrystatus", "C");

                Long bizbillentryid = entryRow.getLong("bizbillentryid");
                BigDecimal baseqty = entryRow.getBigDecimal("baseqty");
                // Only purchase receipts and outsourced purchase receipts take amounts from the
                // maps; other entities keep what the builder produced.
                if ("im_purinbill".equals(entity)) {
                    BigDecimal fee = purFeeMap.get(bizbillentryid);
                    BigDecimal actualcost = purActualCostMap.get(bizbillentryid);
                    // An entry missing from either map keeps its built amounts; both values must
                    // be present before anything is overwritten.
                    if (fee != null && actualcost != null) {
                        entryRow.set("fee", fee);
                        // Unit values use scale 10 with HALF_UP, e.g. a fee of 10 over a base
                        // quantity of 3 gives 3.3333333333; a zero base quantity makes
                        // BigDecimal.divide throw ArithmeticException.
                        entryRow.set("unitfee", fee.divide(baseqty, 10, RoundingMode.HALF_UP));
                        entryRow.set("actualcost", actualcost);
                        entryRow.set("unitactualcost", actualcost.divide(baseqty, 10, RoundingMode.HALF_UP));
                    }
                } else if ("im_ospurinbill".equals(entity)) {
                    BigDecimal materialcost = purMaterialCostMap.get(bizbillentryid);
                    BigDecimal fee = purFeeMap.get(bizbillentryid);
                    BigDecimal actualcost = purActualCostMap.get(bizbillentryid);
                    // For outsourced receipts all three figures must be present, otherwise none of
                    // them are written.
                    if (fee != null && materialcost != null && actualcost != null) {
                        entryRow.set("fee", fee);
                        entryRow.set("unitfee", fee.divide(baseqty, 10, RoundingMode.HALF_UP));

                        entryRow.set("materialcost", materialcost);
                        entryRow.set("unitmaterialcost", materialcost.divide(baseqty, 10, RoundingMode.HALF_UP));
                        entryRow.set("actualcost", actualcost);
                        entryRow.set("unitactualcost", actualcost.divide(baseqty, 10, RoundingMode.HALF_UP));
                    }


                }

                DynamicObjectCollection subEntrys = entryRow.getDynamicObjectCollection("subentrycostelement");
                // Each entry gets exactly one new cost element row with fixed element and
                // sub-element ids, mirroring the entry's material, unit, quantity and actual
                // costs.
                DynamicObject subEntryRow = subEntrys.addNew();
                subEntryRow.set("costelement", 773126985240072192L);
                subEntryRow.set("costsubelement", 773175233367685120L);
                subEntryRow.set("sub_material", entryRow.get("material_id"));
                subEntryRow.set("sub_baseunit", entryRow.get("baseunit_id"));
                subEntryRow.set("sub_baseqty", entryRow.get("baseqty"));
                // Read after the overwrite above, so the row carries the unit actual cost from the
                // purchase maps when they applied.
                subEntryRow.set("sub_unitactualcost", entryRow.get("unitactualcost"));
                subEntryRow.set("sub_actualcost", entryRow.get("actualcost"));
                // The currency comes from the record head, not from the entry.
                subEntryRow.set("sub_currency", info.get("localcurrency"));
            }
        }
    }

    /**
     * 更新成本取价来源
     * 若核算成本记录分录的“成本取价来源”为指定取价则保持不变
     * 否则，单位实际成本有值（不为0）的分录更新来源类型为“单据指定实际成本”
     *
     * @param infos
     *            核算成本记录
     */
    private void updateBeforeCostPriceSource(DynamicObject[] infos, String type) {
        for (DynamicObject costRecord : infos) {
            DynamicObjectCollection entrys = costRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                String costpricesource = entry.getString("costpricesource");
                // The type argument is null from createCostRecord, so this check depends only on
                // the entry's current source.
                boolean isUpdateFromExpCalcute = CostPriceSourceTypeHelper.isUpdateFromExpCalcute(type, costpricesource);
                if (isUpdateFromExpCalcute) {
                    continue;
                }
                BigDecimal unitactualcost = entry.getBigDecimal("unitactualcost");
                // For example an entry with unit actual cost 0 or null keeps its source, while one
                // with 5.2 is switched to the document specification source.
                if (unitactualcost == null || unitactualcost.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                entry.set("costpricesource",
                        CostPriceSourceTypeEnum.getCostPriceSourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
                // Source and designated flag are set together from the same enum constant so the
                // two stay consistent.
                entry.set("designatedcost", CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated());
            }
        }
    }

    /**
     * Builds cost bills for one rule and one batch, grouping valid business bill rows by bill id
     * and owner, and records each bill's extended fields in exFieldMap.
     */
    private void createCalBill(CalBillInfo calBillInfo, String entity, List<CalBillRule> inCalBillRules,
            List<CalBillRule> outCalBillRules, List<Long> bizBillIds,
            Map<CalBillInfo, Map<String, DynamicObject>> calBillMap, Map<Long, Set<String>> exFieldMap,
            CalBillRule calBillRule, String calBillEntityName) {

        String calBillEntryKey = calBillInfo.getEntrykey();
        String bizEntityEntryKey = getBizEntityEntryKey(entity, inCalBillRules, outCalBillRules);
        FieldMappingResult mappingResult = CreateCostRecordHelper.getFieldMapping(calBillRule.getRuleDyn(),
                calBillEntityName, getEntityType(entity), calBillInfo, bizEntityEntryKey);
        // 归属组织
        String ownerkey = mappingResult.getOwnerField().getTotalkey();
        // 核算组织
        kd.fi.cal.business.process.inner.Field calorgField = mappingResult.getCalOrgField();

        StringBuilder bizEntryKey = new StringBuilder();
        // The owner key's last segment is replaced by id to get the key of the row that holds the
        // owner, e.g. "billentry.owner" becomes "billentry.id" and a head field "org" becomes
        // "id".
        String[] entryOwners = ownerkey.split("\\.");
        entryOwners[entryOwners.length - 1] = "id";
        for (String name : entryOwners) {
            bizEntryKey.append(name).append('.');
        }
        String bizEntryKeyStr = bizEntryKey.toString().substring(0, bizEntryKey.length() - 1);
        // 货主字段在表头时，以业务单据分录id区分分录
        if ("id".equals(bizEntryKeyStr)) {
            bizEntryKeyStr = bizEntityEntryKey + ".id";
        }
        String bizSelector =
                CreateCostRecordHelper.getBizBillSelector(mappingResult.getBizFieldSet(), bizEntityEntryKey, entity);
        // The selector must return this key because getValidEntrys reads it to drop duplicate
        // rows; the check is a substring test on the selector text.
        if (!bizSelector.contains(bizEntryKeyStr)) {
            bizSelector = bizSelector + "," + bizEntryKeyStr;
        }

        // Map<业务单id,分录集合>
        Map<Long, DynamicObjectCollection> validEntryMaps =
                getValidEntrys(calBillRule.getBillFilters(), bizBillIds, bizSelector, bizEntryKeyStr, entity);
        for (Map.Entry<Long, DynamicObjectCollection> entry : validEntryMaps.entrySet()) {
            long bizBillId = entry.getKey();
            DynamicObjectCollection bizBillColl = entry.getValue();
            if (bizBillColl.isEmpty()) {
                continue;
            }
            // 配置的扩展字段
            Set<String> exFieldSet = new HashSet<>();
            // Collected from the rule's field map rows flagged as extended, the same set for every
            // bill built by this rule.
            for (DynamicObject ruleEntry : calBillRule.getRuleDyn().getDynamicObjectCollection("fieldmap")) {
                boolean isExtendField = ruleEntry.getBoolean("isextendfield");
                if (isExtendField) {
                    String calFieldName = ruleEntry.getString("calfield");
                    exFieldSet.add(calFieldName);
                }
            }

            // The map is shared across rules of the same CalBillInfo, so a later rule can add
            // entries to a bill created by an earlier one.
            Map<String, DynamicObject> bizbillidOwnerMapCalBill = calBillMap.get(calBillInfo);
            if (bizbillidOwnerMapCalBill == null) {
                bizbillidOwnerMapCalBill = new HashMap<>(16);
                calBillMap.put(calBillInfo, bizbillidOwnerMapCalBill);
            }

            Map<kd.fi.cal.business.process.inner.Field, kd.fi.cal.business.process.inner.Field> headMapping = mappingResult.getHeadmap();
            Map<kd.fi.cal.business.process.inner.Field, kd.fi.cal.business.process.inner.Field> entryMapping = mappingResult.getEntrymap();
            for (DynamicObject billentry : bizBillColl) {
                Long ownerid = billentry.getLong(ownerkey);
                boolean isPurRecBill = "im_purreceivebill".equals(entity);
                // 采购收票单：核算组织有值时，用核算组织的id作为归属组织
                if (isPurRecBill && calorgField != null && StringUtils.isNotEmpty(calorgField.getTotalkey())) {
                    // Only a non-zero calculation org replaces the owner; a zero value keeps the
                    // owner read from the row.
                    if (billentry.getLong(calorgField.getTotalkey()) != 0) {
                        ownerid = billentry.getLong(calorgField.getTotalkey());
                    }
                }
                // One cost bill exists per business bill and owner, e.g. rows owned by orgs 7 and
                // 8 of bill 100 give bills keyed "100,7" and "100,8".
                String bizBillId2OwneridKey = bizBillId + "," + ownerid;
                DynamicObject calBill = bizbillidOwnerMapCalBill.get(bizBillId2OwneridKey);
                if (calBill == null) {
                    // A new bill is headed from the first row that produces its key; later rows
                    // with the same key add entries only.
                    calBill = BusinessDataServiceHelper.newDynamicObject(calBillEntityName);
                    calBill.set("id", idGenerator.getId());
                    // 内部核算单表头字段赋值
                    for (Map.Entry<kd.fi.cal.business.process.inner.Field, kd.fi.cal.business.process.inner.Field> mapEntry : headMapping.entrySet()) {
                        calBill.set(mapEntry.getKey().getProperty(), billentry.get(mapEntry.getValue().getTotalkey()));
                    }
                    // 内部核算单表头字段赋值
                    for (Map.Entry<kd.fi.cal.business.process.inner.Field, kd.fi.cal.business.process.inner.Field> mapEntry : headMapping.entrySet()) {
                        calBill.set(mapEntry.getKey().getProperty(), billentry.get(mapEntry.getValue().getTotalkey()));
                    }

                    // The id of the selected row is the business bill id, linking the cost bill
                    // back to its source for the delete step in execute.
                    calBill.set("bizbillid", billentry.get("id"));
                    calBill.set("bizentityobject", getEntityTypeDynamicObject(entity));
                    calBill.set("billstatus", "C");
                    bizbillidOwnerMapCalBill.put(bizBillId2OwneridKey, calBill);
                }

                DynamicObjectCollection entryCol = calBill.getDynamicObjectCollection(calBillEntryKey);
                // 内部核算单分录字段赋值
                DynamicObject costBillEntry = entryCol.addNew();
                // Set after addNew, so the first entry gets seq 1, the second 2, and so on.
                costBillEntry.set("seq", entryCol.size());
                for (Map.Entry<kd.fi.cal.business.process.inner.Field, kd.fi.cal.business.process.inner.Field> entryMap : entryMapping.entrySet()) {
                    costBillEntry.set(entryMap.getKey().getProperty(), billentry.get(entryMap.getValue().getTotalkey()));
                }
                if (StringUtils.isEmpty(bizEntryKeyStr)) {
                    costBillEntry.set("bizbillentryid", billentry.get(bizEntryKeyStr + ".id"));
                } else {
                    // The entry keeps the id read through the owner-derived key, tying each cost
                    // bill entry to its business bill entry for the lookups in handleCost.
                    costBillEntry.set("bizbillentryid", billentry.get(bizEntryKeyStr));
                }
                // Written per row but with the same set for a given bill, so the last write for a
                // bill id wins with identical content.
                exFieldMap.put(calBill.getLong("id"), exFieldSet);
            }

        }
    }

    /**
     * 缓存参与存货核算的库存事务和库存类型id
     */
    private void cacheInvSchemeAndInvTypeInfos() {
        // Inventory schemes and types are collected by the same isforwardamount flag, each with a
        // single id column.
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
     * Returns the enabled, approved, non-group cost accounts for an owner, querying once per owner
     * and caching the result.
     */
    private DynamicObjectCollection getAllCostAccount(long ownerId) {
        DynamicObjectCollection accountcoll = costAccountMap.get(ownerId);
        if (accountcoll == null) {
            DynamicObjectCollection coll = AccountingSysHelper.getAccountingSysCollsByOwner(ownerId, null);
            // Starts from an always-false filter so each accounting system is OR-ed in; with no
            // system for the owner the query matches nothing.
            QFilter q = QFilter.of("1 <> 1");
            for (DynamicObject info : coll) {
                long calSystemId = info.getLong("id");
                long calOrgId = info.getLong("calorgid");
                QFilter q1 = new QFilter("calsystem", "=", calSystemId);
                q1.and("calorg", "=", calOrgId);
                q.or(q1);
            }
            // These conditions are AND-ed onto the whole OR chain, so they restrict every matched
            // system and calculation org pair.
            q.and("status", "=", "C");
            q.and("enable", "=", "1");
            new CalGroupAccountHelper().addNotGroupAcctFilterSelf(q);
            accountcoll =
                    QueryServiceHelper.query("cal_bd_costaccount", COSTACCOUNTFIELDS, q.toArray());
            costAccountMap.put(ownerId, accountcoll);
        }

        return accountcoll;
    }

    /**
     * Turns each cost bill entry into one cal_calbill_pk row tagged IN or OUT by the bill's
     * entity, giving the entry and the row the same new id.
     */
    private DynamicObject[] getCalBillPKArr(DynamicObject[] billarr, CalBillInfo calInfo) {
        String calbilltype = "IN";
        if ("cal_outcalbill".equals(calInfo.getType().getName())) {
            calbilltype = "OUT";
        }
        IDGenerator idGenerator = new IDGenerator("t_cal_calbill_pk");
        Set<DynamicObject> calBillPKs = new HashSet<>(16);
        for (DynamicObject calbill : billarr) {
            Long calbillid = calbill.getLong("id");
            String billno = calbill.getString("billno");
            Long bizbillid = calbill.getLong("bizbillid");
            DynamicObjectCollection entry = calbill.getDynamicObjectCollection(calInfo.getEntrykey());
            for (DynamicObject entryRow : entry) {
                Long bizbillentryid = entryRow.getLong("bizbillentryid");
                Long calentryid = idGenerator.getId();
                // The entry id is overwritten here, so the entry of the bill object passed to the
                // cost record builder carries the same id as its pk row.
                entryRow.set("id", calentryid);
                DynamicObject calbillpk = BusinessDataServiceHelper.newDynamicObject("cal_calbill_pk");
                calbillpk.set("id", calentryid);
                calbillpk.set("bizbillid", bizbillid);
                calbillpk.set("bizbillentryid", bizbillentryid);
                calbillpk.set("billno", billno);
                calbillpk.set("calbilltype", calbilltype);
                calbillpk.set("calbillid", calbillid);
                calbillpk.set("createtime", TimeServiceHelper.now());
                calBillPKs.add(calbillpk);
            }
        }
        return calBillPKs.toArray(new DynamicObject[0]);
    }

    /**
     * Queries the batch's rows for one rule and groups them by business bill id, keeping one row
     * per distinct business entry key value.
     */
    protected Map<Long, DynamicObjectCollection> getValidEntrys(List<QFilter> filters, List<Long> bizBillID,
            String selectors, String bizEntryKey, String entity) {
        List<QFilter> allFitlers = new ArrayList<>(4);
        allFitlers.addAll(filters);
        // The rule's filters are kept and the query is narrowed to the current batch of ids.
        allFitlers.add(new QFilter("id", "in", bizBillID));
        DynamicObjectCollection bizBillColl =
                QueryServiceHelper.query(entity, selectors, allFitlers.toArray(new QFilter[0]));
        Map<Long, DynamicObjectCollection> map = new HashMap<>();
        Set<Long> hasEntryIds = new HashSet<>(16);
        for (DynamicObject info : bizBillColl) {
            long id = info.getLong("id");
            DynamicObjectCollection coll = map.get(id);
            if (coll != null) {
                boolean isExist = false;
                // The seen set spans all bills of this call; e.g. rows (bill 1, entry 10), (1,
                // 10), (1, 11) keep entries 10 and 11.
                if (!hasEntryIds.add(info.getLong(bizEntryKey))) {
                    isExist = true;
                }
                if (!isExist) {
                    coll.add(info);
                }
            } else {
                coll = new DynamicObjectCollection();
                coll.add(info);
                map.put(id, coll);
                // The first row of each bill is always kept and its entry key registered so a
                // repeat of it is dropped later.
                hasEntryIds.add(info.getLong(bizEntryKey));
            }
        }

        return map;
    }

    private String getBizEntityEntryKey(String entity, List<CalBillRule> inCalBillRules,
            List<CalBillRule> outCalBillRules) {
        String entryKey = entity2EntryKeyMap.get(entity);
        if (entryKey == null) {
            List<DynamicObject> allrules = new ArrayList<>(4);
            for (CalBillRule inCalBillRule : inCalBillRules) {
                allrules.add(inCalBillRule.getRuleDyn());
            }
            for (CalBillRule outCalBillRule : outCalBillRules) {
                allrules.add(outCalBillRule.getRuleDyn());
            }
            // Resolved from the combined in and out rules of the entity, so both directions use
            // the same business entry key.
            entryKey = SynBizBillHelper.getFirstEntryKeyByMatField(entity, allrules);
            entity2EntryKeyMap.put(entity, entryKey);
        }
        return entryKey;
    }

    private MainEntityType getEntityType(String entity) {
        MainEntityType entityType = entity2EntityTypeMap.get(entity);
        if (entityType == null) {
            entityType = MetadataServiceHelper.getDataEntityType(entity);
            entity2EntityTypeMap.put(entity, entityType);
        }
        return entityType;
    }

    private DynamicObject getEntityTypeDynamicObject(String entity) {
        DynamicObject entityType = entity2DynamicObjectMap.get(entity);
        if (entityType == null) {
            // Looked up by entity code as the object number, once per entity while the result is
            // non-null.
            entityType = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject", "id,number,name",
                    new QFilter("number", "=", entity).toArray());
            entity2DynamicObjectMap.put(entity, entityType);
        }
        return entityType;
    }

    /**
     * Builds one OrmInput per rule and date split filter, each selecting the bill id and the
     * entity code as a constant column.
     */
    private List<Input> allBizBillInputs(Date begindate, Date enddate,
            Map<String, List<CalBillRule>> inCalBillRuleMap) {
        List<Input> bizBillInputs = new ArrayList<>(4);
        for (Map.Entry<String, List<CalBillRule>> entry : inCalBillRuleMap.entrySet()) {
            String entity = entry.getKey();
            List<CalBillRule> calBillRules = entry.getValue();
            if (calBillRules == null || calBillRules.isEmpty()) {
                continue;
            }
            String selectFields = "id, '" + entity + "' as entity";
            for (CalBillRule calBillRule : calBillRules) {
                List<QFilter> bizFilters = calBillRule.getBillFilters();
                Map<String, String> calBillFielsMap = calBillRule.getCalBizFieldMap();
                // Rules without a field map give no bookdate field and contribute no input.
                if (calBillFielsMap == null) {
                    continue;
                }
                // Each rule names its own business field for the book date, so the date range is
                // applied to the field the rule maps to bookdate.
                String bizDateField = calBillFielsMap.get("bookdate");
                List<QFilter> bookdateFilters =
                        DateUtils.getDateSplitFilters(begindate, enddate, bizDateField, false);

                QFilter entityFilter = null;
                // For entity codes containing im_mdc_ the bill type's form number must also equal
                // the entity code.
                if (entity.contains("im_mdc_")) {
                    entityFilter = new QFilter("billtype.billformid.number", "=", entity);
                }

                for (QFilter bookdateFilter : bookdateFilters) {
                    List<QFilter> filters = new ArrayList<>(4);
                    filters.add(bookdateFilter);
                    filters.addAll(bizFilters);
                    if (entityFilter != null) {
                        filters.add(entityFilter);
                    }
                    // The shared rowMeta must match the two columns of selectFields for the
                    // dataset union in execute.
                    OrmInput input = new OrmInput(this.getClass().getName(), entity, selectFields,
                            filters.toArray(new QFilter[0]), rowMeta);
                    bizBillInputs.add(input);
                }
            }
        }
        return bizBillInputs;
    }

    /**
     * Collects ids of business bills that already have cost records in the date range, keyed by
     * the bill type's form id, or by the business entity object when the form id is null.
     */
    private Map<String, Set<Long>> getCostRecordBizBillIdMap(Date begindate, Date enddate) {
        List<QFilter> bookdateFilters = DateUtils.getDateSplitFilters(begindate, enddate, "bookdate", false);
        String calSelectFields = "bizbillid,bizentityobject,billtype.billformid";
        List<OrmInput> billOIs = new ArrayList<>(16);
        for (QFilter dateSpitFilter : bookdateFilters) {
            OrmInput costRecordOI = new OrmInput(this.getClass().getName(), "cal_costrecord", calSelectFields,
                    dateSpitFilter.toArray());
            billOIs.add(costRecordOI);
        }
        // No date split filter means no query at all and an empty map, so nothing is treated as
        // already synced.
        if (billOIs.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, Set<Long>> map = new HashMap<>(16);
        Algo algo = Algo.create(this.getClass().getName());
        DataSet allBillDs = algo.createDataSet(billOIs.toArray(new OrmInput[billOIs.size()]));
        for (Row row : allBillDs) {
            String bizentityobject = row.getString("bizentityobject");
            String billformid = row.getString("billtype.billformid");
            Long bizbillid = row.getLong("bizbillid");
            // Keying by form id lets the lookup in execute match the entity codes used by the bill
            // rules.
            billformid = billformid == null ? bizentityobject : billformid;
            Set<Long> bizbillids = map.computeIfAbsent(billformid, k -> new HashSet<>(4));
            bizbillids.add(bizbillid);
        }
        return map;
    }

    /**
     * 核算成本记录单据编号算法
     *
     */
    private static class CostRecordNoGenerator implements IBillNoGenerator {

        private String calNo;

        private boolean isSingle;

        private int seq;

        /**
         * Holds the cost bill number, whether it is the only bill for its key, and its 1-based
         * position in the sorted list.
         */
        CostRecordNoGenerator(String calNo, boolean isSingle, int seq) {
            this.calNo = calNo;
            this.isSingle = isSingle;
            this.seq = seq;
        }

        /**
         * Returns the cost bill number unchanged for a single bill, otherwise the number with a
         * dash and the position, e.g. CB001 at position 2 becomes CB001-2.
         */
        @Override
        public String getNumber() {
            String number = null;
            if (this.isSingle) {
                number = this.calNo;
            } else {
                number = this.calNo + "-" + this.seq;
            }
            return number;
        }
    }

}
