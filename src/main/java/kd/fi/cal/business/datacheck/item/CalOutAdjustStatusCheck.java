/*
 * Reports cost adjustment bills in cal_costadjust_subentity whose billstatus is A or B in the
 * current period of their cost account. Two collectExceptionObj overloads build the candidate
 * rows. The list overload combines one ORM input per parameter, and the single overload uses the
 * parent's range filter. Both pass the rows, together with a set of cost account ids, to
 * dealExceptionObject. That method resolves each account's current period, drops rows from any
 * other period and emits at most one exception per bill number and cost account.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.PeriodHelper;

public class CalOutAdjustStatusCheck extends DataEntityDataCheck {

    /**
     * Bills whose createtype is any of these codes are excluded by both data set builders.
     */
    private static final String[] ADJUSTBILL_CREATETYPE = {"G", "H", "K"};
    /**
     * 检查当前期间是否存在暂存或提交状态的成本调整单
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList){
        // 按期间、成本账户、创建类型、差异类型过滤成本调整单
        DataSet costAdjustDataSet = createCostAdjustBizDataSet(paramList);
        // An empty data set returns null rather than an empty list.
        if(costAdjustDataSet.isEmpty()){
            return null;
        }
        // The union of every parameter's cost accounts is what dealExceptionObject uses to look up
        // current periods.
        Set<Long> costAccountIdSet = new HashSet<>(16);
        for(DataCheckParam param : paramList){
            costAccountIdSet.addAll(param.getCostAccount());
        }
        return dealExceptionObject(costAdjustDataSet, costAccountIdSet);
    }



    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        DataSet costAdjustDataSet = createCostAdjustBizDataSet(param);
        if(costAdjustDataSet.isEmpty()){
            return null;
        }
        Set<Long> costAccountIdSet = param.getCostAccount();
        // When the parameter names no cost accounts, all enabled cost accounts are used, so that
        // current periods can still be resolved for the rows found.
        if(costAccountIdSet == null || costAccountIdSet.isEmpty()){
            costAccountIdSet = new HashSet<>(16);
            DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id",
                    new QFilter("enable","=",Boolean.TRUE).toArray());
            for(DynamicObject costAccount : costAccounts){
                costAccountIdSet.add(costAccount.getLong("id"));
            }
        }
        return dealExceptionObject(costAdjustDataSet,costAccountIdSet);
    }


    private List<ExceptionObj> dealExceptionObject (DataSet dataSet,Set<Long> costAccountIdSet){
        List<ExceptionObj> exceptiodObjList = new ArrayList<>(16) ;
        Set<String> billNoSet = new HashSet<>(32);
        // 成本调整单显示名称
        String entityName = EntityMetadataCache.getDataEntityType("cal_costadjust_subentity").getDisplayName().getLocaleValue();
        // The current periods are keyed by cost account id, and each row is matched against the
        // entry for its own account.
        Map<Long, DynamicObject> currentPeriods = PeriodHelper.getCurrentPeriods(costAccountIdSet);
        // 根据表内数据全量进行业务校验
        for(Row row : dataSet){
            StringBuilder errorMsg = new StringBuilder();
            Long costAccountId = row.getLong("costaccount");
            Long periodId = row.getLong("periodid");
            Long curPeriodid = currentPeriods.get(costAccountId).getLong("id");
            // Only rows in the account's current period are kept. Rows from later periods, which
            // the list builder admits when isNeedCalculatedLater is set, are dropped here.
            boolean isCur = periodId.compareTo(curPeriodid) == 0;
            if(!isCur){
                continue;
            }
            String billStatus = row.getString("billstatus");
            String costaccountnumber = row.getString("costaccountnumber");
            String billno = row.getString("billno");
            // The key joins the bill number and the account id, for example CA001_123. Several
            // entry rows of one bill under one account are therefore reported once, while the same
            // number under two accounts is reported twice.
            String accountBillkey = billno + "_" + costAccountId;
            // 存在暂存状态的当前期间成本调整单
            if("A".equals(billStatus)){
                if(billNoSet.contains(accountBillkey)){
                    continue;
                }else{
                    billNoSet.add(accountBillkey);
                    String msg = ResManager.loadKDString("成本账簿“%1$s”下存在暂存的%2$s，单号为：%3$s。", "CalOutAdjustStatusCheck_5", "fi-cal-business");
                    msg = String.format(msg, costaccountnumber, entityName,billno);
                    errorMsg.append(msg);
                    ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_costadjust_subentity");
                    exceptionObj.setDescription(errorMsg.toString());
                    exceptiodObjList.add(exceptionObj);
                }
            }
            // Status B is reported with the message for a submitted bill (提交). Because the A
            // branch adds the key too, a key already reported is never reported again.
            if("B".equals(billStatus) && !billNoSet.contains(accountBillkey)){
                    billNoSet.add(accountBillkey);
                    String msg = ResManager.loadKDString("成本账簿“%1$s”下存在提交的%2$s，单号为：%3$s。", "CalOutAdjustStatusCheck_6", "fi-cal-business");
                    msg = String.format(msg, costaccountnumber, entityName,billno);
                    errorMsg.append(msg);
                    ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_costadjust_subentity");
                    exceptionObj.setDescription(errorMsg.toString());
                    exceptiodObjList.add(exceptionObj);
                }
        }
        return exceptiodObjList;

    }

    /**
     * 创建成本调整单数据集
     */
    public DataSet createCostAdjustBizDataSet(List<DataCheckParam> paramList) {
        // Builds one ORM input per parameter, and all the inputs are fed to a single Algo data
        // set.
        List<OrmInput> rangesIO = new ArrayList<>(paramList.size());
        for(DataCheckParam param : paramList){
            Long periodId = param.getPeriodId();
            Set<Long> costAccountIdSet = param.getCostAccount();

            QFilter filter = null;
            // 参数是否是计算完成之后的处理
            if(param.isNeedCalculatedLater()){
                filter = new QFilter("period.id", ">=", periodId);
            }else{
                filter = new QFilter("period.id", "=", periodId);
            }

            filter.and("costaccount.id", "in", costAccountIdSet);
            filter.and("createtype", "not in", ADJUSTBILL_CREATETYPE);
            filter.and("difftype", "=", "B");

            OrmInput rangeIO;
            // The material condition is applied through the entry's material only when the
            // parameter does not cover all materials.
            if(param.isAllMaterial()){
                rangeIO = new OrmInput(getClass().getName(), "cal_costadjust_subentity", getCostAdjustBizField(), filter.toArray());
            }else{
                QFilter mFilter = filter.copy();
                mFilter.and("entryentity.material.id", "in", param.getMaterial());
                rangeIO = new OrmInput(getClass().getName(), "cal_costadjust_subentity", getCostAdjustBizField(), mFilter.toArray());
            }
            rangesIO.add(rangeIO);
        }

        Algo algo = Algo.create(getClass().getName());
        DataSet unionDataSet = algo.createDataSet(rangesIO.toArray(new OrmInput[rangesIO.size()]));
        return  unionDataSet;
    }

    /**
     * 创建成本调整单数据集
     */
    public DataSet createCostAdjustBizDataSet(DataCheckParam param) {
        // Takes the period, account and material range from the parent's analyseBizRangeFilter,
        // then adds the same createtype and difftype conditions as the list builder.
        List<QFilter> fList = analyseBizRangeFilter(param);
        fList.add(new QFilter("createtype", "not in", ADJUSTBILL_CREATETYPE));
        fList.add(new QFilter("difftype", "=", "B"));
        return QueryServiceHelper.queryDataSet(this.getClass(). getName(), "cal_costadjust_subentity", getCostAdjustBizField(), fList.toArray(new QFilter[0]), null);
    }




    private String getCostAdjustBizField(){
        // dealExceptionObject reads costaccount, periodid, billstatus, costaccountnumber and
        // billno by these exact names, so the aliases must stay in step with it.
        return "id,"+
                "costaccount,"+
                "period as periodid,"+
                "billstatus,"+
                "costaccount.name as costaccountname,"+
                "costaccount.number as costaccountnumber,"+
                "billno";
    }

    @Override
    protected String getDataEntityType() {
        return "cal_costadjust_subentity";
    }

    /**
     * 被检查表业务检查的字段
     */
    @Override
    protected Set<String> getSelectedFields() {
        return null;
    }

    /**
     * 实现业务规则检查方法
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        // This check works from parameters only, so the data set overload returns null.
        return null;
    }
}
