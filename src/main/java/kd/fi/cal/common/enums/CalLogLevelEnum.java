/*
 * Lists the levels cal_dblog can record, each value equal to its constant name.
 */
package kd.fi.cal.common.enums;

/**
 * 核算数据库日志（cal_dblog）级别，参数 dblog_level 列出要记录的级别
 */
public enum CalLogLevelEnum {
    ERROR("ERROR"), // 错误
    WARN("WARN"), // 警告
    INFO("INFO"); // 信息

    private final String value;

    CalLogLevelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
