/*
 * Reads balance rows from cal_bal with one ORM input per filter and puts them into a single data
 * set. When balance compression is switched on and at least one cost account calculates by
 * element, it groups the rows by dimension fields and expands each group with
 * BalanceUncompressFunction. The selected fields are the parser's dimension fields plus fixed keys
 * and any caller extras, and the quantity and cost columns are appended after them. Callers get
 * either the DataSet itself or the id of a cached copy. The element and subelement pairs are
 * loaded once and kept in ThreadCache.
 */
package kd.fi.cal.business.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;

public class BalanceUncompressHelper {

    /**
     * ThreadCache key for the list of element and subelement id pairs loaded by getElementId.
     */
    private final static String CAL_BALANCE_ALLSUBELEMENT = "cal_balance_allsubelement";

    /**
     * Amount columns that are always appended; the standard-cost variant below repeats these and
     * adds the standard cost and cost difference columns.
     */
    private final static String DATA_SELECT = "baseqty,actualcost,baseqty_in,actualcost_in,baseqty_out,actualcost_out,baseqty_bal,actualcost_bal";
    private final static String DATAWITHSTD_SELECT = "baseqty,actualcost,baseqty_in,actualcost_in,baseqty_out,actualcost_out,baseqty_bal,actualcost_bal,standardcost,costdiff,standardcost_in,costdiff_in,standardcost_out,costdiff_out,standardcost_bal,costdiff_bal";
    // 压缩时不支持作为过滤条件的字段列表
    private final static List<String> CHECK_FIELDS = Arrays.asList("costsubelement",
            "baseqty","actualcost","baseqty_in","actualcost_in","baseqty_out","actualcost_out","baseqty_bal","actualcost_bal",
            "standardcost","costdiff","standardcost_in","costdiff_in","standardcost_out","costdiff_out","standardcost_bal","costdiff_bal");


    /**
     * 获取缓存ID
     * @param withNamenum 是否需要解析　名称编码
     * @param withStdData 是否需要标准价相关数据
     * @param otherFields 额外字段
     * @param qFilters 过滤条件
     * @return cacheId
     */
    public static String getBalancDataSetDetailByCache(boolean withNamenum, boolean withStdData, Collection<String> otherFields, List<QFilter> qFilters) {
        DataSet balDS = getBalancDataSetDetail(withNamenum, withStdData, otherFields, qFilters);
        CacheHint cacheHint = new CacheHint();
        // The cache timeout comes from a database parameter in seconds, so the returned id can
        // only be used until that time runs out.
        cacheHint.setTimeout(CalDbParamServiceHelper.getInteger(CalDbParamConstant.BALUNCOMPRESS_CACHE_TIMEOUT), TimeUnit.SECONDS);
        CachedDataSet cachedDataSet = balDS.cache(cacheHint);
        String cacheId = cachedDataSet.getCacheId();
        return cacheId;
    }

    /**
     * 把压缩的数据还原后返回
     * @param withNamenum 是否需要解析　名称编码
     * @param withStdData 是否需要标准价相关数据
     * @param otherFields 额外字段
     * @param qFilters 过滤条件
     * @return 结果数据集
     */
    public static DataSet getBalancDataSetDetail(boolean withNamenum, boolean withStdData, Collection<String> otherFields, List<QFilter> qFilters) {

        Set<String> selectFields = getBalanceSelectFields(withNamenum, otherFields);

        DataSet balDS = queryBalanceDetail(qFilters, selectFields, withStdData);

        return balDS;
    }

    /**
     * Delegates to the cached variant, so SDK callers receive a cache id rather than a DataSet.
     */
    public static String getBalancDataForSDK(boolean withNamenum, boolean withStdData, Collection<String> otherFields, List<QFilter> qFilters) {
        return getBalancDataSetDetailByCache(withNamenum, withStdData, otherFields, qFilters);
    }

    /**
     * 查询压缩余额数据
     * @param qFilters 一组过滤条件
     * @param selectFields 查询字段
     * @param withStdData 是否需要标准价数据
     * @return 查询结果。压缩已还原
     */
    private static DataSet queryBalanceDetail(List<QFilter> qFilters, Set<String> selectFields, boolean withStdData) {
        String selects = String.join(",", selectFields);

        if (withStdData) {
            selects += "," + DATAWITHSTD_SELECT;
        } else {
            selects += "," + DATA_SELECT;
        }

        List<Input> inputs = new ArrayList<>(4);

        // Each filter becomes its own cal_bal query, and all the queries share the same select
        // list.
        for (QFilter qFilter : qFilters) {
            // With compression on, filters on subelement or amount fields are rejected before any
            // query is built.
            if(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION)) {
                checkQfilter(qFilter);
            }
            Input input = new OrmInput(BalanceUncompressHelper.class.getName(), "cal_bal",
                    selects, qFilter.toArray());
            inputs.add(input);
        }

        DataSet dataSet = Algo.create(BalanceUncompressHelper.class.getName()).createDataSet(inputs.toArray(new OrmInput[0]));

        // The group key is every selected field except id, the period fields and the element
        // fields. For example, {id, calorg, material, period, costelement} gives the key {calorg,
        // material}, so rows that differ only in element or period fall into one group.
        Set<String> dimFields = new HashSet<>(selectFields);
        dimFields.remove("id");
        dimFields.remove("period");
        dimFields.remove("endperiod");
        dimFields.remove("costelement");
        dimFields.remove("costsubelement");

        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION)) {
            // 需要解压
            Long defaultMatSubElementId = CostElementHelper.getDefaultMatSubElementId();
            List<Long[]> elementIds = getElementId();
            // 启用按要素核算的成本账簿集合
            Set<Long> enableCalByElementCostAccountIds = CostElementHelper.getEnableCalByEleCostAcctIds();

            // If no cost account calculates by element, the rows are returned as queried and are
            // not expanded.
            if (!enableCalByElementCostAccountIds.isEmpty()) {
                dataSet = dataSet
                        .groupBy(dimFields.toArray(new String[0]))
                        .reduceGroup(new BalanceUncompressFunction(defaultMatSubElementId,
                                elementIds,
                                enableCalByElementCostAccountIds,
                                dataSet.getRowMeta(),
                                dimFields,
                                withStdData));
            }

        }

        return dataSet;
    }

    /**
     * 校验过滤条件中是否包含不支持的字段
     * @param qFilter 过滤条件
     */
    private static void checkQfilter(QFilter qFilter) {
        // A null filter adds no condition and passes the check.
        if(qFilter == null) {
            return;
        }

        // The property is lower-cased before it is matched, so "BaseQty" is rejected as "baseqty";
        // CHECK_FIELDS entries must therefore be lower case.
        if(CHECK_FIELDS.contains(qFilter.getProperty().toLowerCase())) {
            throw new KDBizException("BalanceUncompressHelper error : " + qFilter.getProperty() + " not support." +
                    " QFilter:" + qFilter);
        }

        // Nested filters are checked the same way, and the error message shows the whole outer
        // filter so the caller can find the condition that failed.
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        for(QFilter.QFilterNest nest : nests) {
            QFilter curFilter = nest.getFilter();
            if(CHECK_FIELDS.contains(curFilter.getProperty().toLowerCase())) {
                throw new KDBizException("BalanceUncompressHelper error : " + curFilter.getProperty() + " not support." +
                        " QFilter:" + qFilter);
            }
        }
    }

    /**
     * 获取成本要素ID
     * @return List(成本要素ID, 成本子要素ID)
     */
    private static List<Long[]> getElementId() {
        // If the thread cache already holds the list, it is reused and the query does not run
        // again.
        List<Long[]> elementIds = (List<Long[]>) ThreadCache.get(CAL_BALANCE_ALLSUBELEMENT);
        if(elementIds == null) {
            elementIds = new ArrayList<>(8);
            // Only detail rows whose subelement has syncflag "1" are loaded, and
            // try-with-resources closes the data set after the rows are read.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(BalanceUncompressHelper.class.getName(),
                    "cad_elementdetail",
                    "element,subelement",
                    new QFilter("subelement.syncflag", "=", "1").toArray(),
                    null)) {
                for (Row row : dataSet) {
                    // Each pair holds the element id first and the subelement id second, which
                    // matches the order in the method's return documentation.
                    elementIds.add(new Long[]{row.getLong("element"), row.getLong("subelement")});
                }
            }
            // An empty list is still stored, so a thread that has no synced subelements does not
            // query again.
            ThreadCache.put(CAL_BALANCE_ALLSUBELEMENT, elementIds);
        }
        return elementIds;
    }

    private static Set<String> getBalanceSelectFields(boolean withNamenum, Collection<String> otherFields) {

        // The same withNamenum flag is passed for both parser arguments.
        Set<String> selectField = new BalanceDimFieldParser().getDimFieldsWithBaseNameNotAs(withNamenum, withNamenum);
        // These fixed keys are always selected; id, period, endperiod, costelement and
        // costsubelement are later left out of the group key.
        selectField.add("id");
        selectField.add("calorg");
        selectField.add("calrange");
        selectField.add("baseunit");
        selectField.add("period");
        selectField.add("endperiod");
        selectField.add("costelement");
        selectField.add("costsubelement");
        if (withNamenum) {
            selectField.add("calorg.name");
            selectField.add("calorg.number");
        }
        // otherFields may be null, and because the fields are kept in a set, duplicates of fields
        // that are already selected are dropped.
        if (otherFields != null) {
            for (String otherField : otherFields) {
                selectField.add(otherField);
            }
        }
        return selectField;
    }

}
