/*
 * Loads the cost account and accounting period data objects from ids given in UI or task
 * parameters, and returns null instead of loading when an id is absent. The period loader also
 * treats 0 as absent.
 */
package kd.fi.cal.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 由界面/任务参数中的id取核算用的数据包
 */
public class CalculateUIParamsHelper {

    /**
     * The private constructor leaves only the static loaders for use.
     */
    private CalculateUIParamsHelper() {
    }

    /**
     * 成本账簿数据包，id 为空时返回 null
     */
    public static DynamicObject getCostAccount(Long costAccountId) {
        return costAccountId == null ? null : BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
    }

    /**
     * 会计期间数据包，id 为空或 0 时返回 null
     */
    public static DynamicObject getCalPeriod(Long periodId) {
        return periodId == null || periodId == 0L ? null : BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
    }
}
