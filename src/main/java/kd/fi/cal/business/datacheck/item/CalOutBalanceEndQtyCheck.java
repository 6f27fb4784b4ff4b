/*
 * Finds materials whose period-end balance quantity is below zero and reports each one as an
 * exception. Each collectExceptionObj entry point first builds a DataSet of balance rows for the
 * requested periods and cost accounts. In the new balance model (isNewBalance), rows are collapsed
 * per dimension, by max or by sum depending on the compression setting. groupByRangeAndDimension
 * then totals quantities per cost account, range and material. Ranges with no entry rows are
 * totalled by divide-basis fields and all other ranges by calculation-range dimension.
 * dealExceptionObject keeps only totals below zero and turns each into an ExceptionObj.
 */
package kd.fi.cal.business.datacheck.item;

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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Description: 余额表期末结存数量检查器<br>
 * 按核算范围或分摊基础汇总期末结存数量，找出小于0的物料。
 *
 */
public class CalOutBalanceEndQtyCheck extends BalanceDataCheck {
    /**
     * Read once when the checker is created; when true, the new-model collapse sums periodendqty
     * per dimension group instead of taking its maximum.
     */
    private boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);

    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> param) {
        // A null DataSet means no row carried a nonzero calculation range, and the caller then
        // gets null rather than an empty list.
        DataSet balanceDataSet = this.createBalanceDataSet(param, this.getDataEntityType());
        if (balanceDataSet == null) {
            return null;
        } else {
            return this.dealExceptionObject(balanceDataSet);
        }
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        DataSet balanceDataSet = this.createBalanceDataSet(param, this.getDataEntityType());
        if (balanceDataSet == null) {
            return null;
        } else {
            return this.dealExceptionObject(balanceDataSet);
        }
    }

    /**
     * 多期间一起查
     *
     * @param paramList
     * @param entityName
     * @return
     */
    private DataSet createBalanceDataSet(List<DataCheckParam> paramList, String entityName) {
        // Builds one ORM input per parameter and unions them, so several periods are checked in a
        // single DataSet.
        List<OrmInput> rangesIO = new ArrayList<>(paramList.size());
        Set<Long> periodid = new HashSet<>(16);
        for (DataCheckParam param : paramList) {
            periodid.add(param.getPeriodId());
        }
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period",
            "id,periodyear,periodnumber", new QFilter("id", "in", periodid).toArray(), null);
        Map<Long, Integer> periodNumberMap = new HashMap<>(16);
        for (DynamicObject info : coll) {
            // Encodes year and period as one sortable integer, with the period number in the last
            // two digits, matching the scale of the balance table's period and endperiod columns.
            int periodNumber = info.getInt("periodyear") * 100 + info.getInt("periodnumber");
            periodNumberMap.put(info.getLong("id"), periodNumber);
        }
        for (DataCheckParam param : paramList) {
            int periodNumber = periodNumberMap.get(param.getPeriodId());
            // A balance row covers period p when period <= p < endperiod, so exactly the rows in
            // force during that period are selected.
            QFilter filter = new QFilter("period", "<=", periodNumber);
            filter.and("endperiod", ">", periodNumber);
            filter.and("costaccount.id", "in", param.getCostAccount());
            if (param.getCalRangeId() != null) {
                filter.and("calrange", "=", param.getCalRangeId());
            }
            OrmInput rangeIO;
            // When only some materials are checked, the filter is copied before the material
            // condition is added, so the base filter is left unchanged.
            if (param.isAllMaterial()) {
                rangeIO = new OrmInput(this.getClass().getName(), entityName, this.getBalanceField(), filter.toArray());
            } else {
                QFilter mFilter = filter.copy();
                mFilter.and("material", "in", param.getMaterial());
                rangeIO = new OrmInput(this.getClass().getName(), entityName, this.getBalanceField(), mFilter.toArray());
            }
            rangesIO.add(rangeIO);
        }
        Algo algo = Algo.create(this.getClass().getName());
        DataSet unionDataSet = algo.createDataSet(rangesIO.toArray(new OrmInput[rangesIO.size()]));
        // The new balance model can hold several rows per dimension combination; they are grouped
        // on the dimension fields plus every extra column that later steps read, so no column
        // needed downstream is lost.
        if(isNewBalance) {
            String[] groupSelect = (CalBalanceModelHelper.getDimFields(false)
                + ",calorg,caldimension,caldimensionstr,calrange,calrangenumber,costaccountnumber,dividebasis,dividebasisstr,materialnumber").split(",");
            if (!this.balCompress) {
                unionDataSet = unionDataSet.groupBy(groupSelect).max("periodendqty").finish();
            } else {
                unionDataSet = unionDataSet.groupBy(groupSelect).sum("periodendqty").finish();
            }
        }
        return groupByRangeAndDimension(unionDataSet);
    }

    /**
     * 一个期间一个期间的查
     *
     * @param param
     * @param entityName
     * @return
     */
    private DataSet createBalanceDataSet(DataCheckParam param, String entityName) {
        // Without explicit cost accounts, the enabled cost accounts of the given calculation orgs
        // are used; with neither set the method returns null.
        Set<Long> costAccountIdSet = param.getCostAccount();
        Set<Long> calOrgIdSet = param.getCalorg();
        if (costAccountIdSet == null || costAccountIdSet.isEmpty()) {
            if (calOrgIdSet == null || calOrgIdSet.isEmpty()) {
                return null;
            }
            QFilter q = new QFilter("calorg", "in", calOrgIdSet);
            q.and("enable", "=", '1');
            DataSet accountSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_bd_costaccount", "id", q.toArray(), null);
            costAccountIdSet = new HashSet<>(16);
            for (Row account : accountSet) {
                costAccountIdSet.add(account.getLong("id"));
                // The parameter is updated only when at least one account row is found; otherwise
                // it keeps its original empty or null set.
                param.setCostAccount(costAccountIdSet);
            }
        }
        List<QFilter> fList = this.analyseBizRangeFilter(param);
        // The filters come from the inherited range analysis, which for balance entities can use
        // the current-period cost-account filter defined further down.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, this.getBalanceField(), fList.toArray(new QFilter[0]), null);
        if(isNewBalance) {
            String[] groupSelect = (CalBalanceModelHelper.getDimFields(false)
                + ",calorg,caldimension,caldimensionstr,calrange,calrangenumber,costaccountnumber,dividebasis,dividebasisstr,materialnumber").split(",");
            if (!this.balCompress) {
                dataSet = dataSet.groupBy(groupSelect).max("periodendqty").finish();
            } else {
                dataSet = dataSet.groupBy(groupSelect).sum("periodendqty").finish();
            }
        }
        return groupByRangeAndDimension(dataSet);
    }

    /**
     * Splits rows by how their calculation range is totalled and returns the union of both kinds
     * of totals, or null when no row has a nonzero range.
     */
    private DataSet groupByRangeAndDimension(DataSet dataSet) {
        // 核算范围id
        Set<Long> calRangeSet = new HashSet<>(16);
        DataSet finalDataSet = null;
        // Iterates a copy so that dataSet itself stays available for the filters applied below.
        for (Row row : dataSet.copy()) {
            long calRangeId = row.getLong("calRange");
            if (calRangeId != 0L) {
                calRangeSet.add(calRangeId);
            }
        }
        if (calRangeSet.isEmpty()) {
            return finalDataSet;
        }
        DynamicObject[] calRanges = BusinessDataServiceHelper.load("cal_bd_calrange", "id,entry.id", new QFilter("id", "in", calRangeSet).toArray());
        calRangeSet.clear();
        for (DynamicObject calRange : calRanges) {
            DynamicObjectCollection entryColl = calRange.getDynamicObjectCollection("entry");
            // A range with an empty entry collection is totalled by divide basis; a range with
            // entries is totalled by calculation range.
            if (entryColl.isEmpty()) {
                // 没有分摊系数页签的才是核算范围分摊
                calRangeSet.add(calRange.getLong("id"));
            }
        }
        if (!calRangeSet.isEmpty()) {
            // 符合核算范围分摊条件的，就先按分摊基础分类统计
            DataSet divideDataSet = dataSet.copy().filter(new QFilter("calrange", "in", calRangeSet).toString());
            // 其余核算范围
            DataSet calRangeDataSet = dataSet.filter(new QFilter("calrange", "not in", calRangeSet).toString());
            // 基于分摊基础维度分类，按不同的值进行核算范围合计
            divideDataSet = this.handleDivideDataSet(divideDataSet);
            // 基于核算范围维度分类，然后再进行合计
            calRangeDataSet = this.handleCalRangeDataSet(calRangeDataSet);
            // Either branch may return null when its filtered DataSet has no rows, so only the
            // non-null results are combined.
            if (divideDataSet != null && calRangeDataSet != null) {
                finalDataSet = calRangeDataSet.union(divideDataSet);
            } else if (divideDataSet != null) {
                finalDataSet = divideDataSet;
            } else {
                finalDataSet = calRangeDataSet;
            }
        } else {
            finalDataSet = this.handleCalRangeDataSet(dataSet);
        }
        return finalDataSet;
    }

    private DataSet handleDivideDataSet(DataSet dataSet) {
        // Grouping without an aggregate yields each distinct combination of divide basis and
        // dimension once; each combination is then totalled with its own grouping columns.
        DataSet divideDataSet = dataSet.copy().groupBy(new String[] {"dividebasis", "dividebasisstr", "caldimension", "caldimensionstr"}).finish().select(new String[] {"dividebasis", "dividebasisstr", "caldimension", "caldimensionstr"});
        DataSet unionDataSet = null;
        List<DataSet> allDataSet = new ArrayList<>(16);
        for (Row row : divideDataSet) {
            DataSet copyDivideDataSet = dataSet.copy();
            long caldimensionid = row.getLong("caldimension");
            long dividebasisid = row.getLong("dividebasis");
            String caldimensionStr = row.getString("caldimensionstr");
            String dividebasisStr = row.getString("dividebasisstr");
            // 按分摊基础id和核算维度id进行过滤
            copyDivideDataSet = copyDivideDataSet.filter("dividebasis = " + dividebasisid + " and caldimension = " + caldimensionid);
            StringBuilder groupFields = new StringBuilder();
            groupFields.append("costaccount,costaccountnumber,calrangenumber,material,materialnumber,");
            // The divide-basis string holds field names, passed through CommonUtils.trimComma,
            // that become extra group keys. The calrange id is not a key, so rows sharing these
            // values and the range number are summed together.
            groupFields.append(CommonUtils.trimComma(dividebasisStr));
            // Dimension fields are added only when the row has a nonzero dimension id and a
            // dimension string; otherwise totals ignore dimension values.
            if(caldimensionid!=0&&caldimensionStr!=null) {
            	groupFields.append(',').append(CommonUtils.trimComma(caldimensionStr));
            }
            copyDivideDataSet = copyDivideDataSet.groupBy(groupFields.toString().split(",")).sum("periodendqty").finish();
            // Both handlers select the same six columns in the same order, which lets their
            // results be unioned with each other and with later steps.
            copyDivideDataSet = copyDivideDataSet.select("calrangenumber,costaccount,costaccountnumber,material,materialnumber,periodendqty");
            // The first per-combination result becomes the base and the rest are unioned onto it
            // in one call; with no combinations the method returns null.
            if (unionDataSet == null) {
                unionDataSet = copyDivideDataSet;
            } else {
                allDataSet.add(copyDivideDataSet);
            }
        }
        if (unionDataSet != null && !allDataSet.isEmpty()) {
            unionDataSet = unionDataSet.union(allDataSet.toArray(new DataSet[0]));
        }
        return unionDataSet;
    }

    private DataSet handleCalRangeDataSet(DataSet dataSet) {
        // Same pattern as handleDivideDataSet, but the calrange id is always a group key, so each
        // range is totalled separately per material.
        DataSet dimensionDataSet = dataSet.copy().groupBy(new String[] {"caldimension", "caldimensionstr"}).finish().select(new String[] {"caldimension", "caldimensionstr"});
        DataSet unionDataSet = null;
        List<DataSet> allDataSet = new ArrayList<>(16);
        for (Row row : dimensionDataSet) {
            DataSet copyCalRangeDataSet = dataSet.copy();
            long caldimensionid = row.getLong("caldimension");
            String caldimensionStr = row.getString("caldimensionstr");
            // Only rows of the current dimension id are grouped here, so the dimension field list
            // used as keys matches the rows it is applied to.
            copyCalRangeDataSet = copyCalRangeDataSet.filter("caldimension = " + caldimensionid);
            StringBuilder groupFields = new StringBuilder();
            groupFields.append("costaccount,costaccountnumber,calrange,calrangenumber,material,materialnumber");
            if(caldimensionid!=0&&caldimensionStr!=null) {
            	groupFields.append(',').append(CommonUtils.trimComma(caldimensionStr));
            }
            copyCalRangeDataSet = copyCalRangeDataSet.groupBy(groupFields.toString().split(",")).sum("periodendqty").finish();
            copyCalRangeDataSet = copyCalRangeDataSet.select("calrangenumber,costaccount,costaccountnumber,material,materialnumber,periodendqty");
            if (unionDataSet == null) {
                unionDataSet = copyCalRangeDataSet;
            } else {
                allDataSet.add(copyCalRangeDataSet);
            }
        }
        if (unionDataSet != null && !allDataSet.isEmpty()) {
            unionDataSet = unionDataSet.union(allDataSet.toArray(new DataSet[0]));
        }
        return unionDataSet;
    }

    @Override
    protected QFilter analyseCostAccountFilter(DataCheckParam param) {
        // Only the two balance entities get the per-account period filter; every other entity type
        // uses the inherited filter.
        if (!"cal_balance".equals(this.entityType.getName()) && !"cal_bal".equals(this.entityType.getName())) {
            return super.analyseCostAccountFilter(param);
        } else {
            // 余额表按各成本账簿的当前期间过滤
            IDataEntityProperty accountProperty = this.entityType.findProperty("costaccount");
            Set<Long> costaccount = param.getCostAccount();
            if (accountProperty == null) {
                // An entity without a costaccount property gets no cost-account filter at all.
                return null;
            } else {
                if (costaccount == null || costaccount.isEmpty()) {
                    costaccount = this.getAllValidCostAccount();
                }
                List<QFilter> fList = new ArrayList<>(costaccount.size());
                String costAccountName = this.analyseFieldName(accountProperty);
                for (Long costAccountId : costaccount) {
                    QFilter filter = new QFilter(costAccountName, "=", costAccountId);
                    // Each account is limited to the balance rows in force during its own current
                    // period; accounts with no current period are skipped.
                    DynamicObject period = this.getCurrentPeriod(costAccountId);
                    if (period == null) {
                        continue;
                    }
                    filter = filter.and("period", "<=",
                        period.getInt("periodyear") * 100 + period.getInt("periodnumber"));
                    filter = filter.and("endperiod", ">",
                        period.getInt("periodyear") * 100 + period.getInt("periodnumber"));
                    fList.add(filter);
                }
                if (fList.isEmpty()) {
                    // When no account produced a filter, this fallback filter on id = 0 is
                    // returned instead of null, so an unrestricted query is not built.
                    return new QFilter("id", "=", 0);
                }
                QFilter firstFilter = fList.get(0);
                for (int i = 1; i < fList.size(); i++) {
                    // Per-account filters are OR-ed, so a row matches when it belongs to any
                    // account and falls within that account's own current period.
                    firstFilter = firstFilter.or(fList.get(i));
                }
                return firstFilter;
            }
        }
    }

    /**
     * 对结果集进行加工，形成异常
     *
     * @param dataSet
     * @return
     */
    private List<ExceptionObj> dealExceptionObject(DataSet dataSet) {
        List<ExceptionObj> exceptiodObjList = new ArrayList<>(16);
        // Only the columns needed for the message are kept before filtering.
        dataSet = dataSet.select("calrangenumber,costaccount,costaccountnumber,material,materialnumber,periodendqty");
        // 筛选出来数量为负数的
        // >=0为正常，<0为异常
        dataSet = dataSet.filter("periodendqty < 0");
        for (Row row : dataSet) {
            String costaccountnumber = row.getString("costaccountnumber");
            String materialnumber = row.getString("materialnumber");
            String calrangenumber = row.getString("calrangenumber");
            BigDecimal periodEndQty = row.getBigDecimal("periodendqty");
            // The message arguments are, in order, cost account number, range number, the negative
            // quantity and material number.
            String errmsg = String.format(ResManager.loadKDString("成本账簿“%1$s”核算范围“%2$s”下存在期末结存数量“%3$s”小于0的物料“%4$s”。",
                "CalOutBalanceEndQtyCheck_0", "fi-cal-business", new Object[0]),
                costaccountnumber, calrangenumber, periodEndQty, materialnumber);
            // Every exception uses id 0 and the cal_balance entity name, even when rows came from
            // cal_bal; it points to no single balance row.
            ExceptionObj exceptionObj = new ExceptionObj(0L, "cal_balance");
            exceptionObj.setDescription(errmsg);
            exceptiodObjList.add(exceptionObj);
        }

        return exceptiodObjList;
    }

    /**
     * description: 查询字段<br>
     *
     * @return 查询字段
     */
    private String getBalanceField() {
        String selectFields = "";
        // The aliases caldimensionstr, calrangenumber, costaccountnumber, dividebasis,
        // dividebasisstr and materialnumber are the column names the grouping and message code
        // reads.
        String moreFields = ",calorg,caldimension,caldimension.caldimension as caldimensionstr," +
            "calrange,calrange.number as calrangenumber," +
            "costaccount.number as costaccountnumber," +
            "costaccount.dividebasis as dividebasis," +
            "costaccount.dividebasis.dividebasis as dividebasisstr," +
            "material.number as materialnumber,periodendqty";
        if(isNewBalance) {
            // The new model keeps quantity in baseqty_bal; aliasing it as periodendqty lets all
            // later steps use one column name for both models.
            moreFields = moreFields.replaceAll("periodendqty", "baseqty_bal as periodendqty");
            selectFields = CalBalanceModelHelper.getDimFields(true) + moreFields;
        } else {
            selectFields = String.join(",", CalBalanceModelHelper.getAllDimField()) + moreFields;
        }
        return selectFields;

    }

    @Override
    protected String getDataEntityType() {
        // The entity name also selects which branch of analyseCostAccountFilter is used.
        if(isNewBalance) {
            return "cal_bal";
        }
        return "cal_balance";
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        // This variant does not check a supplied DataSet and always returns null.
        return null;
    }
}
