/*
 * Builds cost-group records from inventory write-off records. It finds the enabled write-off group
 * setting that matches the first record's write-off type and entity, reads the cost records of
 * every bill entry the write-off touches, and files each entry into a group keyed by the value of
 * its bill type's main field. The public methods run loadWfRelationConfig, updateOrAddRelation and
 * saveAndSyncCost in that order, because each one reads state the previous one fills: config and
 * configDyc, then the groups in holder, then allValidBizBillids. Groups that lack a source or a
 * target row are dropped. Each remaining group replaces the older group records of its target
 * entries and is saved either here or through AccountGroupRecordHelper, depending on the group
 * model.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;

import org.apache.commons.lang.StringUtils;

public class BillGroupWfRelationHelper {
    /**
     * Write-off records being grouped in the current call. Every pass reads them, but the setting
     * is looked up from the first one only.
     */
    private DynamicObject[] wfRecordDycs;
    private WfGroupRelationConfig config;
    private DynamicObject configDyc;
    /**
     * True when the write-off records are of entity im_oswfrecord. This switches on pairing of
     * im_ospurinbill entries with the other entries of the same record, and it stores occupied
     * quantity as an absolute value.
     */
    private Boolean isPurOmWf;
    private BillGroupRecordHolder holder = new BillGroupRecordHolder();
    /**
     * Chosen once per instance. It selects the entry key names below, the group record entity, and
     * whether saving happens here or in AccountGroupRecordHelper.
     */
    private Boolean isNewGroupModel = AcctGroupModelHelper.isNewGroupModel();

    private String calBillIdKey = isNewGroupModel ? "calbillid" : "billid";
    private String calEntryIdKey = isNewGroupModel ? "calentryid" : "billentryid";
    private String groupRecKey = isNewGroupModel ? "cal_account_grouprecord" : "cal_groupbillrecord";

    /**
     * Business bill ids of the groups kept by saveAndSyncCost. It is rebuilt on each save pass and
     * handed to AccountGroupRecordHelper.
     */
    private Set<Long> allValidBizBillids;

    /**
     * Returns an empty list for an empty array. Otherwise it returns every group kept after
     * validation, saved in bulk when the new model is on.
     */
    public List<DynamicObject> createRelations(DynamicObject[] wfRecordDycs){
        if(wfRecordDycs.length < 1){
            return new ArrayList<>(0);
        }
        this.wfRecordDycs = wfRecordDycs;
        isPurOmWf = "im_oswfrecord".equals(wfRecordDycs[0].getDataEntityType().getName());
        loadWfRelationConfig();
        updateOrAddRelation();
        saveAndSyncCost();
        if (isNewGroupModel){
            new AccountGroupRecordHelper(allValidBizBillids, new ArrayList<>(holder.getGroupRecords().values())).save();
        }
        return new ArrayList<>(holder.getGroupRecords().values());
    }

    /**
     * Returns only the kept group that has an entry whose groupno equals this write-off record's
     * id, or null if none qualifies. The cost-domain groups of that group's target entries are
     * refreshed for both models.
     */
    public DynamicObject createRelations(DynamicObject wfRecordDyc){
        if(wfRecordDyc == null){
            return null;
        }
        this.wfRecordDycs = new DynamicObject[]{wfRecordDyc};
        isPurOmWf = "im_oswfrecord".equals(wfRecordDycs[0].getDataEntityType().getName());
        loadWfRelationConfig();
        updateOrAddRelation();
        saveAndSyncCost();
        for (DynamicObject record : holder.getGroupRecords().values()) {
            for (DynamicObject recordEntry : record.getDynamicObjectCollection("entryentity")) {
                if (recordEntry.getLong("groupno") == wfRecordDyc.getLong("id")) {
                    //公用模型才需要保存
                    if (isNewGroupModel){
                        new AccountGroupRecordHelper(allValidBizBillids, Collections.singletonList(record)).save();
                    }

                    Set<Long> calbillids = new HashSet<>(4);
                    Set<Long> calentryids = new HashSet<>(4);

                    // Only type "1" rows, the cost calculation targets, feed the cost-domain
                    // update. Source rows are skipped.
                    for (DynamicObject recordEntry1 : record.getDynamicObjectCollection("entryentity")) {
                        //目标单据明细
                        if ("1".equals(recordEntry1.getString("type"))) {
                            calbillids.add(recordEntry1.getLong(calBillIdKey));
                            calentryids.add(recordEntry1.getLong(calEntryIdKey));
                        }
                    }

                    new CostDomainGroupHelper().insertAndUpdateCostDomainGroup(calbillids, calentryids);

                    return record;
                }
            }
        }
        return null;
    }

    /**
     * Fills config and configDyc. If no enabled setting matches, it throws KDBizException, which
     * stops the whole run before anything is deleted or saved.
     */
    private void loadWfRelationConfig() {
        DynamicObject wfRecordDyc = wfRecordDycs[0];
        Long wfTypeDyc = wfRecordDyc.getLong("writeofftypeid_id");
        String wfRecordEntity = wfRecordDyc.getDynamicObjectType().getName();
        List<QFilter> configFilters = new ArrayList<>(16);

        QFilter wfTypef = new QFilter("entryentity.wftype", "=", wfTypeDyc);
        configFilters.add(wfTypef);
        QFilter wfRecordEntityf = new QFilter("entryentity.wfrecord.number", "=", wfRecordEntity);
        configFilters.add(wfRecordEntityf);
        configFilters.add(new QFilter("enable", "=", Boolean.TRUE));
        // -1 marks "no row found". When several rows match, the last row's id wins, while the bill
        // types of all rows are merged.
        Long configId = -1l;
        List<String> srcBillTypes = new ArrayList<>(16);
        List<String> tgtBillTypes = new ArrayList<>(16);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_writeoffgroupsetting", "id,entryentity.sbilltypeids as sbilltypeids,entryentity.dbilltypeids as dbilltypeids",
                configFilters.toArray(new QFilter[0]), null)) {
            for (Row row : dataSet) {
                configId = row.getLong("id");
                String srcBillType = row.getString("sbilltypeids");
                String tgtBillType = row.getString("dbilltypeids");
                // Each setting entry stores its bill types as a comma-separated string. Split
                // pieces are appended without deduplication, and the set built below removes
                // duplicates.
                srcBillTypes.addAll(Arrays.asList(srcBillType.split(",")));
                tgtBillTypes.addAll(Arrays.asList(tgtBillType.split(",")));
            }

        }

        if (-1l == configId) {
            throw new KDBizException(ResManager.loadKDString("找不到对应的核销成组关系配置，请检查核销成组关系配置。",
                    "BillGroupWfRelationHelper_0", "fi-cal-business"));
        }

        config = new WfGroupRelationConfig();
        config.setSrcBillTypes(srcBillTypes);
        config.setTgtBillTypes(tgtBillTypes);
        //获取核销成组关系配置的主字段信息
        QFilter idf = new QFilter("id", "=", configId);
        configDyc = BusinessDataServiceHelper.load("cal_writeoffgroupsetting", "id,costcolumn,costfields", idf.toArray())[0];

        List<QFilter> configMainFieldFilters = new ArrayList<>(16);
        configMainFieldFilters.add(idf);

        Set<String> allBillTypes = new HashSet<>(config.getSrcBillTypes().size() + config.getTgtBillTypes().size());
        allBillTypes.addAll(config.getSrcBillTypes());
        allBillTypes.addAll(config.getTgtBillTypes());

        QFilter billTypesf = new QFilter("mfieldentry.billtype.number", "in", allBillTypes);
        configMainFieldFilters.add(billTypesf);

        Map<String, String> billMainFieldMap = new HashMap<>(16);
        // Maps each bill type to its main (grouping) field. All rows come from one setting id, so
        // costfields and costcolumn get the same values on every row.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_writeoffgroupsetting", "id,costfields,costcolumn,mfieldentry.billtype.number as billtype,mfieldentry.mainfield as mainfield",
                configMainFieldFilters.toArray(new QFilter[0]), null)) {
            for (Row row : dataSet) {
                billMainFieldMap.put(row.getString("billtype"), row.getString("mainfield"));
                config.setSubElements(row.getString("costfields"));
                config.setCostColumn(row.getString("costcolumn"));
            }
        }

        config.setBillMainFieldMap(billMainFieldMap);
    }

    /**
     * Turns the write-off entries into group rows. It first learns which cost-record fields carry
     * each bill type's main field. It then reads the matching cost-record entries and passes each
     * non-zero write-off entry to createBillGroupInfo.
     */
    private void updateOrAddRelation() {
        QFilter billTypesf = new QFilter("sourcebill.number", "in", config.getBillMainFieldMap().keySet());
        //过滤出单据主字段
        QFilter mainFieldsf = new QFilter("fieldmap.sourcefield", "in", config.getBillMainFieldMap().values());
        QFilter enablef = new QFilter("enable", "=", Boolean.TRUE);
        //记录每种成本计算单据字段
        Map<String, Set<String>> calBillBizMainFields = new HashMap<>(16);
        try (DataSet billRuleDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calbillrule",
                "calbill.number as calbillnum,sourcebill.number as srcbillnum,fieldmap.calfield as calfield,fieldmap.sourcefield as sourcefield", new QFilter[]{billTypesf, mainFieldsf, enablef}, null)) {
            for (Row row : billRuleDs) {
                String calBillNum = row.getString("calbillnum");
                String srcBillNum = row.getString("srcbillnum");
                calBillBizMainFields.putIfAbsent(calBillNum, new HashSet<>(16));
                Set<String> mainFields = calBillBizMainFields.get(row.getString("calbillnum"));

                String calField = row.getString("calfield");
                String fieldPath = getAllFieldPath("cal_costrecord_subentity", calField);
                // Selected with the full entry path but aliased back to the bare cost field name,
                // so rows can be read by that name.
                mainFields.add(fieldPath + " as " + calField);
                //如果该字段是分组字段，那么更新为成本计算单据对应的字段
                if (config.getBillMainFieldMap().get(srcBillNum).equals(row.getString("sourcefield"))) {
                    config.getBillMainFieldMap().put(srcBillNum, calField);
                }
            }
        }

        //暂存各类单据每行的标识和对应的分组字段值
        Map<String, Map<String, Object>> srcBilEntrylFieldValueMap = new HashMap<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        Set<Long> bizbillIds = new HashSet<>(16);
        Map<Long, Long> omWfBillEntryIdMap = new HashMap<>(16);
        Map<Long, Long> omWfSrcEntryIdMap = new HashMap<>(16);
        for (DynamicObject item : wfRecordDycs) {
            DynamicObjectCollection wfRecordEntrys = item.getDynamicObjectCollection("entry");
            // Reset for each record, so pairing never crosses records. If a record has several
            // im_ospurinbill entries, the last one is used.
            Long inBillEntryId = null;
            for (DynamicObject entryDyc : wfRecordEntrys) {
                entryIds.add(entryDyc.getLong("billentryid"));
                bizbillIds.add(entryDyc.getLong("billid"));
                if(isPurOmWf){
                    if("im_ospurinbill".equals(entryDyc.getDynamicObject("billtype").getString("number")))
                        inBillEntryId = entryDyc.getLong("billentryid");
                }
            }
            // Links every other entry of the same outsourcing write-off to its purchase-in entry.
            // These entries are later grouped under the in-entry's main-field value.
            if(inBillEntryId != null){
                for (DynamicObject entryDyc : wfRecordEntrys) {
                    if("im_ospurinbill".equals(entryDyc.getDynamicObject("billtype").getString("number")))
                        continue;
                    omWfBillEntryIdMap.put(entryDyc.getLong("billentryid"), inBillEntryId);
                }
            }
        }
        // 明细ID过滤
        QFilter entryIdsf = new QFilter("entry.bizbillentryid", "in", entryIds);
        // 单据ID过滤
        entryIdsf.and("bizbillid", "in", bizbillIds);

        for (Map.Entry<String, Set<String>> item : calBillBizMainFields.entrySet()) {
            // Cost records are split by direction: cal_outcalbill reads OUT records, and any other
            // cost bill type reads IN records.
            QFilter filter = new QFilter("calbilltype", "=", "IN");
            if (item.getKey().equals("cal_outcalbill")) {
                filter = new QFilter("calbilltype", "=", "OUT");
            }
            filter.and(entryIdsf);
            String selectFields = "calbillid as id,bizentityobject as bizentity,bizbillid,entry.bizbillentryid as bizbillentryid,entry.calentryid as entryid,billno,bizdate,bookdate,entry.material as material,entry.owner as owner,entry.baseqty as baseqty," +
                    StringUtils.join(item.getValue(), ",");
            try (DataSet calBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    selectFields, filter.toArray(), null)) {
                for (Row row : calBillDs) {
                    String billEntity = row.getString("bizentity");
                    String bizBillEntryId = row.getString("bizbillentryid");
                    // Key is "entity,business entry id", the same form built later from
                    // billtype_id and billentryid. Several cost rows for one business entry write
                    // into one map, so the last row's values win.
                    String key = billEntity + "," + bizBillEntryId;
                    srcBilEntrylFieldValueMap.putIfAbsent(key, new HashMap<>(16));
                    Map<String, Object> filedValueMap = srcBilEntrylFieldValueMap.get(key);
                    for (String mainField : calBillDs.getRowMeta().getFieldNames()) {
                        filedValueMap.put(mainField, row.get(mainField));
                        if(isPurOmWf){
                            if("im_ospurinbill".equals(billEntity)){
                                if(config.getBillMainFieldMap().get(billEntity).equals(mainField))
                                    omWfSrcEntryIdMap.put(Long.valueOf(bizBillEntryId), (Long) row.get(mainField));
                            }
                        }
                    }
                }
            }
        }

        if(isPurOmWf){
            for (Map.Entry<Long, Long> entry : omWfBillEntryIdMap.entrySet()) {
                // Overwrites the requisition-out entry's main-field value with that of its paired
                // purchase-in entry, so both land in the same group.
                String billEntity = "im_osmaterialreqoutbill";
                Long reqBillEntryId = entry.getKey();
                Long srcEntryId = omWfSrcEntryIdMap.get(entry.getValue());
                String key = billEntity + "," + reqBillEntryId;
                Map<String, Object> filedValueMap = srcBilEntrylFieldValueMap.get(key);
                filedValueMap.put(config.getBillMainFieldMap().get(billEntity), srcEntryId);
            }
        }

        for (DynamicObject item : wfRecordDycs) {
            DynamicObjectCollection wfRecordEntrys = item.getDynamicObjectCollection("entry");
            for (DynamicObject entryDyc : wfRecordEntrys) {
                String wfBaseQtyField = "qty";
                BigDecimal wfBaseQty = entryDyc.getBigDecimal(wfBaseQtyField);
                // Zero-quantity write-off entries create no group row.
                if (wfBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                String key = entryDyc.getString("billtype_id") + "," + entryDyc.getString("billentryid");
                Map<String, Object> filedValueMap = srcBilEntrylFieldValueMap.get(key);
                // Write-off entries with no cost record found are skipped.
                if (filedValueMap == null || filedValueMap.isEmpty()) {
                    continue;
                }
                createBillGroupInfo(filedValueMap, "baseqty", wfBaseQty, item.getPkValue());
            }
        }
    }

    /**
     * Returns the dotted query path of a field by prefixing the names of every entry type that
     * encloses it. A field in sub-entry "s" under entry "e" gives "e.s.field", and a field on the
     * main entity stays unprefixed.
     */
    private String getAllFieldPath(String billEntityNum, String calField){
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntityNum);
        Map<String, IDataEntityProperty> billAllFields = dataEntityType.getAllFields();
        IDataEntityProperty property = billAllFields.get(calField);
        IDataEntityType parentProp = property.getParent();
        return getFieldPath(calField, parentProp);
    }

    private String getFieldPath(String field, IDataEntityType parentProp){
        if (parentProp instanceof EntryType){
            field = parentProp.getName() + "." + field;
            return getFieldPath(field, parentProp.getParent());
        }
        return field;
    }


    /**
     * The group value is the row's main-field value as a string. Only the entry id joined with the
     * write-off record id is checked against holder, so one cost entry can join once for each
     * write-off record.
     */
    private void createBillGroupInfo(Map<String, Object> filedValueMap, String weightField, BigDecimal wfBaseQty, Object wfRecordId) {
        String bizEntity = (String) filedValueMap.get("bizentity");
        String mainField = config.getBillMainFieldMap().get(bizEntity);
        String groupValueStr = filedValueMap.get(mainField).toString();
        Long entryId = (Long) filedValueMap.get("entryid");
        if (!holder.isComtainEntry(configDyc, groupValueStr, entryId.toString()+","+wfRecordId)) {
            Map<String, Object> entry = new HashMap<>(16);

            // Rows of the setting's source bill types get type "0" and weight 1. All other rows
            // get type "1" and are weighted by the cost record's base quantity.
            if (config.getSrcBillTypes().contains(bizEntity)) {
                //源头单据记录
                entry.put("type", "0");
                entry.put("weight", BigDecimal.ONE);
            } else {
                //成本计算单据记录
                entry.put("type", "1");
                entry.put("weight", filedValueMap.get(weightField));
            }
            entry.put(calBillIdKey, filedValueMap.get("id"));
            entry.put(calEntryIdKey, entryId);
            entry.put("billno", filedValueMap.get("billno"));
            if (!isNewGroupModel){
                entry.put("bizdate", filedValueMap.get("bizdate"));
            }

            entry.put("bookdate", filedValueMap.get("bookdate"));
            entry.put("material", filedValueMap.get("material"));
            entry.put("owner", filedValueMap.get("owner"));
            entry.put("islastentry", Boolean.TRUE);
            entry.put("bizbillid", filedValueMap.get("bizbillid"));
            entry.put("baseqty", filedValueMap.get("baseqty"));
            entry.put("occupiedqty", wfBaseQty);
            if(isPurOmWf){
                // Outsourcing write-offs may carry signed quantities, and the occupied quantity is
                // stored without the sign.
                entry.put("occupiedqty", wfBaseQty.abs());
            }

            // groupno links the row back to its write-off record. The single-record
            // createRelations searches by it.
            entry.put("groupno", wfRecordId);

            holder.addEntry(configDyc, groupValueStr, entry);
        }
    }

    /**
     * Validates the collected groups. A group with no entries, no target rows or no source rows is
     * removed from the iteration. Each kept group first has its earlier group records deleted,
     * then is marked completed.
     */
    private void saveAndSyncCost() {
        allValidBizBillids = new HashSet<>(16);
        //先校验，将源头单据不全的分组删除
        Map<String, DynamicObject> records = holder.getGroupRecords();
        Iterator<Map.Entry<String, DynamicObject>> it = records.entrySet().iterator();
        Set<Long> bizbillids = new HashSet<>();
        boolean isLastEntry = false;
        while (it.hasNext()) {
            Map.Entry<String, DynamicObject> recordEntry = it.next();
            DynamicObject record = recordEntry.getValue();
            Set<Long> targetIds = new HashSet<>(16);
            Set<Long> targetBillIds = new HashSet<>(16);
            Set<Long> srcIds = new HashSet<>(16);
            DynamicObjectCollection entryCol = record.getDynamicObjectCollection("entryentity");
            if (entryCol.isEmpty()) {
                it.remove();
                continue;
            }
            //分别记录源头，目标明细
            for (DynamicObject entry : entryCol) {
                if ("1".equals(entry.getString("type"))) {
                    targetIds.add(entry.getLong(calEntryIdKey));
                    targetBillIds.add(entry.getLong(calBillIdKey));
                } else {
                    srcIds.add(entry.getLong(calEntryIdKey));
                }
                // bizbillids is cleared only after a group is kept, so ids from groups dropped
                // just before a kept one are also added to allValidBizBillids.
                bizbillids.add(entry.getLong("bizbillid"));
                if (!isLastEntry) {
                    isLastEntry = entry.getBoolean("islastentry");
                }
            }

            if (targetIds.isEmpty() || srcIds.isEmpty()) {
                it.remove();
            } else {
                //保存前先删除以前关联的分组记录信息
                deleteRelationGroupRecord(targetIds, targetBillIds);
                allValidBizBillids.addAll(bizbillids);
                record.set("iscompleted", true);
                //公用模型不在这里保存，需要统一保存
                if (!isNewGroupModel){
                    SaveServiceHelper.save(new DynamicObject[]{record});
                    // Replaces the holder's in-memory record with the one reloaded after saving,
                    // so callers get the persisted state.
                    holder.setGroupRecord(recordEntry.getKey(), BusinessDataServiceHelper.loadSingle(record.getPkValue(), groupRecKey));
                }
                bizbillids.clear();
                isLastEntry = false;
            }
        }
    }

    /**
     * Deletes existing bill-group-setting records that contain any of the target entries. When
     * none exist it returns early, and no cost-domain update is made.
     */
    private void deleteRelationGroupRecord(Set<Long> targetIds, Set<Long> targetBillIds) {
        if (isNewGroupModel){
            QFilter filter = new QFilter("entryentity." + calEntryIdKey, "in", targetIds);
            filter.and("groupsettingtype", "=", "cal_billgroupsetting");
            //删除配置组分组信息
            DynamicObject[] groupRecords = BusinessDataServiceHelper.load(groupRecKey, "id", filter.toArray());
            if (groupRecords == null || groupRecords.length == 0) {
                return;
            }
            Set<Long> groupRecordIds = new HashSet<>(groupRecords.length);
            for (DynamicObject groupRecord : groupRecords) {
                groupRecordIds.add(groupRecord.getLong("id"));
            }

            //更新关联的成本域分组
            new CostDomainGroupHelper().deleteAndUpdateCostDomainGroup(targetBillIds);

            DeleteServiceHelper.delete(groupRecKey,
                    new QFilter("id", "in", groupRecordIds).toArray());
        }else {
            QFilter filter = new QFilter("entryentity.billentryid", "in", targetIds);
            filter.and("groupsettingtype", "=", "cal_billgroupsetting");
            //删除配置组分组信息
            DynamicObject[] groupRecords = BusinessDataServiceHelper.load("cal_groupbillrecord", "id", filter.toArray());
            if (groupRecords == null || groupRecords.length == 0) {
                return;
            }
            Set<Long> groupRecordIds = new HashSet<>(groupRecords.length);
            for (DynamicObject groupRecord : groupRecords) {
                groupRecordIds.add(groupRecord.getLong("id"));
            }
            DeleteServiceHelper.delete("cal_groupbillrecord",
                    new QFilter("id", "in", groupRecordIds).toArray());
            //同时删账户中心分组关联信息
            DeleteServiceHelper.delete("cal_account_grouprecord", new QFilter("bizgrouprecordid", "in", groupRecordIds).toArray());
        }
    }
}
