/*
 * Fills in an empty stock type on bill entries from the material category under the bill's
 * accounting org. All org and material IDs are gathered first for a single category lookup, and
 * each bill is then matched against that result.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核算单据分录的存货类别（stocktype）：分录未指定时，按单据核算组织下物料的存货类别补上。
 */
public class MaterialCategoryHandle {

    /**
     * 为成本记录（分录 entry）或初始核算单（分录 entryentity）补存货类别
     */
    public static void handle4Bill(DynamicObject[] infos) {
        if (infos == null || infos.length == 0) {
            return;
        }
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> matIds = new HashSet<>(16);
        for (DynamicObject info : infos) {
            orgIds.add(AccountTypeHelperNew.getBaseId(info, "calorg"));
            // The entry collection name depends on the bill entity.
            for (DynamicObject entry : info.getDynamicObjectCollection(getEntryKey(info))) {
                matIds.add(AccountTypeHelperNew.getBaseId(entry, "material"));
            }
        }
        Map<Long, Map<Long, Long>> org2Mat2Cat = MaterialCategoryHelper.getMaterialCategoryHelperByMat(null, orgIds, matIds)
                .getOrg2Material2Category();
        for (DynamicObject info : infos) {
            Map<Long, Long> mat2Cat = org2Mat2Cat.get(AccountTypeHelperNew.getBaseId(info, "calorg"));
            // Bills whose org has no category mapping are left unchanged.
            if (mat2Cat == null) {
                continue;
            }
            for (DynamicObject entry : info.getDynamicObjectCollection(getEntryKey(info))) {
                Long catId = mat2Cat.get(AccountTypeHelperNew.getBaseId(entry, "material"));
                // A value is written only when a category is found and stocktype is unset (0), so
                // existing values are kept.
                if (catId != null && AccountTypeHelperNew.getBaseId(entry, "stocktype") == 0L) {
                    entry.set("stocktype_id", catId);
                }
            }
        }
    }

    private static String getEntryKey(DynamicObject info) {
        // Uses "entry" when the bill has that property, otherwise "entryentity".
        return info.getDataEntityType().getProperties().containsKey("entry") ? "entry" : "entryentity";
    }
}
