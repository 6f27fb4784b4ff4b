/*
 * Runs the outbound cost accounting step of a settlement workflow and returns its outcome as a
 * JSON CalcSettleResult. doExecute parses the context, checks the user's permission for the
 * organization, and then takes one of two paths. With no calcparam, it runs a pre-calculation data
 * check, calls the remote calculateOut service, runs a post-calculation check and reads the check
 * results. With a calcparam, it locks the cost account, confirms that the scheme's cost accounts
 * match, starts the scheme operation and polls cal_task until the task ends. The calTaskId found
 * while polling is what getProgress reads; jump pages lead to report, task or check-result pages.
 */
package kd.fi.cal.business.executeitems;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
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
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.util.CommonUtils;

public class OutboundAccountingTask implements ICalcSettleRefTask {
    private static final Log logger = LogFactory.getLog(OutboundAccountingTask.class);
    /**
     * Id of the cal_task row found while doExecute polls. It stays 0 until then, and getProgress
     * treats 0 as no progress, so progress calls on this instance depend on the executing call
     * having reached the polling loop.
     */
    Long calTaskId = 0L;

    @Override
    public String doExecute(String context) {
        // Starts with no status; every exit path below sets one before serializing.
        CalcSettleResult result = new CalcSettleResult();
        //context中的costAccountId 与 方案成本账簿一致
        CalcSettleContext settleContext = JSON.parseObject(context, CalcSettleContext.class);
        //出库核算计算工作台权限
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // The check returns an int, and any value of zero or below counts as denied. That case
        // ends with a failure before any query or calculation runs.
        int permission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", settleContext.getOrgId(), "/KIUHEXROK3D", "cal_out_calculate", "4730fc9f000025ae");
        if (permission<=0){
            result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
            result.setRemark(ResManager.loadKDString("当前用户无出库核算计算权限", "OutboundAccountingTask_6", "fi-cal-business", new Object[0]));
            return JSON.toJSONString(result);
        }
        logger.info("kd.fi.cal.business.executeitems.OutboundAccountingTask param==>{}", settleContext.toString());
        // A null or empty calcparam selects the check–calculate–check path; anything else selects
        // the scheme path in the else branch.
        if (settleContext.getCalcparam() == null || "".equals(settleContext.getCalcparam())) {
            // The organization and cost account names are read only to label the check task; the
            // check scope itself comes from the id sets put into param.
            DataSet beforeCalOrgSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bos_org", "id,name",
                    new QFilter("id", QCP.equals, settleContext.getOrgId()).toArray(), null);
            DataSet beforeCostAccountSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bd_costaccount", "id,name",
                    new QFilter("id", QCP.equals, settleContext.getCostaccountId()).toArray(), null);
            // The executor and param, holding the single-element org and account sets, are reused
            // unchanged for the post-calculation check.
            DataCheckTaskExecutor executor = new DataCheckTaskExecutor();
            DataCheckParam param = new DataCheckParam();
            //核算组织
            param.setCalorg(Sets.newHashSet(settleContext.getOrgId()));
            //成本账簿
            param.setCostAccount(Sets.newHashSet(settleContext.getCostaccountId()));
            //出库核算前检查
            Long beforePlanId = ID.genLongId();
            DataCheckTask beforeTask = DataCheckTaskFactory.createDataCheckTask(1228995490352290816L);
            beforeTask.setPlanId(beforePlanId);
            beforeTask.setPlanType("cal_datacheck_task");
            beforeTask.setCalorg(getNamesString(beforeCalOrgSet));
            beforeTask.setCostaccount(getNamesString(beforeCostAccountSet));
            beforeTask.setPurpose("D");
            // Runs synchronously, so the check results for beforePlanId are in place when
            // getCheckStatus reads them on the next line.
            executor.commitSync(beforeTask, param);
            String pass = getCheckStatus(beforePlanId);
            if (!"true".equals(pass)) {
                // A failed pre-check skips the calculation entirely; the result gets a failure
                // status and a link to the check result.
                setCheckJumpPage(result, beforePlanId, ResManager.loadKDString("出库核算前检查项不通过，请联查报告查看结果。", "BoundCalcDataCheckTask_5", "fi-cal-business", new Object[0]));
            } else {
                //出库核算操作
                try {
                    // The service receives a list holding one map with the cost account id, and
                    // null as its first argument.
                    List<Map<String, Object>> bizParamList = new ArrayList<>();
                    Map<String, Object> bizParam = new HashMap<>();
                    bizParam.put("costaccount", settleContext.getCostaccountId());
                    bizParamList.add(bizParam);
                    DispatchServiceHelper.invokeBizService("fi", "calx", "CalculateOutService", "calculateOut", new Object[]{null, bizParamList});
                } catch (Exception e) {
                    result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
                    result.setRemark(e.getMessage());
                    return JSON.toJSONString(result);
                }
                //出库核算后检查
                Long planId = ID.genLongId();
                DataSet calOrgSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bos_org", "id,name",
                        new QFilter("id", QCP.equals, settleContext.getOrgId()).toArray(), null);
                DataSet costAccountSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bd_costaccount", "id,name",
                        new QFilter("id", QCP.equals, settleContext.getCostaccountId()).toArray(), null);
                DataCheckTask task = DataCheckTaskFactory.createDataCheckTask(1234050040448761856L);
                task.setPlanId(planId);
                task.setPlanType("cal_datacheck_task");
                task.setCalorg(getNamesString(calOrgSet));
                task.setCostaccount(getNamesString(costAccountSet));
                task.setPurpose("E");
                executor.commitSync(task, param);

                //获取检查状态
                String flag = getCheckStatus(planId);
                // Only a passing post-check marks success and attaches the outbound accounting
                // report page for this account and organization.
                if ("true".equals(flag)) {
                    //更新工作台状态
                    result.setStatus(CalcSettleEnum.SETTLESTATUS_SUCC.getValue());
                    result.setRemark(ResManager.loadKDString("检查通过。", "BoundCalcDataCheckTask_1", "fi-cal-business", new Object[0]));
                    List<SettleJumpPage> jumpPages = getPages(settleContext.getCostaccountId(), settleContext.getOrgId());
                    result.setJumpPages(jumpPages);
                } else {
                    setCheckJumpPage(result, planId, ResManager.loadKDString("出库核算后检查项不通过，请联查报告查看结果。", "BoundCalcDataCheckTask_6", "fi-cal-business", new Object[0]));
                }
            }
        } else{
            // calcparam is read as a map whose calscheme entry holds the id of the
            // cal_query_scheme to run.
            Map<String,Long> map = SerializationUtils.fromJsonString(settleContext.getCalcparam(),Map.class);
            Long schemeId = map.get("calscheme");

            DLock costAccountLock = null;
            try {
                // The lock key includes the cost account id, so two runs on the same account
                // exclude each other while runs on different accounts do not. tryLock does not
                // wait; its failure throws, and the catch below turns that into the generic
                // failure result.
                costAccountLock = DLock.create("alx_calculateout#" + settleContext.getCostaccountId());
                if(!costAccountLock.tryLock()){
                    throw new KDBizException(ResManager.loadKDString("同一账簿下存在正在运行出库核算任务，请稍后再试", "OutboundAccountingTask_5", "fi-cal-business", new Object[0]));
                }
                //获取方案的成本账簿
                DynamicObject schDynamicObject = getSchemeDynamicObj(schemeId);
                // Every entry must carry the context's cost account; a single mismatch fails the
                // run. An empty collection, as from a scheme with no stored scheme string, passes.
                DynamicObjectCollection entry = schDynamicObject.getDynamicObjectCollection("entry");
                boolean flag = true;
                for (DynamicObject dynamicObject : entry) {
                    if(dynamicObject.getLong("costaccount.id") != settleContext.getCostaccountId()) {
                        flag = false;
                        break;
                    }
                }
                if(!flag){
                    result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
                    result.setRemark(ResManager.loadKDString("当前执行账簿与出库核算方案账簿不一致。", "OutboundAccountingTask_1", "fi-cal-business", new Object[0]));
                    return JSON.toJSONString(result);
                }
                // Captured before the operation starts, so the poll below only matches cal_task
                // rows whose starttime is at or after this run began.
                Date startDate = new Date();
                OperationResult operationResult = OperationServiceHelper.executeOperate("calout", "cal_query_scheme", new Long[]{schemeId});
                // A failed operation returns a failure with no remark; the finally block still
                // releases the lock.
                if(!operationResult.isSuccess()){
                    result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
                    return JSON.toJSONString(result);
                }
                try {
                    // An initial 3-second wait gives the started task time to create its cal_task
                    // row before the first lookup.
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    WriteLogHelper.writeErrorLog(logger, "OutboundAccountingTask-doExecute1", e);
                }
                // One counter serves both waiting states. With no task row, lookups run for i = 0
                // through 11, so about 3 s + 11 × 2 s = 25 s pass before it gives up with a
                // confirm status. Once a task exists, waiting continues with the same counter up
                // to i > 10000, about 20,000 seconds of 2-second sleeps.
                int i = 0;
                while (true) {
                    QFilter filter = new QFilter("queryscheme", "=", schemeId);
                    filter.and("starttime",">=",startDate);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_task", "id,status", new QFilter[]{filter});
                    if (dynamicObject == null) {
                        if (i > 10) {
                            result.setStatus(CalcSettleEnum.SETTLESTATUS_CONFIRM.getValue());
                            break;
                        }
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException e) {
                            WriteLogHelper.writeErrorLog(logger, "OutboundAccountingTask-doExecute2", e);
                        }
                        i++;
                    } else {
                        // Publishing the task id here lets getProgress report on the running task.
                        calTaskId = dynamicObject.getLong("id");
                        String status = dynamicObject.getString("status");
                        // Statuses B and C keep the loop waiting; any other status ends it.
                        if (status.equals("B") || status.equals("C")) {
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException e) {
                                WriteLogHelper.writeErrorLog(logger, "OutboundAccountingTask-doExecute3", e);
                            }
                            i++;
                            if (i > 10000) {
                                result.setStatus(CalcSettleEnum.SETTLESTATUS_CONFIRM.getValue());
                                break;
                            }
                        } else {
                            // A maps to success, D to failure, and every other status to confirm.
                            // In all three cases the report page is attached.
                            String outCalStatus = status.equals("A") ? CalcSettleEnum.SETTLESTATUS_SUCC.getValue() :
                                    status.equals("D") ? CalcSettleEnum.SETTLESTATUS_FAIL.getValue() : CalcSettleEnum.SETTLESTATUS_CONFIRM.getValue();
                            result.setStatus(outCalStatus);
                            List<SettleJumpPage> jumpPages = getPages(settleContext.getCostaccountId(), settleContext.getOrgId());
                            result.setJumpPages(jumpPages);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                logger.info("OutboundAccountingTask exception ==>{}", e);
                result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
                result.setRemark(ResManager.loadKDString("出库核算发生异常，请联系开发人员。", "OutboundAccountingTask_4", "fi-cal-business", new Object[0]));
            } finally {
                // The lock is released on every path, including the early returns inside the try
                // block.
                if (costAccountLock != null) {
                    costAccountLock.close();
                }
            }
        }
        return JSON.toJSONString(result);
    }

    /**
     * Reads the scheme's schemestr_tag JSON, takes its custfilters string and deserializes it as a
     * cal_out_calculate data object. An empty scheme string yields a blank object of that type.
     */
    private DynamicObject getSchemeDynamicObj(Long schemeId){
        QFilter filter = new QFilter("id", "=", schemeId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_query_scheme", "schemestr_tag", new QFilter[]{filter});
        String schemeJson = dynamicObject.getString("schemestr_tag");
        String entityId = "cal_out_calculate";
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
        if (StringUtils.isEmpty(schemeJson)){
            return new DynamicObject(type);
        }
        Map<String,Object> filterMap = SerializationUtils.fromJsonString(schemeJson, HashMap.class);
        String custfilters = (String)filterMap.get("custfilters");
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        DynamicObject fromDataDyc = (DynamicObject)jser.deserializeFromString(custfilters, (Object) null);
        // Loads the data referenced by the deserialized object, which doExecute needs when it
        // reads costaccount.id from each entry row.
        BusinessDataReader.loadRefence(new DynamicObject[]{fromDataDyc}, type);

        return fromDataDyc;
    }

    @Override
    public String getSourcePageParam(String context) {
        // The context is not used; the result is always one list page for cal_task with an empty
        // parameter map.
        List<SettleJumpPage> jumpPages = new ArrayList<>(10);
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("出库核算任务列表", "OutboundAccountingTask_2", "fi-cal-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("cal_task");
        Map<String, Object> param = new HashMap<>(10);
        page.setParam(param);
        jumpPages.add(page);
        return JSON.toJSONString(jumpPages);
    }

    @Override
    public boolean enableProgress() {
        return true;
    }

    @Override
    public int getProgress() {
        // Returns 0 until doExecute has found a cal_task row; after that it reads the task's
        // current progress on each call.
        if (calTaskId != 0L) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_task", "progress.progress as progress", new QFilter[]{new QFilter("id", "=", calTaskId)});
            return dynamicObject.getInt("progress");
        } else {
            return 0;
        }
    }

    /**
     * Builds one list page for the outbound accounting report. The cost account is passed both as
     * a filter string and as a custom key, and the organization only as a custom key.
     */
    private List<SettleJumpPage> getPages(Long costAccount, Long orgId) {
        List<SettleJumpPage> jumpPages = new ArrayList<>(10);
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("出库核算报告", "OutboundAccountingTask_3", "fi-cal-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("cal_calculateoutrpt");

        Map<String, Object> customParam = new HashMap<>(10);
        QFilter q = new QFilter("costaccount", "=", costAccount);
        customParam.put("filter", q.toString());
        customParam.put("cus_costaccount", costAccount);
        customParam.put("cus_orgId", orgId);
        page.setParam(customParam);
        jumpPages.add(page);
        return jumpPages;
    }

    /**
     * Joins every name from the data set with commas, trims the trailing comma and caps the text
     * at 254 characters. For example, a 260-character join is cut to 254, and trimComma runs again
     * so a cut that ends on a separator does not leave one behind.
     */
    private String getNamesString(DataSet dataSet) {
        StringBuilder names = new StringBuilder();
        for (Row row : dataSet) {
            names.append(row.getString("name"));
            names.append(',');
        }
        String nameString = CommonUtils.trimComma(names.toString());
        if (nameString.length() > 254) {
            //截取254个字符
            nameString = nameString.substring(0, 254);
            //再次去掉末尾逗号
            return CommonUtils.trimComma(nameString);
        }
        return nameString;
    }

    //1.返回false 最终总结果不通过
    //2.返回true 最终总结果通过
    private String getCheckStatus(Long reportId) {
        String flag = "true";
        QFilter q = new QFilter("checkplan", "=", reportId);
        // A single failing entry (status B) in any result row of the plan makes the whole check
        // fail. If no result rows exist, the method still returns "true".
        DataSet checkResultDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_datacheck_result", "id,entryentity.entrystatus", q.toArray(), null);
        for (Row row : checkResultDataSet) {
            String status = row.getString("entryentity.entrystatus");// B:不通过
            if ("B".equals(status)) {
                flag = "false";
                break;
            }
        }
        return flag;
    }

    /**
     * Marks the result as failed and replaces any jump pages with one bill page for the plan's
     * check result. If no result row exists, the page carries no id.
     */
    private void setCheckJumpPage(CalcSettleResult result, Long planId, String remark) {
        result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
        result.setRemark(remark);
        QFilter qFilter = new QFilter("checkplan", "=", planId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_datacheck_result", "id", new QFilter[]{qFilter});
        List<SettleJumpPage> jumpPages = new ArrayList<>(10);
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("检查结果详情", "BoundCalcDataCheckTask_3", "fi-cal-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
        page.setSourcepage("cal_datacheck_result");
        Map<String, Object> customParam = new HashMap<>(10);
        if (dynamicObject != null) {
            customParam.put("id", dynamicObject.getLong("id"));
        }
        page.setParam(customParam);
        jumpPages.add(page);
        result.setJumpPages(jumpPages);
    }
}
