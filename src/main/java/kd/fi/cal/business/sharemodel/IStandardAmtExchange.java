package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 本位币金额换算
 */
public interface IStandardAmtExchange {

    /** 原币金额换算为本位币金额 */
    BigDecimal exchangeToStandardAmt(BigDecimal sourceamt, DynamicObject sourcecurrency, Date bizdate);

    /** 本位币金额换算为原币金额 */
    BigDecimal exchangeToSourceAmt(BigDecimal standardamt, DynamicObject sourcecurrency, Date bizdate);

    /** 原币到本位币的汇率 */
    BigDecimal getExchangeRate(DynamicObject sourcecurrency, Date bizdate);

    /** 本位币 */
    DynamicObject getStandardCurrency();

    /** 本位币金额精度 */
    int getStandardAmtPrecision();

    /** 汇率表id */
    Object getExRateTableID();
}
