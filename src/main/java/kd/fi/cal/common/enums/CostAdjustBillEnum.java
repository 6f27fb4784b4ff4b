package kd.fi.cal.common.enums;

/**
 * 成本调整单生成方式（旧枚举，与 CostAdjustBilCreateTypeEnum 同码）
 */
public enum CostAdjustBillEnum {
    PURCHASEAUTO("B"), // 采购核销自动生成
    OUTSOURCEAUTO_DIFF("U"), // 委外核销自动生成
    FEESHARE("D"), // 费用分摊
    COST_ESTIMATE("I"), // 费用暂估
    COST_STRIKE("J"), // 费用暂估冲回
    PREV_COST_ADJUST("N"); // 前期出库成本调整

    private final String value;

    CostAdjustBillEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
