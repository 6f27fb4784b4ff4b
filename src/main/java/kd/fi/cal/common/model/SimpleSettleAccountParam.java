/*
 * Serializable id-and-number form of a settle or unsettle request, so it can travel as JSON into
 * the background settle task. It mirrors SettleAccountParam field for field, but stores each data
 * object as an id plus a number, and a name for the cost account, leaving loading to the executor.
 * SettleAccountTask builds one with fastjson from its "param" string and passes it to
 * SettleAccountFacade.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 结账/反结账的简单参数（只含id与编码，可序列化后交给后台任务），执行前转成 SettleAccountParam
 */
public class SimpleSettleAccountParam implements Serializable {

    /**
     * Fixed at 1. Java serialization compares it when reading a stream, and a mismatch makes
     * deserialization fail.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Cost account identity: the id for lookups, and the number and name for messages; the number
     * is what SettleAccountTask logs.
     */
    private Long costAccountId;
    private String costAccountNum;
    private String costAccountName;
    /**
     * Each period appears as an id and a number, and either may be null when that period was not
     * set.
     */
    private Long currentPeriodId;
    private String currentPeriodNum;
    private Long nextPeriodId;
    private String nextPeriodNum;
    private Long previousPeriodId;
    private String previousPeriodNum;
    /**
     * fastjson binds this field through its accessor name querSchemeId, so the JSON must use that
     * key; SettleAccountParam names the matching field querySchemeId.
     */
    private Long querSchemeId;
    /**
     * These primitive flags default to false when they are absent from the JSON.
     */
    private boolean checkStatus;
    private boolean updateSaveBill;
    private boolean updateSubmitBill;
    /** 检查项：用途（"C" 关账检查，"B" 结账检查） → 检查项id → 名称 */
    private Map<String, Map<Long, String>> checkItems;

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public String getCostAccountNum() {
        return costAccountNum;
    }

    public void setCostAccountNum(String costAccountNum) {
        this.costAccountNum = costAccountNum;
    }

    public String getCostAccountName() {
        return costAccountName;
    }

    public void setCostAccountName(String costAccountName) {
        this.costAccountName = costAccountName;
    }

    public Long getCurrentPeriodId() {
        return currentPeriodId;
    }

    public void setCurrentPeriodId(Long currentPeriodId) {
        this.currentPeriodId = currentPeriodId;
    }

    public String getCurrentPeriodNum() {
        return currentPeriodNum;
    }

    public void setCurrentPeriodNum(String currentPeriodNum) {
        this.currentPeriodNum = currentPeriodNum;
    }

    public Long getNextPeriodId() {
        return nextPeriodId;
    }

    public void setNextPeriodId(Long nextPeriodId) {
        this.nextPeriodId = nextPeriodId;
    }

    public String getNextPeriodNum() {
        return nextPeriodNum;
    }

    public void setNextPeriodNum(String nextPeriodNum) {
        this.nextPeriodNum = nextPeriodNum;
    }

    public Long getPreviousPeriodId() {
        return previousPeriodId;
    }

    public void setPreviousPeriodId(Long previousPeriodId) {
        this.previousPeriodId = previousPeriodId;
    }

    public String getPreviousPeriodNum() {
        return previousPeriodNum;
    }

    public void setPreviousPeriodNum(String previousPeriodNum) {
        this.previousPeriodNum = previousPeriodNum;
    }

    public Long getQuerSchemeId() {
        return querSchemeId;
    }

    public void setQuerSchemeId(Long querSchemeId) {
        this.querSchemeId = querSchemeId;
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
