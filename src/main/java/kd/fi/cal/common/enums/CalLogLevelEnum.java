package kd.fi.cal.common.enums;

/**
 * 核算数据库日志（cal_dblog）级别，参数 dblog_level 列出要记录的级别
 */
public enum CalLogLevelEnum {
    ERROR("ERROR", new MultiLangEnumBridge("错误", "CalLogLevelEnum_0", "fi-cal-business")),
    WARN("WARN", new MultiLangEnumBridge("警告", "CalLogLevelEnum_1", "fi-cal-business")),
    INFO("INFO", new MultiLangEnumBridge("信息", "CalLogLevelEnum_2", "fi-cal-business"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    CalLogLevelEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return bridge.getDescription();
    }
}
