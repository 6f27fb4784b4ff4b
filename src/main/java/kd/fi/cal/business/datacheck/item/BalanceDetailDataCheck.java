/*
 * Checks, for the older balance entity only, that each balance row's period-end actual cost and
 * standard cost equal the sums of its cal_balance_detail rows. The parent check supplies the
 * balance data set, and getSelectedFields adds the id and the two cost columns that the comparison
 * needs. collectExceptionObj queries the detail rows in batches of ids, groups them by balid and
 * left-joins the totals back on id. It then records one exception for each cost type that differs.
 * The inherited isNewBalance flag decides both which entity is read and whether the comparison
 * runs at all.
 */
package kd.fi.cal.business.datacheck.item;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * 核算余额单据检查
 *
 */
public class BalanceDetailDataCheck extends BalanceDataCheck implements IDataRepair{

    /**
     * Whatever entity this returns is the one the parent reads, but collectExceptionObj stops
     * early when isNewBalance is set, so only the cal_balance branch ever reaches the detail
     * comparison.
     */
    @Override
    protected String getDataEntityType() {
        if (isNewBalance){//新版核算余额
            return "cal_bal";
        }else{
            return "cal_balance";
        }
    }



    @Override
    protected Set<String>  getSelectedFields() {
        // Extends the parent's field set instead of replacing it. The id is the join key against
        // the detail balid, and the two period-end costs are compared with the detail sums.
        Set<String> selectedFields = super.getSelectedFields();
        selectedFields.add("id");
        selectedFields.add("periodendactualcost");
        selectedFields.add("periodendstandardcost");
        return selectedFields;
    }



    /**
     * 结转明细和结转余额数据核对
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        //查询新版核算余额不进行结转数据核对
        if (isNewBalance) {
            // Returns null rather than an empty list, so callers of this check must tolerate a
            // null result.
            return null;
        }
        List<ExceptionObj> list = new ArrayList<>();
        ExceptionObj exceObj = null;
        JSONObject json = null;
        Set<Long> balids = new HashSet<>(16);

        //提取id
        for (Row row : dataSet.copy()){
            // Iterating a copy leaves dataSet unconsumed for the join further down, and collecting
            // into a set drops duplicate ids.
            balids.add(row.getLong("id"));
        }

        //按照10000条数据划分得到多个Input
        List<Input> detailInputs = new ArrayList<>(16);
        Set<Long> tempIds = new HashSet<>(16);
        for (Long balid : balids){
            tempIds.add(balid);
            // A batch is flushed only once it holds more than 10000 ids, so every full IN filter
            // carries 10001 ids. For example, 25000 ids give two batches of 10001 here and a
            // remainder of 4998 that is flushed after the loop.
            if (tempIds.size() > 10000){
                QFilter filter = new QFilter("balid", "in", tempIds);
                // The detail costs are aliased with a sub prefix so that after the join they do
                // not collide with the balance row's own periodendactualcost and
                // periodendstandardcost columns.
                Input input = new OrmInput(this.getClass().getName(), "cal_balance_detail", "id, balid, "
                        + "periodendactualcost as subactualcost, periodendstandardcost as substandardcost", filter.toArray());
                detailInputs.add(input);

                //重新生成tempIds
                tempIds = new HashSet<>(10000);
            }
        }

        // Flushes the last partial batch, which the size test inside the loop never reaches.
        if (!tempIds.isEmpty()){
            QFilter filter = new QFilter("balid", "in", tempIds);
            Input input = new OrmInput(this.getClass().getName(), "cal_balance_detail", "id, balid, "
                    + "periodendactualcost as subactualcost, periodendstandardcost as substandardcost", filter.toArray());
            detailInputs.add(input);
        }
        // An empty balance data set yields no ids and therefore no inputs, so the result is an
        // empty list without running the algorithm.
        if (detailInputs.isEmpty()){
            return list;
        }
        //执行算法，汇总获得核算余额明细的合计金额
        DataSet balanceDataSet = Algo.create(this.getClass().getName())
                .createDataSet(detailInputs.toArray(new Input[0]))
                .groupBy("balid".split(","))
                .sum("subactualcost")
                .sum("substandardcost")
                .finish()
                .select("balid, subactualcost, substandardcost");

        //左关联得到核算余额和核算余额明细合计金额信息的关联数据集
        DataSet resultDataSet = dataSet.join(balanceDataSet, JoinType.LEFT)
                .on("id", "balid")
                .select(dataSet.getRowMeta().getFieldNames(), "subactualcost,substandardcost".split(","))
                .finish();

        // Because the join is LEFT, a balance with no detail rows carries null sums. The null
        // checks below turn these into zero, so such a balance is reported whenever its own cost
        // is non-zero.
        for (Row row : resultDataSet){
            //提取核算余额核算余额明细期末成本信息
            //核算余额id
            Long balid = row.getLong("id");
            //核算余额实际成本
            BigDecimal actualcost = BigDecimal.ZERO;
            //核算余额明细中实际成本合计金额
            BigDecimal subactualcost = BigDecimal.ZERO;
            //核算余额标准成本
            BigDecimal standardcost = BigDecimal.ZERO;
            //核算余额明细中标准成本合计金额
            BigDecimal substandardcost = BigDecimal.ZERO;
            if(row.getBigDecimal("periodendactualcost") != null){
                actualcost = row.getBigDecimal("periodendactualcost");
            }
            if (row.getBigDecimal("subactualcost") != null){
                subactualcost = row.getBigDecimal("subactualcost");
            }
            if(row.getBigDecimal("periodendstandardcost") != null){
                standardcost = row.getBigDecimal("periodendstandardcost");
            }
            if (row.getBigDecimal("substandardcost") != null){
                substandardcost = row.getBigDecimal("substandardcost");
            }

            // Each cost type is compared on its own, so a single balance row can produce two
            // exceptions, one for actual cost and one for standard cost.
            if (actualcost.compareTo(subactualcost) != 0){
                //实际成本不相等，记录异常数据
                exceObj = new ExceptionObj(balid, "cal_balance");
                String s1 = ResManager.loadKDString("单号：%1$s的核算余额单实际成本是：%2$s，结转明细之和为：%3$s", "BalanceDetailDataCheck_0", "fi-cal-business");
                s1 = String.format(s1, balid, actualcost, subactualcost);
                StringBuilder middle = new StringBuilder().append(s1);
                // The parent's getExceptionDesc wraps the formatted amounts with its description
                // of the row.
                exceObj.setDescription(super.getExceptionDesc(row, middle, false).toString());
                json = new JSONObject();
                json.put("balid", balid);
                json.put("actualcost", actualcost);
                json.put("subactualcost", subactualcost);
                // The extra info keeps the balance id and both compared amounts as JSON next to
                // the readable description.
                exceObj.setExtralInfo(SerializationUtils.toJsonString(json));
                list.add(exceObj);
            }
            if (standardcost.compareTo(substandardcost) != 0){
                //标准成本不相等，记录异常数据
                exceObj = new ExceptionObj(balid, "cal_balance");
                String s1 = ResManager.loadKDString("单号：%1$s的核算余额单标准成本是：%2$s，结转明细之和为：%3$s", "BalanceDetailDataCheck_1", "fi-cal-business");
                s1 = String.format(s1, balid, standardcost, substandardcost);
                StringBuilder middle = new StringBuilder().append(s1);
                exceObj.setDescription(super.getExceptionDesc(row, middle, false).toString());
                json = new JSONObject();
                json.put("balid", balid);
                json.put("standardcost", standardcost);
                json.put("substandardcost", substandardcost);
                exceObj.setExtralInfo(SerializationUtils.toJsonString(json));
                list.add(exceObj);
            }
        }
        return list;
    }



    /**
     * 数据检查需要另外添加的过滤条件
     */
    @Override
    protected void addDataCheckFilter(List<QFilter> fList) {
        // Adds no conditions of its own; the range filter comes entirely from the parent.
        super.addDataCheckFilter(fList);
    }

    /**
     * 获取核算余额查询字段，并加入期末实际成本
     */
    private String[] getBalanceSelectedFiled() {
        // 根据核算元数解析类，获取核算余额字段
        Set<String> dimWithNameFields = parser.getBalanceFields(true, true);
        dimWithNameFields.add("periodendactualcost");
        return dimWithNameFields.toArray(new String[0]);
    }


    @Override
    public void dealExceptionObj(List<ExceptionObj> exceptionList) {
    }
}
