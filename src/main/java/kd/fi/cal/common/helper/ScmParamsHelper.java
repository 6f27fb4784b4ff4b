/*
 * Checks a global inventory-management parameter by code. It counts as enabled when stored as "1"
 * or as "true" in any case, and anything else, including unset, counts as disabled.
 */
package kd.fi.cal.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 供应链（库存）全局参数：如 INV0004 记账日期等于业务日期、INV0005 业财一体化。
 */
public class ScmParamsHelper {

    /**
     * 库存管理应用
     */
    private static final String IM_APP_ID = "im";

    /**
     * 供应链参数是否启用（未设置为 false）
     */
    public static boolean isEnable(String paramCode) {
        Object value = SystemParamServiceHelper.getAppParameter(IM_APP_ID, "10", 0L, 0L, paramCode);
        return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }
}
