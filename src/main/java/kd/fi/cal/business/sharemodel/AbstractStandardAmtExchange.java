/*
 * Converts amounts between a given currency and a standard currency. A subclass supplies the
 * standard currency, its amount precision and the exchange-rate table ID. Conversion to the
 * standard currency goes through getExchangeRate, and conversion back goes through
 * getExchangeRate4Source. Each keeps its own per-instance cache, keyed by currency primary key and
 * business day. A missing rate in either direction raises a business exception naming both
 * currencies. Otherwise the amount is multiplied by the rate for a direct quote or divided by it
 * for an indirect one, rounding half-up.
 */
package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 本位币金额换算抽象类
 */
public abstract class AbstractStandardAmtExchange implements IStandardAmtExchange {
	// 汇率缓存
	private Map<String, BigDecimal> exchangeratemap;
	//汇率缓存，包含类型
	private Map<String,Map<String,Object>> exchangeratemap4Source;
	// 时间格式化类
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	public AbstractStandardAmtExchange() {
		exchangeratemap = new HashMap<String, BigDecimal>(16);
		exchangeratemap4Source = new HashMap<String, Map<String,Object>>(16);
	}

	@Override
	public BigDecimal exchangeToStandardAmt(BigDecimal sourceamt, DynamicObject sourcecurrency, Date bizdate) {
		BigDecimal exchangerate = getExchangeRate(sourcecurrency, bizdate);
		if (exchangerate == null) {
			String msg = String.format(
					ResManager.loadKDString("汇率表中不存在“%1$s”到“%2$s”的汇率。", "AbstractStandardAmtExchange_3",
							"fi-cal-business"),
					sourcecurrency.getString("name"), getStandardCurrency().getString("name"));
			throw new KDBizException(msg);
		}

		BigDecimal standardamt = null;
		// The result is rounded to the standard currency's precision, not the source currency's.
		int amtprecision = getStandardAmtPrecision();
		//是否为间接计算
		boolean isIndirect=BaseDataServiceHelper.getRateConversionConfig(sourcecurrency.getLong("id"),
				getStandardCurrency().getLong("id"), bizdate);
		// 是汇率直接报价
		if (!isIndirect) {
			// Direct quote: 100 at rate 7.1 with precision 2 gives 710.00.
			standardamt = sourceamt.multiply(exchangerate).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
		} else {
			// Indirect quote: 100 divided by 7.1, rounded half-up to 2 places, gives 14.08.
			standardamt = sourceamt.divide(exchangerate, amtprecision, BigDecimal.ROUND_HALF_UP);
		}

		return standardamt;
	}
	
	@Override
	public BigDecimal exchangeToSourceAmt(BigDecimal standardamt, DynamicObject sourcecurrency, Date bizdate) {
		Map<String,Object> rateMap=getExchangeRate4Source(sourcecurrency, bizdate);
		BigDecimal exchangerate = null ;
		if(rateMap!=null){
			// The rate map also carries the quote type, so this direction needs no separate
			// quote-type lookup.
			exchangerate=(BigDecimal)rateMap.get("exchangeRate");
		}
		if (exchangerate == null) {
			String msg=String.format(
					ResManager.loadKDString("汇率表中不存在“%1$s”到“%2$s”的汇率。", "AbstractStandardAmtExchange_4",
							"fi-cal-business"),
					getStandardCurrency().getString("name"), sourcecurrency.getString("name"));
			throw new KDBizException(msg);
		}
		BigDecimal sourceamt = null;
		// Rounds to the source currency's precision, the reverse of exchangeToStandardAmt, which
		// uses the standard currency's precision.
		int amtprecision=sourcecurrency.getInt("amtprecision");
		//是否为间接计算
		boolean isIndirect=(Boolean)rateMap.get("quoteType");
		// 是汇率直接报价
		if (!isIndirect) {
			sourceamt = standardamt.multiply(exchangerate).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
		} else {
			sourceamt = standardamt.divide(exchangerate, amtprecision, BigDecimal.ROUND_HALF_UP);
		}
		return sourceamt;
	}
	
	@Override
	public BigDecimal getExchangeRate(DynamicObject sourcecurency, Date bizdate) {
		String key = generateMapKey(sourcecurency, bizdate);
		BigDecimal exchangerate = exchangeratemap.get(key);
		if (exchangerate == null) {
			// The same currency yields a rate of one and is not stored, so only cross-currency
			// rates reach the service and the cache.
			if (sourcecurency.getPkValue().equals(getStandardCurrency().getPkValue())) {
				exchangerate = BigDecimal.ONE;
			} else {
				//是否为间接计算
				boolean isIndirect=BaseDataServiceHelper.getRateConversionConfig(sourcecurency.getLong("id"),
						getStandardCurrency().getLong("id"), bizdate);
				// The rate from source to standard currency is fetched as a direct or indirect
				// quote, according to the conversion setting for that pair and date.
				exchangerate = BaseDataServiceHelper.getExchangeRateByQuoteType(sourcecurency.getLong("id"),
						getStandardCurrency().getLong("id"), (Long) getExRateTableID(), bizdate,isIndirect);
				exchangeratemap.put(key, exchangerate);
			}
		}
		return exchangerate;
	}
	
	public Map<String,Object> getExchangeRate4Source(DynamicObject sourcecurency, Date bizdate) {
		String key = generateMapKey(sourcecurency, bizdate);
		Map<String,Object> rateMap = exchangeratemap4Source.get(key);
		if (rateMap == null) {
			if (sourcecurency.getPkValue().equals(getStandardCurrency().getPkValue())) {
				rateMap =new HashMap<String,Object>(2);
				rateMap.put("quoteType", false);
				rateMap.put("exchangeRate", BigDecimal.ONE);
			} else {
				// Queries with the standard currency as the from-side and the source currency as
				// the to-side, the opposite of getExchangeRate.
				rateMap = BaseDataServiceHelper.getExchangeRateMap(getStandardCurrency().getLong("id"),
						sourcecurency.getLong("id"),(Long) getExRateTableID(), bizdate);
			}
			// Unlike getExchangeRate, same-currency results are cached here too.
			exchangeratemap4Source.put(key, rateMap);
		}
		return rateMap;
	}
	/**
	 * 获取缓存的唯一key
	 * 
	 * @param sourcecurrency
	 *            对应币别
	 * @param bizdate
	 *            对应业务日期
	 * @return key值
	 */
	private synchronized String generateMapKey(DynamicObject sourcecurrency, Date bizdate) {
		// Key is the primary key, an underscore and the yyyy-MM-dd day, so different times on the
		// same day share one cached rate.
		String sourcecurrencypk = sourcecurrency.getPkValue().toString();
		String date = format.format(bizdate);
		String key = sourcecurrencypk + "_" + date;
		return key;
	}

}
