/*
 * Groups inbound and outbound cost-calculation bills (cal_incalbill, cal_outcalbill) with matching
 * bills, and later takes them out of those groups again. createRelations loads the bills and runs
 * matching twice: first by bill field, then by relation-bill field. Each pass walks the enabled
 * group settings in priority order and loads the still-ungrouped bills that pass a setting's
 * filter. It then either hands them to a plugin or joins source and target datasets on the
 * setting's field pairs, adding entries to group records held in the instance's holder.
 * getAndRemoveRelations strips given bills from stored group records, recomputes the completed
 * flag and deletes emptied records. compareKey, the filter keys, srcOnField and holder are
 * instance state that carries across calls, and the relation-bill pass switches the keys without
 * switching them back.
 */
package kd.fi.cal.business.calculate.billgroup;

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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.plugin.IBizPlugin;

/**
 * Each instance keeps its sorted settings, pending group records and the set of business bill ids
 * it has touched, so the results of one createRelations run stay on the instance that ran it.
 */
public class BillGroupRelationHelper {

    // 分组设置中源单据类型字段
    private String compareKey = "bill.id";

    // 获取健表gencondition的字段
    private String srcFilterStrKey = "billfilterstr_tag";

    // 获取健表gencondition的字段
    private String targetFilterStrKey = "rbillfilterstr_tag";

    /**
     * Name of the setting field that holds the target bill type; it stays "relationbill" for the
     * by-field pass and becomes "bill" once matchAndCreateRelation runs with isByRelationBill
     * true.
     */
    private String targetBillTye = "relationbill";

    /**
     * Collects group records and their entries across every setting and both matching passes;
     * getGroupBillRecord later reads all of them to decide what gets saved.
     */
    private BillGroupRecordHolder holder = new BillGroupRecordHolder();

    /**
     * Join key columns of the source side, rebuilt by each getFinalDataSet call;
     * createBillGroupInfo reads them per row to form the group value, so it must run after the
     * join for the same setting.
     */
    private List<String> srcOnField = new ArrayList<>();

    /**
     * Comma-joined names of every field of cal_incalbill, built once in the constructor and used
     * as the select list wherever whole inbound bills are loaded.
     */
    private String inCalBillFieldStr;

    /**
     * Same as the inbound list but for cal_outcalbill.
     */
    private String outCalBillFieldStr;

    // 按优先级排序的启用分组设置
    private DynamicObject[] settingInfos;

    /**
     * Read once per instance; it picks the record entity and the id field names below, and whether
     * saving happens here or in AccountGroupRecordHelper.
     */
    private Boolean isNewGroupModel = AcctGroupModelHelper.isNewGroupModel();

    /**
     * Entry field that stores the calculation bill id in a group record entry; the two group
     * models use different names.
     */
    private String calBillIdKey = isNewGroupModel ? "calbillid" : "billid";

    /**
     * Entry field that stores the calculation bill entry id; the holder's duplicate check keys on
     * the same name.
     */
    private String calEntryIdKey = isNewGroupModel ? "calentryid" : "billentryid";

    /**
     * Entity of the group records loaded, updated and deleted by this class.
     */
    private String groupRecKey = isNewGroupModel ? "cal_account_grouprecord" : "cal_groupbillrecord";

    /**
     * Only read by getAndRemoveRelations in the old model, where it is passed on to
     * refreshGroupRecordByBiz.
     */
    private boolean delete = false;

    // 处理过的业务单集合
    private Set<Long> createBizBillIds = new HashSet<>(16);

    // 是否过滤核算账簿
    private boolean filterGroupAcct = false;

    /**
     * Target field kind codes used by getFieldMatchValue to convert source values into the type
     * the target column compares against.
     */
    private static final int TARGET_OTHER = 0;

    private static final int TARGET_STRING = 1;

    private static final int TARGET_INT = 2;

    /**
     * Wraps a column in TOCHAR and aliases it back to its own name, so joins and later reads still
     * find the column under the original field name.
     */
    private static final String TO_CHAR_FMT = "TOCHAR(%s) as %s";

    /**
     * Builds both full-field select lists first, then loads enabled settings and sorts them so
     * lower priority numbers are tried first.
     */
    public BillGroupRelationHelper() {
        inCalBillFieldStr = getBillField("cal_incalbill");
        outCalBillFieldStr = getBillField("cal_outcalbill");
        // 按优先级排序
        Collection<DynamicObject> groupSettingDycs = BusinessDataServiceHelper.loadFromCache("cal_billgroupsetting",
            new QFilter("enable", "=", "1").toArray()).values();
        List<DynamicObject> groupSettingDycList = new ArrayList<>(groupSettingDycs);
        // Order matters: bills grouped by an earlier setting are removed from the pending sets, so
        // later settings never see them in the same pass.
        Collections.sort(groupSettingDycList, getPriorityComparator());
        settingInfos = groupSettingDycList.toArray(new DynamicObject[0]);
    }

    /**
     * 获取回填单据单据设置
     * 
     * @return
     */
    public static Set<Long> getIsReturnBillGroupBillSetting() {
        // Collects the ids of group settings whose isreturnbill flag is true; the dataset is
        // closed by try-with-resources even if reading fails.
        Set<Long> isReturnBillSettings = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostAccountGroupRecordHelper.class.getName(),
            "cal_billgroupsetting", "id", new QFilter("isreturnbill", "=", true).toArray(), null)) {
            for (Object obj : dataSet) {
                Row row = (Row)obj;
                isReturnBillSettings.add(row.getLong("id"));
            }
        }
        return isReturnBillSettings;
    }

    /**
     * 按matchSetting创建关联关系
     */
    public void createRelations(QFilter filter) {
        // Only id, ischargeoff and bizbillid are needed here; the full bills are loaded later per
        // setting with that setting's own filter added.
        DynamicObject[] inCalBills = BusinessDataServiceHelper.load("cal_incalbill", "id, ischargeoff,bizbillid", filter.toArray(), "bookdate, auditdate");
        DynamicObject[] outCalBills =
            BusinessDataServiceHelper.load("cal_outcalbill", "id, ischargeoff,bizbillid", filter.toArray(), "bookdate, auditdate");
        Set<Long> outCalBillIds = new HashSet<>(outCalBills.length);
        Set<Long> inCalBillIds = new HashSet<>(inCalBills.length);
        // One map for both bill types, keyed by calculation bill id, holding each bill's
        // charge-off flag.
        Map<Long, Boolean> calBillIdAndIschargeoffMap = new HashMap<>(outCalBills.length);

        for (DynamicObject inCalBill : inCalBills) {
            long id = inCalBill.getLong("id");
            boolean ischargeoff = inCalBill.getBoolean("ischargeoff");
            inCalBillIds.add(id);
            calBillIdAndIschargeoffMap.put(id, ischargeoff);
            // Business bill ids are recorded as soon as the bills are loaded, whether or not they
            // end up in a group.
            createBizBillIds.add(inCalBill.getLong("bizbillid"));
        }
        for (DynamicObject outCalBill : outCalBills) {
            long id = outCalBill.getLong("id");
            boolean ischargeoff = outCalBill.getBoolean("ischargeoff");
            outCalBillIds.add(id);
            calBillIdAndIschargeoffMap.put(id, ischargeoff);
            createBizBillIds.add(outCalBill.getLong("bizbillid"));
        }
        // With no bills matched by the filter there is nothing to group and no record is built or
        // saved.
        if (inCalBillIds.isEmpty() && outCalBillIds.isEmpty()) {
            return;
        }
        // 按单据字段匹配
        matchAndCreateRelation(outCalBillIds, inCalBillIds, false);
        // 按关联单据字段匹配
        matchAndCreateRelation(outCalBillIds, inCalBillIds, true);
        // Filled by getGroupBillRecord with the business bill ids of every group record that keeps
        // at least one target entry.
        Set<Long> allValidBizBillids = new HashSet<>();
        List<DynamicObject> groupBillRecords = getGroupBillRecord(allValidBizBillids, calBillIdAndIschargeoffMap);
        // In the old model getGroupBillRecord has already saved the records, so only the new model
        // saves them here, and only if some group kept a target entry.
        if (isNewGroupModel && !allValidBizBillids.isEmpty()) {
            new AccountGroupRecordHelper(allValidBizBillids, groupBillRecords).save();
        }
    }

    /**
     * Switches the setting keys to the relation-bill side when asked, and copies the id sets
     * because getMatchSettingInfo removes grouped ids from the sets it is given.
     */
    protected void matchAndCreateRelation(Set<Long> outCalBills, Set<Long> inCalBills, boolean isByRelationBill) {
        if (isByRelationBill) {
            compareKey = "relationbill.id";
            srcFilterStrKey = "rbillfilterstr_tag";
            targetFilterStrKey = "billfilterstr_tag";
            targetBillTye = "bill";
        }
        Set<Long> copyOutCalBills = new HashSet<>(outCalBills);
        Set<Long> copyInCalBills = new HashSet<>(inCalBills);
        getMatchSettingInfo(copyOutCalBills, copyInCalBills, isByRelationBill);
    }

    /**
     * Returns the grouped calculation bill ids keyed by entity name. A setting with a plugin lets
     * the plugin do the grouping; otherwise source and target rows are joined on the setting's
     * field pairs and turned into group entries. srcBillInfos must not be empty because its first
     * element gives the source type.
     */
    private Map<String, Set<Long>> dealBillGroupBySetting(boolean isByRelationBill, DynamicObject matchSettingInfo, DynamicObject[] srcBillInfos) {
        Map<String, Set<Long>> sucessCalBillIdsMap = new HashMap<>(16);
        // getMatchSettingInfo skips empty loads, so index 0 always exists on this path.
        String srcBillType = srcBillInfos[0].getDataEntityType().getName();
        // 插件处理方式
        DynamicObject bizplugin = matchSettingInfo.getDynamicObject("bizplugin");
        if (bizplugin != null) {
            String pluginClass = bizplugin.getString("plugin");
            IBizPlugin plugin = getProcessByName(pluginClass);
            Map<String, Object> tMap = new HashMap<>();
            tMap.put("isByRelationBill", isByRelationBill);
            tMap.put("matchSetting", matchSettingInfo);
            tMap.put("rbillfilterstr_tag", matchSettingInfo.getString("rbillfilterstr_tag"));
            plugin.doPlugin(tMap, srcBillInfos);
            // The plugin reports its result by putting "sucessCalBillIds" into tMap; if it does
            // not, the returned map stays empty and no ids are taken out of the pending sets.
            Map<String, Set<Long>> plugInSucessIdsMap = (Map<String, Set<Long>>)tMap.get("sucessCalBillIds");
            if (plugInSucessIdsMap != null) {
                sucessCalBillIdsMap.put("cal_incalbill", plugInSucessIdsMap.get("cal_incalbill"));
                sucessCalBillIdsMap.put("cal_outcalbill", plugInSucessIdsMap.get("cal_outcalbill"));
            }
        } else {
            // 获取到目标单据类型
            DynamicObject targetType = matchSettingInfo.getDynamicObject(targetBillTye);
            // Each setting entry pairs a bill field with a relation-bill field. propMap maps the
            // loaded (source) side to the other side, so in the relation-bill pass the pair is
            // reversed.
            DynamicObjectCollection entrys = matchSettingInfo.getDynamicObjectCollection("entryentity");
            int size = entrys.size();
            Map<String, String> propMap = new HashMap<>();
            for (int i = 0; i < size; i++) {
                DynamicObject entry = entrys.get(i);
                String billfield = entry.getString("billfield");
                String rbillfield = entry.getString("rbillfield");
                if (isByRelationBill) {
                    // In this pass the loaded bills come from the relation-bill side, so
                    // rbillfield becomes the source key and billfield the target key.
                    propMap.put(rbillfield, billfield);
                } else {
                    propMap.put(billfield, rbillfield);
                }
            }
            String targetBillType = targetType.getString("number");
            DataSet billDataSet = null, targetDataSet = null, finalDataSet = null;
            try {
                String weightField = matchSettingInfo.getString("tarweightfield");
                // Without a configured weight field the entry base quantity is used, which also
                // decides the aliases leftentry.baseqty and rightentry.baseqty.
                if (StringUtils.isEmpty(weightField)) {
                    weightField = "entry.baseqty";
                }
                // Source rows, then candidate target rows filtered by values from the source
                // bills, then the inner join of the two; createBillGroupInfo consumes the joined
                // rows.
                billDataSet = getSrcBillDataSet(srcBillType, propMap, weightField, matchSettingInfo, srcBillInfos, targetBillType);
                targetDataSet = getTargetBillInfo(matchSettingInfo, srcBillType, targetBillType, srcBillInfos, propMap, weightField);
                finalDataSet = getFinalDataSet(billDataSet, targetDataSet, propMap, srcBillType, targetBillType, weightField);
                Set<Long> notPluginSucessCalBillIds = createBillGroupInfo(matchSettingInfo, finalDataSet, isByRelationBill, weightField);
                // Only the source type's key is set, so only bills of that type leave the pending
                // set for this setting.
                sucessCalBillIdsMap.put(srcBillType, notPluginSucessCalBillIds);
            } finally {
                // 关闭数据集
                if (billDataSet != null) {
                    billDataSet.close();
                }
                if (targetDataSet != null) {
                    targetDataSet.close();
                }
                if (finalDataSet != null) {
                    finalDataSet.close();
                }
            }
        }
        return sucessCalBillIdsMap;
    }

    /**
     * Walks settings in priority order and stops early once no inbound or outbound bill is left
     * pending. For each setting it loads the pending bills of the setting's type that also pass
     * the setting's stored filter, groups them, and removes the grouped ids so lower-priority
     * settings skip them.
     */
    protected void getMatchSettingInfo(Set<Long> outCalBills, Set<Long> inCalBills, boolean isByRelationBill) {
        for (DynamicObject settingInfo : settingInfos) {
            if (outCalBills.isEmpty() && inCalBills.isEmpty()) {
                break;
            }
            // compareKey selects "bill.id" or "relationbill.id" depending on the pass, giving the
            // entity number of the bills to load.
            String billType = settingInfo.getString(compareKey);
            // 获取出、入的过滤条件
            String billFilter = settingInfo.getString(srcFilterStrKey);
            // The stored filter is a JSON FilterCondition; FilterBuilder turns it into QFilters
            // against that entity's metadata.
            FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(billFilter, FilterCondition.class);
            // 获取到出库实际类型
            MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(billType);
            // 构建了基础单据的数据实体，需要通过过滤条件来先筛选出符合条件的单据
            FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
            filterBuilder.buildFilter();
            List<QFilter> billFilterlist = filterBuilder.getQFilters();
            DynamicObject[] billCol = null;
            // A setting type of cal_incalbill draws from the inbound set; every other type draws
            // from the outbound set.
            if ("cal_incalbill".equals(billType)) {
                QFilter qf = new QFilter("id", "in", inCalBills);
                billFilterlist.add(qf);
                billCol = BusinessDataServiceHelper.load(billType, inCalBillFieldStr, billFilterlist.toArray(new QFilter[0]));
            } else {
                // 获取符合以上过滤条件的出库记录
                QFilter qf = new QFilter("id", "in", outCalBills);
                billFilterlist.add(qf);
                billCol = BusinessDataServiceHelper.load(billType, outCalBillFieldStr, billFilterlist.toArray(new QFilter[0]));
            }
            // No bill of this type passes the setting's filter, so the setting is skipped without
            // touching the pending sets.
            if (billCol == null || billCol.length == 0) {
                continue;
            }
            // 最终的结果需从待处理的入库和出库id集合中移除处理过的id
            Map<String, Set<Long>> sucessCalBillIdsMap = dealBillGroupBySetting(isByRelationBill, settingInfo, billCol);
            // Either id set may be missing, for example when a plugin reports only one type or
            // nothing at all.
            Set<Long> inCalBillIDs = sucessCalBillIdsMap.get("cal_incalbill");
            if (inCalBillIDs != null) {
                inCalBills.removeAll(inCalBillIDs);
            }
            Set<Long> outCalBillIDs = sucessCalBillIdsMap.get("cal_outcalbill");
            if (outCalBillIDs != null) {
                outCalBills.removeAll(outCalBillIDs);
            }
        }
    }

    /**
     * Removes the groups of all bills matched by the filter and then groups them again. Both steps
     * use the same srcbillid/destbillid filter on the calculation bills, and removal runs without
     * updating cost-domain groups.
     */
    public void rebuildRelations(QFilter filter) {
        DynamicObject[] inCalBills = BusinessDataServiceHelper.load("cal_incalbill", inCalBillFieldStr, filter.toArray());
        DynamicObject[] outCalBills = BusinessDataServiceHelper.load("cal_outcalbill", outCalBillFieldStr, filter.toArray());
        Set<Object> idSet = new HashSet<>(inCalBills.length + outCalBills.length);
        for (DynamicObject inCalBill : inCalBills) {
            idSet.add(inCalBill.getPkValue());
        }
        for (DynamicObject outCalBill : outCalBills) {
            idSet.add(outCalBill.getPkValue());
        }
        QFilter deleteFilter = new QFilter("srcbillid", "in", idSet);
        deleteFilter.or(new QFilter("destbillid", "in", idSet));
        getAndRemoveRelations(deleteFilter, false);

        // Runs after removal so that freshly built groups do not pick up entries from the records
        // being torn down.
        createRelations(deleteFilter);
    }

    /**
     * 反核算或者修改出入库单时需要删除相关单据组
     * 
     * @param filter
     */
    public void getAndRemoveRelations(QFilter filter, boolean updateCostDomainGroup) {
        // Loads the inbound and outbound bills matching the filter and passes their primary keys
        // to the id-based overload.
        DynamicObject[] inCalBills = BusinessDataServiceHelper.load("cal_incalbill", inCalBillFieldStr, filter.toArray());
        DynamicObject[] outCalBills = BusinessDataServiceHelper.load("cal_outcalbill", outCalBillFieldStr, filter.toArray());
        Set<Object> idSet = new HashSet<>(inCalBills.length + outCalBills.length);
        for (DynamicObject inCalBill : inCalBills) {
            idSet.add(inCalBill.getPkValue());
        }
        for (DynamicObject outCalBill : outCalBills) {
            idSet.add(outCalBill.getPkValue());
        }
        getAndRemoveRelations(idSet, updateCostDomainGroup);
    }

    /**
     * 反核算或者修改出入库单时需要删除相关单据组
     * 
     * @param calBillIds
     */
    public void getAndRemoveRelations(Set<Object> calBillIds, boolean updateCostDomainGroup) {
        // In the new model each group record also points to a business group record, so that id is
        // loaded as well and later used for deletion.
        String bizGroupRecordIdKey = "";
        if (isNewGroupModel) {
            // 业务组ID
            bizGroupRecordIdKey = "bizgrouprecordid,";
        }
        // Loads every group record that has at least one entry for one of the given calculation
        // bills.
        QFilter filter = new QFilter("entryentity." + calBillIdKey, "in", calBillIds);
        if (isNewGroupModel && this.filterGroupAcct) {
            new CalGroupAccountHelper().addNotGroupAcctFilterByAcctField("entryentity.costaccount", filter);
        }
        Set<Long> deleteRecordIds = new HashSet<>();
        List<DynamicObject> updateRecords = new ArrayList<>();
        // Only the fields needed to recompute the completed flag are loaded; these partially
        // loaded records are what gets saved back.
        DynamicObject[] records = BusinessDataServiceHelper.load(groupRecKey, "id,iscompleted," + bizGroupRecordIdKey + "entryentity." + calBillIdKey
            + ",entryentity.islastentry,entryentity.bizbillid,entryentity.type,entryentity.owner,entryentity.material,entryentity.baseqty,entryentity.groupno,entryentity.ischargeoffed",
            filter.toArray());
        if (records == null || records.length == 0) {
            return;
        }
        // 已冲销的目标单据中属于调入单的业务单ID
        Set<Long> transinChargeoffedIds = getTransinChargeoffedIds(Arrays.asList(records));
        Set<Long> bizbillids = new HashSet<>(16);
        Set<Long> recordIds = new HashSet<>(16);
        Set<String> types = new HashSet<>(16);
        Set<Long> validCalBillIds = new HashSet<>(16);
        Set<Long> bizGroupRecordIds = new HashSet<>(16);
        // For each record, entries of the given bills are removed and the remaining entries decide
        // whether the record is deleted or re-saved with a new completed flag.
        for (DynamicObject record : records) {
            recordIds.add(record.getLong("id"));
            DynamicObjectCollection recordEntryCol = record.getDynamicObjectCollection("entryentity");
            Iterator<DynamicObject> it = recordEntryCol.iterator();
            boolean isLastEntry = false;
            // These sets are reused for every record, so they are emptied before each one.
            bizbillids.clear();
            types.clear();
            BigDecimal srcQty = BigDecimal.ZERO;
            BigDecimal destQty = BigDecimal.ZERO;
            // 目标单据是否产生了正负单据
            boolean destHasPos = false, destHasNeg = false;
            boolean hasChargeOff = false;
            Map<Long, Boolean> groupDest = new HashMap<>();
            while (it.hasNext()) {
                DynamicObject recordEntry = it.next();
                if (calBillIds.contains(recordEntry.get(calBillIdKey))) {
                    // 存储所有有效出入库单ID
                    validCalBillIds.add(recordEntry.getLong(calBillIdKey));
                    // The entry is removed from the record in place; the change persists when the
                    // record is saved or deleted below.
                    it.remove();
                } else {
                    BigDecimal baseqty = recordEntry.getBigDecimal("baseqty");
                    // 分组数量都小于0 或者都大于0, 是不完结状态,正负单据是相互抵销的
                    if ("1".equals(recordEntry.getString("type"))) {
                        // Remembers each group number that still has a target entry; the second
                        // loop drops source entries whose group number is not recorded here.
                        groupDest.put(recordEntry.getLong("groupNo"), Boolean.TRUE);
                        if (baseqty.signum() > 0) {
                            destHasPos = true;
                        } else if (baseqty.signum() < 0) {
                            destHasNeg = true;
                        }
                    }
                    isLastEntry = isLastEntry || recordEntry.getBoolean("islastentry");
                    Long bizbillid = recordEntry.getLong("bizbillid");
                    bizbillids.add(bizbillid);
                    String type = recordEntry.getString("type");
                    // 类型,0-源单据、1-目标单据
                    types.add(recordEntry.getString("type"));
                    boolean ischargeoffed = recordEntry.getBoolean("ischargeoffed");
                    // A charged-off target entry whose business bill is not a transfer-in bill is
                    // left out of the quantity totals, although it still counts toward the types
                    // and the business bills.
                    if (type.equals("1") && ischargeoffed) {
                        if (!transinChargeoffedIds.contains(bizbillid)) {
                            continue;
                        }
                        hasChargeOff = true;
                    }

                    if ("1".equals(type)) {
                        destQty = destQty.add(baseqty);
                    } else {
                        srcQty = srcQty.add(baseqty);
                    }
                }
            }
            // Second pass over the remaining entries: entries whose group number never had a
            // target entry are removed, which leaves out source entries with nothing to match.
            for (it = recordEntryCol.iterator(); it.hasNext();) {
                // 去掉没有目标单据的分组的源单
                DynamicObject recordEntry = it.next();
                Long groupNo = recordEntry.getLong("groupNo");
                if (groupDest.get(groupNo) == null) {
                    it.remove();
                }
            }
            // 如果没有分录 或者 全部是一种类型（例如：全是目标单据），则记录ID用于删除
            if (recordEntryCol.isEmpty() || types.size() == 1) {
                deleteRecordIds.add(record.getLong("id"));
            } else {
                // 结束条件 ：1.最后一单 或者 2.目标单数量大于等于基础单 或者3.业务单为一单
                boolean iscompleted = isLastEntry || destQty.abs().compareTo(srcQty.abs()) >= 0 || bizbillids.size() == 1;
                // 目标单据有正有负时为未完成状态
                if (destHasNeg && destHasPos) {
                    iscompleted = false;
                }
                // 存在多个业务单且有冲销时为未完成状态
                if (bizbillids.size() > 1 && hasChargeOff) {
                    iscompleted = false;
                }
                // 重新设置状态
                record.set("iscompleted", iscompleted);
                updateRecords.add(record);
            }
            // Collected for every record of this run, including records that are about to be
            // deleted.
            if (isNewGroupModel) {
                bizGroupRecordIds.add(record.getLong("bizgrouprecordid"));
            }
        }

        // Only in the new model and only when asked does removal reach the cost-domain groups and
        // the business group records.
        if (isNewGroupModel && updateCostDomainGroup) {
            // 1. 更新成本域分组-入库单/出库单ID/删除
            CostDomainGroupHelper costDomainGroupHelper = new CostDomainGroupHelper();
            costDomainGroupHelper.setFilterGroupAcct(filterGroupAcct);
            costDomainGroupHelper.deleteAndUpdateCostDomainGroup(validCalBillIds);
            // 2.删除单据组
            if (!bizGroupRecordIds.isEmpty()) {
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cal_billgrouprecord"),
                    bizGroupRecordIds.toArray(new Object[bizGroupRecordIds.size()]));
            }
        }

        // Records that still have entries of both types are saved with the completed flag
        // recomputed above.
        if (updateRecords.size() > 0) {
            // 不删除单据组，更新完结状态
            SaveServiceHelper.save(updateRecords.toArray(new DynamicObject[updateRecords.size()]));
        }
        // In the old model the account trial-calculation groups are refreshed from the touched
        // record ids, the ones being deleted and the delete flag.
        if (!isNewGroupModel) {
            CostAccountGroupRecordHelper oldAccountGroupRecordHelper = new CostAccountGroupRecordHelper();
            oldAccountGroupRecordHelper.setFilterGroupAcct(filterGroupAcct);
            // 3.2 更新 账户试核算分组
            oldAccountGroupRecordHelper.refreshGroupRecordByBiz(isDelete(), recordIds, deleteRecordIds);
        }
        // 删除空单据组
        if (deleteRecordIds.size() > 0) {
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(records[0].getDataEntityType().getName()),
                deleteRecordIds.toArray(new Object[deleteRecordIds.size()]));
        }
    }

    /**
     * Creates a plugin by reflection, which needs a class with an accessible no-argument
     * constructor implementing IBizPlugin. Any of the three checked reflection failures becomes a
     * KDBizException carrying only the original message.
     */
    public static IBizPlugin getProcessByName(String className) {
        IBizPlugin process;
        try {
            @SuppressWarnings("unchecked")
            Class<IBizPlugin> clz = (Class<IBizPlugin>)Class.forName(className);
            process = clz.newInstance();
        } catch (ClassNotFoundException e) {
            throw new KDBizException(e.getMessage());
        } catch (InstantiationException e) {
            throw new KDBizException(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.getMessage());
        }
        return process;
    }

    /**
     * Joins every field key of the entity with commas, then trims the trailing comma.
     */
    private String getBillField(String entityNumber) {
        StringBuilder fields = new StringBuilder();
        MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Set<String> selectorsSet = calEntityType.getAllFields().keySet();
        for (String fieldName : selectorsSet) {
            fields.append(fieldName).append(',');
        }
        fields.setLength(fields.length() - 1);
        return fields.toString();
    }

    /**
     * Queries the source rows: id, each source key field (prefixed with its entry when it sits on
     * an entry), the entry id, and fixed columns aliased with a "left" prefix. With weightField
     * "entry.baseqty" the weight column is selected as "entry.baseqty as leftentry.baseqty", and
     * getFinalDataSet and createBillGroupInfo read it under that alias.
     */
    private DataSet getSrcBillDataSet(String billType, Map<String, String> propMap, String weightField, DynamicObject matchSettingInfo, DynamicObject[] srcBillInfos,
        String targetBillType) {
        String entryNameStr = null;
        Set<String> fieldSet = new HashSet<>();
        fieldSet.add("id");
        Set<Map.Entry<String, String>> set = propMap.entrySet();
        MainEntityType srcDataEntityType = EntityMetadataCache.getDataEntityType(billType);
        MainEntityType tgtDataEntityType = EntityMetadataCache.getDataEntityType(targetBillType);
        for (Map.Entry<String, String> entry : set) {
            String srcBillField = entry.getKey();
            String entryName = getEntryEntityName(billType, srcBillField);
            boolean srcFieldIsLongType = srcDataEntityType.findProperty(srcBillField) instanceof BigIntProp;
            boolean tgtFildIsStrType = tgtDataEntityType.findProperty(entry.getValue()) instanceof TextProp;
            // A long source key compared with a text target key is selected as TOCHAR(field), so
            // both sides of the join are strings.
            boolean isToChar = srcFieldIsLongType && tgtFildIsStrType;
            if (entryName == null) {
                srcBillField = selectFieldToChar(srcBillField, isToChar);
                fieldSet.add(srcBillField);
            } else {
                entryNameStr = entryName;
                // Makes bare entry fields such as "material" into "entry.material", while
                // already-prefixed fields stay as they are.
                if (!srcBillField.startsWith(entryName + ".")) {
                    srcBillField = entryName + "." + srcBillField;
                }
                srcBillField = selectFieldToChar(srcBillField, isToChar);
                fieldSet.add(srcBillField);
            }
        }
        // The entry id is needed for leftEntryID, which the holder uses to avoid adding the same
        // entry twice.
        if (entryNameStr != null) {
            fieldSet.add(entryNameStr + ".id");
        }
        // Only the bills already loaded and filtered for this setting are queried again.
        Set<Long> srcIdSet = new HashSet<>(srcBillInfos.length);
        for (DynamicObject srcBillInfo : srcBillInfos) {
            srcIdSet.add(srcBillInfo.getLong("id"));
        }
        return QueryServiceHelper.queryDataSet(this.getClass() + "getbillDataSet", billType,
            getStrBySet(fieldSet) + ",entry.owner as leftowner,entry.material as leftmaterial,entry.baseqty as leftqty," + weightField + " as left" + weightField
                + ",ischargeoffed as leftischargeoffed,billno as leftbillno,bizdate as leftbizdate,bookdate as leftbookdate,entry.islastentry as leftislastentry, bizbillid as leftbizbillid,entry.ispresent as leftispresent",
            new QFilter("id", "in", srcIdSet).toArray(), null);
    }

    /**
     * Queries candidate target rows: the setting's target filter, plus for each key pair an "in"
     * filter on the values found in the source bills. Only target rows sharing at least one value
     * per key are fetched, and the join then pairs them exactly. Columns carry a "right" prefix,
     * mirroring the source side.
     */
    private DataSet getTargetBillInfo(DynamicObject matchSettingInfo, String srcBillType, String targetBillType, DynamicObject[] srcBillInfos,
        Map<String, String> propMap, String weightField) {

        Iterator<Map.Entry<String, String>> iterator = propMap.entrySet().iterator();
        String entryNameStr = null;
        Set<String> fieldSet = new HashSet<>();
        fieldSet.add("id");
        // targetFilterStrKey points at the opposite side's filter from srcFilterStrKey, and the
        // two swap in the relation-bill pass.
        String billFilter = matchSettingInfo.getString(targetFilterStrKey);
        FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(billFilter, FilterCondition.class);
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(targetBillType);
        FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
        filterBuilder.buildFilter();
        List<QFilter> list = filterBuilder.getQFilters();

        MainEntityType srcDataEntityType = EntityMetadataCache.getDataEntityType(srcBillType);
        MainEntityType tgtDataEntityType = EntityMetadataCache.getDataEntityType(targetBillType);

        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String srcProp = entry.getKey();
            String targetProp = entry.getValue();
            QFilter qf = null;
            String targetBillEntryName = getEntryEntityName(targetBillType, targetProp);
            String srcBillEntryName = getEntryEntityName(srcBillType, srcProp);
            // The target field's property class decides how source values are converted before
            // they go into the "in" filter.
            int tgtFildType = TARGET_OTHER;
            IDataEntityProperty targetEntity = tgtDataEntityType.findProperty(targetProp);
            if (targetEntity instanceof TextProp) {
                tgtFildType = TARGET_STRING;
            } else if (targetEntity instanceof BigIntProp || targetEntity instanceof LongProp) {
                tgtFildType = TARGET_INT;
            }

            qf = getEntryFiter(srcBillInfos, srcBillEntryName, targetBillEntryName, srcProp, targetProp, tgtFildType);

            boolean srcFieldIsTxtType = srcDataEntityType.findProperty(srcProp) instanceof TextProp;
            boolean tgtFildIsLongType = tgtDataEntityType.findProperty(targetProp) instanceof BigIntProp;
            // Mirrors the source side: a text source compared with a long target has the target
            // column converted with TOCHAR.
            boolean isToChar = srcFieldIsTxtType && tgtFildIsLongType;
            if (targetBillEntryName != null) {
                entryNameStr = targetBillEntryName;
                // Strips the entry prefix and adds it back, so "entry.material" and "material"
                // both end up as "entry.material".
                if (targetProp.startsWith(targetBillEntryName + ".")) {
                    targetProp = targetProp.split("\\.")[1];
                }
                targetProp = targetBillEntryName + "." + targetProp;
                targetProp = selectFieldToChar(targetProp, isToChar);
                fieldSet.add(targetProp);
            } else {
                targetProp = selectFieldToChar(targetProp, isToChar);
                fieldSet.add(targetProp);
            }
            // Every key pair adds its own "in" filter, so a target row must match at least one
            // source value on every key.
            list.add(qf);
        }
        if (entryNameStr != null) {
            fieldSet.add(entryNameStr + ".id");
        }
        DataSet targetDataSet = QueryServiceHelper.queryDataSet(this.getClass() + "getTargetBillInfo", targetBillType,
            getStrBySet(fieldSet) + ",entry.owner as rightowner,entry.material as rightmaterial,entry.baseqty as rightqty," + weightField + " as right" + weightField
                + ",ischargeoffed as rightischargeoffed,billno as rightbillno,bizdate as rightbizdate,bookdate as rightbookdate,entry.islastentry as rightislastentry, bizbillid as rightbizbillid,entry.ispresent as rightispresent",
            list.toArray(new QFilter[0]), null);
        return targetDataSet;
    }

    /**
     * Finds the entry a field belongs to. A name ending in ".id" returns its first segment, for
     * example "entry.id" gives "entry". Otherwise it looks up the first segment as a property and
     * returns its parent's name when the parent is an entry type, or null for header fields.
     */
    private String getEntryEntityName(String typeNumber, String propName) {
        if (propName.endsWith(".id")) {
            return propName.split("\\.")[0];
        }
        MainEntityType billDataEntity = EntityMetadataCache.getDataEntityType(typeNumber);
        IDataEntityProperty dataEntity = billDataEntity.findProperty(propName.split("\\.")[0]);
        if (dataEntity != null && dataEntity.getParent() instanceof EntryType) {
            return dataEntity.getParent().getName();
        }
        return null;
    }

    /**
     * Collects the distinct non-null values of the source field across all loaded bills, reading
     * entry rows when the field sits on an entry, and builds an "in" filter on the target field.
     */
    private QFilter getEntryFiter(DynamicObject[] srcBillInfos, String srcBillEntryName, String targetBillEntryName, String srcProp, String targetProp,
        int tgtFildType) {
        Set<Object> values = new HashSet<>();
        for (DynamicObject srcBillInfo : srcBillInfos) {
            if (srcBillEntryName != null) {
                DynamicObjectCollection entrys = srcBillInfo.getDynamicObjectCollection(srcBillEntryName);
                for (DynamicObject entry : entrys) {
                    // srcProp is stripped of its entry prefix on the first entry row and keeps the
                    // short name for every row after that.
                    if (srcProp.startsWith(srcBillEntryName + ".")) {
                        srcProp = srcProp.split("\\.")[1];
                    }
                    Object obj = entry.get(srcProp);
                    if (obj == null) {
                        continue;
                    }
                    getFieldMatchValue(tgtFildType, values, obj);
                }
            } else {
                Object obj = srcBillInfo.get(srcProp);
                if (obj == null) {
                    continue;
                }
                getFieldMatchValue(tgtFildType, values, obj);
            }
        }
        QFilter qf = null;
        if (targetBillEntryName != null) {
            if (targetProp.startsWith(targetBillEntryName + ".")) {
                targetProp = targetProp.split("\\.")[1];
            }
            qf = new QFilter(targetBillEntryName + "." + targetProp, "in", values);
        } else {
            qf = new QFilter(targetProp, "in", values);
        }
        return qf;
    }

    /**
     * Converts one source value into the form the target column compares with. For a text target,
     * Long 1001 becomes "1001" and a referenced object becomes its primary key as a string. For a
     * long target, "1001" becomes 1001L, empty strings are skipped, and a non-numeric string makes
     * Long.parseLong throw. Other targets take the primary key or the raw value.
     */
    private void getFieldMatchValue(int tgtFildType, Set<Object> values, Object obj) {
        if (tgtFildType == TARGET_STRING) {
            if (obj instanceof DynamicObject) {
                DynamicObject tobj = (DynamicObject)obj;
                values.add("" + tobj.getPkValue());
            } else if (obj instanceof Long) {
                values.add("" + obj);
            } else {
                values.add(obj);
            }
        } else if (tgtFildType == TARGET_INT) {
            if (obj instanceof DynamicObject) {
                DynamicObject tobj = (DynamicObject)obj;
                values.add(tobj.getPkValue());
            } else if (obj instanceof String) {
                if (StringUtils.isNotEmpty(obj.toString())) {
                    values.add(Long.parseLong(obj.toString()));
                }
            } else {
                values.add(obj);
            }
        } else {
            if (obj instanceof DynamicObject) {
                DynamicObject tobj = (DynamicObject)obj;
                values.add(tobj.getPkValue());
            } else {
                values.add(obj);
            }
        }
    }

    /**
     * Inner-joins source and target rows on every key pair, so only pairs equal on all keys
     * survive. It selects the fixed columns of both sides, renames the ids to leftID/rightID and
     * the entry ids to leftEntryID/rightEntryID, and keeps the source key columns for building the
     * group value.
     */
    private DataSet getFinalDataSet(DataSet billDataSet, DataSet targetDataSet, Map<String, String> propMap, String srcBillType, String targetBillType,
        String weightField) {
        JoinDataSet joinSet = billDataSet.join(targetDataSet, JoinType.INNER);
        Set<Map.Entry<String, String>> set = propMap.entrySet();
        Set<String> leftField = new HashSet<>(64);
        Set<String> rightField = new HashSet<>();
        String srcEntry = null, targetEntrye = null;
        // srcOnField is instance state reused by every setting, so the previous setting's keys
        // must be cleared before the new ones are added.
        srcOnField.clear();
        for (Map.Entry<String, String> entry : set) {
            String srcBillField = entry.getKey();
            String destBillField = entry.getValue();
            String srcEntryName = getEntryEntityName(srcBillType, srcBillField);
            String targetEntryName = getEntryEntityName(targetBillType, destBillField);
            String srcStr = "", destStr = "";
            if (srcEntryName == null) {
                srcStr = srcBillField;
            } else {
                srcEntry = srcEntryName;
                if (srcBillField.startsWith(srcEntryName + ".")) {
                    srcStr = srcBillField;
                } else {
                    srcStr = srcEntryName + "." + srcBillField;
                }
            }

            if (targetEntryName == null) {
                destStr = destBillField;
            } else {
                targetEntrye = targetEntryName;
                if (destBillField.startsWith(targetEntryName + ".")) {
                    destStr = destBillField;
                } else {
                    destStr = targetEntryName + "." + destBillField;
                }
            }
            joinSet.on(srcStr, destStr);
            // Stores the source key column names in the order propMap iterates them;
            // createBillGroupInfo uses that same order for every row of this setting.
            srcOnField.add(srcStr);
        }

        leftField.add("id leftID");
        leftField.add("left" + weightField);
        leftField.add("leftbillno");
        leftField.add("leftbizdate");
        leftField.add("leftbookdate");
        leftField.add("leftmaterial");
        leftField.add("leftowner");
        leftField.add("leftislastentry");
        leftField.add("leftbizbillid");
        leftField.add("leftispresent");
        leftField.add("leftqty");
        leftField.add("leftischargeoffed");
        leftField.add(srcEntry + ".id leftEntryID");
        // The source key columns are selected by their own names, so createBillGroupInfo can read
        // them from the joined row.
        for (String leftOnField : srcOnField) {
            leftField.add(leftOnField);
        }
        rightField.add("id rightID");
        rightField.add("right" + weightField);
        rightField.add("rightbillno");
        rightField.add("rightbizdate");
        rightField.add("rightbookdate");
        rightField.add("rightmaterial");
        rightField.add("rightowner");
        rightField.add("rightislastentry");
        rightField.add("rightbizbillid");
        rightField.add("rightispresent");
        rightField.add("rightqty");
        rightField.add("rightischargeoffed");
        rightField.add(targetEntrye + ".id rightEntryID");
        joinSet.select(leftField.toArray(new String[leftField.size()]), rightField.toArray(new String[rightField.size()]));
        return joinSet.finish();
    }

    /**
     * Joins the non-blank entries with commas; for example {"id", " ", "billno"} gives "id,billno"
     * in whatever order the set iterates. Columns are read by name later, so that order does not
     * matter.
     */
    private String getStrBySet(Set<String> fieldSet) {
        StringBuilder str = new StringBuilder();
        int k = 0;
        for (String s : fieldSet) {
            if (s.trim().isEmpty()) {
                continue;
            }
            if (k != 0) {
                str.append(',');
            }
            str.append(s);
            k++;
        }
        return str.toString();
    }

    /**
     * Turns each joined row into up to two group entries under the group keyed by setting id and
     * group value. Each entry is added only if its entry id is not yet in that group, because one
     * source entry can match many target entries. Only left-side calculation bill ids count as
     * grouped, and groups left without a target entry are dropped from that result.
     */
    private Set<Long> createBillGroupInfo(DynamicObject matchSettingInfo, DataSet bills, boolean isByRelationBill, String weightField) {
        Set<Long> sucessCalBillIds = new HashSet<>(16);
        Long matchSettingId = matchSettingInfo.getLong("id");
        StringBuilder groupvalue = new StringBuilder();
        while (bills.hasNext()) {
            Row row = bills.next();
            for (String onField : srcOnField) {
                // Each source key value is followed by '#'; with material 1001 and owner 7 the
                // group value is "1001#7#".
                groupvalue.append(row.get(onField));
                groupvalue.append('#');
            }
            String groupValueStr = groupvalue.toString();
            groupvalue.setLength(0);
            Long leftEntryId = row.getLong("leftEntryID");
            Long rightEntryId = row.getLong("rightEntryID");
            if (!holder.isComtainEntry(matchSettingInfo, groupValueStr, leftEntryId)) {
                Map<String, Object> leftEntry = new HashMap<>();
                // 0-源单据、1-目标单据
                if (isByRelationBill) {
                    leftEntry.put("type", "0");
                    leftEntry.put("weight", BigDecimal.ONE);
                } else {
                    leftEntry.put("type", "1");
                    leftEntry.put("weight", row.getBigDecimal("left" + weightField).abs());
                }
                leftEntry.put(calBillIdKey, row.get("leftID"));
                leftEntry.put(calEntryIdKey, leftEntryId);
                leftEntry.put("billno", row.get("leftbillno"));
                if (!isNewGroupModel) { // 兼容原有逻辑
                    leftEntry.put("bizdate", row.get("leftbizdate"));
                }
                leftEntry.put("bookdate", row.get("leftbookdate"));
                leftEntry.put("material", row.get("leftmaterial"));
                leftEntry.put("owner", row.get("leftowner"));
                leftEntry.put("islastentry", row.get("leftislastentry"));
                leftEntry.put("bizbillid", row.getLong("leftbizbillid"));
                leftEntry.put("baseqty", row.getBigDecimal("leftqty"));
                leftEntry.put("ischargeoffed", row.getBoolean("leftischargeoffed"));
                // occupiedqty starts equal to the entry's base quantity.
                leftEntry.put("occupiedqty", row.getBigDecimal("leftqty"));
                holder.addEntry(matchSettingInfo, groupValueStr, leftEntry);
                sucessCalBillIds.add(row.getLong("leftID"));
            }

            // The right side gets the opposite type, and its id is not added to the grouped set.
            if (!holder.isComtainEntry(matchSettingInfo, groupValueStr, rightEntryId)) {
                Map<String, Object> rightEntry = new HashMap<>();
                if (isByRelationBill) {
                    rightEntry.put("type", "1");
                    rightEntry.put("weight", row.getBigDecimal("right" + weightField).abs());
                } else {
                    rightEntry.put("type", "0");
                    rightEntry.put("weight", BigDecimal.ONE);
                }
                rightEntry.put(calBillIdKey, row.get("rightID"));
                rightEntry.put(calEntryIdKey, rightEntryId);
                rightEntry.put("billno", row.get("rightbillno"));
                if (!isNewGroupModel) {
                    rightEntry.put("bizdate", row.get("rightbizdate"));
                }
                rightEntry.put("bookdate", row.get("rightbookdate"));
                rightEntry.put("material", row.get("rightmaterial"));
                rightEntry.put("owner", row.get("rightowner"));
                rightEntry.put("islastentry", row.get("rightislastentry"));
                rightEntry.put("bizbillid", row.getLong("rightbizbillid"));
                rightEntry.put("baseqty", row.getBigDecimal("rightqty"));
                rightEntry.put("ischargeoffed", row.getBoolean("rightischargeoffed"));
                rightEntry.put("occupiedqty", row.getBigDecimal("rightqty"));
                holder.addEntry(matchSettingInfo, groupValueStr, rightEntry);
            }
        }
        // 处理没有目标单的分组，直接都删掉
        removeNoTgtBillGroupCalBillIds(sucessCalBillIds, matchSettingId);
        return sucessCalBillIds;
    }

    /**
     * 处理没有目标单的分组，直接都删掉
     * 
     * @param sucessCalBillIds
     * @param matchSettingId
     */
    private void removeNoTgtBillGroupCalBillIds(Set<Long> sucessCalBillIds, Long matchSettingId) {
        List<DynamicObject> records = holder.getGroupRecords();
        Iterator<DynamicObject> it = records.iterator();
        Set<Long> calBillIDs = new HashSet<>(16);
        while (it.hasNext()) {
            DynamicObject record = it.next();
            Object groupSetting = record.get("groupsetting");
            // groupsetting may come back as a loaded reference or as a plain id, so the id is read
            // from whichever form is present.
            Long groupSettingId = 0l;
            if (groupSetting instanceof DynamicObject) {
                groupSettingId = record.getLong("groupsetting_id");
            } else {
                groupSettingId = record.getLong("groupsetting");
            }
            if (!matchSettingId.equals(groupSettingId)) {
                continue;
            }
            boolean hasTargetBill = false;
            DynamicObjectCollection entryCol = record.getDynamicObjectCollection("entryentity");
            if (entryCol.isEmpty()) {
                it.remove();
                continue;
            }
            for (DynamicObject entry : entryCol) {
                if (entry.getString("type").equals("1")) {
                    hasTargetBill = true;
                }
                // Ids are collected per record and cleared after a record that has a target entry,
                // so the removal below only concerns the record being examined.
                calBillIDs.add(entry.getLong(calBillIdKey));
            }
            // 不包含目标业务单
            if (!hasTargetBill) {
                it.remove();
                sucessCalBillIds.removeAll(calBillIDs);
                continue;
            }
            calBillIDs.clear();
        }
    }

    /**
     * Delete flag passed to refreshGroupRecordByBiz in the old model.
     */
    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    /**
     * Returns the set itself, not a copy, so callers see later additions and can change it.
     */
    public Set<Long> getCreateBizBillIds() {
        return createBizBillIds;
    }

    /**
     * 是否过滤核算账簿 true-过滤存货选择的核算账簿
     *
     * @param filterGroupAcct
     */
    public void setFilterGroupAcct(boolean filterGroupAcct) {
        // Must be set before getAndRemoveRelations to affect that call and the helpers it creates.
        this.filterGroupAcct = filterGroupAcct;
    }

    /**
     * Per-run cache of group records keyed by setting id and group value, plus, for each record
     * id, the entry ids the record already holds. It lets duplicate checks and additions work on
     * unsaved records.
     */
    private static class BillGroupRecordHolder {
        private Boolean isNewGroupModel = AcctGroupModelHelper.isNewGroupModel();

        private String calEntryIdKey = isNewGroupModel ? "calentryid" : "billentryid";

        private String groupRecKey = isNewGroupModel ? "cal_account_grouprecord" : "cal_groupbillrecord";

        private String tableKey = isNewGroupModel ? "t_cal_accountgrouprecord" : "t_cal_groupbillrecord";

        private Map<String, DynamicObject> groupRecordCache = new HashMap<>();

        private Map<Long, Set<Long>> groupEntryCache = new HashMap<>();

        /**
         * Returns the record for a setting and group value, for example key "12345_1001#7#". It
         * uses the cache first, then a stored record matching both values, and otherwise a new
         * record. A stored record is fully loaded and its existing entry ids cached; a new one
         * gets its id at once so it can key the entry cache before it is saved.
         */
        private DynamicObject getRecord(DynamicObject matchSetting, String groupValueStr) {
            Long matchSettingId = matchSetting.getLong("id");
            String cacheKey = matchSettingId + "_" + groupValueStr;
            DynamicObject groupRecord = groupRecordCache.get(cacheKey);
            if (groupRecord == null) {
                QFilter filter = new QFilter("groupsetting", "=", matchSettingId);
                filter.and("groupvalue", "=", groupValueStr);
                // Only the id is loaded to test whether the record exists; the full record is
                // loaded afterwards if it does.
                groupRecord = BusinessDataServiceHelper.loadSingle(groupRecKey, "id", filter.toArray());
                if (groupRecord == null) {
                    groupRecord = BusinessDataServiceHelper.newDynamicObject(groupRecKey);
                    groupRecord.set("id", DB.genLongId(tableKey));
                    groupRecord.set("groupsetting_id", matchSettingId);
                    groupRecord.set("groupsettingtype", matchSetting.getDataEntityType().getName());
                    groupRecord.set("groupvalue", groupValueStr);
                    groupRecord.set("createtime", new Date());
                    groupRecord.set("costcolumn", matchSetting.getString("costcolumn"));
                    groupRecord.set("costfields", matchSetting.getString("costfields"));
                } else {
                    groupRecord = BusinessDataServiceHelper.loadSingle(groupRecord.getPkValue(), groupRecKey);
                    // 收集分组中已有的分录ID
                    Set<Long> entryIdSet = new HashSet<>();
                    for (DynamicObject recordEntry : groupRecord.getDynamicObjectCollection("entryentity")) {
                        entryIdSet.add(recordEntry.getLong(calEntryIdKey));
                    }
                    groupEntryCache.put(groupRecord.getLong("id"), entryIdSet);
                }
                // updatetime is set when the record enters the cache, not on each later access.
                groupRecord.set("updatetime", new Date());
                groupRecordCache.put(cacheKey, groupRecord);
            }
            return groupRecord;
        }

        /**
         * Always goes through getRecord, so checking an entry may also load or create the group
         * record as a side effect.
         */
        private boolean isComtainEntry(DynamicObject matchSettingInfo, String groupValueStr, Long entryId) {
            DynamicObject groupRecord = getRecord(matchSettingInfo, groupValueStr);
            Set<Long> entryIdSet = groupEntryCache.get(groupRecord.getLong("id"));
            return entryIdSet != null && entryIdSet.contains(entryId);
        }

        /**
         * Copies every map value onto a new entry row and records its entry id, so the next
         * isComtainEntry call for that id returns true.
         */
        private void addEntry(DynamicObject matchSetting, String groupValueStr, Map<String, Object> entryValues) {
            DynamicObject groupRecord = getRecord(matchSetting, groupValueStr);
            DynamicObject groupRecordEntry = groupRecord.getDynamicObjectCollection("entryentity").addNew();
            for (Map.Entry<String, Object> fieldValue : entryValues.entrySet()) {
                groupRecordEntry.set(fieldValue.getKey(), fieldValue.getValue());
            }
            // 收集分组中的分录ID
            Set<Long> entryIdSet = groupEntryCache.computeIfAbsent(groupRecord.getLong("id"), (k) -> new HashSet<>());
            entryIdSet.add(groupRecordEntry.getLong(calEntryIdKey));
        }

        /**
         * Returns a new list so callers can remove records from it without touching the cache.
         */
        private List<DynamicObject> getGroupRecords() {
            return new LinkedList<>(groupRecordCache.values());
        }
    }

    // 获取需保存的组信息
    private List<DynamicObject> getGroupBillRecord(Set<Long> allValidBizBillids, Map<Long, Boolean> calBillIdAndIschargeoffMap) {
        List<DynamicObject> records = holder.getGroupRecords();
        Iterator<DynamicObject> it = records.iterator();
        Set<Long> bizbillids = new HashSet<>();
        Set<DynamicObject> saveRecords = new HashSet<>(16);
        // 已冲销的目标单据中属于调入单的业务单ID
        Set<Long> transinChargeoffedIds = getTransinChargeoffedIds(records);

        boolean isLastEntry = false;
        while (it.hasNext()) {
            DynamicObject record = it.next();
            boolean hasTargetBill = false;
            DynamicObjectCollection entryCol = record.getDynamicObjectCollection("entryentity");
            if (entryCol.isEmpty()) {
                it.remove();
                continue;
            }
            BigDecimal srcQty = BigDecimal.ZERO;
            BigDecimal destQty = BigDecimal.ZERO;
            // 目标单据是否产生了正负单据
            boolean destHasPos = false, destHasNeg = false;
            boolean hasChargeOff = false;
            for (DynamicObject entry : entryCol) {
                Long bizbillid = entry.getLong("bizbillid");
                bizbillids.add(bizbillid);
                boolean ischargeoffed = entry.getBoolean("ischargeoffed");
                String type = entry.getString("type");
                isLastEntry = isLastEntry || entry.getBoolean("islastentry");
                BigDecimal baseqty = entry.getBigDecimal("baseqty");
                if ("1".equals(type)) {
                    if (baseqty.signum() > 0) {
                        destHasPos = true;
                    } else if (baseqty.signum() < 0) {
                        destHasNeg = true;
                    }
                    hasTargetBill = true;
                }
                // Charged-off target entries only count toward the totals and the charge-off rule
                // when their business bill is a transfer-in bill; other charged-off targets are
                // skipped.
                if ("1".equals(type) && ischargeoffed) {
                    if (!transinChargeoffedIds.contains(bizbillid)) {
                        continue;
                    }
                    hasChargeOff = true;
                }
                if ("0".equals(type)) {
                    srcQty = srcQty.add(baseqty);
                } else if ("1".equals(type)) {
                    destQty = destQty.add(baseqty);
                }
            }
            // Per-record state is reset in both branches so the next record starts clean.
            if (!hasTargetBill) {
                it.remove();
                bizbillids.clear();
                isLastEntry = false;
                continue;
            } else {
                // 结束条件 ：1.最后一单 或者 2.目标单数量大于等于基础单 或者3.业务单为一单
                boolean iscompleted = isLastEntry || destQty.abs().compareTo(srcQty.abs()) >= 0 || bizbillids.size() <= 1;
                // 目标单据有正有负时为未完成状态
                if (destHasNeg && destHasPos) {
                    iscompleted = false;
                }
                // 存在多个业务单且有冲销时为未完成状态
                if (bizbillids.size() > 1 && hasChargeOff) {
                    iscompleted = false;
                }
                // 重新设置状态
                record.set("iscompleted", iscompleted);
                saveRecords.add(record);
                allValidBizBillids.addAll(bizbillids);
                bizbillids.clear();
                isLastEntry = false;
            }
        }
        // The new model saves through AccountGroupRecordHelper in createRelations instead.
        if (!isNewGroupModel && !saveRecords.isEmpty()) {
            // 保存分组信息
            SaveServiceHelper.save(saveRecords.toArray(new DynamicObject[0]));
        }
        return records;
    }

    /**
     * 查询已冲销的目标单据中属于调入单的业务单ID
     *
     * @param records
     * @return
     */
    private Set<Long> getTransinChargeoffedIds(List<DynamicObject> records) {
        Set<Long> transinChargeoffedIds = new HashSet<>(4);
        Set<Long> chargeoffedIds = new HashSet<>(4);
        for (DynamicObject record : records) {
            DynamicObjectCollection entryCol = record.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entryCol) {
                String type = entryRow.getString("type");
                boolean ischargeoffed = entryRow.getBoolean("ischargeoffed");
                if (ischargeoffed && "1".equals(type)) {
                    chargeoffedIds.add(entryRow.getLong("bizbillid"));
                }
            }
        }
        if (!chargeoffedIds.isEmpty()) {
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_transinbill", "id",
                new QFilter("id", "in", chargeoffedIds).toArray(), null)) {
                for (Object obj : ds) {
                    Row row = (Row)obj;
                    transinChargeoffedIds.add(row.getLong("id"));
                }
            }
        }
        return transinChargeoffedIds;
    }

    /**
     * For example, "entry.material" becomes "TOCHAR(entry.material) as entry.material" when
     * conversion is needed, and is returned unchanged otherwise.
     */
    private String selectFieldToChar(String billField, boolean isToChar) {
        if (isToChar) {
            billField = String.format(TO_CHAR_FMT, billField, billField);
        }
        return billField;
    }

    /*
     * 获取排序比较对象 order by
     */
    private Comparator<DynamicObject> getPriorityComparator() {
        Comparator<DynamicObject> comparator = new Comparator<DynamicObject>() {
            public int compare(DynamicObject o1, DynamicObject o2) {
                int onePrior = o1.getInt("priority");
                int otherPrior = o2.getInt("priority");
                if (onePrior > otherPrior) {
                    return 1;
                } else if (onePrior < otherPrior) {
                    return -1;
                }
                return 0;
            }
        };
        return comparator;
    }
}
