/*
 * Defines the two alarm levels of check items, each with its stored code and a localized display
 * name. getByValue maps a stored code back to a level.
 */
package kd.fi.cal.business.datacheck;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description: 检查项的告警级别（检查任务分录上的 level）
 */
public enum AlarmLevel {

    /**
     * Display names are loaded once when the enum is initialized, and getName returns that same
     * string afterwards.
     */
    WARNING("A", getWarning()),
    ERROR("B", getError());

    private String value;
    private String name;

    AlarmLevel(String value, String name) {
        this.value = value;
        this.name = name;
    }

    private static String getWarning() {
        return ResManager.loadKDString("警告", "AlarmLevel_1", "fi-cal-business");
    }

    private static String getError() {
        return ResManager.loadKDString("失败", "AlarmLevel_2", "fi-cal-business");
    }

    /**
     * 按级别值取级别，未知或为空时按警告处理
     */
    public static AlarmLevel getByValue(String value) {
        // The stored value is the receiver of equals, so null input matches nothing and falls back
        // to WARNING instead of throwing. For example, "B" gives ERROR and "X" gives WARNING.
        for (AlarmLevel level : values()) {
            if (level.value.equals(value)) {
                return level;
            }
        }
        return WARNING;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
