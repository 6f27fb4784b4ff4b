/*
 * Holds the state of one instant-costing run: the entity being costed, whether the new balance
 * model is on, and id collections that steps of the run fill and read later. The getters return
 * the live collections, so callers add to them directly.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * 一次即时核算的上下文：当前核算的单据实体，以及核算过程中收集、核算后处理要用的单据信息
 */
public class CalInTimeContext {

    /** 当前核算的单据实体：cal_costrecord、cal_costadjustbill、cal_initbill */
    private String curEntity;
    /**
     * Read once when the context is constructed, so the value stays fixed for the whole run.
     */
    private boolean newBalance = CalBalanceModelHelper.isNewBalance();
    /** 需删除的成本调整单 */
    private Set<Long> needDelCostAdjustIds = new HashSet<>(16);
    /** 未核算的分录id -> 成本记录id */
    private Map<Long, Long> noCalEidBillIdMap = new HashMap<>(16);
    /** 成本记录id -> 业务单据id */
    private Map<Long, Long> costRecIdBizBillIdMap = new HashMap<>(16);
    /** 委外入库核销的分录id -> 成本记录id */
    private Map<Long, Long> omInEidBillIdMap = new HashMap<>(16);

    /**
     * The entity is fixed for the life of the context, and all collections start empty.
     */
    public CalInTimeContext(String curEntity) {
        this.curEntity = curEntity;
    }

    public String getCurEntity() {
        return curEntity;
    }

    public boolean isNewBalance() {
        return newBalance;
    }

    public Set<Long> getNeedDelCostAdjustIds() {
        return needDelCostAdjustIds;
    }

    public Map<Long, Long> getNoCalEidBillIdMap() {
        return noCalEidBillIdMap;
    }

    public Map<Long, Long> getCostRecIdBizBillIdMap() {
        return costRecIdBizBillIdMap;
    }

    public Map<Long, Long> getOmInEidBillIdMap() {
        return omInEidBillIdMap;
    }
}
