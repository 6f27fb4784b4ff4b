/*
 * Closes the costing accounts of every owner linked to the context's accounting org as one step of
 * a settlement run, and returns the outcome as JSON. doExecute parses the context and builds one
 * close parameter per owner through buildCloseParam. It attaches a jump page to the close-log
 * list, then checks the user's permission and each owner's last close date. It hands the
 * parameters to CloseAccountFacade and polls the close-log entity until the logs written after
 * that call report. getSourcePageParam builds the same kind of log-list page for a single owner
 * without closing anything.
 */
package kd.fi.cal.business.executeitems;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.business.account.CloseAccountFacade;
import kd.fi.cal.business.account.CloseAccountParamBuilder;
import kd.fi.cal.business.executeitems.itask.ICalcSettleRefTask;
import kd.fi.cal.business.executeitems.model.CalcSettleContext;
import kd.fi.cal.business.executeitems.model.CalcSettleEnum;
import kd.fi.cal.business.executeitems.model.CalcSettleResult;
import kd.fi.cal.business.executeitems.model.SettleJumpPage;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.model.CloseAccountParam;
import kd.fi.cal.common.util.DateUtils;

/**
 * description:出库核算-关账任务
 */
public class CloseAccountTask implements ICalcSettleRefTask {

    /**
     * Used only to record an interruption of the polling sleep in doExecute.
     */
    private static final Log logger = LogFactory.getLog(CloseAccountTask.class);

    /**
     * Returns a serialized CalcSettleResult whose confirm flag is always false; when the org has
     * no owners, no status or remark is set and no page is attached.
     */
    @Override
    public String doExecute(String context) {
        CalcSettleContext settleContext = JSON.parseObject(context, CalcSettleContext.class);
        CloseAccountParam[] params = this.buildCloseParam(settleContext);
        CalcSettleResult result = new CalcSettleResult();
        result.setConfirm(false);
        if (params.length > 0) {
            List<SettleJumpPage> jumpPages = this.getPages(params);
            result.setJumpPages(jumpPages);
            long userId = Long.parseLong(RequestContext.get().getUserId());
            // The settle context's org is checked on the org dimension; a result of zero or less
            // stops the task before any owner is checked or closed.
            int permission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", settleContext.getOrgId(),
                    "/KIUHEXROK3D", "cal_closeaccount", "/O6GR+6VXPQ2");
            if (permission <= 0) {
                result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
                result.setRemark(ResManager.loadKDString("当前用户无关账权限", "CloseAccountAndDataCheckTask_7", "fi-cal-business", new Object[0]));
                return JSON.toJSONString(result);
            }
            for (CloseAccountParam param : params) {
                // An owner passes only when it has no previous close or its previous close day is
                // strictly earlier than the new close day; an equal or later last close date
                // counts as already closed.
                if (param.getLastCloseDate() == null || param.getLastCloseDate().before(param.getCloseDate())) {
                    continue;
                }
                // The first owner that fails the date check names the failure, and no owner is
                // closed.
                result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
                result.setRemark(String.format(
                        ResManager.loadKDString("货主【%1$s】已关账", "CloseAccountAndDataCheckTask_1", "fi-cal-business", new Object[0]),
                        param.getOwner().getString("name")));
                return JSON.toJSONString(result);
            }
            // Captured before the facade call so the polling filter on operationtime only matches
            // logs written by this close run, not older ones.
            Date now = new Date();
            CloseAccountFacade closeAccountFacade = new CloseAccountFacade();
            Map<Long, String> failMap = closeAccountFacade.doCloseAccount(params);
            // Any entry fails the whole task; only the messages are kept, joined with ';', and the
            // owner keys are dropped.
            if (!failMap.isEmpty()) {
                result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
                StringJoiner stringJoiner = new StringJoiner(";");
                for (Map.Entry<Long, String> entry : failMap.entrySet()) {
                    String value = entry.getValue();
                    stringJoiner.add(value);
                }
                result.setRemark(stringJoiner.toString());
                return JSON.toJSONString(result);
            }
            // The loop ends only when every matching log is marked and successful, a marked log is
            // unsuccessful, or the query finds no log at all.
            boolean flag = true;
            while (flag) {
                Set<Long> ownerIds = new HashSet<>(16);
                Set<Date> dates = new HashSet<>(16);
                for (CloseAccountParam param : params) {
                    ownerIds.add(param.getOwnerid());
                    dates.add(param.getCloseDate());
                }
                // Logs are matched by owner, by expected date equal to one of the close dates, by
                // close type 'A', and by being written after the captured time.
                QFilter qFilter = new QFilter("owner", "in", ownerIds);
                qFilter.and("expectdate", "in", dates);
                qFilter.and("closetype", "=", "A");
                qFilter.and("operationtime", ">", now);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_closeaccountlog", "checkresult,success", new QFilter[]{qFilter});
                // An empty query ends the loop with a failure at once; there is no retry for logs
                // that do not yet exist.
                if (dynamicObjects == null || dynamicObjects.isEmpty()) {
                    result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
                    result.setRemark(ResManager.loadKDString("未找到对应关账日志。", "CloseAccountAndDataCheckTask_2", "fi-cal-business", new Object[0]));
                    break;
                }
                // Logs whose checkresult lacks this localized marker are treated as not ready:
                // each one costs a two-second sleep, and the whole query is repeated on the next
                // pass.
                String checkResult = ResManager.loadKDString("详情", "CloseAccountAndDataCheckTask_3", "fi-cal-business", new Object[0]);
                // Counts marked logs in the current pass, so success needs every log so far to be
                // marked; with three logs all marked and successful, size reaches 3 on the third
                // log and the loop ends with success, but if the second is unmarked size is only 2
                // at the third and the loop queries again.
                int size = 0;
                for (DynamicObject dynamicObject : dynamicObjects) {
                    if (dynamicObject.getString("checkresult").contains(checkResult)) {
                        size++;
                        if (dynamicObject.getBoolean("success")) {
                            if (size == dynamicObjects.size()) {
                                result.setStatus(CalcSettleEnum.SETTLESTATUS_SUCC.getValue());
                                result.setRemark(ResManager.loadKDString("执行成功。", "CloseAccountAndDataCheckTask_4", "fi-cal-business", new Object[0]));
                                flag = false;
                            }
                        } else {
                            // A single marked log with success false fails the task and stops
                            // scanning the remaining logs.
                            result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
                            result.setRemark(ResManager.loadKDString("执行失败，请联查关账日志。", "CloseAccountAndDataCheckTask_5", "fi-cal-business", new Object[0]));
                            flag = false;
                            break;
                        }
                    } else {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            WriteLogHelper.writeErrorLog(logger, "CloseAccountTask-doExecute", e);
                        }
                    }
                }
            }
        }
        return JSON.toJSONString(result);
    }

    /**
     * Builds a single jump page listing close logs whose owner is any of the parameters' owners;
     * duplicate owners collapse in the id set and in the id-to-name map passed as calorg.
     */
    private List<SettleJumpPage> getPages(CloseAccountParam[] param) {
        Set<Long> ids = new HashSet<>(16);
        Map<String, String> calOrgIdNameMap = new HashMap<>(16);
        for (CloseAccountParam closeAccountParam : param) {
            ids.add(closeAccountParam.getOwner().getLong("id"));
            calOrgIdNameMap.put(closeAccountParam.getOwner().getString("id"), closeAccountParam.getOwner().getString("name"));
        }
        List<SettleJumpPage> jumpPages = new ArrayList<>(10);
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("关账日志列表", "CloseAccountAndDataCheckTask_6", "fi-cal-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("cal_closeaccountlog");
        Map<String, Object> customParam = new HashMap<>(10);
        QFilter q = new QFilter("owner", "in", ids);
        customParam.put("filter", q.toString());
        customParam.put("calorg", calOrgIdNameMap);
        page.setParam(customParam);
        jumpPages.add(page);
        return jumpPages;
    }

    /**
     * Builds the close-log page for the context's org without closing; only the first
     * accounting-system row found is used, so the filter matches that one owner.
     */
    @Override
    public String getSourcePageParam(String context) {
        CalcSettleContext settleContext = JSON.parseObject(context, CalcSettleContext.class);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_accountingsys", "bizorgentry.bizorg as ownerid,bizorgentry.bizorg.name name",
                new QFilter[]{new QFilter("bizorgentry.bizacctorg", "=", settleContext.getOrgId())});
        Map<String, String> calOrgIdNameMap = new HashMap<>(16);
        calOrgIdNameMap.put(dynamicObject.getString("ownerid"), dynamicObject.getString("name"));
        List<SettleJumpPage> jumpPages = new ArrayList<>(10);
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("关账日志列表", "CloseAccountAndDataCheckTask_6", "fi-cal-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("cal_closeaccountlog");
        Map<String, Object> param = new HashMap<>(10);
        QFilter q = new QFilter("owner", "=", dynamicObject.getLong("ownerid"));
        param.put("filter", q.toString());
        param.put("calorg", calOrgIdNameMap);
        page.setParam(param);
        jumpPages.add(page);
        return JSON.toJSONString(jumpPages);
    }

    /**
     * Collects the enabled check items of data-check tasks with purpose 'C', then makes one close
     * parameter per owner row of the org's accounting system; the same check-item map instance is
     * set on every parameter.
     */
    private CloseAccountParam[] buildCloseParam(CalcSettleContext settleContext) {
        List<CloseAccountParam> list = new ArrayList<>(16);
        QFilter filter = new QFilter("purpose", "=", "C");
        filter.and("entryentity.entryenable", "=", Boolean.TRUE);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_datacheck_task", "purpose,entryentity.checkitem id,entryentity.level level", new QFilter[]{filter});
        Map<String, Map<Long, String>> allCheckItemMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            //检查项ID
            Long itemId = dynamicObject.getLong("id");
            String level = dynamicObject.getString("level");
            String purpose = dynamicObject.getString("purpose");
            // Get-or-create per purpose; a repeated item id overwrites its level with the last row
            // read.
            Map<Long, String> checkItemMap = allCheckItemMap.get(purpose);
            if (checkItemMap == null) {
                checkItemMap = new HashMap<>(16);
            }
            checkItemMap.put(itemId, level);
            allCheckItemMap.put(purpose, checkItemMap);
        }
        QFilter ownerFilter = new QFilter("bizorgentry.bizacctorg", "=", settleContext.getOrgId());
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bd_accountingsys", "bizorgentry.bizorg as ownerid", new QFilter[]{ownerFilter});
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            CloseAccountParam param = new CloseAccountParam();
            DynamicObject ownerDyo = BusinessDataServiceHelper.loadSingleFromCache(dynamicObject.getLong("ownerid"), "bos_org");
            // Queried inside the loop for the context's org, so every owner gets the same close
            // day, the start of that org's current-period maximum end date.
            Map<Long, Date> calOrgIdCurPeriodMaxEndDateMap = CloseAccountParamBuilder.getCalOrgCurPeriodMaxEndDateMap(Sets.newHashSet(settleContext.getOrgId()));
            // When an owner has no close record, info is null and lastCloseDate stays null, which
            // lets doExecute close that owner.
            Map<Long, DynamicObject> lastCloseAcctDycMap = CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(Sets.newHashSet(ownerDyo.getLong("id")));
            DynamicObject info = lastCloseAcctDycMap.get(ownerDyo.getLong("id"));
            Date maxEndDate = calOrgIdCurPeriodMaxEndDateMap.get(settleContext.getOrgId());
            param.setCheckItems(allCheckItemMap);
            param.setOwner(ownerDyo);
            param.setCloseDate(DateUtils.getDayStartTime(maxEndDate));
            param.setLastCloseDate(info == null ? null : info.getDate("closedate"));
            param.setOwnerId(ownerDyo.getLong("id"));
            list.add(param);
        }
        CloseAccountParam[] array = list.toArray(new CloseAccountParam[list.size()]);
        return array;
    }
}
