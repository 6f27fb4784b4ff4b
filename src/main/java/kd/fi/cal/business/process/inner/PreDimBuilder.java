/*
 * Builds dimension keys of the form material@range@values@ so that outbound cost record rows and
 * cost adjustment entries are keyed the same way. Both builders write the material and the range,
 * then one value per field returned by getKeyFields. That method reads the divide fields only for
 * ranges in emptyRanges, then the range's dimension fields, each as a comma-separated field list.
 * The three collections are held by reference and must be non-null.
 */
package kd.fi.cal.business.process.inner;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * 前期成本调整的维度键：物料@计算范围@(无范围分录时的划分依据值@)(核算维度值@)
 */
public class PreDimBuilder {

    private final Set<Long> emptyRanges;
    private final Map<Long, String> rangeAndDivideStr;
    private final Map<Long, String> rangeAndDimenSionStr;

    public PreDimBuilder(Set<Long> emptyRanges, Map<Long, String> rangeAndDivideStr, Map<Long, String> rangeAndDimenSionStr) {
        this.emptyRanges = emptyRanges;
        this.rangeAndDivideStr = rangeAndDivideStr;
        this.rangeAndDimenSionStr = rangeAndDimenSionStr;
    }

    /**
     * 出库成本记录行（字段 material、calrangeid 及维度字段）的维度键
     */
    public StringBuilder getDimKey(Row row) {
        Long calrangeId = row.getLong("calrangeid");
        StringBuilder key = new StringBuilder();
        // Example: material 100, range 5 and key fields lot,project, with lot null and project 9,
        // give 100@5@0@9@.
        key.append(row.getLong("material")).append("@");
        key.append(calrangeId).append("@");
        for (String field : getKeyFields(calrangeId)) {
            String value = row.getString(field);
            // Null values become 0 so absent dimensions still fill a slot and keys stay aligned by
            // position.
            key.append(value == null ? "0" : value).append("@");
        }
        return key;
    }

    /**
     * 成本调整单分录的维度键，字段在单头或分录上按实体元数据取值
     */
    public String creataAdjustDimKey(MainEntityType entityType, DynamicObject head, DynamicObject entry) {
        // Fields are looked up by name in the entity metadata, so calrange, material and each key
        // field must carry these names on the adjustment bill to be read.
        Long calrangeId = toId(getValue(entityType, head, entry, "calrange"));
        StringBuilder key = new StringBuilder();
        key.append(toId(getValue(entityType, head, entry, "material"))).append("@");
        key.append(calrangeId).append("@");
        for (String field : getKeyFields(calrangeId)) {
            Object value = getValue(entityType, head, entry, field);
            if (value instanceof DynamicObject) {
                // Reference values are reduced to their primary key so the key holds ids, as in
                // the row-based builder.
                value = ((DynamicObject) value).getPkValue();
            }
            key.append(value == null ? "0" : value.toString()).append("@");
        }
        return key.toString();
    }

    private String[] getKeyFields(Long calrangeId) {
        StringBuilder fields = new StringBuilder();
        // Divide fields come first, and only when the range is both in emptyRanges and has a
        // divide string.
        if (emptyRanges.contains(calrangeId) && rangeAndDivideStr.get(calrangeId) != null) {
            fields.append(rangeAndDivideStr.get(calrangeId));
        }
        String dimenSionStr = rangeAndDimenSionStr.get(calrangeId);
        if (dimenSionStr != null) {
            fields.append(fields.length() > 0 ? "," : "").append(dimenSionStr);
        }
        // With no fields the key ends after the range segment, for example 100@5@.
        return fields.length() == 0 ? new String[0] : fields.toString().split(",");
    }

    private Object getValue(MainEntityType entityType, DynamicObject head, DynamicObject entry, String field) {
        IDataEntityProperty property = entityType.findProperty(field);
        // Unknown fields yield null and therefore 0 in the key.
        if (property == null) {
            return null;
        }
        // A property whose parent is an entry type is read from the entry; any other is read from
        // the head.
        return property.getParent() instanceof EntryType ? entry.get(field) : head.get(field);
    }

    private Long toId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Missing values map to 0; non-numeric text makes Long.valueOf throw
        // NumberFormatException.
        return value == null ? 0L : Long.valueOf(value.toString());
    }
}
