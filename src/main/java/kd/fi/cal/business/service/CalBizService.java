/*
 * Runs a cost-accounting action on a set of bills by building a CalProcessHandle and calling
 * handle(). A thread-local queue marks an outer doService call as active. While it is active,
 * further doService calls on the same thread are only appended to the queue, and the outer call
 * drains them in order once its own handler is done. An action and bill set seen again in the same
 * run is skipped if its params carry retry "1"; otherwise it runs once more with noretry "TRUE".
 * doServiceSync skips the queue and returns each failed bill's message.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.business.process.ErrorMsg;

/**
 * <p>
 * 核算业务服务：业务单据同步、核销、重估、结账等动作的入口，按动作执行处理器链（CalProcessHandle）。
 * doService 为排队执行：在一次执行中再次提交的动作排在其后依次执行；doServiceSync 立即执行并返回出错单据
 * </p>
 */
public class CalBizService {

    private static final Log logger = LogFactory.getLog(CalBizService.class);

    /**
     * 一次执行中排队的动作的上限，防止重试无休止
     */
    private static final int MAX_QUEUED = 1000;

    /**
     * Non-null only while an outer doService runs on this thread. Each entry is {actionName,
     * params, bizBills}.
     */
    private static final ThreadLocal<List<Object[]>> QUEUE = new ThreadLocal<>();

    public void doService(String actionName, Map params, DynamicObject[] bizBills) {
        List<Object[]> queue = QUEUE.get();
        // This is a nested call, so the action is queued for the outer call to run and is not run
        // here. Once MAX_QUEUED entries exist, the action is logged and dropped.
        if (queue != null) {
            if (queue.size() < MAX_QUEUED) {
                queue.add(new Object[]{actionName, params, bizBills});
            } else {
                logger.error("CalBizService queue is full, action dropped: " + actionName);
            }
            return;
        }
        queue = new ArrayList<>(16);
        QUEUE.set(queue);
        try {
            // An exception from this first handler reaches the caller, and finally still clears
            // the queue. Exceptions from queued tasks are logged and swallowed below.
            new CalProcessHandle(actionName, params, bizBills).handle();
            Set<String> done = new HashSet<>(16);
            done.add(taskKey(actionName, bizBills));
            // size() is read on every pass, so tasks queued by the handlers run in this loop are
            // run too.
            for (int i = 0; i < queue.size(); i++) {
                Object[] task = queue.get(i);
                Map taskParams = (Map) task[1];
                // 本次已执行过的同一动作与单据：处理器交回重试的（retry，业务日志已记错误）不在本次反复执行；
                // 加锁失败重新排队的再执行一次且不再排队，仍失败的记为业务错误，由业务日志重新执行
                if (!done.add(taskKey((String) task[0], (DynamicObject[]) task[2]))) {
                    if (taskParams != null && "1".equals(taskParams.get("retry"))) {
                        continue;
                    }
                    // Works on a copy so the caller's map never receives noretry.
                    taskParams = taskParams == null ? new HashMap<>(16) : new HashMap<>(taskParams);
                    taskParams.put("noretry", "TRUE");
                }
                try {
                    new CalProcessHandle((String) task[0], taskParams, (DynamicObject[]) task[2]).handle();
                } catch (RuntimeException e) {
                    logger.error("CalBizService " + task[0], e);
                }
            }
        } finally {
            QUEUE.remove();
        }
    }

    /**
     * Builds the action name plus each bill's primary key in array order, for example
     * "SUBMIT,1001,1002". The same bills in another order give a different key, and null bills
     * give just the action name.
     */
    private static String taskKey(String actionName, DynamicObject[] bills) {
        StringBuilder key = new StringBuilder(actionName);
        for (DynamicObject bill : bills == null ? new DynamicObject[0] : bills) {
            key.append(',').append(bill.getPkValue());
        }
        return key.toString();
    }

    public void doService(String actionName, Map params, Set<Long> bizBillIds, String entity) {
        // Loads the ids as full bills of the named entity, then takes the same queued path as the
        // array overload.
        DynamicObject[] bizBills = BusinessDataServiceHelper.load(bizBillIds.toArray(),
                MetadataServiceHelper.getDataEntityType(entity));
        doService(actionName, params, bizBills);
    }

    /**
     * @return 出错的业务单据id及错误信息，全部成功时为空
     */
    public Map<Long, String> doServiceSync(String actionName, Map params, DynamicObject[] bizBills) {
        // Runs immediately even inside a queued run, so the errors come from this handler alone.
        CalProcessHandle handle = new CalProcessHandle(actionName, params, bizBills);
        handle.handle();
        Map<Long, String> result = new HashMap<>(16);
        for (Map.Entry<Long, ErrorMsg> entry : handle.getErrorBillIdMsgMap().entrySet()) {
            result.put(entry.getKey(), entry.getValue().getErrorMsg());
        }
        return result;
    }
}
