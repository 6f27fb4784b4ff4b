/*
 * Status codes for inventory-costing check results. Each constant pairs a one-letter stored code,
 * "A" through "F", with a display name loaded from resources. getValue is what callers compare and
 * store; DataRepairExecutor, for example, matches "B" for ERROR and writes "F" for REPAIRED.
 */
package kd.fi.cal.business.datacheck;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description: 存货核算巡检结果状态
 */
public enum ResultStatus {

    /**
     * These letters are the stored codes, so changing one makes existing entrystatus values no
     * longer match.
     */
    WARNING("A",getWarning()),
    ERROR("B",getError()),
    EXCEPTION("C",getException()),
    SUCCESS("D",getSuccess()),
    PARTREPAIRED("E",getPartRepaired()),
    REPAIRED("F",getRepaired());

    private String value;
    private String name;

    /**
     * The display text is fetched once, while the constants are initialized.
     */
    ResultStatus(String value,String desc){
        this.value = value;
        this.name = desc;
    }

    /**
     * WARNING and ERROR reuse resource keys named after AlarmLevel, so their text comes from those
     * entries.
     */
    private static String getWarning() {
        return ResManager.loadKDString("警告","AlarmLevel_1","fi-cal-business");
    }

    private static String getError() {
        return ResManager.loadKDString("失败","AlarmLevel_2","fi-cal-business");
    }

    private static String getException() {
        return ResManager.loadKDString("异常","ResultStatus_3","fi-cal-business");
    }

    private static String getSuccess() {
        return ResManager.loadKDString("成功","ResultStatus_4","fi-cal-business");
    }

    private static String getPartRepaired() {
        return ResManager.loadKDString("部分修复","ResultStatus_5","fi-cal-business");
    }

    private static String getRepaired() {
        return ResManager.loadKDString("已修复","ResultStatus_6","fi-cal-business");
    }

    public String getValue(){
        return value;
    }
    public String getName(){
        return name;
    }
}
