/*
 * Supplies a settlement step whose execution is a fixed confirm and whose real output is
 * navigation: getSourcePageParam parses the JSON task context and builds a single list page over
 * cal_costrecord_subentity. The page parameters carry the organization and cost account, several
 * fixed display flags, and a filter string limiting records to the context's cost account and
 * period; the one-page list is returned as JSON.
 */
package kd.fi.cal.business.executeitems;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.executeitems.itask.ICalcSettleRefTask;
import kd.fi.cal.business.executeitems.model.CalcSettleContext;
import kd.fi.cal.business.executeitems.model.CalcSettleEnum;
import kd.fi.cal.business.executeitems.model.CalcSettleResult;
import kd.fi.cal.business.executeitems.model.SettleJumpPage;

/**
 * @description: 费用凭证处理
 */
public class ExpenseVoucherProcessingTask implements ICalcSettleRefTask {
    @Override
    public String doExecute(String taskContextJson) {
        // Like ExceptionCostDealTask, the context JSON is ignored and the status is always
        // confirm.
        CalcSettleResult calcSettleResult = new CalcSettleResult();
        calcSettleResult.setStatus(CalcSettleEnum.SETTLESTATUS_CONFIRM.getValue());
        return JSON.toJSONString(calcSettleResult);
    }

    @Override
    public String getSourcePageParam(String taskContextJson) {
        CalcSettleContext calcSettleContext = (CalcSettleContext) JSON.parseObject(taskContextJson, CalcSettleContext.class);
        List<SettleJumpPage> pageList = new ArrayList<>(10);
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("费用凭证处理", "ExpenseVoucherProcessingTask_1", "fi-cal-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("cal_costrecord_subentity");
        Map<String, Object> paramMap = new HashMap<>(10);
        paramMap.put("pagetype","G");
        paramMap.put("sqlQuery", Boolean.TRUE);
        paramMap.put("isShowTitle", Boolean.TRUE);
        paramMap.put("source","QueryVoucherItemTask");
        paramMap.put("calorg", calcSettleContext.getOrgId());
        paramMap.put("costaccount", calcSettleContext.getCostaccountId());
        // The filter is built as a QFilter but stored under voucherFilter in its toString form, so
        // the receiving page gets text rather than a filter object.
        final QFilter q = new QFilter("costaccount", "=", calcSettleContext.getCostaccountId());
        q.and("period", "=", calcSettleContext.getPeriodId());
        paramMap.put("voucherFilter", q.toString());
        page.setParam(paramMap);
        pageList.add(page);
        return JSON.toJSONString(pageList);
    }
}
