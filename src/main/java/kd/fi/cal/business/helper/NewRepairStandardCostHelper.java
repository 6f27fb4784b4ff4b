/*
 * Rebuilds the standard-cost position of a cost account for one period and posts standard cost
 * difference bills that bring stored standard cost in line with current material standard prices.
 * getBalanceDataSet merges opening standard-cost balances with the period's cost records and
 * earlier difference bills, grouped by dimension and cost element. getMatCostInfoDataSet prices
 * those same rows at the material standard cost in force at period end. createDiffBill compares
 * the two, groups the differences into entries of new difference bills, then saves and audits them
 * in one batch. The multi-factory flag read in the constructor decides which cost types, and so
 * which materials, take part.
 */
package kd.fi.cal.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceUncompressHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.function.DealNoUpdateCalFieldsFunction;
import kd.fi.cal.common.function.FilterRepairByAllocDimValsFunction;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalStdcostdiffbillHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.JsonEntryServiceHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.StandardCostHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * <p>标准成本修复Helper
 *
 */
public class NewRepairStandardCostHelper {

    private static final Log logger = LogFactory.getLog(NewRepairStandardCostHelper.class);
    /**
     * Entry fields copied from a result row into a new bill entry; their values, plus the extra
     * fields, also form the key that decides whether a row opens a new entry or adds a detail line
     * to an existing one.
     */
    private static final String[] ENTRY_FIELDS = {"material", "storageorgunit", "mversion", "assist", "lot", "warehouse", "location",
            "baseunit", "invtype", "invstatus", "ownertype", "owner", "project", "tracknumber", "configuredcode"};
    /**
     * Set once in the constructor; when true, getCostTypeIds keeps only cost types bound to a
     * storage organisation.
     */
    private boolean multifactoryaccountFlag = false;

    public NewRepairStandardCostHelper(Long calorgid){
        // 标准成本账户未开启多工厂核算数据纠正默认核算组织下所有物料的数据
        multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgid);
    }


    /**
     * 获取标准成本余额表
     */
    public DataSet getBalanceDataSet(Long costaccountId, DynamicObject period, Set<Long> calrangeIds, Set<Long> materialIds,
                                     Set<Long> storageorgunitIds, Long calorgId, String calType, Set<String> allocDimKeyCols, String allDims) {
        Date enddate = period.getDate("enddate");
        Date begindate = period.getDate("begindate");
        // Cost types linked to the account, enabled (bizstatus 1) and valid on the period end
        // date: effectdate is on or before it and invaliddate is after it.
        DataSet costTypeDataSet = getCostTypeDataSet(costaccountId, enddate, calorgId);
        Set<Long> costTypeIds = new HashSet(16);
        costTypeIds = getCostTypeIds(costTypeDataSet, storageorgunitIds);
        // 获取生效的物料
        Set<Long> effectMatIds = new HashSet(16);
        // A null result (no cost info rows at all) skips the whole build and makes the method
        // return null.
        effectMatIds = getEffectMatIds(costTypeDataSet, storageorgunitIds, materialIds, begindate, enddate, costTypeIds, calType);
        if (effectMatIds != null && !effectMatIds.isEmpty()) {
            // Packs year and period into one sortable number, e.g. year Y with period 7 gives
            // Y*100+7, so it sorts after period 6 of that year and before period 1 of year Y+1;
            // cal_bal compares its period and endperiod against this.
            int periodNumber = period.getInt("periodyear") * 100 + period.getInt("periodnumber");

            // Dimension fields shared by all three queries, so each source is selected with the
            // same dimension columns.
            Set<String> allDimSetStrs = getBalanceFields();

            // 标准成本余额表数据
            DataSet stdBalanceData = getStdCalBalData(costaccountId, calrangeIds, storageorgunitIds, calorgId, allDimSetStrs, effectMatIds, periodNumber);
            // 过滤期末标准成本为0的数据
            stdBalanceData = stdBalanceData.filter("periodendstandardcost != 0");

            Long periodid = (Long) period.getLong("id");

            // 核算成本记录数据
            DataSet stdCostRecordData = getStdCostRecordData(costaccountId, calrangeIds, storageorgunitIds, calorgId, allDimSetStrs, enddate, begindate, effectMatIds, periodid);
            // 过滤数据
            stdCostRecordData = stdCostRecordData.filter("periodendstandardcost != 0");
            // Narrowed to the balance set's columns, in that order, so the three sets can be
            // unioned; any extra columns such as queuetype are dropped here.
            stdCostRecordData = stdCostRecordData.select(stdBalanceData.getRowMeta().getFieldNames());

            // 标准成本差异单数据
            DataSet stdCostdiffbillData = getStdCostDiffBillData(costaccountId, calrangeIds, storageorgunitIds, calorgId, allDimSetStrs, enddate, begindate, effectMatIds, periodid);
            // 过滤数据
            stdCostdiffbillData = stdCostdiffbillData.filter("periodendstandardcost != 0");
            stdCostdiffbillData = stdCostdiffbillData.select(stdBalanceData.getRowMeta().getFieldNames());
            // 合并数据
            DataSet allDataSet = stdBalanceData.union(stdCostRecordData).union(stdCostdiffbillData);

            // Cost element columns join the grouping key only now, after the three queries,
            // because each query's select string already lists them explicitly.
            allDimSetStrs.add("costelement");
            allDimSetStrs.add("costsubelement");

            // Merges rows from all three sources into one row per dimension and cost element. For
            // example, an opening balance of 10 units and 50 in standard cost, plus a cost record
            // issuing 4 units and 20, becomes 6 units and 30. The max id keeps one source row's id
            // as the row identifier.
            allDataSet = allDataSet
                    .groupBy(allDimSetStrs.toArray(new String[0]))
                    .max("id")
                    .sum("periodendqty")
                    .sum("periodendstandardcost")
                    .sum("unitstandardcost")
                    .finish();

            // Optional comma-separated list of extra allocation columns from the org's app
            // parameters; empty items are skipped, and calorg and material are always part of the
            // key.
            Object diffalloccols = ParamsHelper.getAppParam(calorgId, "diffalloccols");
            Set<String> diffalloccolSet = new HashSet(4);
            diffalloccolSet.add("calorg");
            diffalloccolSet.add("material");
            if (diffalloccols != null && StringUtils.isNotEmpty(diffalloccols.toString())) {
                for (String diffalloccol : diffalloccols.toString().split(",")) {
                    if (StringUtils.isNotEmpty(diffalloccol)) {
                        diffalloccolSet.add(diffalloccol);
                    }
                }
            }

            String[] fieldNames = allDataSet.getRowMeta().getFieldNames();

            // The copy lets the same rows feed both this total and the join below. Each allocation
            // group whose summed quantity and summed standard cost are both zero is marked here.
            DataSet dataSetCopy = allDataSet
                    .copy()
                    .groupBy(diffalloccolSet.toArray(new String[0]))
                    .sum("periodendqty", "zerolineqty")
                    .sum("periodendstandardcost", "zerolinecost")
                    .finish();
            dataSetCopy = dataSetCopy.where("zerolineqty=0 and zerolinecost=0");

            // Left join plus the "zerolineqty is null" test removes every row of a group that
            // summed to zero. For example, a material receiving 10 units at 50 and issuing 10
            // units at 50 in the same allocation group drops out entirely.
            JoinDataSet joinDataSet = allDataSet.join(dataSetCopy, JoinType.LEFT);
            for (String diffalloccol : diffalloccolSet) {
                joinDataSet.on(diffalloccol, diffalloccol);
            }
            allDataSet = joinDataSet
                    .select(allDataSet.getRowMeta().getFieldNames(), new String[]{"zerolineqty"})
                    .finish()
                    .where("zerolineqty is null");

            // Restores the pre-join column list so the helper column from the join is not
            // returned.
            allDataSet = allDataSet.select(fieldNames);

            // When allocation dimension values are given, only rows matching them are kept, using
            // allocDimKeyCols to read the key columns.
            if (!StringUtils.isEmpty(allDims)) {
                allDataSet = allDataSet.filter(new FilterRepairByAllocDimValsFunction(allDataSet.getRowMeta(), allocDimKeyCols, allDims));
            }
            return allDataSet;
        }
        return null;

    }

    /**
     * 获取物料标准成本数据
     */
    public DataSet getMatCostInfoDataSet(Long calorgId, Set<Long> materialIds, DynamicObject period, Long costaccountId, Set<Long> storageorgunitIds, String calType, DataSet balanceDataSet, String newFieldGStr) {
        Date enddate = period.getDate("enddate");
        Date begindate = period.getDate("begindate");
        // The cost type set is copied because getCostTypeIds iterates the original and
        // getEffectMatIds still needs the rows.
        DataSet costTypeDataSet = this.getCostTypeDataSet(costaccountId, enddate, calorgId);
        DataSet costTypeDataSetCopy = costTypeDataSet.copy();
        Set<Long> costTypeIds = new HashSet(16);

        costTypeIds = this.getCostTypeIds(costTypeDataSet, storageorgunitIds);
        Set<Long> effectMatIds = new HashSet(16);

        effectMatIds = this.getEffectMatIds(costTypeDataSetCopy, storageorgunitIds, materialIds, begindate, enddate, costTypeIds, calType);
        if (effectMatIds != null && !effectMatIds.isEmpty()) {
            // Requests grouped by "calorg_costaccount", e.g. org 100 and account 7 give key
            // "100_7", each list holding one request per balance row.
            Map<String, List<Map<String, Object>>> paramsMap = new HashMap(16);
            Set<String> calDimensionSet = kd.fi.cal.common.helper.StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());
            DataSet balanceDataSetCopy = balanceDataSet.copy();

            // The original balance set is consumed by this loop; balanceDataSetCopy is kept for
            // the final join on id.
            for (Row row : balanceDataSet){
                if (effectMatIds != null && effectMatIds.contains(row.getLong("material"))) {
                    Map<String, Object> param = new HashMap(16);
                    Long calorg = row.getLong("calorg");
                    Long costAccount = row.getLong("costaccount");
                    Long storageorgunit = row.getLong("storageorgunit");
                    String paramKey = calorg + "_" + costAccount;
                    // The balance row id travels as uniqueID and is later read back as entryid,
                    // which is how prices are matched to rows.
                    param.put("uniqueID", row.getLong("id"));
                    param.put("invorg", storageorgunit);
                    param.put("date", enddate);
                    param.put("material", row.getLong("material"));
                    // Each calculation dimension from common settings is passed as a value:
                    // reference objects as their primary key, and missing values as 0L.
                    if (calDimensionSet != null && calDimensionSet.size() > 0) {
                        Iterator calDimensionIterator = calDimensionSet.iterator();

                        while (calDimensionIterator.hasNext()) {
                            String calDimension = (String) calDimensionIterator.next();
                            Object value = row.get(calDimension);
                            if (value != null) {
                                if (value instanceof DynamicObject) {
                                    param.put(calDimension, ((DynamicObject) value).getPkValue());
                                } else {
                                    param.put(calDimension, value);
                                }
                            } else {
                                param.put(calDimension, 0L);
                            }
                        }
                    }
                    // First request for a key creates its list; later ones append to it.
                    List<Map<String, Object>> params = paramsMap.get(paramKey);
                    if (null == params || params.size() == 0) {
                        params = new ArrayList(16);
                        params.add(param);
                        paramsMap.put(paramKey, params);
                        continue;
                    }
                    params.add(param);
                }
            }
            // Looks up the standard price per material and cost element for every request, dated
            // at the period end.
            DataSet matCostInfoDS = (new StandardCostHelper()).getStandardCost(paramsMap, false);
            DataSet elementDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_elementdetail", "element,subelement", null, null);
            // Pairs every (material, cost type, entryid) with every element and subelement pair
            // defined in cad_elementdetail, then removes duplicates.
            DataSet dataSet = matCostInfoDS.copy().groupBy(new String[]{"material", "costtype", "element", "subelement", "entryid"}).finish().join(elementDS, JoinType.CROSS).select(new String[]{"material", "costtype", "entryid"}, new String[]{"element", "subelement"}).finish();
            dataSet = dataSet.groupBy(new String[]{"material", "costtype", "element", "subelement", "entryid"}).finish();
            // The inner join keeps only element pairs that actually have a price, taking the
            // highest standard price when one key has several.
            dataSet = dataSet.join(matCostInfoDS.groupBy(new String[]{"material", "costtype", "element", "subelement", "entryid"}).max("standardprice").finish(), JoinType.INNER).on("material", "material").on("element", "element").on("subelement", "subelement").on("entryid", "entryid").select(new String[]{"material", "element", "subelement", "costtype", "entryid"}, new String[]{"standardprice"}).finish();

            dataSet = dataSet.select("entryid,material,costtype,element,subelement,case when standardprice = null then 0  else standardprice end as unitstandardcost");
            // Attaches the original dimension columns (named in newFieldGStr) to each priced row
            // via entryid = balance id. Quantity and standard cost are set to 0 so these rows
            // carry only the unit standard cost.
            DataSet matCostInfoDataSet = dataSet.join(balanceDataSetCopy, JoinType.INNER).on("entryid", "id").select(new String[]{"unitstandardcost", "0 as periodendstandardcost", "0 as periodendqty", "element as costelement", "subelement as costsubelement", "entryid as id"}, newFieldGStr.split(",")).finish();
            return matCostInfoDataSet;
        } else {
            return null;
        }
    }

    /**
     * Returns costtype, calorg and storageorgunit rows; calorgId is not part of the filter.
     */
    private DataSet getCostTypeDataSet(Long costaccountId, Date enddate, Long calorgId) {
        QFilter costtypeFilter = new QFilter("costaccount", "=", costaccountId);
        costtypeFilter.and("effectdate", "<=", enddate);
        costtypeFilter.and("invaliddate", ">", enddate);
        costtypeFilter.and("bizstatus", "=", "1");

        DataSet costTypeDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bd_costtypeorg", "costtype,calorg,storageorgunit", costtypeFilter.toArray(), null);
        return costTypeDataSet;
    }

    /**
     * Consumes the data set passed in, so callers pass a copy when they still need the rows.
     */
    private Set<Long> getCostTypeIds(DataSet costTypeDataSet, Set<Long> storageorgunitIds) {
        Set<Long> costTypeIds = new HashSet(16);
        for (Row row : costTypeDataSet){
            // In multi-factory mode a cost type counts only if it has a storage organisation, and,
            // when a storage org filter is given, only if that org is in it; otherwise every cost
            // type row counts.
            if (this.multifactoryaccountFlag) {
                Long storageorgunitId = row.getLong("storageorgunit");
                if (storageorgunitId != null) {
                    if (storageorgunitIds != null && storageorgunitIds.size() > 0) {
                        if (storageorgunitIds.contains(storageorgunitId)) {
                            costTypeIds.add(row.getLong("costtype"));
                        }
                    } else {
                        costTypeIds.add(row.getLong("costtype"));
                    }
                }
            } else {
                costTypeIds.add(row.getLong("costtype"));
            }
        }
        return costTypeIds;
    }

    /**
     * Collects materials whose cost info under the chosen cost types took effect within the date
     * window ending at the period end. An empty query result returns null rather than an empty
     * set.
     */
    private Set<Long> getEffectMatIds(DataSet costTypeDataSet, Set<Long> storageorgunitIds, Set<Long> materialIds, Date begindate, Date enddate, Set<Long> costTypeIds, String calType) {
        QFilter matFilter = new QFilter("costtype", "in", costTypeIds);
        matFilter.and("effectdate", "<=", enddate);
        if (!StringUtils.isBlank(calType)) {
            // With calType "A", the lower bound becomes strictly after 2000-01-01 00:00:00 instead
            // of on or after the period begin date, so earlier-dated cost info also qualifies.
            if ("A".equals(calType)) {
                String strDate = "2000-01-01 00:00:00";
                SimpleDateFormat lsdStrFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                try {
                    begindate = lsdStrFormat.parse(strDate);
                } catch (ParseException e) {
                    throw new KDBizException(e.getMessage());
                }

                matFilter.and("effectdate", ">", begindate);
            } else {
                matFilter.and("effectdate", ">=", begindate);
            }
        } else {
            matFilter.and("effectdate", ">=", begindate);
        }

        // Without a material filter, every material with qualifying cost info is returned.
        if (materialIds != null && !materialIds.isEmpty()) {
            matFilter.and("material", "in", materialIds);
        }

        DataSet matCostInfomats = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_matcostinfo", "material.id as matId", matFilter.toArray(), (String)null);
        Set<Long> effectMatIds = new HashSet(16);
        effectMatIds.add(1L);
        if (matCostInfomats.isEmpty()) {
            return null;
        } else {
            while(matCostInfomats.hasNext()) {
                Row row = matCostInfomats.next();
                effectMatIds.add(row.getLong("matId"));
            }

            return effectMatIds;
        }
    }

    /**
     * 创建标准成本差异变更单：标准成本修复使用
     */
    public void createDiffBill(DataSet balanceDS, DataSet allDataSet, Long calorgid, Object costAccountId, Date bizdate, String newFieldGStr) {
        // One row per dimension key from newFieldGStr, keeping the largest period end quantity as
        // the quantity to price.
        balanceDS = balanceDS.groupBy(newFieldGStr.split(",")).max("periodendqty").finish();
        JoinDataSet joinAdjustSet = allDataSet.join(balanceDS, JoinType.INNER);
        // Matches rows on every dimension in newFieldGStr, so the dimension lists of both sets
        // must contain those names.
        joinAdjustSet = this.joinOnSelectDims(joinAdjustSet, newFieldGStr.split(","));
        StringBuilder allFieldSb = new StringBuilder();
        // The account's cost policy supplies the bill currency and its amount precision, used both
        // in the SQL rounding and in setScale below.
        DynamicObject costaccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy", new QFilter("id", "=", costAccountId).toArray());
        Long calpolicyId = costaccountDy.getLong("calpolicy");
        DynamicObject calpolicyDy = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency,currency.amtprecision", new QFilter("id", "=", calpolicyId).toArray());
        int amtprecision = 2;
        amtprecision = calpolicyDy.getInt("currency.amtprecision");

        for (String fieldStr : allDataSet.getRowMeta().getFieldNames()) {
            if (!"periodendqty".equals(fieldStr)) {
                allFieldSb.append(fieldStr);
                allFieldSb.append(",");
            }
        }

        String allFieldStr = allFieldSb.substring(0, allFieldSb.length() - 1);
        // Replaces the summed quantity of the merged set with the quantity from balanceDS, so each
        // cost line is priced on that quantity.
        allDataSet = joinAdjustSet.select(allFieldStr.split(","), new String[]{"periodendqty"}).finish();
        // The difference is stored cost minus quantity times unit standard cost rounded to the
        // currency precision. For example, with precision 2, quantity 3, unit cost 1.235 and
        // stored cost 4.00, round(3.705, 2) = 3.71, giving a difference of 0.29. Without a unit
        // cost, the whole stored cost becomes the difference. Zero differences are dropped.
        allDataSet = allDataSet.select(String.join(",", allDataSet.getRowMeta().getFieldNames()) + ",case when unitstandardcost is null then periodendstandardcost else periodendstandardcost-round(periodendqty*unitstandardcost," + amtprecision + ") end as standardcostdiff").where("standardcostdiff<>0");
        IDGenerator idGenerator = new IDGenerator("t_cal_stdcostdiffentry");
        List<DynamicObject> bills = new ArrayList(16);
        DynamicObject curBill = null;
        Map<String, Long> balId2EntryIdMap = new HashMap(16);
        List<CostAdjustDetailParams> detailParamsList = new ArrayList(16);
        Set<String> balanceFields = this.getBalanceFields();
        Long currency = calpolicyDy.getLong("currency");
        // Entries per bill come from the maxnumberentries app parameter; when the current bill
        // reaches that count, a new bill is started.
        int entryMaxSize = this.getEntryMaxSize(calorgid, 100000);
        Set<String> exFields = new HashSet(16);
        // Extra fields are those in the balance dimensions that also exist on an entry of the cost
        // adjust entity; they are copied to each entry and also added to the key.
        this.getExField(balanceFields, exFields);

        for (Row row : allDataSet){
            Long costElementId = row.getLong("costelement");
            Long costSubElementId = row.getLong("costsubelement");
            // Rows without a cost element or subelement, or with 0 for either, produce no detail.
            if (null != costElementId && null != costSubElementId && Long.parseLong(String.valueOf(costElementId)) != 0L && Long.parseLong(String.valueOf(costSubElementId)) != 0L) {
                // Values are concatenated without separators, in the fixed ENTRY_FIELDS order
                // followed by the extra fields.
                StringBuilder keycol = new StringBuilder();
                for (String field : ENTRY_FIELDS) {
                    keycol.append(row.get(field));
                }
                for (String exField : exFields) {
                    keycol.append(row.get(exField));
                }
                String entryKey = keycol.toString();
                // Rounded half-up to the currency precision, so a difference that rounds to zero
                // adds no detail.
                BigDecimal adjustamt = row.getBigDecimal("standardcostdiff").setScale(amtprecision, RoundingMode.HALF_UP);
                WriteLogHelper.writeInfoLog(logger, "RepairStandardCostHelper createDiffBill entryKey=" + entryKey);
                if (BigDecimal.ZERO.compareTo(adjustamt) != 0) {
                    WriteLogHelper.writeInfoLog(logger, "RepairStandardCostHelper createDiffBill adjustamt=" + adjustamt);
                    Long entryId = balId2EntryIdMap.get(entryKey);
                    // Same key seen before: only a detail line for this cost element is added to
                    // the existing entry.
                    if (entryId != null) {
                        CostAdjustDetailParams param = new CostAdjustDetailParams();
                        param.setEntryid(entryId);
                        param.setCostElementId(row.getLong("costelement"));
                        param.setCostSubElementId(row.getLong("costsubelement"));
                        param.setAdjustAmt(adjustamt);
                        CalStdcostdiffbillHelper.setParamSubDdiffAmt("M", adjustamt, param);
                        detailParamsList.add(param);
                    } else {
                        // New key: a new entry id is assigned and an entry row is added to the
                        // current bill, with the first bill created lazily.
                        entryId = idGenerator.getId();
                        balId2EntryIdMap.put(entryKey, entryId);
                        if (curBill == null) {
                            curBill = this.createBillHead(calorgid, costAccountId, currency, bizdate);
                            bills.add(curBill);
                        }

                        DynamicObjectCollection entry = curBill.getDynamicObjectCollection("entryentity");
                        // Starts a new bill when the current one is full, so no bill holds more
                        // than entryMaxSize entries.
                        if (entry.size() >= entryMaxSize) {
                            curBill = this.createBillHead(calorgid, costAccountId, currency, bizdate);
                            bills.add(curBill);
                            entry = curBill.getDynamicObjectCollection("entryentity");
                        }

                        this.createBillEntryRow(entry, entryId, row, exFields);
                        CostAdjustDetailParams param = new CostAdjustDetailParams();
                        param.setEntryid(entryId);
                        param.setCostElementId(row.getLong("costelement"));
                        param.setCostSubElementId(row.getLong("costsubelement"));
                        param.setAdjustAmt(adjustamt);
                        CalStdcostdiffbillHelper.setParamSubDdiffAmt("M", adjustamt, param);
                        detailParamsList.add(param);
                    }
                }
            }
        }

        // Nothing is saved or audited when every difference was zero or skipped.
        if (!bills.isEmpty()) {
            this.auditDiffBill(bills, detailParamsList);
        }

    }

    private void auditDiffBill(List<DynamicObject> bills, List<CostAdjustDetailParams> detailParamsList) {
        // Saves all bills in one call, then audits them by the ids returned from the save.
        DynamicObject[] infos = SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        Set<Long> billIds = new HashSet(infos.length);
        DynamicObject[] savedInfos = infos;
        int infoCount = infos.length;

        for(int i = 0; i < infoCount; ++i) {
            DynamicObject info = savedInfos[i];
            billIds.add(info.getLong("id"));
        }

        // Cost element amounts are not stored on the bills; they go to the audit operation as JSON
        // under CostAdjustDetailParms, tied to entries by entryid. The options also set ishasright
        // and ignoreValidation to "true".
        OperateOption op = OperateOption.create();
        String params = SerializationUtils.toJsonString(detailParamsList);
        op.setVariableValue("CostAdjustDetailParms", params);
        op.setVariableValue("ishasright", "true");
        op.setVariableValue("ignoreValidation", "true");
        OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_stdcostdiffbill", billIds.toArray(), op);
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        // Any failure or validation message stops processing with a KDBizException that joins all
        // error messages with the result message.
        if (!result.isSuccess() || !errors.isEmpty()) {
            StringBuilder errorMsg = new StringBuilder();
            Iterator errorIterator = errors.iterator();

            OperateInfo operror;
            while(errorIterator.hasNext()) {
                IOperateInfo error = (IOperateInfo)errorIterator.next();
                operror = (OperateInfo)error;
                errorMsg.append(operror.getMessage());
            }

            String msg = String.format(ResManager.loadKDString("标准成本变更差异单审核失败：%1$s", "RepairStandardCostHelper_0", "fi-cal-common", new Object[0]), errorMsg + result.getMessage());
            throw new KDBizException(msg);
        }
    }

    /**
     * Builds an unsaved bill header in status 'B' with both bizdate and bookdate set to the given
     * date. The bill number is allocated by BillNoHelper for the cost org.
     */
    private DynamicObject createBillHead(Long calorgid, Object costAccountId, Long currency, Date bizdate) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        bill.set("calorg", calorgid);
        bill.set("costaccount", costAccountId);
        // createtype C1 is the same value that getStdCostDiffBillData filters on, so audited bills
        // of this kind can be read by later runs when their other conditions hold.
        bill.set("createtype", "C1");
        bill.set("currency", currency);
        bill.set("bizdate", bizdate);
        bill.set("bookdate", bizdate);
        bill.set("biztype", 'A');
        bill.set("billstatus", 'B');
        String userId = RequestContext.get().getUserId();
        Date date = TimeServiceHelper.now();
        bill.set("creator", userId);
        bill.set("createtime", date);
        bill.set("modifier", userId);
        bill.set("modifytime", date);
        String billno = BillNoHelper.getBillNo("cal_stdcostdiffbill", bill, calorgid.toString());
        bill.set("billno", billno);
        bill.set("remark", ResManager.loadKDString("差异分摊生成补单场景下的标准成本差异", "RepairStandardCostHelper_1", "fi-cal-common", new Object[0]));
        return bill;
    }

    /**
     * The entry row takes the next seq after the entries already present, the pre-generated id,
     * and the ENTRY_FIELDS and extra-field values from the row.
     */
    private void createBillEntryRow(DynamicObjectCollection entry, Long entryId, Row row, Set<String> exFields) {
        int size = entry.size();
        DynamicObject entryRow = entry.addNew();
        String[] entryFields = ENTRY_FIELDS;
        int entryFieldCount = entryFields.length;

        for (int i = 0; i < entryFieldCount; ++i) {
            String field = entryFields[i];
            entryRow.set(field, row.get(field));
        }

        entryRow.set("id", entryId);
        entryRow.set("seq", size + 1);
        Iterator exFieldIterator = exFields.iterator();

        while (exFieldIterator.hasNext()) {
            String exField = (String) exFieldIterator.next();
            entryRow.set(exField, row.get(exField));
        }

    }

    /**
     * Reads maxnumberentries from the accounting-view app parameters of the cost org; the value
     * read is returned.
     */
    private int getEntryMaxSize(Long calorgId, int entryMaxSize) {
        // 单据体最大行数，取自应用参数
        AppParam appParam = new AppParam("/KIUHEXROK3D", calorgId);
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        entryMaxSize = ((Integer)SystemParamServiceHelper.loadAppParameterFromCache(appParam, "maxnumberentries")).intValue();
        return entryMaxSize;
    }

    /**
     * Fills exFields in place with configured extra fields that are balance dimensions and are
     * defined on an entry, not the header, of cal_costadjust_subentity.
     */
    private void getExField(Set<String> balanceFields, Set<String> exFields) {
        Set<String> exAllFields = CommonSettingHelper.getExFieldSet();
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");
        Iterator exFieldIterator = exAllFields.iterator();

        while(exFieldIterator.hasNext()) {
            String exField = (String)exFieldIterator.next();
            if (balanceFields.contains(exField)) {
                IDataEntityProperty costadjustField = costAdjustEntityType.findProperty(exField);
                if (costadjustField != null && costadjustField.getParent() instanceof EntryType) {
                    exFields.add(exField);
                }
            }
        }

    }

    /**
     * Adds calorg and baseunit to the dimension fields from the balance model; callers add further
     * names to the returned set.
     */
    private Set<String> getBalanceFields() {
        Set<String> balanceFields = CalBalanceModelHelper.getAllDimField();
        balanceFields.add("calorg");
        balanceFields.add("baseunit");
        return balanceFields;
    }

    /**
     * Adds one equality condition per dimension name, pairing columns of the same name on both
     * sides.
     */
    private JoinDataSet joinOnSelectDims(JoinDataSet joinDataSet, String[] joinDims) {
        String[] dims = joinDims;
        int dimCount = joinDims.length;

        for(int i = 0; i < dimCount; ++i) {
            String joinDim = dims[i];
            joinDataSet = joinDataSet.on(joinDim, joinDim);
        }

        return joinDataSet;
    }

    /**
     * Builds a select list for the named entity, e.g. field "material" on an entry named "entry"
     * with preFlag "x_" gives "entry.material as x_material". Header fields get no prefix path,
     * and names the entity lacks are skipped.
     */
    public static String getSelectFieldsStr(String billEntityNumber, Set<String> feilds, String preFlag) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billEntityNumber);
        StringBuilder sb = new StringBuilder();

        for (String field : feilds) {
            IDataEntityProperty property = entityType.findProperty(field);
            if (property != null) {
                IDataEntityType parentProp = property.getParent();
                boolean isEntryProp = parentProp instanceof EntryType;
                sb.append(',');
                if (isEntryProp) {
                    sb.append(parentProp.getName());
                    sb.append('.');
                }

                sb.append(field);
                sb.append(" as ");
                sb.append(preFlag);
                sb.append(field);
            }
        }

        // Drops the leading comma added before the first field.
        return sb.substring(1);
    }

    /**
     * Reads standard-cost balance rows for the account and org that begin before the period and
     * are still open at it, i.e. the balance carried into the period.
     */
    private DataSet getStdCalBalData(Long costaccountId, Set<Long> calrangeIds, Set<Long> storageorgunitIds, Long calorgId, Set<String> allDims, Set<Long> effectMatIds, int periodNumber) {
        QFilter calbalfilter = new QFilter("costaccount", "=", costaccountId);
        calbalfilter.and("period", "<", periodNumber);
        calbalfilter.and("endperiod", ">=", periodNumber);
        calbalfilter.and("accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
        calbalfilter.and("costaccount", "=", costaccountId);
        calbalfilter.and("calorg", "=", calorgId);
        if (calrangeIds != null && calrangeIds.size() > 0) {
            calbalfilter.and("calrange", "in", calrangeIds);
        }

        if (effectMatIds != null && effectMatIds.size() > 0) {
            calbalfilter.and("material", "in", effectMatIds);
        }

        if (storageorgunitIds != null && storageorgunitIds.size() > 0) {
            calbalfilter.and("storageorgunit", "in", storageorgunitIds);
        }

        // Dimension columns come from cal_bal metadata; quantity and standard cost are renamed to
        // the names shared with the other two sources, and unit cost starts at 0.
        String dySelectStr = getSelectFieldsStr("cal_bal", allDims, "");
        String selectStr = dySelectStr + ",id" + ",costelement as costelement,costsubelement as costsubelement,baseqty_bal as periodendqty,standardcost_bal as periodendstandardcost,0 as unitstandardcost";

        DataSet stdBalanceData;
        // Under the new balance model, rows come from BalanceUncompressHelper, which is passed the
        // dimension set here, then reshaped by the same select string.
        if (CalBalanceModelHelper.isNewBalance()) {
            Set<String> otherDims = CalBalanceModelHelper.getAllDimField();
            otherDims.add("id");
            otherDims.add("calorg");
            otherDims.add("caldimension");
            otherDims.add("baseunit");
            otherDims.add("costelement");
            otherDims.add("costsubelement");
            stdBalanceData = BalanceUncompressHelper.getBalancDataSetDetail(false, true, otherDims, Collections.singletonList(calbalfilter)).select(selectStr);
        } else {
            stdBalanceData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal", selectStr, calbalfilter.toArray(), (String) null);
        }

        return stdBalanceData;
    }

    /**
     * Reads this period's standard-cost movements by cost element from cost records with
     * billstatus C, excluding initial and split-created records.
     */
    private DataSet getStdCostRecordData(Long costaccountId, Set<Long> calrangeIds, Set<Long> storageorgunitIds, Long calorgId, Set<String> allDims, Date enddate, Date begindate, Set<Long> effectMatIds, Long periodid) {
        QFilter costRecordfilter = new QFilter("costaccount", "=", costaccountId);
        costRecordfilter.and("bookdate", ">=", begindate);
        costRecordfilter.and("bookdate", "<=", enddate);
        costRecordfilter.and("period", "=", periodid);
        costRecordfilter.and("calorg", "=", calorgId);
        costRecordfilter.and("isinitbill", "=", false);
        costRecordfilter.and("issplitcreate", "=", false);
        costRecordfilter.and("billstatus", "=", "C");
        costRecordfilter.and("entry.accounttype", "=", "D");
        if (calrangeIds != null && calrangeIds.size() > 0) {
            costRecordfilter.and("entry.calrange", "in", calrangeIds);
        }

        if (effectMatIds != null && effectMatIds.size() > 0) {
            costRecordfilter.and("entry.material", "in", effectMatIds);
        }

        if (storageorgunitIds != null && storageorgunitIds.size() > 0) {
            costRecordfilter.and("entry.storageorgunit", "in", storageorgunitIds);
        }

        String dySelectStr = getSelectFieldsStr("cal_costrecord_subentity", allDims, "");
        // For OUT bills, quantity and standard cost are negated, so issues reduce the balance when
        // the three sources are summed.
        dySelectStr = dySelectStr + ",entry.subentrycostelement.id as id" + ",entry.queuetype queuetype,entry.subentrycostelement.costelement costelement,entry.subentrycostelement.costsubelement costsubelement,case when calbilltype = 'OUT' then -1*entry.subentrycostelement.sub_baseqty else entry.subentrycostelement.sub_baseqty end as periodendqty,case when calbilltype = 'OUT' then -1*entry.subentrycostelement.sub_standardcost else entry.subentrycostelement.sub_standardcost end as periodendstandardcost,0 as unitstandardcost,entry.noupdatecalfields noupdatecalfields";
        DataSet stdCostRecordData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", dySelectStr, costRecordfilter.toArray(), (String)null);
        // Each material's rows go through DealNoUpdateCalFieldsFunction together with their
        // noupdatecalfields value.
        stdCostRecordData = stdCostRecordData.groupBy(new String[]{"material"}).reduceGroup(new DealNoUpdateCalFieldsFunction(stdCostRecordData.getRowMeta()));
        return stdCostRecordData;
    }



    /**
     * Reads this period's difference bills of createtype C1 that have billstatus C, have
     * isupdatecost set and use queue type 0, one row per cost element.
     */
    private DataSet getStdCostDiffBillData(Long costaccountId, Set<Long> calrangeIds, Set<Long> storageorgunitIds, Long calorgId, Set<String> allDims, Date enddate, Date begindate, Set<Long> effectMatIds, Long periodid) {
        QFilter costdiffFilter = new QFilter("costaccount", "=", costaccountId);
        costdiffFilter.and("bookdate", ">=", begindate);
        costdiffFilter.and("bookdate", "<=", enddate);
        costdiffFilter.and("period", "=", periodid);
        costdiffFilter.and("calorg", "=", calorgId);
        costdiffFilter.and("billstatus", "=", "C");
        costdiffFilter.and("isupdatecost", "=", true);
        costdiffFilter.and("createtype", "=", "C1");
        costdiffFilter.and("entryentity.accounttype", "=", "D");
        if (calrangeIds != null && calrangeIds.size() > 0) {
            costdiffFilter.and("entryentity.calrange", "in", calrangeIds);
        }

        if (effectMatIds != null && effectMatIds.size() > 0) {
            costdiffFilter.and("entryentity.material", "in", effectMatIds);
        }

        if (storageorgunitIds != null && storageorgunitIds.size() > 0) {
            costdiffFilter.and("entryentity.storageorgunit", "in", storageorgunitIds);
        }

        costdiffFilter.and("entryentity.queuetype", "=", "0");
        String dySelectFields = getSelectFieldsStr("cal_stdcostdiffbill", allDims, "");
        // The adjusted amount is multiplied by the entry's signnum before it leaves the query.
        String jsonSelectFields = dySelectFields + ",entryentity.subentryentity.id as id,entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement,entryentity.subentryentity.sub_adjustamt*entryentity.signnum as sub_adjustamt,entryentity.noupdatecalfields as noupdatecalfields";
        DataSet stdCostdiffbillData = JsonEntryServiceHelper.queryJsonSubEntryDataSet(this.getClass().getName(), "cal_stdcostdiffbill", jsonSelectFields, "entryentity.subentryentity", costdiffFilter.toArray(), (String)null);


        // Column names are compared case-insensitively and lowercased, so the later select by the
        // balance set's field names can find them.
        String[] fieldNames = stdCostdiffbillData.getRowMeta().getFieldNames();
        StringJoiner joiner = new StringJoiner(",");
        String[] queriedFields = fieldNames;
        int fieldCount = fieldNames.length;

        for(int i = 0; i < fieldCount; ++i) {
            String fieldName = queriedFields[i];
            if (!fieldName.equalsIgnoreCase("NOUPDATECALFIELDS") && !fieldName.equalsIgnoreCase("SUB_ADJUSTAMT")) {
                joiner.add(fieldName.toLowerCase());
            }
        }

        // The signed adjusted amount is negated to become this source's standard cost
        // contribution.
        String selectSql = joiner + ",noupdatecalfields,-1*sub_adjustamt as periodendstandardcost";


        stdCostdiffbillData = stdCostdiffbillData.select(selectSql);
        // A difference bill moves cost only, so quantity and unit cost are fixed at zero.
        stdCostdiffbillData = stdCostdiffbillData.addField("0.00", "periodendqty").addField("0.00", "unitstandardcost");


        // Rows go through the same per-material DealNoUpdateCalFieldsFunction step as cost
        // records, with their noupdatecalfields value.
        stdCostdiffbillData = stdCostdiffbillData.groupBy(new String[]{"material"}).reduceGroup(new DealNoUpdateCalFieldsFunction(stdCostdiffbillData.getRowMeta()));
        return stdCostdiffbillData;
    }
}
