/*
 * Queries grouping-detail records of one grouping standard whose group is one of the given groups
 * or any group beneath them. getBaseDataDs first reads the given groups' long numbers from the
 * group entity, widens the group filter with one prefix match per long number, then queries the
 * detail entity, optionally narrowed to the base data passed to setBaseIds.
 */
package kd.fi.cal.business.formula;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.fallprice.FallPriceHelper;

/**
 * 分组标准下的基础资料分组明细（如 bd_materialgroupdetail）：取若干分组及其下级分组中的基础资料
 */
public class StandGroupBaseDataConverter {

    /** 分组明细实体 */
    private String detailEntity;
    /** 明细上的基础资料字段 */
    private String baseField;
    /**
     * Only null lifts the restriction; an empty set is still applied as an in-filter.
     */
    private Set<Long> baseIds;

    public StandGroupBaseDataConverter(String detailEntity, String baseField) {
        this.detailEntity = detailEntity;
        this.baseField = baseField;
    }

    /** 限定的基础资料，为空时不限 */
    public void setBaseIds(Set<Long> baseIds) {
        this.baseIds = baseIds;
    }

    /**
     * 分组标准下属于这些分组（含下级分组）的明细
     *
     * @param standardId   分组标准
     * @param groupIds     分组
     * @param selectFields 明细实体的查询字段
     */
    public DataSet getBaseDataDs(Long standardId, List<Long> groupIds, String selectFields) {
        QFilter groupFilter = new QFilter("group", "in", groupIds);
        String dlm = FallPriceHelper.getMatGroupDLM();
        // 分组实体：明细实体去掉后缀 detail，如 bd_materialgroupdetail -> bd_materialgroup
        String groupEntity = detailEntity.endsWith("detail") ? detailEntity.substring(0, detailEntity.length() - 6) : detailEntity;
        try (DataSet groups = QueryServiceHelper.queryDataSet(getClass().getName(), groupEntity,
                "longnumber as lnum", new QFilter("id", "in", groupIds).toArray(), null)) {
            for (Row row : groups) {
                String longNumber = row.getString("lnum");
                if (longNumber != null && !longNumber.isEmpty()) {
                    // The delimiter goes before the wildcard so only true subgroups match: for
                    // long number 01.02 the pattern 01.02.% matches 01.02.03 but not 01.020; blank
                    // long numbers add nothing.
                    groupFilter.or("group.longnumber", "like", longNumber + dlm + "%");
                }
            }
        }
        // The group conditions form one OR block that is then ANDed with the standard, so matches
        // from other standards are excluded.
        QFilter filter = new QFilter("standard", "=", standardId).and(groupFilter);
        if (baseIds != null) {
            filter.and(baseField, "in", baseIds);
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), detailEntity, selectFields, filter.toArray(), null);
    }
}
