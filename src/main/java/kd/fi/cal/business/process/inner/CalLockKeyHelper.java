/*
 * Turns cost records, cost adjustment bills, initial bills or source bills into sorted lock keys
 * for entries whose account type is MOVE_ADD_AVERAGE or FIN_FOUT. Each path either queries rows
 * with a built filter or explains bill entries. It then builds one dimension string per entry,
 * groups these strings by accounting range and flattens them in getLockKeyList. Every dimension
 * string is also cached per source bill in bizEntityBizBillIdDimsMap, and getLockKeyList trims
 * that cache to the keys of the latest call, so results from one instance depend on call order.
 * Sorting gives all callers the same acquisition order.
 */
package kd.fi.cal.business.process.inner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AccountTypeExplainHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.CommonUtils;

public class CalLockKeyHelper {
    /**
     * 缓存每个单据的维度值（业务实体+单据ID -> 加锁维度），与加锁维度取交集后供外部查询。
     */

    private final Map<String, Set<String>> bizEntityBizBillIdDimsMap = new HashMap<>(16);

    /**
     * Read once per instance; when true, getDimValue appends the entry's material to each key, so
     * locks are split per material.
     */
    private final Boolean calMoveLockMat = CalDbParamServiceHelper.getBoolean("cal_move_lock_mat");

    /**
     * 根据成本记录ID，获取成本记录加锁的维度
     * @param costRecordIds
     * @return
     */
    public List<String> getCostRecordBillLockKeyList(Collection<Long> costRecordIds) {
        // An empty id set returns an empty list without querying and leaves the per-bill cache
        // untouched.
        if (costRecordIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("id", "in", costRecordIds);
        // Only entries of the two lockable account types produce keys; records with other types
        // contribute nothing.
        filter.and("entry.accounttype", "in", getNeedLockAccType());
        String entity = "cal_costrecord";
        Map<Long, Set<String>> rangeIdDivValsMap = getRangeIdDivValsMap(filter, entity);
        List<String> lockKeyList = getLockKeyList(rangeIdDivValsMap);
        sort(lockKeyList);//统一加锁顺序, 避免死锁
        return lockKeyList;
    }

    /**
     * 根据来源单据ID，获取关联的成本记录的加锁维度。
     * 加锁维度 = 核算范围-维度值。
     * @param bizBillIds
     * @return
     */
    public List<String> getCostRecBillLockKeyListByBizBill(Collection<Long> bizBillIds) {
        if (bizBillIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Matches cost records by their source bill id rather than their own id, so one source
        // bill can yield keys from several cost records.
        QFilter filter = new QFilter("bizbillid", "in", bizBillIds);
        filter.and("entry.accounttype", "in", getNeedLockAccType());
        String entity = "cal_costrecord";
        Map<Long, Set<String>> rangeIdDivValsMap = getRangeIdDivValsMap(filter, entity);
        List<String> lockKeyList = getLockKeyList(rangeIdDivValsMap);
        sort(lockKeyList);//统一加锁顺序, 避免死锁
        return lockKeyList;
    }

    /**
     * 根据各实体的来源单据ID解析单据分录，计算并缓存每个单据的加锁维度。
     * 加锁维度 = 核算范围-维度值。
     * @param entityBizBillIdsMap
     */
    public void getCostRecBillLockKeyListByBizBill(Map<String, Set<Long>> entityBizBillIdsMap) {
        // Collects the kept entries of all entities under the entry key returned by the explain
        // helper; a later entity's entry with an equal key replaces an earlier one.
        Map<String, Map<String, Object>> allEntryFieldValueMap = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entBillIdEnt : entityBizBillIdsMap.entrySet()) {
            String entity = entBillIdEnt.getKey();
            Set<Long> bizBillIds = entBillIdEnt.getValue();

            // 1.1 结转类型
            AccountTypeExplainHelper accountTypeExplainHelper = new AccountTypeExplainHelper(entity);
            accountTypeExplainHelper.setBillIds(bizBillIds);
            // The code below reads accounttype, calrange, bizentityobject, bizbillid, material and
            // the divide basis fields from each explained entry map.
            accountTypeExplainHelper.setExplainFromDb(true);
            accountTypeExplainHelper.setAccountIdSplit(true);
            Map<String, Map<String, Object>> entryFieldValueMap = accountTypeExplainHelper.explain();
            //过滤出需要加锁的结转类型
            Iterator<Map.Entry<String, Map<String, Object>>> iterator = entryFieldValueMap.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String, Map<String, Object>> fieldValueMap = iterator.next();
                String accountType = (String) fieldValueMap.getValue().get("accounttype");
                // Same account type rule as getNeedLockAccType, applied in memory because these
                // entries are not queried with a filter.
                if (accountType.equals(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue())
                        || accountType.equals(AccountTypeEnum.FIN_FOUT.getValue())) {
                    allEntryFieldValueMap.put(fieldValueMap.getKey(), fieldValueMap.getValue());
                }
            }
        }
        //获取核算范围
        Set<Long> calRangeIds = new HashSet<>(16);
        for (Map<String, Object> entry : allEntryFieldValueMap.values()) {
            Long calRangeId = (Long) entry.get("calrange");
            calRangeIds.add(calRangeId);
        }
        // Loads each distinct range once; a range missing from the result leaves no divide basis
        // in calRangeIdDivMap.
        Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache(calRangeIds.toArray(), "cal_bd_calrange");
        //核算范围ID -> 划分依据
        Map<Long, String> calRangeIdDivMap = new HashMap<>(16);
        for (DynamicObject calRangeDyc : calRangeMap.values()) {
            DynamicObject divDyc = calRangeDyc.getDynamicObject("dividebasis");
            // The divide basis is a comma separated list of field names, split per entry below.
            calRangeIdDivMap.put(calRangeDyc.getLong("id"), divDyc.getString("dividebasis"));
        }
        //分录为空的核算范围ID
        Set<Long> emptyEntryRangeIds = getEmptyEntryRangeIds(calRangeIds);
        Map<Long, Set<String>> rangeIdDivValsMap = new HashMap<>(16);
        for (Map<String, Object> entry : allEntryFieldValueMap.values()) {
            Long calRangeId = (Long) entry.get("calrange");
            String divideBasis = calRangeIdDivMap.get(calRangeId);
            String[] accDivStrs = divideBasis.split(",");
            // Entries have no Row, so getDivVal and getDimValue read values from the field map
            // instead.
            String divVal = getDivVal(null, accDivStrs, entry);
            // 2.核算范围->维度值
            Set<String> divVals = rangeIdDivValsMap.computeIfAbsent(calRangeId, k -> new HashSet<>(16));
            String bizEntity = (String) entry.get("bizentityobject");
            Long bizBillid = (Long) entry.get("bizbillid");
            String bizEnittyBizBillId = bizEntity + bizBillid;
            //缓存单据的维度
            Set<String> dims = bizEntityBizBillIdDimsMap.computeIfAbsent(bizEnittyBizBillId, k -> new HashSet<>(16));
            String dimValue = getDimValue(emptyEntryRangeIds, null, divVal, entry);
            dims.add(dimValue);
            divVals.add(dimValue);
        }
        // The sorted list is not returned; the call trims the per-bill cache, which callers read
        // through getBizEntityBizBillIdDimsMap.
        List<String> lockKeyList = getLockKeyList(rangeIdDivValsMap);
        sort(lockKeyList);//统一加锁顺序, 避免死锁
    }

    /**
     * 根据调整单id，获取成本记录加锁维度
     * @param costAdjustBillIds
     * @return
     */
    public List<String> getCostAdjustBillLockKeyList(Collection<Long> costAdjustBillIds) {
        if (costAdjustBillIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("id", "in", costAdjustBillIds);
        // Adjustment and initial bills keep their entries under entryentity, whereas cost records
        // use entry.
        filter.and("entryentity.accounttype", "in", getNeedLockAccType());
        String entity = "cal_costadjustbill";
        Map<Long, Set<String>> rangeIdDivValsMap = getRangeIdDivValsMap(filter, entity);
        List<String> lockKeyList = getLockKeyList(rangeIdDivValsMap);
        sort(lockKeyList);//统一加锁顺序, 避免死锁
        return lockKeyList;
    }

    /**
     * 根据期初数id, 获取成本记录加锁维度
     * @param calInitBillIds
     * @return
     */
    public List<String> getCalInitBillLockKeyList(Collection<Long> calInitBillIds) {
        if (calInitBillIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("id", "in", calInitBillIds);
        filter.and("entryentity.accounttype", "in", getNeedLockAccType());
        String entity = "cal_initbill";
        Map<Long, Set<String>> rangeIdDivValsMap = getRangeIdDivValsMap(filter, entity);
        List<String> lockKeyList = getLockKeyList(rangeIdDivValsMap);
        sort(lockKeyList);//统一加锁顺序, 避免死锁
        return lockKeyList;
    }

    /**
     * 排序
     * @param lockKeyList
     */
    private void sort(List<String> lockKeyList) {
        Collections.sort(lockKeyList);
    }

    /**
     * 按实体单据类型 获取 查询条件得加锁维度
     * @param filter
     * @param entity
     * @return
     */
    private Map<Long, Set<String>> getRangeIdDivValsMap(QFilter filter, String entity) {
        // The selected columns are aliased to plain names such as calrange, dividebasis,
        // bizbillid, bizentity and material, which the loops below read.
        String selectFields = getSelFields(entity);
        // 1.需要加锁的核算范围-> 元数据中的维度字段分组值
        Map<Long, Set<String>> rangeIdDivValsMap = new HashMap<>(16);
        Set<Long> rangeIds = new HashSet<>(16);
        // The Algo context is closed when the block ends, so the data set is only used inside it.
        try (AlgoContext context = Algo.newContext()) {
            DataSet costRecBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    entity, selectFields,
                    filter.toArray(), null);
            // The first pass walks a copy so the original data set is still available for the
            // second pass; it gathers every range id so empty-entry ranges are loaded in one call.
            for (Row row : costRecBillDs.copy()) {
                rangeIds.add(row.getLong("calrange"));
            }
            //核算范围分录为空的核算范围ID
            Set<Long> emptyEntryRangeIds = getEmptyEntryRangeIds(rangeIds);
            for (Row row : costRecBillDs) {
                String divideBasis = row.getString("dividebasis");
                String[] accDivStrs = divideBasis.split(",");
                String divVal = getDivVal(row, accDivStrs, null);
                // 2.核算范围->维度值
                Set<String> divVals = rangeIdDivValsMap.computeIfAbsent(row.getLong("calrange"), k -> new HashSet<>(16));
                String bizEntity = row.getString("bizentity");
                Long bizBillid = row.getLong("bizbillid");
                String bizEnittyBizBillId = bizEntity + bizBillid;
                Set<String> dims = bizEntityBizBillIdDimsMap.computeIfAbsent(bizEnittyBizBillId, k -> new HashSet<>(16));
                // Row-based path, so the field map argument is null.
                String dimValue = getDimValue(emptyEntryRangeIds, row, divVal, null);
                dims.add(dimValue);
                divVals.add(dimValue);
            }
        }
        return rangeIdDivValsMap;
    }

    /**
     * 获得锁维度
     * @param emptyEntryRangeIds
     * @param row
     * @param divVal
     * @param allEntryFieldValueMap
     * @return
     */
    private String getDimValue(Set<Long> emptyEntryRangeIds, Row row, String divVal, Map<String, Object> allEntryFieldValueMap) {
        // Ranges with no entry rows are locked per divide basis values; ranges with entries lock
        // the whole range, optionally per material. Example: range 100, divVal 10_0_ and material
        // 7 with calMoveLockMat on give 100_10_0__7 for an empty-entry range and 100__7 otherwise;
        // with it off they are 100_10_0_ and 100_.
        String matId = "";
        if (calMoveLockMat) {
            matId = "_" + getFeildValue(row, allEntryFieldValueMap, "material");
        }
        String dimValue;
        // The calrange value must be a Long to be found in emptyEntryRangeIds.
        Long rangeId = (Long) getFeildValue(row, allEntryFieldValueMap, "calrange");
        if (emptyEntryRangeIds.contains(rangeId)) {
            dimValue = rangeId + "_" + divVal + matId;
        } else {
            dimValue = rangeId + "_" + matId;
        }
        return dimValue;
    }

    /**
     * 获取字段值
     * @param row
     * @param allEntryFieldValueMap
     * @param field
     * @return
     */
    private Object getFeildValue(Row row, Map<String, Object> allEntryFieldValueMap, String field) {
        Object value;
        // A non-null row takes priority; otherwise the map must be non-null.
        if (row != null) {
            value = row.get(field);
        } else {
            value = allEntryFieldValueMap.get(field);
        }
        return value;
    }

    /**
     * 处理核算范围的分录维度
     * @param rangeIdDivValsMap
     * @return
     */
    private List<String> getLockKeyList(Map<Long, Set<String>> rangeIdDivValsMap) {
        List<String> lockKeyList = new ArrayList<>(16);
        // Each range's set only holds keys beginning with that range id and an underscore, so the
        // flattened list holds no duplicates.
        for (Set<String> divVals : rangeIdDivValsMap.values()) {
            lockKeyList.addAll(divVals);
        }
        // 3.单据锁的维度 与lockkeyList取交集
        for (Map.Entry<String, Set<String>> bizEntityBizBillIdDimsEnt : this.bizEntityBizBillIdDimsMap.entrySet()) {
            // Removes from every cached bill any key not produced by this call, including keys
            // cached by earlier calls on the same instance.
            bizEntityBizBillIdDimsEnt.getValue().retainAll(lockKeyList);
        }
        return lockKeyList;
    }

    /**
     * 分录为空的核算范围ID
     * @param rangeIds
     * @return
     */
    private Set<Long> getEmptyEntryRangeIds(Set<Long> rangeIds) {
        QFilter rangeIdFilter = new QFilter("id", "in", rangeIds);
        Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange",
                                                                        rangeIdFilter.toArray());
        Set<Long> emptyEntryRangeIds = new HashSet<>(16);
        for (DynamicObject rangDyc : calRangeMap.values()) {
            DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
            // Only ranges that loaded and have no entry rows are returned; ids that did not load
            // are treated like ranges with entries in getDimValue.
            if (entryDycs.isEmpty()) {
                emptyEntryRangeIds.add(rangDyc.getLong("id"));
            }
        }
        return emptyEntryRangeIds;
    }

    /**
     * 组装查询列表，加上单据类型
     * @param entity
     * @return
     */
    private String getSelFields(String entity) {
        // Every configured divide basis field is selected under its own name, so getDivVal can
        // read values by the names listed in a range's dividebasis.
        String divideStr = CommonSettingHelper.getDivideBasisStr();
        String[] fields = divideStr.split(",");

        // 按实体拼接各划分依据字段的路径
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            String fieldPath = CommonUtils.getFieldPath(entity, field);
            sb.append(fieldPath).append(" as ").append(field).append(',');
        }
        String calRangeField = CommonUtils.getFieldPath(entity, "calrange");
        sb.append(calRangeField).append(" as calrange,");
        // The range's divide basis is reached through the cost account, giving one comma separated
        // field list per row.
        sb.append("costaccount.dividebasis.dividebasis as dividebasis");
        // Cost records carry their own source bill id and entity; other bills use their header id
        // and the entity name as a literal, e.g. cal_initbill for every row of an initial bill.
        if("cal_costrecord".equals(entity) || "cal_costrecord_subentity".equals(entity)) {
            //成本记录可直接获取来源单据字段值
            sb.append(",bizbillid,bizentityobject as bizentity");
        } else {
            //其他单据取主单据ID及实体动态拼接
            sb.append(String.format(",id as bizbillid, '%s' as bizentity", entity));
        }
        //查询单据的存货
        String matField = CommonUtils.getFieldPath(entity, "material");
        // Material is always selected so getDimValue can append it when calMoveLockMat is on.
        sb.append(",").append(matField).append(" as material");
        String selectFields = sb.toString();
        return selectFields;
    }
    /**
     * 维度拼接
     * @param row
     * @param accDivStrs
     * @param entry
     * @return
     */
    private String getDivVal(Row row, String[] accDivStrs, Map<String, Object> entry) {
        StringBuilder divSb = new StringBuilder();
        // Example: fields org,owner with values 10 and null give 10_0_; each value, the last
        // included, is followed by an underscore, and null becomes 0.
        for (String accDivStr : accDivStrs) {
            Object divValue = row != null ? row.get(accDivStr) : entry.get(accDivStr);
            divSb.append(divValue == null ? "0" : divValue.toString());
            divSb.append('_');
        }
        String divVal = divSb.toString();
        return divVal;
    }

    /**
     * 获取需要加锁的结转类型
     * @return
     */
    private String[] getNeedLockAccType() {
        return new String[]{AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(),AccountTypeEnum.FIN_FOUT.getValue()};
    }

    public Map<String, Set<String>> getBizEntityBizBillIdDimsMap() {
        return bizEntityBizBillIdDimsMap;
    }
}
