/*
 * Input holder for an amount sharing run. Callers set the standard field, the bills that receive
 * shares, the currency converter, the business date and the source currency. Both totals start at
 * zero, and the integer-cost flag starts false and is only read here.
 */
package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额分摊模型的参数：分摊标准字段、被分摊单、待分摊的本位币金额及税额、换算器、业务日期
 */
public class AmtShareParams {

    /** 分摊标准：被分摊单（核算成本记录分录）上的字段 */
    private String dividestandard;
    /**
     * Bills whose dividestandard field values weigh each share.
     */
    private Collection<DynamicObject> sharebills;
    /**
     * Converts amounts to the standard currency and gives its precision for rounding shares.
     */
    private IStandardAmtExchange exchange;
    private Date bizdate;
    /** 待分摊金额的原币 */
    private DynamicObject sourcecurrency;
    /**
     * Starts at zero rather than null, so callers can add to it without a null check.
     */
    private BigDecimal totalstandardamt = BigDecimal.ZERO;
    private BigDecimal totalstandardtaxamt = BigDecimal.ZERO;
    /** 分摊标准是否取整数成本金额 */
    private Boolean isInterCostAmt = Boolean.FALSE;

    public String getDividestandard() {
        return dividestandard;
    }

    public void setDividestandard(String dividestandard) {
        this.dividestandard = dividestandard;
    }

    public Collection<DynamicObject> getSharebills() {
        return sharebills;
    }

    public void setSharebills(Collection<DynamicObject> sharebills) {
        this.sharebills = sharebills;
    }

    public IStandardAmtExchange getExchange() {
        return exchange;
    }

    public void setExchange(IStandardAmtExchange exchange) {
        this.exchange = exchange;
    }

    public Date getBizdate() {
        return bizdate;
    }

    public void setBizdate(Date bizdate) {
        this.bizdate = bizdate;
    }

    public DynamicObject getSourcecurrency() {
        return sourcecurrency;
    }

    public void setSourcecurrency(DynamicObject sourcecurrency) {
        this.sourcecurrency = sourcecurrency;
    }

    public BigDecimal getTotalstandardamt() {
        return totalstandardamt;
    }

    public void setTotalstandardamt(BigDecimal totalstandardamt) {
        this.totalstandardamt = totalstandardamt;
    }

    public BigDecimal getTotalstandardtaxamt() {
        return totalstandardtaxamt;
    }

    public void setTotalstandardtaxamt(BigDecimal totalstandardtaxamt) {
        this.totalstandardtaxamt = totalstandardtaxamt;
    }

    public Boolean getIsInterCostAmt() {
        return isInterCostAmt;
    }
}
