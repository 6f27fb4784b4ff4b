/*
 * Holds the parameters of one calculation-settlement run: organization, cost account, period,
 * currency, a date range, a scheme, a free-form parameter string and an app number. Every field is
 * a nullable wrapper or reference with a plain getter and setter. Nothing here checks that the
 * values fit together, such as the start date falling before the end date, so callers must fill
 * and read it consistently.
 */
package kd.fi.cal.business.executeitems.model;

import java.util.Date;

public class CalcSettleContext {
    private Long orgId;
    private Long costaccountId;
    private Long periodId;
    private Long currencyId;
    /**
     * The setters store the Date reference they are given, so changing that Date later also
     * changes the context.
     */
    private Date startDate;
    private Date endDate;
    private Long schemeId;
    private String calcparam;
    private String appnum;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getCalcparam() {
        return calcparam;
    }

    public void setCalcparam(String calcparam) {
        this.calcparam = calcparam;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Prints every field, with the two strings in single quotes, so a null string shows as 'null'
     * and reads the same as the literal text null.
     */
    @Override
    public String toString() {
        return "CalcSettleContext{" + "orgId=" + orgId + ", costaccountId=" + costaccountId + ", periodId=" + periodId
                + ", currencyId=" + currencyId + ", startDate=" + startDate + ", endDate=" + endDate + ", schemeId="
                + schemeId + ", calcparam='" + calcparam + '\'' + ", appnum='" + appnum + '\'' + '}';
    }
}
