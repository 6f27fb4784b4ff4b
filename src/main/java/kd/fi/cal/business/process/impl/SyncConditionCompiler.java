/*
 * Splits a filter condition into one single-row condition per filter row, so a bill that fails the
 * whole condition can be traced to the exact row it fails. compileSubCondition serializes the
 * condition once and rebuilds a fresh copy for each row. It removes every other row from that copy
 * and compiles what is left into a script expression. Each result is stored as a new instance that
 * also holds a localized message naming the row's field; callers read these through
 * getSubCondCompilers and use getDescription as the failure text.
 */
package kd.fi.cal.business.process.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.BOSExpression;

/**
 * 同步规则过滤条件的拆分编译：把过滤条件拆成逐行的子条件，用于找出业务单据不满足的那一行条件
 */
public class SyncConditionCompiler {

    private BOSExpression fullExpression;
    private String description;
    /**
     * One entry per filter row, in row order; rebuilt on each compile.
     */
    private List<SyncConditionCompiler> subCondCompilers = new ArrayList<>(8);

    /**
     * 按过滤条件的每一行编译一个子条件
     */
    public void compileSubCondition(FilterCondition filterCondition, MainEntityType entityType) {
        // Clearing first makes a repeated compile replace, not append to, the earlier
        // sub-conditions.
        subCondCompilers.clear();
        // The JSON snapshot is deserialized once per row, so each sub-condition is an independent
        // copy that can be trimmed without touching the caller's condition or the other copies.
        String json = SerializationUtils.toJsonString(filterCondition);
        int rowCount = filterCondition.getFilterRow().size();
        for (int i = 0; i < rowCount; i++) {
            FilterCondition subCondition = SerializationUtils.fromJsonString(json, FilterCondition.class);
            SimpleFilterRow keepRow = null;
            int index = 0;
            Iterator<SimpleFilterRow> rowItr = subCondition.getFilterRow().iterator();
            while (rowItr.hasNext()) {
                SimpleFilterRow row = rowItr.next();
                // Keeps only the row at position i; for example, with three rows and i = 1 the
                // copy ends with just the second row.
                if (index++ == i) {
                    keepRow = row;
                } else {
                    rowItr.remove();
                }
            }
            // Only the first script element is compiled into the expression.
            String[] script = new FilterBuilder(entityType, subCondition).buildFilterScript();
            SyncConditionCompiler sub = new SyncConditionCompiler();
            sub.fullExpression = new BOSExpression(script[0]);
            sub.description = getRowDescription(keepRow, entityType);
            subCondCompilers.add(sub);
        }
    }

    private String getRowDescription(SimpleFilterRow row, MainEntityType entityType) {
        String fieldName = row.getFieldName();
        // For a dotted path like billentry.material only the first segment is looked up, so the
        // caption is that segment's display name; when no property or display name is found, the
        // raw field name is shown.
        String firstKey = fieldName.contains(".") ? fieldName.split("\\.")[0] : fieldName;
        IDataEntityProperty property = entityType.findProperty(firstKey);
        String caption = fieldName;
        if (property != null && property.getDisplayName() != null) {
            caption = property.getDisplayName().getLocaleValue();
        }
        return String.format(ResManager.loadKDString("业务单据不满足核算单据同步规则的过滤条件：%s。", "SyncConditionCompiler_0",
                "fi-cal-business", new Object[0]), caption);
    }

    public List<SyncConditionCompiler> getSubCondCompilers() {
        return subCondCompilers;
    }

    public BOSExpression getFullExpression() {
        return fullExpression;
    }

    public String getDescription() {
        return description;
    }
}
