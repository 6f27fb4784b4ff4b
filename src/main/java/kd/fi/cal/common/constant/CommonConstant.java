/*
 * Holds the preset write-off type ids used on share write-off records.
 */
package kd.fi.cal.common.constant;

/**
 * 核算公用常量
 */
public class CommonConstant {

    /** 核销类别（分摊勾稽记录 writeofftypeid）：实际费用分摊 */
    public static final Long HXLB_ACTUALFEE_SHARE = 100000000000000201L;

    /** 核销类别（分摊勾稽记录 writeofftypeid）：暂估费用分摊 */
    public static final Long HXLB_ESTFEE_SHARE = 100000000000000202L;

    private CommonConstant() {
    }
}
