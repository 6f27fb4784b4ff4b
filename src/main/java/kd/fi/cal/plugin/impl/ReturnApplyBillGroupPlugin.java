/*
 * Builds grouping records that match negative sales-out cost bills raised from a return
 * application with the original positive sales-out cost bills, using the return application lines'
 * source sales-out entries. doPlugin reads the match setting and runs three chained queries:
 * reversal cost bills, then return application lines, then source cost bills. It left-joins them
 * and turns each row into entry maps grouped by sales-out entry id. saveGroupBillRecord merges
 * these into existing or new group records with the same group value and setting, marks groups
 * whose reversed quantity reaches the source quantity as complete, and saves them. The model flag
 * picks how they are saved. Collected state is kept in fields and is not cleared when a call
 * starts.
 */
package kd.fi.cal.plugin.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.calculate.billgroup.AccountGroupRecordHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.plugin.IBizPlugin;

/**
 * 出库单分组
 * 红蓝单匹配按照退货申请单上游出库单关联匹配
 */
public class ReturnApplyBillGroupPlugin implements IBizPlugin {

    /**
     * 被冲回的单据查询字段
     */
    private String destCalBillSelects = "bizbillid as destbizbillid,id as destcalbillid,entry.id as destcalbillentryid,billno as destcalbillno, bizdate as destbizdate,bookdate as destbookdate,entry.material as destmaterial,entry.owner as destowner,entry.baseqty as destqty,ischargeoffed as destischargeoffed,entry.srcbillentryid as applybillentryid";
    /**
     * 退货申请单查询字段
     */
    private String applyBillSelects = "billentry.id as applybillentryid,billentry.srcbillentryid as saloutbillentryid,billentry.srcbillid as saloutbillid";
    /**
     * 源单单据查询字段
     */
    private String srcCalBillSelects = "bizbillid as srcbizbillid,id as srccalbillid,entry.id as srccalbillentryid,billno as srccalbillno, bizdate as srcbizdate,bookdate as srcbookdate,entry.material as srcmaterial,entry.owner as srcowner,entry.baseqty as srcqty,ischargeoffed as srcischargeoffed,entry.bizbillentryid as saloutbillentryid";

    /**
     * init fills these four from the match setting, and each new group record copies them.
     */
    private Object matchSettingId = null;
    private String groupsettingtype = null;
    private String costcolumn = null;
    private String costfields = null;

    /**
     * Read once when the instance is built; it chooses the entity, key names, field list and id
     * table below.
     */
    Boolean isNewGroupModel = AcctGroupModelHelper.isNewGroupModel();

    /**
     * In the new model, entry rows store the cost bill and entry ids as calbillid/calentryid; in
     * the old model they use billid/billentryid. saveGroupBillRecord writes through these keys.
     */
    private String calBillIdKey = isNewGroupModel ? "calbillid" : "billid";
    private String calEntryIdKey = isNewGroupModel ? "calentryid" : "billentryid";
    private String groupRecKey = isNewGroupModel ? "cal_account_grouprecord" : "cal_groupbillrecord";
    /**
     * Only the old model's list has bizdate, matching the entry rows, which set bizdate only when
     * the model is old.
     */
    private String selects = isNewGroupModel ? "updatetime,groupsettingtype,groupsetting,bizgrouprecordid,groupvalue,iscompleted,"
            + "costcolumn,costfields,createtime,type,bizbillid,calentryid,calbillid,billno,bookdate,material,"
            + "owner,baseqty,ischargeoffed,occupiedqty,weight,islastentry,groupno" :
            "updatetime,groupsettingtype,groupsetting,groupvalue,iscompleted,"
                    + "costcolumn,costfields,createtime,type,bizbillid,billentryid,billid,"
                    + "billno,bizdate,bookdate,material,owner,baseqty,ischargeoffed,"
                    + "occupiedqty,weight,islastentry,groupno";

    /**
     * The key is the sales-out entry id followed by "#". The value lists entry maps: type "1" for
     * a reversal cost bill line and "0" for its source line.
     */
    private Map<String, List<Map<Object, Object>>> groupBillRecordMap = new HashMap<>();
    /**
     * Tracks source entry ids already added across all rows, so a source line shared by several
     * reversal lines is listed once.
     */
    private Set<Object> srcBillEntryIdSet = new HashSet<>(1024);
    /**
     * Holds the reversal cost bill ids that joined to a sales-out entry; doPlugin returns them to
     * the caller through params.
     */
    private Set<Long> sucessCalBillIds = new HashSet<>(16);
    /**
     * Supplies primary keys for newly created group records, from the table that matches the
     * model.
     */
    private IDGenerator idGenerator = new IDGenerator(isNewGroupModel ? "t_cal_accountgrouprecord" :
            "t_cal_groupbillrecord");

    @Override
    public Object doPlugin(Map params, DynamicObject[] calbills) {
        // init has to run first, because the save step reads matchSettingId and the other setting
        // values.
        init(params);
        DataSet destBillDataSet = getDestBillDataSet(calbills);
        // The id-collecting queries scan copies, so the original datasets are still available for
        // the join.
        DataSet applyBillDataSet = getApplyBillDataSet(destBillDataSet.copy());
        DataSet srcBillDataSet = getSrcBillDataSet(applyBillDataSet.copy());
        DataSet dataSet = getJoinDataSet(destBillDataSet, applyBillDataSet, srcBillDataSet);
        createGroupBillRecord(dataSet);

        // The result is true only if at least one new entry row was added to a group record.
        boolean isSuccess = saveGroupBillRecord();
        Map<String, Set<Long>> sucessCalBillIdsMap = new HashMap<>(16);
        // Every reversal bill that reached grouping is reported, even when all its lines were
        // already recorded.
        sucessCalBillIdsMap.put("cal_outcalbill", sucessCalBillIds);
        params.put("sucessCalBillIds", sucessCalBillIdsMap);

        return isSuccess;
    }

    private void init(Map params) {
        DynamicObject matchSetting = (DynamicObject) params.get("matchSetting");
        this.matchSettingId = matchSetting.getLong("id");
        // The setting's entity type name is stored on each group record as groupsettingtype.
        this.groupsettingtype = matchSetting.getDataEntityType().getName();
        this.costcolumn = matchSetting.getString("costcolumn");
        this.costfields = matchSetting.getString("costfields");
    }

    private boolean saveGroupBillRecord() {
        boolean isSuccess = false;
        if (!groupBillRecordMap.isEmpty()) {
            Set<String> groupValues = groupBillRecordMap.keySet();
            // Loads the existing records under this setting that share any collected group value.
            QFilter qFilter = new QFilter("groupvalue", "in", groupValues);
            qFilter.and("groupsetting.id", "=", this.matchSettingId);
            DynamicObject[] groupBillRecords = BusinessDataServiceHelper.load(groupRecKey, selects, qFilter.toArray());
            Map<Object, DynamicObject> saveExistGroupBillRecordMap = new HashMap<>(16);//数据库中已存在的数据
            Map<Object, DynamicObject> saveNewGroupBillRecordMap = new HashMap<>(16);//新添加的数据
            Set<Object> calBillEntryIdSet = new HashSet<>(1024);
            for (DynamicObject dynamicObject : groupBillRecords) {
                String groupvalue = dynamicObject.getString("groupvalue");
                saveExistGroupBillRecordMap.put(groupvalue, dynamicObject);
                DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
                // Collects every entry id already stored, so lines grouped by an earlier run are
                // not added again.
                for (DynamicObject dynamicObject2 : entry) {
                    calBillEntryIdSet.add(dynamicObject2.get(calEntryIdKey));
                }
            }
            for (Map.Entry<String, List<Map<Object, Object>>> mapentry : groupBillRecordMap.entrySet()) {
                String groupvalue = mapentry.getKey();
                DynamicObject groupBillRecord = saveExistGroupBillRecordMap.get(groupvalue);
                if (groupBillRecord == null) {
                    groupBillRecord = saveNewGroupBillRecordMap.get(groupvalue);
                }
                if (groupBillRecord == null) {
                    groupBillRecord = BusinessDataServiceHelper.newDynamicObject(groupRecKey);
                    //创建时生成主键
                    groupBillRecord.set("id", idGenerator.getId());
                    groupBillRecord.set("groupsetting", this.matchSettingId);
                    groupBillRecord.set("groupsetting_id", this.matchSettingId);
                    groupBillRecord.set("groupsettingtype", this.groupsettingtype);
                    groupBillRecord.set("iscompleted", "0");
                    groupBillRecord.set("createtime", TimeServiceHelper.now());
                    groupBillRecord.set("updatetime", TimeServiceHelper.now());
                    groupBillRecord.set("groupvalue", groupvalue);
                    groupBillRecord.set("costcolumn", this.costcolumn);
                    groupBillRecord.set("costfields", this.costfields);
                    saveNewGroupBillRecordMap.put(groupvalue, groupBillRecord);
                }
                DynamicObjectCollection entry = groupBillRecord.getDynamicObjectCollection("entryentity");
                List<Map<Object, Object>> list = mapentry.getValue();
                for (Map<Object, Object> map : list) {
                    Object billentryid = map.get("billentryid");
                    // add returns false for an entry id already stored or already added in this
                    // loop, so such a line is skipped.
                    if (calBillEntryIdSet.add(billentryid)) {
                        DynamicObject entryRow = entry.addNew();
                        entryRow.set("type", map.get("type"));
                        entryRow.set("bizbillid", map.get("bizbillid"));
                        entryRow.set(calBillIdKey, map.get("billid"));
                        entryRow.set(calEntryIdKey, map.get("billentryid"));
                        entryRow.set("billno", map.get("billno"));
                        if (!isNewGroupModel) {
                            entryRow.set("bizdate", map.get("bizdate"));
                        }
                        entryRow.set("bookdate", map.get("bookdate"));
                        entryRow.set("material", map.get("material"));
                        entryRow.set("owner", map.get("owner"));
                        entryRow.set("baseqty", map.get("baseqty"));
                        entryRow.set("ischargeoffed", map.get("ischargeoffed"));
                        entryRow.set("islastentry", "0");
                        entryRow.set("occupiedqty", map.get("occupiedqty"));
                        entryRow.set("weight", map.get("weight"));
                        entryRow.set("groupno", 0L);
                        // updatetime changes only when a row is actually added.
                        groupBillRecord.set("updatetime", TimeServiceHelper.now());
                        isSuccess = true;
                    }
                }
            }
            // 根据源单与目标单数量判断分组是否完成
            handleIsCompleted(saveExistGroupBillRecordMap.values());
            handleIsCompleted(saveNewGroupBillRecordMap.values());
            // In the new model, AccountGroupRecordHelper receives all records and the bizbillid of
            // every entry row. In the old model, existing and new records are saved as two
            // separate arrays.
            if (isNewGroupModel) {
                List<DynamicObject> allGroupBillRecords = new ArrayList<>(16);
                allGroupBillRecords.addAll(saveExistGroupBillRecordMap.values());
                allGroupBillRecords.addAll(saveNewGroupBillRecordMap.values());
                Set<Long> allValidBizBillids = new HashSet<>(16);
                for (DynamicObject record : allGroupBillRecords) {
                    DynamicObjectCollection entry = record.getDynamicObjectCollection("entryentity");
                    for (DynamicObject row : entry) {
                        allValidBizBillids.add(row.getLong("bizbillid"));
                    }
                }
                AccountGroupRecordHelper accountGroupRecordHelper = new AccountGroupRecordHelper(allValidBizBillids, allGroupBillRecords);
                accountGroupRecordHelper.save();
            } else {
                DynamicObject[] saveExistGroupBillRecords = saveExistGroupBillRecordMap.values().toArray(new DynamicObject[0]);
                SaveServiceHelper.save(saveExistGroupBillRecords);
                DynamicObject[] saveNewGroupBillRecords = saveNewGroupBillRecordMap.values().toArray(new DynamicObject[0]);
                SaveServiceHelper.save(saveNewGroupBillRecords);
            }
        }
        // false when nothing was collected or every line was already grouped.
        return isSuccess;
    }

    /**
     * Sums absolute source quantities (type "0") and absolute reversal quantities, skipping
     * charged-off reversal rows. Example: source 10 with reversals -4 and -6 gives 10 >= 10, so
     * the record is complete; with only -4 it is left unchanged.
     */
    private void handleIsCompleted(Collection<DynamicObject> values) {
        for (DynamicObject info : values) {
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entryentity");
            BigDecimal srcSumQty = BigDecimal.ZERO;
            BigDecimal destSumQty = BigDecimal.ZERO;
            for (DynamicObject entryRow : entry) {
                String type = entryRow.getString("type");
                // Only reversal rows are skipped when charged off; charged-off source rows still
                // count toward the source total.
                boolean ischargeoffed = entryRow.getBoolean("ischargeoffed");
                if ("1".equals(type) && ischargeoffed) {
                    continue;
                }
                if ("0".equals(type)) {
                    // 源单数量取绝对值累加
                    srcSumQty = srcSumQty.add(entryRow.getBigDecimal("baseqty").abs());
                } else {
                    // 目标单数量取绝对值累加
                    destSumQty = destSumQty.add(entryRow.getBigDecimal("baseqty").abs());
                }
            }
            if (destSumQty.compareTo(srcSumQty) >= 0) {
                info.set("iscompleted", "1");
            }
        }
    }

    private void createGroupBillRecord(DataSet dataSet) {
        // Drops reversal rows whose return application line has no sales-out source, because the
        // first left join left saloutbillentryid null for them.
        dataSet = dataSet.filter("saloutbillentryid <> null");
        for (Row row : dataSet) {
            sucessCalBillIds.add(row.getLong("destcalbillid"));
            String key = row.getString("saloutbillentryid") + "#";
            // Rows for the same sales-out entry are appended to one list, which becomes one group
            // value.
            List<Map<Object, Object>> maps = groupBillRecordMap.get(key);
            if (maps == null) {
                maps = new ArrayList<>(16);
            }
            Map<Object, Object> map = new HashMap<>(16);
            map.put("type", "1");//被冲回的单据
            map.put("bizbillid", row.get("destbizbillid"));
            map.put("billid", row.get("destcalbillid"));
            map.put("billentryid", row.get("destcalbillentryid"));
            map.put("billno", row.get("destcalbillno"));
            map.put("bizdate", row.getDate("destbizdate"));
            map.put("bookdate", row.getDate("destbookdate"));
            map.put("material", row.get("destmaterial"));
            map.put("owner", row.get("destowner"));
            map.put("baseqty", row.get("destqty"));
            map.put("ischargeoffed", row.get("destischargeoffed"));
            // occupiedqty starts as the full quantity. A reversal line is weighted by its absolute
            // quantity, and a source line is weighted by 1.
            map.put("occupiedqty", row.get("destqty"));
            map.put("weight", row.getBigDecimal("destqty").abs());
            maps.add(map);
            Object srcCalBillEntryId = row.get("srccalbillentryid");
            // Several reversal rows can join the same source line; only the first one adds it.
            if (srcBillEntryIdSet.add(srcCalBillEntryId)) {//源单行已添加过则不再重复添加
                map = new HashMap<>(16);
                map.put("type", "0");//源单
                map.put("bizbillid", row.get("srcbizbillid"));
                map.put("billid", row.get("srccalbillid"));
                map.put("billentryid", srcCalBillEntryId);
                map.put("billno", row.get("srccalbillno"));
                map.put("bizdate", row.get("srcbizdate"));
                map.put("bookdate", row.get("srcbookdate"));
                map.put("material", row.get("srcmaterial"));
                map.put("owner", row.get("srcowner"));
                map.put("baseqty", row.get("srcqty"));
                map.put("ischargeoffed", row.get("srcischargeoffed"));
                map.put("occupiedqty", row.get("srcqty"));
                map.put("weight", BigDecimal.ONE);
                maps.add(map);
            }
            groupBillRecordMap.put(key, maps);
        }
    }

    private DataSet getJoinDataSet(DataSet destBillDataSet, DataSet applyBillDataSet, DataSet srcBillDataSet) {
        // The first left join on applybillentryid adds saloutbillentryid to each reversal row. The
        // second, on saloutbillentryid, adds the source cost bill fields, which stay null where no
        // source matches.
        DataSet dataSet = destBillDataSet
                .join(applyBillDataSet, JoinType.LEFT)//退货申请单行id
                .on("applybillentryid", "applybillentryid")
                .select("destbizbillid,destcalbillid,destcalbillentryid,destcalbillno,destbizdate,destbookdate,destmaterial,destowner,destqty,destischargeoffed".split(","),
                        ("saloutbillentryid").split(","))
                .finish().join(srcBillDataSet, JoinType.LEFT)
                .on("saloutbillentryid", "saloutbillentryid")
                .select("destbizbillid,destcalbillid,destcalbillentryid,destcalbillno,destbizdate,destbookdate,destmaterial,destowner,destqty,destischargeoffed".split(","),
                        "srcbizbillid,srccalbillid,srccalbillentryid,srccalbillno,srcbizdate,srcbookdate,srcmaterial,srcowner,srcqty,srcischargeoffed,saloutbillentryid".split(","))
                .finish();
        return dataSet;
    }

    private DataSet getSrcBillDataSet(DataSet copy) {
        Set<Object> srcEntryIds = new HashSet<>(16);
        Set<Object> srcBillIds = new HashSet<>(16);
        // Collects sales-out entry and bill ids from the return application lines to narrow the
        // source query.
        for (Row row : copy) {
            srcEntryIds.add(row.get("saloutbillentryid"));
            srcBillIds.add(row.get("saloutbillid"));
        }
        QFilter srcFilter = new QFilter("entry.bizbillentryid", "in", srcEntryIds);
        srcFilter.and("bizbillid", "in", srcBillIds);
        // Only positive-quantity sales-out cost bill entries can be sources.
        srcFilter.and("entry.baseqty", ">", 0);
        srcFilter.and("bizentityobject", "=", "im_saloutbill");
        DataSet srcBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_outcalbill", srcCalBillSelects, srcFilter.toArray(), null);
        return srcBillDataSet;
    }

    private DataSet getApplyBillDataSet(DataSet copy) {
        Set<Object> applyBillEntryIds = new HashSet<>();//被冲回单据上游退货申请单行
        for (Row row : copy) {
            // Collects the return application line ids recorded as the source entries of the
            // reversal cost bill lines.
            applyBillEntryIds.add(row.get("applybillentryid"));
        }
        QFilter applyFilter = new QFilter("billentry.id", "in", applyBillEntryIds);//退货申请单行id
        // Only return application lines whose source is a sales-out bill are kept.
        applyFilter.and("billentry.srcbillentity", "=", "im_saloutbill");
        DataSet applyBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "sm_returnapply", applyBillSelects, applyFilter.toArray(), null);
        return applyBillDataSet;
    }

    private DataSet getDestBillDataSet(DynamicObject[] calbills) {
        Set<Object> destBillIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : calbills) {
            destBillIds.add(dynamicObject.getPkValue());
        }
        QFilter destFilter = new QFilter("id", "in", destBillIds);//被冲回成本计算单id
        // Only negative-quantity sales-out cost bill entries raised from a return application
        // count as reversals.
        destFilter.and("entry.baseqty", "<", 0);//负数
        destFilter.and("bizentityobject", "=", "im_saloutbill");
        destFilter.and("entry.srcbillentity", "=", "sm_returnapply");
        DataSet destBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_outcalbill", destCalBillSelects, destFilter.toArray(), null);
        return destBillDataSet;
    }
}
