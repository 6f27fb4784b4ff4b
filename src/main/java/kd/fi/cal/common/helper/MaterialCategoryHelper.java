/*
 * Builds, for each accounting organization, a map from material id to inventory category id out of
 * material accounting info. Both static factories build a filter on materials or on categories and
 * hand it to load. load widens the given organizations with the accounting organizations of the
 * given cost accounts and narrows the same filter to them. getOrg2Material2Category returns the
 * internal map itself, so a caller's changes to it also show in later getMaterialIds results.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料的存货类别：取物料核算信息（bd_materialcalinfo：物料 material、核算组织 createorg、存货类别 group）。
 * 核算组织取传入的组织及成本账簿的核算组织。
 */
public class MaterialCategoryHelper {

    /** 核算组织 -> (物料 -> 存货类别) */
    private final Map<Long, Map<Long, Long>> org2Material2Category = new HashMap<>(16);

    /**
     * Private, so instances come only from the factories, whose map load has already filled.
     */
    private MaterialCategoryHelper() {
    }

    /**
     * 按物料取存货类别
     */
    public static MaterialCategoryHelper getMaterialCategoryHelperByMat(Set<Long> costAccountIds, Set<Long> calOrgIds,
            Set<Long> materialIds) {
        // load adds the organization condition to this same filter object before querying.
        return load(costAccountIds, calOrgIds, new QFilter("material", "in", materialIds));
    }

    /**
     * 按存货类别取其下物料
     */
    public static MaterialCategoryHelper getMaterialCategoryHelperByMatCat(Set<Long> costAccountIds, Set<Long> calOrgIds,
            Set<Long> categoryIds) {
        return load(costAccountIds, calOrgIds, new QFilter("group", "in", categoryIds));
    }

    /**
     * 核算组织 -> (物料 -> 存货类别)
     */
    public Map<Long, Map<Long, Long>> getOrg2Material2Category() {
        return org2Material2Category;
    }

    /**
     * 取到的全部物料
     */
    public Set<Long> getMaterialIds() {
        // The result is a set, so a material found under several organizations appears once: org 1
        // {100->7} and org 2 {100->8, 200->7} give {100, 200}.
        Set<Long> materialIds = new HashSet<>(16);
        for (Map<Long, Long> mat2Cat : org2Material2Category.values()) {
            materialIds.addAll(mat2Cat.keySet());
        }
        return materialIds;
    }

    private static MaterialCategoryHelper load(Set<Long> costAccountIds, Set<Long> calOrgIds, QFilter filter) {
        MaterialCategoryHelper helper = new MaterialCategoryHelper();
        Set<Long> orgIds = new HashSet<>(16);
        // A null organization set is allowed and simply adds nothing.
        if (calOrgIds != null) {
            orgIds.addAll(calOrgIds);
        }
        if (costAccountIds != null && !costAccountIds.isEmpty()) {
            // Each cost account adds its accounting organization, and repeats collapse in the set.
            for (DynamicObject acct : QueryServiceHelper.query("cal_bd_costaccount", "calorg",
                    new QFilter("id", "in", costAccountIds).toArray())) {
                orgIds.add(acct.getLong("calorg"));
            }
        }
        // With neither organizations nor cost accounts the material query would have no
        // organization limit, so an empty helper is returned without querying.
        if (orgIds.isEmpty()) {
            return helper;
        }
        filter.and("createorg", "in", orgIds);
        for (DynamicObject row : QueryServiceHelper.query("bd_materialcalinfo", "createorg,material,group", filter.toArray())) {
            // Rows with category 0 are dropped, so those materials are absent from the map and
            // from getMaterialIds. When one organization has several rows for a material, the last
            // row read wins.
            if (row.getLong("group") != 0L) {
                helper.org2Material2Category.computeIfAbsent(row.getLong("createorg"), k -> new HashMap<>(16))
                        .put(row.getLong("material"), row.getLong("group"));
            }
        }
        return helper;
    }
}
