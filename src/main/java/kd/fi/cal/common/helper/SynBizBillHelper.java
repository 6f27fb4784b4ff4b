/*
 * Shared steps for pushing business bills into inventory costing. verifyCostAccount gates an
 * initial bill on its owner's cost accounts and fills caches and error maps that the caller owns.
 * handleInitBillStdCost converts each initial bill's amounts into the book's local currency, then
 * sets each entry's cost difference against the standard cost of the start period. The entry-key
 * helpers read entity metadata to find the entry that carries the material, while checkBillsSync
 * and removeHasWfIds filter write-off records against existing cost records. Failures are reported
 * per business bill id as SynBillErrInfo with code "3" rather than thrown.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.model.CostAccountInfo;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 业务单据同步到存货核算的公共处理：初始单的成本账簿校验与标准成本、业务单据分录标识、
 * 核销记录的业务单据是否已同步、已生成核销成本记录的核销记录。
 */
public class SynBizBillHelper {

    /**
     * 校验货主的成本账簿能否接收初始单：货主须有可用的成本账簿，账簿须有启用期间且未结束初始化。
     * 不通过时按业务单据记错误、移出待同步单据并返回 false。启用期间缓存在 costAcc2StartPeriod。
     */
    public static boolean verifyCostAccount(DynamicObjectCollection costAccColl, long ownerId, long billId,
            Map<Long, DynamicObject> ownerMap, Map<Long, Boolean> accEndInitMap, Set<Long> idSet,
            Map<Long, SynBillErrInfo> errMap, Map<Long, DynamicObject> costAcc2StartPeriod, DynamicObject billEntry) {
        // When the query finds no org, computeIfAbsent stores nothing, so the lookup repeats on
        // the next call and the raw id is used as the display name.
        DynamicObject owner = ownerMap.computeIfAbsent(ownerId, k -> QueryServiceHelper.queryOne("bos_org", "id,number,name",
                new QFilter("id", "=", k).toArray()));
        String ownerName = owner == null ? String.valueOf(ownerId) : owner.getString("name");
        String msg = null;
        // An owner with no cost accounts fails at once. Otherwise every account must pass, and the
        // loop stops at the first failure, so msg names that account.
        if (costAccColl == null || costAccColl.isEmpty()) {
            msg = String.format(ResManager.loadKDString("货主“%1$s”没有可用的成本账簿。", "SynBizBillHelper_0",
                    "fi-cal-business", new Object[0]), ownerName);
        } else {
            for (DynamicObject acct : costAccColl) {
                Long acctId = acct.getLong("id");
                Boolean endInit = accEndInitMap.get(acctId);
                // Ended initialization comes from the account's system-control row: isenabled true
                // means ended, and a missing row means not ended. The result is cached in
                // accEndInitMap for later bills.
                if (endInit == null) {
                    DynamicObject sysCtrl = PeriodHelper.getSysCtrlEntity(acctId);
                    endInit = sysCtrl != null && sysCtrl.getBoolean("isenabled");
                    accEndInitMap.put(acctId, endInit);
                }
                // Start periods are looked up once per account. When none is found nothing is
                // cached, so the next bill queries again and the account fails the start-period
                // check.
                if (!costAcc2StartPeriod.containsKey(acctId)) {
                    DynamicObject startPeriod = PeriodHelper.getStartPeriod(acctId);
                    if (startPeriod != null) {
                        costAcc2StartPeriod.put(acctId, startPeriod);
                    }
                }
                // Ended initialization is checked before the start period, so an account with both
                // problems reports ended initialization.
                if (endInit) {
                    msg = String.format(ResManager.loadKDString("成本账簿“%1$s”已结束初始化，不能同步初始单。", "SynBizBillHelper_1",
                            "fi-cal-business", new Object[0]), acct.getString("name"));
                } else if (!costAcc2StartPeriod.containsKey(acctId)) {
                    msg = String.format(ResManager.loadKDString("成本账簿“%1$s”没有设置启用期间。", "SynBizBillHelper_2",
                            "fi-cal-business", new Object[0]), acct.getString("name"));
                }
                if (msg != null) {
                    break;
                }
            }
        }
        if (msg == null) {
            return true;
        }
        // The failed bill is recorded under its id with code "3" and removed from idSet, the
        // caller's set of bills still waiting to sync.
        errMap.put(billId, new SynBillErrInfo("3", msg));
        idSet.remove(billId);
        return false;
    }

    /**
     * 初始核算单保存前处理：单据币别与账簿本位币不同时按账簿汇率表折算金额、单价；
     * 标准成本计价（或账簿启用标准成本）的分录取启用期间的标准成本，实际成本与标准成本之差记为成本差异，
     * 标准成本计价的分录取不到标准成本时按业务单据记错误
     */
    public static void handleInitBillStdCost(DynamicObject[] initBills, Map<Long, CostAccountInfo> costAcc2Std,
            Map<Long, SynBillErrInfo> errMap, Map<Long, Long> billCurrencyMap, Map<Long, Long> calBillExratetableMap) {
        // paramsMap groups the standard-cost query parameters under a "calorg_costaccount" key.
        // entryMap and entryBillMap map each queued entry id to its entry and its bill, so result
        // rows can be written back and errors attributed to the bill.
        Map<String, List<Map<String, Object>>> paramsMap = new HashMap<>(16);
        Map<Long, DynamicObject> entryMap = new HashMap<>(16);
        Map<Long, DynamicObject> entryBillMap = new HashMap<>(16);
        String stdType = AccountTypeEnum.STANDARDCOST.getValue();
        for (DynamicObject bill : initBills) {
            long acctId = AccountTypeHelperNew.getBaseId(bill, "costaccount");
            // Conversion runs first, so the amount used for the cost difference below is already
            // in local currency.
            convertCurrency(bill, billCurrencyMap.get(bill.getLong("bizbillid")), calBillExratetableMap.get(bill.getLong("id")), errMap);
            // Each cost account's standard-cost flag is queried once and kept in costAcc2Std; an
            // account that is not found counts as not enabled.
            CostAccountInfo info = costAcc2Std.computeIfAbsent(acctId, k -> {
                DynamicObject acct = QueryServiceHelper.queryOne("cal_bd_costaccount", "enablestandardcost",
                        new QFilter("id", "=", k).toArray());
                return new CostAccountInfo(k, acct != null && acct.getBoolean("enablestandardcost"));
            });
            DynamicObject period = bill.get("period") instanceof DynamicObject ? bill.getDynamicObject("period") : null;
            // The standard-cost date is the begin date of the bill's period when period is loaded
            // as an object, and otherwise the bill's bookdate.
            Date date = period == null ? bill.getDate("bookdate") : period.getDate("begindate");
            // Example: org 100 and account 200 give the key "100_200", and the entries of all
            // bills with that pair go into one list.
            String key = AccountTypeHelperNew.getBaseId(bill, "calorg") + "_" + acctId;
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // An entry is queued when the account enables standard cost, or when the entry
                // itself uses the standard-cost account type.
                if (!info.isEnableStandardCost() && !stdType.equals(entry.getString("accounttype"))) {
                    continue;
                }
                Map<String, Object> param = new HashMap<>(16);
                param.put("uniqueID", entry.getLong("id"));
                param.put("invorg", AccountTypeHelperNew.getBaseId(entry, "storageorgunit"));
                param.put("date", date);
                param.put("material", AccountTypeHelperNew.getBaseId(entry, "material"));
                // Each configured costing dimension is copied from the bill or the entry into the
                // query parameters under the dimension's name.
                for (String dim : StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr())) {
                    param.put(dim, AccountTypeHelperNew.getFieldValue(bill, entry, dim));
                }
                paramsMap.computeIfAbsent(key, k -> new ArrayList<>(16)).add(param);
                entryMap.put(entry.getLong("id"), entry);
                entryBillMap.put(entry.getLong("id"), bill);
            }
        }
        // When no entry qualified, the standard-cost query is skipped entirely.
        if (paramsMap.isEmpty()) {
            return;
        }
        Set<Long> hasStdEntryIds = new HashSet<>(16);
        try (DataSet ds = new StandardCostHelper().getStandardCost(paramsMap, true)) {
            for (Row row : ds) {
                DynamicObject entry = entryMap.get(row.getLong("entryid"));
                // Result rows are matched to entries by entryid. Only the first row for each entry
                // is used, and later duplicates are ignored.
                if (entry == null || !hasStdEntryIds.add(row.getLong("entryid"))) {
                    continue;
                }
                BigDecimal qty = nvl(entry.getBigDecimal("baseqty"));
                // Example: amount 1000, baseqty 10 and standardprice 95 give a standard amount of
                // 950.0000000000 and a costdiff of 50. A null price or quantity counts as zero.
                BigDecimal stdAmt = nvl(row.getBigDecimal("standardprice")).multiply(qty).setScale(10, RoundingMode.HALF_UP);
                entry.set("costdiff", nvl(entry.getBigDecimal("amount")).subtract(stdAmt));
            }
        }
        for (Map.Entry<Long, DynamicObject> entry : entryMap.entrySet()) {
            // Only entries whose own account type is standard cost get an error when no price came
            // back. Entries queued only because the account enables standard cost keep their
            // costdiff unchanged.
            if (!hasStdEntryIds.contains(entry.getKey()) && stdType.equals(entry.getValue().getString("accounttype"))) {
                DynamicObject bill = entryBillMap.get(entry.getKey());
                String msg = ResManager.loadKDString("标准成本核算的物料没有取到启用期间的标准成本。", "SynBizBillHelper_3",
                        "fi-cal-business", new Object[0]);
                // Errors are keyed by the business bill id, so several failing entries of one bill
                // leave a single message.
                errMap.put(bill.getLong("bizbillid"), new SynBillErrInfo("3", msg));
            }
        }
    }

    /**
     * 业务单据中物料字段所在的分录标识：按核算单据规则中映射到 material 的来源字段确定，取不到时取单据的第一个分录
     */
    public static String getFirstEntryKeyByMatField(String entityName, Collection<DynamicObject> rules) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        if (rules != null) {
            for (DynamicObject rule : rules) {
                for (DynamicObject fieldMap : rule.getDynamicObjectCollection("fieldmap")) {
                    String sourceField = fieldMap.getString("sourcefield");
                    String calField = fieldMap.getString("calfield");
                    // Only mappings with a non-empty source field and a cal field ending in
                    // "material" count. The first such field that sits in an entry decides the
                    // result.
                    if (sourceField == null || sourceField.isEmpty() || calField == null || !calField.endsWith("material")) {
                        continue;
                    }
                    // Only the first path segment is resolved; for example, "material.number"
                    // looks up the property "material".
                    IDataEntityProperty prop = type.findProperty(sourceField.split("\\.")[0]);
                    IDataEntityType parent = prop == null ? null : prop.getParent();
                    // A field inside a sub-entry reports the entry that owns that sub-entry.
                    if (parent instanceof SubEntryType) {
                        parent = parent.getParent();
                    }
                    if (parent instanceof EntryType) {
                        return parent.getName();
                    }
                }
            }
        }
        // With no usable rule, the first top-level entry in metadata order is returned, or null
        // when the entity has no entries.
        Set<String> entryKeys = getAllEntryKeys(entityName, true);
        return entryKeys.isEmpty() ? null : entryKeys.iterator().next();
    }

    /**
     * 实体的分录标识（不含联动分录）；onlyEntry 为真时不含子分录
     */
    public static Set<String> getAllEntryKeys(String entityName, boolean onlyEntry) {
        // LinkedHashSet keeps metadata order, so the fallback above always picks the same first
        // entry.
        Set<String> entryKeys = new java.util.LinkedHashSet<>(4);
        for (EntityType entityType : EntityMetadataCache.getDataEntityType(entityName).getAllEntities().values()) {
            // Link entries are always excluded, and sub-entries are excluded only when onlyEntry
            // is true.
            if (entityType instanceof EntryType && !(entityType instanceof LinkEntryType)
                    && !(onlyEntry && entityType instanceof SubEntryType)) {
                entryKeys.add(entityType.getName());
            }
        }
        return entryKeys;
    }

    /**
     * 只保留主方业务单据（billid）已同步到存货核算（有核算成本记录）的核销记录
     */
    public static DynamicObject[] checkBillsSync(DynamicObject[] verifyRecords) {
        return checkBillsSync(verifyRecords, false);
    }

    /**
     * 只保留主方业务单据（billid）已同步到存货核算的核销记录；onlyAudited 为真时成本记录还须已审核
     */
    public static DynamicObject[] checkBillsSync(DynamicObject[] verifyRecords, boolean onlyAudited) {
        // Null or empty input yields an empty array, never null.
        if (verifyRecords == null || verifyRecords.length == 0) {
            return new DynamicObject[0];
        }
        Set<Long> billIds = new HashSet<>(verifyRecords.length);
        for (DynamicObject record : verifyRecords) {
            billIds.add(record.getLong("billid"));
        }
        QFilter filter = new QFilter("bizbillid", "in", billIds);
        // Status "C" restricts the match to audited cost records.
        if (onlyAudited) {
            filter.and("billstatus", "=", "C");
        }
        Set<Long> syncedIds = new HashSet<>(billIds.size());
        // A single cost record for a bill id is enough to mark that bill as synced.
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "bizbillid", filter.toArray())) {
            syncedIds.add(row.getLong("bizbillid"));
        }
        List<DynamicObject> result = new ArrayList<>(verifyRecords.length);
        for (DynamicObject record : verifyRecords) {
            // Input order is kept, and every record of a synced bill stays, including several
            // records that share one billid.
            if (syncedIds.contains(record.getLong("billid"))) {
                result.add(record);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * 从核销记录ID中去掉已生成核销成本记录（成本记录分录 writeoffid）的
     */
    public static void removeHasWfIds(Set<Object> verifyRecordIds, Set<Long> bizBillIds) {
        if (verifyRecordIds == null || verifyRecordIds.isEmpty()) {
            return;
        }
        // A cost-record entry whose writeoffid matches a given record id means a write-off cost
        // record already exists. When bizBillIds is given, it narrows the search to those bills.
        QFilter filter = new QFilter("entry.writeoffid", "in", verifyRecordIds);
        if (bizBillIds != null && !bizBillIds.isEmpty()) {
            filter.and("bizbillid", "in", bizBillIds);
        }
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord_subentity", "entry.writeoffid as writeoffid",
                filter.toArray())) {
            // The set is changed in place. Each value is removed both as returned and as a long,
            // so the match works whether the set holds Long or other id objects.
            verifyRecordIds.remove(row.get("writeoffid"));
            verifyRecordIds.remove(row.getLong("writeoffid"));
        }
    }

    private static void convertCurrency(DynamicObject bill, Long billCurrencyId, Long exrateTableId, Map<Long, SynBillErrInfo> errMap) {
        long localCurrencyId = AccountTypeHelperNew.getBaseId(bill, "localcurrency");
        // Conversion is skipped when either currency is unknown or zero, when the currencies are
        // equal, or when no exchange-rate table is given; the amounts then stay as they are.
        if (billCurrencyId == null || billCurrencyId == 0L || localCurrencyId == 0L || billCurrencyId == localCurrencyId
                || exrateTableId == null || exrateTableId == 0L) {
            return;
        }
        // A missing bookdate falls back to the current date, for both the quote type and the rate.
        Date date = bill.getDate("bookdate") == null ? new Date() : bill.getDate("bookdate");
        boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(billCurrencyId, localCurrencyId, date);
        BigDecimal rate = BaseDataServiceHelper.getExchangeRateByQuoteType(billCurrencyId, localCurrencyId, exrateTableId, date, isIndirect);
        // Without a rate, the bill gets an error naming its currency, and its amounts are left
        // unconverted.
        if (rate == null) {
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(billCurrencyId, "bd_currency");
            String msg = String.format(ResManager.loadKDString("单据币别“%1$s”与成本账簿本位币没有汇率，请先维护汇率表。", "SynBizBillHelper_4",
                    "fi-cal-business", new Object[0]), currency == null ? billCurrencyId : currency.getString("name"));
            errMap.put(bill.getLong("bizbillid"), new SynBillErrInfo("3", msg));
            return;
        }
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            convert(entry, rate, isIndirect, "amount", "price");
            // Sub-entry amounts and prices are converted with the same rate as their entry.
            for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
                convert(sub, rate, isIndirect, "sub_amount", "sub_price");
            }
        }
    }

    private static void convert(DynamicObject row, BigDecimal rate, boolean isIndirect, String... fields) {
        for (String field : fields) {
            BigDecimal value = row.getBigDecimal(field);
            if (value != null) {
                // Indirect quotes divide and direct quotes multiply. Example: amount 100 at rate 8
                // gives 12.5000000000 when indirect and 800 when direct.
                row.set(field, isIndirect ? value.divide(rate, 10, RoundingMode.HALF_UP) : value.multiply(rate));
            }
        }
    }

    /**
     * Treats null as zero, so the arithmetic above never meets a null operand.
     */
    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
