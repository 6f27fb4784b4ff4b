/*
 * Works out, for each entry of a caller-supplied map keyed by entry id, the cost account, divide
 * basis, calculation range and calculation dimensions, and then serves these as a DataSet, as sets
 * of price dimension keys and as recent-cost query filters. The constructor fills the shared
 * lookup maps in a fixed order: first the entry scan collects orgs, materials and account ids,
 * then cost accounts are loaded per org, then calculation ranges and material dimension settings
 * for those accounts, and finally material groups for the collected materials. Calculation
 * dimensions are looked up in this order: range plus material, then range plus exact material
 * group long number, then the longest matching parent group, then the range itself. The inner maps
 * of the caller's paramsMap are also written to.
 */
package kd.fi.cal.business.costprice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.LongType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.fallprice.FallPriceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.WriteLogHelper;

/**
 * 核算辅助工具类
 *
 */
public class PriceDimensionHelperNew {

    /**
     * Used only to log entries whose key is neither an Integer nor a Long.
     */
    private static Log log = LogFactory.getLog(PriceDimensionHelperNew.class);

    /**
     * Filled from the entries in the constructor; the org set then limits the cost account query,
     * and the material set limits the material group query.
     */
    private Set<Object> calOrgs = new HashSet<>(16);
    private Set<Object> materialIds = new HashSet<>(16);
    private Set<Object> storageorgunitIds = new HashSet<>(16);

    /**
     * Material id to group long number, loaded from bd_materialgroupdetail; used in the
     * group-level dimension lookups.
     */
    private Map<Object, String> materialGroupLongNumMap = new HashMap<>(16);

    /**
     * Entry key to calculation org, kept only for entries that have an org;
     * getEntryIdCurrencyIdMap reads it.
     */
    private Map<Object, Object> entyrIdCalOrgMap = new HashMap<>(16);
    /**
     * Org to currency and org to chosen cost account hold one account per org;
     * buildCostAccountAndDividebasis decides which account that is.
     */
    private Map<Object, Object> calOrgCurrencyMap = new HashMap<>(16);
    private Map<Object, Object> calOrgCostAccountMap = new HashMap<>(16);
    /**
     * Holds account ids given in the entries before the account query, where they narrow the
     * query; the chosen account ids are added to it afterwards.
     */
    private Set<Long> costAccountIds = new HashSet<>(16);
    /**
     * The same divide basis setting kept two ways: split into an array per org, and as the raw
     * comma string per account.
     */
    private Map<Object, String[]> calOrgDividebasisMap = new HashMap<>(16);
    private Map<Object, String> costAccount2DividebasisMap = new HashMap<>(16);
    private Set<String> entityObjects = new HashSet<>(16);
    /**
     * Ranges with no entry rows are kept per org and per account; ranges with entry rows are keyed
     * by "account_value1_value2…", with values in divide basis order.
     */
    private Map<Object, Object> calOrgCalRangeIdMap = new HashMap<>(16);
    private Map<Object, Object> costAccountCalRangeIdMap = new HashMap<>(16);
    private Map<String, Object> divdebasisValuesCalRangeIdMap = new HashMap<>(16);
    /**
     * Calculation dimensions per range, per "range_material" and per "range_grouplongnumber", each
     * kept as a split array and as the raw comma string.
     */
    private Map<Object, String[]> calRangeDimensionMap = new HashMap<>(16);
    private Map<Object, String> calRangeDimensionStrMap = new HashMap<>(16);
    private Map<String, String[]> calRangeMaterialDimensionMap = new HashMap<>(16);
    private Map<String, String> calRangeMaterialDimensionStrMap = new HashMap<>(16);
    private Map<String, String[]> calRangeMatGroupDimensionMap = new HashMap<>(16);
    private Map<String, String> calRangeMatGroupDimensionStrMap = new HashMap<>(16);
    /**
     * Latest bookdate seen over all entries; stays null if no entry has one.
     */
    private Date maxBookdate = null;
    /**
     * The caller's map itself: the constructor writes calorg, owner and entryid into its inner
     * maps, and resolveParamsMap adds costaccount, dividebasis, calrange and caldimension.
     */
    private Map<Object, Map<String, Object>> paramsMap = null;

    /**
     * Returns the live set of Long entry ids; keys of any other type are missing from it.
     */
    public Set<Long> getEntryids() {
        return entryids;
    }

    private Set<Long> entryids = new HashSet<>(16);
    /**
     * Read once per instance; when true, getRecentCostFilter makes an empty Long calculation
     * dimension match 0 or null instead of leaving it unfiltered.
     */
    private Boolean get_scm_price_null2zero = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.GET_SCM_PRICE_NULL2ZERO);

    /**
     * Order matters: each build step reads what the step before it filled, so the account step
     * needs calOrgs, the range step needs the org account and divide basis maps, and the group
     * step needs materialIds.
     */
    public PriceDimensionHelperNew(Map<Object, Map<String, Object>> paramsMap) {
        this.paramsMap = paramsMap;
        buildEntityCalOrgAndMaterial(paramsMap);
        buildCostAccountAndDividebasis();
        buildCalDimension();
        buildMaterialGroup();
    }

    /**
     * 生成核算辅助字段DataSet
     */
    public DataSet createDestDataSet() {
        //构建DataSetBuilder
        List<String> dimList = getSortAllDimensions();

        // The columns follow the sorted dimList, and each row below is appended in the same order,
        // so values line up with their fields.
        List<Field> fields = getFieldRowMetas(dimList);

        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);

        // Must run before rows are built, because it fills in the costaccount, dividebasis,
        // calrange and caldimension values that the rows read.
        resolveParamsMap();

        for (Map.Entry<Object, Map<String, Object>> objectMapEntry : paramsMap.entrySet()) {
            // A dimension missing from an entry becomes a null cell in that row.
            Map map = objectMapEntry.getValue();
            List<Object> objects = new ArrayList<>(16);
            for (String dim : dimList) {
                objects.add(map.get(dim));
            }
            dataSetBuilder.append(objects.toArray());
        }

        DataSet dataSet = dataSetBuilder.build();

        return dataSet;
    }

    /**
     * Fills in the derived keys of each entry. The calculation range comes from the entry's divide
     * basis values, or failing that from the account, and the calculation dimensions come from the
     * range and material lookup chain.
     */
    private void resolveParamsMap() {
        for (Map.Entry<Object, Map<String, Object>> objectMapEntry : paramsMap.entrySet()) {
            Map map = objectMapEntry.getValue();
            Object calorg = map.get("calorg");

            // The account here is always the org's chosen one; putIfAbsent keeps an account the
            // caller already set, but the divide basis and range key below use the org's account
            // either way.
            Object costAccountId = calOrgCostAccountMap.get(calorg);

            //填充核算核算账簿
            map.putIfAbsent("costaccount", costAccountId);

            //根据成本核算账簿获取分割依据
            String dividebasis = costAccount2DividebasisMap.get(costAccountId);
            //填充分割依据
            map.put("dividebasis", dividebasis);

            // Builds a key in the same shape buildCalDimension stores, e.g. account 100 with
            // divide basis "storageorgunit,warehouse" and values 5 and 0 gives "100_5_0"; empty
            // basis names are skipped.
            StringBuilder key = new StringBuilder();
            key.append(costAccountId);
            //根据分割依据，匹配获取核算范围
            boolean noDividebasisField = true;
            if (dividebasis != null) {
                //核算维度优先级： 物料 > 核算维度
                for (String string : dividebasis.split(",")) {
                    if (StringUtils.isNotEmpty(string)) {
                        key.append("_");
                        Object value = map.get(string);
                        key.append(value);
                        if (noDividebasisField && value instanceof Long && ((Long) value).compareTo(0L) != 0) {
                            noDividebasisField = false;
                        }
                    }
                }
            }

            // A range the caller gave is kept unless it is null or 0L; only then is it derived.
            Object calRangeId = map.get("calrange");

            if (calRangeId == null || (calRangeId instanceof Long && ((Long) calRangeId).compareTo(0L) == 0)) {
                // An exact divide basis match wins first. The account-level range is used only
                // when some divide basis value was a non-zero Long; otherwise calrange is set to
                // null.
                calRangeId = divdebasisValuesCalRangeIdMap.get(key.toString());
                if (calRangeId == null) {
                    //分割依据字段全为0时不取账簿级核算范围
                    calRangeId = noDividebasisField ? null : costAccountCalRangeIdMap.get(costAccountId);
                }
                //填充核算范围
                map.put("calrange", calRangeId);
            }

            if (calRangeId != null) {
                // Dimensions are looked up only when a range is known; otherwise caldimension is
                // left as it was.
                Object materialId = map.get("material");

                // Keys are built from toString of the range id, matching the string range ids
                // stored by buildCalDimension.
                String calRangeIdMaterial = calRangeId.toString() + '_' + materialId;
                String calDimensions = calRangeMaterialDimensionStrMap.get(calRangeIdMaterial);

                if (StringUtils.isEmpty(calDimensions)) {
                    String groupLongNum = materialGroupLongNumMap.get(materialId);
                    // If the material has no group, the key ends in "null" and the exact group
                    // lookup misses.
                    String calRangeIdMaterialGroup = calRangeId.toString() + '_' + groupLongNum;
                    calDimensions = calRangeMatGroupDimensionStrMap.get(calRangeIdMaterialGroup);
                    if (StringUtils.isEmpty(calDimensions)) {
                        String matchedGroup = "";
                        for (Map.Entry<String, String[]> entryMap : this.calRangeMatGroupDimensionMap.entrySet()) {
                            String calRangeGroup = entryMap.getKey();
                            // Keeps the longest stored "range_group" key that, with the group
                            // delimiter added, is a prefix of this key, so the nearest configured
                            // parent group wins. Two different keys of the same length can't both
                            // be prefixes, so the HashMap's iteration order doesn't change the
                            // result.
                            if (calRangeIdMaterialGroup.startsWith(calRangeGroup + FallPriceHelper.getMatGroupDLM()) && calRangeGroup.length() > matchedGroup.length()) {
                                matchedGroup = calRangeGroup;
                                calDimensions = calRangeMatGroupDimensionStrMap.get(calRangeGroup);
                            }
                        }
                    }

                    if (StringUtils.isEmpty(calDimensions)) {
                        // Last fallback: the dimensions set on the range itself.
                        calDimensions = calRangeDimensionStrMap.get(calRangeId);
                    }
                }
                // May store null or empty when no level has dimensions.
                map.put("caldimension", calDimensions);
            }
        }
    }

    /**
     * Picks the column type of each dimension from the balance entity's property metadata;
     * anything not recognized falls back to a String column.
     */
    private List<Field> getFieldRowMetas(List<String> dimList) {
        // The balance entity whose metadata is read depends on
        // CalBalanceModelHelper.isNewBalance().
        String balanceenity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
        MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType(balanceenity);
        List<Field> fields = new ArrayList<>(16);

        for (String fieldkey : dimList) {
            if (StringUtils.isEmpty(fieldkey)) {
                continue;
            }

            // caldimension is always a comma-joined string, whatever the metadata says.
            if ("caldimension".equals(fieldkey)) {
                fields.add(new Field(fieldkey, DataType.StringType));
                continue;
            }

            Field field = new Field(fieldkey, DataType.StringType);
            IDataEntityProperty property = balanceEntityType.findProperty(fieldkey);
            if (property == null) {
                // Keys that are not properties of the balance entity: only entryid, bizbillid and
                // bookdate get non-String types.
                switch (fieldkey) {
                    case "entryid":
                    case "bizbillid":
                        field = new Field(fieldkey, DataType.LongType);
                        break;
                    case "bookdate":
                        field = new Field(fieldkey, DataType.DateType);
                        break;
                    case "dividebasis":
                        field = new Field(fieldkey, DataType.StringType);
                        break;
                    default:
                }
            } else if (property instanceof BasedataProp || property instanceof LongProp) {
                field = new Field(fieldkey, DataType.LongType);
            } else if (property instanceof TextEdit) {
                field = new Field(fieldkey, DataType.StringType);
            } else if (property instanceof TimeProp) {
                field = new Field(fieldkey, DataType.DateType);
            } else if (property instanceof ComboProp) {
                field = new Field(fieldkey, DataType.StringType);
            }

            fields.add(field);
        }
        return fields;
    }

    /**
     * Merges the configured calculation dimensions and divide basis with fixed keys; the set drops
     * duplicates, and the alphabetical sort gives a stable column order that both the fields and
     * the rows follow.
     */
    private List<String> getSortAllDimensions() {
        String[] calDimension = CommonSettingHelper.getCalDimension();
        String[] divideBasis = CommonSettingHelper.getDivideBasis();
        //获取所有的标准维度
        Set<String> dims = new HashSet<>(16);
        dims.addAll(Arrays.asList(calDimension));
        dims.addAll(Arrays.asList(divideBasis));
        dims.add("costaccount");
        dims.add("calrange");
        dims.add("id");
        dims.add("entryid");
        dims.add("bizbillid");
        dims.add("bookdate");
        dims.add("dividebasis");
        dims.add("caldimension");

        dims.add("material");

        //排序
        List<String> dimList = new ArrayList<>(dims);
        dimList.sort(Comparator.naturalOrder());
        return dimList;
    }

    /**
     * These getters return the live collections, not copies.
     */
    public Set<Long> getCostAccountIds() {
        return costAccountIds;
    }

    public Set<Object> getMaterialIds() {
        return materialIds;
    }

    public Set<Object> getStorageorgunitIds() {
        return storageorgunitIds;
    }

    public Date getMaxBookdate() {
        return maxBookdate;
    }

    public Set<String> getEntityObjects() {
        return entityObjects;
    }

    /**
     * Builds a new map on each call; an entry whose org has no chosen account gets a null
     * currency.
     */
    public Map<Object, Object> getEntryIdCurrencyIdMap() {
        Map<Object, Object> entryIdCurrencyIdMap = new HashMap<>(16);
        for (Map.Entry<Object, Object> entryMap : entyrIdCalOrgMap.entrySet()) {
            Object entryId = entryMap.getKey();
            Object calOrg = entryMap.getValue();
            Object currencyId = calOrgCurrencyMap.get(calOrg);
            entryIdCurrencyIdMap.put(entryId, currencyId);
        }
        return entryIdCurrencyIdMap;
    }

    /**
     * "A" returns only org, account and material. Otherwise a matched divide basis range adds
     * calrange, and writes it into the map, while an unmatched one adds the divide basis fields
     * themselves; "C" also adds the calculation dimensions.
     */
    public Set<String> getPriceDimension(Map<String, Object> map, String dimension) {
        //组织、物料维度不可少
        Set<String> priceDimensions = new HashSet<>(16);
        priceDimensions.add("calorg");
        priceDimensions.add("costaccount");
        priceDimensions.add("material");
        if ("A".equals(dimension)) {
            return priceDimensions;
        }

        Object calOrg = map.get("calorg");
        //获取分割依据
        String[] dividebasis = calOrgDividebasisMap.get(calOrg);
        Object costAccountId = calOrgCostAccountMap.get(calOrg);

        // Unlike resolveParamsMap, this key appends every divide basis name, including empty ones,
        // using the org's array.
        StringBuilder key = new StringBuilder();
        key.append(costAccountId);
        if (dividebasis != null) {
            for (String string : dividebasis) {
                key.append("_");
                key.append(map.get(string));
            }
        }
        //根据分割依据和分割依据字段值获取核算范围
        Object calRangeId = divdebasisValuesCalRangeIdMap.get(key.toString());
        // With no value match, the org-level range is used only for the dimension lookup below; it
        // is not written into the map, and calrange is not a price dimension.
        if (calRangeId == null) {
            calRangeId = calOrgCalRangeIdMap.get(calOrg);
            if (dividebasis != null) {
                for (String string : dividebasis) {
                    priceDimensions.add(string);
                }
            }
        } else {
            map.put("calrange", calRangeId);
            priceDimensions.add("calrange");
        }

        // The dimension lookup follows the same chain as resolveParamsMap, but on the array maps,
        // and it tests for null rather than empty.
        if ("C".equals(dimension) && calRangeId != null) {
            Object materialId = map.get("material");

            //使用核算范围和物料获取核算维度
            String calRangeIdMaterial = calRangeId.toString() + '_' + materialId;
            String[] calDimensions = calRangeMaterialDimensionMap.get(calRangeIdMaterial);

            if (calDimensions == null) {
                String groupLongNum = materialGroupLongNumMap.get(materialId);
                String calRangeIdMaterialGroup = calRangeId.toString() + '_' + groupLongNum;
                calDimensions = calRangeMatGroupDimensionMap.get(calRangeIdMaterialGroup);
                if (calDimensions == null) {
                    String matchedGroup = "";
                    for (Map.Entry<String, String[]> entryMap : this.calRangeMatGroupDimensionMap.entrySet()) {
                        String calRangeGroup = entryMap.getKey();
                        if (calRangeIdMaterialGroup.startsWith(calRangeGroup + FallPriceHelper.getMatGroupDLM()) && calRangeGroup.length() > matchedGroup.length()) {
                            matchedGroup = calRangeGroup;
                            calDimensions = entryMap.getValue();
                        }
                    }
                }

                if (calDimensions == null) {
                    calDimensions = calRangeDimensionMap.get(calRangeId);
                }
            }

            if (calDimensions != null) {
                for (String string : calDimensions) {
                    priceDimensions.add(string);
                }
            }
        }
        return priceDimensions;
    }

    /**
     * The filter always matches the org's account and the material. "B" adds the range, or
     * non-zero Long divide basis values when no range matches by value; "C" also adds a condition
     * for each calculation dimension.
     */
    public QFilter getRecentCostFilter(Map<String, Object> map, String dimension, RowMeta rowMeta) {
        Object calOrg = map.get("calorg");
        Object costAccountId = calOrgCostAccountMap.get(calOrg);
        QFilter recentCostFilter = new QFilter("costaccount", QCP.equals, costAccountId);
        recentCostFilter.and("material", QCP.equals, map.get("material"));

        if ("A".equals(dimension)) {
            return recentCostFilter;
        }

        if ("B".equals(dimension) || "C".equals(dimension)) {
            String[] dividebasis = calOrgDividebasisMap.get(calOrg);
            StringBuilder key = new StringBuilder();
            key.append(costAccountId);
            if (dividebasis != null) {
                for (String string : dividebasis) {
                    key.append("_");
                    key.append(map.get(string));
                }
            }
            Object calRangeId = divdebasisValuesCalRangeIdMap.get(key.toString());
            if (calRangeId == null) {
                calRangeId = calOrgCalRangeIdMap.get(calOrg);
                // Only non-zero Long divide basis values narrow the filter; zeros, strings and
                // empty values add nothing.
                for (String dim : dividebasis != null ? dividebasis : new String[0]) {
                    Object dimValue;
                    if (((dimValue = map.get(dim)) != null) && !"".equals(dimValue)) {
                        if (dimValue instanceof Long && ((Long) dimValue).compareTo(0L) != 0) {
                            recentCostFilter.and(dim, QCP.equals, dimValue);
                        }
                    }
                }
            } else {
                recentCostFilter.and("calrange", QCP.equals, calRangeId);
            }

            if ("B".equals(dimension)) {
                return recentCostFilter;
            }

            // When there is no range match, calRangeId may be the org-level range from
            // calOrgCalRangeIdMap or null; with null, "C" filters like "B".
            if (calRangeId != null) {
                Object materialId = map.get("material");

                //使用核算范围和物料获取核算维度
                String calRangeIdMaterial = calRangeId.toString() + '_' + materialId;
                String[] calDimensions = calRangeMaterialDimensionMap.get(calRangeIdMaterial);
                if (calDimensions == null) {
                    String groupLongNum = materialGroupLongNumMap.get(materialId);
                    String calRangeIdMaterialGroup = calRangeId.toString() + '_' + groupLongNum;
                    calDimensions = calRangeMatGroupDimensionMap.get(calRangeIdMaterialGroup);

                    if (calDimensions == null) {
                        String matchedGroup = "";
                        for (Map.Entry<String, String[]> entryMap : this.calRangeMatGroupDimensionMap.entrySet()) {
                            String calRangeGroup = entryMap.getKey();
                            if (calRangeIdMaterialGroup.startsWith(calRangeGroup + FallPriceHelper.getMatGroupDLM()) && calRangeGroup.length() > matchedGroup.length()) {
                                matchedGroup = calRangeGroup;
                                calDimensions = entryMap.getValue();
                            }
                        }
                    }

                    if (calDimensions == null) {
                        calDimensions = calRangeDimensionMap.get(calRangeId);
                    }
                }

                if (calDimensions != null) {
                    Object dimValue;
                    for (String dim : calDimensions) {
                        // A non-empty value adds an equality condition. An empty one, with the
                        // flag on and the key present, matches 0 or null when rowMeta types that
                        // field as Long; rowMeta must hold a field for every such key.
                        if (((dimValue = map.get(dim)) != null) && !"".equals(dimValue)) {
                            recentCostFilter.and(dim, QCP.equals, dimValue);
                        } else if (get_scm_price_null2zero && map.containsKey(dim) && rowMeta.getField(dim).getDataType() instanceof LongType) {
                            QFilter q = new QFilter(dim, "=", 0).or(dim, "=", null);
                            if (recentCostFilter == null)
                                recentCostFilter = q;
                            else
                                recentCostFilter.and(q);
                        }
                    }
                }
            }
        }
        return recentCostFilter;
    }

    /**
     * Maps each collected material to its group long number; if a material has several rows, the
     * last one read wins.
     */
    private void buildMaterialGroup() {
        QFilter materialGroupFilter = new QFilter("material", QCP.in, materialIds);
        // Limits the groups to a single hard-coded classification standard id.
        materialGroupFilter.and("standard", QCP.equals, 730148448254487552L);

        try (DataSet materialGroupDetail = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroupdetail",
                "material,group.longnumber", materialGroupFilter.toArray(), null)) {
            for (Row row : materialGroupDetail) {
                Object materialId = row.get("material");
                String groupLongNum = row.getString("group.longnumber");
                materialGroupLongNumMap.put(materialId, groupLongNum);
            }
        }
    }

    /**
     * Loads the active, audited calculation ranges of the chosen accounts, indexes them by org,
     * account or divide basis values, and then loads their material and material group dimension
     * settings.
     */
    private void buildCalDimension() {
        String[] dividebasis = CommonSettingHelper.getDivideBasis();
        //分割依据查询字段
        Set<String> dividebasisSet = new HashSet<>(16);
        for (String string : dividebasis) {
            // Aliases each entry field to its plain name so that row.getString(div) can read it
            // below.
            dividebasisSet.add("entry." + string + " as " + string);
        }
        Set<Object> calRangeIds = new HashSet<>(16);
        QFilter calRangeFilter = new QFilter("costaccount", QCP.in, calOrgCostAccountMap.values());
        calRangeFilter.and("status", QCP.equals, 'C');
        calRangeFilter.and("enable", QCP.equals, '1');
        try (DataSet calRangeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_calrange",
                "id,headcalorg,costaccount,caldimension.caldimension,entry.id," + String.join(",", dividebasisSet),
                calRangeFilter.toArray(), null)) {
            for (Row row : calRangeDataSet) {
                Object calorg = row.get("headcalorg");
                Object costaccount = row.get("costaccount");
                Object calRangeId = row.get("id");
                String calDimension = row.getString("caldimension.caldimension");
                Long calRangeEntryId = row.getLong("entry.id");

                // The query joins range entries, so a range gives one row per entry; a row without
                // an entry id marks a range-level range, and each entry row registers its own
                // values key.
                if (calRangeEntryId == null || calRangeEntryId.equals(0L)) {
                    calOrgCalRangeIdMap.put(calorg, calRangeId);
                    costAccountCalRangeIdMap.put(costaccount, calRangeId);
                } else {
                    // Same key shape as resolveParamsMap, e.g. "100_5_0"; getString renders a Long
                    // 5 as "5", just as appending a Long value does there.
                    StringBuilder key = new StringBuilder();
                    key.append(costaccount);
                    String[] currentdividebasis = calOrgDividebasisMap.get(calorg);
                    for (String div : currentdividebasis) {
                        key.append("_");
                        key.append(row.getString(div));
                    }
                    divdebasisValuesCalRangeIdMap.put(key.toString(), calRangeId);
                }

                if (StringUtils.isNotEmpty(calDimension)) {
                    calRangeDimensionMap.put(calRangeId, calDimension.split(","));
                    calRangeDimensionStrMap.put(calRangeId, calDimension);
                }
                calRangeIds.add(calRangeId);
            }
        }

        //按物料、物料分组获取核算维度
        QFilter materialDimensionFilter = new QFilter("calrange", QCP.in, calRangeIds);
        materialDimensionFilter.and("status", QCP.equals, 'C');
        materialDimensionFilter.and("enable", QCP.equals, '1');
        try (DataSet materialDimensionDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_materialdimension",
                "calrange,entry.material,entry.materialgroup.longnumber,entry.caldimension.caldimension",
                materialDimensionFilter.toArray(), null)) {
            for (Row row : materialDimensionDataSet) {
                String calrangeId = row.getString("calrange");
                Long materialId = row.getLong("entry.material");
                String materailGroupLongNum = row.getString("entry.materialgroup.longnumber");
                String calDimension = row.getString("entry.caldimension.caldimension");

                // A row with a non-zero material is stored under "range_material"; otherwise a row
                // with a group is stored under "range_grouplongnumber". Rows without dimensions
                // are dropped, and a later row with the same key overwrites an earlier one.
                if (materialId != 0L && StringUtils.isNotEmpty(calDimension)) {
                    calRangeMaterialDimensionMap.put(calrangeId + '_' + materialId.toString(), calDimension.split(","));
                    calRangeMaterialDimensionStrMap.put(calrangeId + '_' + materialId.toString(), calDimension);
                } else if (StringUtils.isNotEmpty(materailGroupLongNum) && StringUtils.isNotEmpty(calDimension)) {
                    calRangeMatGroupDimensionMap.put(calrangeId + '_' + materailGroupLongNum, calDimension.split(","));
                    calRangeMatGroupDimensionStrMap.put(calrangeId + '_' + materailGroupLongNum, calDimension);
                }
            }
        }
    }

    /**
     * Chooses one enabled cost account per collected org, preferring a main account, and records
     * its currency and divide basis.
     */
    private void buildCostAccountAndDividebasis() {
        QFilter costAccountFilter = new QFilter("enable", QCP.equals, '1');
        if (calOrgs != null && !calOrgs.isEmpty()) {
            costAccountFilter.and("calorg", QCP.in, calOrgs);
        } else {
            // With no orgs the filter matches nothing, so all account maps stay empty.
            costAccountFilter.and(QFilter.of("1<>1"));
        }

        // Account ids given in the entries narrow the query to those accounts.
        if (!costAccountIds.isEmpty()) {
            costAccountFilter.and("id", QCP.in, costAccountIds);
        }
        try (DataSet costAccountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                "id,calorg,dividebasis.dividebasis,ismainaccount,calpolicy.currency", costAccountFilter.toArray(), null)) {
            for (Row row : costAccountDataSet) {
                Object id = row.get("id");
                Object calorg = row.get("calorg");
                String divdebasis = row.getString("dividebasis.dividebasis");
                boolean mainaccount = row.getBoolean("ismainaccount");
                Object currencyId = row.get("calpolicy.currency");


                // The first account read for an org is kept until a main account arrives; a main
                // account always overwrites. E.g. rows non-main A, main B, non-main C give B.
                Object notMainCostAccount = calOrgCostAccountMap.get(calorg);
                if (notMainCostAccount != null && !mainaccount) {
                    //组织已有账簿时跳过非主账簿
                    continue;
                }
                calOrgCostAccountMap.put(calorg, id);
                calOrgCurrencyMap.put(calorg, currencyId);
                calOrgDividebasisMap.put(calorg, divdebasis.split(","));
                costAccount2DividebasisMap.put(id, divdebasis);
            }
        }
        // Adds the chosen account ids; ids gathered from the entries stay in the set as well.
        for (Object costAccountId : calOrgCostAccountMap.values()
        ) {
            costAccountIds.add((Long) costAccountId);
        }
    }

    /**
     * Fills calorg from owner and owner from calorg in each entry, collects orgs, materials,
     * storage orgs, entity objects, account ids and the latest bookdate, and writes a Long entryid
     * into each entry. Null inner maps are skipped.
     */
    private void buildEntityCalOrgAndMaterial(Map<Object, Map<String, Object>> paramsMap) {
        for (Map.Entry<Object, Map<String, Object>> entryMap : paramsMap.entrySet()) {
            Map<String, Object> map = entryMap.getValue();
            if (map != null) {
                Object entryId = entryMap.getKey();

                Object calOrg = map.get("calorg");
                if (calOrg == null) {
                    calOrg = map.get("owner");
                    if (calOrg != null) {
                        map.put("calorg", calOrg);
                    }
                }

                Object owner = map.get("owner");
                if (owner == null) {
                    owner = map.get("calorg");
                    if (owner != null) {
                        map.put("owner", owner);
                    }
                }

                Object material = map.get("material");
                Object storageorgunit = map.get("storageorgunit");
                String entity = (String) map.get("entityobject");

                Date bookdate = (Date) map.get("bookdate");

                // A caller-supplied costaccount must be a Long; it narrows the later account
                // query.
                Long costAccount = (Long) map.get("costaccount");

                Object entryid = entryMap.getKey();

                if (calOrg != null) {
                    calOrgs.add(calOrg);

                    entyrIdCalOrgMap.put(entryId, calOrg);
                }

                if (material != null) {
                    materialIds.add(material);
                }

                if (storageorgunit != null) {
                    storageorgunitIds.add(storageorgunit);
                }

                if (StringUtils.isNotEmpty(entity)) {
                    entityObjects.add(entity);
                }

                if (bookdate != null) {
                    if (maxBookdate == null || bookdate.after(maxBookdate)) {
                        maxBookdate = bookdate;
                    }
                }

                if (costAccount != null) {
                    costAccountIds.add(costAccount);
                }

                // Integer keys become Long, e.g. 7 becomes 7L; other key types leave entryid
                // unset, so its DataSet cell is null, and only an info log is written.
                Long entryLongId = null;
                if (entryid instanceof Integer) {
                    entryLongId = Long.valueOf(entryid.toString());
                } else if (entryid instanceof Long) {
                    entryLongId = (Long) entryid;
                }
                if (entryLongId != null) {
                    entryids.add(entryLongId);
                    map.put("entryid", entryLongId);
                } else {
                    // 分录ID不是Long类型时记录日志
                    WriteLogHelper.writeInfoLog(log, "priceInterFaceKeyNotLongType");
                }


            }
        }
    }
}
