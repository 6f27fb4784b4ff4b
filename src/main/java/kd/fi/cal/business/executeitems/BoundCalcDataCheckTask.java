/*
 * Runs the data check that must pass before outbound costing, for the one org and cost account
 * named in the JSON context, and returns a JSON CalcSettleResult. doExecute first checks the
 * user's permission on the org and fails at once if it is missing. Otherwise it reads the org and
 * cost account names, builds a check task under a newly generated plan id and runs it
 * synchronously. It then reads the results stored under that plan id to set pass or fail, and
 * attaches a page that opens the result record. The same plan id has to reach the task, the status
 * query and the result lookup.
 */
package kd.fi.cal.business.executeitems;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.DataCheckTask;
import kd.fi.cal.business.datacheck.DataCheckTaskExecutor;
import kd.fi.cal.business.datacheck.DataCheckTaskFactory;
import kd.fi.cal.business.executeitems.itask.ICalcSettleRefTask;
import kd.fi.cal.business.executeitems.model.CalcSettleContext;
import kd.fi.cal.business.executeitems.model.CalcSettleEnum;
import kd.fi.cal.business.executeitems.model.CalcSettleResult;
import kd.fi.cal.business.executeitems.model.SettleJumpPage;
import kd.fi.cal.common.util.CommonUtils;

/**
 * description:出库核算-数据检查任务
 */
public class BoundCalcDataCheckTask implements ICalcSettleRefTask {
    @Override
    public String doExecute(String context) {
        // The plan id is made before the task runs so that the later checkplan queries can find
        // the rows this run writes.
        Long planId = ID.genLongId();
        CalcSettleContext settleContext = JSON.parseObject(context, CalcSettleContext.class);
        CalcSettleResult result = new CalcSettleResult();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // A result of zero or below counts as no permission: the step fails with a message and no
        // check is run.
        int permission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", settleContext.getOrgId(), "/KIUHEXROK3D",
                "cal_out_calculate", "4730fc9f000025ae");
        if (permission <= 0) {
            result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
            result.setRemark(ResManager.loadKDString("当前用户无出库核算计算权限", "BoundCalcDataCheckTask_4", "fi-cal-business", new Object[0]));
            return JSON.toJSONString(result);
        }
        // Both queries filter on a single id from the context, and each dataset is read only once,
        // by getNamesString.
        DataSet calOrgSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org",
                "id,name", new QFilter("id", "=", settleContext.getOrgId()).toArray(), null);
        DataSet costAccountSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                "id,name", new QFilter("id", "=", settleContext.getCostaccountId()).toArray(), null);
        DataCheckTaskExecutor dct = new DataCheckTaskExecutor();
        DataCheckParam param = new DataCheckParam();
        param.setCalorg(Sets.newHashSet(settleContext.getOrgId()));
        param.setCostAccount(Sets.newHashSet(settleContext.getCostaccountId()));
        // The factory builds the task from a fixed id; plan id, type, names and purpose must be
        // set on it before it is submitted.
        DataCheckTask task = DataCheckTaskFactory.createDataCheckTask(1228995490352290816L);
        task.setPlanId(planId);
        task.setPlanType("cal_datacheck_task");
        task.setCalorg(this.getNamesString(calOrgSet));
        task.setCostaccount(this.getNamesString(costAccountSet));
        task.setPurpose("D");
        // The task has to be committed before getCheckStatus runs, because the status is read from
        // the results this run writes under planId.
        dct.commitSync(task, param);
        String flag = this.getCheckStatus(planId);
        // getCheckStatus returns text, so the pass branch is taken only for the exact string
        // "true".
        if ("true".equals(flag)) {
            result.setStatus(CalcSettleEnum.SETTLESTATUS_SUCC.getValue());
            result.setRemark(ResManager.loadKDString("检查通过。", "BoundCalcDataCheckTask_1", "fi-cal-business", new Object[0]));
        } else {
            result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
            result.setRemark(ResManager.loadKDString("出库核算前检查项不通过，请联查报告查看结果。", "BoundCalcDataCheckTask_2", "fi-cal-business", new Object[0]));
        }

        QFilter qFilter = new QFilter("checkplan", "=", planId);
        // Only one result record is fetched for the plan; if there is none, the jump page below
        // carries no id.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_datacheck_result", "id", new QFilter[]{qFilter});
        //跳转单据
        List<SettleJumpPage> jumpPages = new ArrayList<>(10);
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("检查结果详情", "BoundCalcDataCheckTask_3", "fi-cal-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
        page.setSourcepage("cal_datacheck_result");
        Map<String, Object> customParam = new HashMap<>(10);
        // With no result found, the page is still added, but with an empty param map.
        if (dynamicObject != null) {
            customParam.put("id", dynamicObject.getLong("id"));
        }
        page.setParam(customParam);
        jumpPages.add(page);
        result.setJumpPages(jumpPages);
        return JSON.toJSONString(result);
    }

    @Override
    public String getSourcePageParam(String context) {
        return null;
    }


    /**
     * 获取在某一列上处理后拼接起来的结果
     * 将dataset中name列的值从数据集中拿出来用逗号拼接起来，去除逗号，再判断字符长度是否超出254，最终返回拼接后的字符串。
     *
     * @param dataSet dataSet数据集
     * @return 拼接后的名称字符串
     */
    private String getNamesString(DataSet dataSet) {
        StringBuilder names = new StringBuilder();
        for (Row row : dataSet) {
            names.append(row.getString("name")).append(',');
        }
        String nameString = CommonUtils.trimComma(names.toString());
        // For example, a joined string of 300 characters is cut to its first 254, and trimComma
        // runs again so that a cut ending on a separator is cleaned too; an empty dataset gives an
        // empty string.
        if (nameString.length() > 254) {
            nameString = nameString.substring(0, 254);
            return CommonUtils.trimComma(nameString);
        } else {
            return nameString;
        }

    }

    /**
     * 查询所有检查结果，若有一个为不通过，则方法返回false，其余情况返回true
     *
     * @param reportId 检查方案id
     * @return string
     */
    private String getCheckStatus(Long reportId) {
        // The default is "true", so a plan with no result rows counts as passed.
        String flag = "true";
        QFilter q = new QFilter("checkplan", "=", reportId);
        DataSet checkResultDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_datacheck_result",
                "id,entryentity.entrystatus", q.toArray(), null);
        // Each row is one entry of a result, and the first entry with status "B" ends the loop.
        for (Row row : checkResultDataSet) {
            String status = row.getString("entryentity.entrystatus");
            if ("B".equals(status)) {
                flag = "false";
                break;
            }
        }
        return flag;
    }
}
