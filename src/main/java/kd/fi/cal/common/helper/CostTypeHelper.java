/*
 * Picks a cost type for each bill by matching the enabled collection rules of the bill's cost
 * account against its storage org, accounting org and date. The rules for all the bills' accounts
 * are loaded in one query, newest effective date first, and matchCostType scans that list for each
 * bill. A storage-org rule returns at once; otherwise the first accounting-org rule without a
 * storage org is used. getCostTypeByOrgAndBookDate also reports bills with standard-cost entries
 * that get no match.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 单据的成本类型：按成本归集规则（cal_bd_costtypeorg，bizstatus=1）取，先按 成本账簿 + 库存组织，
 * 取不到再按 成本账簿 + 核算组织，规则在日期上生效（effectdate &lt;= 日期 &lt; invaliddate）。
 * fields 依次为单据上的：日期、成本账簿、核算组织、库存组织 字段（其后可有 计价方法、账面日期 字段）。
 */
public class CostTypeHelper {

    /**
     * 单据ID -> 成本类型ID（按 fields[0] 的日期）
     */
    public static Map<Long, Long> getCostTypeByBill(DynamicObject[] bills, String[] fields) {
        // The date is taken from the first field.
        return getCostTypeByBillAndBookDate(bills, fields, 0);
    }

    /**
     * 单据ID -> 成本类型ID（按 fields[dateIndex] 的日期，为空时取账面日期）；取不到的单据不在结果中
     */
    public static Map<Long, Long> getCostTypeByBillAndBookDate(DynamicObject[] bills, String[] fields, int dateIndex) {
        Map<Long, Long> result = new HashMap<>(16);
        // One query serves every bill.
        List<DynamicObject> rules = loadRules(bills, fields);
        for (DynamicObject bill : bills) {
            Long costType = matchCostType(rules, bill, fields, dateIndex);
            if (costType != null) {
                // Bills without a match are left out of the result.
                result.put(bill.getLong("id"), costType);
            }
        }
        return result;
    }

    /**
     * 单据匹配到的成本类型ID；有标准成本计价分录却取不到成本类型的单据，按业务单据ID记入 errMap
     */
    public static Set<Long> getCostTypeByOrgAndBookDate(DynamicObject[] bills, String[] fields, Map<Long, SynBillErrInfo> errMap,
            int dateIndex) {
        Set<Long> costTypes = new HashSet<>(16);
        List<DynamicObject> rules = loadRules(bills, fields);
        String stdType = AccountTypeEnum.STANDARDCOST.getValue();
        for (DynamicObject bill : bills) {
            Long costType = matchCostType(rules, bill, fields, dateIndex);
            if (costType != null) {
                costTypes.add(costType);
                continue;
            }
            boolean hasStd = false;
            // Cost records use "entry" and other bills use "entryentity".
            String entryKey = bill.getDataEntityType().getProperties().containsKey("entry") ? "entry" : "entryentity";
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                // A single standard-cost entry is enough to report the bill.
                hasStd = hasStd || stdType.equals(entry.getString("accounttype"));
            }
            if (hasStd) {
                String msg = ResManager.loadKDString("标准成本核算的单据没有找到可用的成本类型，请检查成本账簿的成本归集规则。",
                        "CostTypeHelper_0", "fi-cal-business", new Object[0]);
                // The error is keyed by bizbillid rather than the bill's own ID.
                errMap.put(bill.getLong("bizbillid"), new SynBillErrInfo("3", msg));
            }
        }
        return costTypes;
    }

    /**
     * 成本类型（cad_costtype）信息：ID -> id、name、number、currency
     */
    public static Map<Long, DynamicObject> getCostTypeInfos(Set<Long> costTypeIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_costtype", "id,name,number,currency",
                new QFilter("id", "in", costTypeIds).toArray())) {
            result.put(row.getLong("id"), row);
        }
        return result;
    }

    private static List<DynamicObject> loadRules(DynamicObject[] bills, String[] fields) {
        Set<Long> acctIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            // fields[1] holds the cost account.
            acctIds.add(AccountTypeHelperNew.getBaseId(bill, fields[1]));
        }
        return loadRules(acctIds);
    }

    /**
     * 成本账簿的成本归集规则（已启用）
     */
    static List<DynamicObject> loadRules(Set<Long> acctIds) {
        QFilter filter = new QFilter("costaccount", "in", acctIds);
        filter.and("bizstatus", "=", "1");
        // Sorting by effectdate descending puts later-effective rules first, and this order
        // decides which rule wins when several match.
        return new ArrayList<>(QueryServiceHelper.query("cal_bd_costtypeorg",
                "costaccount,calorg,storageorgunit,costtype,effectdate,invaliddate", filter.toArray(), "effectdate desc"));
    }

    private static Long matchCostType(List<DynamicObject> rules, DynamicObject bill, String[] fields, int dateIndex) {
        Date date = bill.getDate(fields[dateIndex]);
        // The book date is the fallback only when the field list names bookdate.
        if (date == null && java.util.Arrays.asList(fields).contains("bookdate")) {
            date = bill.getDate("bookdate");
        }
        // With no date at all, the current time is used.
        return matchCostType(rules, AccountTypeHelperNew.getBaseId(bill, fields[1]), AccountTypeHelperNew.getBaseId(bill, fields[2]),
                AccountTypeHelperNew.getBaseId(bill, fields[3]), date == null ? new Date() : date);
    }

    /**
     * 在日期生效的成本类型：先按 成本账簿 + 库存组织，再按 成本账簿 + 核算组织，取不到为 null
     */
    static Long matchCostType(List<DynamicObject> rules, long acctId, long calOrgId, long storageOrgId, Date date) {
        Long byCalOrg = null;
        for (DynamicObject rule : rules) {
            Date effect = rule.getDate("effectdate");
            Date invalid = rule.getDate("invaliddate");
            if (rule.getLong("costaccount") != acctId || (date != null && ((effect != null && effect.after(date))
                    || (invalid != null && !invalid.after(date))))) {
                continue;
            }
            long ruleStorageOrg = rule.getLong("storageorgunit");
            // A storage-org match returns at once, even if an accounting-org rule was found
            // earlier. The non-zero test keeps rules without a storage org out of this branch.
            if (ruleStorageOrg != 0L && ruleStorageOrg == storageOrgId) {
                return rule.getLong("costtype");
            }
            // Only the first accounting-org rule without a storage org is remembered. Rules whose
            // storage org does not match are not used as a fallback.
            if (ruleStorageOrg == 0L && byCalOrg == null && rule.getLong("calorg") == calOrgId) {
                byCalOrg = rule.getLong("costtype");
            }
        }
        return byCalOrg;
    }
}
