/*
 * Builds a cost record (entity cal_costrecord_subentity) from an inbound or outbound cost
 * calculation bill under one cost account. The constructor resolves the account's settings once:
 * current and start period, discharge type, the repeat-temp flag, the purchase business-entity
 * numbers and the period of each booking date. It keeps them in a shared map keyed by account id
 * so later builders for the same account reuse them. It also classifies the bill and picks the
 * rate from the bill's local currency to the account's local currency, falling back to a two-step
 * route through currency 6, which the code treats as the US dollar. createCostRecord then runs
 * buildHeader before buildEntry, and both read the flags, period and rates fixed at construction.
 */
package kd.fi.cal.business.builder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * Each instance is tied to the bill and account passed to its constructor, because every build
 * step reads the flags, periods and rates that init stored in these fields.
 */
public class CostRecordBuilder {
	private DynamicObject calBill;
	private DynamicObject costAccount;
	private DynamicObject currentperiod; // 当前期间
	private DynamicObject startperiod; // 启用期间
	private String errorhead;
	private boolean isPur; // 采购类
	private boolean isSale; //销售类
	private boolean isOmin;
	private boolean isOmReqOut;
	
	private String convertMode; // 汇率方式：1-直接 2-间接
	/**
	 * Mode for the bill-to-USD leg ("1" multiplies, "2" divides); set only when no direct rate was
	 * found, as is convertMode4sourceUSD.
	 */
	private String convertMode4TargetUSD;
	private String convertMode4sourceUSD;
	/**
	 * Stays null when both local currencies match, because init returns before any lookup, or when
	 * the rate table has no direct rate; convertAmount uses this null to choose the two-step
	 * route.
	 */
	private BigDecimal exchangeRate = null; // 汇率
	private BigDecimal exchangeRate4TargetUSD = null; // 汇率:单据本位币兑美元
	private BigDecimal exchangeRate4sourceUSD = null; // 汇率:美元兑成本账簿本位币
	private int amtPrecision; // 金额精度
	/**
	 * Fixed at 10 in init and used as the scale for every unit price divided by base quantity.
	 */
	private int pricePrecision;
	private String calBillType;
	private boolean isSameLocalCurrency;
	/**
	 * May be null or empty, in which case buildEntry copies no extension fields.
	 */
	private Set<String> exFieldSet;
	private MainEntityType calEntityType;
	private String dischargetype; // 参数中的冲回方式

	/**
	 * Id of the period that contains the bill's booking date; for initial bills it can stay null
	 * when the unchecked lookup finds no period.
	 */
	private Long bizDatePeriod = null;
	private boolean isRepeatTemp; //初始化单据是否重复计暂估凭证
	/**
	 * When false, init skips the check that the booking date is not before the current period, and
	 * initial purchase or outsourced-in bills take the start period.
	 */
	private boolean checkPeriod = true;

	/**
	 * Same as the five-argument constructor with isCheckPeriod set to true.
	 */
	public CostRecordBuilder(DynamicObject calbill, DynamicObject account, Set<String> exFieldSet,
			Map<Long, CostAccountCache> costAccountCache) {
		this.init(calbill, account, exFieldSet, costAccountCache,true);
	}

	public CostRecordBuilder(DynamicObject calbill, DynamicObject account, Set<String> exFieldSet,
							 Map<Long, CostAccountCache> costAccountCache,boolean isCheckPeriod) {
		this.init(calbill, account, exFieldSet, costAccountCache,isCheckPeriod);
	}

	/**
	 * The cache map must accept puts, because the first bill seen for an account adds that
	 * account's entry here.
	 */
	private void init(DynamicObject calbill, DynamicObject account, Set<String> exFieldSet,	Map<Long, CostAccountCache> costAccountCache, boolean isCheckPeriod) {
        this.checkPeriod = isCheckPeriod;
        this.calBill = calbill;
        this.costAccount = account;
        this.exFieldSet = exFieldSet;

        // Only cal_outcalbill and cal_incalbill are accepted; the resulting OUT or IN type later
        // decides which supplier or customer fields buildEntry copies.
        String calbillEntityName = calBill.getDataEntityType().getName();
        // 核算成本单实体元数据
        this.calEntityType = MetadataServiceHelper.getDataEntityType(calbillEntityName);
        if ("cal_outcalbill".equals(calbillEntityName)) {
        	this.calBillType = "OUT";
        } else if ("cal_incalbill".equals(calbillEntityName)) {
        	this.calBillType = "IN";
        } else {
        	String msg = String.format(ResManager.loadKDString("当前单据类型“%1$s”不能生成核算成本记录。", "CostRecordBuilder_15", "fi-cal-business", new Object[0]), calbillEntityName);
        	throw new KDBizException(msg);
        }	

		errorhead = String.format(ResManager.loadKDString("在成本账簿【%1$s）】下生成核算成本记录失败：", "CostRecordBuilder_16", "fi-cal-business", new Object[0]), account.getString("number") + "（" + account.getString("name"));
		// Although named bizdate, this holds the booking date, so the period lookup and the period
		// check below both use bookdate rather than the bill's bizdate.
		Date bizdate = this.calBill.getDate("bookdate");
		Set<String> purBizEntityNumSet = null;
		CostAccountCache cache = costAccountCache.get(account.getLong("id"));
		// 判断单据是否初始化单据
		boolean isInitBill = calBill.getBoolean("isinitbill");
		// First bill for this account: load every account-level setting and store it in a new
		// cache entry.
		if (cache == null) {
			cache = new CostAccountCache();
			DynamicObject currentperiod = PeriodHelper.getCurrentPeriod(account.getLong("id"));
			if (currentperiod == null) {
				String msg = String.format(ResManager.loadKDString("“%1$s”该成本账簿没有设置当前期间，可能还未启用。", "CostRecordBuilder_4", "fi-cal-business", new Object[0]), errorhead);
				throw new KDBizException(msg);
			}else {
				cache.setCurPeriod(currentperiod);
				this.currentperiod = currentperiod;
				DynamicObject startPeriod = PeriodHelper.getStartPeriod(account.getLong("id"));
				this.startperiod = startPeriod;
				cache.setStartPeriod(startPeriod);

				this.dischargetype = (String) ParamsHelper.getAppParam(Long.parseLong(costAccount.get("calorg").toString()),
						"dischargetype");
				cache.setDischargetype( dischargetype);

				// Sets this.bizDatePeriod and records it in the cache under this booking date.
				getBizDatePeriod(account.getLong("id"), bizdate, cache, isInitBill); //取记账日期所在期间

				this.isRepeatTemp = (Boolean) ParamsHelper.getAppParam(Long.parseLong(costAccount.get("calorg").toString()),
						"initbill_need_repeattemp");
				cache.setRepeatTemp( isRepeatTemp);
				purBizEntityNumSet = CommonSettingHelper.getBizEntityNumbers("purbiztype");

				cache.getCacheMap().put("purbiztype",purBizEntityNumSet);
				// The entry is stored only after all values are filled, so an error above leaves
				// the map with no entry for the account.
				costAccountCache.put(account.getLong("id"),cache);
				}
		}else{
			this.currentperiod = cache.getCurPeriod();
			this.startperiod = cache.getStartPeriod();
			this.dischargetype = cache.getDischargetype();
			// Periods are cached per booking date, so a date not seen before for this account is
			// looked up and then added to the same map.
			this.bizDatePeriod = cache.getBizDatePeriodMap().get(bizdate);
			if (this.bizDatePeriod == null){
				getBizDatePeriod( account.getLong("id"), bizdate, cache, isInitBill);
			}
			isRepeatTemp = cache.isRepeatTemp();
			purBizEntityNumSet = (Set<String>) cache.getCacheMap().get("purbiztype");
		}

		// 初始化单据不校验记账日期与当前期间
		if(!isInitBill){
			// 记账日期不能早于当前期间开始日期
			Date startDate = currentperiod.getDate("begindate");
			// Example: if the current period begins on the first of a month and the booking date
			// is the day before, the bill is rejected unless period checking was turned off;
			// initial bills never reach this check.
			if(isCheckPeriod && bizdate.before((startDate))){
				String msg = String.format(ResManager.loadKDString("“%1$s”记账日期“%2$s”小于成本账簿的当前期间第一天“%3$s”。", "CostRecordBuilder_17", "fi-cal-business", new Object[0]), errorhead, DateFormatUtils.format(bizdate, "yyyy-MM-dd"), DateFormatUtils.format(startDate, "yyyy-MM-dd"));
				throw new KDBizException(msg);
			}
		}
		DynamicObject bizentit = this.calBill.getDynamicObject("bizentityobject");
		String bizEntityNumber = bizentit.getString("number");
		// The purchase entity set comes from the cache, but the outsourced-in set is fetched again
		// for every builder.
		isPur = purBizEntityNumSet.contains(bizEntityNumber);
		Set<String> ominBizEntityNumSet = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
		isOmin = ominBizEntityNumSet.contains(bizEntityNumber);
		// Sale and outsourced requisition-out bills are recognised by fixed business entity
		// numbers rather than a configured set.
		isSale = ("im_saloutbill".equals(bizEntityNumber) || "im_salreturnbill".equals(bizEntityNumber));
		isOmReqOut = "im_osmaterialreqoutbill".equals(bizEntityNumber);
		amtPrecision = costAccount.getInt("calpolicy.currency.amtprecision");
		pricePrecision = 10;
		// The rate table defaults to the account policy's table and is replaced by the bill's when
		// the bill has a nonzero one; the rate date defaults to the booking date and is replaced
		// by exratedate when present.
		Object exratetable = costAccount.get("calpolicy.exratetable");
		Date exratedate = calBill.getDate("exratedate");
		Date date = bizdate;
		// 本位币
		long billLocalCurrencyId = calBill.getLong("localcurrency_id");
		long localCurrencyId = costAccount.getLong("calpolicy.currency");
		isSameLocalCurrency = (localCurrencyId == billLocalCurrencyId);
		// 拿到单据上的汇率表和汇率日期
		if (calBill.getLong("exratetable_id") != 0) {
			exratetable = calBill.getLong("exratetable_id");
		}
		if (exratedate != null) {
			date = exratedate;
		}
		// Direct mode is the default; returning here when the currencies match leaves every rate
		// field null, and convertAmount then only rounds.
		convertMode = "1";
		if (isSameLocalCurrency)
			return;
		// A bill with no local currency (id 0) gets rate one in direct mode, so its amounts are
		// only rounded to the account's precision.
		if (billLocalCurrencyId == 0) {
			exchangeRate = BigDecimal.ONE;
		} else {
			// An indirect quote switches convertMode to "2", which makes getTargetAmount divide by
			// the rate instead of multiplying.
			boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(billLocalCurrencyId, localCurrencyId,
					date);
			if (isIndirect) {
				convertMode = "2";
			}
			// 找单据本位币和成本账簿本位币的汇率
			exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(billLocalCurrencyId, localCurrencyId,
					Long.valueOf(exratetable.toString()), date, isIndirect);
		}
		// 找不到汇率给出提示
		if (exchangeRate == null) {
			// 任一本位币是美元时无法通过美元换算
			if (billLocalCurrencyId == 6 || localCurrencyId == 6) {
				// When either side already is currency 6, no route through it exists, so a missing
				// direct rate is reported at once.
				DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(
						Long.valueOf(billLocalCurrencyId), "bd_currency");
				String msg = String.format(ResManager.loadKDString("“%1$s”单据本位币“%2$s”与成本账簿本位币“%3$s”没有汇率关系，请先维护汇率表再重新执行。", "CostRecordBuilder_18", "fi-cal-business", new Object[0]), errorhead, currency.getString("name"), costAccount.getString("calpolicy.currency.name"));
				throw new KDBizException(msg);
			}
			// 判断是否能通过美金换算
			// 找单据本位币和美金之间的汇率
			boolean isIndirect4TargetUSD = BaseDataServiceHelper.getRateConversionConfig(billLocalCurrencyId, 6L,
					date);
			// Two-step route: bill currency to USD, then USD to account currency, each leg with
			// its own mode; both rates must exist or the error names the missing leg.
			convertMode4TargetUSD = "1";
			if (isIndirect4TargetUSD) {
				convertMode4TargetUSD = "2";
			}
			exchangeRate4TargetUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(billLocalCurrencyId, 6L,
					Long.valueOf(exratetable.toString()), date, isIndirect4TargetUSD);
			// 找美金和成本账簿本位币之间的汇率
			boolean isIndirect4sourceUSD = BaseDataServiceHelper.getRateConversionConfig(6L, localCurrencyId, date);
			convertMode4sourceUSD = "1";
			if (isIndirect4sourceUSD) {
				convertMode4sourceUSD = "2";
			}
			exchangeRate4sourceUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(6L, localCurrencyId,
					Long.valueOf(exratetable.toString()), date, isIndirect4sourceUSD);
			if (exchangeRate4TargetUSD == null ) {
				// 必须找到单据本位币和美金之间的汇率
				DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(
						Long.valueOf(billLocalCurrencyId), "bd_currency");
				String msg = String.format(ResManager.loadKDString("“%1$s”单据本位币“%2$s”与成本账簿本位币“%3$s”没有汇率关系，并且单据本位币“%4$s”与“美元”没有汇率关系，请先维护汇率表再重新执行。", "CostRecordBuilder_19", "fi-cal-business", new Object[0]), errorhead, currency.getString("name"), costAccount.getString("calpolicy.currency.name"), currency.getString("name"));
				throw new KDBizException(msg);
			}
			if (exchangeRate4sourceUSD == null) {
				DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(
						Long.valueOf(billLocalCurrencyId), "bd_currency");
				String msg = String.format(ResManager.loadKDString("“%1$s”单据本位币“%2$s”与成本账簿本位币“%3$s”没有汇率关系，并且“美元”与成本账簿本位币“%4$s”没有汇率关系，请先维护汇率表再重新执行。", "CostRecordBuilder_20", "fi-cal-business", new Object[0]), errorhead, currency.getString("name"), costAccount.getString("calpolicy.currency.name"), costAccount.getString("calpolicy.currency.name"));
				throw new KDBizException(msg);
			}
		}
	}

	/**
	 * The header must be built first, since buildEntry adds rows to the entry collection of the
	 * object that buildHeader returns.
	 */
	public DynamicObject createCostRecord(IBillNoGenerator billNoGenerator, Map<Long, CostAccountCache> costAccountCache) {
		DynamicObject recordInfo = buildHeader(billNoGenerator, costAccountCache);
		buildEntry(recordInfo);
		return recordInfo;
	}

	protected void buildEntry(DynamicObject recordInfo) {
		DynamicObjectCollection entryCol = recordInfo.getDynamicObjectCollection("entry");

		DynamicObjectCollection calBillEntryCol = this.calBill.getDynamicObjectCollection("entry");
		// 按表体行数预先生成分录id
		long[] entryIds = DBServiceHelper.genLongIds("t_cal_calcostrecordentry", calBillEntryCol.size());

		int i=0;
		for (DynamicObject calbillEntryInfo : calBillEntryCol) {
			DynamicObject entryInfo = entryCol.addNew();
			entryInfo.set("id", entryIds[i]);
			entryInfo.set("ancestorentryid", entryIds[i]);
			i++;
			// Read after addNew, so sequence numbers start at 1 and follow the bill's row order.
			entryInfo.set("seq", entryCol.size());
			entryInfo.set("calentryid", calbillEntryInfo.getLong("id"));
			entryInfo.set("bizbillentryid", calbillEntryInfo.getLong("bizbillentryid"));
			entryInfo.set("material_id", calbillEntryInfo.get("material_id"));
			entryInfo.set("assist_id", calbillEntryInfo.get("assistproperty_id"));
			entryInfo.set("ownertype", calbillEntryInfo.get("ownertype"));
			entryInfo.set("owner_id", calbillEntryInfo.get("owner_id"));
			entryInfo.set("ecostcenter_id", calbillEntryInfo.get("ecostcenter_id"));

			entryInfo.set("lot", calbillEntryInfo.get("lot"));
			entryInfo.set("project_id", calbillEntryInfo.get("project_id"));
			entryInfo.set("ispresent", calbillEntryInfo.get("ispresent"));
			entryInfo.set("baseqty", calbillEntryInfo.getBigDecimal("baseqty"));
			entryInfo.set("weight", calbillEntryInfo.getBigDecimal("weight"));
			entryInfo.set("baseunit_id", calbillEntryInfo.get("baseunit_id"));
			entryInfo.set("unitstandardcost", BigDecimal.ZERO);
			entryInfo.set("standardcost", BigDecimal.ZERO);


			boolean supportTaxAmt = costAccount.getBoolean("calpolicy.supporttaxamt");
			BigDecimal calMaterialCost = BigDecimal.ZERO;
			// For purchase bills a nonzero intercostamt wins; otherwise the tax-inclusive
			// localtaxamount is used when the account policy supports tax amounts, else the plain
			// materialcost.
			if (isPur) {
				BigDecimal interCostAmt = calbillEntryInfo.getBigDecimal("intercostamt");
				if (interCostAmt != null && interCostAmt.compareTo(BigDecimal.ZERO) != 0)
					calMaterialCost = interCostAmt;
				else if (supportTaxAmt) {
					calMaterialCost = calbillEntryInfo.getBigDecimal("localtaxamount");
				} else {
					calMaterialCost = calbillEntryInfo.getBigDecimal("materialcost");
				}
			} else {
				calMaterialCost = calbillEntryInfo.getBigDecimal("materialcost");
			}
			BigDecimal materialcost = BigDecimal.ZERO;
			BigDecimal unitMaterialCost = BigDecimal.ZERO;
			// Example: material cost 10 at amount precision 2 and base quantity 3 gives a unit
			// cost of 3.3333333333; with zero base quantity the unit cost stays zero.
			if (isSameLocalCurrency) {
				materialcost = calMaterialCost.setScale(amtPrecision, RoundingMode.HALF_UP);
				if (entryInfo.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) != 0)
					unitMaterialCost = materialcost.divide(entryInfo.getBigDecimal("baseqty"), pricePrecision, RoundingMode.HALF_UP);
			} else {
				materialcost = convertAmount(calMaterialCost);
				if (entryInfo.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) != 0)
					unitMaterialCost = materialcost.divide(entryInfo.getBigDecimal("baseqty"), pricePrecision, RoundingMode.HALF_UP);
			}
			// 物料成本调过了精度，取得都是0
			if (materialcost.compareTo(BigDecimal.ZERO) == 0 && calbillEntryInfo.getBigDecimal("unitmaterialcost").compareTo(BigDecimal.ZERO) != 0) {
				// When rounding wipes out the amount, for example 0.004 at precision 2 becoming
				// 0.00, the bill's own unit cost is kept so the unit price is not lost.
				unitMaterialCost = calbillEntryInfo.getBigDecimal("unitmaterialcost");
			}
			entryInfo.set("materialcost", materialcost);
			entryInfo.set("unitmaterialcost", unitMaterialCost);

			BigDecimal unitFee = calbillEntryInfo.getBigDecimal("unitfee");
			BigDecimal fee = calbillEntryInfo.getBigDecimal("fee");
			// The fee is converted, but the unit fee is recomputed only when both the converted
			// fee and the base quantity are nonzero; otherwise the bill's unitfee value is copied
			// as it stands.
			fee = convertAmount(fee);
			if (fee.compareTo(BigDecimal.ZERO) != 0 && entryInfo.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) != 0) {
				unitFee = fee.divide(entryInfo.getBigDecimal("baseqty"), pricePrecision, RoundingMode.HALF_UP);
			}
			entryInfo.set("fee", fee);
			entryInfo.set("unitfee", unitFee);

			BigDecimal unitProcessCost = calbillEntryInfo.getBigDecimal("unitprocesscost");
			BigDecimal processCost;
			// Outsourced-in bills choose process cost the same way purchase bills choose material
			// cost: nonzero intercostamt first, then localtaxamount or processcost.
			if (isOmin) {
				BigDecimal interCostAmt = calbillEntryInfo.getBigDecimal("intercostamt");
				if (interCostAmt != null && interCostAmt.compareTo(BigDecimal.ZERO) != 0)
					processCost = interCostAmt;
				else if (supportTaxAmt) {
					processCost = calbillEntryInfo.getBigDecimal("localtaxamount");
				} else {
					processCost = calbillEntryInfo.getBigDecimal("processcost");
				}
			} else {
				processCost = calbillEntryInfo.getBigDecimal("processcost");
			}
			processCost = convertAmount(processCost);
			if (processCost.compareTo(BigDecimal.ZERO) != 0 && entryInfo.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) != 0) {
				unitProcessCost = processCost.divide(entryInfo.getBigDecimal("baseqty"), pricePrecision, RoundingMode.HALF_UP);
			}
			entryInfo.set("processcost", processCost);
			entryInfo.set("unitprocesscost", unitProcessCost);

			// Actual cost is the sum of the three converted amounts and unit actual cost the sum
			// of the three unit prices, so both depend on the rounding steps above.
			entryInfo.set("actualcost", entryInfo.getBigDecimal("processcost")
					.add(entryInfo.getBigDecimal("materialcost"))
					.add(entryInfo.getBigDecimal("fee")));
			entryInfo.set("unitactualcost", entryInfo.getBigDecimal("unitprocesscost")
					.add(entryInfo.getBigDecimal("unitmaterialcost"))
					.add(entryInfo.getBigDecimal("unitfee")));
			BigDecimal localtax = calbillEntryInfo.getBigDecimal("localtax");
			// Only localtax is converted to the account currency; tax, taxamount and
			// localtaxamount below are copied unchanged.
			localtax = convertAmount(localtax);
			entryInfo.set("localtax", localtax);
			entryInfo.set("audittime", calbillEntryInfo.get("audittime"));
			entryInfo.set("tax", calbillEntryInfo.get("tax"));
			entryInfo.set("taxrate", calbillEntryInfo.get("taxrate"));
			entryInfo.set("taxamt", calbillEntryInfo.get("taxamount"));
			entryInfo.set("loctaxamt", calbillEntryInfo.get("localtaxamount"));
			entryInfo.set("warehouse_id", calbillEntryInfo.get("warehouse_id"));
			entryInfo.set("location_id", calbillEntryInfo.get("location_id"));
			entryInfo.set("invtype_id", calbillEntryInfo.get("invtype_id"));
			entryInfo.set("invstatus_id", calbillEntryInfo.get("invstatus_id"));
			entryInfo.set("tracknumber_id", calbillEntryInfo.get("tracknumber_id"));
			entryInfo.set("configuredcode_id", calbillEntryInfo.get("configuredcode_id"));
			entryInfo.set("adjustamount", BigDecimal.ZERO);

			// 核算成本单独有
			entryInfo.set("srcbillentity", calbillEntryInfo.get("srcbillentity"));
			entryInfo.set("srcbillentryid", calbillEntryInfo.get("srcbillentryid"));
			entryInfo.set("srcbillid", calbillEntryInfo.get("srcbillid"));
			entryInfo.set("srcbillnumber", calbillEntryInfo.get("srcbillnumber"));
			entryInfo.set("srcbillentryseq", calbillEntryInfo.get("srcbillentryseq"));

			entryInfo.set("mainbillentity", calbillEntryInfo.get("mainbillentity"));
			entryInfo.set("mainbillnumber", calbillEntryInfo.get("mainbillnumber"));
			entryInfo.set("mainbillid", calbillEntryInfo.get("mainbillid"));
			entryInfo.set("mainbillentryid", calbillEntryInfo.get("mainbillentryid"));
			entryInfo.set("mainbillentryseq", calbillEntryInfo.get("mainbillentryseq"));

			entryInfo.set("mversion_id", calbillEntryInfo.get("mversion_id"));
			entryInfo.set("islastentry", calbillEntryInfo.get("islastentry"));

			entryInfo.set("srcsysbillentryid", calbillEntryInfo.get("srcsysbillentryid"));
			entryInfo.set("srcsystem", calbillEntryInfo.get("srcsystem"));
			entryInfo.set("srcsysbillno", calbillEntryInfo.get("srcsysbillno"));
			entryInfo.set("srcsysbillid", calbillEntryInfo.get("srcsysbillid"));

			entryInfo.set("groupnumber", calbillEntryInfo.get("groupnumber"));
			entryInfo.set("groupseq", calbillEntryInfo.get("groupseq"));
			entryInfo.set("pid", calbillEntryInfo.get("pid"));
			entryInfo.set("productnum", calbillEntryInfo.get("productnum"));

			// 入库核算单赋值结算供应商
			if ("IN".equals(calBillType)) {
				// Inbound bills carry the settlement supplier, while outbound bills carry the
				// settlement customer, rework flag and product.
				entryInfo.set("balancesupplier_id", calbillEntryInfo.get("balancesupplier_id"));
			}
			
			// 出库核算单赋值结算客户、返工标识和产品
			if ("OUT".equals(calBillType)) {
				entryInfo.set("balancecustomer_id", calbillEntryInfo.get("balancecustomer_id"));
				entryInfo.set("isrework",  calbillEntryInfo.get("isrework"));
				entryInfo.set("product_id",  calbillEntryInfo.get("product_id"));
			}
			


			// 成本记录分录状态
			entryInfo.set("entrystatus", "B");
			entryInfo.set("ecalstatus", "A");
			entryInfo.set("productline_id", calbillEntryInfo.get("productline_id"));

			// The bill's not-to-update field list is cut down to balance dimension names by
			// getNoUpdateCalFields.
			entryInfo.set("noupdatecalfields", getNoUpdateCalFields(calbillEntryInfo.get("noupdatecalfields").toString()));

			// 扩展字段
			if (exFieldSet != null && !exFieldSet.isEmpty()) {
				// Each field is looked up on the calculation bill's entity type; fields it lacks
				// are skipped, and basedata fields are copied through their "_id" column.
				for (String exField : exFieldSet) {
					IDataEntityProperty property = calEntityType.findProperty(exField);
					if (property != null) {
						if (property instanceof BasedataProp) {
							entryInfo.set(exField + "_id", calbillEntryInfo.get(exField + "_id"));
						} else {
							entryInfo.set(exField, calbillEntryInfo.get(exField));
						}
					}
				}
			}
		}
	}

	/**
	 * Copies header data from the bill and sets the period, discharge type, write-off status and
	 * write-off period and date from the flags and periods resolved in init.
	 */
	protected DynamicObject buildHeader(IBillNoGenerator billNoGenerator, Map<Long, CostAccountCache> costAccountCache) {
		DynamicObject recordInfo = BusinessDataServiceHelper.newDynamicObject("cal_costrecord_subentity");
		recordInfo.set("calbilltype", this.calBillType);
		recordInfo.set("calbillid", this.calBill.getPkValue());
		// 取核算组织
		recordInfo.set("costaccount_id", this.costAccount.get("id"));
		recordInfo.set("calorg_id", this.costAccount.get("calorg"));

		recordInfo.set("bizbillid", calBill.getLong("bizbillid"));
		// billno is a new number from the generator, while billnumber keeps the calculation bill's
		// own number.
		recordInfo.set("billno", billNoGenerator.getNumber());
		recordInfo.set("billnumber", calBill.getString("billno"));
		recordInfo.set("billtype_id", calBill.get("billtype_id"));
		recordInfo.set("billstatus", calBill.get("billstatus"));
		recordInfo.set("calstatus", "A");

		recordInfo.set("bizentityobject", calBill.get("bizentityobject"));
		recordInfo.set("storageorgunit_id", calBill.get("org_id"));

		recordInfo.set("currency_id",calBill.get("currency_id")); // 币别

		recordInfo.set("biztype", calBill.get("biztype_id"));
		// A missing or zero inventory scheme is replaced by a fixed default id.
		Long invschemeId = calBill.getLong("invscheme_id");
		if (invschemeId == null || invschemeId.equals(0L))
			invschemeId = 688309880632690688L;
		recordInfo.set("invscheme", invschemeId);

		recordInfo.set("isinitbill", this.calBill.get("isinitbill"));

		// 判断单据是否初始化单据
		boolean isInitBill = calBill.getBoolean("isinitbill");

		// The local currency object is built in memory with only its id and amount precision taken
		// from the account policy.
		recordInfo.set("localcurrency_id",  costAccount.get("calpolicy.currency")); //本位币
		DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
		currency.set("id", costAccount.get("calpolicy.currency"));
		currency.set("amtprecision", costAccount.get("calpolicy.currency.amtprecision"));
		recordInfo.set("localcurrency", currency);
		recordInfo.set("exchangerate", calBill.get("exchangerate"));
		recordInfo.set("exratetable_id", calBill.get("exratetable_id"));
		recordInfo.set("exratedate", calBill.get("exratedate"));
		Date bizdate = this.calBill.getDate("bizdate");
		recordInfo.set("bizdate", bizdate);
		// Non-initial bills take the booking-date period here; initial bills get a period only in
		// the purchase, outsourced, sale or requisition branches below.
		if (!isInitBill)
			// 取记账日期所在期间
			recordInfo.set("period_id", this.bizDatePeriod);
		// 审核日期
		recordInfo.set("auditdate", calBill.get("auditdate"));
		// 是否暂估单据
		recordInfo.set("isvirtualbill", calBill.get("isvirtualbill"));
		// 记账日期
		Date bookdate = calBill.getDate("bookdate");
		recordInfo.set("bookdate", bookdate);
		// 创建时间
		recordInfo.set("createtime", calBill.get("createtime"));
		// 创建人
		recordInfo.set("creator_id", calBill.get("creator_id"));
		// 修改日期
		recordInfo.set("modifytime", calBill.get("modifytime"));
		// 修改人
		recordInfo.set("modifier_id", calBill.get("modifier_id"));
		// 审核人
		recordInfo.set("auditor_id", calBill.get("auditor_id"));
		// 最后修改时间
		recordInfo.set("lastupdatetime", calBill.get("lastupdatetime"));
		// 更新人
		recordInfo.set("lastupdateuser_id", calBill.get("lastupdateuser_id"));
		recordInfo.set("adminorg_id", calBill.get("adminorg_id"));
		recordInfo.set("transtype", calBill.get("transtype"));
		recordInfo.set("invorg_id", calBill.get("invorg_id"));
		recordInfo.set("comment", calBill.get("comment"));
		// This later "B" replaces the billstatus copied from the bill earlier in the method.
		recordInfo.set("billstatus", "B");
		recordInfo.set("ischargeoffed", calBill.get("ischargeoffed")); // 已冲销
		recordInfo.set("ischargeoff", calBill.get("ischargeoff")); // 冲销
		if (isPur || isOmin) {
			// Purchase and outsourced-in records need a discharge type from the organisation
			// parameters, so building stops when none is set.
			if (this.dischargetype == null) {
				String msg = String.format(ResManager.loadKDString("“%1$s”没有在参数中设置核算组织“%2$s”的冲回方式。", "CostRecordBuilder_21", "fi-cal-business", new Object[0]), errorhead, costAccount.getString("calorg.number") + "（" + costAccount.getString("calorg.name"));
				throw new KDBizException(msg);
			}
			recordInfo.set("dischargetype", this.dischargetype);
		}
		// 赋值核销状态--采购类||销售类||委外类
		if (isPur || isSale || isOmin) {
			// Purchase, sale and outsourced-in records all start with write-off status B.
			recordInfo.set("writeoffstatus", Character.valueOf('B'));
		}

		// 客户-销售
		recordInfo.set("customer_id", calBill.get("customer_id"));
		// ---供应商-采购
		recordInfo.set("supplier_id", calBill.get("supplier_id"));

		// 期间赋值处理。
		if (isPur || isOmin) {
			// Example for initial bills: with checking off the start period is used; otherwise a
			// booking date on or before the current period's end date gives the current period,
			// and a later date gives the booking-date period.
			if (isInitBill) {
				Date endDate = this.currentperiod.getDate("enddate");
				// 不校验期间时取启用期间
				if(!checkPeriod){
					recordInfo.set("period_id",   Long.valueOf(startperiod.getLong("id")));
				} else {
					if (bookdate.compareTo(endDate) <= 0) {
						recordInfo.set("period_id", Long.valueOf(currentperiod.getLong("id")));
					}else {
						recordInfo.set("period_id", this.bizDatePeriod);
					}
				}
				
				// For initial bills, begin-period clearing stays as is only when temporary
				// vouchers are repeated; otherwise it becomes bill-arrival clearing flagged as a
				// temporary voucher, and no-clearing marks the record as a financial voucher.
				String dischargeType = recordInfo.getString("dischargetype");
				if (DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargeType)) {
					// 重复计暂估凭证时保持期初冲回，否则改为单到冲回
					if (isRepeatTemp) {
						recordInfo.set("dischargetype", DischargeTypeEnum.BEGINPERIODCLEAR.getValue());
					} else {
						// 单到冲回要打上暂估凭证标识
						recordInfo.set("dischargetype", DischargeTypeEnum.BILLCOMECLEAR.getValue());
						recordInfo.set("istempvoucher", true);
					}
				} else if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType)) {
					// 单到冲回要打上暂估凭证标识
					recordInfo.set("istempvoucher", true);
				} else if (DischargeTypeEnum.UNCLEAR.getValue().equals(dischargeType)) {
					// 不冲回
					recordInfo.set("isfivoucher", true);
				}

			}
		}
		// 销售类及委外领料出库的初始化单据，记账日期不晚于当前期间结束日时取当前期间
		if (isSale || isOmReqOut) {
			// Sale and outsourced requisition-out initial bills choose between the current and
			// booking-date period the same way, but with no start-period case.
			if (isInitBill) {
				Date endDate = this.currentperiod.getDate("enddate");
				if (bookdate.compareTo(endDate) <= 0) {
					recordInfo.set("period_id",   Long.valueOf(currentperiod.getLong("id")));
				}else {
					recordInfo.set("period_id", this.bizDatePeriod);
				}
			}
		}

		// 核销期间,核销日期,取期间
		{
			// The write-off period always copies period_id; the write-off date is the booking
			// date, or for initial bills the begin date of that period, which stays null if the
			// period does not load.
			Object periodId = recordInfo.get("period_id");
			Date writeOffDate = null;
			recordInfo.set("writeoffperiod_id", periodId);
			if (isInitBill) {
				// 期间维护的是开始日期
				DynamicObject periodDyc = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
				if (periodDyc != null)
					writeOffDate = periodDyc.getDate("begindate");
			} else {
				writeOffDate = recordInfo.getDate("bookdate");
			}
			recordInfo.set("writeoffdate", writeOffDate);
		}
		return recordInfo;
	}

	/**
	 * 按汇率和汇率方式计算目标金额
	 */
	private BigDecimal getTargetAmount(BigDecimal exchangeRate, String convertMode, BigDecimal sourceAmount,
			int amtPrecision) {
		// Null or zero amounts give zero, as does a null rate; the result is rounded half-up to
		// the given precision.
		BigDecimal targetAmount = BigDecimal.ZERO;
		if (sourceAmount == null || sourceAmount.compareTo(BigDecimal.ZERO) == 0)
			return targetAmount;
		if (exchangeRate != null) {
			// Example: 100 at rate 7.1 and precision 2 gives 710.00 in direct mode and 14.08 in
			// indirect mode.
			if ("1".equals(convertMode)) {
				// 直接汇率（乘）
				targetAmount = sourceAmount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
			} else {
				// 间接汇率（除）
				targetAmount = sourceAmount.divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP);
			}
		}
		return targetAmount;
	}

	/**
	 * 金额折算为成本账簿本位币，无直接汇率时经美元换算
	 */
	private BigDecimal convertAmount(BigDecimal amount) {
		// Null or zero input yields zero when the currencies differ. Example of the two-step
		// route: 100 at a direct USD rate of 0.14 gives 14.00, then a direct rate of 7.2 gives
		// 100.80; each leg is rounded.
		BigDecimal newAmount = amount;
		if (!isSameLocalCurrency) {
			if (exchangeRate != null) {
				newAmount = getTargetAmount(exchangeRate, convertMode, amount, amtPrecision);
			} else {
				newAmount = getTargetAmount(exchangeRate4sourceUSD, convertMode4sourceUSD,
						getTargetAmount(exchangeRate4TargetUSD, convertMode4TargetUSD, amount, amtPrecision),
						amtPrecision);
			}
		} else {
			newAmount = newAmount.setScale(amtPrecision, RoundingMode.HALF_UP);
		}
		return newAmount;
	}


	/**
	 * Initial bills use the unchecked period lookup and are cached only when a period is found;
	 * other bills use the checked lookup and are always cached.
	 */
	private void getBizDatePeriod(Long acctId,Date bookdate,CostAccountCache cache, boolean isInitBill){
		if (isInitBill) {
			DynamicObject periodDyc = PeriodHelper.getPeriodByDateNotCheck(bookdate,acctId);
			if (periodDyc != null) {
				this.bizDatePeriod = periodDyc.getLong("id");
				cache.getBizDatePeriodMap().put(bookdate,this.bizDatePeriod);
			}
		}else{
			this.bizDatePeriod = PeriodHelper.getPeriodByDate(bookdate, acctId).getLong("id");
			cache.getBizDatePeriodMap().put(bookdate,this.bizDatePeriod);
		}
	}

	/**
	 * 不更新字段中只保留以核算余额维度开头的字段，记为对应的维度
	 */
	private JSONObject getNoUpdateCalFields(String noupdatecalfieldStr) {
		// An empty input returns at once, before the balance dimensions are loaded.
		if (StringUtils.isEmpty(noupdatecalfieldStr)) {
			return JSON.parseObject("");
		}
		Set<String> balDims = CalBalanceModelHelper.getDimField();
		JSONObject jsonObject = JSON.parseObject(noupdatecalfieldStr);
		JSONArray newNoupdateFields = new JSONArray();
		if (jsonObject != null) {
			JSONArray noupdateFields = jsonObject.getJSONArray("setnull");
			// Each "setnull" entry adds every balance dimension it starts with, so with a
			// dimension "material" the list ["material_id", "remark"] becomes ["material"]; two
			// entries with the same prefix add that dimension twice.
			for (Object noupdateField : noupdateFields) {
				String noupdateFieldStr = noupdateField.toString();
				for (String balDim : balDims) {
					if (noupdateFieldStr.startsWith(balDim)) {
						newNoupdateFields.add(balDim);
					}
				}
			}
			jsonObject.put("setnull", newNoupdateFields);
		}
		return jsonObject;
	}

}
