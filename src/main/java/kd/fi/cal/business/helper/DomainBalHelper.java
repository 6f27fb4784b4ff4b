/*
 * Decides whether the domain balance should be updated, and can switch it off. Both steps depend
 * on finding an enabled bal_balanceinfo record numbered cal_domain_bal, alongside calculation
 * parameters read through CalDbParamServiceHelper.
 */
package kd.fi.cal.business.helper;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class DomainBalHelper {

    /**
     * 是否需要更新领域余额
     * 条件：新余额类型 且 领域余额已启用 且（B计算模式且不写明细报表，或开启更新领域余额参数）
     */
    public boolean needUpdateDomainBal() {
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        String calcModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALCULATEOUT_MODEL,null);
       Boolean updateDomainBal = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.UPDATE_DOMAIN_BAL);
        Boolean writeDtlRpt = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.MATRIX_WRITE_DTLRPT);
        // Because && binds tighter than ||, the update-domain-balance parameter alone makes this
        // true. For example, calcModel "A" with updateDomainBal true gives true, while "B" also
        // needs writeDtlRpt false.
        boolean needUpdateDomainBal =  ("B".equals( calcModel) && !writeDtlRpt) || updateDomainBal;
        boolean domainBalEnable = isDomainBalEnable();
        needUpdateDomainBal = isNewBalance && needUpdateDomainBal && domainBalEnable;
        return needUpdateDomainBal;
    }

    /**
     * Returns true when a bal_balanceinfo row has number cal_domain_bal and custstatus "0". The
     * query asks for at most one key, since only existence matters.
     */
    public boolean isDomainBalEnable() {
        boolean isEnable = false;
        QFilter domainBalFilter = new QFilter("number", "=", "cal_domain_bal");
        domainBalFilter.and("custstatus", "=", "0");
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bal_balanceinfo", domainBalFilter.toArray(), null, 1);
        if (ids.size() > 0) {
            isEnable = true;
        }
        return isEnable;
    }

    public void disableDomainBal(){
        boolean domainBalEnable = isDomainBalEnable();
        // When the record is not enabled there is nothing to disable, so the operation is not run.
        if(!domainBalEnable){
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignoreValidation", "true");
        // The disable runs in its own new transaction, with the permission flag set and validation
        // skipped through the options above, so it does not join the caller's transaction.
        try (TXHandle handler = TX.requiresNew()) {
            OperationServiceHelper.executeOperate("disable", "bal_balanceinfo", new Object[]{"cal_domain_bal"}, option);
        }
    }

}
