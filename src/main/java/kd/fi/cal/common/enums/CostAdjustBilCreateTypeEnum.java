/*
 * Pairs each creation-type code of cost adjustment bills with a localized description. Most codes
 * are one letter, but purchase adjusted estimate uses "B-A1". getEnumDesc looks a code up by a
 * linear scan over all values.
 */
package kd.fi.cal.common.enums;

/**
 * 成本调整单（及标准成本差异单）的生成方式 createtype
 */
public enum CostAdjustBilCreateTypeEnum {
    HAND("A", new MultiLangEnumBridge("手工新增", "CostAdjustBilCreateTypeEnum_0", "fi-cal-business")),
    PUR_WIRTEOFF("B", new MultiLangEnumBridge("采购核销", "CostAdjustBilCreateTypeEnum_1", "fi-cal-business")),
    BILL_SYNC("C", new MultiLangEnumBridge("单据同步", "CostAdjustBilCreateTypeEnum_2", "fi-cal-business")),
    FEE_SHARE("D", new MultiLangEnumBridge("费用分摊", "CostAdjustBilCreateTypeEnum_3", "fi-cal-business")),
    HAND_IMPORT("E", new MultiLangEnumBridge("手工引入", "CostAdjustBilCreateTypeEnum_4", "fi-cal-business")),
    CAL_OUT_TAILING("G", new MultiLangEnumBridge("出库核算尾差调整", "CostAdjustBilCreateTypeEnum_5", "fi-cal-business")),
    CAL_OUT_GROUP("H", new MultiLangEnumBridge("成组成本调整", "CostAdjustBilCreateTypeEnum_6", "fi-cal-business")),
    FEE_ESTIMATE("I", new MultiLangEnumBridge("费用暂估", "CostAdjustBilCreateTypeEnum_7", "fi-cal-business")),
    FEE_SHARE_RUSH_BACK("J", new MultiLangEnumBridge("费用暂估冲回", "CostAdjustBilCreateTypeEnum_8", "fi-cal-business")),
    END_BAL_BILL("K", new MultiLangEnumBridge("期末余额调整", "CostAdjustBilCreateTypeEnum_9", "fi-cal-business")),
    OM_WRITEOFF("U", new MultiLangEnumBridge("委外核销", "CostAdjustBilCreateTypeEnum_10", "fi-cal-business")),
    DIFF_SHARE("W", new MultiLangEnumBridge("差异分摊", "CostAdjustBilCreateTypeEnum_11", "fi-cal-business")),
    PUR_ADJUSTESTIMATE("B-A1", new MultiLangEnumBridge("采购调暂估", "CostAdjustBilCreateTypeEnum_12", "fi-cal-business"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    CostAdjustBilCreateTypeEnum(String value, MultiLangEnumBridge bridge) {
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

    /**
     * 按生成方式编码取描述，未知编码返回 null
     */
    public static String getEnumDesc(String value) {
        // For example, "D" returns the fee share description. An unknown code or null matches
        // nothing, because value.equals(null) is false, so the result is null.
        for (CostAdjustBilCreateTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.getDesc();
            }
        }
        return null;
    }
}
