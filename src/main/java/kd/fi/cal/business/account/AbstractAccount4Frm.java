/*
 * Collects voucher links from the ai_daptracker entity for one org, period and bill type, and
 * hands them out as a cached DataSet that callers refer to by its cache id. Rows of entity,
 * voucherid and sourcebillid are added to the shared builder by queryOtherBillVoucher.
 * queryApChareBusBill can first re-key cost bill ids from AP bills to AP business bills. After all
 * rows are added, getDataSetCacheId builds the set, removes duplicates and caches it. Each id list
 * is split into chunks of split_size, one OrmInput per chunk, and the cache timeout in seconds
 * comes from a database parameter.
 */
package kd.fi.cal.business.account;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ParamsHelper;

public class AbstractAccount4Frm {

    /**
     * Shared column layout for the builder and the empty cached set. Every Object array passed to
     * builder.append must follow this order: bill type, voucher id, cost bill id.
     */
    protected static RowMeta rowMeta = new RowMeta(
            new Field[]{new Field("entity", DataType.StringType), new Field("voucherid", DataType.LongType),
                    new Field("sourcebillid", DataType.LongType)});
    /**
     * Per-instance row accumulator. It is read only when getDataSetCacheId calls build().
     */
    protected DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
    /**
     * Maximum number of ids in one "in" filter. For example, 2500 ids with a size of 1000 give
     * three inputs of 1000, 1000 and 500 ids. Guava's Lists.partition rejects a size of zero or
     * less.
     */
    protected int split_size = Integer.valueOf(CalDbParamServiceHelper.getInteger(CalDbParamConstant.CAL_ACCOUNT4FRM_SPLIT_SIZE));
    protected int cache_time_out = Integer.valueOf(CalDbParamServiceHelper.getInteger(CalDbParamConstant.CAL_ACCOUNT4FRM_CACHE_TIMEOUT));
    /**
     * Filled lazily by getDisChargeType and then reused, whatever org id is passed on later calls.
     */
    protected String dischargeType = null;
    protected Long orgId = 0L;
    protected Long periodId = 0L;
    protected String billType = null;
    protected Set<Long> billIds = null;

    /**
     * Reads the keys org, period, billType and billIds by casting. A value of the wrong type
     * throws ClassCastException, and a missing key leaves the field null.
     */
    public AbstractAccount4Frm(Map<String, Object> paramMap) {
        orgId = (Long) paramMap.get("org");
        periodId = (Long) paramMap.get("period");
        billType = (String) paramMap.get("billType");
        billIds = (Set<Long>) paramMap.get("billIds");
    }

    /**
     * Caches an empty, deduplicated DataSet with rowMeta and returns its id as a one-element set.
     * This lets callers that have no rows still return a usable cache id.
     */
    public static Set<String> getEmptyDataSetCacheId() {
        DataSet billDS = Algo.create(AbstractAccount4Frm.class.getName()).createDataSet(
                new ArrayList<>(4), rowMeta);
        billDS = billDS.distinct();
        CacheHint cacheHint = new CacheHint();
        cacheHint.setTimeout(CalDbParamServiceHelper.getInteger(CalDbParamConstant.CAL_ACCOUNT4FRM_CACHE_TIMEOUT), TimeUnit.SECONDS);
        CachedDataSet cache = billDS.cache(cacheHint);
        String cacheId = cache.getCacheId();
        return Collections.singleton(cacheId);
    }

    protected String getDisChargeType(Long calorgid) {
        // Only a non-empty value is kept. A null or empty parameter is looked up again on every
        // call.
        if (StringUtils.isEmpty(dischargeType)) {
            dischargeType = (String) ParamsHelper.getAppParam(calorgid, "dischargetype");
        }
        return dischargeType;
    }

    /**
     * Call this only after every append. distinct drops repeated (entity, voucherid, sourcebillid)
     * triples, for example the same voucher reached through two AP bills for one cost bill.
     */
    protected Set<String> getDataSetCacheId() {
        CacheHint cacheHint = new CacheHint();
        cacheHint.setTimeout(cache_time_out, TimeUnit.SECONDS);
        DataSet dataSet = builder.build();
        dataSet = dataSet.distinct();

        CachedDataSet cache = dataSet.cache(cacheHint);
        String cacheId = cache.getCacheId();
        return Collections.singleton(cacheId);
    }

    public Set<String> getCacheId() {
        return null;
    }

    /**
     * Static form that caches the tracker rows directly for the given billIds, filtered by org,
     * period and billtype. The billtype column is aliased to entity, and the columns come back in
     * the order entity, sourcebillid, voucherid, not in rowMeta's order.
     */
    public static Set<String> getCacheId(Map<String, Object> paramMap) {
        Long orgId = (Long) paramMap.get("org");
        Long periodId = (Long) paramMap.get("period");
        String billType = (String) paramMap.get("billType");
        Set<Long> billIds = (Set<Long>) paramMap.get("billIds");
        String selectFields = "billtype entity, sourcebillid, voucherid";
        QFilter dapFilter = new QFilter("org", "=", orgId);
        dapFilter.and("period", "=", periodId);
        dapFilter.and("billtype", "=", billType);
        ArrayList<Input> inputList = new ArrayList<>();
        int splitsize = Integer.valueOf(
                CalDbParamServiceHelper.getInteger(CalDbParamConstant.CAL_ACCOUNT4FRM_SPLIT_SIZE));
        Lists.partition(Arrays.asList(billIds.toArray(new Long[0])), splitsize).forEach(list -> {
            OrmInput input = new OrmInput(AbstractAccount4Frm.class.getName(), "ai_daptracker", selectFields,
                    new QFilter[]{new QFilter("sourcebillid", "in", list), dapFilter});
            inputList.add(input);
        });
        DataSet dapTracker;
        // An empty billIds set produces no inputs. In that case a zero-row DataSet with the
        // tracker's row meta is cached instead, so an id is still returned.
        if (inputList.isEmpty()) {
            RowMeta rowMeta = ORM.create().createRowMeta("ai_daptracker", selectFields);
            dapTracker = Algo.create(AbstractAccount4Frm.class.getName()).createDataSet(
                    new ArrayList<>(16), rowMeta);
        } else {
            dapTracker = Algo.create(AbstractAccount4Frm.class.getName()).createDataSet(
                    inputList.toArray(new OrmInput[0]));
        }

        CacheHint cacheHint = new CacheHint();
        cacheHint.setTimeout(CalDbParamServiceHelper.getInteger(CalDbParamConstant.CAL_ACCOUNT4FRM_CACHE_TIMEOUT), TimeUnit.SECONDS);
        CachedDataSet cache = dapTracker.cache(cacheHint);
        String cacheId = cache.getCacheId();
        return Collections.singleton(cacheId);
    }

    /**
     * Looks up the tracker's vouchers for each AP entity's bills within this org and period. It
     * appends one builder row per linked cost bill, using this instance's billType as entity
     * rather than the AP entity name. A tracker row whose source bill has no mapped cost bills
     * adds nothing.
     */
    protected void queryOtherBillVoucher(Map<String, Set<Long>> apEntity2ApBillidsMap,
                                         Map<Long, Set<Long>> apBill2calBillIdsMap) {
        QFilter dapFilter = new QFilter("org", "=", orgId);
        dapFilter.and("period", "=", periodId);
        List<Input> inputs = new ArrayList<>(4);
        for (Map.Entry<String, Set<Long>> entry : apEntity2ApBillidsMap.entrySet()) {
            String apentity = entry.getKey();
            Set<Long> apBillIds = entry.getValue();
            Lists.partition(Arrays.asList(apBillIds.toArray(new Long[0])), split_size).forEach(list -> {
                QFilter filter1 = new QFilter("sourcebillid", "in", list);
                filter1.and("billtype", "=", apentity);
                filter1.and(dapFilter);
                Input input = new OrmInput(this.getClass().getName(), "ai_daptracker",
                        "sourcebillid,voucherid", filter1.toArray());
                inputs.add(input);
            });
        }
        // When the map is empty, or every id set in it is empty, nothing is queried or appended.
        if (inputs.isEmpty()) {
            return;
        }
        DataSet dapTracker = Algo.create(
                this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
        for (Row row : dapTracker) {
            Long sourcebillid = row.getLong("sourcebillid");
            Long voucherid = row.getLong("voucherid");
            Set<Long> calBillIds = apBill2calBillIdsMap.get(sourcebillid);
            if (calBillIds != null && !calBillIds.isEmpty()) {
                for (Long calBillId : calBillIds) {
                    builder.append(new Object[]{billType, voucherid, calBillId});
                }
            }
        }
    }

    /**
     * Finds ap_busbill rows in this org whose srcfinbillid is one of the map's keys, and re-keys
     * that key's cost bill ids under the business bill's id. For example, a map of 10→{1,2} and a
     * business bill 50 with srcfinbillid 10 give 50→{1,2}. An empty input map returns an empty
     * map.
     */
    protected Map<Long, Set<Long>> queryApChareBusBill(Map<Long, Set<Long>> apBill2calBillIdsMap) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        List<Input> inputs = new ArrayList<>(4);
        Lists.partition(Arrays.asList(apBill2calBillIdsMap.keySet().toArray(new Long[0])),
                split_size).forEach(list -> {
            QFilter filter = new QFilter("srcfinbillid", "in", list);
            filter.and(orgFilter);
            Input input = new OrmInput(this.getClass().getName(), "ap_busbill", "id,srcfinbillid", filter.toArray());
            inputs.add(input);
        });
        Map<Long, Set<Long>> apBusBill2calBillIdsMap = new HashMap<>(4);
        if (inputs.isEmpty()) {
            return apBusBill2calBillIdsMap;
        }

        DataSet billDS = Algo.create(this.getClass().getName()).createDataSet(
                inputs.toArray(new OrmInput[0]));
        for (Row row : billDS) {
            Long bizbill = row.getLong("srcfinbillid");
            Long apBillId = row.getLong("id");
            Set<Long> calBillIds = apBill2calBillIdsMap.get(bizbill);
            Set<Long> curCalBillIds = apBusBill2calBillIdsMap.computeIfAbsent(apBillId, k -> new HashSet<>(4));
            curCalBillIds.addAll(calBillIds);
        }
        return apBusBill2calBillIdsMap;
    }

    /**
     * Loads selectFields for the given ids of entity, one input per chunk. An empty id set returns
     * a zero-row DataSet with that entity's row meta, never null.
     */
    protected DataSet getDataSetByPartition(Set<Long> billIds, String selectFields, String entity) {
        List<Input> inputs = new ArrayList<>(4);
        Lists.partition(Arrays.asList(billIds.toArray(new Long[0])),
                split_size).forEach(list -> {
            QFilter filter = new QFilter("id", "in", list);
            Input input = new OrmInput(this.getClass().getName(), entity, selectFields,
                    filter.toArray());
            inputs.add(input);
        });
        DataSet billDS = null;
        if (inputs.isEmpty()) {
            RowMeta rowMeta = ORM.create().createRowMeta(entity, selectFields);
            billDS = Algo.create(this.getClass().getName()).createDataSet(
                    new ArrayList<>(16), rowMeta);
        } else {
            billDS = Algo.create(this.getClass().getName()).createDataSet(
                    inputs.toArray(new OrmInput[0]));
        }
        return billDS;
    }
}
