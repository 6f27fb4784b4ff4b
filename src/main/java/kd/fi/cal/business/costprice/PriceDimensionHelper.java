/*
 * Builds, for one cost account, a map from a range-and-material key to the set of dimension fields
 * used when pricing by accounting dimension. getCalDimMap reads the account's divide-basis fields
 * and turns each audited, enabled accounting range row into a key prefix built from those field
 * values. Each prefix plus "0" maps to the range's own dimensions. It then reads the audited,
 * enabled material dimension settings for those ranges and adds each prefix plus a material or
 * group number, mapped to that row's dimensions. getDims builds every value set the same way.
 */
package kd.fi.cal.business.costprice;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按核算维度取价（取价维度 C）时，成本账簿各核算范围的取价维度。
 * key：核算范围分录的划分依据值（每个值后接“_”，空值记“0”；无分录的默认范围为“0_”）+ 物料编码 / 物料分组编码 / “0”；
 * value：核算组织、成本账簿、物料、划分依据及核算维度字段。
 */
public class PriceDimensionHelper {

    private Object costAccountId;

    public PriceDimensionHelper(Object costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Map<String, Set<String>> getCalDimMap() {
        Map<String, Set<String>> dimMap = new HashMap<>(16);
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,dividebasis.dividebasis",
                new QFilter("id", QCP.equals, costAccountId).toArray());
        if (costAccount == null) {
            return dimMap;
        }
        String divideStr = costAccount.getString("dividebasis.dividebasis");
        // The divide basis is a comma-separated list of field names. A null list gives no fields,
        // and then a range row that has an entry yields an empty prefix.
        String[] dividebasis = divideStr == null ? new String[0] : divideStr.split(",");
        StringBuilder selects = new StringBuilder("id,caldimension.caldimension,entry.id");
        for (String field : dividebasis) {
            if (!field.isEmpty()) {
                selects.append(",entry.").append(field).append(" as ").append(field);
            }
        }
        QFilter rangeFilter = new QFilter("costaccount", QCP.equals, costAccountId);
        rangeFilter.and("status", QCP.equals, "C");
        rangeFilter.and("enable", QCP.equals, "1");
        Map<Object, Set<String>> rangeKeys = new HashMap<>(16);
        Map<Object, Set<String>> rangeDims = new HashMap<>(16);
        try (DataSet ranges = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bd_calrange", selects.toString(),
                rangeFilter.toArray(), null)) {
            for (Row row : ranges) {
                Object rangeId = row.get("id");
                Long entryId = row.getLong("entry.id");
                StringBuilder key = new StringBuilder();
                // A range with no entry rows comes back with a null or zero entry id and gets the
                // default prefix "0_". Otherwise, with basis fieldA,fieldB and values 100 and
                // null, the prefix is "100_0_".
                if (entryId == null || entryId == 0L) {
                    key.append("0_");
                } else {
                    for (String field : dividebasis) {
                        Object value = field.isEmpty() ? null : row.get(field);
                        key.append(value == null ? "0" : value).append("_");
                    }
                }
                // A range can have several entries, so all its prefixes are kept in insertion
                // order. Its dimensions come from the range header and are the same on each row.
                rangeKeys.computeIfAbsent(rangeId, k -> new LinkedHashSet<>(4)).add(key.toString());
                rangeDims.put(rangeId, getDims(dividebasis, row.getString("caldimension.caldimension")));
            }
        }
        for (Map.Entry<Object, Set<String>> range : rangeKeys.entrySet()) {
            for (String key : range.getValue()) {
                // The "0" suffix marks the range default, so prefix "100_0_" becomes key
                // "100_0_0".
                dimMap.put(key + "0", rangeDims.get(range.getKey()));
            }
        }
        QFilter matFilter = new QFilter("calrange", QCP.in, rangeKeys.keySet());
        matFilter.and("status", QCP.equals, "C");
        matFilter.and("enable", QCP.equals, "1");
        try (DataSet matDims = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bd_materialdimension",
                "calrange,entry.material.number as matnum,entry.materialgroup.number as groupnum,"
                        + "entry.caldimension.caldimension as caldimension", matFilter.toArray(), null)) {
            for (Row row : matDims) {
                String matKey = row.getString("matnum");
                // A material number takes precedence over a group number, and rows with neither
                // are skipped. A later row with the same key replaces an earlier one.
                if (matKey == null || matKey.isEmpty()) {
                    matKey = row.getString("groupnum");
                }
                if (matKey == null || matKey.isEmpty()) {
                    continue;
                }
                Set<String> keys = rangeKeys.get(row.get("calrange"));
                for (String key : keys == null ? new LinkedHashSet<String>(0) : keys) {
                    dimMap.put(key + matKey, getDims(dividebasis, row.getString("caldimension")));
                }
            }
        }
        return dimMap;
    }

    /**
     * The order is fixed: calorg, costaccount and material first, then the divide-basis fields,
     * then the trimmed accounting dimension fields. The set drops repeats and keeps each field at
     * its first position.
     */
    private Set<String> getDims(String[] dividebasis, String calDimension) {
        Set<String> dims = new LinkedHashSet<>(16);
        dims.add("calorg");
        dims.add("costaccount");
        dims.add("material");
        for (String field : dividebasis) {
            if (!field.isEmpty()) {
                dims.add(field);
            }
        }
        if (calDimension != null) {
            for (String field : calDimension.split(",")) {
                if (!field.trim().isEmpty()) {
                    dims.add(field.trim());
                }
            }
        }
        return dims;
    }
}
