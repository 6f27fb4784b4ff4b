package kd.fi.cal.common.enums;

/**
 * 计价方法（核算成本记录分录、余额表的 accounttype）
 */
public enum AccountTypeEnum {
    ADD_AVERAGE("A", new MultiLangEnumBridge("月加权平均", "AccountTypeEnum_0", "fi-cal-business")),
    SPECIAL_ACCT("B", new MultiLangEnumBridge("个别计价", "AccountTypeEnum_1", "fi-cal-business")),
    MOVE_ADD_AVERAGE("C", new MultiLangEnumBridge("移动加权平均", "AccountTypeEnum_2", "fi-cal-business")),
    STANDARDCOST("D", new MultiLangEnumBridge("标准成本", "AccountTypeEnum_3", "fi-cal-business")),
    FIN_FOUT("E", new MultiLangEnumBridge("先进先出（实时）", "AccountTypeEnum_4", "fi-cal-business")),
    FIN_FOUT_PERIOD("F", new MultiLangEnumBridge("先进先出（月末）", "AccountTypeEnum_5", "fi-cal-business"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    AccountTypeEnum(String value, MultiLangEnumBridge bridge) {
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
