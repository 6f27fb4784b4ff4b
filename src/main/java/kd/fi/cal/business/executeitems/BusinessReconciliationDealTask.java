/*
 * Handles the business reconciliation step of outbound costing, which the user finishes by hand.
 * doExecute does no work and only returns a CONFIRM status. getSourcePageParam checks the user's
 * reconciliation permission on the context's org and, if it is granted, returns a one-page list
 * that opens the reconciliation form for the cal app. Unlike the data check, a missing permission
 * here throws instead of returning a failed result.
 */
package kd.fi.cal.business.executeitems;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.business.executeitems.itask.ICalcSettleRefTask;
import kd.fi.cal.business.executeitems.model.CalcSettleContext;
import kd.fi.cal.business.executeitems.model.CalcSettleEnum;
import kd.fi.cal.business.executeitems.model.CalcSettleResult;
import kd.fi.cal.business.executeitems.model.SettleJumpPage;

/**
 * description:出库核算-业务对账处理任务
 */
public class BusinessReconciliationDealTask  implements ICalcSettleRefTask {
    @Override
    public String doExecute(String context) {
        CalcSettleResult result = new CalcSettleResult();
        // Only the status is set, with no remark and no jump pages, so the user confirms the step.
        result.setStatus(CalcSettleEnum.SETTLESTATUS_CONFIRM.getValue());
        return JSON.toJSONString(result);
    }

    @Override
    public String getSourcePageParam(String context) {
        CalcSettleContext settleContext = JSON.parseObject(context, CalcSettleContext.class);
        List<SettleJumpPage> jumpPages = new ArrayList<>(10);
        long userId = Long.parseLong(RequestContext.get().getUserId());
        int permission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", settleContext.getOrgId(), "/KIUHEXROK3D",
                "ai_reconciliation_index", "4730fc9f000008ae");
        // A value of zero or below throws a KDBizException, so the caller gets an exception, not
        // JSON.
        if (permission <= 0) {
            throw new KDBizException(ResManager.loadKDString("当前用户无对账权限", "BusinessReconciliationDealTask_2", "fi-cal-business", new Object[0]));
        }
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("业务对账处理", "BusinessReconciliationDealTask_1", "fi-cal-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_FORM.getValue());
        page.setSourcepage("ai_reconciliation_index");
        Map<String, Object> param = new HashMap<>(10);
        // The form gets only these fixed values; from the context only the org id is used, and
        // only for the permission check.
        param.put("appNumber", "cal");
        param.put("isShowTitle", "true");
        page.setParam(param);
        jumpPages.add(page);
        // The bare list of pages is serialized here, not a CalcSettleResult.
        return JSON.toJSONString(jumpPages);
    }
}
