/*
 * Compares, for each material, cost account and organization, the period-end actual cost on the
 * balance table with the recent cost. It reports every combination whose totals differ or that has
 * no recent cost. Both entry points funnel into checkCalBalRecentCost, which builds one balance
 * input and one recent-cost input per parameter. It then loads them through one Algo instance,
 * sums each side by the same six keys, left joins the two and filters the result.
 * CalBalanceModelHelper.isNewBalance picks which balance entity is read and which entity name the
 * exceptions carry.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * @Description 最近及时结转成本与余额表结存成本一致性检查
 */
public class CalRecentBalanceCostDiffCheck implements IDataCheck {

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        // Wraps the single parameter in a list so both entry points share one code path.
        List<DataCheckParam> paramList = new ArrayList<>(16);
        paramList.add(param);
        List<ExceptionObj>  exceptionObjList = new ArrayList<>(16);
        checkCalBalRecentCost(paramList,exceptionObjList);
        return exceptionObjList;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {
        List<ExceptionObj>  exceptionObjList = new ArrayList<>(16);
        checkCalBalRecentCost(paramList,exceptionObjList);
        return exceptionObjList;
    }

    /**
     * Appends to the caller's list and returns that same list; both callers ignore the return
     * value.
     */
    private List<ExceptionObj> checkCalBalRecentCost(List<DataCheckParam> paramList,
        List<ExceptionObj> exceptionObjList) {
        List<OrmInput>  calbalOrmInputs = new ArrayList<>(16);
        List<OrmInput>  recentOrmInputs = new ArrayList<>(16);

        boolean  isNewBalance = CalBalanceModelHelper.isNewBalance();
        for(DataCheckParam param : paramList) {
            Set<Long>  calorgIdSet = param.getCalorg();
            // Filters start from 1=1 so the organization and cost account conditions are appended
            // only when their sets are non-empty; a null or empty set leaves that dimension
            // unrestricted.
            QFilter balfilter  = QFilter.of("1=1");
            QFilter recentfilter  = QFilter.of("1=1");

            if( calorgIdSet != null && calorgIdSet.size() > 0) {
                balfilter.and("calorg","in", calorgIdSet);
                recentfilter.and("calorg","in", calorgIdSet);
            }

            Set<Long>  costAccountIdSet = param.getCostAccount();
            if( costAccountIdSet != null && costAccountIdSet.size() > 0) {
                balfilter.and("costaccount","in", costAccountIdSet);
                recentfilter.and("costaccount","in", costAccountIdSet);
            }
            // Only the balance side is limited to rows whose endperiod equals 999999; the
            // recent-cost side gets no period condition.
            balfilter.and("endperiod","=",999999);
            OrmInput  calbalOrmInput =  null;
            if(isNewBalance) {
               // The new model reads cal_bal with actualcost_bal renamed to periodendactualcost,
               // so grouping and comparison use one column name for either model.
               calbalOrmInput = new OrmInput(getClass().getName(),"cal_bal",
                   getCalBalBizField(),balfilter.toArray());
            }else {
                calbalOrmInput = new OrmInput(getClass().getName(),"cal_balance",getCalBalanceBizField(),balfilter.toArray());
            }
            calbalOrmInputs.add(calbalOrmInput);
            OrmInput  recentOrmInput = new OrmInput(getClass().getName(),"cal_recentcost",getRecentCostBizField(),recentfilter.toArray());
            recentOrmInputs.add(recentOrmInput);
        }

        Algo algo = Algo.create(getClass().getName());

        DataSet calbalanceDataSet = algo.createDataSet(calbalOrmInputs.toArray(new OrmInput[calbalOrmInputs.size()]));
        DataSet recentCostDataSet = algo.createDataSet(recentOrmInputs.toArray(new OrmInput[recentOrmInputs.size()]));

        // Summing per key turns several balance rows for one material into a single total; for
        // example, rows of 40 and 60 become 100.
        calbalanceDataSet = calbalanceDataSet.groupBy(new String[]{"material","materialnumber",
            "costaccount","costaccountnumber","calorg","calorgnumber"}).sum("periodendactualcost").finish();

        recentCostDataSet = recentCostDataSet.groupBy(new String[]{"material","materialnumber",
            "costaccount","costaccountnumber","calorg","calorgnumber"}).sum("recentcost").finish();

        // The left join keeps every balance total; a key present only in recent cost produces no
        // row and is never reported.
        DataSet allDataSet  = calbalanceDataSet.leftJoin(recentCostDataSet)
            .on("material","material")
            .on("costaccount","costaccount")
            .on("calorg","calorg")
            .select(new String[]{"materialnumber","costaccountnumber","calorgnumber","periodendactualcost" },
                new String[]{"recentcost"})
            .finish();

        // A balance of 100 against a recent cost of 100 is dropped and 100 against 90 is kept. A
        // balance of 100 with no recent-cost row gives a null recentcost and is also kept.
        allDataSet = allDataSet.filter("recentcost is null or periodendactualcost <> recentcost" );
        Row row = null;

        for(Iterator<Row> iter = allDataSet.iterator();iter.hasNext();) {
            row = iter.next();
            StringBuilder errorMsg = new StringBuilder();
            String costaccountnumber = row.getString("costaccountnumber");
            String materialnumber = row.getString("materialnumber");
            String calorgnumber = row.getString("calorgnumber");

            String errmsg = String.format(ResManager.loadKDString("核算组织【%1$s】成本账簿【%2$s】下存在余额表结存金额与最近及时结转成本不一致的物料【%3$s】",
                "CalRecentBalanceCostDiffCheck_0", "fi-cal-business"), calorgnumber,
                costaccountnumber,materialnumber);
            errorMsg.append(errmsg);

            // Each row is an aggregate over several records, so the exception carries id 0 and
            // only the entity name of the balance model in use.
            ExceptionObj  exceptionObj = null;
            if(isNewBalance) {
                 exceptionObj = new ExceptionObj(0l, "cal_bal");
            }else {
                 exceptionObj = new ExceptionObj(0L, "cal_balance");
            }
            exceptionObj.setDescription(errorMsg.toString());
            exceptionObjList.add(exceptionObj);
        }

        return exceptionObjList;
    }

    private String getCalBalanceBizField(){
        return "material,material.number as materialnumber,costaccount,costaccount.number as costaccountnumber,"
            +"calorg,calorg.number as calorgnumber,periodendactualcost";
    }

    private String getRecentCostBizField(){
        return "material,material.number as materialnumber,costaccount,costaccount.number as costaccountnumber,"
            +"calorg,calorg.number as calorgnumber,recentcost";
    }

    private String getCalBalBizField(){
        return "material,material.number as materialnumber,costaccount,costaccount.number as costaccountnumber,"
            +"calorg,calorg.number as calorgnumber,actualcost_bal as periodendactualcost";
    }
}
