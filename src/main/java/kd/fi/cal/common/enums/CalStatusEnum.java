package kd.fi.cal.common.enums;

/**
 * 业务处理日志的核算状态
 */
public enum CalStatusEnum {
    ERROR("B", new MultiLangEnumBridge("核算失败", "CalStatusEnum_0", "fi-cal-business"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    CalStatusEnum(String value, MultiLangEnumBridge bridge) {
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
