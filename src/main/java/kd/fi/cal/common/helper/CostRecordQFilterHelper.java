/*
 * Reads a list of bill-type IDs from an application parameter looked up under org 0, accepting
 * either a multi-select collection or comma-separated text.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成本记录查询条件用到的参数值。
 */
public class CostRecordQFilterHelper {

    /**
     * 存货核算应用参数（组织无关）中设置的单据类型ID，如 expensebilltype 参与费用分摊的单据类型；
     * 参数值可为单据类型集合（多选基础资料）或逗号分隔的ID
     */
    public static List<Long> getMatchBilltype(String paramKey) {
        List<Long> billTypeIds = new ArrayList<>(16);
        Object value = ParamsHelper.getAppParam(0L, paramKey);
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item instanceof DynamicObject) {
                    DynamicObject obj = (DynamicObject) item;
                    // A multi-select row that has fbasedataid yields the referenced object's key;
                    // otherwise the item's own key is used.
                    item = obj.getDataEntityType().getProperties().containsKey("fbasedataid")
                            ? obj.getDynamicObject("fbasedataid").getPkValue() : obj.getPkValue();
                }
                if (item != null) {
                    billTypeIds.add(Long.valueOf(item.toString()));
                }
            }
        } else if (value != null) {
            // "101, ,102" gives [101, 102], with blanks skipped; non-numeric text makes
            // Long.valueOf throw NumberFormatException.
            for (String id : value.toString().split(",")) {
                if (!id.trim().isEmpty()) {
                    billTypeIds.add(Long.valueOf(id.trim()));
                }
            }
        }
        return billTypeIds;
    }
}
