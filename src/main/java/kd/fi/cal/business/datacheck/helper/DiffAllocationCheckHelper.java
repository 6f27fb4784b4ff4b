/*
 * Builds query pieces for difference-allocation checks from entity metadata: valid cost account
 * ids, select lists for allocation dimensions, and a filter made of the cost account plus
 * parameter ranges. getFieldPath finds each field in the entity model and gives its query path
 * according to whether it sits on the header, an entry or a sub-entry. The entryLevel argument
 * decides how deep a field may be found.
 */
package kd.fi.cal.business.datacheck.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;

/**
 * @Description: 差异分摊类检查项的公共方法：有效账簿、分摊维度取数字段、公共过滤条件
 */
public class DiffAllocationCheckHelper {

    /**
     * 已审核且启用的成本账簿
     */
    public static Set<Long> getAllValidCostAccount() {
        // Status "C" together with enabled set to true; only id is loaded, and the set is empty
        // when no account matches.
        QFilter filter = new QFilter("status", QCP.equals, "C");
        filter.and("enable", QCP.equals, true);
        DynamicObject[] costAccounts = BusinessDataServiceHelper.load("cal_bd_costaccount", "id", filter.toArray());
        Set<Long> ids = new HashSet<>(costAccounts.length);
        for (DynamicObject costAccount : costAccounts) {
            ids.add(costAccount.getLong("id"));
        }
        return ids;
    }

    /**
     * 分摊维度在实体上的取数字段，别名为 前缀+维度名
     *
     * @param entityNum  实体标识
     * @param dims       逗号分隔的维度
     * @param preFlag    别名前缀
     * @param entryLevel 查找维度字段的分录层级：0 仅单头，1 含分录，2 含子分录
     */
    public static String getSelectFieldsStr(String entityNum, String dims, String preFlag, int entryLevel) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNum);
        StringBuilder sb = new StringBuilder();
        // Dimensions that are not found, or sit deeper than entryLevel allows, are skipped
        // silently. For example, dims "material,lot" with preFlag "d_", material on entry "entry"
        // and entryLevel 1 give "entry.material as d_material" and nothing for a missing lot.
        for (String dim : dims.split(",")) {
            String path = getFieldPath(entityType, dim.trim(), entryLevel);
            if (path != null) {
                // Each part is prefixed with a comma and the leading one is removed at the end.
                // The result is an empty string when no dimension resolves.
                sb.append(',').append(path).append(" as ").append(preFlag).append(dim.trim());
            }
        }
        return sb.length() == 0 ? "" : sb.substring(1);
    }

    /**
     * 成本账簿及检查参数中的组织、物料等范围（实体有此字段时）构成的过滤条件，日期和期间由调用方追加
     */
    public static QFilter getCommonFilter(String entityNum, DataCheckParam param, Long costAccount) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNum);
        // Level 2 lets costaccount be found at any depth. If the entity has no such field, the
        // bare name "costaccount" is used anyway.
        String accountPath = getFieldPath(entityType, "costaccount", 2);
        QFilter filter = new QFilter(accountPath == null ? "costaccount" : accountPath, QCP.equals, costAccount);
        Map<String, Set<Long>> ranges = new LinkedHashMap<>(16);
        ranges.put("calorg", param.getCalorg());
        ranges.put("storageorgunit", param.getStorageOrgUnit());
        ranges.put("material", param.getMaterial());
        ranges.put("warehouse", param.getWarehouse());
        ranges.put("location", param.getLocation());
        ranges.put("invtype", param.getInvtype());
        ranges.put("invstatus", param.getInvstatus());
        ranges.put("project", param.getProject());
        ranges.put("mversion", param.getMversion());
        for (Map.Entry<String, Set<Long>> range : ranges.entrySet()) {
            String path = getFieldPath(entityType, range.getKey(), 2);
            // A null or empty range adds no condition. A range whose field is missing on the
            // entity is also skipped, so it is not applied.
            if (path != null && range.getValue() != null && !range.getValue().isEmpty()) {
                filter.and(path, QCP.in, range.getValue());
            }
        }
        return filter;
    }

    private static String getFieldPath(MainEntityType entityType, String field, int entryLevel) {
        IDataEntityProperty property = entityType.findProperty(field);
        if (property == null) {
            return null;
        }
        IDataEntityType parent = property.getParent();
        // Sub-entry fields get the path entry.subentry.field and need level 2. For example, level
        // 1 on a sub-entry field returns null.
        if (parent instanceof SubEntryType) {
            return entryLevel < 2 ? null : parent.getParent().getName() + "." + parent.getName() + "." + field;
        } else if (parent instanceof EntryType) {
            return entryLevel < 1 ? null : parent.getName() + "." + field;
        }
        // Header fields, and any property whose parent is neither an entry nor a sub-entry, are
        // returned by their bare name.
        return field;
    }
}
