/*
 * Predicts, for entries of business bills, the cost account, calculation range, dimension and
 * valuation method before any costing bill is created. explain gathers the inbound and outbound
 * costing bill rules for the entity. For each rule with owner and material mappings, it queries
 * the mapped fields of every entry of the configured bills. It then resolves the owner's cost
 * accounts and runs the inherited load and match for each account. The setters must be called
 * before explain. If there are no bill ids, or reading from the database is off, the result is
 * empty.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.model.CalBillRule;

/**
 * 在生成核算单据之前，按核算单据规则（cal_calbillrule 的字段对应）解析业务单据分录将落入的成本账簿、
 * 成本计算范围与计价方法（匹配规则同 AccountTypeHelperNew）。成本账簿取分录货主所在核算体系的可用账簿。
 */
public class AccountTypeExplainHelper extends AccountTypeHelperNew {

    private final String entity;

    /**
     * Holds the set passed to setBillIds; ids are only read, inside an "in" filter.
     */
    private Set<Long> billIds = new HashSet<>(16);

    private boolean explainFromDb = true;

    private boolean accountIdSplit = false;

    public AccountTypeExplainHelper(String entity) {
        // An empty array is passed because explain builds its own rows and never uses the
        // inherited handle.
        super(new DynamicObject[0]);
        this.entity = entity;
    }

    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }

    /**
     * 是否从数据库读取业务单据（解析只支持从数据库读取，为否时不解析）
     */
    public void setExplainFromDb(boolean explainFromDb) {
        this.explainFromDb = explainFromDb;
    }

    /**
     * 是否按成本账簿拆分：是则每个分录按其每个成本账簿各得一项，否则只取第一个成本账簿
     */
    public void setAccountIdSplit(boolean accountIdSplit) {
        this.accountIdSplit = accountIdSplit;
    }

    /**
     * 解析结果：key 为 分录ID（按账簿拆分时为 分录ID_账簿ID），值为核算单据字段值（各映射字段、bizbillid、
     * bizentityobject、costaccount、calrange、caldimension、accounttype）；没有匹配到计算范围的分录不在结果中
     */
    public Map<String, Map<String, Object>> explain() {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>(16);
        if (!explainFromDb || billIds == null || billIds.isEmpty()) {
            return result;
        }
        CalBillRuleHelper ruleHelper = new CalBillRuleHelper();
        ruleHelper.loadAllRules();
        List<CalBillRule> rules = new ArrayList<>(4);
        // Rules from both maps are processed in turn. An entity with no rules yields an empty
        // result.
        rules.addAll(ruleHelper.getInCalBillRuleMap().getOrDefault(entity, new ArrayList<>(0)));
        rules.addAll(ruleHelper.getOutCalBillRuleMap().getOrDefault(entity, new ArrayList<>(0)));
        List<DynamicObject> ruleDyns = new ArrayList<>(rules.size());
        for (CalBillRule rule : rules) {
            ruleDyns.add(rule.getRuleDyn());
        }
        // The entry key becomes the prefix for entry fields and for the selected entry id.
        String entryKey = SynBizBillHelper.getFirstEntryKeyByMatField(entity, ruleDyns);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        // Caches owner to cost account ids across all rules, so getCostAccounts queries once per
        // owner.
        Map<Long, Set<Long>> ownerAcctIds = new HashMap<>(16);
        for (CalBillRule rule : rules) {
            Map<String, String> fieldMap = rule.getCalBizFieldMap();
            // A rule that maps no owner or no material is skipped. The owner gives the candidate
            // accounts and the material drives the group lookup.
            if (!fieldMap.containsKey("owner") || !fieldMap.containsKey("material")) {
                continue;
            }
            // Each mapped field is selected under its costing-bill name. Example: the mapping
            // material -> material with entry key billentry selects "billentry.material as
            // material".
            StringBuilder sels = new StringBuilder("id as bizbillid,").append(entryKey).append(".id as entryid");
            for (Map.Entry<String, String> field : fieldMap.entrySet()) {
                sels.append(',').append(getBizPath(type, entryKey, field.getValue())).append(" as ").append(field.getKey());
            }
            List<QFilter> filters = new ArrayList<>(rule.getBillFilters());
            filters.add(new QFilter("id", "in", billIds));
            List<Map<String, Object>> rows = new ArrayList<>(16);
            Set<Long> matIds = new HashSet<>(16);
            try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), entity, sels.toString(),
                    filters.toArray(new QFilter[0]), null)) {
                for (Row row : ds) {
                    Map<String, Object> values = new HashMap<>(32);
                    for (String field : fieldMap.keySet()) {
                        values.put(field, row.get(field));
                    }
                    values.put("bizbillid", row.getLong("bizbillid"));
                    values.put("entryid", row.getLong("entryid"));
                    values.put("bizentityobject", entity);
                    // 核算单的库存组织（org）即成本记录的库存组织，划分依据按成本记录字段取值
                    values.putIfAbsent("storageorgunit", values.get("org"));
                    rows.add(values);
                    matIds.add(getId(values.get("material")));
                }
            }
            for (Map<String, Object> values : rows) {
                Long ownerId = getId(values.get("owner"));
                // A copy is passed because load removes already-loaded accounts from the set it
                // receives; passing the cached set would empty it for later owners. load also
                // removes loaded materials from matIds, so that set shrinks with each call.
                Set<Long> acctIds = ownerAcctIds.computeIfAbsent(ownerId, AccountingSysHelper::getCostAccounts);
                load(new HashSet<>(acctIds), matIds);
                for (Long acctId : acctIds) {
                    Object[] matched = match(acctId, getId(values.get("material")), values::get);
                    // An entry is skipped for this account when no range matches or when the
                    // matched range and its settings give no valuation method.
                    if (matched == null || matched[2] == null) {
                        continue;
                    }
                    // Each account gets its own copy of the entry values, so split results do not
                    // share a map.
                    Map<String, Object> explained = new HashMap<>(values);
                    explained.put("costaccount", acctId);
                    explained.put("calrange", matched[0]);
                    explained.put("caldimension", matched[1]);
                    explained.put("accounttype", matched[2]);
                    // Example key: entry 123 and account 456 give "123_456" when splitting, and
                    // "123" otherwise. A later rule that yields the same key replaces the earlier
                    // result.
                    result.put(accountIdSplit ? values.get("entryid") + "_" + acctId : String.valueOf(values.get("entryid")), explained);
                    // Without splitting, the first matching account that the set yields is kept,
                    // and the remaining accounts are not tried.
                    if (!accountIdSplit) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Adds the entry key prefix when the type finds the field's first path segment as a property
     * of an entry and the path does not already start with that key. Example: with entry key
     * billentry, an entry field "material" becomes "billentry.material", while "billentry.qty" and
     * a header field such as "org" stay unchanged.
     */
    private static String getBizPath(MainEntityType type, String entryKey, String bizField) {
        IDataEntityProperty prop = type.findProperty(bizField.split("\\.")[0]);
        boolean inEntry = prop != null && prop.getParent() instanceof EntryType && !bizField.startsWith(entryKey + ".");
        return inEntry ? entryKey + "." + bizField : bizField;
    }
}
