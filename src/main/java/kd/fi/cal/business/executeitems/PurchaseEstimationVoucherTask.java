/*
 * A settlement step that does no work when executed: doExecute only returns a confirm status. Its
 * source page opens the cost-record list set up for purchase estimate voucher handling, scoped to
 * the context's organization, cost account and accounting period.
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
 * 采购暂估凭证处理-核算记账
 */
public class PurchaseEstimationVoucherTask implements ICalcSettleRefTask {
    @Override
    public String doExecute(String context) {
        // The context is ignored and nothing is processed; every call returns the confirm status.
        CalcSettleResult result = new CalcSettleResult();
        result.setStatus(CalcSettleEnum.SETTLESTATUS_CONFIRM.getValue());
        return JSON.toJSONString(result);
    }


    @Override
    public String getSourcePageParam(String context) {
        // The context must parse as a CalcSettleContext, whose organization, cost account and
        // period ids feed the page parameters below.
        CalcSettleContext settleContext = JSON.parseObject(context, CalcSettleContext.class);
        List<SettleJumpPage> jumpPages = new ArrayList<>(10);
        SettleJumpPage page = new SettleJumpPage();
        // 卡片标题
        page.setName(ResManager.loadKDString("采购暂估凭证处理", "PurchaseEstimationVoucherTask_1", "fi-cal-business", new Object[0]));
        //卡片打开方式
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        // 页面标识
        page.setSourcepage("cal_costrecord_subentity");
        Map<String, Object> param = new HashMap<>(10);
        param.put("pagetype", "B");//页面类型
        // These flags are handed to the target page as they are and are not read anywhere else
        // here.
        param.put("sqlQuery", true);
        param.put("isShowTitle", true);
        param.put("source", "QueryVoucherItemTask");//数据源标识
        param.put("calorg", settleContext.getOrgId());//核算组织
        param.put("costaccount", settleContext.getCostaccountId());//成本账簿
        //成本账簿+核算期间
        QFilter q = new QFilter("costaccount", "=", settleContext.getCostaccountId());
        q.and("period", "=", settleContext.getPeriodId());
        param.put("voucherFilter",q.toString());//冗余filter字符串
        page.setParam(param);
        jumpPages.add(page);

        return JSON.toJSONString(jumpPages);
    }
}
