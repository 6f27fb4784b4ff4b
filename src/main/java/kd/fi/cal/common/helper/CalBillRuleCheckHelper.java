/*
 * Finds which business bills of one entity fail every enabled accounting bill rule for that
 * entity. check loads the rules' filters and strips condition rows for the skip properties. It
 * then runs FilterInfoChecker rule by rule, each time only on bills that have not yet passed; a
 * bill passes once any rule accepts it. addSkipProperty must be called before check, and
 * isNoUseRules reflects only the latest check that got past the empty-input test.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.process.inner.FilterInfoChecker;

/**
 * 检查业务单据是否满足其核算单据生成规则（cal_calbillrule）的过滤条件：满足任一启用规则即通过，
 * 过滤条件的逐单检查由 FilterInfoChecker 完成；可跳过过滤条件中的某些字段（如单据状态）。
 */
public class CalBillRuleCheckHelper {

    private final String entity;

    private final Set<Long> billIds;

    private final Set<String> skipProperties = new HashSet<>(4);

    /**
     * Stays false when check returns early for a null or empty ID set.
     */
    private boolean noUseRules = false;

    public CalBillRuleCheckHelper(String entity, Set<Long> billIds) {
        this.entity = entity;
        this.billIds = billIds;
    }

    /**
     * 检查时忽略过滤条件中该字段的条件行
     */
    public void addSkipProperty(String property) {
        skipProperties.add(property);
    }

    /**
     * 业务单据是否没有启用的核算单据规则（check 后有效）
     */
    public boolean isNoUseRules() {
        return noUseRules;
    }

    /**
     * 返回不满足任何规则过滤条件的业务单据ID（没有规则时为空集，见 isNoUseRules）
     */
    public Set<Long> check() {
        Set<Long> failIds = new HashSet<>(billIds == null ? 0 : billIds.size());
        if (billIds == null || billIds.isEmpty()) {
            return failIds;
        }
        QFilter filter = new QFilter("sourcebill.number", "=", entity);
        filter.and("enable", "=", true);
        Set<String> filterTags = new HashSet<>(4);
        for (DynamicObject rule : QueryServiceHelper.query("cal_calbillrule", "id,filter_tag", filter.toArray())) {
            filterTags.add(getFilterStr(rule.getString("filter_tag")));
        }
        noUseRules = filterTags.isEmpty();
        // An empty string means a rule with no conditions left, so every bill passes and none
        // fails.
        if (noUseRules || filterTags.contains("")) {
            return failIds;
        }
        Set<Long> passIds = new HashSet<>(billIds.size());
        // Identical filters collapse in the set and run only once. Example: bills {1,2,3}; the
        // first rule reports errors on 2 and 3, so 1 passes; the second rule sees only {2,3} and
        // reports 3, giving failIds {3}.
        for (String filterTag : filterTags) {
            Set<Long> ruleBillIds = new HashSet<>(billIds);
            ruleBillIds.removeAll(passIds);
            if (ruleBillIds.isEmpty()) {
                break;
            }
            FilterInfoChecker checker = new FilterInfoChecker(entity, ruleBillIds, filterTag);
            checker.loadSyncBillsByID();
            // The keys of the error map are the bills that broke this rule; the remaining bills
            // pass.
            ruleBillIds.removeAll(checker.doCheckErrorInfo().keySet());
            passIds.addAll(ruleBillIds);
        }
        failIds.addAll(billIds);
        failIds.removeAll(passIds);
        return failIds;
    }

    /**
     * 去掉跳过字段的条件行后的过滤条件，没有条件时为空串
     */
    private String getFilterStr(String filterTag) {
        if (filterTag == null || filterTag.trim().isEmpty()) {
            return "";
        }
        FilterCondition condition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
        if (condition == null || condition.getFilterRow() == null) {
            return "";
        }
        condition.getFilterRow().removeIf(row -> skipProperties.contains(row.getFieldName()));
        return condition.getFilterRow().isEmpty() ? "" : SerializationUtils.toJsonString(condition);
    }
}
