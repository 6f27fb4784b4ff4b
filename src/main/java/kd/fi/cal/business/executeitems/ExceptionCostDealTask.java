/*
 * Implements a settlement step that does no work of its own: doExecute ignores its input and
 * reports a confirm status, while getSourcePageParam turns the JSON task context into a one-page
 * jump list. That page opens the cal_in_expbillcost form, seeded with the context's cost account
 * and organization ids, and both methods return their results as JSON strings.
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
 * @description: 异常成本数据处理
 */
public class ExceptionCostDealTask implements ICalcSettleRefTask {

    @Override
    public String doExecute(String taskContextJson) {
        // The argument is never parsed, so any context, even an empty one, yields the same confirm
        // result.
        CalcSettleResult calcSettleResult = new CalcSettleResult();
        calcSettleResult.setStatus(CalcSettleEnum.SETTLESTATUS_CONFIRM.getValue());
        return JSON.toJSONString(calcSettleResult);
    }


    @Override
    public String getSourcePageParam(String taskContextJson) {
        CalcSettleContext calcSettleContext = JSON.parseObject(taskContextJson, CalcSettleContext.class);
        List<SettleJumpPage> pageList = new ArrayList<>(10);
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("异常成本处理", "ExceptionCostDealTask_1", "fi-cal-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_FORM.getValue());
        page.setSourcepage("cal_in_expbillcost");
        Map<String, Object> paramMap = new HashMap<>(10);
        // Only the cost account and organization are passed; the context's period id is not sent
        // to this form.
        paramMap.put("cus_costaccount", calcSettleContext.getCostaccountId());
        paramMap.put("cus_orgid", calcSettleContext.getOrgId());
        page.setParam(paramMap);
        pageList.add(page);
        return JSON.toJSONString(pageList);
    }
}
