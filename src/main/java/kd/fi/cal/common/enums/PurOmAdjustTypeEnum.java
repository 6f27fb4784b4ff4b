/*
 * Codes for whether a subcontract write-off adjustment adds or deletes.
 */
package kd.fi.cal.common.enums;

/**
 * 委外核销调整类型
 */
public enum PurOmAdjustTypeEnum {
    ADJUST_ADD("A"), // 新增
    ADJUST_DELETE("B"); // 删除

    private final String value;

    PurOmAdjustTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
