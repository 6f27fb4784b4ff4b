/*
 * Serializable carrier of the values handed to the general-ledger reconciliation call at closing:
 * period, app number, business book, org and an init flag. It only has plain getters and setters,
 * and the boxed ids stay null until set.
 */
package kd.fi.cal.business.account;

import java.io.Serializable;

/**
 * 结账时调用总账对账服务（fi/frm ReconciliationService）的参数
 */
public class ReconciliationParam implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long periodId;
    /** 业务应用编码，如 cal */
    private String appNumber;
    /** 业务账簿，存货核算为成本账簿 */
    private Long bizBookId;
    private Long orgId;
    /** 是否初始化对账 */
    private boolean init;

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public Long getBizBookId() {
        return bizBookId;
    }

    public void setBizBookId(Long bizBookId) {
        this.bizBookId = bizBookId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }
}
