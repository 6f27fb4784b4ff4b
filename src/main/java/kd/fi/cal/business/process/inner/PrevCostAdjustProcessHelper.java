/*
 * Generates follow-up adjustment bills for the part of an earlier inbound cost adjustment that
 * belongs to stock already issued under moving-average costing, and can also reverse and delete
 * them. dealOutAdjustSet reads the source adjustment entries and compares each entry's inbound
 * base quantity with the current quantity in cal_recentcost. It matches each entry to an outbound
 * cost record by a dimension key, then builds, saves and audits new bills, passing the audit a
 * split of each source sub-entry amount by the issued ratio. The instance maps (parameter cache,
 * range info, bills being built, rates, source ids) are filled during that run, and nothing in the
 * class clears them. unAduitAndDelAdjustBill and getPrevAdjIds find earlier bills of the
 * PREV_COST_ADJUST create type through their entries' srcbillid.
 */
package kd.fi.cal.business.process.inner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.business.calculate.out.CalIntimeBufferPoolHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.model.CostAccount;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Holds state across one dealOutAdjustSet run. The range maps must be filled by
 * setEmptyEntryRangeInfo before any map function or PreDimBuilder reads them, so a new outbound
 * bill header is collected in inOutAdjustMap until save.
 */
public class PrevCostAdjustProcessHelper {

	private static final Log logger = LogFactory.getLog(PrevCostAdjustProcessHelper.class);
	
	/**
	 * Supplies the balance dimension field names and the select-field strings for cost adjustments
	 * and cost records.
	 */
	private BalanceDimFieldParser balanceDimFieldParser;
	
	/**
	 * Caches the "prevcostadjustparam" value per cal org id, so each org's parameter is loaded at
	 * most once per instance; it is filled lazily in two places.
	 */
	private Map<Long, String> prevCostParamMap;
	
	/**
	 * Key is source bill id + account type + customer id (see addCostAdjustBillEntry). Each key
	 * owns one new bill that gathers every entry for that combination.
	 */
	private Map<String, DynamicObject> inOutAdjustMap;
	
	/**
	 * Issued ratio per source entry id, written when an entry is added and read in
	 * buildCostAdjustDetail to scale the sub-entry amounts.
	 */
	private Map<Long, BigDecimal> inAdjEntryRateMap;
	
	/**
	 * Ids of source bills that received at least one new entry; they are reloaded to read their
	 * sub-entries.
	 */
	private Set<Long> inAdjBillIdSet;
	
	/**
	 * getDealType returns this or FEE; callers only test the result for null.
	 */
	private final String APPURIN = "appurin";
	
	private final String FEE = "fee";
	
	/**
	 * Field names of cal_recentcost, used to drop any balance dimension that the recent-cost
	 * entity does not have before querying or grouping it.
	 */
	private Set<String> recentCostFields;
	
	/**
	 * Calculation ranges that have no entry rows, filled in setEmptyEntryRangeInfo.
	 */
	private Set<Long> emptyRanges;
	/**
	 * Cost account to empty range id. If an account has several empty ranges, the last one loaded
	 * wins.
	 */
	private Map<Long, Long> accountAndEmptyRangeMap;
	/**
	 * Range id to its divide-basis string, with the commas trimmed.
	 */
	private Map<Long, String> rangeAndDivideStr;
	/**
	 * Range id to its calc-dimension string, present only for ranges that have one.
	 */
	private Map<Long, String> rangeAndDimenSionStr;
	private Set<String> dimFields;
	
	/**
	 * Create types queried in dealOutAdjustSet. Rows whose type getDealType does not map are
	 * dropped later without creating a bill.
	 */
	private final String[] CREATETYPES = {CostAdjustBillEnum.PURCHASEAUTO.getValue(),CostAdjustBillEnum.OUTSOURCEAUTO_DIFF.getValue()
			,CostAdjustBillEnum.FEESHARE.getValue(),CostAdjustBillEnum.COST_ESTIMATE.getValue(),CostAdjustBillEnum.COST_STRIKE.getValue(),
			"B-A1"};
	
	/**
	 * Reads balance dimension fields and the cal_recentcost field set once per instance. The maps
	 * start empty.
	 */
	public PrevCostAdjustProcessHelper() {
		this.balanceDimFieldParser = new BalanceDimFieldParser();
		this.dimFields = balanceDimFieldParser.getDimFields();
		this.prevCostParamMap = new HashMap<>(16);
		this.inOutAdjustMap = new HashMap<>(16);
		this.inAdjEntryRateMap = new HashMap<>(16);
		this.inAdjBillIdSet = new HashSet<>(16);
		
		this.emptyRanges = new HashSet<>(16);
		this.accountAndEmptyRangeMap = new HashMap<>(16);
		this.rangeAndDivideStr = new HashMap<>(16);
		this.rangeAndDimenSionStr = new HashMap<>(16);
		this.recentCostFields = MetadataServiceHelper.getDataEntityType("cal_recentcost").getAllFields().keySet();
	}
	
	/**
	 * Entry point. It takes source adjustment bill ids, keeps only the allowed create types, and
	 * creates, saves and audits the matching outbound adjustment bills. It returns early when no
	 * org needs them or when no bill is produced, and throws KDBizException if the audit fails.
	 */
	public void dealOutAdjustSet(Set<Long> prevInAdjustIds) {
		QFilter adjFilter = new QFilter("id", QCP.in, prevInAdjustIds);
		adjFilter.and("createtype", QCP.in, CREATETYPES);
		// Sub-entry columns are part of the select, so each source entry comes back once per
		// sub-entry row.
		DataSet inAdjustSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity",
				getCostAdjustBizField(), adjFilter.toArray(),null);
		// Re-selects every column unchanged except periodid, which is cast to Int
		// (year*100+period, for example 2024*100+3 = 202403).
		inAdjustSet = inAdjustSet.select(getCostAdjustBizFieldToInt(inAdjustSet) + ",Int(periodid) as periodid");
		Set<Long> recordEntryIds = new HashSet<>(16);
		Set<Long> materialIds = new HashSet<>(16);
		Set<Long> costAccountIds = new HashSet<>(16);
		Set<Long> recordIds = new HashSet<>(16);
		Set<Long> calcRangeIds = new HashSet<>(16);
		
		//所有核算组织的前期成本调整参数是否均为no
		Boolean allIsNO = true;
		Date minCostRecordBookdate = null;
		// Iterates a copy so inAdjustSet can still be grouped below, because reading a DataSet
		// uses it up.
		for (Row row : inAdjustSet.copy()) {
			// Only moving-average entries feed the id sets and the date minimum.
			if(!AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(row.getString("accounttype")))
				continue;
			
			recordEntryIds.add(row.getLong("invbillentryid"));
			recordIds.add(row.getLong("invbillid"));
			materialIds.add(row.getLong("material"));
			costAccountIds.add(row.getLong("costaccount"));
			calcRangeIds.add(row.getLong("calrange"));
			
			Date curCostRecBookdate = row.getDate("invbizdate");
			// Keeps the earliest non-null invbizdate. Null dates are ignored, and if every date is
			// null the outbound query gets no date bound.
			boolean isLessThanMin = (curCostRecBookdate != null) && (minCostRecordBookdate == null || curCostRecBookdate.before(minCostRecordBookdate));
			if(isLessThanMin) {
				minCostRecordBookdate = curCostRecBookdate;
			}
			
			Long calOrgId = row.getLong("calorg");
			String prevCostParam = this.prevCostParamMap.get(calOrgId);
			if(prevCostParam == null) {
				// Loads the org's prevcostadjustparam from the parameter cache and memoises it.
				AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId,0L);
				String prevCostAdjustParam = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "prevcostadjustparam");
				prevCostParamMap.put(calOrgId, prevCostAdjustParam);
				prevCostParam = prevCostAdjustParam;
			}
			// Any value other than "no", null included, means at least one org may need
			// adjustment.
			if(!"no".equals(prevCostParam)) {
				allIsNO = false;
			}
		}
		
		// Also returns when no moving-average row exists, since the flag then stays true.
		if(allIsNO) {
			return;
		}
		
		if(recordEntryIds.isEmpty()) return;
		
		// Must run before the map functions and PreDimBuilder calls below, which read the range
		// sets and maps it fills.
		setEmptyEntryRangeInfo(costAccountIds, calcRangeIds,this.emptyRanges,
				this.accountAndEmptyRangeMap,this.rangeAndDivideStr,this.rangeAndDimenSionStr);
		
		// Inbound cost record entries give each source entry its base quantity.
		QFilter recordF = new QFilter("entry.id", QCP.in, recordEntryIds);
		recordF.and("id", QCP.in, recordIds);
		recordF.and("costaccount", QCP.in, costAccountIds);
				
		String recordFields = "entry.id as entryid,entry.baseqty as baseqty";
		DataSet inRecordSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", 
				recordFields, recordF.toArray(), null);
		
		// Groups on entry-level fields plus the dimensions and leaves out the sub-entry columns.
		// This collapses the per-sub-entry rows back to one row per adjustment entry.
		String[] adjGroups =  (String[]) ArrayUtils.concatAll(
				new String[] {"calorg","id","entryid","invbillentryid","createtype","accounttype","periodid","entryseq","adjustamt","invbizdate",
						"amtprecision","calrange","dividevalue","caldimvalue","materialgrouplnum"}, new String[][] {dimFields.toArray(new String[0])});
		
		DataSet inAdjustNoSubSet = inAdjustSet.groupBy(adjGroups).finish();
		// Left join: an entry with no matching record gets null baseqty, which is later read as
		// zero.
		inAdjustNoSubSet = inAdjustNoSubSet.leftJoin(inRecordSet).on("invbillentryid", "entryid").select(adjGroups, new String[] {"baseqty"}).finish();
				
		// Audited ("C") outbound cost records for the same materials and accounts, on or after the
		// earliest inbound date.
		QFilter outBillFilter = new QFilter("entry.material", QCP.in, materialIds);
		outBillFilter.and("costaccount", QCP.in, costAccountIds);
		outBillFilter.and("billstatus", QCP.equals, "C");
		outBillFilter.and("calbilltype", QCP.equals, "OUT");
		if(minCostRecordBookdate != null) {
			outBillFilter.and("bookdate", QCP.large_equals, minCostRecordBookdate);
		}
		String dyNamicFileds = balanceDimFieldParser.getCostRecordFields();
		// Makes sure calorg is selected. The trailing comma lets the fixed field list follow.
		if(!dyNamicFileds.contains("calorg")){
			dyNamicFileds += "calorg,";
		}
		String outRecordFields = dyNamicFileds + "id,billno,bizdate,bookdate,auditdate,customer.id,entry.calrange.id as calrangeid,entry.id,entry.seq,billtype,biztype";
		
		DataSet outCostRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"cal_costrecord_subentity", outRecordFields, outBillFilter.toArray(), null);
		//对于没有维度信息的取特定维度值
		MapFunction mapFunction = new PrevCalRangeFunction(this.emptyRanges,this.rangeAndDivideStr,
				this.rangeAndDimenSionStr,outCostRecDs.getRowMeta());
		outCostRecDs = outCostRecDs.map(mapFunction);
		
		PrevMaxFunction prevMaxFunction = new PrevMaxFunction(outCostRecDs.getRowMeta());
		// Reduces each dimension key to a single outbound record row.
		outCostRecDs = outCostRecDs.groupBy(new String[] {"dimstr"}).reduceGroup(prevMaxFunction);
		
		Map<String, Object[]> outRecordInfos = new HashMap<>();
		// Array positions are relied on later: 0 customer, 1 bill type, 2 warehouse, 3 bill id, 4
		// entry id, 5 bill no, 6 entry seq, 7 biz type. If a key repeated, the last row would win.
		for (Row row : outCostRecDs) {
			Object[] values = {row.getLong("customer.id"),row.getLong("billtype"),row.getLong("warehouse"),row.getLong("id"),
					row.getLong("entry.id"),row.getString("billno"),row.getInteger("entry.seq"),row.getLong("biztype") };
			outRecordInfos.put(row.getString("dimstr"), values);
		}
		
		logger.info("PrevCostAdjustProcessHelper_>outRecordInfos-Key:" + outRecordInfos.keySet());
		
		QFilter costFilter = new QFilter("material", QCP.in, materialIds);
		costFilter.and("costaccount", QCP.in, costAccountIds);
		
		// Current quantities per material and account, in field periodendqty.
		DataSet recentCostDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_recentcost",
				getRecentCostField(), costFilter.toArray(), null);
		// Removes the cost-element split so that quantities are not counted once per element.
		recentCostDS = groupIgnoreElement(recentCostDS);
		// One CostAccount per account id, shared by both map functions so both sides resolve
		// ranges the same way.
		Map<Long, CostAccount> costAccountMap = new HashMap<>(16);
		for (Long costAccountId : costAccountIds) {
			costAccountMap.put(costAccountId, new CostAccount(costAccountId));
		}
		
		// The same range mapping is applied to the adjustments and to recent cost, so dividevalue
		// and caldimvalue are comparable in the join.
		DealDivideAndDimValueMapFunction adjRangeFun = new DealDivideAndDimValueMapFunction(costAccountMap,
				emptyRanges, accountAndEmptyRangeMap, rangeAndDivideStr,
				rangeAndDimenSionStr,inAdjustNoSubSet.getRowMeta());
		DealDivideAndDimValueMapFunction recentCostFun = new DealDivideAndDimValueMapFunction(costAccountMap,
				emptyRanges,accountAndEmptyRangeMap,rangeAndDivideStr,rangeAndDimenSionStr,recentCostDS.getRowMeta());
		inAdjustNoSubSet = inAdjustNoSubSet.map(adjRangeFun);
		recentCostDS = recentCostDS.map(recentCostFun);
		
		
		
		// Sums quantity over the remaining dimensions, such as warehouse. Rows holding 4 and 6 for
		// one key give 10.
		recentCostDS = recentCostDS.groupBy(new String[] {"costaccount","material","calrange","dividevalue","caldimvalue"})
				.sum("periodendqty").finish();
		JoinDataSet joinDataSet = inAdjustNoSubSet.leftJoin(recentCostDS);
		// Join keys are material, calrange, dividevalue and caldimvalue. An entry without a match
		// gets null periodendqty, which is treated as zero.
		joinDataSet.on("material", "material").on("calrange", "calrange").on("dividevalue", "dividevalue").on("caldimvalue", "caldimvalue");
		inAdjustNoSubSet = joinDataSet.select(inAdjustNoSubSet.getRowMeta().getFieldNames(),new String[]{"periodendqty",})
				.finish();
		
		// Sorting by bill id then entry seq adds the new entries in source order.
		String[] orderFields = new String[] {"id","entryseq"};
		inAdjustNoSubSet = inAdjustNoSubSet.orderBy(orderFields);
		
		for (Row row : inAdjustNoSubSet) {
			String accountType = row.getString("accounttype");
			
			if (AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(accountType)) {
				dealMoveAddAveRageOutCost(outRecordInfos, row);
			}

		}
		
		if (this.inOutAdjustMap.isEmpty()) {
			logger.info("PrevCostAdjustProcessHelper->noInOutAdjustMap");
			return;
		}
		
		List<DynamicObject> costAdjustList = new ArrayList<>(this.inOutAdjustMap.size());
		for (Entry<String, DynamicObject> mapEntry : this.inOutAdjustMap.entrySet()) {
			costAdjustList.add(mapEntry.getValue());
		}
		
		// 保存前期成本调整单
		SaveServiceHelper.save(costAdjustList.toArray(new DynamicObject[costAdjustList.size()]));
		
		// 组建成本计算分摊参数,单据基本信息
		Set<Long> set1 = new HashSet<>(costAdjustList.size());
		for (DynamicObject info : costAdjustList) {
			set1.add(info.getLong("id"));
		}
		
		// Reloads the saved bills with full metadata for the audit operation.
		DynamicObject[] outCostAdjusts = BusinessDataServiceHelper.load(set1.toArray(),
				EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));

		// 组建成本计算分摊参数,源单分录
		DynamicObject[] inCostAdjusts = BusinessDataServiceHelper.load(this.inAdjBillIdSet.toArray(),
				EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
		
		//组成信息Map,Key为分录id,值为对应的分录
		Map<Long, DynamicObject> inAdjEntryInfoMap = getInAdjEntryInfoMap(inCostAdjusts);

		List<CostAdjustDetailParams> paramsList;
		paramsList = buildCostAdjustDetail(outCostAdjusts, inAdjEntryInfoMap);

		// The audit reads the serialised per-element amounts from the CostAdjustDetailParams
		// variable and fills the entry amounts from them.
		OperateOption option = OperateOption.create();
		String params = SerializationUtils.toJsonString(paramsList);
		option.setVariableValue("CostAdjustDetailParms", params);
		option.setVariableValue("ishasright", "true");
		
		// 执行单据审核逻辑
		OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity",
					outCostAdjusts, option);
		List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
		// The message joins the localized prefix, every error or validation message, and the
		// overall result message.
		if (!result.isSuccess()) {
			StringBuilder msg = new StringBuilder();
			msg.append(ResManager.loadKDString("成本调整单审核失败：","PrevCostAdjustProcessHelper_0",
					"fi-cal-business", new Object[] {}));
			if (!errors.isEmpty()) {
				for (IOperateInfo error : errors) {
					OperateInfo operror = (OperateInfo) error;
					msg.append(operror.getMessage()).append('\n');
				}
			}
			msg.append(result.getMessage()).append('\n');
			throw new KDBizException(msg.toString());
		}
	}
	/**
	 * 组建成本计算分摊参数,分录明细
	 */
	private List<CostAdjustDetailParams> buildCostAdjustDetail(DynamicObject[] costAdjusts,Map<Long, DynamicObject> inAdjEntryInfoMap) {
		
		// For each new entry, follows srcbillentryid back to its source entry and emits one param
		// per source sub-entry. The amount is sub_adjustamt × that entry's rate, rounded to the
		// bill currency precision, so 100 × 0.6000000000 gives 60.00 at precision 2.
		List<CostAdjustDetailParams> paramsList = new ArrayList<>();
		for (DynamicObject dynamic : costAdjusts) {
			DynamicObjectCollection costadjustEntry = dynamic.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : costadjustEntry) {
				long entryId = entry.getLong("id");
				Long srcBillEntryId = entry.getLong("srcbillentryid");
				BigDecimal rate = this.inAdjEntryRateMap.get(srcBillEntryId);
				WriteLogHelper.writeInfoLog(logger, "PrevCostAdjustProcessHelper.buildCostAdjustDetail->rate:" + rate);
				// Entries whose source entry was not among the reloaded bills produce no params.
				if(inAdjEntryInfoMap.containsKey(srcBillEntryId)) {
					DynamicObjectCollection adjEntryDetails = inAdjEntryInfoMap.get(srcBillEntryId).getDynamicObjectCollection("subentryentity");
					for (DynamicObject detail : adjEntryDetails) {
						CostAdjustDetailParams param = new CostAdjustDetailParams();
						param.setAdjustAmt(detail.getBigDecimal("sub_adjustamt").multiply(rate).setScale(dynamic.getInt("currency.amtprecision"), RoundingMode.HALF_UP));
						param.setEntryid(entryId);
						param.setCostElementId(detail.getLong("costelement.id"));
						param.setCostSubElementId(detail.getLong("costsubelement.id"));
						paramsList.add(param);
					}
				}
			}
		}

		return paramsList;
	}
	
	/**
	 * Reads costtype_id from the entity's costaccount reference, which must be set.
	 */
	protected Long getCostTypeId(DynamicObject entity) {
		DynamicObject costAccountDynamic = entity.getDynamicObject("costaccount");
		long costTypeId = costAccountDynamic.getLong("costtype_id");
		return costTypeId;
	}
	
	/**
	 * 平摊移动平均出库成本
	 */
	private void dealMoveAddAveRageOutCost(Map<String, Object[]> outRecordInfos, Row row) { 
		// Missing quantities count as zero.
		BigDecimal periodEndQty = row.getBigDecimal("periodendqty") == null ? BigDecimal.ZERO : row.getBigDecimal("periodendqty");
		BigDecimal baseQty = row.getBigDecimal("baseqty") == null ? BigDecimal.ZERO : row.getBigDecimal("baseqty");
		WriteLogHelper.writeInfoLog(logger, "PrevCostAdjustProcessHelper->baseQty:" + baseQty);
		WriteLogHelper.writeInfoLog(logger, "PrevCostAdjustProcessHelper->periodEndQty:" + periodEndQty);
		// Acts only when some inbound quantity has left stock: base above current, with current
		// not negative. For base 10 and current 4 it proceeds; for current 12 or -1 it does
		// nothing.
		if(baseQty.compareTo(periodEndQty) > 0 && BigDecimal.ZERO.compareTo(periodEndQty) <= 0) {
			Long calOrgId = row.getLong("calorg");
			// Same lazy per-org parameter cache as in dealOutAdjustSet.
			String prevCostParam = this.prevCostParamMap.get(calOrgId);
			if(prevCostParam == null) {
				AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId,0L);
				String prevCostAdjustParam = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "prevcostadjustparam");
				prevCostParamMap.put(calOrgId, prevCostAdjustParam);
				prevCostParam = prevCostAdjustParam;
			}
			WriteLogHelper.writeInfoLog(logger, "PrevCostAdjustProcessHelper_>prevCostParam:" + prevCostParam);
			if("no".equals(prevCostParam)) {
				return;
			}
			BigDecimal adjustAmt = row.getBigDecimal("adjustamt");
			// Issued share of the inbound quantity at scale 10: (10 - 4) / 10 = 0.6000000000.
			// baseQty is above zero here, so the division is defined.
			BigDecimal rate = baseQty.subtract(periodEndQty).divide(baseQty,10,RoundingMode.HALF_UP);
			
			//根据当前调整单的类型决定平摊的金额是应付还是费用
			String dealType = getDealType(row.getString("createtype"));
			
			WriteLogHelper.writeInfoLog(logger, "PrevCostAdjustProcessHelper->ivnentryid:" + row.getLong("invbillentryid"));
			WriteLogHelper.writeInfoLog(logger, "PrevCostAdjustProcessHelper->baseQty.subtract(periodEndQty):" + baseQty.subtract(periodEndQty));
			// Create types outside both sets of getDealType produce no bill.
			if (dealType == null) {
				return;
			} 
			// The whole amount moves when nothing is left in stock or when the org parameter is
			// "all".
			if(periodEndQty.compareTo(BigDecimal.ZERO) == 0 || "all".equals(prevCostParam)) {
				rate = BigDecimal.ONE;
			}
			
			// The scaled amount only decides whether to create an entry. The bill itself receives
			// the rate, and the amount is recomputed per element in buildCostAdjustDetail. For
			// example, 250 × 0.6 gives 150.00.
			adjustAmt = adjustAmt.multiply(rate).setScale(row.getInteger("amtprecision"), RoundingMode.HALF_UP);
			WriteLogHelper.writeInfoLog(logger, "PrevCostAdjustProcessHelper->adjustAmt:" + adjustAmt);
			WriteLogHelper.writeInfoLog(logger, "PrevCostAdjustProcessHelper->rate:" + rate);
			//生成新的调整单
			Long adjustId = row.getLong("id");
			Long ivnentryid = row.getLong("invbillentryid");
			if(adjustAmt.compareTo(BigDecimal.ZERO) != 0) {
				createCostAdjustBill(outRecordInfos, adjustId, ivnentryid,
						rate, AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
			}
		}
	}
	
	private String getDealType(String createType) {
		// The sets are rebuilt on every call. Purchase and outsource-difference types map to
		// APPURIN; fee-share, estimate, strike and purchase-estimate-adjust types map to FEE.
		Set<String> apSet = new HashSet<>(6);
		apSet.add(CostAdjustBillEnum.PURCHASEAUTO.getValue());
		apSet.add(CostAdjustBillEnum.OUTSOURCEAUTO_DIFF.getValue());
		Set<String> feeSet = new HashSet<>(6);
		feeSet.add(CostAdjustBillEnum.FEESHARE.getValue());
		feeSet.add(CostAdjustBillEnum.COST_ESTIMATE.getValue());
		feeSet.add(CostAdjustBillEnum.COST_STRIKE.getValue());
		feeSet.add(CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue());
		if(apSet.contains(createType)) {
			return APPURIN;
		}else if(feeSet.contains(createType)) {
			return FEE;
		}
		return null;
	}
	
	/**
	 * 创建前期成本调整单
	 */
	public void createCostAdjustBill(Map<String, Object[]> outRecordInfos, Long adjustId,
			Long invenrtyid, BigDecimal rate, String accountType) {
		// Loads the source bill by id. isFinFout is true only for the FIN_FOUT account type.
		DynamicObject costAdjustInfo = BusinessDataServiceHelper.loadSingle(adjustId, "cal_costadjustbill");
		boolean isFinFout = AccountTypeEnum.FIN_FOUT.getValue().equals(accountType);
		addCostAdjustBillEntry(outRecordInfos, invenrtyid, rate, costAdjustInfo, isFinFout, accountType);
	}
	
	/**
	 * 创建成本调整单表头
	 */
	private DynamicObject createCostAdjustHead( Map<String, Object[]> outRecordInfos,
			DynamicObject costAdjustInfo, BigDecimal rate, boolean isFinFout) {
		// Scans the source entries for the first whose dimension key matches an outbound record.
		// That record only supplies the bill type.
		DynamicObjectCollection costAdjustEntrys = costAdjustInfo.getDynamicObjectCollection("entryentity");
		Object[] outRecordInfo = null;
		MainEntityType  entityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");
		PreDimBuilder preDimBuilder = new PreDimBuilder(this.emptyRanges,this.rangeAndDivideStr,
				this.rangeAndDimenSionStr);
		for (DynamicObject costAdjustEntry : costAdjustEntrys) {
			String outInfoKey = preDimBuilder.creataAdjustDimKey(entityType,costAdjustInfo,costAdjustEntry);
			outRecordInfo = outRecordInfos.get(outInfoKey);
			if(outRecordInfo != null)
				break;
		}
		DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
		costAdjustBill.set("currency",costAdjustInfo.get("currency"));
		Object accountID = costAdjustInfo.getDynamicObject("costaccount").get("masterid");
		DynamicObject costAccont = BusinessDataServiceHelper.loadSingle(accountID, "cal_bd_costaccount", "calorg");
		// The bill number is generated against the cal org of the cost account's master record.
		String number = BillNoHelper.getBillNo("cal_costadjust_subentity", costAdjustBill, costAccont.getString("calorg_id"));
		costAdjustBill.set("billno",  number);
		costAdjustBill.set("bizdate", costAdjustInfo.getDate("bizdate"));
		costAdjustBill.set("bookdate", costAdjustInfo.getDate("bookdate"));
		costAdjustBill.set("biztype", "A");
		// Status "B" leaves the bill un-audited until dealOutAdjustSet runs the audit.
		costAdjustBill.set("billstatus", "B");
		// getPrevAdjIds and unAduitAndDelAdjustBill find these bills by this create type.
		costAdjustBill.set("createtype", CostAdjustBillEnum.PREV_COST_ADJUST.getValue());
		costAdjustBill.set("costaccount", costAdjustInfo.getDynamicObject("costaccount"));
		costAdjustBill.set("calorg", costAccont.get("calorg"));
		if(outRecordInfo  != null) {
			costAdjustBill.set("billtype", outRecordInfo[1]);
		}
		
		Date date = TimeServiceHelper.now();
		costAdjustBill.set("createtime", date);
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		costAdjustBill.set("creator_id", userId);
		costAdjustBill.set("adminorg", costAdjustInfo.getDynamicObject("adminorg"));
		costAdjustBill.set("cstype","bd_customer");
		
		return costAdjustBill;
	}
	
	/**
	 * 新增成本调整单分录
	 */
	private void addCostAdjustBillEntry(Map<String, Object[]> outRecordInfos, Long invenrtyid, BigDecimal rate,
			DynamicObject costAdjustInfo, boolean isFinFout, String accountType) {
		// Finds the source entry by inventory entry id. If none matches, nothing is added and no
		// rate is recorded.
		DynamicObjectCollection costAdjustEntrys = costAdjustInfo.getDynamicObjectCollection("entryentity");
		DynamicObject costAdjustEntry = null;
		for (DynamicObject entry : costAdjustEntrys) {
			if (invenrtyid.compareTo(entry.getLong("invbillentryid")) == 0) {
				costAdjustEntry = entry;
				break;
			}
		}
		if(costAdjustEntry == null) {
			return;
		}
		MainEntityType  entityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");
		
		PreDimBuilder preDimBuilder = new PreDimBuilder(this.emptyRanges,this.rangeAndDivideStr,
				this.rangeAndDimenSionStr);
		
		// The key is built the same way as the dimstr of the outbound records, so an equal key
		// means the same dimensions.
		String outInfoKey = preDimBuilder.creataAdjustDimKey(entityType,costAdjustInfo,costAdjustEntry);
		Object[] outRecordInfo = outRecordInfos.get(outInfoKey);

		// Customer 0 when there is no outbound match, so unmatched entries of one bill share a
		// single new bill.
		Long customerId = 0L;
		if(outRecordInfo !=null) {
			customerId = (Long) outRecordInfo[0];
		}
		DynamicObject outCostAdjustBill = null;
		Long adjustId = costAdjustInfo.getLong("id");
		// String concatenation: bill id 1001 with customer 55 gives "1001", then the account type
		// code, then "55".
		String inAdjKey = adjustId + accountType + customerId;
		if(!this.inOutAdjustMap.containsKey(inAdjKey)) {
			outCostAdjustBill = createCostAdjustHead(outRecordInfos, costAdjustInfo, rate, isFinFout);
			if(outCostAdjustBill == null) {
				return;
			}
			this.inOutAdjustMap.put(inAdjKey, outCostAdjustBill);
		}
		
		DynamicObject costAdjustBillHead = this.inOutAdjustMap.get(inAdjKey);
		
		DynamicObject entry = costAdjustBillHead.getDynamicObjectCollection("entryentity").addNew();
		entry.set("storageorgunit", costAdjustEntry.get("storageorgunit"));//物流组织
		entry.set("material", costAdjustEntry.get("material"));//物料
		entry.set("lot", costAdjustEntry.get("lot"));//批号
		// Overrides the "A" set on the header once it receives an entry.
		costAdjustBillHead.set("biztype", "B");
		entry.set("adjustamt", BigDecimal.ZERO);//调整金额暂时归0，审核时由成本计算填入值
		entry.set("warehouse", costAdjustEntry.get("warehouse"));//仓库
		entry.set("location", costAdjustEntry.get("location"));//仓位
		entry.set("ownertype", "bos_org");//货主类型   
		entry.set("owner", costAdjustEntry.get("owner"));//货主
		entry.set("ecostcenter", costAdjustEntry.get("ecostcenter"));
		entry.set("assist", costAdjustEntry.get("assist"));//辅助属性
		entry.set("invbizdate",costAdjustEntry.get("invbizdate"));
		entry.set("invauditdate",costAdjustEntry.get("invauditdate"));
		entry.set("invbizentityobject", "cal_costrecord");
		
		entry.set("srcbilltype", Long.valueOf(986031578352241664L));//源单据类型
		entry.set("srcbizentityobject", "cal_costadjust_subentity");//源单业务实体
		entry.set("srcbillnum", costAdjustInfo.get("billno"));
		entry.set("srcentryseq", costAdjustEntry.get("seq"));
		entry.set("srcbillid", costAdjustInfo.get("id"));
		entry.set("srcbillentryid", costAdjustEntry.get("id"));
		
		entry.set("baseunit", costAdjustEntry.get("baseunit"));//基本单位
		entry.set("project", costAdjustEntry.get("project"));//项目编号
		entry.set("invtype", costAdjustEntry.get("invtype"));//存货类型
		entry.set("invstatus", costAdjustEntry.get("invstatus"));//存货状态
		entry.set("mversion", costAdjustEntry.get("mversion"));//版本
		entry.set("tracknumber", costAdjustEntry.get("tracknumber"));//跟踪号
		entry.set("configuredcode", costAdjustEntry.get("configuredcode"));//配置属性
		entry.set("stocktype", costAdjustEntry.get("stocktype"));//库存分类
		
		// The matched outbound record replaces the copied warehouse and points the entry at that
		// outbound bill, using the array positions filled in dealOutAdjustSet.
		if(outRecordInfo !=null) {
			entry.set("warehouse_id",outRecordInfo[2]);
			costAdjustBillHead.set("custsupplier_id",outRecordInfo[0]);
			entry.set("invbillid",outRecordInfo[3]);
			entry.set("invbillentryid",outRecordInfo[4]);
			entry.set("invbillnum",outRecordInfo[5]);
			entry.set("inventryseq",outRecordInfo[6]);
			entry.set("invbiztype",outRecordInfo[7]);
			entry.set("invbilltype", outRecordInfo[1]);
		}
		
		entry.set("invbizentityobject", "cal_costrecord_subentity");
		
		// Copies the configured extension fields from the source entry.
		Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
		MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
		
		CommonSettingHelper.setExFieldValue(exFieldSet, costAdjustEntityType, costAdjustEntityType, entry, costAdjustEntry);
		
		// A later entry for the same source entry overwrites this rate.
		this.inAdjEntryRateMap.put(costAdjustEntry.getLong("id"), rate);
		this.inAdjBillIdSet.add(costAdjustInfo.getLong("id"));
	}
	
	private String getCostAdjustBizField() {
		StringBuilder select = new StringBuilder();
		// The parser's fields come first and must end in a comma or be empty, because the fixed
		// list follows directly.
		String costAdjustFields = balanceDimFieldParser.getCostAdjustFields();
		select.append(costAdjustFields);
		select.append("id,billno,entryentity.id as entryid,entryentity.seq as entryseq,calorg");
		select.append(",isvoucher,period.periodyear*100+period.periodnumber as periodid,billstatus,createtype,entryentity.adjustamt as adjustamt");
		select.append(",entryentity.subentryentity.costsubelement as elementid,entryentity.subentryentity.sub_adjustamt as sub_adjustamt");
		select.append(",currency as localcurrency,currency.amtprecision as amtprecision,currency.priceprecision as priceprecision");
		select.append(",entryentity.accounttype as accounttype,entryentity.invbizdate as invbizdate,entryentity.calrange as calrange");
		select.append(",entryentity.invbillid as invbillid,entryentity.invbillentryid as invbillentryid,entryentity.caldimension as caldimension,bookdate");
		// dividevalue and caldimvalue start blank and are filled by the range map functions.
		select.append(",' ' as dividevalue,' ' as caldimvalue,entryentity.material.group.longnumber as materialgrouplnum");
		return select.toString();
	}
	
	private String getCostAdjustBizFieldToInt(DataSet dataset) {
		// Every current column except periodid, so the caller can append its Int cast. Set order
		// does not matter because the select works by name.
		Set<String> set = new HashSet<>(16);
		for (Field field : dataset.getRowMeta().getFields()) {
			set.add(field.getName());
		}
		set.remove("periodid");
		return String.join(",", set);
	}
	
	private String getRecentCostField() {
		StringBuilder select = new StringBuilder();
		// Only dimensions that exist on cal_recentcost are selected.
		for (String dimField : this.dimFields) {
			if(!this.recentCostFields.contains(dimField))
				continue;
			select.append(dimField).append(",");
		}
		// recentqty is renamed periodendqty to match the join and sum in dealOutAdjustSet.
		select.append("recentqty as periodendqty");
		select.append(",calrange,' ' as dividevalue,' ' as caldimvalue");
		select.append(",material.group.longnumber as materialgrouplnum");
		if(!this.dimFields.contains("calorg")) {
			select.append(",calorg");
		}
		return select.toString();
	}

	public Long[] getPrevAdjIds(Set<Long> inAdjustIds) {
		// Finds PREV_COST_ADJUST bills whose entries point to any given source id. The set removes
		// bills that match on several entries.
		QFilter outQ = new QFilter("entryentity.srcbillid", QCP.in, inAdjustIds)
				.and("createtype", QCP.equals, CostAdjustBillEnum.PREV_COST_ADJUST.getValue());
		DynamicObjectCollection outAdjusts = QueryServiceHelper.query("cal_costadjustbill", "id", outQ.toArray());
		
		Set<Long> prevAdjIds = new HashSet<>(outAdjusts.size());
		for (DynamicObject outAdjust : outAdjusts) {
			prevAdjIds.add(outAdjust.getLong("id"));
		}
		return prevAdjIds.toArray(new Long[0]);
	}

	/**
	 * 先反审核再删除前期调整单
	 */
	public void unAduitAndDelAdjustBill(Set<Long> inAdjustIds) {
		// 查找需要删除的前期调整单
		StringBuilder fields = new StringBuilder();
		// Selects every field of the entity so the loaded bills are complete for unaudit.
		MainEntityType calEntityType = EntityMetadataCache.getDataEntityType("cal_costadjust_subentity");
		Set<String> selectorsSet = calEntityType.getAllFields().keySet();
		for (String o : selectorsSet) {
			fields.append(o).append(',');
		}
		// Drops the trailing comma.
		fields.setLength(fields.length()-1);

		QFilter outQ = new QFilter("entryentity.srcbillid", QCP.in, inAdjustIds)
				.and("createtype", QCP.equals, CostAdjustBillEnum.PREV_COST_ADJUST.getValue());
		DynamicObject[] outAdjusts = BusinessDataServiceHelper.load("cal_costadjust_subentity", fields.toString(),outQ.toArray());
		if (outAdjusts == null || outAdjusts.length == 0)
			return;
		

		//反审核单据及删除单据
		OperateOption op = OperateOption.create();
		// The unaudit operation reads "unwriteoff" and "ishasright".
		op.setVariableValue("unwriteoff", "true");  
		op.setVariableValue("ishasright", "true");
		logger.info("前期成本处理调用接口：成本调整单反审核开始:" + outAdjusts[0].getString("billno"));
		OperationResult result= OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity", outAdjusts, op);
		
		List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
		// Any error or validation info aborts before deletion.
		if (!errors.isEmpty()) {
			StringBuilder msg = new StringBuilder();
			msg.append(ResManager.loadKDString("成本调整单反审核失败：", "PurUnWriteOffServiceProcess_0", "fi-cal-business", new Object[0]));
			for (IOperateInfo error : errors) {
				OperateInfo operror = (OperateInfo) error;
				msg.append(operror.getMessage()).append('\n');
			}
			throw new KDBizException(msg.toString());
		} 
		logger.info("前期成本处理调用接口：成本调整单反审核结束:" + outAdjusts[0].getString("billno"));
		logger.info("前期成本处理调用接口：成本调整单反审核信息:" + result.getMessage());
		logger.info("前期成本处理调用接口：成本调整单反审核成功ID:" + result.getSuccessPkIds().get(0));
		
		Set<Long> billids = new HashSet<>(16);
		for (DynamicObject outAdjust : outAdjusts) {
			billids.add((Long)outAdjust.getLong("id"));
		}
		logger.info("前期成本处理调用接口：成本调整单删除开始:" + billids);
		// Deletes only the ids the buffer-pool helper returns, and nothing when it returns none.
		billids = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_costadjust_subentity", billids);
		logger.info("前期成本处理调用接口：成本调整单删除开始:" + billids);
		if(!billids.isEmpty()) {		
			QFilter deleteFilter = new QFilter("id", QCP.in, billids);
			DeleteServiceHelper.delete("cal_costadjust_subentity",new QFilter[] {deleteFilter});
		}
		logger.info("前期成本处理调用接口：成本调整单删除结束:" + outQ);
	}
	/**
	 * 排除成本要素维度,减少维度,实现与最新成本表的关联.
	 */
	private DataSet groupIgnoreElement(DataSet recentCostDS) {
		
		StringBuilder groupFields = new StringBuilder();
		
		// Groups on dimensions that recent cost has, except cost element and sub-element.
		for (String dimField : this.dimFields) {
			if(!this.recentCostFields.contains(dimField))
				continue;
			
			if("costsubelement".equals(dimField) || "costelement".equals(dimField)) {
				continue;
			}
			groupFields.append(dimField).append(",");
		}
		
		groupFields.append("calrange,dividevalue,caldimvalue,materialgrouplnum");
		if(!this.dimFields.contains("calorg")) {
			groupFields.append(",calorg");
		}
		
		GroupbyDataSet groupByDataSet = recentCostDS.groupBy(groupFields.toString().split(","));
		// Takes the max, so rows that differ only by element count once: two element rows each
		// holding 5 give 5, not 10.
		groupByDataSet.max("periodendqty");
		// Restores the original column list and order for the map function built on this row meta.
		recentCostDS = groupByDataSet.finish().select(recentCostDS.getRowMeta().getFieldNames());
		return recentCostDS;
	}
	
	/**
	 * 按分录id组织调整单分录
	 */
	private Map<Long, DynamicObject> getInAdjEntryInfoMap(DynamicObject[] inCostAdjusts) {
		
		Map<Long, DynamicObject> entryInfosMap = new HashMap<> (16);
		// Later bills overwrite earlier ones for a duplicate entry id.
		for(DynamicObject inCostAdjust: inCostAdjusts) {
			DynamicObjectCollection entrys = inCostAdjust.getDynamicObjectCollection("entryentity");
			for(DynamicObject entry: entrys) {
				entryInfosMap.put(entry.getLong("id"), entry);
			}
		}
		return entryInfosMap;
	}
	
	/**
	 * Loads enabled, audited calculation ranges of the given accounts and ids. It records empty
	 * ranges, the account-to-empty-range mapping, and each range's divide-basis and calc-dimension
	 * strings, all read later by the map functions and PreDimBuilder.
	 */
	private void setEmptyEntryRangeInfo(Set<Long> costAccountIds,
			Set<Long>calcRangeIds, Set<Long> emptyEntryRanges,
			Map<Long,Long> accountAndEmptyRangeMap,Map<Long,String> 
			rangeAndDivideStr,Map<Long,String> rangeAndDimenSionStr) {
		QFilter filter = new QFilter("costaccount",QCP.in,costAccountIds);
		filter.and("id",QCP.in,calcRangeIds);
		filter.and("enable",QCP.equals,"1");
		filter.and("status",QCP.equals,"C");
		DynamicObject[] calRanges = BusinessDataServiceHelper.load("cal_bd_calrange", 
				"id,entry,costaccount,dividebasis,dividebasis.dividebasis,caldimension,caldimension.caldimension", filter.toArray());
		for(DynamicObject calRange : calRanges) {
			DynamicObjectCollection entryDycs = calRange.getDynamicObjectCollection("entry");
			Long accountId = calRange.getDynamicObject("costaccount").getLong("id");
			Long calrangeId = calRange.getLong("id");
			// Assumes every loaded range has a divide basis set.
			String dividebasisStr = CommonUtils.trimComma(calRange.getDynamicObject("dividebasis").
					getString("dividebasis"));
			DynamicObject caldimension = calRange.getDynamicObject("caldimension");
			String caldimensionStr = null;
			if(caldimension != null) {
				caldimensionStr = CommonUtils.trimComma(caldimension.getString("caldimension"));
			}
			//计算调整范围为空的情况;
			if(entryDycs.isEmpty()) {
				emptyEntryRanges.add(calrangeId);
				accountAndEmptyRangeMap.put(accountId, calrangeId);
			}
			rangeAndDivideStr.put(calrangeId, dividebasisStr);
			// Ranges without a calc dimension get no entry here.
			if(caldimensionStr != null) {
				rangeAndDimenSionStr.put(calrangeId,caldimensionStr);
			}
			
		}
		
		logger.info("PrevCostAdjustProcessHelper_>rangeAndDivideStr:" + rangeAndDivideStr);
		logger.info("PrevCostAdjustProcessHelper_>rangeAndDimenSionStr:" + rangeAndDimenSionStr);
		logger.info("PrevCostAdjustProcessHelper_>accountAndEmptyRangeMap:" + accountAndEmptyRangeMap);
	} 
}
