/*
 * Holds labels and separators for data-check messages; each label ends in a full-width colon, so
 * the value follows directly. Entries are joined by SEPERATOR.
 */
package kd.fi.cal.common.constant;

/**
 * 数据巡检异常描述中的标签与分隔符
 */
public class DataCheckConstant {

    public static final String SEPERATOR = "；";
    public static final String COLON_ZH = "：";
    public static final String COSTACCOUNT = "成本账簿：";
    public static final String BILLNO = "单据编号：";
    public static final String MATERIAL_NAME = "物料：";

    private DataCheckConstant() {
    }
}
