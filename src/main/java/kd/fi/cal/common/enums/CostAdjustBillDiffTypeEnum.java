/*
 * Pairs each difference-type code with a localized description. For example, FEE_DIFF's code "K"
 * selects the field diff_k.
 */
package kd.fi.cal.common.enums;

/**
 * 成本调整单、标准成本差异单的差异类型，差异字段为 diff_ + 小写编码
 */
public enum CostAdjustBillDiffTypeEnum {
    ACT_COST("B", new MultiLangEnumBridge("实际成本", "CostAdjustBillDiffTypeEnum_0", "fi-cal-business")),
    ORDER_DIFF("G", new MultiLangEnumBridge("订单差异", "CostAdjustBillDiffTypeEnum_1", "fi-cal-business")),
    FEE_DIFF("K", new MultiLangEnumBridge("费用差异", "CostAdjustBillDiffTypeEnum_2", "fi-cal-business")),
    OTHER_DIFF("Y", new MultiLangEnumBridge("其他差异", "CostAdjustBillDiffTypeEnum_3", "fi-cal-business"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    CostAdjustBillDiffTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        // Resolved through the bridge on each call, so the text follows the current language.
        return bridge.getDescription();
    }
}
