/*
 * Records a difference amount on a detail param under its difference type, but only when the type
 * is recognized.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * 标准成本差异单：子要素明细行上按差异类型记录的差异金额（明细字段 ddiff_ + 小写差异类型）。
 */
public class CalStdcostdiffbillHelper {

    /**
     * 把差异金额记到明细参数的对应差异类型上；不认识的差异类型不记录
     *
     * @param diffType 差异类型（如 G 订单差异、M 标准成本调整差异）
     */
    public static void setParamSubDdiffAmt(String diffType, BigDecimal amt, CostAdjustDetailParams param) {
        // The membership test uses the lowercased type, but setDiffAmt receives the type as given;
        // a null amount is stored as zero.
        if (diffType != null && Arrays.asList(CostAdjustDetailParams.DIFF_TYPES).contains(diffType.toLowerCase())) {
            param.setDiffAmt(diffType, amt == null ? BigDecimal.ZERO : amt);
        }
    }
}
