/*
 * Checks that each merged difference bill (cal_costdiffgroupbill, status C) carries the same
 * amounts as the sum of the difference bills that point to it through entryentity.groupdiffbillid.
 * The amount field names come from CalDiffGroupSettingHelper.getAmountFields. collectExceptionObj
 * collects the merged bill ids and queries the difference bills that reference them, summing each
 * amount field per merged bill id into a map. It then walks the merged bills, rounding both sides
 * to the currency's amount precision. A merged bill is reported when no difference bill references
 * it or when any field differs. Nothing is checked unless the isgroupdiffbill parameter is "true".
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalDiffGroupSettingHelper;
import kd.fi.cal.common.util.CommonUtils;

public class DiffGroupBillAdjustAmtCheck extends DataEntityDataCheck{

    /**
     * Amount field names used both for the summing query and for the comparison; filled once in
     * the constructor.
     */
    Set<String> amountFields;

    public DiffGroupBillAdjustAmtCheck(){
        CalDiffGroupSettingHelper helper = new CalDiffGroupSettingHelper();
        amountFields = helper.getAmountFields();
    }

    @Override
    protected String getDataEntityType() {
        return "cal_costdiffgroupbill";
    }

    @Override
    protected Set<String> getSelectedFields() {
        CalDiffGroupSettingHelper helper = new CalDiffGroupSettingHelper();
        // The merged bill is read with the same amount field names as the difference bills, so
        // both sides can be compared by name; amtprecision drives the rounding below.
        Set<String> select = helper.getAmountFields();
        select.add("id");
        select.add("calorg.number as calorgnum");
        select.add("costaccount.number as costaccountnum");
        select.add("billno");
        select.add("currency.amtprecision as amtprecision");
        return select;
    }

    @Override
    protected void addDataCheckFilter(List<QFilter> fList) {
        QFilter q = new QFilter("billstatus", "=", "C");
        fList.add(q);
        // The status filter is added ahead of the parent's filters.
        super.addDataCheckFilter(fList);
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        List<ExceptionObj> resultObj = new ArrayList<>(16);
        String isgroupdiffbill = CalDbParamServiceHelper.getString("isgroupdiffbill",null);
        if (isgroupdiffbill!=null && "true".equals(isgroupdiffbill)) {

        }else {
            return resultObj;
        }
        Set<Long> groupDiffBillIds = new HashSet<Long>(16);
        // Iterating a copy keeps dataSet available for the comparison loop further down.
        for (Row row : dataSet.copy()) {
            groupDiffBillIds.add(row.getLong("id"));
        }
        if (groupDiffBillIds.isEmpty()) {
            return resultObj;
        }
        // entityType now describes cal_stdcostdiffbill; it is set before the range filter is built
        // and is used below to find each amount field's property.
        this.entityType = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
        List<QFilter> fList = analyseBizRangeFilter(param);
        QFilter billNoFilter = new QFilter("entryentity.groupdiffbillid", "in", groupDiffBillIds);
        fList.add(billNoFilter);

        StringBuilder selectFieldBuilder = new StringBuilder();
        selectFieldBuilder.append("entryentity.groupdiffbillid as groupdiffbillid,");
        for (String amountField : amountFields) {
            IDataEntityProperty fieldProperty = entityType.findProperty(amountField);
            // Fields on an entry need the entry prefix and an alias; e.g. adjustamt on entryentity
            // becomes "entryentity.adjustamt as adjustamt,", while a header field is just "name,".
            // trimComma later drops the trailing comma.
            if (fieldProperty.getParent() instanceof EntryType) {
                selectFieldBuilder.append(fieldProperty.getParent().getName()).append('.').append(amountField).append(" as ");
            }
            selectFieldBuilder.append(amountField).append(',');
        }
        // 差异单合计金额
        DataSet diffBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_stdcostdiffbill",
                    CommonUtils.trimComma(selectFieldBuilder.toString()),
                fList.toArray(new QFilter[0]), null);
        // Sums every amount field per merged bill id, so three difference bills of 10, 20 and 5
        // pointing to one merged bill give 35.
        GroupbyDataSet diffBillGroupDs = diffBillDs.groupBy(new String[]{"groupdiffbillid"});
        for (String amountField : amountFields) {
            diffBillGroupDs.sum(amountField);
        }
        diffBillDs = diffBillGroupDs.finish();
        Map<Long, Map<String, BigDecimal>> diffBillMap = new HashMap<>(16);
        for (Row row : diffBillDs) {
            Map<String, BigDecimal> amtMap = diffBillMap.get(row.getLong("groupdiffbillid"));
            // groupBy yields one row per id, so a fresh map is created for each id.
            if (amtMap == null) {
                amtMap = new HashMap<>(16);
            }
            for (String amountField : amountFields) {
                amtMap.put(amountField, row.getBigDecimal(amountField));
            }
            diffBillMap.put(row.getLong("groupdiffbillid"), amtMap);
        }


        MainEntityType diffGroupEntity = MetadataServiceHelper.getDataEntityType("cal_costdiffgroupbill");

        for (Row row : dataSet) {
            Long groupDiffBillId = row.getLong("id");
            Map<String, BigDecimal> diffBillAmtMap = diffBillMap.get(groupDiffBillId);
            int amtprecision = row.getInteger("amtprecision");
            // A merged bill that no difference bill references is reported and not compared.
            if (diffBillAmtMap == null) {
                ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_stdcostdiffbill");
                String langugeMsg = String.format(ResManager.loadKDString("核算组织“%1$s”，成本账簿“%2$s”，差异单对应合并单单据“%3$s”，根据合并单未获取到差异单数据。",
                        "DiffGroupBillAdjustAmtCheck_5", "fi-cal-business", new Object[0]),
                        row.getString("calorgnum"), row.getString("costaccountnum"), row.getString("billno"));
                exceptionObj.setDescription(langugeMsg);
                resultObj.add(exceptionObj);
                continue;
            }
            // 比较差异合并单与差异单合计的金额
            String amtMsg = null;
            for (String amountField : amountFields) {
                // Both sides are rounded HALF_UP to the currency precision before comparing; at
                // precision 2, 10.005 and 10.00 become 10.01 and 10.00 and differ, while 10.004
                // and 10.00 both become 10.00 and match.
                BigDecimal diffGroupBillAmt = row.getBigDecimal(amountField).setScale(amtprecision, RoundingMode.HALF_UP);
                BigDecimal diffBillmt = diffBillAmtMap.get(amountField).setScale(amtprecision, RoundingMode.HALF_UP);
                if (diffGroupBillAmt.compareTo(diffBillmt) != 0) {
                    // amtMsg stays null until the first differing field, so null afterwards means
                    // all fields agree; each difference appends the field's display name and both
                    // amounts.
                    if (amtMsg == null) {
                        amtMsg = "";
                    }
                    amtMsg += String.format(ResManager.loadKDString("%1$s：合并单（%2$s） 差异单（%3$s）",
                            "DiffGroupBillAdjustAmtCheck_7",
                            "fi-cal-business", new Object[0])
                            , diffGroupEntity.getProperty(amountField).getDisplayName(), diffGroupBillAmt.toString(), diffBillmt.toString());
                }
            }
            // All differing fields of one merged bill are reported together in a single exception.
            if (amtMsg != null) {
                amtMsg = String.format(ResManager.loadKDString("核算组织：%1$s，成本账簿：%2$s，差异单对应合并单单据编号：%3$s， 存在合并单金额与差异单金额不一致的数据：%4$s",
                        "DiffGroupBillAdjustAmtCheck_6",
                        "fi-cal-business", new Object[0]),
                        row.getString("calorgnum"), row.getString("costaccountnum"), row.getString("billno"), amtMsg);
                ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_stdcostdiffbill");
                exceptionObj.setDescription(amtMsg);
                resultObj.add(exceptionObj);
            }
        }

        return resultObj;
    }
}
