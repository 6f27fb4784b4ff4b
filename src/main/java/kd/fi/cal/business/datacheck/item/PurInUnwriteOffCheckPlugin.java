/*
 * Checks cost records that come from purchase inbound bills. For each record entry it compares the
 * material cost with the material cost that the enabled calculation bill rules carry from the
 * inbound bill into the inbound calculation bill. collectExceptionObj collects the business bill
 * ids from the incoming rows. getPurInBillDS then builds one ORM input per matching rule over
 * those bills, and the two data sets are inner-joined on the business bill entry id. Each joined
 * row whose two costs differ becomes an exception keyed by the cost record entry id, and its
 * description names the cost account, bill number, material number and both amounts.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.constant.DataCheckConstant;
import kd.fi.cal.common.enums.BosEntityObjEnum;

/**
 *@Description 未核销的采购入库单核算成本记录材料成本与核算入库单材料成本一致性校验
**/
public class PurInUnwriteOffCheckPlugin extends DataEntityDataCheck {

    @Override
    protected String getDataEntityType() {
        return "cal_costrecord";
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        // Iterating a copy to collect the ids leaves the original data set available for the join
        // below.
        DataSet dataSetCopy = dataSet.copy();
        Set<Long> bizBillids = new HashSet<>();
        for (Row row : dataSetCopy) {
            bizBillids.add(row.getLong("bizbillid"));
        }
        //关联核算入库单据和对应单据规则得到对应字段和形成计算类单据的字段的值
        DataSet calInDataSet = getPurInBillDS(bizBillids);
        // The inner join drops cost record entries that no rule row matches, so those are never
        // reported. The where clause keeps only entries whose costs differ, for example a
        // materialcost of 100 against a calinmaterialcost of 95.
        dataSet = dataSet.join(calInDataSet, JoinType.INNER).on("bizbillentryid", "calinbizbillentryid").
                select(getExceptionSelectedFields().split(","),new String[]{"calinmaterialcost"}).finish().where("materialcost <> calinmaterialcost");
        List<ExceptionObj> exceptionObjs = new LinkedList<>();
        for (Row row : dataSet) {
            ExceptionObj exceptionObj = new ExceptionObj(row.getLong("entryid"), this.getDataEntityType());
            // stripTrailingZeros followed by toPlainString prints 12.5000 as "12.5" and 100.00 as
            // "100" rather than in exponent form.
            String msg = String.format(ResManager.loadKDString("未核销的采购入库单核算成本记录材料成本“%1$s”入库核算单材料成本“%2$s”。","PurInUnwriteOffCheckPlugin_2","fi-cal-business",new Object[0]), row.getBigDecimal("materialcost").stripTrailingZeros().toPlainString(), row.getBigDecimal("calinmaterialcost").stripTrailingZeros().toPlainString());
            exceptionObj.setDescription(DataCheckConstant.COSTACCOUNT
                    + row.getString("costaccountnumber") + DataCheckConstant.SEPERATOR
                    + DataCheckConstant.BILLNO
                    + row.getString("billno") + DataCheckConstant.SEPERATOR
                    + DataCheckConstant.MATERIAL_NAME
                    + row.getString("materialnum") + DataCheckConstant.SEPERATOR + msg);
            exceptionObjs.add(exceptionObj);
        }
        return exceptionObjs;
    }

    /**
    *@Description 获取核算入库单的计算类单据取值字段
    **/
    private DataSet getPurInBillDS(Set<Long> bizBillids) {
        //查询所有启用的到计算类单据的单据规则
        QFilter billTypesf = new QFilter("sourcebill.number", "=", "im_purinbill");
        // Only rule field mappings whose source field is materialcost are read.
        QFilter mainFieldsf = new QFilter("fieldmap.sourcefield","in",new String[]{"materialcost"});
        QFilter enablef = new QFilter("enable","=",Boolean.TRUE);
        QFilter calbilltype = new QFilter("calbill","=","cal_incalbill");
        //key ruleid ,v filter_tag
        Map<Long,String> ruleid2FilterMap = new HashMap<>(4);
        //key ruleid v sourcefield as calfield
        Map<Long, Set<String>> selectMap = new HashMap<>(4);
        //构建各个过滤条件的过滤器
        try (DataSet billRuleDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_calbillrule","id,filter_tag,sourcebill.number as srcbillnum,fieldmap.calfield as calfield,fieldmap.sourcefield as sourcefield",new QFilter[]{billTypesf,mainFieldsf,enablef,calbilltype},null)) {
            // Each row is one field mapping of a rule, so the same rule id can appear on several
            // rows.
            for (Row row : billRuleDs) {
                Long id = row.getLong("id");
                String calField = row.getString("calfield");
                String sourcefield = row.getString("sourcefield");
                String filter = row.getString("filter_tag");
                //选取字段可能包含分录字段和头字段,所以获取字段的全路径
                String fieldPath = getAllFieldPath("im_purinbill", sourcefield);
                // Select expressions are grouped per rule id, which later gives one input per
                // rule.
                Set<String> selects = selectMap.computeIfAbsent(id, k -> new HashSet<>(16));
                selects.add(fieldPath + " as " + calField);
                // Rows that share a rule id share its filter_tag, so overwriting the map entry
                // keeps the same value.
                ruleid2FilterMap.put(id,filter);
            }
        }
        List<Input> inputs = new ArrayList<>(4);
        //单据规则可能有多条，所以这里构建多个单据模型input，并构建过滤条件的过滤器
        for (Map.Entry<Long, Set<String>> id2Selects : selectMap.entrySet()) {
            Set<String> selects = id2Selects.getValue();
            Long ruleid = id2Selects.getKey();
            String filter = ruleid2FilterMap.get(ruleid);
            // "1=1" leaves the bills unrestricted when the rule has no filter.
            QFilter setFilter = QFilter.of("1=1");
            if(StringUtils.isNotEmpty(filter)){
                // filter_tag holds a JSON FilterCondition, which is built into a QFilter against
                // the im_purinbill metadata.
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
                FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType("im_purinbill"), filterCondition);
                filterBuilder.buildFilter();
                setFilter = filterBuilder.getQFilter();
            }
            QFilter bizFilter = new QFilter("id","in",bizBillids);
            // Each input returns the bill id, the entry id and the mapped source field, aliased to
            // the rule's calfield. The rule filter and the bill-id restriction are both applied.
            Input inBill = new OrmInput(this.getClass().getName(),"im_purinbill", "id as bizbillid,billentry.id as bizbillentryid," + String.join(",", selects), new QFilter[]{bizFilter,setFilter});
            inputs.add(inBill);
        }
        // With no enabled rule, an empty data set with the same column names is returned, so the
        // join yields no rows and no exceptions are raised.
        if (inputs.isEmpty()) {
            RowMeta rowMeta = ORM.create().createRowMeta("cal_incalbill", "bizbillid,entry.bizbillentryid as calinbizbillentryid,entry.materialcost as calinmaterialcost");
            DataSet emptyDs = Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(16), rowMeta);
            return emptyDs;
        }
        // The rule inputs are combined into one data set. The select expects the calfield alias to
        // be materialcost and renames the columns so they do not clash with the cost record's
        // bizbillentryid and materialcost.
        DataSet ds = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
        return ds.select("bizbillid,bizbillentryid as calinbizbillentryid,materialcost as calinmaterialcost");
    }

    /**
     * 获取某个字段的全路径
     */
    private  String getAllFieldPath(String billEntityNum, String calField) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntityNum);
        Map<String, IDataEntityProperty> billAllFields = dataEntityType.getAllFields();
        // The parent type of the property decides whether an entry prefix is needed.
        IDataEntityProperty property = billAllFields.get(calField);
        IDataEntityType parentProp = property.getParent();
        return getFieldPath(calField,parentProp);
    }

    /**
     * 获取某个字段的全字段路径，递归查找。
     */
    private  String getFieldPath(String field,IDataEntityType parentProp){
        // A field that sits in an entry is prefixed with the entry name, for example materialcost
        // in billentry becomes "billentry.materialcost". The recursion keeps climbing through
        // nested entries, and header fields are returned unchanged.
        if(parentProp instanceof EntryType){
            field = parentProp.getName()+"."+field;
            return getFieldPath(field,parentProp.getParent());
        }
        return field;
    }



    @Override
    protected Set<String> getSelectedFields() {
        // These aliases (entryid, materialcost, bizbillentryid and so on) are the column names
        // that the join and the exception description read.
        String selectedFields = "id,billnumber,bizbillid,costaccount.number as costaccountnumber,billno,entry.id as entryid,entry.material as material,entry.material.number as materialnum,entry.material.name as materialname,entry.materialcost as materialcost,entry.bizbillentryid as bizbillentryid";
        return new HashSet<>(Arrays.asList(selectedFields.split(",")));
    }

    /**
     *核算单相关字段
     */
    private String getCalInSelectedFields(){
        return "bizbillno,entry.material as calinmaterial,entry.material.number as calinmaterialnum,entry.materialcost as calinmaterialcost,entry.bizbillentryid as calinbizbillentryid";
    }

    /**
     *差异明细字段
     */
    private String getExceptionSelectedFields(){
        // These are the columns kept from the cost record side of the join, so each one must be an
        // alias defined in getSelectedFields.
        return "id,billno,costaccountnumber,entryid,material,materialnum,materialcost";
    }


    @Override
    protected void addDataCheckFilter(List<QFilter> fList) {
        // The check is limited to cost records created from purchase inbound bills, excluding any
        // record flagged as split or as created by a split.
        QFilter qFilter = new QFilter("bizentityobject", "=", BosEntityObjEnum.IM_PURINBILL.getValue());
        qFilter.and("issplit", "=", '0');
        qFilter.and("issplitcreate", "=", '0');
        fList.add(qFilter);
        // The parent's filters are added after this one.
        super.addDataCheckFilter(fList);
    }
}
