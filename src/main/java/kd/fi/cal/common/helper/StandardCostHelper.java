/*
 * Builds a data set of standard unit costs for a batch of pricing requests grouped by accounting
 * organization and cost account. getStandardCost collects every account and material up front,
 * then loads their cost-collection rules and all candidate material cost info rows in one query
 * each. For each request it picks the cost type through CostTypeHelper and the best info record
 * through chooseInfo. It then appends either one row per subelement or one summed row. The
 * dimension fields from the common setting drive both the select list and the matching.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料标准成本：按成本归集规则（cal_bd_costtypeorg）确定成本类型，取成本类型下物料在日期生效的物料成本信息
 * （cad_matcostinfo：物料、成本类型、库存组织、核算维度、生效/失效日期，分录为各成本要素、子要素的单位标准成本）。
 * 物料成本信息上的库存组织、核算维度有值时须与参数一致，为空的适用于全部；多条可用时取指定维度最多的一条。
 */
public class StandardCostHelper {

    private static final String MATCOSTINFO = "cad_matcostinfo";

    /**
     * 参与取标准成本的核算维度：公共设置的核算维度中，物料成本信息上也有的字段
     */
    public static Set<String> getCalDimensionSet(String calDimensionStr) {
        // LinkedHashSet keeps the setting's order and drops repeats; a null setting yields no
        // dimensions.
        Set<String> dims = new LinkedHashSet<>(16);
        if (calDimensionStr == null) {
            return dims;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(MATCOSTINFO);
        for (String dim : calDimensionStr.split(",")) {
            // Blank names and names that are not properties of the material cost info entity are
            // skipped, so "a, ,b" keeps only a when b is not a property.
            if (!dim.trim().isEmpty() && type.findProperty(dim.trim()) != null) {
                dims.add(dim.trim());
            }
        }
        return dims;
    }

    /**
     * 取标准成本
     *
     * @param paramsMap key 为 核算组织ID_成本账簿ID，值为取价参数：uniqueID（结果的 entryid）、invorg 库存组织、date 日期、
     *                  material 物料，以及核算维度字段的值
     * @param sumByBill 为真时每条物料成本信息只返回一行（要素为0，单价为各要素合计），否则按要素、子要素逐行返回
     * @return entryid、id（物料成本信息）、costtype、material、effectdate、expdate、element、subelement、standardprice
     */
    public DataSet getStandardCost(Map<String, List<Map<String, Object>>> paramsMap, boolean sumByBill) {
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("entryid", DataType.LongType), new Field("id", DataType.LongType),
            new Field("costtype", DataType.LongType), new Field("material", DataType.LongType),
            new Field("effectdate", DataType.TimestampType), new Field("expdate", DataType.TimestampType),
            new Field("element", DataType.LongType), new Field("subelement", DataType.LongType),
            new Field("standardprice", DataType.BigDecimalType)});
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);
        Set<Long> acctIds = new HashSet<>(16);
        Set<Long> matIds = new HashSet<>(16);
        for (Map.Entry<String, List<Map<String, Object>>> entry : paramsMap.entrySet()) {
            // Keys have the form calOrgId_costAccountId, so "100_55" gives account 55; a key
            // without an underscore throws ArrayIndexOutOfBoundsException.
            acctIds.add(Long.valueOf(entry.getKey().split("_")[1]));
            for (Map<String, Object> param : entry.getValue()) {
                // The material may be a plain id or a DynamicObject, whose primary key is used; a
                // missing material becomes 0.
                matIds.add(toLong(param.get("material")));
            }
        }
        // Without accounts or materials, an empty data set with the full column layout is
        // returned.
        if (acctIds.isEmpty() || matIds.isEmpty()) {
            return builder.build();
        }
        // The rules for all accounts are loaded once and reused for every request.
        List<DynamicObject> rules = CostTypeHelper.loadRules(acctIds);
        Set<Long> costTypes = new HashSet<>(16);
        for (DynamicObject rule : rules) {
            costTypes.add(rule.getLong("costtype"));
        }
        Set<String> dims = getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());
        // One query covers every cost type of the rules and every material, keyed as
        // costType|material.
        Map<String, List<DynamicObject>> infoMap = loadCostInfos(costTypes, matIds, dims);
        for (Map.Entry<String, List<Map<String, Object>>> entry : paramsMap.entrySet()) {
            String[] keys = entry.getKey().split("_");
            long calOrgId = Long.parseLong(keys[0]);
            long acctId = Long.parseLong(keys[1]);
            for (Map<String, Object> param : entry.getValue()) {
                Date date = (Date) param.get("date");
                long invOrgId = toLong(param.get("invorg"));
                // A request that matches no rule for its account, organizations and date produces
                // no rows.
                Long costType = CostTypeHelper.matchCostType(rules, acctId, calOrgId, invOrgId, date);
                if (costType == null) {
                    continue;
                }
                List<DynamicObject> rows = infoMap.get(costType + "|" + toLong(param.get("material")));
                // A key can hold the rows of several info records, one row per entry line, so
                // chooseInfo reduces them to a single info id.
                Long infoId = rows == null ? null : chooseInfo(rows, param, dims, invOrgId, date);
                if (infoId == null) {
                    continue;
                }
                Object entryId = toLong(param.get("uniqueID"));
                BigDecimal total = BigDecimal.ZERO;
                DynamicObject head = null;
                for (DynamicObject row : rows) {
                    // Only the entry rows of the chosen info record are used; infoId is unboxed
                    // for this comparison.
                    if (row.getLong("id") != infoId) {
                        continue;
                    }
                    head = row;
                    // A null price counts as zero in both the total and the emitted row.
                    BigDecimal price = row.getBigDecimal("standardprice") == null ? BigDecimal.ZERO : row.getBigDecimal("standardprice");
                    total = total.add(price);
                    // In detail mode, rows whose subelement is 0 are not emitted.
                    if (!sumByBill && row.getLong("subelement") != 0L) {
                        builder.append(new Object[] {entryId, infoId, costType, row.getLong("material"), row.getDate("effectdate"),
                            row.getDate("expdate"), row.getLong("element"), row.getLong("subelement"), price});
                    }
                }
                // Summary mode emits one row with element and subelement 0; entry prices 1.5, 2
                // and null give 3.5.
                if (sumByBill && head != null) {
                    builder.append(new Object[] {entryId, infoId, costType, head.getLong("material"), head.getDate("effectdate"),
                        head.getDate("expdate"), 0L, 0L, total});
                }
            }
        }
        return builder.build();
    }

    private Map<String, List<DynamicObject>> loadCostInfos(Set<Long> costTypes, Set<Long> matIds, Set<String> dims) {
        Map<String, List<DynamicObject>> infoMap = new HashMap<>(16);
        if (costTypes.isEmpty()) {
            return infoMap;
        }
        // Dimension fields are appended to the select list so chooseInfo can read them from each
        // row.
        StringBuilder sels = new StringBuilder("id,costtype,material,storageorgunit,effectdate,expdate,"
                + "entryentity.element as element,entryentity.subelement as subelement,entryentity.standardprice as standardprice");
        for (String dim : dims) {
            sels.append(',').append(dim);
        }
        QFilter filter = new QFilter("costtype", "in", costTypes);
        filter.and("material", "in", matIds);
        for (DynamicObject row : QueryServiceHelper.query(MATCOSTINFO, sels.toString(), filter.toArray())) {
            // Each entry line of an info record comes back as its own row, and all of them share
            // the costType|material key.
            infoMap.computeIfAbsent(row.getLong("costtype") + "|" + row.getLong("material"), k -> new ArrayList<>(4)).add(row);
        }
        return infoMap;
    }

    private Long chooseInfo(List<DynamicObject> rows, Map<String, Object> param, Set<String> dims, long invOrgId, Date date) {
        Long best = null;
        // Starting at -1 lets a row scoring 0, with no storage org and no dimension values, still
        // be chosen.
        int bestScore = -1;
        for (DynamicObject row : rows) {
            if (!isEffective(row.getDate("effectdate"), row.getDate("expdate"), date)) {
                continue;
            }
            long rowInvOrg = row.getLong("storageorgunit");
            // A row for a different storage organization is skipped, while a row without one
            // applies to every organization and adds nothing to the score.
            if (rowInvOrg != 0L && rowInvOrg != invOrgId) {
                continue;
            }
            int score = rowInvOrg == 0L ? 0 : 1;
            boolean match = true;
            for (String dim : dims) {
                Object value = row.get(dim);
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                // An empty dimension on the row means any value is accepted, so it neither blocks
                // the row nor adds to its score.
                if (value == null || "".equals(value) || "0".equals(value.toString())) {
                    continue;
                }
                Object paramValue = param.get(dim);
                // Values are compared as strings, so 5 and "5" match; a request lacking a
                // dimension the row sets rejects the row.
                if (paramValue == null || !value.toString().equals(paramValue.toString())) {
                    match = false;
                    break;
                }
                score++;
            }
            // Strict greater-than keeps the first row on a tie, and rows of one info record score
            // alike. A row with a storage org and one matching dimension scores 2 and beats a
            // generic row scoring 0.
            if (match && score > bestScore) {
                best = row.getLong("id");
                bestScore = score;
            }
        }
        return best;
    }

    private static boolean isEffective(Date effect, Date expire, Date date) {
        // The effect date is inclusive and the expiry date exclusive, a null bound is open, and a
        // null request date accepts every row.
        return date == null || ((effect == null || !effect.after(date)) && (expire == null || expire.after(date)));
    }

    private static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Null or empty gives 0; a non-numeric string throws NumberFormatException.
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }
}
