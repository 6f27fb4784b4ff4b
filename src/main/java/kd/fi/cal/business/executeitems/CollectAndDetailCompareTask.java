/*
 * Handles the step that compares the inventory summary ledger with its details during outbound
 * costing. doExecute only returns a CONFIRM status for the user to act on. getSourcePageParam
 * returns a one-page list that opens the summary-and-detail report, filled with the cost account,
 * org, period and currency from the JSON context. No permission check is made in either method.
 */
package kd.fi.cal.business.executeitems;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.business.executeitems.itask.ICalcSettleRefTask;
import kd.fi.cal.business.executeitems.model.CalcSettleContext;
import kd.fi.cal.business.executeitems.model.CalcSettleEnum;
import kd.fi.cal.business.executeitems.model.CalcSettleResult;
import kd.fi.cal.business.executeitems.model.SettleJumpPage;

/**
 * description:出库核算-汇总和明细账对账
 */
public class CollectAndDetailCompareTask implements ICalcSettleRefTask {

    @Override
    public String doExecute(String context) {
        CalcSettleResult result = new CalcSettleResult();
        // Nothing is compared here; the status only asks the user to confirm after viewing the
        // report.
        result.setStatus(CalcSettleEnum.SETTLESTATUS_CONFIRM.getValue());
        return JSON.toJSONString(result);
    }

    @Override
    public String getSourcePageParam(String context) {
        CalcSettleContext settleContext = JSON.parseObject(context, CalcSettleContext.class);
        List<SettleJumpPage> jumpPages = new ArrayList<>(10);
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("存货收发存汇总与明细对账", "CollectAndDetailCompareTask_1", "fi-cal-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_REPORT.getValue());
        page.setSourcepage("cal_gatherdetailrpt");
        Map<String, Object> param = new HashMap<>(10);
        // The context values are passed on unchanged under the report's cus_ keys, so the report
        // opens already filtered to this costing run.
        param.put("cus_costaccount", settleContext.getCostaccountId());
        param.put("cus_orgid", settleContext.getOrgId());
        param.put("cus_periodid", settleContext.getPeriodId());
        param.put("cus_currencyId", settleContext.getCurrencyId());
        page.setParam(param);
        jumpPages.add(page);
        return JSON.toJSONString(jumpPages);
    }
}
