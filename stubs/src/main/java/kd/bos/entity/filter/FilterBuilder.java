/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.expr.Expr;

/**
 * Turns a saved filter into a query filter over the entity ({@link #getQFilter()}: field paths with
 * their entry prefix, e.g. {@code entry.material.number}) and into an expression over one row
 * ({@link #buildFilterScript()}: field paths as the rows name them, read from the row and its
 * parents). Values are typed by the field: ids for a basedata field, numbers for a numeric one.
 */
public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private String filterText;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        filterText = build(true);
    }

    public QFilter getQFilter() {
        if (filterText == null) {
            buildFilter();
        }
        return QFilter.of(filterText.isEmpty() ? "1 = 1" : filterText);
    }

    public List<QFilter> getQFilters() {
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(getQFilter());
        return filters;
    }

    /** The condition as one expression over a row: element 0. */
    public String[] buildFilterScript() {
        String script = build(false);
        return new String[] {script.isEmpty() ? "1 = 1" : script};
    }

    private String build(boolean withEntryPrefix) {
        StringBuilder text = new StringBuilder();
        if (condition == null || condition.getFilterRow() == null) {
            return "";
        }
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (row.getFieldName() == null || row.getFieldName().trim().isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                String logic = row.getLogic() == null ? "" : row.getLogic().trim();
                text.append("1".equals(logic) || "or".equalsIgnoreCase(logic) ? " or " : " and ");
            }
            text.append(row.getLeftBracket() == null ? "" : row.getLeftBracket().trim())
                    .append(condition(row, withEntryPrefix))
                    .append(row.getRightBracket() == null ? "" : row.getRightBracket().trim());
        }
        return text.toString();
    }

    private String condition(SimpleFilterRow row, boolean withEntryPrefix) {
        String field = row.getFieldName().trim();
        String firstKey = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
        IDataEntityProperty property = entityType.findProperty(firstKey);
        if (property == null) {
            throw new IllegalArgumentException("Filter field " + field + " is not a field of " + entityType.getName());
        }
        String path = withEntryPrefix ? entryPrefix(property) + field : field;
        String op = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
        if ("17".equals(op)) {
            op = "in";
        }
        if (op.equals("is null") || op.equals("is not null")) {
            return path + " " + op;
        }
        List<Object> values = new ArrayList<>();
        if (row.getValue() != null) {
            for (FilterValue value : row.getValue()) {
                values.add(typed(value.getValue(), field.equals(firstKey) ? property : null));
            }
        }
        if (op.equals("in") || op.equals("not in")) {
            return values.isEmpty() ? (op.equals("in") ? "1 = 0" : "1 = 1") : path + " " + op + " " + Expr.literal(values);
        }
        return path + " " + op + " " + Expr.literal(values.isEmpty() ? null : values.get(0));
    }

    private static String entryPrefix(IDataEntityProperty property) {
        String prefix = "";
        for (IDataEntityType parent = property.getParent(); parent instanceof EntryType; parent = parent.getParent()) {
            prefix = parent.getName() + "." + prefix;
        }
        return prefix;
    }

    private static Object typed(Object value, IDataEntityProperty property) {
        if (!(value instanceof String) || property == null || property instanceof TextProp
                || property instanceof ComboProp || property instanceof MulComboProp) {
            return value;
        }
        String text = ((String) value).trim();
        if (property instanceof BasedataProp) {
            return text.matches("-?\\d+") ? Long.valueOf(text) : value;
        }
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.valueOf(text);
        }
        return text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : value;
    }
}
