/*
 * Turns submitted business documents into inbound or outbound accounting bills, then into cost
 * records with one record per accounting bill and usable cost account of its owner. doProcessor
 * drives the flow. init loads the document entity and its enabled mapping rules, and
 * SyncOpLegalChecker filters the documents. reSycnCalRecord deletes stale output of modified
 * documents, and createCalBill maps entry rows into bills keyed by "bizBillId,ownerId".
 * createCostRecord then builds, validates, prices and saves the records, and setChargeOffInfo
 * flags reversed source documents. Every step puts errors by business document id into the shared
 * errMap, and the finally block reports them and deletes that document's output unless its id is
 * in cantDelSet.
 */
package kd.fi.cal.business.process.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.builder.CostAccountCache;
import kd.fi.cal.business.builder.CostRecordBuilder;
import kd.fi.cal.business.builder.IBillNoGenerator;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.inner.CalBillInfo;
import kd.fi.cal.business.process.inner.CostRecordCostHandle;
import kd.fi.cal.business.process.inner.Field;
import kd.fi.cal.business.process.inner.FieldMappingResult;
import kd.fi.cal.business.process.inner.FilterInfoChecker;
import kd.fi.cal.business.process.inner.QueueTypeHelper;
import kd.fi.cal.business.process.inner.SyncOpLegalChecker;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.AccountTypeHelperNew;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostPriceSourceTypeHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.MaterialCategoryHandle;
import kd.fi.cal.common.helper.MulCalBillSyncRuleHelper;
import kd.fi.cal.common.helper.StopSyncBizBillHelper;
import kd.fi.cal.common.helper.SynBizBillHelper;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 1、同步业务单据成本核算记录,将业务单据成本核算记录通过映射方案填充到单据成本核算记录中
 * 2、构造单据成本核算记录，并保存
 *
 */
public class CreateCostRecordProcess extends AbstractBizProcessor {

    private static final Log logger = LogFactory.getLog(CreateCostRecordProcess.class);

    /**
     * Selector for getCalBillRules: the fieldmap columns feed getFieldMapping and the extend-field
     * sets built in createCalBill, and filter_tag feeds both getValidEntrys and the
     * FilterInfoChecker.
     */
    private static final String CALRULEFIELDS = "id,number,calbill.id,calbill.number,fieldmap.calfield,fieldmap.sourcefield,fieldmap.isorgfield,fieldmap.orgtype,filter," +
            "filter_tag,fieldmap.isextendfield,errortip";
    /**
     * Columns read for each cost account in getAllCostAccount; each resulting row is passed as the
     * costAccount argument when CostRecordBuilder creates a record.
     */
    private static final String COSTACCOUNTFIELDS = "id,name,number,calpolicy,calpolicy.currency,calpolicy.currency.amtprecision," +
            "calpolicy.currency.priceprecision,dividebasis,calpolicy.currency.number,calpolicy.currency.name,calpolicy.convertmode,calpolicy.exratetable," +
            "calpolicy.calbycostelement,calpolicy.supporttaxamt,calorg,calorg.name,calorg.number";

    // 记录货主下成本账簿,一个业务单据可能会生成n个组织下的成本记录
    private Map<Long, DynamicObjectCollection> costAccountMap = new HashMap<>(32);

    /**
     * 缓存参与核算的库存事务Id
     */
    private Set<Long> isCalInvSchemeIds = new HashSet<>(16);
    /**
     * 缓存参与核算存货分类
     */
    private Set<Long> isCalInvTypeIds = new HashSet<>(16);

    /**
     * CalBillInfo per accounting bill entity number, created lazily by getCalBillInfo; init
     * replaces it with an empty map on every run.
     */
    private Map<String, CalBillInfo> calbilltypemap;
    // 业务单据实体类型
    private MainEntityType bizbillentitytype;
    // 业务表单标识
    private String bizbillentityname;
    // 业务表单明细标识
    private String bizbillentrykey;
    // bos_entityobject对象
    private DynamicObject bizEntityObject;
    /**
     * Maps the id of each newly built accounting bill to the calfield names its rule marks as
     * extend fields; written in createCalBill and read when records are built for that bill.
     */
    private Map<Long, Set<String>> exFieldMap = new HashMap<>(32);
    /**
     * Error per business document id, collected by every step; createCostRecord drops documents
     * found here from further work, and doProcessor's finally block reports every entry.
     */
    private Map<Long, SynBillErrInfo> errMap = new HashMap<>(32);
    // 不能删除生成失败业务的核算单
    private Set<Long> cantDelSet = new HashSet<>(16);

    /**
     * Read once per instance; when true, existing bills are looked up in cal_costrecord by
     * calbilltype, new bills are saved as cal_calbill_pk rows, and cleanup deletes cal_calbill_pk
     * instead of the in/out bill tables.
     */
    private boolean isBizGroupModel = AcctGroupModelHelper.isBizGroupModel();

    /**
     * Enabled cal_calbillrule rows for the document entity, replaced in init; an empty collection
     * makes createCalBill fail every document with error type 5.
     */
    private Collection<DynamicObject> rules = new HashSet<>(16);

    /**
     * Only the first document decides the entity name, the rules and the entry key, so every
     * document in the array is processed as that entity.
     */
    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) {
        try {
            // Returning here still runs the finally block, which does nothing because errMap is
            // still empty.
            if (bizBills == null || bizBills.length < 1) {
                return;
            }

            DynamicObject bizBill = bizBills[0];

            // A null first element throws before init, so no instance state is loaded and the
            // finally block finds no errors.
            if (bizBill == null) {
                throw new KDBizException(ResManager.loadKDString("业务单据不存在，可能已经被删除了。", "SyncBizBill4AuditServiceProcess_0", "fi-cal-business", new Object[0]));
            }
            //初始化执行
            this.init(bizBill);
            //期初数据跳过
            if ("im_initbill".equals(bizbillentityname)) {
                // im_initbill documents stop right after init, so no bills or records are built
                // for them.
                return;
            }
            //同步操作合法性校验
            SyncOpLegalChecker opCheck = new SyncOpLegalChecker(bizBills, ActionEnum.SUBMIT.getValue());
            opCheck.doCheck();
            //校验结果数据获取
            errMap.putAll(opCheck.getErrMap());
            cantDelSet.addAll(opCheck.getErrMap().keySet());
            // From here on only the documents the checker accepted are processed.
            bizBills = opCheck.getSuccessOpBizBillDycs().values().toArray(new DynamicObject[0]);

            //业务单据修改后，删除已生成的成本记录以便重新生成
            reSycnCalRecord(opCheck.getSucessBizBillIdDBCostRecordMap(), opCheck.getSucessDbBizBillIdDycsMap().values());
            //创建核算单
            Map<String, List<DynamicObject>> calBillMap = createCalBill(bizBills);
            // An empty map means no bill was built, because every document failed or was filtered
            // out; errors gathered so far are still handled in the finally block.
            if (calBillMap.isEmpty()) {
                return;
            }
            //生成核算成本记录
            String type = String.valueOf(params.get("type"));
            // params "type" is passed through to the price-source logic; a missing key becomes the
            // string "null" through String.valueOf.
            Map<Long, Set<DynamicObject>> costRecordMap = createCostRecord(calBillMap, type);
            if (costRecordMap.isEmpty()) {
                return;
            }
            //中止同步业务单据帮助类获取并设置错误信息
            StopSyncBizBillHelper stopSyncBizBillHelper = new StopSyncBizBillHelper();
            // Documents the helper stops get their errors merged, so the finally block removes
            // their newly saved output unless they are in cantDelSet.
            Map<Long, SynBillErrInfo> stopSyncBizBillMap = stopSyncBizBillHelper.doStopSync(costRecordMap);
            if (stopSyncBizBillMap != null && !stopSyncBizBillMap.isEmpty()) {
                errMap.putAll(stopSyncBizBillMap);
            }
            //设置冲销标志
            setChargeOffInfo(costRecordMap);
        } finally {
            // Runs even when a step throws, so documents that failed part-way have their partial
            // output removed.
            if (!errMap.isEmpty()) {
                for (Map.Entry<Long, SynBillErrInfo> entry : errMap.entrySet()) {
                    addErrorMsg(entry.getKey(), entry.getValue());
                }

                // keySet is a live view of errMap: removeAll also removes the cantDelSet ids from
                // errMap itself, after their messages were already reported above.
                Set<Long> idSet = errMap.keySet();
                idSet.removeAll(cantDelSet);
                if (!idSet.isEmpty()) {
                    // Cost records are matched by document id, the non-group-account condition and
                    // status A or B. In group model, cal_calbill_pk rows are deleted by document
                    // id alone; otherwise the in and out bills must also be in status A or B.
                    QFilter q1 = new QFilter("bizbillid", "in", idSet);
                    QFilter costRecordF = q1.copy();
                    new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(costRecordF);
                    QFilter q2 = new QFilter("billstatus", "in", Arrays.asList("A", "B"));
                    DeleteServiceHelper.delete("cal_costrecord_subentity", new QFilter[]{costRecordF, q2});
                    logger.info("CreateCostRecordProcess-核算成本记录删除：");
                    if (isBizGroupModel) {
                        DeleteServiceHelper.delete("cal_calbill_pk", new QFilter[]{q1});
                    } else {
                        DeleteServiceHelper.delete("cal_incalbill", new QFilter[]{q1, q2});
                        DeleteServiceHelper.delete("cal_outcalbill", new QFilter[]{q1, q2});
                    }
                    logger.info("CreateCostRecordProcess-核算单删除：");
                }
            }
        }
    }

    /**
     * 核实单据是否需要重新核算
     */
    private void reSycnCalRecord(Map<Long, DynamicObject> bizBillIdCostRecordMap, Collection<DynamicObject> dbBizBills) {
        // Nothing to compare when no document already has a cost record.
        if (bizBillIdCostRecordMap.size() == 0) {
            return;
        }
        Set<Long> reLoadIds = new HashSet<>(16);
        // lastupdatetime is compared only when the document entity declares it; when it is absent
        // or null on either side, that side falls back to modifytime.
        boolean containsLastupdatetimeField = EntityMetadataCache.getDataEntityType(bizbillentityname).getProperties().containsKey("lastupdatetime");
        for (DynamicObject bizInfo : dbBizBills) {
            long id = bizInfo.getLong("id");
            DynamicObject costRecordDyc = bizBillIdCostRecordMap.get(id);
            if (costRecordDyc == null) {
                continue;
            }
            Date bizBillMdiTime = null;
            Date costMdiTime = null;
            if (containsLastupdatetimeField) {
                bizBillMdiTime = bizInfo.getDate("lastupdatetime");
                costMdiTime = costRecordDyc.getDate("lastupdatetime");
            }

            // Example: document changed at 10:05 and its record stamped 10:00 with status B gives
            // bizTime < time, so the document's output is deleted and rebuilt in this run. A
            // record in any other status is kept.
            long time = null == bizBillMdiTime ? bizInfo.getDate("modifytime").getTime() : bizBillMdiTime.getTime();
            long bizTime = null == costMdiTime ? costRecordDyc.getDate("modifytime").getTime() : costMdiTime.getTime();
            //业务单据变更了，需要重算
            if (bizTime < time && "B".equals(costRecordDyc.getString("billstatus"))) {
                reLoadIds.add(id);
            }
        }
        if (reLoadIds.size() == 0) {
            return;
        }
        // 单据修改参数，需要重新生成的，需要删除核算记录，在重新生成
        deleteCostRecord(reLoadIds);
    }

    private void deleteCostRecord(Set<Long> reLoadIds) {
        removeAllRecord(reLoadIds);
    }

    /**
     * 删除业务单据已生成的核算记录、核算单
     */
    private void removeAllRecord(Set<Long> reLoadIds) {
        // The plain id filter is used for the bill tables, while cost records also get the
        // non-group-account condition.
        QFilter qs = new QFilter("bizbillid", "in", reLoadIds);
        QFilter costRecordF = qs.copy();
        new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(costRecordF);
        QFilter[] filter = qs.toArray();
        // Record ids, entry ids and accounting bill ids are collected first because the detail
        // table, the group relations and the sharding hint are keyed by them, not by document id.
        Set<Object> recordIds = new HashSet<>(8);
        Set<Long> entryIds = new HashSet<>(256);
        Set<Object> calBillIds = new HashSet<>(16);

        // The query returns one row per cost record entry, so record and bill ids repeat and are
        // deduplicated by the sets.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,billno,calbillid,isinitbill,entry.id,biztype", costRecordF.toArray(), null)) {
            for (Row row : dataSet) {
                recordIds.add(row.getLong("id"));
                entryIds.add(row.getLong("entry.id"));
                calBillIds.add(row.getLong("calbillid"));
            }
        }
        // Group relations of the collected accounting bills are removed before the records and
        // bills are deleted.
        BillGroupRelationHelper billGroupRelationHelper = new BillGroupRelationHelper();
        billGroupRelationHelper.setFilterGroupAcct(true);
        billGroupRelationHelper.getAndRemoveRelations(calBillIds, false);
        // 删除核算记录
        DeleteServiceHelper.delete("cal_costrecord", new QFilter("id", "in", recordIds).toArray());
        // 核算记录明细分表
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid",
                FilterType.in_range, recordIds)})) {
            // The hint is active only inside this try-with-resources; closing the context ends it.
            ctx.set();
            DeleteServiceHelper.delete("cal_costrecord_detail", new QFilter("entryid", "in", entryIds).toArray());
        }
        if (isBizGroupModel) {
            DeleteServiceHelper.delete("cal_calbill_pk", filter);
        } else {
            DeleteServiceHelper.delete("cal_incalbill", filter);
            DeleteServiceHelper.delete("cal_outcalbill", filter);
        }
    }

    // 设置冲销标志
    private void setChargeOffInfo(Map<Long, Set<DynamicObject>> costRecordMap) {
        // Does nothing unless the document entity has an ischargeoff property with a non-empty
        // alias.
        MainEntityType bizBillEntity = MetadataServiceHelper.getDataEntityType(bizbillentityname);
        IDataEntityProperty extFieldProperty = bizBillEntity.findProperty("ischargeoff");
        if (extFieldProperty == null || "".equals(extFieldProperty.getAlias())) {
            return;
        }
        Set<Long> bizBillIds = new HashSet<>(16);
        // Document ids are taken from every cost record that survived createCostRecord.
        for (Map.Entry<Long, Set<DynamicObject>> entry : costRecordMap.entrySet()) {
            for (DynamicObject info : entry.getValue()) {
                bizBillIds.add(info.getLong("bizbillid"));
            }
        }

        if (bizBillIds.size() == 0) {
            return;
        }

        String updateInCalBillSql = "update t_cal_incalbill set fischargeoffed = ? where fbizentityobjectid = ? and fbizbillid = ?";
        String updateOutCalBillSql = "update t_cal_outcalbill set fischargeoffed = ? where fbizentityobjectid = ? and fbizbillid = ?";
        String updateCostRecordSql = "update t_cal_calcostrecord set fischargeoffed = ? where fbizentityobjectid = ? and fbizbillid = ? and fissplitcreate = '0'";

        Set<Long> chargeOffedIdSet = new HashSet<>(16);
        List<Object[]> updateParams = new ArrayList<>(16);
        // Selects the reversal documents among them (ischargeoff = 1) and reads the srcbillid of
        // their entries; those source documents are the ones flagged as charged off.
        QFilter chargeOffQ = new QFilter("id", "in", bizBillIds);
        chargeOffQ.and("ischargeoff", "=", "1");

        try (DataSet chargeOffInfos = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.bizbillentityname,
                "billentry.srcbillid", chargeOffQ.toArray(), null)) {
            // No reversal document among them, so nothing is updated.
            if (chargeOffInfos.isEmpty()) {
                return;
            }
            for (Row row : chargeOffInfos) {
                chargeOffedIdSet.add(row.getLong("billentry.srcbillid"));
            }
        }
        //par中的第一个参数是该冲销数据该字段的值
        for (Long chargeOffedId : chargeOffedIdSet) {
            // Each row fills the three placeholders in order: flag "1", the entity number compared
            // with fbizentityobjectid, and the source document id compared with fbizbillid.
            updateParams.add(new Object[]{"1", this.bizbillentityname, chargeOffedId});
        }

        if (updateParams.size() > 0) {
            // The same parameter rows update in-bills, out-bills and cost records; cost records
            // whose fissplitcreate is not '0' are left unchanged.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateInCalBillSql, updateParams);
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateOutCalBillSql, updateParams);
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCostRecordSql, updateParams);
        }
    }

    /**
     * 构造单据核算记录
     *
     * @param calBillMap 以“业务单据id,货主id”为键的核算单
     * @return 按业务单据id分组的核算成本记录
     */
    private Map<Long, Set<DynamicObject>> createCostRecord(Map<String, List<DynamicObject>> calBillMap, String type) {
        long beginTime = System.currentTimeMillis();
        Long currtime = System.currentTimeMillis();
        Collection<DynamicObject> costAccounts = null;
        Map<Long, Set<DynamicObject>> costRecordMap = new HashMap<>();
        Set<DynamicObject> costRecordAllSet = new HashSet<>(16);
        Map<Long, CostAccountCache> costAccountCache = new HashMap<>();
        Map<Long, DynamicObject> ownerMap = new HashMap<>();
        IDGenerator cosRecIdGen = new IDGenerator("t_cal_calcostrecord");

        // Each key has the form "bizBillId,ownerId". For example "1001,200" gives billId 1001 and
        // ownerId 200, and every bill under it is crossed with every usable cost account of owner
        // 200.
        for (Map.Entry<String, List<DynamicObject>> mapEntry : calBillMap.entrySet()) {
            Set<DynamicObject> costRecordSet = new HashSet<>(16);
            String key = mapEntry.getKey();
            long billId = Long.parseLong(key.split(",")[0]);
            Long ownerId = Long.valueOf(key.split(",")[1]);
            costAccounts = getAllCostAccount(ownerId);
            // With no cost account, the owner is looked up as an org, then as a supplier, then as
            // a customer, only to name it in the message. An unknown owner leaves the name empty,
            // and the document gets error type 3.
            if (costAccounts.isEmpty()) {// 货主没有可用的成本账簿，记录错误
                DynamicObject owner = ownerMap.get(ownerId);
                if (owner == null) {
                    owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bos_org", "id,number,name");
                }
                // 组织中找不到时，再到供应商和客户中查找
                if (owner == null) {
                    owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bd_supplier", "id,number,name");
                }
                if (owner == null) {
                    owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bd_customer", "id,number,name");
                }
                if (owner != null) {
                    ownerMap.put(ownerId, owner);
                }
                String msg = String.format(ResManager.loadKDString("货主“%1$s”没有找到可用的成本账簿。", "SyncBizBill4AuditServiceProcess_27", "fi-cal-business", new Object[0]), owner == null ? "" : owner.getString("number") + "（" + owner.getString("name") + "）");
                errMap.put(billId, new SynBillErrInfo("3", msg));
                continue;
            }
            int size = costAccounts.size();
            DynamicObject calBill = null;
            if (size > 0) {
                List<DynamicObject> calBillList = mapEntry.getValue();
                int listSize = calBillList.size();

                // With a single bill its records reuse the bill number; otherwise
                // CostRecordNoGenerator appends the 1-based position after sorting, e.g. CB001-1
                // and CB001-2.
                boolean isSingle = (listSize == 1);
                if (listSize > 1) {
                    // Out-bills are sorted ahead of in-bills, so they receive the lower sequence
                    // numbers.
                    Collections.sort(calBillList, new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject o1, DynamicObject o2) {
                            if ("cal_outcalbill".equals(o1.getDataEntityType().getName())) {
                                return -1;
                            } else if ("cal_incalbill".equals(o1.getDataEntityType().getName())) {
                                return 1;
                            }
                            return 0;
                        }
                    });
                }
                boolean isErr = false;
                currtime = System.currentTimeMillis();
                for (int i = 0; i < listSize; i++) {
                    calBill = calBillList.get(i);
                    String calNo = calBill.getString("billNo");
                    // Every bill gets one record per cost account, each with a fresh id from the
                    // t_cal_calcostrecord generator; two bills and three accounts give six
                    // records.
                    for (DynamicObject costAccount : costAccounts) {
                        IBillNoGenerator generator = new CostRecordNoGenerator(calNo, isSingle, i + 1);
                        Set<String> exFieldSet = exFieldMap.get(calBill.getLong("id"));
                        try {
                            CostRecordBuilder builder = new CostRecordBuilder(calBill, costAccount, exFieldSet, costAccountCache);
                            DynamicObject record = builder.createCostRecord(generator, costAccountCache);
                            record.set("id", cosRecIdGen.getId());
                            costRecordSet.add(record);
                        } catch (KDBizException e) {
                            logger.info("CreateCostRecordProcess-异常", e);
                            errMap.put(billId, new SynBillErrInfo("3", e.getMessage()));
                            isErr = true;
                            break;
                        } catch (Exception e) {
                            logger.error("CreateCostRecordProcess-异常", e);
                            errMap.put(billId, new SynBillErrInfo("4", e.getMessage()));
                            isErr = true;
                            break;
                        }
                    }
                    if (isErr) {
                        break;
                    }
                }
                logger.info("CreateCostRecordProcess-成本账簿:构造成本记录：" + (currtime - System.currentTimeMillis()));
                currtime = System.currentTimeMillis();
                // Records are merged per business document, so a document whose entries have
                // several owners gathers the records of all its keys in one set.
                if (!isErr) {// 收集成功的去构造
                    Set<DynamicObject> set = costRecordMap.get(billId);
                    if (set == null) {
                        set = new HashSet<>(16);
                        costRecordMap.put(billId, set);
                    }
                    set.addAll(costRecordSet);
                }
            }
        }
        // Removes every document with an error from any earlier step, so a document fails as a
        // whole even when some of its owners succeeded.
        for (long id : errMap.keySet()) {
            costRecordMap.remove(id);
        }
        if (costRecordMap.isEmpty()) {
            return costRecordMap;
        }
        // 处理记录
        for (Map.Entry<Long, Set<DynamicObject>> entry : costRecordMap.entrySet()) {
            for (DynamicObject info : entry.getValue()) {
                costRecordAllSet.add(info);
            }
        }
        // 缓存参与核算的库存事务
        cacheInvSchemeAndInvTypeInfos();

        logger.info("CreateCostRecordProcess-缓存参与存货核算的库存事务和库存类型：" + (currtime - System.currentTimeMillis()));
        currtime = System.currentTimeMillis();
        DynamicObject[] infos = costRecordAllSet.toArray(new DynamicObject[costRecordAllSet.size()]);

        logger.info("CreateCostRecordProcess-处理核算成本记录分录的存货类别：" + System.currentTimeMillis());
        // The category and calculation-type handlers run on the flattened array of all records
        // before the entry checks below read calrange and stocktype_id.
        MaterialCategoryHandle.handle4Bill(infos);
        // The isvalstocktype setting turns on the missing stock-type check and the lookups it
        // needs.
        boolean isValStockType = CommonSettingHelper.getSettingObj().getBoolean("isvalstocktype");
        // 处理计价方法与核算范围
        logger.info("CreateCostRecordProcess-开始处理核算成本记录分录的计价方法与核算范围：" + System.currentTimeMillis());
        new AccountTypeHelperNew(infos).handleCalRangeAccountType();

        logger.info("CreateCostRecordProcess-不更新核算余额的业务类型id集合：" + (currtime - System.currentTimeMillis()));
        currtime = System.currentTimeMillis();

        Map<Long, Object[]> orgIdNumNameMap = new HashMap<>(16);
        Map<Long, Object[]> matIdMatNumMap = new HashMap<>(16);
        // Fills the two lookup maps only when the check is on; otherwise they stay empty and are
        // never read.
        cacheNoStockTypeMatOrgInfo(costRecordMap, isValStockType, orgIdNumNameMap, matIdMatNumMap);

        // An explicit iterator lets failing documents be removed from costRecordMap during the
        // loop.
        Iterator<Map.Entry<Long, Set<DynamicObject>>> it = costRecordMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Set<DynamicObject>> entry = it.next();
            long billId = entry.getKey();
            Set<DynamicObject> set = entry.getValue();
            Map<Long, Set<Long>> orgNullStockTypeMats = new HashMap<>(16);
            boolean isErr = false;
            for (DynamicObject info : set) {
                Object costAccountId = info.get("costaccount_id");
                Object calOrgId = info.get("calorg_id");
                DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");
                for (DynamicObject entryInfo : coll) {
                    // A null or zero calrange fails the whole document with error type 3 naming
                    // that record's cost account; the first such entry ends the checks for the
                    // document.
                    if (entryInfo.get("calrange") == null || Long.parseLong(entryInfo.get("calrange").toString()) == 0) {
                        DynamicObject costAccountInfo = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount", "id,number,name");
                        String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”没有找到可用的核算范围。", "SyncBizBill4AuditServiceProcess_28", "fi-cal-business", new Object[0]), costAccountInfo.getString("number") + "（" + costAccountInfo.getString("name") + "）");
                        errMap.put(billId, new SynBillErrInfo("3", msg));
                        isErr = true;
                        break;
                    }

                    // With the check on, materials without a stock type are grouped by accounting
                    // org; once an org holds more than five, the entry loop of that record stops,
                    // since the message lists at most five.
                    if (isValStockType && (entryInfo.get("stocktype_id") == null || (Long) entryInfo.get("stocktype_id") == 0L)) {
                        Set<Long> mats = orgNullStockTypeMats.get((Long) calOrgId);
                        if (mats == null) {
                            mats = new HashSet<>(16);
                        }
                        mats.add((Long) entryInfo.get("material_id"));
                        orgNullStockTypeMats.put((Long) calOrgId, mats);
                        if (mats.size() > 5) {
                            break;
                        }
                    }
                }
                if (isErr) {
                    break;
                }
            }
            if (isErr) {
                it.remove();
            }
            // The stock-type message is added only when the document has no error yet, and it
            // removes the document from the result.
            if (errMap.get(billId) == null && !orgNullStockTypeMats.isEmpty()) {
                String errMsg = getNullStockTypeErrMsg(orgNullStockTypeMats, orgIdNumNameMap, matIdMatNumMap);
                if (!StringUtils.isEmpty(errMsg)) {
                    errMap.put(billId, new SynBillErrInfo("3", errMsg));
                    it.remove();
                }
            }
        }

        if (costRecordMap.isEmpty()) {
            return costRecordMap;
        }
        logger.info("CreateCostRecordProcess-结束处理核算成本记录分录的计价方法与核算范围：" + (currtime - System.currentTimeMillis()));
        currtime = System.currentTimeMillis();
        // The flat array is rebuilt from the remaining documents, so pricing and saving see only
        // records that passed the checks.
        costRecordAllSet.clear();
        for (Map.Entry<Long, Set<DynamicObject>> entry : costRecordMap.entrySet()) {
            for (DynamicObject info : entry.getValue()) {
                costRecordAllSet.add(info);
            }
        }
        infos = costRecordAllSet.toArray(new DynamicObject[costRecordAllSet.size()]);

        logger.info("CreateCostRecordProcess-不更新核算余额的业务类型id集合(产品委外)：" + (currtime - System.currentTimeMillis()));
        currtime = System.currentTimeMillis();

        if (infos.length < 1) {
            return costRecordMap;
        }
        // 构建核算要素,
        CostElementHelper.addCostRecElements(infos);

        // 单位实际成本不为0的分录，成本价来源改为单据指定
        updateBeforeCostPriceSource(infos, type);
        // The handler gets the records after their price sources were adjusted, and both setters
        // run before handle() is called.
        CostRecordCostHandle costHandle = new CostRecordCostHandle(infos, type);
        costHandle.setBizBillEntityName(this.bizbillentityname);
        costHandle.setBizBillEntryKey(this.bizbillentrykey);

        // 同步价格
        costHandle.setSyncPrice(Boolean.TRUE);
        // handle() returns the array that is saved. Errors it reports are merged into errMap only
        // afterwards, so those documents' records are still saved and left to the finally block in
        // doProcessor.
        infos = costHandle.handle();

        Map<Long, SynBillErrInfo> noCostTypeErrMap = costHandle.getNoCostTypeErrMap();
        errMap.putAll(noCostTypeErrMap);

        // Puts the ifromsubmit flag into the shared process context.
        calProcessContext.putCustomerParams("ifromsubmit", "true");
        errMap.putAll(costHandle.getErrMap());

        SaveServiceHelper.save(infos);
        logger.info("CreateCostRecordProcess-插入成本结转明细表：" + (currtime - System.currentTimeMillis()));
        currtime = System.currentTimeMillis();

        logger.info("CreateCostRecordProcess-构造账簿是否分项结转：" + (currtime - System.currentTimeMillis()));
        currtime = System.currentTimeMillis();
        logger.info("CreateCostRecordProcess-设置子要素：" + (currtime - System.currentTimeMillis()));
        logger.info("CreateCostRecordProcess-保存核算记录：" + (currtime - System.currentTimeMillis()));
        currtime = System.currentTimeMillis();
        // 给核算记录赋值序列类型
        QueueTypeHelper.assignQueueType4CostRecord(infos);
        logger.info("CreateCostRecordProcess-赋值成本记录序列类型：" + (currtime - System.currentTimeMillis()));
        logger.info("CreateCostRecordProcess-结束创建核算成本记录：" + (beginTime - System.currentTimeMillis()));
        return costRecordMap;
    }

    /**
     * 不从费用计算更新、且单位实际成本不为0的分录，成本价来源更新为单据指定
     */
    private void updateBeforeCostPriceSource(DynamicObject[] infos, String type) {
        // Entries whose price source CostPriceSourceTypeHelper reports as updated from expense
        // calculation for this type are skipped. Any other entry with a non-null, non-zero
        // unitactualcost becomes document-specified; e.g. 12.50 switches it, while 0 or null
        // leaves it unchanged.
        for (DynamicObject costRecord : infos) {
            DynamicObjectCollection entrys = costRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                String costpricesource = entry.getString("costpricesource");
                boolean isUpdateFromExpCalcute = CostPriceSourceTypeHelper.isUpdateFromExpCalcute(type, costpricesource);
                if (isUpdateFromExpCalcute) {
                    continue;
                }
                BigDecimal unitactualcost = entry.getBigDecimal("unitactualcost");
                if (unitactualcost != null && unitactualcost.compareTo(BigDecimal.ZERO) != 0) {
                    entry.set("costpricesource", CostPriceSourceTypeEnum.getCostPriceSourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
                    entry.set("designatedcost", CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated());
                }
            }
        }
    }

    // 缓存参与核算存货的库存事务和库存类型
    private void cacheInvSchemeAndInvTypeInfos() {
        // Adds the ids of inventory schemes and inventory types flagged isforwardamount to the two
        // instance sets; the sets are only ever added to.
        QFilter invSchemeFilter = new QFilter("isforwardamount", "=", true);
        DynamicObjectCollection invSchemes = QueryServiceHelper.query("im_invscheme", "id", invSchemeFilter.toArray());
        for (DynamicObject dynamicObject : invSchemes) {
            isCalInvSchemeIds.add(dynamicObject.getLong("id"));
        }
        QFilter invTypeFilter = new QFilter("isforwardamount", "=", true);
        DynamicObjectCollection invTypes = QueryServiceHelper.query("bd_invtype", "id", invTypeFilter.toArray());
        for (DynamicObject dynamicObject : invTypes) {
            isCalInvTypeIds.add(dynamicObject.getLong("id"));
        }
    }

    /**
     * 构造核算单据
     */
    private Map<String, List<DynamicObject>> createCalBill(DynamicObject[] bizBills) {
        long currtime = System.currentTimeMillis();
        Map<String, List<DynamicObject>> costBillMap = new HashMap<>(128);
        // Without rules every document gets error type 5 and an empty map is returned, so nothing
        // is saved.
        if (rules == null || rules.isEmpty()) {
            String msg = ResManager.loadKDString("业务单据没有配置映射关系。", "SyncBizBill4AuditServiceProcess_1", "fi-cal-business", new Object[0]);
            for (DynamicObject info : bizBills) {
                errMap.put(info.getLong("id"), new SynBillErrInfo("5", msg));
            }
            return costBillMap;
        }

        Set<Long> bizbillids = new HashSet<>(bizBills.length);
        for (DynamicObject info : bizBills) {
            bizbillids.add(info.getLong("id"));
        }
        if (bizbillids.isEmpty()) {
            return costBillMap;
        }

        Map<CalBillInfo, Map<String, DynamicObject>> calBillMap = new HashMap<>(4);
        Map<Long, String> unValidIdMap = new HashMap<>(16);
        // The checker prefetches the documents by id; later each rule's selector and filter are
        // set on it before its messages are read.
        FilterInfoChecker checker = new FilterInfoChecker(this.bizbillentityname, bizbillids);
        // 预取信息
        checker.loadSyncBillsByID();
        if (bizbillids.isEmpty()) {
            return costBillMap;
        }
        Set<String> genCalEntityBizBillIdStrs = new HashSet<>(16);
        Set<Long> mulRuleBillIds = new HashSet<>(16);
        for (DynamicObject rule : rules) {
            //规则对应的核算单标识
            String calBillEntity = rule.getDynamicObject("calbill").getString("number");
            CalBillInfo calBillInfo = getCalBillInfo(calBillEntity);
            String queryEntity = calBillEntity;
            QFilter queryFilter = new QFilter("bizbillid", "in", bizbillids);
            // In group model, existing bills are looked up in cal_costrecord by calbilltype IN or
            // OUT under the non-group-account condition; otherwise they are looked up in the bill
            // entity itself.
            if (isBizGroupModel) {
                queryEntity = "cal_costrecord";
                if ("cal_incalbill".equals(calBillEntity)) {
                    queryFilter.and("calbilltype", "=", "IN");
                } else {
                    queryFilter.and("calbilltype", "=", "OUT");
                }
                new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(queryFilter);
            }
            DynamicObjectCollection coll = QueryServiceHelper.query(queryEntity, "id,bizbillid", queryFilter.toArray());
            Set<Long> existCalIdSet = new HashSet<>(16);
            for (DynamicObject info : coll) {
                existCalIdSet.add(info.getLong("bizbillid"));
            }

            // Documents that already have a bill of this type get error type 5 and are put in
            // cantDelSet so cleanup keeps their output. They also drop out of bizbillids for this
            // and later rules, and are resubmitted through addQueue with the retry flag.
            if (!existCalIdSet.isEmpty()) {
                List<DynamicObject> retryBizBillDycs = new ArrayList<>(16);
                for (DynamicObject bizBill : bizBills) {
                    if (existCalIdSet.contains(bizBill.getLong("id"))) {
                        String msg = String.format(ResManager.loadKDString("“%1$s”生成失败，核算单已经生成。", "SyncBizBill4AuditServiceProcess_29", "fi-cal-business", new Object[0]), calBillInfo.getType().getDisplayName());
                        errMap.put(bizBill.getLong("id"), new SynBillErrInfo("5", msg));
                        cantDelSet.add(bizBill.getLong("id"));
                        bizbillids.remove(bizBill.getLong("id"));
                        retryBizBillDycs.add(bizBill);
                    }
                }
                this.addQueue(retryBizBillDycs);
            }
            // When every document has been removed, an empty map is returned; bills built for
            // earlier rules in this call are not saved.
            if (bizbillids.isEmpty()) {
                return costBillMap;
            }

            String calBillEntryKey = calBillInfo.getEntrykey();
            FieldMappingResult mappingResult = getFieldMapping(rule, calBillEntity);
            String ownerkey = mappingResult.getOwnerField().getTotalkey();
            Field calorgField = mappingResult.getCalOrgField();
            StringBuilder bizEntryKey = new StringBuilder();

            // The entry id column comes from the owner field path with its last segment replaced
            // by id; e.g. billentry.owner gives billentry.id. A header owner field gives plain id,
            // which is replaced by the document entry key plus ".id".
            String[] entryOwners = ownerkey.split("\\.");
            entryOwners[entryOwners.length - 1] = "id";
            for (String name : entryOwners) {
                bizEntryKey.append(name).append('.');
            }
            String bizEntryKeyStr = bizEntryKey.toString().substring(0, bizEntryKey.length() - 1);
            // 货主字段在表头时，以业务单据分录id区分分录
            if ("id".equals(bizEntryKeyStr)) {
                bizEntryKeyStr = this.bizbillentrykey + ".id";
            }
            // The selector covers every mapped source field and always includes the entry id
            // column used to tell rows apart.
            String bizSelector = getBizBillSelector(mappingResult.getBizFieldSet());
            if (!bizSelector.contains(bizEntryKeyStr)) {
                bizSelector = bizSelector + "," + bizEntryKeyStr;
            }
            String filter = rule.getString("filter_tag");
            checker.setBizSelector(bizSelector);
            checker.setFilterStr(filter);

            // Check messages for the same document are joined across rules; they become errors
            // only if no rule builds a bill for that document.
            Map<Long, String> checkErrorInfo = checker.doCheckErrorInfo();
            for (Map.Entry<Long, String> e : checkErrorInfo.entrySet()) {
                long id = e.getKey();
                String msg = e.getValue();
                String errorMsg = unValidIdMap.get(id);
                if (errorMsg != null) {
                    errorMsg += msg;
                } else {
                    errorMsg = msg;
                }
                unValidIdMap.put(id, errorMsg);
            }

            Map<Long, DynamicObjectCollection> validEntryMaps = getValidEntrys(rule, bizbillids, bizSelector, bizEntryKeyStr);
            for (Map.Entry<Long, DynamicObjectCollection> entry : validEntryMaps.entrySet()) {
                long bizBillId = entry.getKey();
                DynamicObjectCollection bizBillColl = entry.getValue();
                if (bizBillColl.isEmpty()) {
                    continue;
                }

                // A document that produces the same bill entity under a second rule is recorded in
                // mulRuleBillIds, to be resolved by MulCalBillSyncRuleHelper before saving.
                boolean isAddBillIdSucess = genCalEntityBizBillIdStrs.add(calBillEntity + bizBillId);
                if (!isAddBillIdSucess) {
                    mulRuleBillIds.add(bizBillId);
                }
                // Names of calfield entries flagged as extend fields in this rule's field map.
                Set<String> exFieldSet = new HashSet<>();
                for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
                    boolean isExtendField = ruleEntry.getBoolean("isextendfield");
                    if (isExtendField) {
                        String calFieldName = ruleEntry.getString("calfield");
                        exFieldSet.add(calFieldName);
                    }
                }
                //bizBillId可以标识多个核算单
                Map<String, DynamicObject> bizbillidOwnerMapCalBill = calBillMap.get(calBillInfo);
                if (bizbillidOwnerMapCalBill == null) {
                    bizbillidOwnerMapCalBill = new HashMap<>(16);
                    calBillMap.put(calBillInfo, bizbillidOwnerMapCalBill);
                }

                Map<Field, Field> headMapping = mappingResult.getHeadmap();
                Map<Field, Field> entryMapping = mappingResult.getEntrymap();

                int billCollSize = bizBillColl.size();

                // 按照当前这一组核算下需要创建的单据数量预取单据id
                IDGenerator inIdGenerator = new IDGenerator("t_cal_incalbill", billCollSize);
                IDGenerator outIdGenerator = new IDGenerator("t_cal_outcalbill", billCollSize);

                // 遍历符合单据分录
                for (DynamicObject billentry : bizBillColl) {
                    Long ownerid = billentry.getLong(ownerkey);
                    boolean isPurRecBill = "im_purreceivebill".equals(bizbillentityname);
                    // For im_purreceivebill, a non-zero value in the field mapped to companyorg
                    // replaces the owner, so the bill is keyed by that org.
                    if (isPurRecBill && calorgField != null && StringUtils.isNotEmpty(calorgField.getTotalkey()) && billentry.getLong(calorgField.getTotalkey()) != 0) {
                        ownerid = billentry.getLong(calorgField.getTotalkey());
                    }
                    // 核算单键：业务单据id,货主id
                    String bizBillId2OwneridKey = bizBillId + "," + ownerid;
                    // Entries sharing document and owner land in one bill; e.g. three entries with
                    // owners 200, 200 and 300 give bills keyed "1001,200" and "1001,300".
                    DynamicObject calBill = bizbillidOwnerMapCalBill.get(bizBillId2OwneridKey);
                    // 没有核算单创建新的
                    if (calBill == null) {
                        long id = 0L;
                        calBill = BusinessDataServiceHelper.newDynamicObject(calBillEntity);
                        if ("cal_outcalbill".equals(calBillEntity)) {
                            id = outIdGenerator.getId();
                        } else {
                            id = inIdGenerator.getId();
                        }
                        calBill.set("id", id);
                        // 单据头字段映射
                        for (Map.Entry<Field, Field> mapEntry : headMapping.entrySet()) {
                            calBill.set(mapEntry.getKey().getProperty(), billentry.get(mapEntry.getValue().getTotalkey()));
                        }
                        // 单据头字段映射
                        for (Map.Entry<Field, Field> mapEntry : headMapping.entrySet()) {
                            calBill.set(mapEntry.getKey().getProperty(), billentry.get(mapEntry.getValue().getTotalkey()));
                        }
                        // 来源单据，业务对象
                        calBill.set("bizbillid", billentry.get("id"));
                        calBill.set("bizentityobject", this.bizEntityObject);
                        calBill.set("billstatus", "B");
                        bizbillidOwnerMapCalBill.put(bizBillId2OwneridKey, calBill);
                    }
                    //构造核算单分录
                    DynamicObjectCollection entryCol = calBill.getDynamicObjectCollection(calBillEntryKey);
                    DynamicObject costBillEntry = entryCol.addNew();
                    // seq is read after addNew, so entries are numbered from 1.
                    costBillEntry.set("seq", entryCol.size());
                    for (Map.Entry<Field, Field> entryMap : entryMapping.entrySet()) {
                        costBillEntry.set(entryMap.getKey().getProperty(), billentry.get(entryMap.getValue().getTotalkey()));
                    }
                    //分录上业务单据id
                    if (StringUtils.isEmpty(bizEntryKeyStr)) {
                        costBillEntry.set("bizbillentryid", billentry.get(this.bizbillentrykey + ".id"));
                    } else {
                        costBillEntry.set("bizbillentryid", billentry.get(bizEntryKeyStr));
                    }
                    // Every entry of the same bill stores the same set, so the last write for a
                    // bill id keeps that rule's extend fields.
                    exFieldMap.put(calBill.getLong("id"), exFieldSet);
                }

            }
        }
        logger.info("CreateCostRecordProcess-开始保存核算单：" + System.currentTimeMillis());
        for (Map.Entry<CalBillInfo, Map<String, DynamicObject>> mapEntry : calBillMap.entrySet()) {
            CalBillInfo calInfo = mapEntry.getKey();
            Map<String, DynamicObject> map = mapEntry.getValue();

            // 移除多条规则生成的核算单
            Map<Long, SynBillErrInfo> billIdErrMap = new MulCalBillSyncRuleHelper().removeMulRuleCalBill(mulRuleBillIds, map);
            for (Long mulRuleBillId : billIdErrMap.keySet()) {
                unValidIdMap.remove(mulRuleBillId);
            }
            errMap.putAll(billIdErrMap);

            for (Map.Entry<String, DynamicObject> mapEntry1 : map.entrySet()) {
                String key = mapEntry1.getKey();
                long billId = Long.parseLong(key.split(",")[0]);
                // 业务单据必须有核算规则映射核算单成功，才可以去除错误信息
                unValidIdMap.remove(billId);
                List<DynamicObject> billList = costBillMap.get(key);
                if (billList == null) {
                    billList = new ArrayList<>(16);
                    costBillMap.put(key, billList);
                }
                billList.add(mapEntry1.getValue());
            }
            // Values are read after the multi-rule removal, so only the remaining bills are saved.
            Collection<DynamicObject> billcol = calBillMap.get(calInfo).values();
            DynamicObject[] billarr = billcol.toArray(new DynamicObject[0]);

            // 开启核算账簿模式需要写入核算单key表
            if (isBizGroupModel) {
                // In group model only the cal_calbill_pk key rows built from these bills are
                // saved.
                billarr = this.getCalBillPKArr(billarr, calInfo);
            }
            if (billarr.length > 0) {
                try {
                    SaveServiceHelper.save(billarr);
                } catch (Exception e) {
                    // 捕获单据重复提交报错 防止单据重复提交导致该业务单据下核算单重复写入错误
                    String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
                    logger.info("kd.fi.cal.business.process.impl.CreateCostRecordProcess-保存核算单异常" + exceptionStackTraceMessage);
                    // A unique-key violation in the stack trace text is turned into the "already
                    // generated" business exception; any other failure is rethrown unchanged. Both
                    // reach doProcessor, whose finally block still runs.
                    if (exceptionStackTraceMessage.contains("SQLIntegrityConstraintViolationException")
                            || exceptionStackTraceMessage.contains("duplicate key")) {
                        String msg = String.format(ResManager.loadKDString("“%1$s”生成失败，核算单已经生成。", "SyncBizBill4AuditServiceProcess_29", "fi-cal-business", new Object[0]), calInfo.getType().getDisplayName());
                        throw new KDBizException(msg);
                    }
                    throw e;
                }
            }
            logger.info("CreateCostRecordProcess-结束保存核算单：" + System.currentTimeMillis());
        }
        // Documents whose check messages were not cleared by a built bill get them as error type
        // 5.
        if (!unValidIdMap.isEmpty()) {
            for (Map.Entry<Long, String> entry : unValidIdMap.entrySet()) {
                errMap.put(entry.getKey(), new SynBillErrInfo("5", entry.getValue()));
                bizbillids.remove(entry.getKey());
            }
        }
        logger.info("CreateCostRecordProcess-结束创建核算单createCalBill：" + (currtime - System.currentTimeMillis()));
        return costBillMap;
    }

    // 生成业务核算单，补充核算单主键表数据
    private DynamicObject[] getCalBillPKArr(DynamicObject[] billarr, CalBillInfo calInfo) {
        // A cal_outcalbill gets type OUT; every other bill type is IN.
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
            // One cal_calbill_pk row per bill entry; its new id is also written back as the entry
            // id so the two share a key.
            for (DynamicObject entryRow : entry) {
                Long bizbillentryid = entryRow.getLong("bizbillentryid");
                Long calentryid = idGenerator.getId();
                // 反写核算单分录主键id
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
     * Order matters: the entity name must be set before the rules are loaded by it, and the rules
     * before getEntryKey, which reads them.
     */
    protected void init(DynamicObject bizBill) {
        Long currtime = System.currentTimeMillis();
        logger.info("CreateCostRecordProcess-进入插件-" + bizBill.getString("billno") + ":" + System.currentTimeMillis());
        this.bizbillentityname = bizBill.getDataEntityType().getName();
        this.bizbillentitytype = EntityMetadataCache.getDataEntityType(this.bizbillentityname);
        this.rules = this.getCalBillRules();
        this.bizbillentrykey = getEntryKey(this.bizbillentityname);
        this.calbilltypemap = new HashMap<>();
        this.bizEntityObject = BusinessDataServiceHelper.loadSingleFromCache(
                "bos_entityobject", "id,number,name", new QFilter("number", "=", this.bizbillentityname).toArray());
        logger.info("CreateCostRecordProcess-结束初始化方法init：" + (currtime - System.currentTimeMillis()));
    }

    /**
     * Returns the cached CalBillInfo for the entity number, creating it on first use.
     */
    private CalBillInfo getCalBillInfo(String calBillNo) {
        CalBillInfo info = calbilltypemap.get(calBillNo);
        if (info == null) {
            info = new CalBillInfo(calBillNo);
            calbilltypemap.put(calBillNo, info);
        }
        return info;
    }

    /**
     * Joins the field paths, adds the entry id column if absent, and prefixes the header id except
     * for im_initbill. E.g. fields a,b with entry key billentry give id,billentry.id,a,b.
     */
    private String getBizBillSelector(Collection<Field> bizFields) {
        StringBuilder bizSelectorsSb = new StringBuilder();
        for (Field bizField : bizFields) {
            bizSelectorsSb.append(bizField.getTotalkey()).append(',');
        }
        bizSelectorsSb.setLength(bizSelectorsSb.length() - 1);
        String fields = bizSelectorsSb.toString();
        if (!fields.contains(this.bizbillentrykey + ".id")) {
            fields = this.bizbillentrykey + ".id," + fields;
        }
        if (!"im_initbill".equals(this.bizbillentityname)) {
            fields = "id," + fields;
        }
        return fields;
    }

    /**
     * Only the first segment of a source field path is looked up on the document entity. Mappings
     * with an unknown field or a field on a linked entry are skipped.
     */
    private FieldMappingResult getFieldMapping(DynamicObject rule, String calBillNumber) {
        FieldMappingResult result = new FieldMappingResult();
        for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
            String bizFieldName = ruleEntry.getString("sourcefield");
            if (StringUtils.isEmpty(bizFieldName)) {
                continue;
            }
            String calFieldName = ruleEntry.getString("calfield");
            CalBillInfo calBillInfo = getCalBillInfo(calBillNumber);
            IDataEntityProperty calEntity = calBillInfo.getType().findProperty(calFieldName);
            IDataEntityProperty bizEntity = this.bizbillentitytype.findProperty(bizFieldName.split("\\.")[0]);
            if (calEntity == null || bizEntity == null) {
                continue;
            }
            IDataEntityType parentyCalEntity = calEntity.getParent();
            IDataEntityType parentBizEntity = bizEntity.getParent();
            // 映射关系字段所属实体为联动分录直接跳过
            if (parentyCalEntity instanceof LinkEntryType || parentBizEntity instanceof LinkEntryType) {
                continue;
            }
            Field calField;
            Field bizField = null;
            // A bill field is an entry field when its parent is an EntryType; a source field on a
            // sub-entry gets the path entryKey.subEntryName.
            if (parentyCalEntity instanceof EntryType) {
                calField = new Field(calFieldName, true, calBillInfo.getEntrykey(), calEntity);
            } else {
                calField = new Field(calFieldName, false, null, calEntity);
            }
            if (parentBizEntity instanceof SubEntryType) {
                bizField = new Field(bizFieldName, true, this.bizbillentrykey + "." + parentBizEntity.getName(), bizEntity);
            } else if (parentBizEntity instanceof EntryType) {
                bizField = new Field(bizFieldName, true, this.bizbillentrykey, bizEntity);
            } else {
                bizField = new Field(bizFieldName, false, null, bizEntity);
            }
            // The field mapped to the bill entry's owner becomes the owner field, and the one
            // mapped to companyorg becomes the accounting org field; a rule without an owner
            // mapping throws.
            if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".owner")) {
                result.setOwnerField(bizField);
            }
            if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".companyorg")) {
                result.setCalOrgField(bizField);
            }
            result.addMapping(calField, bizField);
        }
        if (!result.hasOwnerField()) {
            String msg = String.format(ResManager.loadKDString("%1$s映射规则没有配置货主字段。", "SyncBizBill4AuditServiceProcess_5", "fi-cal-business", new Object[0]), calBillNumber);
            throw new KDBizException(msg);
        }
        return result;
    }

    /**
     * The query returns one row per entry, or per sub-entry row, of documents that match the rule
     * filter. Rows are grouped by document id, and a row whose bizEntryKey value was already seen
     * is dropped, so sub-entry rows of one entry collapse into one.
     */
    protected Map<Long, DynamicObjectCollection> getValidEntrys(DynamicObject rule, Object bizBillID, String selectors, String bizEntryKey) {
        logger.info("CreateCostRecordProcess-开始过滤符合条件的分录：" + System.currentTimeMillis());
        String filter = rule.getString("filter_tag");
        QFilter[] qs = null;
        if (StringUtils.isNotEmpty(filter)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(this.bizbillentitytype, filterCondition);
            filterBuilder.buildFilter();
            QFilter qf = new QFilter("id", "in", bizBillID);
            qs = qf.and(filterBuilder.getQFilter()).toArray();
        } else {
            qs = new QFilter[]{new QFilter("id", "in", bizBillID)};
        }
        DynamicObjectCollection bizBillColl = QueryServiceHelper.query(bizbillentityname, selectors, qs);
        Map<Long, DynamicObjectCollection> map = new HashMap<>();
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
            } else {
                coll = new DynamicObjectCollection();
                coll.add(info);
                map.put(id, coll);
                hasEntryIds.add(info.getLong(bizEntryKey));
            }
        }
        logger.info("CreateCostRecordProcess-结束过滤符合条件的分录：" + System.currentTimeMillis());
        return map;
    }

    /**
     * Relies on rules having been loaded first.
     */
    private String getEntryKey(String entityname) {
        return SynBizBillHelper.getFirstEntryKeyByMatField(entityname, rules);
    }

    /**
     * Loads enabled rules whose source bill number equals the document entity; null elements are
     * skipped.
     */
    private Collection<DynamicObject> getCalBillRules() {
        QFilter filter = new QFilter("sourcebill.number", "=", this.bizbillentityname);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] billRules = BusinessDataServiceHelper.load("cal_calbillrule", CALRULEFIELDS, filter.toArray());
        Set<DynamicObject> billRuleSet = new HashSet<>(billRules.length);
        for (DynamicObject rull : billRules) {
            if (rull != null) {
                billRuleSet.add(rull);
            }
        }
        return billRuleSet;
    }

    /**
     * Results are cached per owner for the life of this instance. The query ORs one (calsystem,
     * calorg) pair per accounting system of the owner, starting from the always-false "1 <> 1" so
     * that an owner with no systems matches nothing. Status C, enable 1 and the non-group-account
     * condition are then added.
     */
    private DynamicObjectCollection getAllCostAccount(long ownerId) {
        DynamicObjectCollection accountcoll = costAccountMap.get(ownerId);
        if (accountcoll == null) {
            DynamicObjectCollection coll = AccountingSysHelper.getAccountingSysCollsByOwner(ownerId, null);
            QFilter q = QFilter.of("1 <> 1");
            for (DynamicObject info : coll) {
                long calSystemId = info.getLong("id");
                long calOrgId = info.getLong("calorgid");
                QFilter q1 = new QFilter("calsystem", "=", calSystemId);
                q1.and("calorg", "=", calOrgId);
                q.or(q1);
            }
            q.and("status", "=", "C");
            q.and("enable", "=", "1");
            new CalGroupAccountHelper().addNotGroupAcctFilterSelf(q);
            accountcoll = QueryServiceHelper.query("cal_bd_costaccount", COSTACCOUNTFIELDS, q.toArray());
            costAccountMap.put(ownerId, accountcoll);
        }
        return accountcoll;
    }

    /**
     * Gives a single bill's records calNo and otherwise calNo-seq; e.g. CB001 with seq 2 gives
     * CB001-2.
     */
    private static class CostRecordNoGenerator implements IBillNoGenerator {
        private String calNo;
        private boolean isSingle;
        private int seq;

        CostRecordNoGenerator(String calNo, boolean isSingle, int seq) {
            this.calNo = calNo;
            this.isSingle = isSingle;
            this.seq = seq;
        }

        @Override
        public String getNumber() {
            String number = null;
            if (isSingle) {
                number = calNo;
            } else {
                number = calNo + "-" + seq;
            }
            return number;
        }
    }

    /**
     * The single-document overload only delegates to the parent class.
     */
    @Override
    public void doProcessor(Map param, DynamicObject obj) {
        super.doProcessor(param, obj);
    }

    /**
     * 重新提交需要重试的业务单据
     */
    private void addQueue(List<DynamicObject> bizBills) {
        // Resubmits the documents through the fi/cal CalBizService with the submit action and
        // retry=1; nothing is sent for a null or empty list.
        if (bizBills == null || bizBills.isEmpty()) {
            return;
        }
        Map param = new HashMap(16);
        param.put("retry", "1");
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService", new Object[]{ActionEnum.SUBMIT.getValue(), param, bizBills.toArray(new DynamicObject[0])});
    }

    /**
     * At most five orgs, and five materials per org, appear in the message, with "..." added when
     * more exist. E.g. an org with seven materials lists the first five numbers in brackets
     * followed by "...".
     */
    private String getNullStockTypeErrMsg(Map<Long, Set<Long>> orgNullStockTypeMats,
                                          Map<Long, Object[]> orgIdNumNameMap,
                                          Map<Long, Object[]> matIdMatNumMap) {
        // 获取错误信息
        int i = 1;
        StringBuilder errorBuilder = new StringBuilder();
        for (Map.Entry<Long, Set<Long>> entry : orgNullStockTypeMats.entrySet()) {
            Long calOrgId = entry.getKey();
            if (i > 5) {
                break;
            }
            // Org numbers, names and material numbers come from the maps filled by
            // cacheNoStockTypeMatOrgInfo.
            String calOrgNum = (String) orgIdNumNameMap.get(calOrgId)[0];
            String calOrgName = (String) orgIdNumNameMap.get(calOrgId)[1];
            Set<Long> matIds = entry.getValue();
            int j = 1;

            StringBuilder matBuilder = new StringBuilder();
            for (Long matId : matIds) {
                if (j > 5) {
                    break;
                }
                matBuilder.append("【");
                matBuilder.append(matIdMatNumMap.get(matId)[0]);
                matBuilder.append("】");
                matBuilder.append(",");
                j++;
            }

            // The trailing comma after the last bracketed number is trimmed before "..." is
            // appended.
            String matStr = CommonUtils.trimComma(matBuilder.toString());
            if (matIds.size() > 5) {
                matStr = matStr + "...";
            }
            String msg = String.format(
                    ResManager.loadKDString("物料“%1$s”在核算组织“ %2$s（%3$s）”下未找到可用的存货类别，请先维护存货类别再重新执行", "SyncBizBill4AuditServiceProcess_33", "fi-cal-business", new Object[0]),
                    CommonUtils.trimComma(matStr), calOrgNum, calOrgName);
            errorBuilder.append(msg);
            errorBuilder.append(";");
            i++;
        }

        // Per-org messages are joined with ";" and the trailing separator is trimmed.
        String errorMsgStr = CommonUtils.trimBySign(errorBuilder.toString(), ";");
        if (orgNullStockTypeMats.size() > 5) {
            errorMsgStr = errorMsgStr + "...";
        }
        return errorMsgStr;
    }

    /**
     * Gathers the org and material ids of entries without a stock type across all remaining
     * records, then loads their numbers and org names in two queries, so the message builder does
     * not query once per document.
     */
    private void cacheNoStockTypeMatOrgInfo(Map<Long, Set<DynamicObject>> costRecordMap, boolean isValStockType, Map<Long, Object[]> orgIdNumNameMap, Map<Long, Object[]> matIdMatNumMap) {
        if (!isValStockType) {
            return;
        }
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> matIds = new HashSet<>(16);

        for (Set<DynamicObject> costRecDycs : costRecordMap.values()) {
            for (DynamicObject costRecDyc : costRecDycs) {
                Long calOrgId = costRecDyc.getLong("calorg_id");
                DynamicObjectCollection coll = costRecDyc.getDynamicObjectCollection("entry");
                for (DynamicObject entryInfo : coll) {
                    if (entryInfo.get("stocktype_id") == null || (Long) entryInfo.get("stocktype_id") == 0L) {
                        orgIds.add(calOrgId);
                        matIds.add((Long) entryInfo.get("material_id"));
                    }
                }
            }
        }

        try (DataSet matDs = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_material", "id,number", new QFilter("id", "in", matIds).toArray(), null);
             DataSet orgDs = QueryServiceHelper.queryDataSet(getClass().getName(), "bos_org", "id,number,name", new QFilter("id", "in", orgIds).toArray(), null)) {

            for (Row row : matDs) {
                matIdMatNumMap.put(row.getLong("id"), new Object[]{row.getString("number")});
            }

            for (Row row : orgDs) {
                orgIdNumNameMap.put(row.getLong("id"), new Object[]{row.getString("number"), row.getString("name")});
            }
        }
    }
}
