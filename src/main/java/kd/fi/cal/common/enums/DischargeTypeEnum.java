/*
 * Codes for how a provisional estimate is reversed: on bill arrival, at period start, or never.
 */
package kd.fi.cal.common.enums;

/**
 * 暂估冲回方式
 */
public enum DischargeTypeEnum {
    BILLCOMECLEAR("A"), // 单到冲回
    BEGINPERIODCLEAR("B"), // 期初冲回
    UNCLEAR("C"); // 不冲回

    private final String value;

    DischargeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
