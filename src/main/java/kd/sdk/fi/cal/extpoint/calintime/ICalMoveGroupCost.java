package kd.sdk.fi.cal.extpoint.calintime;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

/**
 * 扩展点（FI_CAL_CALINTIME_CALMOVEGROUPCOST）：实时核算取成组成本后，由扩展插件处理成组成本
 */
public interface ICalMoveGroupCost {

    /**
     * @param billGroupMap 成组关系 key 与成组单位成本
     * @param entity 核算单据实体（cal_costrecord）
     * @param bizBillIds 业务单据id
     */
    void doCalGroupCostEx(Map<String, BigDecimal> billGroupMap, String entity, Set<Long> bizBillIds);
}
