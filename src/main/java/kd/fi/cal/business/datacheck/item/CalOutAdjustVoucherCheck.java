/*
 * Finds cost adjustment sub-entity rows whose createtype is in ADJUSTBILL_CREATETYPE and whose
 * difftype is "B", then reports each bill number that already has a voucher. The list overload
 * builds one ORM input per parameter and merges them through Algo. The single overload adds the
 * same two conditions to the filters from analyseBizRangeFilter and queries directly. Both paths
 * stop with null when nothing matches. Otherwise they pass the rows to dealExceptionObject, which
 * builds the messages.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * Description 前期出库成本调整或成组成本调整类型的成本调整单，已生成凭证
 */
public class CalOutAdjustVoucherCheck extends DataEntityDataCheck {
    /**
     * Matched with an "in" condition by both query builders, so a new create type added here
     * applies to both paths.
     */
    private static final String[] ADJUSTBILL_CREATETYPE = new String[] { "F", "N", "V", "B-A2" };

    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {
        DataSet costAdjustDataSet = createCostAdjustBizDataSet(paramList);
        // 如果没有查询到异常数据，结束逻辑处理
        if (costAdjustDataSet.isEmpty()) {
            // An empty result yields null rather than an empty list, so callers must handle null.
            return null;
        }
        return dealExceptionObject(costAdjustDataSet);
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        DataSet costAdjustDataSet = createCostAdjustBizDataSet(param);
        // 如果没有查询到异常数据，结束逻辑处理
        if (costAdjustDataSet.isEmpty()) {
            return null;
        }
        return dealExceptionObject(costAdjustDataSet);
    }

    /**
     * One OrmInput is built per parameter and the inputs are combined into one data set.
     * Parameters whose ranges overlap can return the same bill more than once, which
     * dealExceptionObject absorbs by de-duplicating on bill number.
     */
    public DataSet createCostAdjustBizDataSet(List<DataCheckParam> paramList) {
        List<OrmInput> rangesIO = new ArrayList<OrmInput>(paramList.size());
        for (DataCheckParam param : paramList) {
            Long periodId = param.getPeriodId();
            Set<Long> costAccountIdSet = param.getCostAccount();
            
            QFilter filter =null;
            // When later periods must be recalculated, the period bound widens to the given period
            // and every period after it. Otherwise only that one period is matched.
            if(param.isNeedCalculatedLater()) {
                 filter = new QFilter("period.id", ">=", periodId);
            }else {
                 filter = new QFilter("period.id", "=", periodId);
            }
            
            filter.and("costaccount.id", "in", costAccountIdSet);
            filter.and("createtype","in",ADJUSTBILL_CREATETYPE);
            filter.and("difftype", "=" , "B");
            OrmInput rangeIO = null;
            // All-material parameters query without a material condition. Otherwise the copy is
            // narrowed to the parameter's materials through the entry rows.
            if (param.isAllMaterial()) {
                rangeIO =  new OrmInput(getClass().getName(), "cal_costadjust_subentity", getCostAdjustBizField(), filter.toArray());
            } else {
                QFilter mFilter = filter.copy();
                mFilter.and("entryentity.material.id", "in",param.getMaterial());
                rangeIO = new OrmInput(getClass().getName(), "cal_costadjust_subentity", getCostAdjustBizField(), mFilter.toArray());
            } 
            rangesIO.add(rangeIO);
        }
        Algo algo = Algo.create(getClass().getName());
        DataSet unionDataSet = algo.createDataSet(rangesIO.toArray(new OrmInput[rangesIO.size()]));
        return unionDataSet;
    }


    /**
     * Uses no Algo and no ordering. The only conditions it adds beyond analyseBizRangeFilter are
     * the create type and difftype ones.
     */
    public DataSet createCostAdjustBizDataSet( DataCheckParam param) {
        List<QFilter> fList = analyseBizRangeFilter(param);
        fList.add(new QFilter("createtype","in",ADJUSTBILL_CREATETYPE));
        fList.add(new QFilter("difftype", "=" , "B"));
        return QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costadjust_subentity",
                getCostAdjustBizField(), fList.toArray(new QFilter[0]), null);
    }
    
    private List<ExceptionObj> dealExceptionObject(DataSet dataSet) {
        List<ExceptionObj> exceptiodObjList = new ArrayList<ExceptionObj>(16);
        String errorMsg;
        Set<String> billNoSet = new HashSet<>(32);
        // A row counts only if isvoucher is true and its bill number has not been seen. Example:
        // rows (A, false), (A, true), (A, true) give one exception, raised by the second row,
        // because a skipped row never enters billNoSet.
        for (Row row : dataSet) {
            String billno = row.getString("billno");
            String costaccountName = row.getString("costaccountnumber");
            if (billNoSet.contains(billno) || !row.getBoolean("isvoucher")) {
                continue;
            }
            billNoSet.add(billno);
            // The first placeholder is filled from the costaccountnumber column, so the message
            // shows the cost account number.
            errorMsg = String.format(ResManager.loadKDString("成本账簿“%1$s”存在已生成凭证的前期出库成本调整或成组成本调整类型的成本调整单“%2$s”。",
                    "CalOutAdjustVoucherCheck_1", "fi-cal-business"), costaccountName, billno);
            // Points the exception at the row id in cal_costadjust_subentity.
            ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_costadjust_subentity");
            exceptionObj.setDescription(errorMsg);
            exceptiodObjList.add(exceptionObj);

        }
        return exceptiodObjList;
    }

    private String getCostAdjustBizField() {
        // The aliases costaccountnumber, billno, isvoucher and id are the columns
        // dealExceptionObject reads, so renaming any of them breaks message building.
        return "id,costaccount,period as periodid,billstatus,costaccount.name as costaccountname,costaccount.number as costaccountnumber,billno,createtype,isvoucher";
    }
    
    @Override
    protected String getDataEntityType() {
        return "cal_costadjust_subentity";
    }
    
    @Override
    protected Set<String> getSelectedFields() {
        return null;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        return null;
    }
}
