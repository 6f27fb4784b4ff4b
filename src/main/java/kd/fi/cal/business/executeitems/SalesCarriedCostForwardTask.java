/*
 * Acts as the sales cost carry-forward voucher step of a settlement task. doExecute does no work
 * and always reports a confirm status, leaving the user to check by hand. getSourcePageParam
 * returns a single list page of cost record sub-entries, with a voucher filter limited to the
 * context's cost account and period.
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
 * 销售成本结转凭证
 */
public class SalesCarriedCostForwardTask implements ICalcSettleRefTask{
	
	@Override
	public String doExecute(String params) {
		CalcSettleResult result = new CalcSettleResult();
		// Nothing is processed here; the confirm status hands the decision to the user, who checks
		// the page built by getSourcePageParam.
		result.setStatus(CalcSettleEnum.SETTLESTATUS_CONFIRM.getValue());
		return JSON.toJSONString(result);
	}
	
	@Override
    public String getSourcePageParam(String params) {
		CalcSettleContext context = JSON.parseObject(params, CalcSettleContext.class);
    	List<SettleJumpPage> jumpPages = new ArrayList<>(10);
    	SettleJumpPage page = new SettleJumpPage();
    	page.setName(ResManager.loadKDString("销售成本结转凭证", "SalesCarriedCostForwardTask_1", "fi-cal-business", new Object[0]));
    	page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
    	page.setSourcepage("cal_costrecord_subentity");
    	Map<String, Object> param = new HashMap<>(10);
    	param.put("pagetype", "E");
    	param.put("sqlQuery", true);
    	param.put("isShowTitle", true);
    	param.put("source", "QueryVoucherItemTask");
    	param.put("calorg", context.getOrgId());
    	param.put("costaccount", context.getCostaccountId());
    	// The filter is passed in its string form so it can travel inside the JSON page
    	// parameters.
    	QFilter q = new QFilter("costaccount", "=", context.getCostaccountId());
    	q.and("period", "=", context.getPeriodId());
    	param.put("voucherFilter", q.toString());
    	page.setParam(param);
    	jumpPages.add(page);
    	return JSON.toJSONString(jumpPages);
    }
}
