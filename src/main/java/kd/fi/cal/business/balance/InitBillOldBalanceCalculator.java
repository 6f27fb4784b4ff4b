/*
 * Applies initial bills to the old balance tables with SQL increments. For each entry it finds the
 * cal_balance rows matching the entry's dimension values in the book-date period or later. It adds
 * the base quantity and the summed sub-entry amounts to those rows, and each sub-entry amount to
 * the matching cal_balance_detail rows. Audit adds the values, unaudit adds them negated, so a
 * matching audit/unaudit pair cancels out. Both batches run once, after every bill has been
 * scanned.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 旧余额模型（cal_balance、cal_balance_detail）下，初始核算单审核、反审核时更新余额：
 * 单据分录的数量及各成本子要素金额计入记账期间及以后期间余额的期初、期末
 */
public class InitBillOldBalanceCalculator {

    /**
     * Parameter order is begin qty, begin cost, end qty, end cost, id, and the same qty and cost
     * go into both the begin and end columns.
     */
    private static final String BAL_SQL = "update t_cal_balance set fperiodbeginqty = fperiodbeginqty + ?,"
            + "fperiodbeginactualcost = fperiodbeginactualcost + ?,fperiodendqty = fperiodendqty + ?,"
            + "fperiodendactualcost = fperiodendactualcost + ? where fid = ?";
    private static final String DETAIL_SQL = "update t_cal_balance_detail set fperiodbeginqty = fperiodbeginqty + ?,"
            + "fperiodbeginactualcost = fperiodbeginactualcost + ?,fperiodendqty = fperiodendqty + ?,"
            + "fperiodendactualcost = fperiodendactualcost + ? where fdetailid = ?";

    public void updateAudit(DynamicObject[] initBills) {
        update(initBills, false);
    }

    public void updateUnAudit(DynamicObject[] initBills) {
        update(initBills, true);
    }

    private void update(DynamicObject[] initBills, boolean negate) {
        // The dimension field list comes from BalanceCalculator and drives the filter built in
        // findBalanceIds.
        List<String> dims = new BalanceCalculator().getDimFieldSet();
        MainEntityType type = MetadataServiceHelper.getDataEntityType("cal_initbill");
        List<Object[]> balParams = new ArrayList<>(16);
        List<Object[]> detailParams = new ArrayList<>(16);
        for (DynamicObject bill : initBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                Set<Long> balIds = findBalanceIds(type, dims, bill, entry, bill.getDate("bookdate"));
                // An entry with no matching balance rows adds nothing to either table, including
                // its detail rows.
                if (balIds.isEmpty()) {
                    continue;
                }
                BigDecimal qty = signed(entry.getBigDecimal("baseqty"), negate);
                // Sums the signed sub-entry amounts for the balance row. For example, baseqty 5
                // with sub amounts 30 and 70 on audit gives the balance +5 qty and +100 cost, and
                // the two detail rows +5 qty with +30 and +70. On unaudit the signs flip.
                BigDecimal total = BigDecimal.ZERO;
                for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
                    BigDecimal amount = signed(sub.getBigDecimal("sub_amount"), negate);
                    total = total.add(amount);
                    for (Long detailId : findDetailIds("cal_balance_detail", balIds, sub)) {
                        // Each detail row gets the entry's full quantity, not a share of it.
                        detailParams.add(new Object[]{qty, amount, qty, amount, detailId});
                    }
                }
                for (Long balId : balIds) {
                    balParams.add(new Object[]{qty, total, qty, total, balId});
                }
            }
        }
        // Empty batches are skipped. The balance batch runs before the detail batch, as two
        // separate executions.
        if (!balParams.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), BAL_SQL, balParams);
        }
        if (!detailParams.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), DETAIL_SQL, detailParams);
        }
    }

    /**
     * A null quantity or amount counts as zero.
     */
    private static BigDecimal signed(BigDecimal value, boolean negate) {
        value = value == null ? BigDecimal.ZERO : value;
        return negate ? value.negate() : value;
    }

    /**
     * 单据分录所在维度、记账日期所在及以后期间的余额（cal_balance）
     */
    static Set<Long> findBalanceIds(MainEntityType type, List<String> dims, DynamicObject head, DynamicObject entry, Date bookdate) {
        Set<Long> ids = new HashSet<>(4);
        if (bookdate == null) {
            return ids;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(bookdate);
        // Builds a yyyymm number. Calendar.MONTH is zero-based, hence the +1, so the fifth month
        // of year Y gives Y*100+5, and every period from there on matches.
        QFilter filter = new QFilter("period", ">=", cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH) + 1);
        for (String dim : dims) {
            IDataEntityProperty property = type.findProperty(dim);
            // Dimensions missing from cal_initbill metadata are not filtered on at all.
            if (property == null) {
                continue;
            }
            // The value is read from the entry when the property's parent is an entry type,
            // otherwise from the bill head.
            Object value = (property.getParent() instanceof EntryType ? entry : head).get(dim);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            // A null dimension value is compared as 0L.
            filter.and(dim, "=", value == null ? 0L : value);
        }
        for (DynamicObject bal : QueryServiceHelper.query("cal_balance", "id", filter.toArray())) {
            ids.add(bal.getLong("id"));
        }
        return ids;
    }

    /**
     * 余额明细中与子分录成本要素、成本子要素相同的行
     */
    static List<Long> findDetailIds(String detailEntity, Set<Long> balIds, DynamicObject sub) {
        // Matches detail rows under any of the entry's balance rows that share both cost element
        // ids of the sub-entry.
        QFilter filter = new QFilter("balid", "in", balIds);
        filter.and("costelement", "=", toId(sub.get("costelement")));
        filter.and("costsubelement", "=", toId(sub.get("costsubelement")));
        List<Long> ids = new ArrayList<>(4);
        for (DynamicObject detail : QueryServiceHelper.query(detailEntity, "id", filter.toArray())) {
            ids.add(detail.getLong("id"));
        }
        return ids;
    }

    static Object toId(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
