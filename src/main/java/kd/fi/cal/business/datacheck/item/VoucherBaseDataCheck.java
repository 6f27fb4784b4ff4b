/*
 * Subclasses supply the business filter, the voucher type and the date field. collectExceptionObj
 * loops over cost accounts and, for each one, limits records to the given date range or that
 * account's current period. It queries the matching cost records and reports each one that has no
 * cal_voucher row of the required type. The DataSet overload and getSelectedFields return null
 * here, so only the parameter overload performs the check.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * 凭证类检查项基类：按业务条件取期间内的核算成本记录，检查其是否已生成指定类型的凭证（cal_voucher.vouchertype），未生成的报出
 */
public abstract class VoucherBaseDataCheck extends DataEntityDataCheck {

    /** 业务条件 */
    protected abstract QFilter getBizQFilter();

    /** 应生成的凭证类型：B 暂估凭证，C 冲回凭证 */
    protected abstract String getCheckVoucherType();

    /** 按期间或日期范围过滤的日期字段 */
    protected abstract String getDateName();

    @Override
    protected String getDataEntityType() {
        return "cal_costrecord";
    }

    @Override
    protected Set<String> getSelectedFields() {
        return null;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        return null;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        List<ExceptionObj> result = new ArrayList<>(16);
        // When no account is given, every account returned by getAllValidCostAccount is checked.
        Set<Long> costAccounts = param.getCostAccount();
        if (costAccounts == null || costAccounts.isEmpty()) {
            costAccounts = getAllValidCostAccount();
        }
        // A null result means no organization restriction is added.
        QFilter calOrgFilter = analyseCalOrgFilter(param);
        for (Long costAccountId : costAccounts) {
            // filter.and adds to the returned object in place, so getBizQFilter is called once per
            // account. A subclass that returns a shared instance would carry conditions over from
            // earlier accounts.
            QFilter filter = getBizQFilter();
            filter.and("costaccount", QCP.equals, costAccountId);
            if (calOrgFilter != null) {
                filter.and(calOrgFilter);
            }
            // Both dates are needed; with only one of them set, the account's current period is
            // used instead.
            if (param.getStartDate() != null && param.getEndDate() != null) {
                filter.and(getDateName(), QCP.large_equals, param.getStartDate());
                filter.and(getDateName(), QCP.less_equals, param.getEndDate());
            } else {
                // An account with no current period is skipped and produces no report.
                DynamicObject period = getCurrentPeriod(costAccountId);
                if (period == null) {
                    continue;
                }
                filter.and(getDateName(), QCP.large_equals, period.getDate("begindate"));
                filter.and(getDateName(), QCP.less_equals, period.getDate("enddate"));
            }
            DynamicObjectCollection records = QueryServiceHelper.query("cal_costrecord",
                    "id,billno,costaccount.number costaccountnumber", filter.toArray());
            if (records.isEmpty()) {
                continue;
            }
            Set<Long> ids = new HashSet<>(records.size());
            for (DynamicObject record : records) {
                ids.add(record.getLong("id"));
            }
            // One voucher query per account covers all of that account's record ids.
            QFilter voucherFilter = new QFilter("costrecordid", QCP.in, ids);
            voucherFilter.and("vouchertype", QCP.equals, getCheckVoucherType());
            Set<Long> voucherRecordIds = new HashSet<>(ids.size());
            for (DynamicObject voucher : QueryServiceHelper.query("cal_voucher", "costrecordid", voucherFilter.toArray())) {
                voucherRecordIds.add(voucher.getLong("costrecordid"));
            }
            Set<Long> done = new HashSet<>(ids.size());
            for (DynamicObject record : records) {
                Long id = record.getLong("id");
                // done.add returns false the second time an id is seen, so each record is reported
                // at most once.
                if (voucherRecordIds.contains(id) || !done.add(id)) {
                    continue;
                }
                ExceptionObj exceptionObj = new ExceptionObj(id, "cal_costrecord");
                // The message is filled with the account number and bill number selected in the
                // query above.
                exceptionObj.setDescription(String.format(ResManager.loadKDString("成本账簿“%1$s”的核算成本记录“%2$s”未生成应有的凭证。",
                        "VoucherBaseDataCheck_0", "fi-cal-business", new Object[0]),
                        record.getString("costaccountnumber"), record.getString("billno")));
                result.add(exceptionObj);
            }
        }
        // An empty list means every record had its voucher, so the check passed.
        return result;
    }
}
