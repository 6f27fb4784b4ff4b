/*
 * Copies data between data objects by property name, recursing into entry collections.
 */
package kd.fi.cal.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 数据包工具
 */
public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /**
     * 把源数据包的属性值复制到目标数据包（目标没有的属性跳过），分录逐行复制到目标新行；
     * 不复制主键 id，目标保存时另取新id
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            // id is skipped at every level, so copied entry rows keep whatever ids the target rows
            // already have.
            if ("id".equals(name) || !target.getDataEntityType().getProperties().containsKey(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                // Target entry rows are cleared first, so the target ends with exactly the source
                // rows rather than a merge; other values are assigned as read from the source.
                targetRows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, targetRows.addNew());
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
