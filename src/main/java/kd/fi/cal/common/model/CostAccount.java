/*
 * Loads, for one cost account, the accounting dimension set for each material or material group
 * under each of its ranges, and answers lookups from those maps. The constructor reads the
 * audited, enabled settings once. getSpCaldimension tries the material key first, then the closest
 * matching group.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.fallprice.FallPriceHelper;

/**
 * 成本账簿的特殊核算维度：按核算范围下物料、物料分组设置（cal_bd_materialdimension）的核算维度
 */
public class CostAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long costAccountId;
    /** 核算范围id_物料id → 核算维度id@核算维度字段 */
    private final Map<String, String> materialDimMap = new HashMap<>(16);
    /** 核算范围id_物料分组长编码 → 核算维度id@核算维度字段 */
    private final Map<String, String> matGroupDimMap = new HashMap<>(16);

    public CostAccount(Long costAccountId) {
        this.costAccountId = costAccountId;
        QFilter filter = new QFilter("calrange.costaccount", "=", costAccountId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_materialdimension",
                "calrange,entry.material,entry.materialgroup.longnumber,entry.caldimension,entry.caldimension.caldimension",
                filter.toArray())) {
            // Rows without dimension fields are skipped, so they never hide a group setting.
            String dims = row.getString("entry.caldimension.caldimension");
            if (dims == null || dims.trim().isEmpty()) {
                continue;
            }
            // The stored value is the dimension id, "@", then the field list, for example
            // "5@fieldA,fieldB".
            String value = row.getLong("entry.caldimension") + "@" + dims;
            String calRange = String.valueOf(row.getLong("calrange"));
            long material = row.getLong("entry.material");
            String groupNumber = row.getString("entry.materialgroup.longnumber");
            // A row with a material is stored only by material, and any group on it is ignored. A
            // later row with the same key replaces an earlier one.
            if (material != 0L) {
                materialDimMap.put(calRange + "_" + material, value);
            } else if (groupNumber != null && !groupNumber.trim().isEmpty()) {
                matGroupDimMap.put(calRange + "_" + groupNumber, value);
            }
        }
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    /**
     * 核算范围下物料的特殊核算维度："核算维度id@字段1,字段2"；先按物料，再按物料分组（取最近的上级分组），没有时返回 null
     */
    public String getSpCaldimension(String calRangeId, String materialId, String matGroupLongNumber) {
        String value = materialDimMap.get(calRangeId + "_" + materialId);
        // A material match wins outright. Without a group long number there is nothing more to
        // try.
        if (value != null || matGroupLongNumber == null) {
            return value;
        }
        String prefix = calRangeId + "_";
        int bestLength = -1;
        for (Map.Entry<String, String> entry : matGroupDimMap.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(prefix)) {
                String groupNumber = key.substring(prefix.length());
                // A group matches when it equals the material's group or is an ancestor of it,
                // which requires the delimiter right after the group number. Of several matches,
                // the longest number wins. For long number A+d+B+d+C, where d is the delimiter,
                // settings for A and A+d+B both match and A+d+B is returned; A never matches A1.
                if ((matGroupLongNumber.equals(groupNumber) || matGroupLongNumber.startsWith(groupNumber + FallPriceHelper.getMatGroupDLM()))
                        && groupNumber.length() > bestLength) {
                    bestLength = groupNumber.length();
                    value = entry.getValue();
                }
            }
        }
        return value;
    }
}
