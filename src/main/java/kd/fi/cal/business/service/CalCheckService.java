/*
 * Runs a check action at once with retry disabled and turns the handler's errors into one message
 * per bill id.
 */
package kd.fi.cal.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.business.process.ErrorMsg;

/**
 * <p>
 * 核算校验服务：业务操作前的校验（如反审核校验），立即执行动作的处理器链，返回不通过的业务单据及原因
 * </p>
 */
public class CalCheckService {

    /**
     * @return key 为不通过的业务单据id，value 为原因；不针对单据的错误记到本次校验的每张单据上（无单据时 key 为0）
     */
    public Map<Long, String> doService(String actionName, Map params, DynamicObject[] bizBills) {
        // Params are copied so that adding noretry leaves the caller's map unchanged.
        Map checkParams = params == null ? new HashMap<>(16) : new HashMap<>(params);
        // 校验失败不重新排队
        checkParams.put("noretry", "TRUE");
        CalProcessHandle handle = new CalProcessHandle("CalCheckService", actionName, checkParams, bizBills);
        handle.handle();
        Map<Long, String> result = new HashMap<>(16);
        for (ErrorMsg error : handle.getErrors()) {
            if (error.getId() != null) {
                // Several messages for the same bill are joined with line breaks.
                result.merge(error.getId(), error.getErrorMsg(), (a, b) -> a + "\n" + b);
            } else if (bizBills == null || bizBills.length == 0) {
                result.merge(0L, error.getErrorMsg(), (a, b) -> a + "\n" + b);
            } else {
                // An error without an id is copied to every checked bill; for example, with two
                // bills both receive it.
                for (DynamicObject bill : bizBills) {
                    result.merge(bill.getLong("id"), error.getErrorMsg(), (a, b) -> a + "\n" + b);
                }
            }
        }
        return result;
    }
}
