/*
 * Maps each valuation method to the one-letter code stored in accounttype; getValue returns that
 * code for queries and comparisons.
 */
package kd.fi.cal.common.enums;

/**
 * 计价方法（核算成本记录分录、余额表的 accounttype）
 */
public enum AccountTypeEnum {
    ADD_AVERAGE("A"), // 月加权平均
    SPECIAL_ACCT("B"), // 个别计价
    MOVE_ADD_AVERAGE("C"), // 移动加权平均
    STANDARDCOST("D"), // 标准成本
    FIN_FOUT("E"), // 先进先出（实时）
    FIN_FOUT_PERIOD("F"); // 先进先出（月末）

    private final String value;

    AccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
