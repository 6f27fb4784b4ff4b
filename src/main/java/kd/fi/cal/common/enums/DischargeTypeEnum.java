package kd.fi.cal.common.enums;

/**
 * 暂估冲回方式
 */
public enum DischargeTypeEnum {
    BILLCOMECLEAR("A", new MultiLangEnumBridge("单到冲回", "DischargeTypeEnum_0", "fi-cal-business")),
    BEGINPERIODCLEAR("B", new MultiLangEnumBridge("期初冲回", "DischargeTypeEnum_1", "fi-cal-business")),
    UNCLEAR("C", new MultiLangEnumBridge("不冲回", "DischargeTypeEnum_2", "fi-cal-business"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    DischargeTypeEnum(String value, MultiLangEnumBridge bridge) {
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
