/*
 * Shares the "." delimiter between group long-number levels, used to match subgroups by prefix.
 */
package kd.fi.cal.business.fallprice;

/**
 * 跌价准备的公共方法
 */
public class FallPriceHelper {

    /** 分组长编码的层级分隔符 */
    private static final String LONG_NUMBER_DLM = ".";

    /**
     * 物料分组长编码的层级分隔符，用于判断下级分组（下级长编码 = 上级长编码 + 分隔符 + ...）
     */
    public static String getMatGroupDLM() {
        return LONG_NUMBER_DLM;
    }
}
