/*
 * Immutable holder for one costing-bill rule: the rule data object, the business-bill filters it
 * applies to, and the map from costing-bill fields to business-bill fields. The constructor stores
 * the given references as they are, so callers share the same list and map.
 */
package kd.fi.cal.common.model;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 核算单据生成规则（cal_calbillrule）：规则数据、业务单据过滤条件、核算单据字段与业务单据字段的对应
 */
public class CalBillRule {

    private final DynamicObject ruleDyn;
    private final List<QFilter> billFilters;
    private final Map<String, String> calBizFieldMap;

    public CalBillRule(DynamicObject ruleDyn, List<QFilter> billFilters, Map<String, String> calBizFieldMap) {
        this.ruleDyn = ruleDyn;
        this.billFilters = billFilters;
        this.calBizFieldMap = calBizFieldMap;
    }

    public DynamicObject getRuleDyn() {
        return ruleDyn;
    }

    /**
     * 规则适用的业务单据过滤条件
     */
    public List<QFilter> getBillFilters() {
        return billFilters;
    }

    /**
     * 核算单据字段（如 bookdate） → 业务单据字段
     */
    public Map<String, String> getCalBizFieldMap() {
        return calBizFieldMap;
    }
}
