/*
 * Records, per accounting organization, whether business-bill synchronization is stopped and how
 * far the stop reaches, and writes the cal_stopsyncsetting rows in one batch save. The shorter
 * overload passes a null material set to the full one. The full overload loads the existing rows
 * for the given organizations, creates rows for organizations that have none, overwrites every
 * scope field and the modify time, and then saves them all. Scope sets are stored as
 * comma-enclosed text, and empty text means no restriction.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 中止同步设置（cal_stopsyncsetting，每个核算组织一行）：结账、余额重算、子要素升级等处理期间中止核算组织的业务单据同步，
 * 可限定成本账簿、库存组织、仓库、物料、业务单据（为空表示不限），处理结束后恢复。
 */
public class StopSyncSettingModifyHelper {

    private static final String ENTITY = "cal_stopsyncsetting";

    /**
     * 修改核算组织的中止同步设置
     *
     * @param isStop 是否中止同步
     * @param time   修改时间
     */
    public void modifySetting(Set<Long> calOrgIds, Set<Long> costAccountIds, Set<Long> storageOrgIds, Set<Long> warehouseIds,
            Set<String> bizEntityNumbers, boolean isStop, Date time) {
        modifySetting(calOrgIds, costAccountIds, storageOrgIds, warehouseIds, null, bizEntityNumbers, isStop, time);
    }

    /**
     * 修改核算组织的中止同步设置（可限定物料）
     */
    public void modifySetting(Set<Long> calOrgIds, Set<Long> costAccountIds, Set<Long> storageOrgIds, Set<Long> warehouseIds,
            Set<Long> materialIds, Set<String> bizEntityNumbers, boolean isStop, Date time) {
        // A null or empty organization set returns before any load or save, so no rows are
        // touched.
        if (calOrgIds == null || calOrgIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> settings = new HashMap<>(calOrgIds.size());
        for (DynamicObject setting : BusinessDataServiceHelper.load(ENTITY,
                "calorg,isstop,costaccountids,storageorgids,warehouseids,materialids,bizentities,modifytime",
                new QFilter("calorg", "in", calOrgIds).toArray())) {
            // Existing rows are keyed by organization id, so each requested organization reuses
            // its row instead of getting a second one.
            settings.put(AccountTypeHelperNew.getBaseId(setting, "calorg"), setting);
        }
        List<DynamicObject> saves = new ArrayList<>(calOrgIds.size());
        for (Long calOrgId : calOrgIds) {
            DynamicObject setting = settings.get(calOrgId);
            if (setting == null) {
                setting = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                // A new row only needs the organization id here; every other field is filled
                // below.
                setting.set("calorg_id", calOrgId);
            }
            setting.set("isstop", isStop);
            // Resuming (isStop false) writes empty text to all five scope fields, so the scope of
            // an earlier stop never survives. Stopping writes the given sets, where null or empty
            // also means no limit.
            setting.set("costaccountids", join(isStop ? costAccountIds : null));
            setting.set("storageorgids", join(isStop ? storageOrgIds : null));
            setting.set("warehouseids", join(isStop ? warehouseIds : null));
            setting.set("materialids", join(isStop ? materialIds : null));
            setting.set("bizentities", join(isStop ? bizEntityNumbers : null));
            setting.set("modifytime", time);
            saves.add(setting);
        }
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }

    private static String join(Collection<?> values) {
        // Example: {3, 7} becomes ",3,7," and null or empty becomes "". The outer commas enclose
        // every id, so searching for ",7," cannot match ",17,".
        return values == null || values.isEmpty() ? "" : "," + values.stream().map(String::valueOf).collect(Collectors.joining(",")) + ",";
    }
}
