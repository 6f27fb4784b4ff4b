/*
 * Codes for how abnormal costs are summarised; by divide basis is the only one defined.
 */
package kd.fi.cal.common.enums;

/**
 * 异常成本汇总方式
 */
public enum SumTypeEnum {
    HUAFENYIJU("A"); // 按划分依据

    private final String value;

    SumTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
