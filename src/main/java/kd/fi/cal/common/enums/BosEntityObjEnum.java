/*
 * Maps a business bill object to its entity key; getValue gives the key used for loads and
 * queries.
 */
package kd.fi.cal.common.enums;

/**
 * 业务单据对象
 */
public enum BosEntityObjEnum {
    IM_PURINBILL("im_purinbill"); // 采购入库单

    private final String value;

    BosEntityObjEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
