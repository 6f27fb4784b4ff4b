/*
 * Adds the adjustment amounts of purchase write-off cost adjustment bill entries to purchase price
 * difference detail rows, one row per balance and cost element pair. Both public entry points call
 * update, with the sign flipped on delete. update loads the bills and resolves each selected
 * entry's balances through InitBillOldBalanceCalculator. It then adds the amount to existing
 * detail rows or queues new rows. All updates run as one batch and all inserts as a second batch,
 * on the cal database route.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 旧余额模型下的采购价差（cal_purpricediff_detail，按余额及成本子要素记录）：
 * 采购核销生成的成本调整单（审核、删除时）把调整金额计入记账期间及以后期间余额的采购价差
 */
public class PurPriceDiffCalculator {

    /**
     * Adds a delta instead of setting a value, so posting an entry and then deleting it returns
     * the row to its earlier amount.
     */
    private static final String UPDATE_SQL = "update t_cal_purdiff_detail set fdiffamount = fdiffamount + ? where fid = ?";
    /**
     * The column order must match the row arrays built in update, where index 4 holds the amount
     * that pending merges add to.
     */
    private static final String INSERT_SQL = "insert into t_cal_purdiff_detail(fid,fbalid,fcostelementid,fcostsubelementid,fdiffamount) values(?,?,?,?,?)";

    /** 成本调整单分录审核后计入采购价差 */
    public void updatePurPriceDiff4CostAdjust(Object[] entryIds) {
        update(entryIds, false);
    }

    /** 成本调整单分录删除时冲减采购价差 */
    public void updatePurPriceDiff4CostAdjustDel(Object[] entryIds) {
        update(entryIds, true);
    }

    /**
     * Only bills created by purchase write-off are loaded, so other entry ids are ignored. Bills
     * come back with all their entries, so entryIdSet limits the work to the requested ones.
     */
    private void update(Object[] entryIds, boolean negate) {
        if (entryIds == null || entryIds.length == 0) {
            return;
        }
        QFilter filter = new QFilter("entryentity.id", "in", entryIds);
        filter.and("createtype", "=", CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue());
        DynamicObject[] bills = BusinessDataServiceHelper.load("cal_costadjustbill",
                "id,bookdate,costaccount,createtype,entryentity", filter.toArray());
        List<String> dims = new BalanceCalculator().getDimFieldSet();
        MainEntityType type = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        Set<Object> entryIdSet = new HashSet<>(Arrays.asList(entryIds));
        List<Object[]> updates = new ArrayList<>(16);
        List<Object[]> inserts = new ArrayList<>(16);
        Map<String, Object[]> pendingInserts = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                if (!entryIdSet.contains(entry.getPkValue())) {
                    continue;
                }
                Set<Long> balIds = InitBillOldBalanceCalculator.findBalanceIds(type, dims, bill, entry, bill.getDate("bookdate"));
                for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
                    BigDecimal amount = sub.getBigDecimal("sub_adjustamt");
                    // A missing adjustment amount counts as zero. On delete the sign flips, so an
                    // audited 50 is reversed by -50.
                    amount = amount == null ? BigDecimal.ZERO : (negate ? amount.negate() : amount);
                    List<Long> detailIds = InitBillOldBalanceCalculator.findDetailIds("cal_purpricediff_detail", balIds, sub);
                    for (Long detailId : detailIds) {
                        updates.add(new Object[]{amount, detailId});
                    }
                    // New rows are not written until the end, so a later sub-entry for the same
                    // balance and elements still finds no detail id. pendingInserts merges it into
                    // the queued row instead of inserting a duplicate; for example, amounts 30 and
                    // 20 become one row of 50.
                    if (detailIds.isEmpty()) {
                        for (Long balId : balIds) {
                            Object costElementId = InitBillOldBalanceCalculator.toId(sub.get("costelement"));
                            Object costSubElementId = InitBillOldBalanceCalculator.toId(sub.get("costsubelement"));
                            String key = balId + "_" + costElementId + "_" + costSubElementId;
                            Object[] pending = pendingInserts.get(key);
                            if (pending != null) {
                                pending[4] = ((BigDecimal) pending[4]).add(amount);
                                continue;
                            }
                            Object[] row = new Object[]{DB.genLongId("t_cal_purdiff_detail"), balId,
                                    costElementId, costSubElementId, amount};
                            inserts.add(row);
                            pendingInserts.put(key, row);
                        }
                    }
                }
            }
        }
        // Updates run before inserts. When no entry matches, both lists are empty and nothing is
        // executed.
        if (!updates.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), UPDATE_SQL, updates);
        }
        if (!inserts.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), INSERT_SQL, inserts);
        }
    }
}
