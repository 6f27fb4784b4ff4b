/*
 * Query helpers over the accounting system, whose entry rows pair a costing org (bizacctorg) with
 * a business org or owner (bizorg), and over cost accounts, which belong to a system and costing
 * org through calsystem and calorg. Owner-based methods find the systems listing the owner, then
 * the accounts matching those system and costing org pairs; getOwners goes the other way, from an
 * account to its owners. Every call queries afresh and nothing is cached. Callers must close the
 * DataSet instances that are returned.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算体系（bd_accountingsys）：核算组织（bizorgentry.bizacctorg）与其下业务组织/货主（bizorgentry.bizorg）的对应关系，
 * 以及按核算体系、核算组织归属的成本账簿（cal_bd_costaccount.calsystem、calorg）。
 */
public class AccountingSysHelper {

    private static final String ACCOUNTINGSYS = "bd_accountingsys";

    private static final String COSTACCOUNT = "cal_bd_costaccount";

    private static final String DEFAULT_FIELDS = "id,bizorgentry.bizacctorg as calorgid,bizorgentry.bizacctorg.name as calorgname,"
            + "bizorgentry.bizorg as ownerid,bizorgentry.bizorg.name as ownername";

    /**
     * 核算组织下的核算体系明细（默认字段：id、calorgid、calorgname、ownerid、ownername）
     */
    public static DynamicObjectCollection getAccountingSysColls(List<Long> calOrgIds, String selectFields) {
        // A null selectFields uses DEFAULT_FIELDS, whose aliases are id, calorgid, calorgname,
        // ownerid and ownername.
        return QueryServiceHelper.query(ACCOUNTINGSYS, selectFields == null ? DEFAULT_FIELDS : selectFields,
                new QFilter("bizorgentry.bizacctorg", "in", calOrgIds).toArray());
    }

    /**
     * 货主所在的核算体系明细（默认字段：id、calorgid、calorgname、ownerid、ownername）
     */
    public static DynamicObjectCollection getAccountingSysCollsByOwner(Long ownerId, String selectFields) {
        return QueryServiceHelper.query(ACCOUNTINGSYS, selectFields == null ? DEFAULT_FIELDS : selectFields,
                new QFilter("bizorgentry.bizorg", "=", ownerId).toArray());
    }

    /**
     * 货主所在核算体系的明细：owner、calorgid、ownername、calorgname
     */
    public static DataSet getAccountingSysDataSetByOwners(Collection<Long> ownerIds) {
        // Returns an open DataSet; the caller must close it.
        return QueryServiceHelper.queryDataSet(AccountingSysHelper.class.getName(), ACCOUNTINGSYS,
                "bizorgentry.bizorg as owner,bizorgentry.bizacctorg as calorgid,bizorgentry.bizorg.name as ownername,"
                        + "bizorgentry.bizacctorg.name as calorgname",
                new QFilter("bizorgentry.bizorg", "in", ownerIds).toArray(), null);
    }

    /**
     * 货主对应的启用成本账簿：owner、costaccount
     */
    public static DataSet getAccountingSysCostaccountDataSetByOwners(Collection<Long> ownerIds) {
        // The systems listing the owners are joined to enabled cost accounts on both calsystem and
        // calorg. Only owner and costaccount are kept. Unlike getCostAccounts, this does not check
        // the account status.
        DataSet sysDs = QueryServiceHelper.queryDataSet(AccountingSysHelper.class.getName(), ACCOUNTINGSYS,
                "id as calsystem,bizorgentry.bizacctorg as calorg,bizorgentry.bizorg as owner",
                new QFilter("bizorgentry.bizorg", "in", ownerIds).toArray(), null);
        DataSet acctDs = QueryServiceHelper.queryDataSet(AccountingSysHelper.class.getName(), COSTACCOUNT,
                "id as costaccount,calsystem,calorg", new QFilter("enable", "=", true).toArray(), null);
        return sysDs.join(acctDs).on("calsystem", "calsystem").on("calorg", "calorg")
                .select(new String[] {"owner"}, new String[] {"costaccount"}).finish();
    }

    /**
     * 货主所属的核算组织
     */
    public static Long[] getCalOrgIds(Long ownerId) {
        // LinkedHashSet removes repeated costing orgs while keeping query order.
        Set<Long> calOrgIds = new LinkedHashSet<>(4);
        for (DynamicObject row : getAccountingSysCollsByOwner(ownerId, null)) {
            calOrgIds.add(row.getLong("calorgid"));
        }
        return calOrgIds.toArray(new Long[0]);
    }

    /**
     * 成本账簿（所属核算体系、核算组织）下的全部货主
     */
    public static Long[] getOwners(Long costAccountId) {
        // An unknown account id gives an empty array.
        DynamicObject acct = QueryServiceHelper.queryOne(COSTACCOUNT, "calsystem,calorg", new QFilter("id", "=", costAccountId).toArray());
        if (acct == null) {
            return new Long[0];
        }
        // Only owners under the account's own system and costing org are returned, not every owner
        // in that system.
        QFilter filter = new QFilter("id", "=", acct.getLong("calsystem"));
        filter.and("bizorgentry.bizacctorg", "=", acct.getLong("calorg"));
        Set<Long> owners = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ACCOUNTINGSYS, "bizorgentry.bizorg as ownerid", filter.toArray())) {
            owners.add(row.getLong("ownerid"));
        }
        return owners.toArray(new Long[0]);
    }

    /**
     * 核算组织 -> 其下货主
     */
    public static Map<Long, Set<Long>> getOwnersByCalorgIds(Collection<Long> calOrgIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (DynamicObject row : getAccountingSysColls(new ArrayList<>(calOrgIds), null)) {
            // Groups owners under each costing org; orgs with no rows are absent from the map.
            result.computeIfAbsent(row.getLong("calorgid"), k -> new HashSet<>(16)).add(row.getLong("ownerid"));
        }
        return result;
    }

    /**
     * 货主所在核算体系的启用、已审核成本账簿ID
     */
    public static Set<Long> getCostAccounts(Long ownerId) {
        // Starts from a condition that is always false, then ORs in one system and costing org
        // pair for each row. An owner with no accounting system rows keeps only the false
        // condition, so the result set is empty.
        QFilter filter = QFilter.of("1 <> 1");
        for (DynamicObject row : getAccountingSysCollsByOwner(ownerId, null)) {
            filter.or(new QFilter("calsystem", "=", row.getLong("id")).and("calorg", "=", row.getLong("calorgid")));
        }
        filter.and("status", "=", "C");
        filter.and("enable", "=", true);
        Set<Long> acctIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(COSTACCOUNT, "id", filter.toArray())) {
            acctIds.add(row.getLong("id"));
        }
        return acctIds;
    }

    /**
     * 全部启用的成本账簿ID
     */
    public static Set<Long> getAllEnableAcctIds() {
        Set<Long> acctIds = new HashSet<>(16);
        // Only the enable flag is checked here; unlike getCostAccounts, status is not.
        for (DynamicObject row : QueryServiceHelper.query(COSTACCOUNT, "id", new QFilter("enable", "=", true).toArray())) {
            acctIds.add(row.getLong("id"));
        }
        return acctIds;
    }

    /**
     * 成本账簿及与其关联的成本账簿（账簿类型跨账簿成组时，同类型的启用账簿）：ID -> 名称；
     * costAccountIds 为空时取全部启用账簿
     */
    public static Map<Long, String> getAssociationCostAccountNameMap(Set<Long> costAccountIds) {
        // Null or empty ids return every enabled account.
        QFilter filter = new QFilter("enable", "=", true);
        if (costAccountIds != null && !costAccountIds.isEmpty()) {
            Set<Long> groupTypes = new HashSet<>(4);
            for (DynamicObject row : QueryServiceHelper.query(COSTACCOUNT, "booktype,booktype.isingroup as isingroup",
                    new QFilter("id", "in", costAccountIds).toArray())) {
                // An account whose book type is marked as grouped pulls in every enabled account
                // of that type. Example: ids {1}, where account 1 has a grouped type T, returns
                // account 1 if enabled plus all enabled accounts of type T. The enable condition
                // also applies to the given ids.
                if (row.getBoolean("isingroup")) {
                    groupTypes.add(row.getLong("booktype"));
                }
            }
            QFilter idFilter = new QFilter("id", "in", costAccountIds);
            if (!groupTypes.isEmpty()) {
                idFilter.or(new QFilter("booktype", "in", groupTypes));
            }
            filter.and(idFilter);
        }
        Map<Long, String> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(COSTACCOUNT, "id,name", filter.toArray())) {
            result.put(row.getLong("id"), row.getString("name"));
        }
        return result;
    }

    /**
     * 成本账簿的成本计算范围或计价方法设置中是否用到了给定的计价方法
     */
    public static boolean isHasAcctType(Set<Long> costAccountIds, Set<String> accountTypes) {
        // Returns true as soon as an enabled range's own method is in the set; otherwise it
        // collects the range ids for the second check.
        QFilter rangeFilter = new QFilter("costaccount", "in", costAccountIds);
        rangeFilter.and("enable", "=", true);
        Set<Long> rangeIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_calrange", "id,accounttype", rangeFilter.toArray())) {
            if (accountTypes.contains(row.getString("accounttype"))) {
                return true;
            }
            rangeIds.add(row.getLong("id"));
        }
        // With no enabled ranges, false is returned without querying the settings.
        if (rangeIds.isEmpty()) {
            return false;
        }
        QFilter typeFilter = new QFilter("calrange", "in", rangeIds);
        typeFilter.and("enable", "=", true);
        typeFilter.and("entry.accounttype", "in", accountTypes);
        // Checks for enabled valuation method settings on those ranges with any entry method in
        // the set.
        return QueryServiceHelper.exists("cal_bd_accounttype", typeFilter.toArray());
    }
}
