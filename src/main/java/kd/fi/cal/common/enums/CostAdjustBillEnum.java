package kd.fi.cal.common.enums;

/**
 * 成本调整单生成方式（旧枚举，与 CostAdjustBilCreateTypeEnum 同码）
 */
public enum CostAdjustBillEnum {
    PURCHASEAUTO("B", new MultiLangEnumBridge("采购核销自动生成", "CostAdjustBillEnum_0", "fi-cal-business")),
    OUTSOURCEAUTO_DIFF("U", new MultiLangEnumBridge("委外核销自动生成", "CostAdjustBillEnum_1", "fi-cal-business")),
    FEESHARE("D", new MultiLangEnumBridge("费用分摊", "CostAdjustBillEnum_2", "fi-cal-business")),
    COST_ESTIMATE("I", new MultiLangEnumBridge("费用暂估", "CostAdjustBillEnum_3", "fi-cal-business")),
    COST_STRIKE("J", new MultiLangEnumBridge("费用暂估冲回", "CostAdjustBillEnum_4", "fi-cal-business")),
    PREV_COST_ADJUST("N", new MultiLangEnumBridge("前期出库成本调整", "CostAdjustBillEnum_5", "fi-cal-business"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    CostAdjustBillEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return bridge.getDescription();
    }
}
