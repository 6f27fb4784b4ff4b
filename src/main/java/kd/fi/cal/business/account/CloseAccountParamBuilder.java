/*
 * Builds two lookup maps used as close-account parameters. The first maps each owner to the leaf
 * row of cal_closeaccounttable with the latest closedate. The second maps each accounting org to
 * the latest end date among the current periods of its enabled cost accounts. Both methods are
 * static, share no state and return an empty map for null or empty input.
 */
package kd.fi.cal.business.account;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 关账参数构建：货主上次关账信息、核算组织当前期间的最大结束日期
 */
public class CloseAccountParamBuilder {

    /**
     * 货主的最新关账记录（关账表中的叶子节点），未关过账的货主不在结果中
     *
     * @param ownerIds 货主
     * @return key：货主id，value：cal_closeaccounttable（含 closedate）
     */
    public static Map<Long, DynamicObject> getOwnerIdLastCloseAcctDycMap(Set<Long> ownerIds) {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        if (ownerIds == null || ownerIds.isEmpty()) {
            return map;
        }
        QFilter q = new QFilter("owner", "in", ownerIds);
        q.and("isleaf", "=", true);
        // Only leaf rows are loaded, so each owner can still have several candidates, and the loop
        // below picks one per owner.
        DynamicObject[] infos = BusinessDataServiceHelper.load("cal_closeaccounttable", "id,owner,isleaf,closedate", q.toArray());
        for (DynamicObject info : infos) {
            Long ownerId = info.getDynamicObject("owner").getLong("id");
            DynamicObject old = map.get(ownerId);
            // The first row seen for an owner is kept and is replaced only when both dates are
            // non-null and the new one is later. A first row with a null closedate therefore stays
            // for that owner, and so does any row whose date is not strictly later.
            if (old == null || (info.getDate("closedate") != null && old.getDate("closedate") != null
                    && info.getDate("closedate").after(old.getDate("closedate")))) {
                map.put(ownerId, info);
            }
        }
        return map;
    }

    /**
     * 核算组织下启用的成本账簿当前期间结束日期的最大值
     *
     * @param calOrgIds 核算组织
     * @return key：核算组织id，value：最大结束日期（无当前期间的组织不在结果中）
     */
    public static Map<Long, Date> getCalOrgCurPeriodMaxEndDateMap(Set<Long> calOrgIds) {
        Map<Long, Date> map = new HashMap<>(16);
        if (calOrgIds == null || calOrgIds.isEmpty()) {
            return map;
        }
        QFilter q = new QFilter("calorg", "in", calOrgIds);
        q.and("enable", "=", true);
        // The query returns plain rows, so calorg is read directly as a Long id rather than as a
        // nested object.
        DynamicObjectCollection accounts = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg", q.toArray());
        Set<Long> accountIds = new HashSet<>(accounts.size());
        for (DynamicObject account : accounts) {
            accountIds.add(account.getLong("id"));
        }
        // A single call fetches the current period of every enabled account, keyed by account id,
        // instead of one lookup per account.
        Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(accountIds);
        for (DynamicObject account : accounts) {
            DynamicObject period = periods.get(account.getLong("id"));
            // Accounts without a current period or without an end date are skipped. An org whose
            // accounts are all skipped is missing from the result.
            if (period == null || period.getDate("enddate") == null) {
                continue;
            }
            Long calOrgId = account.getLong("calorg");
            Date endDate = period.getDate("enddate");
            Date maxDate = map.get(calOrgId);
            // Keeps the maximum per org: with end dates D1 < D2 on two accounts of one org, D2
            // wins regardless of order.
            if (maxDate == null || endDate.after(maxDate)) {
                map.put(calOrgId, endDate);
            }
        }
        return map;
    }
}
