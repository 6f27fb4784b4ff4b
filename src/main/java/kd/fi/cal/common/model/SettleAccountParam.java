/*
 * Holds the loaded data needed to settle or unsettle one cost account: the account object, the
 * current, next and previous period objects, a query scheme id, three flags and check items
 * grouped by purpose. It is the loaded counterpart of SimpleSettleAccountParam, which carries the
 * same content as ids and numbers. All fields are mutable and set through setters.
 */
package kd.fi.cal.common.model;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 结账参数：成本账簿及当前、下一、上一期间的数据，结账检查项
 */
public class SettleAccountParam {

    private DynamicObject costAccount;
    /**
     * Period data objects. Each stays null where no such period has been set, and no check here
     * ties them to the cost account.
     */
    private DynamicObject currentPeriod;
    private DynamicObject nextPeriod;
    private DynamicObject previousPeriod;
    private Long querySchemeId;
    /**
     * Flags copied from the request. Unlike CloseAccountParam, this class exposes getters for all
     * three.
     */
    private boolean checkStatus;
    private boolean updateSaveBill;
    private boolean updateSubmitBill;
    /** 检查项：用途（"C" 关账检查，"B" 结账检查） → 检查项id → 名称 */
    private Map<String, Map<Long, String>> checkItems;

    public DynamicObject getCostAccount() {
        return costAccount;
    }

    public void setCostAccount(DynamicObject costAccount) {
        this.costAccount = costAccount;
    }

    public DynamicObject getCurrentPeriod() {
        return currentPeriod;
    }

    public void setCurrentPeriod(DynamicObject currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    public DynamicObject getNextPeriod() {
        return nextPeriod;
    }

    public void setNextPeriod(DynamicObject nextPeriod) {
        this.nextPeriod = nextPeriod;
    }

    public DynamicObject getPreviousPeriod() {
        return previousPeriod;
    }

    public void setPreviousPeriod(DynamicObject previousPeriod) {
        this.previousPeriod = previousPeriod;
    }

    public Long getQuerySchemeId() {
        return querySchemeId;
    }

    public void setQuerySchemeId(Long querySchemeId) {
        this.querySchemeId = querySchemeId;
    }

    public boolean isCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(boolean checkStatus) {
        this.checkStatus = checkStatus;
    }

    public boolean isUpdateSaveBill() {
        return updateSaveBill;
    }

    public void setUpdateSaveBill(boolean updateSaveBill) {
        this.updateSaveBill = updateSaveBill;
    }

    public boolean isUpdateSubmitBill() {
        return updateSubmitBill;
    }

    public void setUpdateSubmitBill(boolean updateSubmitBill) {
        this.updateSubmitBill = updateSubmitBill;
    }

    public Map<String, Map<Long, String>> getCheckItems() {
        return checkItems;
    }

    public void setCheckItems(Map<String, Map<Long, String>> checkItems) {
        this.checkItems = checkItems;
    }
}
