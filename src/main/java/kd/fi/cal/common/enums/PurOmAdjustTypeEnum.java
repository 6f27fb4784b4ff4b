package kd.fi.cal.common.enums;

/**
 * 委外核销调整类型
 */
public enum PurOmAdjustTypeEnum {
    ADJUST_ADD("A", new MultiLangEnumBridge("新增", "PurOmAdjustTypeEnum_0", "fi-cal-business")),
    ADJUST_DELETE("B", new MultiLangEnumBridge("删除", "PurOmAdjustTypeEnum_1", "fi-cal-business"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    PurOmAdjustTypeEnum(String value, MultiLangEnumBridge bridge) {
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
