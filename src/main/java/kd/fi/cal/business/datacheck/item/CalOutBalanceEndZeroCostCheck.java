/*
 * Checks cost-accounting balance rows that are current for a period and reports each group whose
 * period-end unit cost works out to zero while its quantity or cost is nonzero. Rows are read
 * either for several check parameters at once, with one query per parameter, or for one parameter
 * through the inherited range filter. In the multi-dimension table (isNewBalance, cal_bal) rows
 * are first collapsed across cost elements. groupByRangeAndDimension then groups calrange values
 * whose "entry" collection is empty by the cost account's divide-basis fields, and other calrange
 * values by calrange, in both cases adding the dimension's own fields. dealExceptionObject turns
 * each zero-price group into an ExceptionObj carrying a localized message.
 */
package kd.fi.cal.business.datacheck.item;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.funtion.DealCaldimensionCheckFuncion;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 核算余额表-期末结存单价核查
 */
public class CalOutBalanceEndZeroCostCheck extends BalanceDataCheck {
    private static final Log Logger = LogFactory.getLog(CalOutBalanceEndZeroCostCheck.class);
    /**
     * Read once when the checker is built; when a collapsed cal_bal group has several rows, this
     * decides whether their quantities are combined by max (off) or by sum (on).
     */
    private boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);

    /**
     * Queries and merges the balances for every parameter; a null from groupByRangeAndDimension,
     * which happens when no row has a nonzero calrange, is returned as null rather than as an
     * empty list.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> param) {
        // 根据dataCheckParam查询核算余额表计算比对核查所需的数据集，返回按核算范围分组后的余额表数据
        DataSet balanceDataSet = createBalanceDataSet(param, getDataEntityType());
        if (balanceDataSet == null) {
            return null;
        }
        return dealExceptionObject(balanceDataSet);
    }

    /**
     * Single-parameter variant with the same null handling as the list overload.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        // 根据dataCheckParam查询核算范围下的余额表，返回按核算范围分组后的余额表数据
        DataSet balanceDataSet = createBalanceDataSet(param, getDataEntityType());
        if (balanceDataSet == null) {
            return null;
        }
        return dealExceptionObject(balanceDataSet);
    }

    /**
     * 合并成本账簿下的余额表数据
     * @param paramList
     * @param entityName
     * @return
     */
    private DataSet createBalanceDataSet(List<DataCheckParam> paramList, String entityName){
        // Holds one OrmInput per parameter; all of them are read together by Algo below.
        List<OrmInput> rangesIO = new ArrayList<>(paramList.size());
        // 选了多个成本账簿，应取成本账簿下的期间去查询
        Set<Long> periodId = new HashSet<>(16);
        // Distinct period ids are gathered so that bd_period is queried only once for all
        // parameters.
        for(DataCheckParam param : paramList){
            periodId.add(param.getPeriodId());
        }
        // 查询id+期间的年+月
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber", new QFilter("id","in", periodId).toArray(), null);
        Map<Long,Integer> periodNumberMap = new HashMap<>(16);
        for(DynamicObject info : coll){
            // 计算201601这样的期间值，便于后面比较
            int periodNumber = info.getInt("periodyear") * 100 + info.getInt("periodnumber");
            periodNumberMap.put(info.getLong("id"), periodNumber);
        }
        // Each parameter keeps its own period, cost accounts, range and materials, so each gets
        // its own query.
        for(DataCheckParam param : paramList){
            int periodNumber = periodNumberMap.get(param.getPeriodId());
            // A balance row counts as current when period <= N < endperiod; for example, a row
            // with period 201601 and endperiod 201604 matches N = 201603 but not N = 201604.
            QFilter filter = new QFilter("period", "<=", periodNumber);
            filter.and("endperiod", ">", periodNumber);
            filter.and("costaccount.id","in", param.getCostAccount());
            if(param.getCalRangeId() != null) {
                filter.and("calrange","=", param.getCalRangeId());
            }
            OrmInput rangeIO;
            // The material restriction is added only when the parameter does not cover all
            // materials.
            if(param.isAllMaterial()){
                rangeIO = new OrmInput(getClass().getName(), entityName, getBalanceField(), filter.toArray());
            } else {
                QFilter mFilter = filter.copy();
                mFilter.and("material", "in", param.getMaterial());
                rangeIO = new OrmInput(getClass().getName(), entityName, getBalanceField(), mFilter.toArray());
            }
            rangesIO.add(rangeIO);
        }
        Algo algo = Algo.create(getClass().getName());
        // One data set is built from all the per-parameter queries, so rows from different cost
        // accounts and ranges are processed together from here on.
        DataSet unionDataSet = algo.createDataSet(rangesIO.toArray(new OrmInput[rangesIO.size()]));
        // In cal_bal, one balance can span several cost-element rows. Grouping by every selected
        // field except quantity, cost and the cost element or subelement fields folds those rows
        // into one. For example, two rows with qty 10 and costs 30 and 20 give qty 10 and cost 50
        // when compression is off, and qty 20 and cost 50 when it is on.
        if(isNewBalance){
            String[] dimfieldstr  = unionDataSet.getRowMeta().getFieldNames();
            StringBuilder dimfieldSb = new StringBuilder();
            if(dimfieldstr != null && dimfieldstr.length > 0){
                for(String dimfield : dimfieldstr){
                    if(StringUtils.isNotEmpty(dimfield) && !"periodendqty".equals(dimfield) && !"periodendactualcost".equals(dimfield)
                            && !"costsubelement".equals(dimfield) && !"costsubelementnumber".equals(dimfield)
                            && !"costelement".equals(dimfield) && !"costelementnumber".equals(dimfield)){
                        dimfieldSb.append(dimfield).append(",");
                    }
                }
            }
            // Drops the trailing comma left by the loop before the field names are split.
            String dimSelects = dimfieldSb.substring(0, dimfieldSb.length()-1);
            String[] groupSelect = dimSelects.split(",");
            if(!balCompress) {
                unionDataSet = unionDataSet.groupBy(groupSelect)
                        .max("periodendqty").sum("periodendactualcost").finish();
            } else {
                unionDataSet = unionDataSet.groupBy(groupSelect)
                        .sum("periodendqty").sum("periodendactualcost").finish();
            }
        }
        // Hands over to the grouping step shared by both overloads.
        return groupByRangeAndDimension(unionDataSet);
    }

    /**
     * 查询核算范围下的余额表，并以核算范围和核算维度进行分组
     * @param param 核查参数
     * @param entityName BOS实体标识，cal_balance/cal_bal
     * @return
     */
    private DataSet createBalanceDataSet(DataCheckParam param, String entityName){
        //0 构建单据查询条件
        List<QFilter> fList = analyseBizRangeFilter(param);
        // The filters come from the inherited analyseBizRangeFilter and the fields from
        // getBalanceField, so the columns match those of the list overload.
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),entityName, getBalanceField(),
                fList.toArray(new QFilter[0]), null);
        // Same cost-element collapse as in the list overload, keeping both paths' output identical
        // in shape.
        if(isNewBalance){
            String[] dimfieldstr  = dataSet.getRowMeta().getFieldNames();
            StringBuilder dimfieldSb = new StringBuilder();
            if(dimfieldstr != null && dimfieldstr.length > 0){
                for(String dimfield : dimfieldstr){
                    if(StringUtils.isNotEmpty(dimfield) && !"periodendqty".equals(dimfield) && !"periodendactualcost".equals(dimfield)
                            && !"costsubelement".equals(dimfield) && !"costsubelementnumber".equals(dimfield)
                            && !"costelement".equals(dimfield) && !"costelementnumber".equals(dimfield)){
                        dimfieldSb.append(dimfield).append(",");
                    }
                }
            }
            String dimSelects = dimfieldSb.substring(0, dimfieldSb.length()-1);
            String[] groupSelect = dimSelects.split(",");
            if(!balCompress) {
                dataSet = dataSet.groupBy(groupSelect)
                        .max("periodendqty").sum("periodendactualcost").finish();
            } else {
                dataSet = dataSet.groupBy(groupSelect)
                        .sum("periodendqty").sum("periodendactualcost").finish();
            }
        }
        return groupByRangeAndDimension(dataSet);
    }

    /**
     * 核算维度：按核算范围和核算维度进行分组
     * @param dataSet 根据核查参数从核算余额表查询出来的原始数据集
     * @return
     */
    private DataSet groupByRangeAndDimension(DataSet dataSet) {
        // 按核算范围分组
        Set<Long> calRangeSet = new HashSet<>(16);
        DataSet finalDataSet = null;
        Set<Long> auxptyIds = new HashSet<>(16);
        // Iterates over a copy, so that dataSet itself can still be split further down.
        for(Row row : dataSet.copy()){
            long calRangeId = row.getLong("calRange");
            // Rows whose calrange or assist is zero add no id.
            if (calRangeId != 0L) {
                calRangeSet.add(calRangeId);
            }
            Long auxptyId = row.getLong("assist");
            if (auxptyId != 0L) {
                auxptyIds.add(auxptyId);
            }
        }
        // With no nonzero calrange at all there is nothing to group, and null is returned.
        if(calRangeSet.isEmpty()){
            return finalDataSet;
        }
        // Resolves readable names for the collected auxiliary property ids before any grouping, so
        // both handlers share one lookup.
        Map<Long,String> auxValueNameMap = getAuxValueNameMap(auxptyIds);
        DynamicObject[] calRanges = BusinessDataServiceHelper.load("cal_bd_calrange", "id,entry.id", new QFilter("id","in",calRangeSet).toArray());
        // The set is reused: after loading, it holds only the calrange ids whose "entry"
        // collection is empty.
        calRangeSet.clear();

        for(DynamicObject calRange : calRanges){
            if(calRange.getDynamicObjectCollection("entry").isEmpty()){
                calRangeSet.add(calRange.getLong("id"));
            }
        }
        if(!calRangeSet.isEmpty()){
            // The two filters partition the rows. Index 0 holds rows of entry-less ranges, grouped
            // by divide basis; index 1 holds the rest, grouped by range.
            DataSet[] dataSetArray = dataSet.splitByFilter(
                    new String[]{new QFilter("calrange","in",calRangeSet).toString(),new QFilter("calrange","not in",calRangeSet).toString()},false);
            DataSet divideDataSet = dataSetArray[0];
            DataSet calRangeDataSet = dataSetArray[1];
            divideDataSet = handleDivideDataSet(divideDataSet,auxValueNameMap);
            calRangeDataSet = handleCalRangeDataSet(calRangeDataSet,auxValueNameMap);
            // Either part can come back null when it has no rows, so only the non-null results are
            // unioned; if both are null, the result is null.
            if(divideDataSet!=null && calRangeDataSet!=null){
                finalDataSet = calRangeDataSet.union(divideDataSet);
            }else if(divideDataSet!=null){
                finalDataSet = divideDataSet;
            }else{
                finalDataSet = calRangeDataSet;
            }
        }else{
            // No entry-less range was found, so every row is grouped by range.
            finalDataSet = handleCalRangeDataSet(dataSet,auxValueNameMap);
        }
        return finalDataSet;
    }

    /**
     * Splits rows by each distinct (dividebasis, caldimension) pair and groups each subset by the
     * fields those two records name. The i and j counters line up because splitByFilter returns
     * subsets in the same order as the filters.
     */
    private DataSet handleDivideDataSet(DataSet dataSet,Map<Long,String> auxValueNameMap){
        // Gives one row per distinct pair of divide basis and calculation dimension, with their
        // comma-separated field lists.
        DataSet divideDataSet = dataSet.copy().groupBy(new String[]{"dividebasis","dividebasisstr","caldimension","caldimensionstr"}).finish().select(new String[]{"dividebasis","dividebasisstr","caldimension","caldimensionstr"});
        Map<Integer, Long> dimensionIdMap = new HashMap<>(16);
        Map<Integer, String> dimensionStrMap = new HashMap<>(16);
        Map<Integer, String> divideStrMap = new HashMap<>(16);
        List<String> filterList = new ArrayList<>(16);
        int i = 0;
        for(Row row : divideDataSet){
            long caldimensionid = row.getLong("caldimension");
            long dividebasisid = row.getLong("dividebasis");
            // For dividebasis 5 and caldimension 7, this builds "dividebasis = 5 and caldimension
            // = 7".
            filterList.add(QFilter.of("dividebasis = " + dividebasisid+" and caldimension = "+caldimensionid).toString());
            dimensionIdMap.put(i,caldimensionid);
            dimensionStrMap.put(i,row.getString("caldimensionstr"));
            divideStrMap.put(i,row.getString("dividebasisstr"));
            i++;
        }
        if(filterList.isEmpty()){
            return null;
        }
        DataSet[] dataSetArray = dataSet.splitByFilter(filterList.toArray(new String[0]),false);
        // Localized "empty" text handed to DealCaldimensionCheckFuncion along with the auxiliary
        // name map.
        String nullstr = ResManager.loadKDString("为空","CalOutBalanceEndNegCostCheck_02","fi-cal-business",new Object[0]);
        int j = 0;
        DataSet unionDataSet = null;
        for(DataSet elementDataSet : dataSetArray){
            Long caldimensionid = dimensionIdMap.get(j);
            String caldimensionStr = dimensionStrMap.get(j);
            String dividebasisStr = divideStrMap.get(j);
            StringBuilder groupFields = new StringBuilder();
            // The base list ends in a comma, so divide-basis fields are appended directly. If
            // there are none, String.split drops the trailing empty token.
            groupFields.append("costaccount,costaccountnumber,calrangenumber,material,materialnumber,caldimensionstr,");
            if(StringUtils.isNotEmpty(dividebasisStr)) {
                groupFields.append(CommonUtils.trimComma(dividebasisStr));
            }
            // Dimension fields are added only when the dimension id is nonzero and it lists
            // fields.
            if(caldimensionid != 0 && StringUtils.isNotEmpty(caldimensionStr)) {
                groupFields.append(',');
                groupFields.append(CommonUtils.trimComma(caldimensionStr));
            }
            // Each row passes through DealCaldimensionCheckFuncion with this subset's row meta
            // before grouping, so grouping sees the rows it returns.
            elementDataSet = elementDataSet.map(new DealCaldimensionCheckFuncion(elementDataSet.getRowMeta(),nullstr,auxValueNameMap));
            // Quantity and cost are summed within each group of the chosen fields.
            elementDataSet = elementDataSet.groupBy(groupFields.toString().split(",")).
                    sum("periodendqty").sum("periodendactualcost").finish();
            // Both handlers select these eight columns in the same order, which lets their results
            // be unioned in groupByRangeAndDimension.
            elementDataSet = elementDataSet.select("caldimensionstr,calrangenumber,costaccount,costaccountnumber,material,materialnumber,periodendqty,periodendactualcost");
            if(unionDataSet==null){
                unionDataSet = elementDataSet;
            }else{
                unionDataSet = unionDataSet.union(elementDataSet);
            }
            j++;
        }
        return unionDataSet;
    }

    /**
     * Works like handleDivideDataSet, but splits only by calculation dimension and keeps calrange
     * among the grouping fields, so each range is totalled on its own.
     */
    private DataSet handleCalRangeDataSet(DataSet dataSet,Map<Long,String> auxValueNameMap){
        DataSet dimensionDataSet = dataSet.copy().groupBy(new String[]{"caldimension","caldimensionstr"}).finish().select(new String[]{"caldimension","caldimensionstr"});
        Map<Integer, Long> dimensionIdMap = new HashMap<>(16);
        Map<Integer, String> dimensionStrMap = new HashMap<>(16);
        List<String> filterList = new ArrayList<>(16);
        int i = 0;
        for(Row row : dimensionDataSet){
            long caldimensionid = row.getLong("caldimension");
            // For caldimension 7 this gives "caldimension = 7"; rows with caldimension 0 form
            // their own subset.
            filterList.add(QFilter.of("caldimension = "+caldimensionid).toString());
            dimensionIdMap.put(i,caldimensionid);
            dimensionStrMap.put(i,row.getString("caldimensionstr"));
            i++;
        }
        if(filterList.isEmpty()){
            return null;
        }
        DataSet[] dataSetArray = dataSet.splitByFilter(filterList.toArray(new String[0]),false);
        int j = 0;
        DataSet unionDataSet = null;
        String nullstr = ResManager.loadKDString("为空","CalOutBalanceEndNegCostCheck_02","fi-cal-business",new Object[0]);
        for(DataSet elementDataSet : dataSetArray){
            Long caldimensionid = dimensionIdMap.get(j);
            String caldimensionStr = dimensionStrMap.get(j);

            StringBuilder groupFields = new StringBuilder();
            // Unlike the divide-basis list, this one has no trailing comma, so a comma is inserted
            // before the dimension fields.
            groupFields.append("costaccount,costaccountnumber,calrange,calrangenumber,material,materialnumber,caldimensionstr");
            if(caldimensionid != 0 && StringUtils.isNotEmpty(caldimensionStr)) {
                groupFields.append(',');
                groupFields.append(CommonUtils.trimComma(caldimensionStr));
            }
            elementDataSet = elementDataSet.map(new DealCaldimensionCheckFuncion(elementDataSet.getRowMeta(),nullstr,auxValueNameMap));
            elementDataSet = elementDataSet.groupBy(groupFields.toString().split(",")).
                    sum("periodendqty").sum("periodendactualcost").finish();
            elementDataSet = elementDataSet.select("caldimensionstr,calrangenumber,costaccount,costaccountnumber,material,materialnumber,periodendqty,periodendactualcost");
            if(unionDataSet==null){
                unionDataSet = elementDataSet;
            }else{
                unionDataSet = unionDataSet.union(elementDataSet);
            }
            j++;
        }
        return unionDataSet;
    }

    /**
     * 重写父类方法，按成本账簿逐个构建当前期间的过滤条件
     *
     * @param param
     * @return
     */
    @Override
    protected QFilter analyseCostAccountFilter(DataCheckParam param) {
        // 这个类主要是处理cal_balance,cal_bal这类实体的成本账簿过滤
        if (!"cal_balance".equals(entityType.getName()) && !"cal_bal".equals(entityType.getName())) {
            // Only the two balance entities get the per-account period window; any other entity
            // uses the parent's filter.
            return super.analyseCostAccountFilter(param);
        }
        IDataEntityProperty accountProperty = entityType.findProperty("costaccount");
        Set<Long> costaccount = param.getCostAccount();
        if (accountProperty == null) {
            return null;
        }
        // An empty or null selection widens the check to every cost account returned by
        // getAllValidCostAccount.
        if (costaccount == null || costaccount.isEmpty()) {
            costaccount = getAllValidCostAccount();
        }
        List<QFilter> fList = new ArrayList<>(costaccount.size());
        String costAccountName = analyseFieldName(accountProperty);
        for (Long costAccountId : costaccount) {
            QFilter filter = new QFilter(costAccountName, "=", costAccountId);
            // Accounts without a current period add no filter.
            DynamicObject period = getCurrentPeriod(costAccountId);
            if (period == null) {
                continue;
            }
            // Each account gets its own period window, and the windows are ORed below. For
            // example, account A at 201603 and B at 201605 give (A, period <= 201603 < endperiod)
            // or (B, period <= 201605 < endperiod).
            filter = filter.and("period", "<=", period.getInt("periodyear") * 100 + period.getInt("periodnumber"));
            filter = filter.and("endperiod", ">", period.getInt("periodyear") * 100 + period.getInt("periodnumber"));
            fList.add(filter);
        }
        if (fList.isEmpty()) {
            // When no account has a current period, the method returns a filter on id = 0 instead
            // of null.
            return new QFilter("id", "=", 0);
        }
        QFilter firstFilter = fList.get(0);
        for (int i = 1; i < fList.size(); i++) {
            firstFilter = firstFilter.or(fList.get(i));
        }
        return firstFilter;
    }

    protected List<ExceptionObj> dealExceptionObject(DataSet dataSet) {
        List<ExceptionObj> exceptiodObjList = new ArrayList<>(16);
        // 排除期末结存数量和实际成本都为0的记录，再找出期末结存单价为0的记录列为异常
        dataSet = dataSet.filter("periodendqty <> 0 or periodendactualcost <> 0");
        // 增加期末结存单价字段
        dataSet = dataSet.select("calrangenumber,costaccount,costaccountnumber,material,materialnumber,case when periodendqty != 0 then periodendactualcost/periodendqty else 0 end as periodendprice");
        // The else branch sets the price to 0 when quantity is 0, so these rows remain. For
        // example, qty 0 with cost 12.5 is reported, qty 4 with cost 0 is reported, and qty 4 with
        // cost 8 (price 2) is dropped.
        dataSet = dataSet.filter("periodendprice = 0");
        for (Row row : dataSet) {
            String costaccountnumber = row.getString("costaccountnumber");
            String materialnumber = row.getString("materialnumber");
            String calrangenumber = row.getString("calrangenumber");
            BigDecimal periodEndPrice = row.getBigDecimal("periodendprice");
            // A zero at any scale, such as 0.0000, is swapped for BigDecimal.ZERO so the message
            // prints "0".
            if (periodEndPrice.compareTo(BigDecimal.ZERO) == 0) {
                periodEndPrice = BigDecimal.ZERO;
            }
            String errmsg = String.format(ResManager.loadKDString("成本账簿“%1$s”核算范围“%2$s”下存在期末结存单位实际成本“%3$s”等于0的物料“%4$s”。", "CalOutBalanceEndQtyCheck_2", "fi-cal-business", new Object[0]),
                    costaccountnumber, calrangenumber, periodEndPrice, materialnumber);
            // Every exception is filed with id 0 under cal_balance, even when rows came from
            // cal_bal; the details are in the description only.
            ExceptionObj exceptionObj = new ExceptionObj(0L, "cal_balance");
            exceptionObj.setDescription(errmsg);
            exceptiodObjList.add(exceptionObj);
        }
        return exceptiodObjList;
    }

    /**
     * Builds the select list from the dimension fields followed by the fixed range, divide-basis
     * and amount fields.
     */
    private String getBalanceField() {
        String selectFields = "";
        String moreFields = "calorg,caldimension," +
                "caldimension.caldimension as caldimensionstr," +
                "calrange," +
                "calrange.number as calrangenumber," +
                "costaccount.dividebasis as dividebasis," +
                "costaccount.dividebasis.dividebasis as dividebasisstr," +
                "periodendqty,periodendactualcost";
        if (isNewBalance) {
            // cal_bal stores quantity and cost as baseqty_bal and actualcost_bal; aliasing them
            // keeps the column names that the rest of the class expects.
            moreFields = moreFields.replaceAll("periodendqty", "baseqty_bal as periodendqty");
            moreFields = moreFields.replaceAll("periodendactualcost", "actualcost_bal as periodendactualcost");
            String dimfieldstr = CalBalanceModelHelper.getDimFields(true);
            Set<String> dimfieldSet = new HashSet<>(16);
            if (StringUtils.isNotEmpty(dimfieldstr)) {
                String[] dimfields = dimfieldstr.split(",");
                for (String dimfield : dimfields) {
                    if (StringUtils.isNotEmpty(dimfield)) {
                        dimfieldSet.add(dimfield);
                    }
                }
            }
            // A non-empty dimension list ends with a comma, so joining it to moreFields yields a
            // well-formed list.
            String dimSelects = getDetailDimFieldsAndBaseName("cal_bal",dimfieldSet);
            selectFields = dimSelects + moreFields;
        } else {
            String dimSelects = getDetailDimFieldsAndBaseName("cal_balance",CalBalanceModelHelper.getBalanceDimField());
            selectFields = dimSelects + moreFields;
        }
        return selectFields;
    }

    /**
     * 根据是否多维度分别取不同的余额表类型
     * @return
     */
    @Override
    protected String getDataEntityType() {
        if (isNewBalance) {
            return "cal_bal";
        }
        return "cal_balance";
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        // The data-set variant of the check does nothing here and returns null.
        return null;
    }

    /**
     * 拼接主实体上维度字段的查询字段，基础资料字段（弹性域除外）额外查询其编码
     */
    public String getDetailDimFieldsAndBaseName(String entityType, Set<String> dimFieldSet) {

        // Each header-level dimension field is selected under its own name. A base-data field that
        // is not a flex field also gets its number. For example, "material" becomes "material as
        // material,material.number as materialnumber,".
        StringBuilder fieldsStr = new StringBuilder();
        MainEntityType detailEntityType = MetadataServiceHelper.getDataEntityType(entityType);
        for (String fieldKey : dimFieldSet) {
            if (detailEntityType.findProperty(fieldKey).getParent() instanceof MainEntityType) {
                fieldsStr.append(fieldKey).append(" as ").append(fieldKey).append(',');
                if(detailEntityType.findProperty(fieldKey) instanceof  BasedataProp && !(detailEntityType.findProperty(fieldKey) instanceof FlexProp)){
                    fieldsStr.append(fieldKey).append(".number as ").append(fieldKey).append("number").append(',');
                }
            }
        }
        return fieldsStr.toString();
    }

    /**
     * Maps each auxiliary property id to text such as "TypeName;ValueName", joining all its pairs
     * with ';'. Built from bd_flexauxprop JSON, bd_auxproperty names and the value-source entities
     * those records name.
     */
    public static Map<Long,String> getAuxValueNameMap(Set<Long> auxptyIds){
        Map<Long,String> auxValueNameMap = new HashMap<>(16);
        DynamicObjectCollection auxPropObj = QueryServiceHelper.query("bd_flexauxprop", "id,value",
                new QFilter[]{new QFilter("id","in",auxptyIds)});

        Set<String> auxptyTypes = new HashSet<>(16);
        Set<Long> auxptyValue = new HashSet<>(16);
        Map<Long,String> auxptyMap = new HashMap<>(16);
        for (DynamicObject aux : auxPropObj) {
            if(StringUtils.isEmpty(aux.getString("value"))){
                continue;
            }
            // The stored value is a JSON object whose keys are flex field keys and whose values
            // are value ids.
            JSONObject value= (JSONObject)JSON.parse(aux.getString("value"));
            for (Map.Entry<String, Object> val : value.entrySet()) {
                auxptyTypes.add(val.getKey());
                try {
                    // A value that does not parse as a long is logged and left out of the id set.
                    auxptyValue.add(Long.parseLong(val.getValue().toString()));
                } catch (Exception e) {
                    WriteLogHelper.writeErrorLog(Logger, "CalOutBalanceEndZeroCostCheck-getAuxValueNameMap", e);
                }
                auxptyMap.put(aux.getLong("id"),aux.getString("value"));
            }
        }

        // Looks up each flex field's display name and the entity holding its values.
        DynamicObjectCollection auxProptys = QueryServiceHelper.query("bd_auxproperty", "flexfield,name,valuesource",
                new QFilter[]{new QFilter("flexfield","in",auxptyTypes)});
        Map<String,String> typeNameMap = new HashMap<>(16);
        Set<String> valuesourceSet = new HashSet<>(16);
        for (DynamicObject aux : auxProptys) {
            typeNameMap.put(aux.getString("flexfield"),aux.getString("name"));
            String valuesource = aux.getString("valuesource");
            if(StringUtils.isBlank(valuesource)){
                continue;
            }
            valuesourceSet.add(valuesource);
        }

        Map<Long,String> auxpValueMap = new HashMap<>(16);
        // Every value-source entity is queried with the full id set, and all names found are kept
        // in one id-to-name map.
        for(String valuesource : valuesourceSet){
            DynamicObjectCollection auxProptyValues = QueryServiceHelper.query(valuesource, "id,name",
                    new QFilter[]{new QFilter("id","in",auxptyValue)});
            for(DynamicObject aux : auxProptyValues) {
                auxpValueMap.put(aux.getLong("id"),aux.getString("name"));
            }
        }
        for(Long auxpropId : auxptyIds) {
            String auxValueStr = auxptyMap.get(auxpropId);
            // Ids with no stored JSON parse to null and are skipped.
            JSONObject value = (JSONObject) JSON.parse(auxValueStr);
            if (value == null) {
                continue;
            }
            StringBuilder auxStr = new StringBuilder();
            for (Map.Entry<String, Object> val : value.entrySet()) {
                try {
                    // For {"f1":"101"}, with type name "Color" for f1 and value name "Red" for
                    // 101, this appends "Color;Red;".
                    auxStr.append(typeNameMap.get(val.getKey())).append(';').append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                } catch (Exception e) {
                    // When the value id does not parse, the raw value is written in place of both
                    // names.
                    auxStr.append(val.getValue());
                    auxStr.append(";");
                    WriteLogHelper.writeErrorLog(Logger, "CalOutBalanceEndZeroCostCheck-getAuxValueNameMap", e);
                }
            }
            String auxStrss = null;
            // Strips the final ';'; an id with no pairs is stored with a null name.
            if(auxStr.length()>0){
                auxStrss = auxStr.substring(0, auxStr.length() - 1);
            }
            auxValueNameMap.put(auxpropId,auxStrss);
        }
        return auxValueNameMap;
    }
}
