/*
 * Resolves the calculation range, calculation dimension and valuation method for costing bill
 * entries. load caches each cost account's ranges and settings and each material's group long
 * number, skipping ids already cached. match builds a key from the account's divide-basis field
 * values and looks up the range, falling back to the range keyed by the account alone. It then
 * overrides dimension and method from material group settings, from the deepest group upward, and
 * finally applies any material-level method. handle runs this over DynamicObject bills, and
 * subclasses call load and match with their own field lookups. The caches live as long as the
 * helper, so later setting changes are not picked up.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 核算单据分录的成本计算范围、计算维度与计价方法（核算特征）。
 * <p>
 * 计算范围（cal_bd_calrange，已审核、可用）按成本账簿匹配：有明细分录的范围按账簿 + 划分依据字段值匹配，
 * 无明细分录的范围匹配账簿下其余的分录。计算维度取范围上的，物料分组在 cal_bd_materialdimension 有设置时取分组的；
 * 计价方法取范围上的，物料分组、物料在 cal_bd_accounttype 有设置时依次覆盖。物料分组取默认分类标准下的分组长编码，
 * 从末级向上找。
 */
public class AccountTypeHelperNew {

    /**
     * 物料默认分类标准
     */
    private static final long MATERIAL_GROUP_STANDARD = 730148448254487552L;

    /**
     * Bills whose costaccount and entry material are read by handle; may be null or empty.
     */
    protected DynamicObject[] infos;

    /** 账簿(_划分依据值_...) -> 计算范围 */
    private final Map<String, Long> keyRangeIdMap = new HashMap<>(16);
    /**
     * Range id -> calculation dimension id set on the range itself; group settings in match can
     * override it.
     */
    private final Map<Long, Long> rangeIdCalDimIdMap = new HashMap<>(16);
    /**
     * Range id -> valuation method code set on the range itself; group and material settings in
     * match can override it.
     */
    private final Map<Long, String> rangeIdAccTypeMap = new HashMap<>(16);
    /** 成本账簿 -> 划分依据字段 */
    private final Map<Long, String[]> acctDivideBasisMap = new HashMap<>(16);
    /** 范围_物料分组编码 -> 计算维度 */
    private final Map<String, Long> rangeGroupCalDimMap = new HashMap<>(16);
    /** 范围_物料分组编码 -> 计价方法 */
    private final Map<String, String> rangeGroupAccTypeMap = new HashMap<>(16);
    /** 范围_物料 -> 计价方法 */
    private final Map<String, String> rangeMatAccTypeMap = new HashMap<>(16);
    /** 物料 -> 物料分组长编码 */
    private final Map<Long, String> matGroupLongNumMap = new HashMap<>(16);

    public AccountTypeHelperNew(DynamicObject[] infos) {
        this.infos = infos;
    }

    /**
     * 为成本记录的分录（entry）设置计算范围、计算维度、计价方法；匹配不到计算范围的分录计算范围为0
     */
    public void handleCalRangeAccountType() {
        handle("entry");
    }

    /**
     * 为单据的分录设置计算范围、计算维度、计价方法，返回有分录没有匹配到计算范围的单据
     */
    protected Set<DynamicObject> handle(String entryKey) {
        Set<DynamicObject> noRangeBills = new HashSet<>(16);
        // With no bills, nothing is loaded and an empty set is returned.
        if (infos == null || infos.length == 0) {
            return noRangeBills;
        }
        Set<Long> acctIds = new HashSet<>(16);
        Set<Long> matIds = new HashSet<>(16);
        for (DynamicObject info : infos) {
            // Accounts and materials from all bills are collected first, so load runs its queries
            // once for the whole batch.
            acctIds.add(getBaseId(info, "costaccount"));
            for (DynamicObject entry : info.getDynamicObjectCollection(entryKey)) {
                matIds.add(getBaseId(entry, "material"));
            }
        }
        load(acctIds, matIds);
        for (DynamicObject info : infos) {
            Long acctId = getBaseId(info, "costaccount");
            for (DynamicObject entry : info.getDynamicObjectCollection(entryKey)) {
                Object[] matched = match(acctId, getBaseId(entry, "material"), field -> getFieldValue(info, entry, field));
                // With no range, calrange is set to 0 and caldimension and accounttype keep their
                // earlier values. The bill is added to the returned set.
                if (matched == null) {
                    entry.set("calrange", 0L);
                    noRangeBills.add(info);
                    continue;
                }
                entry.set("calrange", matched[0]);
                entry.set("caldimension", matched[1]);
                entry.set("accounttype", matched[2]);
            }
        }
        return noRangeBills;
    }

    /**
     * 加载成本账簿的计算范围、计算维度与计价方法设置，以及物料的分组
     */
    protected void load(Set<Long> acctIds, Set<Long> matIds) {
        // Removes accounts already cached from the caller's set, so callers must pass a set they
        // can give up. An account with no cost account row never enters the cache and is queried
        // again on later calls.
        acctIds.removeAll(acctDivideBasisMap.keySet());
        if (!acctIds.isEmpty()) {
            loadRanges(acctIds);
        }
        // The same applies to materials. putIfAbsent below stores null for materials without a
        // group, so those are not queried again either.
        matIds.removeAll(matGroupLongNumMap.keySet());
        if (matIds.isEmpty()) {
            return;
        }
        QFilter groupFilter = new QFilter("standard", "=", MATERIAL_GROUP_STANDARD);
        groupFilter.and("material", "in", matIds);
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "material,group.longnumber as longnumber",
                groupFilter.toArray())) {
            // If a material has several rows under the standard, the last row returned wins.
            matGroupLongNumMap.put(row.getLong("material"), row.getString("longnumber"));
        }
        for (Long matId : matIds) {
            matGroupLongNumMap.putIfAbsent(matId, null);
        }
    }

    /**
     * 按字段值（划分依据字段 -> 值）匹配：返回 {计算范围ID, 计算维度ID, 计价方法}，匹配不到范围时返回null
     */
    protected Object[] match(Long acctId, Long matId, Function<String, Object> fieldValues) {
        String[] divideBasis = acctDivideBasisMap.get(acctId);
        // An account that was never loaded, or has no cost account row, gives null.
        if (divideBasis == null) {
            return null;
        }
        // The key must be built the same way as in loadRanges. Example: account 100 with divide
        // basis [org, project] and values 10 and null gives "100_10_0_".
        StringBuilder key = new StringBuilder().append(acctId).append('_');
        for (String div : divideBasis) {
            Object value = fieldValues.apply(div);
            key.append(value == null ? "0" : value.toString()).append('_');
        }
        Long rangeId = keyRangeIdMap.get(key.toString());
        // Falls back to the range with no detail entries, keyed by the account alone, such as
        // "100". A stored range id of 0 counts as no match.
        if (rangeId == null || rangeId == 0L) {
            rangeId = keyRangeIdMap.get(acctId.toString());
        }
        if (rangeId == null || rangeId == 0L) {
            return null;
        }
        Long calDimId = rangeIdCalDimIdMap.get(rangeId);
        String accType = rangeIdAccTypeMap.get(rangeId);
        String groupLongNum = matGroupLongNumMap.get(matId);
        if (groupLongNum != null) {
            // Segments are checked from last to first against the group numbers stored by
            // loadRanges, and the first hit for each map wins. Example: "01!0102!010203" checks
            // 010203, then 0102, then 01, so the deepest configured group decides.
            String[] groupNums = groupLongNum.split("!");
            boolean dimFound = false;
            boolean accFound = false;
            for (int i = groupNums.length - 1; i >= 0; i--) {
                String groupKey = rangeId + "_" + groupNums[i];
                if (!dimFound && rangeGroupCalDimMap.containsKey(groupKey)) {
                    calDimId = rangeGroupCalDimMap.get(groupKey);
                    dimFound = true;
                }
                if (!accFound && rangeGroupAccTypeMap.containsKey(groupKey)) {
                    accType = rangeGroupAccTypeMap.get(groupKey);
                    accFound = true;
                }
            }
        }
        // A material-level method overrides both the group and the range method; an empty string
        // is ignored. Dimension and method can still be null if neither the range nor any setting
        // gives them.
        String matAccType = rangeMatAccTypeMap.get(rangeId + "_" + matId);
        if (matAccType != null && !matAccType.isEmpty()) {
            accType = matAccType;
        }
        return new Object[] {rangeId, calDimId, accType};
    }

    /**
     * 字段值：分录有该字段取分录的，否则取单据头的；基础资料取ID
     */
    protected static Object getFieldValue(DynamicObject bill, DynamicObject entry, String field) {
        // The entry takes precedence when it has the field; otherwise the bill header is used. A
        // field that neither has returns null.
        DynamicObject obj = entry != null && entry.getDataEntityType().getProperties().containsKey(field) ? entry : bill;
        if (!obj.getDataEntityType().getProperties().containsKey(field)) {
            return null;
        }
        Object value = obj.get(field);
        // When a base data field holds no object, its id property field_id is read instead.
        if (value == null && obj.getDataEntityType().getProperties().containsKey(field + "_id")) {
            value = obj.get(field + "_id");
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * 基础资料字段的ID（字段未赋值时取 字段_id）
     */
    protected static Long getBaseId(DynamicObject obj, String field) {
        Object value = obj.get(field);
        return getId(value == null ? obj.get(field + "_id") : value);
    }

    protected static Long getId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // A null value gives 0. A value whose text is not a number throws NumberFormatException.
        return value == null ? 0L : Long.valueOf(value.toString());
    }

    private void loadRanges(Set<Long> acctIds) {
        for (DynamicObject acct : QueryServiceHelper.query("cal_bd_costaccount", "id,dividebasis.dividebasis as dividebasis",
                new QFilter("id", "in", acctIds).toArray())) {
            // Accounts with no divide basis get an empty array, so their detail key is just the id
            // and a trailing underscore, such as "100_".
            acctDivideBasisMap.put(acct.getLong("id"), splitFields(acct.getString("dividebasis")));
        }
        StringBuilder divSels = new StringBuilder();
        // Every divide-basis field from the common settings is selected under its own name, so
        // each range row can be read by whatever basis that range uses.
        for (String div : CommonSettingHelper.getDivideBasis()) {
            divSels.append(',').append(CommonUtils.getFieldPath("cal_bd_calrange", div)).append(" as ").append(div);
        }
        QFilter rangeFilter = new QFilter("costaccount", "in", acctIds);
        // Only ranges with status C and enabled are loaded.
        rangeFilter.and("status", "=", "C");
        rangeFilter.and("enable", "=", true);
        Set<Long> rangeIds = new HashSet<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bd_calrange",
                "id,costaccount,accounttype,caldimension,dividebasis.dividebasis as dividebasis,entry.id as entryid" + divSels,
                rangeFilter.toArray(), null)) {
            for (Row row : ds) {
                Long rangeId = row.getLong("id");
                Long acctId = row.getLong("costaccount");
                // The query returns one row per detail entry of a range, so a range with several
                // entries is stored under several keys. A range with no entries gives a null or 0
                // entry id.
                Long entryId = row.getLong("entryid");
                String key;
                // A range with no detail entries is stored under the plain account key. If an
                // account has several such ranges, the last one read replaces the others.
                if (entryId == null || entryId == 0L) {
                    key = acctId.toString();
                } else {
                    StringBuilder sb = new StringBuilder().append(acctId).append('_');
                    for (String div : splitFields(row.getString("dividebasis"))) {
                        Object value = row.get(div);
                        sb.append(value == null ? "0" : value.toString()).append('_');
                    }
                    key = sb.toString();
                }
                keyRangeIdMap.put(key, rangeId);
                rangeIdCalDimIdMap.put(rangeId, row.getLong("caldimension"));
                rangeIdAccTypeMap.put(rangeId, row.getString("accounttype"));
                rangeIds.add(rangeId);
            }
        }
        if (rangeIds.isEmpty()) {
            return;
        }
        // Material dimension and valuation method settings are read under the same status C and
        // enabled conditions, and only for the ranges just loaded.
        QFilter setFilter = new QFilter("calrange", "in", rangeIds);
        setFilter.and("status", "=", "C");
        setFilter.and("enable", "=", true);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_materialdimension",
                "calrange,entry.materialgroup.number as groupnum,entry.caldimension as caldimension", setFilter.toArray())) {
            String groupNum = row.getString("groupnum");
            // Rows with no material group are skipped; dimension settings are kept by group only.
            if (groupNum != null && !groupNum.isEmpty()) {
                rangeGroupCalDimMap.put(row.getLong("calrange") + "_" + groupNum, row.getLong("caldimension"));
            }
        }
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_accounttype",
                "calrange,entry.material as material,entry.materialgroup.number as groupnum,entry.accounttype as accounttype",
                setFilter.toArray())) {
            long rangeId = row.getLong("calrange");
            long matId = row.getLong("material");
            String groupNum = row.getString("groupnum");
            // A row with a material fills the material map and a row with a group fills the group
            // map; a row with both fills both.
            if (matId != 0L) {
                rangeMatAccTypeMap.put(rangeId + "_" + matId, row.getString("accounttype"));
            }
            if (groupNum != null && !groupNum.isEmpty()) {
                rangeGroupAccTypeMap.put(rangeId + "_" + groupNum, row.getString("accounttype"));
            }
        }
    }

    private static String[] splitFields(String fields) {
        if (fields == null) {
            return new String[0];
        }
        // Splits on commas, trims each name and drops blanks; null gives an empty array.
        return java.util.Arrays.stream(fields.split(",")).map(String::trim).filter(f -> !f.isEmpty()).toArray(String[]::new);
    }
}
