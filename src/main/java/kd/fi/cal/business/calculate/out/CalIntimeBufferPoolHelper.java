/*
 * Removes from a set of bill ids those that have a pending un-audit row in the instant-costing
 * buffer pool, and returns the rest. One query matches both the given entity name and the name the
 * pool stores for it. The private getPoolEntity supplies that second name.
 */
package kd.fi.cal.business.calculate.out;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;

/**
 * 即时核算缓冲池（cal_bufferpool）的公共方法
 */
public class CalIntimeBufferPoolHelper {

    /**
     * 去掉缓冲池中待反审核（反向核算后由缓冲池删除）的单据，只返回可直接处理的单据
     *
     * @param entity  单据实体，如 cal_costadjust_subentity、cal_stdcostdiffbill
     * @param billIds 单据id
     */
    public static Set<Long> removeBufferPoolRevBill(String entity, Set<Long> billIds) {
        // Null or empty input is returned as the same object, not as a copy.
        if (billIds == null || billIds.isEmpty()) {
            return billIds;
        }
        // Both names are matched, so cal_costadjust_subentity also finds rows stored under
        // cal_costadjustbill. For an entity with no mapping, both array entries are the same name.
        QFilter filter = new QFilter("entity", "in", new String[]{entity, getPoolEntity(entity)});
        filter.and("billid", "in", billIds);
        filter.and("actionname", "=", ActionEnum.UN_AUDIT.getValue());
        Set<Long> poolBillIds = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CalIntimeBufferPoolHelper.class.getName(), "cal_bufferpool",
                "billid", filter.toArray(), null)) {
            for (Row row : dataSet) {
                poolBillIds.add(row.getLong("billid"));
            }
        }
        // The result is a new set, so the caller's billIds are left unchanged.
        Set<Long> result = new HashSet<>(billIds);
        result.removeAll(poolBillIds);
        return result;
    }

    /** 缓冲池中记录的实体标识 */
    private static String getPoolEntity(String entity) {
        // Only these two sub-entity names are mapped; any other name passes through as it is.
        if ("cal_costrecord_subentity".equals(entity)) {
            return "cal_costrecord";
        } else if ("cal_costadjust_subentity".equals(entity)) {
            return "cal_costadjustbill";
        }
        return entity;
    }
}
