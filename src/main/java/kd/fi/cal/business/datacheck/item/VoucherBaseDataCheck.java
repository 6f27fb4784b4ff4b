package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * 凭证检查基础类：取符合业务条件、日期字段落在检查范围（参数的开始、结束日期，未指定时为成本账簿的当前期间）内的核算成本记录，
 * 核算凭证关系（cal_voucher）中没有指定凭证类型的凭证的，列为异常。
 */
public abstract class VoucherBaseDataCheck extends DataEntityDataCheck {

    /**
     * 业务过滤条件
     */
    protected abstract QFilter getBizQFilter();

    /**
     * 应有的凭证类型（cal_voucher.vouchertype：A 财务凭证，B 暂估凭证，C 冲回凭证）
     */
    protected abstract String getCheckVoucherType();

    /**
     * 确定检查范围的日期字段
     */
    protected abstract String getDateName();

    @Override
    protected String getDataEntityType() {
        return "cal_costrecord";
    }

    @Override
    protected Set<String> getSelectedFields() {
        return new HashSet<>(Arrays.asList("id", "billno", "costaccount.number as costaccountnumber"));
    }

    @Override
    protected void addDataCheckFilter(List<QFilter> fList) {
        fList.add(getBizQFilter());
    }

    /**
     * 按成本账簿及日期字段构建检查范围
     */
    @Override
    protected QFilter analyseCostAccountFilter(DataCheckParam param) {
        Set<Long> costAccountIds = param.getCostAccount();
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            costAccountIds = getAllValidCostAccount();
        }
        QFilter rangeFilter = null;
        for (Long costAccountId : costAccountIds) {
            Date beginDate = param.getStartDate();
            Date endDate = param.getEndDate();
            if (beginDate == null || endDate == null) {
                DynamicObject period = getCurrentPeriod(costAccountId);
                if (period == null) {
                    continue;
                }
                beginDate = period.getDate("begindate");
                endDate = period.getDate("enddate");
            }
            QFilter filter = new QFilter("costaccount", "=", costAccountId);
            filter.and(getDateName(), ">=", beginDate);
            filter.and(getDateName(), "<=", endDate);
            rangeFilter = rangeFilter == null ? filter : rangeFilter.or(filter);
        }
        return rangeFilter == null ? new QFilter("id", "=", 0L) : rangeFilter;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        dataSet = dataSet.groupBy(new String[]{"id", "billno", "costaccountnumber"}).finish();
        Set<Long> ids = new HashSet<>(16);
        for (Row row : dataSet.copy()) {
            ids.add(row.getLong("id"));
        }
        Set<Long> voucheredIds = new HashSet<>(16);
        QFilter voucherFilter = new QFilter("costrecordid", "in", ids);
        voucherFilter.and("vouchertype", "=", getCheckVoucherType());
        for (DynamicObject voucher : QueryServiceHelper.query("cal_voucher", "costrecordid", voucherFilter.toArray())) {
            voucheredIds.add(voucher.getLong("costrecordid"));
        }
        List<ExceptionObj> exceptionObjs = new ArrayList<>(16);
        for (Row row : dataSet) {
            if (voucheredIds.contains(row.getLong("id"))) {
                continue;
            }
            String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”的核算成本记录“%2$s”未生成类型为“%3$s”的凭证。",
                    "VoucherBaseDataCheck_0", "fi-cal-business", new Object[0]),
                    row.getString("costaccountnumber"), row.getString("billno"), getCheckVoucherType());
            exceptionObjs.add(new ExceptionObj(row.getLong("id"), getDataEntityType(), msg));
        }
        return exceptionObjs;
    }
}
