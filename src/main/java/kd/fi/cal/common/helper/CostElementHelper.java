/*
 * Resolves cost sub-element and element ID pairs, and keeps the per-entry sub-element detail rows
 * of cost records in step with the entry cost columns. Each type's default pair comes from the
 * enabled default sub-element that has an element mapping, and material falls back to a preset
 * pair when none exists. addCostRecElements fills in missing details in memory, and
 * insertCostElements writes them to the detail table for entries that have no stored rows yet. The
 * calCostRecordAllCost overloads roll detail actual costs up by sub-element type into total,
 * material, fee, process and manufacture columns plus unit costs. calRestCost instead derives one
 * column in SQL as the remainder of the actual cost.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本要素：成本子要素（cad_subelement，类型 001 材料、002 费用、005 加工费，defaultvalue 为该类型的默认子要素，
 * syncflag=1 为启用）及其所属成本要素（cad_elementdetail）；物料指定的材料子要素（cad_subelement_material）；
 * 成本记录分录的子要素明细（分录 subentrycostelement，表 t_cal_costrecord_detail）与分录各成本栏位的汇总。
 * 要素ID以 {子要素, 要素} 的数组返回。
 */
public class CostElementHelper {

    /**
     * These are the sub-element type codes; addCost sends any other type, including null, to the
     * manufacture slot.
     */
    private static final String TYPE_MATERIAL = "001";
    private static final String TYPE_FEE = "002";
    private static final String TYPE_PROCESS = "005";

    /** 预置的材料子要素、材料要素（数据中没有默认材料子要素时使用） */
    private static final Long[] PRESET_MATERIAL_ELEMENTS = {773175233367685120L, 773126985240072192L};

    /**
     * There are eleven parameters: five cost and unit-cost pairs in addCost's slot order (total,
     * material, fee, process, manufacture), then the entry ID.
     */
    private static final String ENTRY_SQL = "update t_cal_calcostrecordentry set factualcost = ?, funitactualcost = ?, "
            + "fmaterialcost = ?, funitmaterialcost = ?, ffee = ?, funitfee = ?, fprocesscost = ?, funitprocesscost = ?, "
            + "fmanufacturecost = ?, funitmanufacturecost = ? where fentryid = ?";

    /**
     * The parameter order matches the array built in insertCostElements.
     */
    private static final String DETAIL_INSERT_SQL = "insert into t_cal_costrecord_detail(fdetailid,fentryid,fcostelementid,"
            + "fcostsubelementid,fmaterialid,fbaseunitid,fbaseqty,funitstandardcost,fstandardcost,funitactualcost,"
            + "factualcost,fcurrencyid) values(?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * 默认材料子要素、材料要素
     */
    public static Long[] getDefaultMaterialElements() {
        // Null here means that no enabled default material sub-element has an element mapping.
        Long[] elements = getDefaultElements(TYPE_MATERIAL);
        return elements == null ? PRESET_MATERIAL_ELEMENTS.clone() : elements;
    }

    /**
     * 默认材料子要素
     */
    public static Long getDefaultMatSubElementId() {
        return getDefaultMaterialElements()[0];
    }

    /**
     * 默认材料子要素
     */
    public static Long getDefalutMaterialId() {
        return getDefaultMatSubElementId();
    }

    /**
     * 委外加工费的默认子要素、要素（无加工费子要素时取默认材料的）
     */
    public static Long[] getOutSourceProcessElements() {
        Long[] elements = getDefaultElements(TYPE_PROCESS);
        // With no enabled default process sub-element, outsourced processing is booked under the
        // material pair.
        return elements == null ? getDefaultMaterialElements() : elements;
    }

    /**
     * 子要素所属的成本要素
     */
    public static Long getCostElementBySub(Long subElementId) {
        // Returns null when the sub-element has no row in cad_elementdetail.
        DynamicObject row = QueryServiceHelper.queryOne("cad_elementdetail", "element",
                new QFilter("subelement", "=", subElementId).toArray());
        return row == null ? null : row.getLong("element");
    }

    /**
     * 全部启用的 {子要素, 要素}
     */
    public static List<Long[]> getAllCostEle4InitBill() {
        Set<Long> enabledSubs = new HashSet<>(16);
        // Only sub-elements with syncflag 1 count as enabled.
        for (DynamicObject row : QueryServiceHelper.query("cad_subelement", "id", new QFilter("syncflag", "=", "1").toArray())) {
            enabledSubs.add(row.getLong("id"));
        }
        List<Long[]> elements = new ArrayList<>(16);
        Set<String> dup = new HashSet<>(16);
        // Rows are sorted by sub-element, so the pairs come out in sub-element order. The dup set
        // keyed "sub|element" drops repeated pairs, but one sub-element listed under two elements
        // still yields two pairs.
        for (DynamicObject row : QueryServiceHelper.query("cad_elementdetail", "element,subelement", new QFilter[0], "subelement")) {
            long sub = row.getLong("subelement");
            if (enabledSubs.contains(sub) && dup.add(sub + "|" + row.getLong("element"))) {
                elements.add(new Long[] {sub, row.getLong("element")});
            }
        }
        return elements;
    }

    /**
     * 按成本要素核算（核算政策 calbycostelement）的启用成本账簿
     */
    public static Set<Long> getEnableCalByEleCostAcctIds() {
        // Both conditions must hold: the book is enabled and its policy flags costing by element.
        QFilter filter = new QFilter("calpolicy.calbycostelement", "=", true);
        filter.and("enable", "=", true);
        Set<Long> acctIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "id", filter.toArray())) {
            acctIds.add(row.getLong("id"));
        }
        return acctIds;
    }

    /**
     * 物料在成本类型下指定的材料子要素：成本类型ID|物料ID -> {子要素, 要素}
     */
    public static Map<String, Long[]> getMaterialCostElement(DynamicObject[] costRecords) {
        // Material IDs from every entry of every record narrow the mapping query below.
        Set<Long> matIds = new HashSet<>(16);
        for (DynamicObject record : costRecords) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                matIds.add(AccountTypeHelperNew.getBaseId(entry, "material"));
            }
        }
        Map<String, Long[]> result = new HashMap<>(16);
        // Empty input returns an empty map without querying.
        if (matIds.isEmpty()) {
            return result;
        }
        Map<Long, Long> sub2Element = new HashMap<>(16);
        // If a sub-element appears under several elements, the last row read wins.
        for (DynamicObject row : QueryServiceHelper.query("cad_elementdetail", "element,subelement", new QFilter[0])) {
            sub2Element.put(row.getLong("subelement"), row.getLong("element"));
        }
        for (DynamicObject row : QueryServiceHelper.query("cad_subelement_material", "subelement,costtype,material",
                new QFilter("material", "in", matIds).toArray())) {
            Long sub = row.getLong("subelement");
            // Cost type 5 and material 9 give the key "5|9". The element is null when the
            // sub-element has no detail row, and a later row with the same key overwrites an
            // earlier one.
            result.put(row.getLong("costtype") + "|" + row.getLong("material"), new Long[] {sub, sub2Element.get(sub)});
        }
        return result;
    }

    /**
     * 为成本记录分录补子要素明细（已有明细的分录不处理）：按成本要素核算的账簿每个启用子要素一行，
     * 材料、费用、加工费的默认子要素带上分录的对应成本；否则只一行默认材料子要素，带分录合计成本
     */
    public static void addCostRecElements(DynamicObject[] costRecords) {
        // Rows generated for entries without the sub-entry go into this empty map and are dropped
        // when the call returns.
        addCostRecElements(costRecords, new HashMap<>(0));
    }

    /**
     * 分录的子要素明细：分录没有明细子分录（核算成本记录主实体 cal_costrecord）时为 detached 中另放的明细
     */
    private static DynamicObjectCollection details(DynamicObject entry, Map<DynamicObject, DynamicObjectCollection> detached) {
        // Entities that carry the sub-entry keep their details on the entry itself.
        if (entry.getDataEntityType().getProperties().containsKey("subentrycostelement")) {
            return entry.getDynamicObjectCollection("subentrycostelement");
        }
        // computeIfAbsent hands back the same collection for the same entry object on every call.
        // insertCostElements relies on this to read back the rows generated by addCostRecElements.
        return detached.computeIfAbsent(entry, e -> new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(
                "cal_costrecord_subentity").getAllEntities().get("subentrycostelement"), null));
    }

    private static void addCostRecElements(DynamicObject[] costRecords, Map<DynamicObject, DynamicObjectCollection> detached) {
        if (costRecords == null || costRecords.length == 0) {
            return;
        }
        // These lookups run once per call, not once per record.
        Set<Long> byEleAcctIds = getEnableCalByEleCostAcctIds();
        // All enabled pairs are loaded lazily, only when the first by-element record is met.
        List<Long[]> allElements = null;
        Long[] matEle = getDefaultMaterialElements();
        Long[] feeEle = getDefaultElements(TYPE_FEE);
        Long[] processEle = getDefaultElements(TYPE_PROCESS);
        // A single generator serves all records, so IDs are drawn in batches across the whole
        // call.
        IDGenerator idGen = new IDGenerator("t_cal_costrecord_detail");
        for (DynamicObject record : costRecords) {
            boolean byElement = byEleAcctIds.contains(AccountTypeHelperNew.getBaseId(record, "costaccount"));
            if (byElement && allElements == null) {
                allElements = getAllCostEle4InitBill();
            }
            Long currencyId = AccountTypeHelperNew.getBaseId(record, "localcurrency");
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                DynamicObjectCollection details = details(entry, detached);
                // Entries that already have details are skipped, so repeated calls add nothing.
                if (!details.isEmpty()) {
                    continue;
                }
                if (!byElement) {
                    // When the book does not cost by element, one default-material row carries the
                    // entry's total actual and unit actual cost.
                    addDetail(details, idGen, entry, matEle, currencyId, "actualcost", "unitactualcost");
                    continue;
                }
                // Each enabled pair gets one row, and the cost column is chosen by matching the
                // sub-element ID against the defaults. For example, with defaults material A and
                // fee B, pair A takes materialcost, B takes fee, and every other pair gets zero.
                for (Long[] ele : allElements) {
                    String costField = null;
                    if (ele[0].equals(matEle[0])) {
                        costField = "materialcost";
                    } else if (feeEle != null && ele[0].equals(feeEle[0])) {
                        costField = "fee";
                    } else if (processEle != null && ele[0].equals(processEle[0])) {
                        costField = "processcost";
                    }
                    addDetail(details, idGen, entry, ele, currencyId, costField, costField == null ? null : "unit" + costField);
                }
                // This guarantees a material row when the default material pair, such as the
                // preset one, is not among the enabled pairs; otherwise the material cost would be
                // lost.
                if (allElements.stream().noneMatch(ele -> ele[0].equals(matEle[0]))) {
                    addDetail(details, idGen, entry, matEle, currencyId, "materialcost", "unitmaterialcost");
                }
            }
        }
    }

    /**
     * 把成本记录分录的子要素明细写入明细表（库中已有明细的分录不写）；分录没有明细时按 addCostRecElements 的规则生成，
     * 没有明细子分录的核算成本记录（cal_costrecord）也是
     */
    public static void insertCostElements(DynamicObject[] costRecords) {
        // detached collects the rows generated for entries that lack the sub-entry, so they can be
        // inserted below.
        Map<DynamicObject, DynamicObjectCollection> detached = new HashMap<>(16);
        addCostRecElements(costRecords, detached);
        Set<Long> entryIds = new HashSet<>(16);
        for (DynamicObject record : costRecords) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                entryIds.add(entry.getLong("id"));
            }
        }
        Set<Long> existIds = new HashSet<>(16);
        // Any entry with at least one stored detail row is skipped entirely.
        try (DataSet ds = queryDetails(entryIds)) {
            for (Row row : ds) {
                existIds.add(row.getLong("fentryid"));
            }
        }
        List<Object[]> params = new ArrayList<>(16);
        for (DynamicObject record : costRecords) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                long entryId = entry.getLong("id");
                if (existIds.contains(entryId)) {
                    continue;
                }
                // Passing the same detached map returns the collection that addCostRecElements
                // filled.
                for (DynamicObject detail : details(entry, detached)) {
                    // Null amounts are stored as zero.
                    params.add(new Object[] {detail.getLong("id"), entryId, AccountTypeHelperNew.getBaseId(detail, "costelement"),
                        AccountTypeHelperNew.getBaseId(detail, "costsubelement"), AccountTypeHelperNew.getBaseId(detail, "sub_material"),
                        AccountTypeHelperNew.getBaseId(detail, "sub_baseunit"), nvl(detail.getBigDecimal("sub_baseqty")),
                        nvl(detail.getBigDecimal("sub_unitstandardcost")), nvl(detail.getBigDecimal("sub_standardcost")),
                        nvl(detail.getBigDecimal("sub_unitactualcost")), nvl(detail.getBigDecimal("sub_actualcost")),
                        AccountTypeHelperNew.getBaseId(detail, "sub_currency")});
                }
            }
        }
        if (!params.isEmpty()) {
            // All rows are written in a single batch on the cal database route.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), DETAIL_INSERT_SQL, params);
        }
    }

    /**
     * 按子要素明细汇总按要素核算的成本记录分录的实际成本、材料成本、费用、加工费、制造费用及单位成本（内存中的单据）
     */
    public static void calCostRecordAllCost(DynamicObject[] costRecords, Map<Long, Boolean> calByCostElementMap,
            Map<Long, String> subElesTypeMap) {
        for (DynamicObject record : costRecords) {
            // A record is skipped unless its book maps to TRUE; an absent key counts as not
            // costing by element.
            if (!Boolean.TRUE.equals(calByCostElementMap.get(AccountTypeHelperNew.getBaseId(record, "costaccount")))) {
                // 不按要素核算：明细只有一行材料子要素，承载分录合计成本，分录各栏位不变
                continue;
            }
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                // The slots follow addCost: total, material, fee, process, manufacture.
                BigDecimal[] costs = new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
                // This reads the sub-entry directly, so entries must carry the subentrycostelement
                // property.
                for (DynamicObject detail : entry.getDynamicObjectCollection("subentrycostelement")) {
                    addCost(costs, subElesTypeMap.get(AccountTypeHelperNew.getBaseId(detail, "costsubelement")),
                            nvl(detail.getBigDecimal("sub_actualcost")));
                }
                BigDecimal qty = nvl(entry.getBigDecimal("baseqty"));
                String[] fields = {"actualcost", "materialcost", "fee", "processcost", "manufacturecost"};
                for (int i = 0; i < fields.length; i++) {
                    // For example, details of material 60 and fee 40 with quantity 4 give
                    // actualcost 100 (unit 25), materialcost 60 (unit 15), fee 40 (unit 10), and
                    // process and manufacture 0.
                    entry.set(fields[i], costs[i]);
                    entry.set("unit" + fields[i], divide(costs[i], qty));
                }
            }
        }
    }

    /**
     * 按库中的子要素明细汇总成本记录分录的各成本栏位及单位成本
     */
    public static void calCostRecordAllCost(Long[] entryIds) {
        if (entryIds == null || entryIds.length == 0) {
            return;
        }
        Map<Long, String> subTypes = new HashMap<>(16);
        // A sub-element missing from this map has a null type and lands in the manufacture slot.
        for (DynamicObject row : QueryServiceHelper.query("cad_subelement", "id,type", new QFilter[0])) {
            subTypes.put(row.getLong("id"), row.getString("type"));
        }
        // Only entries with at least one detail row end up here, so entries without details are
        // not updated.
        Map<Long, BigDecimal[]> entryCosts = new HashMap<>(entryIds.length);
        try (DataSet ds = queryDetails(Arrays.asList(entryIds))) {
            for (Row row : ds) {
                BigDecimal[] costs = entryCosts.computeIfAbsent(row.getLong("fentryid"),
                        k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
                addCost(costs, subTypes.get(row.getLong("fcostsubelementid")), nvl(row.getBigDecimal("factualcost")));
            }
        }
        // A missing quantity counts as zero, which makes the unit costs 0.
        Map<Long, BigDecimal> qtys = getEntryQtys(entryCosts.keySet());
        List<Object[]> params = new ArrayList<>(entryCosts.size());
        for (Map.Entry<Long, BigDecimal[]> entry : entryCosts.entrySet()) {
            BigDecimal[] c = entry.getValue();
            BigDecimal qty = qtys.getOrDefault(entry.getKey(), BigDecimal.ZERO);
            params.add(new Object[] {c[0], divide(c[0], qty), c[1], divide(c[1], qty), c[2], divide(c[2], qty), c[3],
                divide(c[3], qty), c[4], divide(c[4], qty), entry.getKey()});
        }
        if (!params.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), ENTRY_SQL, params);
        }
    }

    /**
     * 不按要素核算时重算材料成本：实际成本扣除费用、加工费、制造费用、资源费后的部分
     */
    public static void calCostRecordMaterialCost(Long[] entryIds) {
        // The material cost becomes actual cost minus fee, process cost, manufacture cost and
        // resource cost, with nulls taken as 0.
        calRestCost(entryIds, "materialcost", "ffee + fprocesscost");
    }

    /**
     * 不按要素核算时重算加工费（委外入库）：实际成本扣除材料成本、费用、制造费用、资源费后的部分
     */
    public static void calCostRecordProcessCost(Long[] entryIds) {
        calRestCost(entryIds, "processcost", "fmaterialcost + ffee");
    }

    private static void calRestCost(Long[] entryIds, String field, String otherCols) {
        if (entryIds == null || entryIds.length == 0) {
            return;
        }
        // For "ffee + fprocesscost" this builds (coalesce(factualcost,0) - coalesce(ffee,0) -
        // coalesce(fprocesscost,0) - coalesce(fmanufacturecost,0) - coalesce(fresource,0)).
        // otherCols must be column names joined by exactly " + ".
        String rest = "(coalesce(factualcost,0) - coalesce(" + otherCols.replace(" + ", ",0) - coalesce(")
                + ",0) - coalesce(fmanufacturecost,0) - coalesce(fresource,0))";
        // The unit cost is 0 when the quantity is null or zero, which avoids division by zero.
        String sql = "update t_cal_calcostrecordentry set f" + field + " = " + rest + ", funit" + field
                + " = case when coalesce(fbaseqty,0) = 0 then 0 else " + rest + " / fbaseqty end where fentryid = ?";
        List<Object[]> params = new ArrayList<>(entryIds.length);
        for (Long entryId : entryIds) {
            params.add(new Object[] {entryId});
        }
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, params);
    }

    private static void addDetail(DynamicObjectCollection details, IDGenerator idGen, DynamicObject entry, Long[] ele,
            Long currencyId, String costField, String unitCostField) {
        // addNew appends the row to the entry's detail collection.
        DynamicObject detail = details.addNew();
        detail.set("id", idGen.getId());
        detail.set("costsubelement_id", ele[0]);
        detail.set("costelement_id", ele[1]);
        detail.set("sub_material_id", AccountTypeHelperNew.getBaseId(entry, "material"));
        detail.set("sub_baseunit_id", AccountTypeHelperNew.getBaseId(entry, "baseunit"));
        detail.set("sub_currency_id", currencyId);
        detail.set("sub_baseqty", entry.getBigDecimal("baseqty"));
        // A null costField leaves the row at zero cost; this is used for sub-elements that match
        // no default type. Standard costs are always zero.
        detail.set("sub_actualcost", costField == null ? BigDecimal.ZERO : nvl(entry.getBigDecimal(costField)));
        detail.set("sub_unitactualcost", unitCostField == null ? BigDecimal.ZERO : nvl(entry.getBigDecimal(unitCostField)));
        detail.set("sub_standardcost", BigDecimal.ZERO);
        detail.set("sub_unitstandardcost", BigDecimal.ZERO);
    }

    /**
     * 按子要素类型累加成本：[0]合计 [1]材料 [2]费用 [3]加工费 [4]制造费用
     */
    private static void addCost(BigDecimal[] costs, String type, BigDecimal cost) {
        costs[0] = costs[0].add(cost);
        // For example, type "002" with cost 40 adds 40 to slot 0 and slot 2, while null or an
        // unknown type goes to slot 4.
        int index = TYPE_MATERIAL.equals(type) ? 1 : TYPE_FEE.equals(type) ? 2 : TYPE_PROCESS.equals(type) ? 3 : 4;
        costs[index] = costs[index].add(cost);
    }

    private static Long[] getDefaultElements(String type) {
        QFilter filter = new QFilter("defaultvalue", "=", true);
        filter.and("type", "=", type);
        filter.and("syncflag", "=", "1");
        // Rows are ordered by ID, so the lowest-ID default sub-element that has an element mapping
        // wins; sub-elements without a mapping are skipped. The method returns null when none
        // qualifies.
        for (DynamicObject sub : QueryServiceHelper.query("cad_subelement", "id", filter.toArray(), "id")) {
            Long element = getCostElementBySub(sub.getLong("id"));
            if (element != null) {
                return new Long[] {sub.getLong("id"), element};
            }
        }
        return null;
    }

    private static DataSet queryDetails(java.util.Collection<Long> entryIds) {
        // The IDs are concatenated into the IN list, and an empty set becomes "0" so the SQL stays
        // well formed.
        String ids = entryIds.isEmpty() ? "0" : entryIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        return DB.queryDataSet(CostElementHelper.class.getName(), CommonUtils.getCalDBRouteKey(),
                "select fentryid, fcostsubelementid, factualcost from t_cal_costrecord_detail where fentryid in (" + ids + ")",
                new Object[0]);
    }

    private static Map<Long, BigDecimal> getEntryQtys(Set<Long> entryIds) {
        Map<Long, BigDecimal> qtys = new HashMap<>(entryIds.size());
        // The same IN-list building as queryDetails, including "0" for an empty set.
        String ids = entryIds.isEmpty() ? "0" : entryIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        try (DataSet ds = DB.queryDataSet(CostElementHelper.class.getName(), CommonUtils.getCalDBRouteKey(),
                "select fentryid, fbaseqty from t_cal_calcostrecordentry where fentryid in (" + ids + ")", new Object[0])) {
            for (Row row : ds) {
                qtys.put(row.getLong("fentryid"), nvl(row.getBigDecimal("fbaseqty")));
            }
        }
        return qtys;
    }

    private static BigDecimal divide(BigDecimal cost, BigDecimal qty) {
        // The result has scale 10 with HALF_UP rounding; for example, 10 / 3 gives 3.3333333333.
        return qty == null || qty.signum() == 0 ? BigDecimal.ZERO : cost.divide(qty, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
