/*
 * Reports standard cost difference bills that match an enabled difference-group setting but still
 * have no merged group bill. The overrides name the entity, the row filters and the selected
 * columns. collectExceptionObj takes the resulting DataSet and returns early when the merge
 * parameter is not "true" or no setting is enabled. Otherwise it compares each distinct bill with
 * each setting by bill form, business type and organization.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalDiffGroupSettingHelper;

/**
 * 符合差异单合并配置却未生成合并单的差异单校验
 */

public class DiffBillNoGroupCheck extends DataEntityDataCheck {

    @Override
    protected String getDataEntityType() {
        return "cal_stdcostdiffbill";
    }

    @Override
    protected void addDataCheckFilter(List<QFilter> fList) {
        // Only bills whose billstatus is C are checked.
        QFilter qFilter = new QFilter("billstatus", "=", "C");
        fList.add(qFilter);
        // 已生成合并单的差异单分录记有合并单id
        fList.add(new QFilter("entryentity.groupdiffbillid", "=", 0L));
    }

    @Override
    protected Set<String> getSelectedFields() {
        Set<String> fields = new HashSet<>(16);
        fields.add("id");
        // The bill form is aliased to bizobject so it can be compared with a setting's
        // bizentityobject.number.
        fields.add("billtype.billformid as bizobject");
        fields.add("biztype");
        fields.add("calorg");
        fields.add("calorg.number as calorgnum");
        fields.add("costaccount.number as costaccountnum");
        fields.add("billno");
        return fields;
    }


    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        List<ExceptionObj> resultObj = new ArrayList<>(16);
        // Any value other than exactly "true", including null, leaves merging off, so an empty
        // list is returned.
        String isgroupdiffbill = CalDbParamServiceHelper.getString("isgroupdiffbill",null);
        if (isgroupdiffbill!=null && "true".equals(isgroupdiffbill)) {
            //开启了差异合并规则
        }else {
            return resultObj;
        }

        CalDiffGroupSettingHelper helper = new CalDiffGroupSettingHelper();
        DynamicObjectCollection groupSettings = helper.getAllEnableSetting(null);
        if (groupSettings.isEmpty()) {
            return resultObj;
        }
        // Grouping on every selected column collapses duplicate rows of the same bill, so each
        // bill is tested once.
        dataSet = dataSet.groupBy(new String[]{"id", "bizobject", "biztype", "calorg", "calorgnum", "costaccountnum", "billno"}).finish();
        for (Row row : dataSet) {
            String bizObject = row.getString("bizobject");
            String bizType = row.getString("biztype");
            Long calorgId = row.getLong("calorg");

            for (DynamicObject groupSetting : groupSettings) {
                String settingBizObject = groupSetting.getString("bizentityobject.number");
                String settingBizType = groupSetting.getString("biztype");
                // A null or 0 organization on the setting applies to every organization; any other
                // value must equal the bill's calorg.
                Long settingOrgId = groupSetting.getLong("orgentry.org");

                if (settingBizObject.equals(bizObject) && settingBizType.equals(bizType)
                        && (settingOrgId == null || Long.compare(settingOrgId, 0) == 0 || Long.compare(settingOrgId, calorgId) == 0)) {
                    ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_stdcostdiffbill");
                    exceptionObj.setDescription(getErrorInfo(row, groupSetting));
                    resultObj.add(exceptionObj);
                    // Stopping at the first matching setting reports a bill once. For example, if
                    // two settings both match, only the first one's number appears in the message.
                    break;
                }
            }
        }

        return resultObj;
    }

    /**
     * Fills the localized template with the organization number, cost account number, bill number
     * and matching setting number.
     */
    private String getErrorInfo(Row row, DynamicObject groupSetting) {
        String errorMsg = String.format(
                ResManager.loadKDString("核算组织“%1$s”，成本账簿“ %2$s”，单据编号“%3$s”，符合差异单合并配置“ %4$s”，却未生成合并单。",
                        "DiffGroupBillAdjustAmtCheck_11",
                        "fi-cal-business", new Object[0]),
                row.getString("calorgnum"), row.getString("costaccountnum"), row.getString("billno"), groupSetting.getString("number"));
        return errorMsg;
    }

}
