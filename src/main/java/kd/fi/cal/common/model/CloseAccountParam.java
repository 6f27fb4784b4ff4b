/*
 * Carries one owner's close-account request as plain mutable state: the owner data object or a
 * separate owner id, this and the previous close date, check flags and check items grouped by
 * purpose. Callers fill it through setters before use. getOwnerid joins the two owner sources, so
 * readers need not care which one was set.
 */
package kd.fi.cal.common.model;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 关账参数：一个货主的本次关账日期、上次关账日期、关账检查项
 */
public class CloseAccountParam {

    private DynamicObject owner;
    private Long ownerId;
    private Date closeDate;
    private Date lastCloseDate;
    private boolean checkStatus;
    private boolean updateSaveBill;
    private boolean updateSubmitBill;
    private Long querySchemeId;
    /** 检查项：用途（"C" 关账检查） → 检查项id → 名称 */
    private Map<String, Map<Long, String>> checkItems;

    public DynamicObject getOwner() {
        return owner;
    }

    public void setOwner(DynamicObject owner) {
        this.owner = owner;
    }

    /**
     * 货主id：未单独设置时取货主数据的id
     */
    public Long getOwnerid() {
        // An explicitly set ownerId wins. Only when it is null is the id read from the owner
        // object, and with neither set the result is null.
        if (ownerId == null && owner != null) {
            return owner.getLong("id");
        }
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    public Date getLastCloseDate() {
        return lastCloseDate;
    }

    public void setLastCloseDate(Date lastCloseDate) {
        this.lastCloseDate = lastCloseDate;
    }

    public void setIsCheckStatus(boolean checkStatus) {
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

    public Long getQuerySchemeId() {
        return querySchemeId;
    }

    public Map<String, Map<Long, String>> getCheckItems() {
        return checkItems;
    }

    public void setCheckItems(Map<String, Map<Long, String>> checkItems) {
        this.checkItems = checkItems;
    }

    @Override
    public String toString() {
        // Prints the resolved owner id rather than the whole owner object, so the text stays
        // short; the check items and update flags are left out.
        return "CloseAccountParam{owner=" + getOwnerid() + ", closeDate=" + closeDate + ", lastCloseDate="
                + lastCloseDate + ", checkStatus=" + checkStatus + "}";
    }
}
