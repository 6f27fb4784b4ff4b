/*
 * Holds per-run state for business log processing: a string-keyed map of distributed locks, the
 * action name, bills to retry and free-form custom parameters. The constructor creates all three
 * collections up front, so their getters never return null. Callers change the returned lock map
 * and retry list directly, since no copies are handed out.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;

/**
 * 核算日志处理上下文
 */
public class CalProcessContext {

    private Map<String, DLock> lockMap;

    /**
     * 操作名称
     */
    private String actionName;

    /**
     * 需要重试的单据
     */
    private List<DynamicObject> retryBillDycs;

    /**
     * 用户自定义参数
     */
    private Map<String, Object> customerParams;

    public CalProcessContext() {
        lockMap = new HashMap<>(16);
        retryBillDycs = new ArrayList<>(16);
        customerParams = new HashMap<>(16);
    }

    public Object getCustomerParams(String customerParamskey) {
        return customerParams.get(customerParamskey);
    }

    public void putCustomerParams(String customerParamskey, Object customerParamsValue) {
        customerParams.put(customerParamskey, customerParamsValue);
    }

    public Map<String, DLock> getLockMap() {
        return lockMap;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getActionName() {
        return actionName;
    }

    public List<DynamicObject> getRetryBillDycs() {
        return retryBillDycs;
    }

    /**
     * Null bills are ignored, so the retry list never holds null entries.
     */
    public void addRetryBillDyc(DynamicObject retryBillDyc) {
        if (retryBillDyc == null) {
            return;
        }
        retryBillDycs.add(retryBillDyc);
    }

}
