/*
 * Loads enabled accounting bill rules into two maps keyed by source business bill number: one for
 * rules that produce inbound accounting bills and one for outbound. For each rule it keeps the
 * field mappings that have a source field, and builds the business bill QFilter from the saved
 * filter JSON against the source entity's metadata. Rules that lack a source or target bill, or
 * that target any other accounting bill, are dropped. The getters return the live maps, which are
 * filled only by loadAllRules.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.model.CalBillRule;

/**
 * 核算单据生成规则（cal_calbillrule，启用的）：按来源业务单据分为生成入库核算单（cal_incalbill）与出库核算单（cal_outcalbill）的规则，
 * 每条规则带业务单据过滤条件（filter_tag）与核算单字段 -> 业务单据字段的对应（fieldmap）。
 */
public class CalBillRuleHelper {

    private static final String RULE_FIELDS = "id,number,sourcebill,sourcebill.number,calbill,calbill.number,filter,filter_tag,"
            + "errortip,fieldmap.calfield,fieldmap.sourcefield,fieldmap.isorgfield,fieldmap.orgtype,fieldmap.isextendfield";

    private final Map<String, List<CalBillRule>> inCalBillRuleMap = new HashMap<>(16);

    private final Map<String, List<CalBillRule>> outCalBillRuleMap = new HashMap<>(16);

    /**
     * 加载全部启用的规则
     */
    public void loadAllRules() {
        // Clearing first lets a repeated call replace the rules instead of adding duplicates.
        inCalBillRuleMap.clear();
        outCalBillRuleMap.clear();
        for (DynamicObject rule : BusinessDataServiceHelper.load("cal_calbillrule", RULE_FIELDS,
                new QFilter("enable", "=", true).toArray())) {
            DynamicObject sourceBill = rule.getDynamicObject("sourcebill");
            DynamicObject calBill = rule.getDynamicObject("calbill");
            if (sourceBill == null || calBill == null) {
                continue;
            }
            String entity = sourceBill.getString("number");
            Map<String, String> calBizFieldMap = new HashMap<>(32);
            for (DynamicObject fieldMap : rule.getDynamicObjectCollection("fieldmap")) {
                String sourceField = fieldMap.getString("sourcefield");
                if (sourceField != null && !sourceField.isEmpty()) {
                    // Keyed by the accounting bill field, so if two rows map the same field the
                    // later row wins. Rows with a null or empty source field are left out.
                    calBizFieldMap.put(fieldMap.getString("calfield"), sourceField);
                }
            }
            // The rule and its filter are built before the target type check, so the filter JSON
            // is parsed even for rules that are dropped next.
            CalBillRule calBillRule = new CalBillRule(rule, getBillFilters(entity, rule.getString("filter_tag")), calBizFieldMap);
            String calBillNumber = calBill.getString("number");
            if (!"cal_outcalbill".equals(calBillNumber) && !"cal_incalbill".equals(calBillNumber)) {
                // 初始化单据等其他核算单据的规则不生成出入库核算单
                continue;
            }
            Map<String, List<CalBillRule>> ruleMap = "cal_outcalbill".equals(calBillNumber) ? outCalBillRuleMap : inCalBillRuleMap;
            // One source bill can have several rules of each kind, kept in load order.
            ruleMap.computeIfAbsent(entity, k -> new ArrayList<>(4)).add(calBillRule);
        }
    }

    /**
     * 业务单据实体 -> 生成入库核算单的规则
     */
    public Map<String, List<CalBillRule>> getInCalBillRuleMap() {
        return inCalBillRuleMap;
    }

    /**
     * 业务单据实体 -> 生成出库核算单的规则
     */
    public Map<String, List<CalBillRule>> getOutCalBillRuleMap() {
        return outCalBillRuleMap;
    }

    /**
     * Returns an empty list when the filter JSON is blank or has no condition rows. Otherwise it
     * returns at most one QFilter, built against the source entity.
     */
    private static List<QFilter> getBillFilters(String entity, String filterTag) {
        List<QFilter> filters = new ArrayList<>(4);
        if (filterTag == null || filterTag.trim().isEmpty()) {
            return filters;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
        if (condition == null || condition.getFilterRow() == null || condition.getFilterRow().isEmpty()) {
            return filters;
        }
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entity), condition);
        builder.buildFilter();
        if (builder.getQFilter() != null) {
            filters.add(builder.getQFilter());
        }
        return filters;
    }
}
