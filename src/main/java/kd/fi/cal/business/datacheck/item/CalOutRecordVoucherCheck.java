/*
 * Reports outbound cost records (calbilltype "OUT") that already have a financial voucher and lie
 * in their cost account's current period, giving one exception per bill number and cost account.
 * Both working collectExceptionObj overloads query cal_costrecord_subentity for completed,
 * non-initial, non-split records with accounting inventory schemes and types, excluding business
 * types that do not update balances. They then hand the rows to dealExceptionObject. The list
 * overload combines one query per parameter. The single overload builds its range with
 * analyseBizRangeFilter and falls back to all enabled cost accounts when none are given.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SCMHelper;

public class CalOutRecordVoucherCheck extends DataEntityDataCheck {

    @Override
    protected String getDataEntityType() {
        return "cal_costrecord_subentity";
    }

    @Override
    protected Set<String> getSelectedFields() {
        return null;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {
        DataSet costRecordDataSet = createCostRecordBizDataSet(paramList);
        // When no record matches, null is returned instead of an empty list, so callers must
        // handle null.
        if(costRecordDataSet.isEmpty()){
            return null;
        }

        // Cost accounts from every parameter are merged so that dealExceptionObject can load a
        // current period for any cost account appearing in the combined rows.
        Set<Long> costAccountIdSet = new HashSet<>(16);
        for(DataCheckParam param:paramList){
            costAccountIdSet.addAll(param.getCostAccount());
        }
        // The weighted-average flag is read from the first parameter only and then applied to
        // every row.
        boolean voucherDutGat = false;
        if(paramList!=null&&paramList.size()>0){
            voucherDutGat = paramList.get(0).isVoucherDutWeighteDavgat();
        }

        return dealExceptionObject(costRecordDataSet, costAccountIdSet, voucherDutGat);
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        DataSet costRecordDataSet = createCostRecordBizDataSet(param);
        if(costRecordDataSet.isEmpty()){
            return null;
        }

        Set<Long> costAccountIdSet = param.getCostAccount();
        // With no cost accounts given, every enabled cost account is loaded so that current
        // periods exist for whatever accounts the range filter returns.
        if(costAccountIdSet==null || costAccountIdSet.isEmpty()){
            costAccountIdSet = new HashSet<>(16);
            DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id",  new QFilter("enable","=", Boolean.TRUE).toArray());
            for(DynamicObject costAccount:costAccounts){
                costAccountIdSet.add(costAccount.getLong("id"));
            }
        }

        // This overload always passes false, so rows with additive-average or special accounts are
        // never skipped here.
        return dealExceptionObject(costRecordDataSet, costAccountIdSet, false);
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        return null;
    }

    private DataSet createCostRecordBizDataSet(List<DataCheckParam> paramList){
        Set<Long> calInvSchemeIdSet = SCMHelper.getCalInvSchemes();
        Set<Long> calInvTypeIdSet   = SCMHelper.getCalInvTypes();
        Set<Long> noUpdateBalBizTypeSet = CommonSettingHelper.getNotUpdBalBizType();

        List<OrmInput> rangesIO = new ArrayList<>(paramList.size());
        for(DataCheckParam param:paramList){
            QFilter filter = null;
            // For later recalculation, the range is open-ended: the parameter's period and every
            // later period, from the start date onward. Otherwise it is exactly that period
            // between the start and end dates.
            if(param.isNeedCalculatedLater()){
                filter = new QFilter("period.id",">=", param.getPeriodId());
                filter.and("bookdate", ">=", param.getStartDate());
            }else{
                filter= new QFilter("period.id","=", param.getPeriodId());
                filter.and("bookdate", ">=", param.getStartDate());
                filter.and("bookdate", "<=", param.getEndDate());
            }
            filter.and("costaccount.id","in", param.getCostAccount());
            if(param.getCalRangeId()!=null){
                filter.and("entry.calrange","=", param.getCalRangeId());
            }
            filter.and("isinitbill","=", Boolean.FALSE);//初始化核算单据
            filter.and("issplitcreate","=", Boolean.FALSE);
            filter.and("invscheme","in", calInvSchemeIdSet);
            filter.and("entry.invtype","in", calInvTypeIdSet);
            filter.and("biztype","not in", noUpdateBalBizTypeSet);
            QFilter billStatusf = new QFilter("billstatus","=","C");
            filter.and(billStatusf);

            OrmInput rangeIO = null;
            if(param.isAllMaterial()){
                rangeIO = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", getCostRecordBizField(), filter.toArray());
            }else{
                // The material restriction goes on a copy, so the base filter is left unchanged.
                QFilter mFilter = filter.copy();
                mFilter.and("entry.material.id","in", param.getMaterial());
                rangeIO = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", getCostRecordBizField(), mFilter.toArray());
            }
            rangesIO.add(rangeIO);
        }

        //创建查询执行
        Algo algo = Algo.create(this.getClass().getName());
        // Each parameter contributes one OrmInput, and their rows come back together in a single
        // DataSet.
        DataSet unionDataSet = algo.createDataSet(rangesIO.toArray(new OrmInput[rangesIO.size()]));
        return unionDataSet;
    }

    private DataSet createCostRecordBizDataSet(DataCheckParam param){
        Set<Long> calInvSchemeIdSet = SCMHelper.getCalInvSchemes();
        Set<Long> calInvTypeIdSet   = SCMHelper.getCalInvTypes();
        Set<Long> noUpdateBalBizTypeSet = CommonSettingHelper.getNotUpdBalBizType();

        //其他过滤
        List<QFilter> fList = analyseBizRangeFilter(param);
        QFilter otherQ = new QFilter("isinitbill","=", Boolean.FALSE);//初始化核算单据
        otherQ.and("issplitcreate","=", Boolean.FALSE);
        otherQ.and("invscheme","in", calInvSchemeIdSet);
        otherQ.and("entry.invtype","in", calInvTypeIdSet);
        otherQ.and("biztype","not in", noUpdateBalBizTypeSet);
        QFilter billStatusf = new QFilter("billstatus","=","C");
        otherQ.and(billStatusf);
        fList.add(otherQ);

        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
                getCostRecordBizField(),fList.toArray(new QFilter[0]), null);
    }


    private List<ExceptionObj> dealExceptionObject(DataSet dataSet, Set<Long> costAccountIdSet, boolean voucherDutGat) {
        List<ExceptionObj> exceptiodObjList = new ArrayList<>(16);

        // Current periods are keyed by cost account id. Every row's cost account must have an
        // entry here, because the lookup below dereferences it directly.
        Map<Long, DynamicObject> currentPeriods = PeriodHelper.getCurrentPeriods(costAccountIdSet);
        // Duplicate key is billno plus cost account id. For example, bill CK001 in account 100
        // with three entry rows gives the key "CK001_100", and only the first of those rows raises
        // an exception.
        Set<String> billNoSet = new HashSet<>(32);
        for(Row row: dataSet){
            StringBuilder errorMsg = new StringBuilder();

            boolean isfivoucher = row.getBoolean("isfivoucher");
            String costaccountnumber = row.getString("costaccountnumber");
            String billno = row.getString("billno");
            String calBillType = row.getString("calbilltype");
            Long costAccountId = row.getLong("costaccount");
            Long periodId = row.getLong("periodid");
            Long curPeriodid = currentPeriods.get(costAccountId).getLong("id");
            String accountType = row.getString("accounttype");
            // When the flag is set, rows whose entry account type is additive average or special
            // account are ignored.
            if(voucherDutGat && StringUtils.isNotEmpty(accountType) && (AccountTypeEnum.ADD_AVERAGE.getValue().equals(accountType)|| AccountTypeEnum.SPECIAL_ACCT.getValue().equals(accountType))){
                continue;
            }

            // Records outside the account's current period are not checked, because only
            // current-period vouchers are reported.
            boolean isCur = periodId.compareTo(curPeriodid) == 0 ;
            if(!isCur){continue;}
            String accountBillkey = billno +"_" + costAccountId;

            if("OUT".equals(calBillType) && isfivoucher && !billNoSet.contains(accountBillkey)){
                billNoSet.add(accountBillkey);
                String tempMsg = ResManager.loadKDString("成本账簿【%1$s】下存在已生成凭证的出库核算成本记录，单号为：", "CalOutRecordVoucherCheck_0", "fi-cal-business", new Object[0]);
                // The %1$s placeholder takes the cost account number, and the bill number is
                // appended after the message.
                tempMsg = String.format(tempMsg, costaccountnumber);
                errorMsg.append(tempMsg).append(billno);
                // The exception points at the cost record id of the first offending row for the
                // bill.
                ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_costrecord_subentity");
                exceptionObj.setDescription(errorMsg.toString());
                exceptiodObjList.add(exceptionObj);
            }
        }
        return exceptiodObjList;
    }

    private String getCostRecordBizField(){
        // The aliases periodid, costaccountnumber and accounttype are the names
        // dealExceptionObject reads. Selecting an entry field yields one row per entry, which is
        // why bills are deduplicated.
        return "id,costaccount,billstatus,period as periodid,costaccount.number as costaccountnumber,billno,isfivoucher,calbilltype,entry.accounttype as accounttype";
    }

}
