/*
 * Collects mappings from calculation-bill fields to business-bill fields, split into a head map
 * and an entry map. It also keeps the set of business fields to read and separate owner and
 * accounting-organization fields; the maps and the set keep insertion order.
 */
package kd.fi.cal.business.process.inner;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 核算单据同步规则的字段映射结果：核算单字段 -> 业务单据字段（单头、分录分开），及货主、核算组织字段
 */
public class FieldMappingResult {

    private Map<Field, Field> headmap = new LinkedHashMap<>(16);
    private Map<Field, Field> entrymap = new LinkedHashMap<>(16);
    private Set<Field> bizFieldSet = new LinkedHashSet<>(16);
    private Field ownerField;
    private Field calOrgField;

    /**
     * 添加映射，按核算单字段是否分录字段分到单头或分录
     */
    public void addMapping(Field calField, Field bizField) {
        // The target field's entry flag picks the map, not the source field's flag.
        if (calField.isEntry()) {
            // Because Field equality uses the full path, mapping the same target twice replaces
            // the earlier source in place, while that earlier source stays in bizFieldSet.
            entrymap.put(calField, bizField);
        } else {
            headmap.put(calField, bizField);
        }
        bizFieldSet.add(bizField);
    }

    public Map<Field, Field> getHeadmap() {
        return headmap;
    }

    public Map<Field, Field> getEntrymap() {
        return entrymap;
    }

    /** 需要从业务单据读取的字段 */
    public Collection<Field> getBizFieldSet() {
        return bizFieldSet;
    }

    public boolean hasOwnerField() {
        // The owner field is optional and is only present once setOwnerField has supplied it.
        return ownerField != null;
    }

    public Field getOwnerField() {
        return ownerField;
    }

    public void setOwnerField(Field ownerField) {
        this.ownerField = ownerField;
    }

    public Field getCalOrgField() {
        return calOrgField;
    }

    public void setCalOrgField(Field calOrgField) {
        this.calOrgField = calOrgField;
    }
}
