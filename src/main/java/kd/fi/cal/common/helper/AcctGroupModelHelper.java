/*
 * Reads two database switches and, from the account-level group switch, picks the group record
 * entity and the name of its accounting entry ID field, so callers query the new or the old group
 * record consistently.
 */
package kd.fi.cal.common.helper;

import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * 成组模型开关：账簿级成组新模型（成组记录 cal_account_grouprecord）与业务单成组模型，
 * 由数据库参数 ACCOUNTGROUP_NEWMODEL、BIZGROUP_MODEL 控制（升级任务置为 true）。
 */
public class AcctGroupModelHelper {

    /**
     * 是否账簿级成组新模型
     */
    public static boolean isNewGroupModel() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTGROUP_NEWMODEL);
    }

    /**
     * 是否业务单成组模型
     */
    public static boolean isBizGroupModel() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.BIZGROUP_MODEL);
    }

    /**
     * 成组记录分录中核算单分录ID的字段标识
     */
    public static String getCalEntryIdKey() {
        // This follows the same switch as getGroupRecKey, so the field name always matches the
        // entity that method returns.
        return isNewGroupModel() ? "calentryid" : "billentryid";
    }

    /**
     * 成组记录的实体标识
     */
    public static String getGroupRecKey() {
        return isNewGroupModel() ? "cal_account_grouprecord" : "cal_groupbillrecord";
    }
}
