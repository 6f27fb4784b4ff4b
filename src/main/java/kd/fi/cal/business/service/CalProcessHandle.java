/*
 * Runs one accounting action over a batch of business bills through a chain of processor classes.
 * The chain is named in a properties resource under the key of service type and action. handle()
 * writes a before-log and locks the bills; for an un-audit on CalBizService it also drops bills
 * that fail a legality check. It then runs each processor in configured order, and after each one
 * any bill with a recorded error leaves the rest of the chain. Errors from locking, checking,
 * processor exceptions and processor reports all collect in one list, which callers read raw or
 * merged per bill. Bills that processors hand back for retry are resubmitted as a new service
 * call.
 */
package kd.fi.cal.business.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.process.inner.SyncOpLegalChecker;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * <p>
 * 核算动作处理：按动作取处理器链（cal/bizprocess.properties），加锁、合法性校验、逐个处理器执行、记录业务日志，
 * 出错的单据不再进入后续处理器
 * </p>
 */
public class CalProcessHandle {

    private static final Log logger = LogFactory.getLog(CalProcessHandle.class);

    /**
     * Classpath resource read as UTF-8; each key is "serviceType.actionName" and each value is a
     * comma-separated list of processor class names.
     */
    private static final String CHAINS = "cal/bizprocess.properties";

    /**
     * Loaded once on first use by getChains and then shared by every instance.
     */
    private static Properties chains;

    /**
     * 忽略：处理器对单据无事可做（如已同步过的提交）
     */
    private static final String IGNORE = "6";

    /**
     * Used as the first part of the chain key and to decide whether the un-audit check applies.
     */
    private final String serviceType;
    private final String actionName;
    /**
     * Never null after construction, so reQueue and the processors can read it without a null
     * check.
     */
    private final Map params;
    /**
     * Kept unchanged for the after-action log, while handle() narrows a local copy as bills fail.
     */
    private final DynamicObject[] bizBills;
    /**
     * Rebuilt on each getErrorBillIdMsgMap call and reused as the returned map.
     */
    private final Map<Long, ErrorMsg> errorBillIdMsgMap = new HashMap<>(16);
    /**
     * Every error in the order it was found; removeErrorBills reads it to decide which bills stop.
     */
    private final List<ErrorMsg> errors = new ArrayList<>(16);

    public CalProcessHandle(String actionName, Map params, DynamicObject[] bizBills) {
        // Uses "CalBizService" as the service type, which is also the only type that gets the
        // un-audit check.
        this("CalBizService", actionName, params, bizBills);
    }

    public CalProcessHandle(String serviceType, String actionName, Map params, DynamicObject[] bizBills) {
        this.serviceType = serviceType;
        this.actionName = actionName;
        this.params = params == null ? new HashMap<>(16) : params;
        this.bizBills = bizBills;
    }

    public void handle() {
        // Built before any log or lock, so an action with no configured chain throws before a
        // before-log is written.
        List<AbstractBizProcessor> processors = createProcessors();
        CalProcessContext context = new CalProcessContext();
        context.setActionName(actionName);
        CalProcessLogHandle logHandle = new CalProcessLogHandle();
        logHandle.setCalProcessContext(context);
        // The returned log objects are passed back unchanged to afterActionLog in the finally
        // block.
        DynamicObject[] logs = logHandle.beforeActionLog(serviceType, actionName, params, bizBills);
        DynamicObject[] bills = bizBills;
        SyncLockHelper lockHelper = new SyncLockHelper(actionName, bills);
        try {
            lockHelper.setSyncParams(params);
            List<ErrorMsg> lockErrors = lockHelper.lock();
            // Lock failures count as bill errors, so the first removeErrorBills call drops those
            // bills from the chain.
            addErrors(lockErrors);
            logHandle.setMulErrorBizBillIds(lockErrors);
            // A null batch stays null, so the processors are still called with null bills.
            if (bills != null) {
                bills = lockHelper.getBizBillDycs();
            }
            if ("CalBizService".equals(serviceType) && ActionEnum.UN_AUDIT.getValue().equals(actionName)
                    && bills != null && bills.length > 0) {
                bills = checkUnAudit(context, bills);
            }
            // Stops early only when a non-null batch has become empty; a null batch runs the whole
            // chain.
            for (int i = 0; i < processors.size(); i++) {
                AbstractBizProcessor processor = processors.get(i);
                if (bills != null && bills.length == 0) {
                    break;
                }
                processor.setCalProcessContext(context);
                try {
                    processor.doProcessor(params, bills);
                } catch (Exception e) {
                    logger.error(processor.getClass().getName() + " " + actionName, e);
                    addProcessorException(processor, bills, e);
                }
                // The last flag lets an ignore result from the final processor count as a result.
                addProcessorErrors(processor.getErrors(), i == processors.size() - 1);
                // Also drops bills that earlier steps marked in error, since every error so far is
                // consulted.
                bills = removeErrorBills(bills);
            }
            // Runs only after the whole chain, so retries see the context's complete list.
            reQueue(context.getRetryBillDycs());
        } finally {
            // The release runs even if reQueue or an unchecked error escapes, and the after-log
            // gets copies of every error against the original input bills.
            lockHelper.close();
            for (DLock lock : context.getLockMap().values()) {
                lock.close();
            }
            context.getLockMap().clear();
            logHandle.afterActionLog(actionName, logs, copyErrors(), bizBills);
        }
    }

    /**
     * 交给业务日志的错误副本：日志把同一单据的错误合并到第一条上，不改动本次处理的错误
     */
    private List<ErrorMsg> copyErrors() {
        List<ErrorMsg> copies = new ArrayList<>(errors.size());
        for (ErrorMsg error : errors) {
            ErrorMsg copy = new ErrorMsg();
            copy.setId(error.getId());
            copy.setObject(error.getObject());
            copy.setErrorType(error.getErrorType());
            copy.setErrorMsg(error.getErrorMsg());
            copies.add(copy);
        }
        return copies;
    }

    /**
     * 反审核合法性校验，校验不通过的单据记错误并剔除
     */
    private DynamicObject[] checkUnAudit(CalProcessContext context, DynamicObject[] bills) {
        SyncOpLegalChecker checker = new SyncOpLegalChecker(bills, actionName);
        checker.setParams(params);
        checker.setCalProcessContext(context);
        checker.doCheck();
        for (Map.Entry<Long, SynBillErrInfo> entry : checker.getErrMap().entrySet()) {
            errors.add(new ErrorMsg(entry.getKey(), entry.getValue().getErrorType(), entry.getValue().getErrorMsg()));
        }
        return checker.getSuccessOpBizBillDycs().values().toArray(new DynamicObject[0]);
    }

    /**
     * 处理器整体抛出的异常记到本次处理的每张单据上，错误码与业务日志状态一致时使用该状态
     */
    private void addProcessorException(AbstractBizProcessor processor, DynamicObject[] bills, Exception e) {
        // Type "4" is used for any non-KDBizException. A KDBizException gets "3" unless its error
        // code equals a value of the "success" combo on cal_businesslog, in which case that value
        // is used. For example, an error code that matches a combo item value is stored as that
        // value.
        String errType = "4";
        if (e instanceof KDBizException) {
            errType = "3";
            String code = ((KDBizException) e).getErrorCode() == null ? null : ((KDBizException) e).getErrorCode().getCode();
            ComboProp successCbo = (ComboProp) EntityMetadataCache.getDataEntityType("cal_businesslog").getProperty("success");
            for (ValueMapItem item : successCbo.getComboItems()) {
                if (item.getValue().equals(code)) {
                    errType = item.getValue();
                    break;
                }
            }
        }
        // With no bills to attach it to, one error with no id is added directly;
        // getErrorBillIdMsgMap skips it later.
        if (bills == null || bills.length == 0) {
            ErrorMsg error = new ErrorMsg();
            error.setErrorType(errType);
            error.setErrorMsg(processor.getErrorMsg(e));
            errors.add(error);
            return;
        }
        for (DynamicObject bill : bills) {
            processor.addErrorMsg(bill, errType, processor.getErrorMsg(e));
        }
    }

    /**
     * 处理器的错误；忽略（IGNORE，该步骤对单据无事可做）的单据继续后续处理器，只有最后一个处理器的忽略记为结果
     */
    private void addProcessorErrors(List<ErrorMsg> errorMsgs, boolean last) {
        List<ErrorMsg> failed = new ArrayList<>(errorMsgs.size());
        for (ErrorMsg errorMsg : errorMsgs) {
            // For example, in a chain of three, a "6" from the first processor for bill 10 is
            // dropped, so bill 10 goes on. A "6" from the third processor is recorded.
            if (last || !IGNORE.equals(errorMsg.getErrorType())) {
                failed.add(errorMsg);
            }
        }
        addErrors(failed);
    }

    private void addErrors(List<ErrorMsg> errorMsgs) {
        for (ErrorMsg errorMsg : errorMsgs) {
            // Duplicate detection relies on ErrorMsg.equals, so the same object reported twice by
            // lock and processor is kept once.
            if (!errors.contains(errorMsg)) {
                errors.add(errorMsg);
            }
        }
    }

    private DynamicObject[] removeErrorBills(DynamicObject[] bills) {
        // Keeps a null batch null so that handle() does not mistake it for an emptied batch.
        if (bills == null) {
            return null;
        }
        Set<Long> errorIds = new HashSet<>(16);
        for (ErrorMsg errorMsg : errors) {
            // Errors with no id put null into the set, which matches no bill id.
            errorIds.add(errorMsg.getId());
        }
        List<DynamicObject> okBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            if (!errorIds.contains(bill.getLong("id"))) {
                okBills.add(bill);
            }
        }
        return okBills.toArray(new DynamicObject[0]);
    }

    /**
     * 处理器交给上下文重试的单据重新加入执行队列
     */
    private void reQueue(List<DynamicObject> retryBillDycs) {
        // Skipped when nothing needs a retry or when the caller passed the string "TRUE" under
        // "noretry". The resubmitted call gets a new map holding only retry=1, not the original
        // params.
        if (retryBillDycs.isEmpty() || "TRUE".equals(params.get("noretry"))) {
            return;
        }
        Map<String, String> param = new HashMap<>(16);
        param.put("retry", "1");
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                new Object[]{actionName, param, retryBillDycs.toArray(new DynamicObject[0])});
    }

    private List<AbstractBizProcessor> createProcessors() {
        // For example, service type "CalBizService" and action "AUDIT" look up
        // "CalBizService.AUDIT".
        String classNames = getChains().getProperty(serviceType + "." + actionName);
        if (classNames == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("核算动作“%1$s”没有配置处理器。",
                    "CalProcessHandle_0", "fi-cal-business", new Object[0]), actionName));
        }
        List<AbstractBizProcessor> processors = new ArrayList<>(4);
        // Names are trimmed, so "a.B, a.C" works. Configured order is run order, and each handle()
        // call gets fresh instances through the public no-arg constructor.
        for (String className : classNames.split(",")) {
            try {
                processors.add((AbstractBizProcessor) Class.forName(className.trim()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(className, e);
            }
        }
        return processors;
    }

    /**
     * Synchronized, so concurrent first calls load the resource only once.
     */
    private static synchronized Properties getChains() {
        if (chains == null) {
            Properties props = new Properties();
            try (InputStream in = CalProcessHandle.class.getClassLoader().getResourceAsStream(CHAINS)) {
                // A missing resource gives a null stream, and the reader's NullPointerException is
                // rethrown with load errors as IllegalStateException naming the resource.
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException | NullPointerException e) {
                throw new IllegalStateException(CHAINS, e);
            }
            chains = props;
        }
        return chains;
    }

    /**
     * @return 出错的业务单据id及其错误信息，同一单据多条错误合并
     */
    public Map<Long, ErrorMsg> getErrorBillIdMsgMap() {
        // Built from errors on each call, so errors added since the last call are included.
        errorBillIdMsgMap.clear();
        for (ErrorMsg errorMsg : errors) {
            if (errorMsg.getId() == null) {
                continue;
            }
            ErrorMsg old = errorBillIdMsgMap.get(errorMsg.getId());
            if (old == null) {
                // A new ErrorMsg holds the merge, so appending messages never changes the entries
                // in errors. The type of the first error for a bill is kept; for example, bill 7
                // with messages "A" then "B" ends with message "A\nB".
                errorBillIdMsgMap.put(errorMsg.getId(), new ErrorMsg(errorMsg.getId(), errorMsg.getErrorType(), errorMsg.getErrorMsg()));
            } else {
                old.setErrorMsg(old.getErrorMsg() + "\n" + errorMsg.getErrorMsg());
            }
        }
        return errorBillIdMsgMap;
    }

    public List<ErrorMsg> getErrors() {
        return errors;
    }
}
