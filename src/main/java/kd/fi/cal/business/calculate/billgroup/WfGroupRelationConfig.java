/*
 * Mutable holder of a write-off group relation config: source and target bill type lists,
 * sub-elements, cost column, and a main field per bill type. It has only getters and setters.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 核销成组关系配置（cal_writeoffgroupsetting）：源单、目标单类型，成本项，各单据的主字段
 */
public class WfGroupRelationConfig {

    /**
     * Both type lists stay null until set.
     */
    private List<String> srcBillTypes;
    private List<String> tgtBillTypes;
    /** 成组的成本子要素 */
    private String subElements;
    private String costColumn;
    /** 单据类型 -> 主字段 */
    private Map<String, String> billMainFieldMap = new HashMap<>(16);

    public List<String> getSrcBillTypes() {
        return srcBillTypes;
    }

    public void setSrcBillTypes(List<String> srcBillTypes) {
        this.srcBillTypes = srcBillTypes;
    }

    public List<String> getTgtBillTypes() {
        return tgtBillTypes;
    }

    public void setTgtBillTypes(List<String> tgtBillTypes) {
        this.tgtBillTypes = tgtBillTypes;
    }

    public void setSubElements(String subElements) {
        this.subElements = subElements;
    }

    public String getSubElements() {
        return subElements;
    }

    public void setCostColumn(String costColumn) {
        this.costColumn = costColumn;
    }

    public String getCostColumn() {
        return costColumn;
    }

    public Map<String, String> getBillMainFieldMap() {
        return billMainFieldMap;
    }

    public void setBillMainFieldMap(Map<String, String> billMainFieldMap) {
        this.billMainFieldMap = billMainFieldMap;
    }
}
