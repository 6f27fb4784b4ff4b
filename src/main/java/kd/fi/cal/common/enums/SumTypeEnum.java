package kd.fi.cal.common.enums;

/**
 * 异常成本汇总方式
 */
public enum SumTypeEnum {
    HUAFENYIJU("A", new MultiLangEnumBridge("按划分依据", "SumTypeEnum_0", "fi-cal-business"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    SumTypeEnum(String value, MultiLangEnumBridge bridge) {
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
