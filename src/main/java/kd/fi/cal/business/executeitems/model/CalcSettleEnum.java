/*
 * Defines codes for settlement source types, settlement results and settlement statuses, each
 * pairing a stored string code with a multilingual label. getEnumByValue maps a stored code back
 * to a constant and ignores the source-type constants.
 */
package kd.fi.cal.business.executeitems.model;

import kd.fi.cal.common.enums.MultiLangEnumBridge;

/**
 * @Description: 关联结算 相关枚举 <br>
 */
public enum CalcSettleEnum {
    /* 来源单位类型 */
    OPTYPE_LIST("10", new MultiLangEnumBridge("列表", "CalcSettleEnum_0", "macc-cad-business")),
    OPTYPE_BILL("20", new MultiLangEnumBridge("单据", "CalcSettleEnum_1", "macc-cad-business")),
    OPTYPE_REPORT("30", new MultiLangEnumBridge("报表", "CalcSettleEnum_2", "macc-cad-business")),
    /**
     * Code 40 is also used by SETTLESUB_SUCC and SETTLESTATUS_SUCC, so codes are not unique across
     * the groups.
     */
    OPTYPE_FORM("40", new MultiLangEnumBridge("表单", "CalcSettleEnum_3", "macc-cad-business")),

    /* 结算方案结果 */
    SETTLESUB_SUCC("40", new MultiLangEnumBridge("成功", "CalcSettleEnum_14","macc-cad-business")),

    /* 结算状态 */
    SETTLESTATUS_UNEXEC("10", new MultiLangEnumBridge("未执行", "CalcSettleEnum_11", "macc-cad-business")),
    SETTLESTATUS_RUN("20", new MultiLangEnumBridge("运行中", "CalcSettleEnum_12", "macc-cad-business")),
    SETTLESTATUS_WARN("30", new MultiLangEnumBridge("警告", "CalcSettleEnum_13","macc-cad-business")),
    SETTLESTATUS_SUCC("40", new MultiLangEnumBridge("成功", "CalcSettleEnum_14","macc-cad-business")),
    SETTLESTATUS_FAIL("50", new MultiLangEnumBridge("失败", "CalcSettleEnum_15", "macc-cad-business")),
    SETTLESTATUS_ABORT("60", new MultiLangEnumBridge("中止计算", "CalcSettleEnum_16", "macc-cad-business")),
	SETTLESTATUS_CONFIRM("70", new MultiLangEnumBridge("待确认", "CalcSettleEnum_17","macc-cad-business")),
	;

    private String value;
    private MultiLangEnumBridge bridge;

    CalcSettleEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return bridge.getDescription();
    }

    public static CalcSettleEnum getEnumByValue(String value) {
        // The search returns the first match in declaration order. For "40", OPTYPE_FORM is
        // skipped and SETTLESUB_SUCC comes before SETTLESTATUS_SUCC, so SETTLESUB_SUCC is
        // returned.
        for (CalcSettleEnum settleEnum : CalcSettleEnum.values()) {
            // 存储的是结算状态（结果）编码，来源单位类型的编码与之重复，不参与查找
            if (!settleEnum.name().startsWith("OPTYPE_") && settleEnum.getValue().equals(value)) {
                return settleEnum;
            }
        }
        // An unknown code, or null, matches nothing and yields null, so callers must check the
        // result.
        return null;
    }
}
