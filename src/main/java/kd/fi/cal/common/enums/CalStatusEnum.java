/*
 * Gives the stored code for a failed accounting status.
 */
package kd.fi.cal.common.enums;

/**
 * 业务处理日志的核算状态
 */
public enum CalStatusEnum {
    ERROR("B"); // 核算失败

    private final String value;

    CalStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
