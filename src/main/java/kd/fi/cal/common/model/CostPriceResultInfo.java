/*
 * Collects the outcome of pricing one entry: a success flag, an error message, where the price
 * came from (source bill number, price name, scheme number) and unit costs in one of two shapes.
 * The detail flag tells readers which map is meaningful: per cost sub-element id or per entry cost
 * field name. The put methods only add to the maps; they never clear them or switch the flag.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 取价结果：一个分录按取价方案取到的单位成本（明细到成本子要素或按分录成本字段）及价格来源
 */
public class CostPriceResultInfo {

    private Long entryId;
    private Long baseunit;
    private boolean success;
    private boolean detail;
    private String errMsg;
    private String srcBillno;
    private String srcPriceName;
    private String srcSchemeNum;
    /**
     * Filled through putCostSubElementUnitcostMap. The map is final and returned directly by its
     * getter, so callers can also change it in place.
     */
    private final Map<Long, BigDecimal> costSubElementUnitcostMap = new HashMap<>(8);
    /**
     * Keyed by entry cost field name; a repeated put for the same field replaces the earlier unit
     * cost.
     */
    private final Map<String, BigDecimal> entryUnitcostMap = new HashMap<>(8);

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getBaseunit() {
        return baseunit;
    }

    public void setBaseunit(Long baseunit) {
        this.baseunit = baseunit;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * true：结果按成本子要素给出（getCostSubElementUnitcostMap），false：按分录成本字段给出（getEntryUnitcostMap）
     */
    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getSrcBillno() {
        return srcBillno;
    }

    public void setSrcBillno(String srcBillno) {
        this.srcBillno = srcBillno;
    }

    public String getSrcPriceName() {
        return srcPriceName;
    }

    public void setSrcPriceName(String srcPriceName) {
        this.srcPriceName = srcPriceName;
    }

    public void setSrcSchemeNum(String srcSchemeNum) {
        this.srcSchemeNum = srcSchemeNum;
    }

    public Map<Long, BigDecimal> getCostSubElementUnitcostMap() {
        return costSubElementUnitcostMap;
    }

    public void putCostSubElementUnitcostMap(Long costSubElementId, BigDecimal unitCost) {
        costSubElementUnitcostMap.put(costSubElementId, unitCost);
    }

    public Map<String, BigDecimal> getEntryUnitcostMap() {
        return entryUnitcostMap;
    }

    public void putEntryUnitcostMap(String field, BigDecimal unitCost) {
        entryUnitcostMap.put(field, unitCost);
    }

    @Override
    public String toString() {
        // Includes errMsg and srcSchemeNum, which have no getters, plus both unit cost maps, so
        // log output shows the full pricing result.
        return "CostPriceResultInfo{entryId=" + entryId + ", success=" + success + ", detail=" + detail
                + ", srcSchemeNum=" + srcSchemeNum + ", srcPriceName=" + srcPriceName + ", srcBillno=" + srcBillno
                + ", errMsg=" + errMsg + ", subElementUnitcost=" + costSubElementUnitcostMap
                + ", entryUnitcost=" + entryUnitcostMap + "}";
    }
}
