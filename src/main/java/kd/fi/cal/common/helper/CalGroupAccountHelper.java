/*
 * Adds conditions that exclude group cost accounts, either to QFilters or to a cost record SQL
 * string. Group account IDs are queried once per instance on first use and cached, so an instance
 * does not see accounts flagged as group later. When there are no group accounts, filters are left
 * unchanged.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集团账簿（cal_bd_costaccount.isgroupacct）：集团账簿的核算数据不由业务单据同步产生，
 * 同步、成组等处理在查询条件中排除集团账簿。
 */
public class CalGroupAccountHelper {

    /**
     * Null until first read; filled lazily by getGroupAcctIds.
     */
    private Set<Long> groupAcctIds;

    /**
     * 核算单据（字段 costaccount）排除集团账簿
     */
    public void addNotGroupAcctFilter4Bill(QFilter filter) {
        addNotGroupAcctFilterByAcctField("costaccount", filter);
    }

    /**
     * 成本账簿本身的查询排除集团账簿
     */
    public void addNotGroupAcctFilterSelf(QFilter filter) {
        addNotGroupAcctFilterByAcctField("id", filter);
    }

    /**
     * needFilter 为真时，成本账簿本身的查询排除集团账簿
     */
    public void addNotGroupAcctFilterSelfIf(QFilter filter, boolean needFilter) {
        if (needFilter) {
            addNotGroupAcctFilterSelf(filter);
        }
    }

    /**
     * 按给定的成本账簿字段排除集团账簿
     */
    public void addNotGroupAcctFilterByAcctField(String acctField, QFilter filter) {
        Set<Long> acctIds = getGroupAcctIds();
        if (!acctIds.isEmpty()) {
            // Changes the caller's filter in place by adding a not-in condition on acctField.
            filter.and(acctField, "not in", acctIds);
        }
    }

    /**
     * needFilter 为真时，按给定的成本账簿字段排除集团账簿
     */
    public void addNotGroupAcctFilterByAcctFieldIf(String acctField, QFilter filter, boolean needFilter) {
        if (needFilter) {
            addNotGroupAcctFilterByAcctField(acctField, filter);
        }
    }

    /**
     * 成本记录表（t_cal_calcostrecord）的SQL条件追加：排除业务单据在集团账簿下的成本记录
     */
    public String addNotGroupAcctFilter4CostRecordSql(String sql, Set<Long> bizBillIds) {
        // sql must accept a trailing " and ..." condition. It is returned unchanged when there are
        // no bills or no group accounts.
        if (bizBillIds == null || bizBillIds.isEmpty() || getGroupAcctIds().isEmpty()) {
            return sql;
        }
        QFilter filter = new QFilter("bizbillid", "in", bizBillIds);
        filter.and("costaccount", "in", getGroupAcctIds());
        Set<Long> acctIds = new HashSet<>(4);
        // Only group accounts that hold cost records for these bills are excluded. Example: group
        // accounts {10, 20} with records only under 10 append " and fcostaccountid not in (10)".
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "costaccount", filter.toArray())) {
            acctIds.add(row.getLong("costaccount"));
        }
        if (acctIds.isEmpty()) {
            return sql;
        }
        return sql + " and fcostaccountid not in (" + acctIds.stream().map(String::valueOf).collect(Collectors.joining(",")) + ")";
    }

    private Set<Long> getGroupAcctIds() {
        if (groupAcctIds == null) {
            groupAcctIds = new HashSet<>(4);
            for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "id",
                    new QFilter("isgroupacct", "=", true).toArray())) {
                groupAcctIds.add(row.getLong("id"));
            }
        }
        return groupAcctIds;
    }
}
