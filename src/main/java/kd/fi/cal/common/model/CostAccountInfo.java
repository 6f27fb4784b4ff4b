/*
 * Immutable pair of a cost account id and whether standard cost is enabled for it. Both values are
 * fixed in the constructor and have no setters.
 */
package kd.fi.cal.common.model;

/**
 * 成本账簿的标准成本信息：初始核算单按账簿处理标准成本时缓存（成本账簿id → 信息）
 */
public class CostAccountInfo {

    private final Long costAccountId;
    private final boolean enableStandardCost;

    public CostAccountInfo(Long costAccountId, boolean enableStandardCost) {
        this.costAccountId = costAccountId;
        this.enableStandardCost = enableStandardCost;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public boolean isEnableStandardCost() {
        return enableStandardCost;
    }
}
