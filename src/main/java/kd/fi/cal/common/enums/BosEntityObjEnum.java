package kd.fi.cal.common.enums;

/**
 * 业务单据对象
 */
public enum BosEntityObjEnum {
    IM_PURINBILL("im_purinbill", new MultiLangEnumBridge("采购入库单", "BosEntityObjEnum_0", "fi-cal-business"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    BosEntityObjEnum(String value, MultiLangEnumBridge bridge) {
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
