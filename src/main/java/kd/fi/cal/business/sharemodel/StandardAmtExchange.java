/*
 * Converter that reports a fixed standard currency, its amount precision and an exchange-rate
 * table id, all taken from the constructor.
 */
package kd.fi.cal.business.sharemodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按指定本位币和汇率表换算本位币金额
 */
public class StandardAmtExchange extends AbstractStandardAmtExchange {

    private DynamicObject standardCurrency;
    private Long exRateTableId;
    /** 汇率类型 */
    private String rateType;

    public StandardAmtExchange(DynamicObject standardCurrency, Long exRateTableId) {
        // Uses rate type "1" when none is given.
        this(standardCurrency, exRateTableId, "1");
    }

    public StandardAmtExchange(DynamicObject standardCurrency, Long exRateTableId, String rateType) {
        this.standardCurrency = standardCurrency;
        this.exRateTableId = exRateTableId;
        this.rateType = rateType;
    }

    @Override
    public DynamicObject getStandardCurrency() {
        return standardCurrency;
    }

    @Override
    public int getStandardAmtPrecision() {
        // Read from the currency's "amtprecision" field on each call, so changes to the currency
        // object show up.
        return standardCurrency.getInt("amtprecision");
    }

    @Override
    public Object getExRateTableID() {
        return exRateTableId;
    }
}
