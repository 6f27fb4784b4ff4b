/*
 * Looks up cost prices for cost-record entries, or for rows passed in as maps, from an enabled
 * price scheme (cal_pricescheme). The public entry points first load the scheme and collect the
 * target cost accounts, materials, bill ids and latest book date. createSrcDataSetMap then builds
 * the price-library lookups, the expression strings, the current periods and one source DataSet
 * per cost-price number. Each target row is then filtered against those sources by its dimension
 * values, and the source's price expressions are evaluated. Results build up in instance fields
 * such as resultMap, costRecordDetailUpdateList and srcPriceDisplayMap, and nothing clears them
 * between calls, so every lookup depends on the state earlier steps of the same instance left
 * behind.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceUncompressHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.DateUtils;

public class CostPriceHelper{
	/**
	 * Shared logger used by every error path and by the result trace in getPrice4MoveAddAverage.
	 */
	private static Log log = LogFactory.getLog(CostPriceHelper.class);
	
	/**
	 * Primary key passed to loadSingleFromCache in createPriceLibMap to fetch the price library
	 * whose entries define every price expression.
	 */
	private static final long CAL_PRICELIB_PAGEID = 747819409392815104L;
	
	/**
	 * Extra condition ANDed into every source query in createSrcMap; null from
	 * getPriceFromCostRecordEntryIds means no extra condition, and getPriceFromEntry sets it to
	 * the cost account.
	 */
	private QFilter srcDataSetFilter = null;
	
	/**
	 * Business bill ids of the target records; type C sources are limited to these bills, while
	 * cost-record sources of other types exclude them with "not in".
	 */
	private Set<Long> srcBillIds = new HashSet<Long>(16);
	
	/**
	 * When set, only this cost-price number is built in createSrcDataSetMap and priced in
	 * createCostPriceBySchemeFromCostRecord; null means all scheme entries.
	 */
	private String singleCostPriceNum = null;
	
	/**
	 * Cost accounts of the targets; they drive the current-period lookup and restrict balance and
	 * recent-cost sources.
	 */
	private Set<Long> costAccountIds = new HashSet<Long>(16);
	
	/**
	 * Materials of the targets, used to narrow cost-record, balance and recent-cost source
	 * queries; an empty set adds no material condition.
	 */
	private Set<Long> materialIds = new HashSet<Long>(16);
	
	/**
	 * Cost-price number to its source DataSet; only non-empty sets are stored, and readers copy
	 * the stored set before filtering so later rows can read it again.
	 */
	private Map<String, DataSet> srcDataSetMap = new HashMap<String,DataSet>();
	
	/**
	 * Cost-price number to the entry.type of cal_costprice: "A" takes the newest source row, "B"
	 * sums the rows, "C" reads the target entry itself by detail id.
	 */
	private Map<String, String> srcPriceTypeMap = new HashMap<String,String>();
	
	/**
	 * Cost-price number to the comma-separated source columns named in its price expressions, as
	 * built by getSrcVars.
	 */
	private Map<String, String> srcPriceVars = new HashMap<String,String>();

	/**
	 * Cost-price number to a select list of "source expression as destination field" items, as
	 * built by getSrcExp2Dest.
	 */
	private Map<String, String> srcExp2DestVars = new HashMap<String,String>();
	
	/**
	 * Non-detail results: target entry id to a map from destination field name to a non-zero
	 * price.
	 */
	private Map<Long,Map<String, Object>> resultMap = new HashMap<Long,Map<String, Object>>();
	
	/**
	 * Target entry id to the pricedisplay text of the scheme entry that priced it.
	 */
	private Map<Object,String> srcPriceDisplayMap = new HashMap<Object,String>();
	
	/**
	 * Cost-price numbers whose sources are built, in scheme order, or only singleCostPriceNum when
	 * it matches an entry.
	 */
	private List<String> costPriceNumList = new ArrayList<String>();

	/**
	 * Cost-price number to its cal_costprice entry row (entity object, bill filter, period count,
	 * type).
	 */
	private Map<String, DynamicObject> costPriceMap = new HashMap<String,DynamicObject>(); 
	
	/**
	 * Price-library entries keyed by pricenum, read by the expression and detail-flag builders.
	 */
	private Map<String, DynamicObject> priceLibMap = new HashMap<String,DynamicObject>();
	
	/**
	 * Scheme cost-price number to whether its first source price is split by cost sub-element.
	 */
	private Map<String, Boolean> srcIsDetailMap = new HashMap<String, Boolean>();
	
	/**
	 * Scheme cost-price number to whether its first destination price is split by cost
	 * sub-element; decides between the update list and resultMap.
	 */
	private Map<String, Boolean> destIsDetailMap = new HashMap<String, Boolean>();
	
	/**
	 * Scheme cost-price number to the cost sub-element ids of its source prices, used to restrict
	 * detail sources.
	 */
	private Map<String, List<Object>> srcCostSubElementIdMap = new HashMap<String, List<Object>>();
	
	/**
	 * Same as srcCostSubElementIdMap but built from the destination prices.
	 */
	private Map<String, List<Object>> destCostSubElementIdMap = new HashMap<String, List<Object>>();
	
	/**
	 * Detail results, each array being {unit cost, unit cost, target entry id, cost sub-element
	 * id}; buildCostPriceResultInfos reads indexes 0, 2 and 3.
	 */
	private List<Object[]>costRecordDetailUpdateList = new ArrayList<Object[]>();

	/**
	 * Set to false only for price dimension "C", which makes getPriceDimSet look up dimension sets
	 * by the row's dimension values.
	 */
	private boolean onlyCostAccount = true;
	
	/**
	 * String form of the cost account id from getPriceFromEntry; fallback key into dimMap.
	 */
	private String costAccountId = null;
	
	/**
	 * Field names whose row values, joined with "_", form the lookup key into dimMap.
	 */
	private Set<String> dimSet = new HashSet<String>();
	
	/**
	 * Keyed either by the cost account id or, for dimension "C", by dimension-value keys from
	 * PriceDimensionHelper; values are the fields a source row must match.
	 */
	private Map<String,Set<String>> dimMap = new HashMap<String,Set<String>>();
	
	/**
	 * Divide-basis field names of the cost account, split from its comma list in
	 * getPriceFromEntry.
	 */
	private String[] dividebasis = null;
	
	/**
	 * Cost account id to its current period; accounts without one are removed in
	 * createCostAccountCurrentPeriods, so all period-based filters skip them.
	 */
	private Map<Long, DynamicObject> currentPeriodMap = new HashMap<Long, DynamicObject>(16);
	
	/**
	 * Current period id to its period type id, used to find earlier periods of the same type.
	 */
	private Map<Long,Long> currentPeriodTypeMap = new HashMap<Long, Long>(16);
	
	/**
	 * Cache of earlier periods per current period id, so each period's history is queried once.
	 */
	private Map<Long, DynamicObjectCollection> beforePeriodCols = new HashMap<Long, DynamicObjectCollection>(16);
	
	/**
	 * Latest book date among the target records; when set, the one-year window for beforeperiod 0
	 * ends here instead of at the period end.
	 */
	private Date maxBookDate = null;
	
	/**
	 * Extra dimension columns for balance and recent-cost selects, each prefixed by a comma; only
	 * dimensions outside the fixed core list are added.
	 */
	private StringBuilder cal_balance_ex = new StringBuilder();
	
	/**
	 * Extra dimension columns for cost-record selects; entry-level fields are written
	 * "entryName.dim as dim" so the column name matches the balance side.
	 */
	private StringBuilder cal_costrecord_ex = new StringBuilder();
	
	/**
	 * Extra dimension columns for cost adjustment bills, built the same way against that bill's
	 * metadata.
	 */
	private StringBuilder cal_costadjustbill_ex = new StringBuilder();
	
	// 是否新余额表
	protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
	
	// 计算范围-非空节点
	private Set<Long> notEmptyCalRangeIds = new HashSet<Long>(16);
	
	
	/**
	 * 构造函数,初始化维度字段
	 */
	public CostPriceHelper() {
		
		// 获取启用的所有的维度字段，
		StringBuilder sb = new StringBuilder();
		// Enabled dimensions are the divide-basis fields followed by the calculation-dimension
		// fields, joined into one comma list and split again below.
		String dividebasisstr = CommonSettingHelper.getDivideBasisStr();
		String caldimensionstr = CommonSettingHelper.getCalDimensionStr();
		sb.append(dividebasisstr);
		sb.append(",").append(caldimensionstr);
		String[] calrealDims = sb.toString().split(",");
		
		
		// Metadata of both bill types, used to check whether each extra dimension sits on an entry
		// and so needs its entry name as a qualifier.
		MainEntityType costrecorddataEntity = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
		MainEntityType costadjustbilldataEntity = EntityMetadataCache.getDataEntityType("cal_costadjustbill");
		
		// 成本核算维度（即系统默认固定维度）
		String costaccountDIM = "calorg,costaccount,material,owner,storageorgunit,warehouse,location,lot,project,assist";
		// The fixed core dimensions are already part of every selectFields list, so only the
		// others are added to the extra-column builders.
		List<String> calDimList = Arrays.asList(costaccountDIM.split(","));
		for(String dim:calrealDims){
			if (!calDimList.contains(dim)) {
				cal_balance_ex.append(",").append(dim);
				IDataEntityProperty costRecorddataEntity = costrecorddataEntity.findProperty(dim);
				// A property whose parent is an EntryType is selected through its entry, e.g.
				// dimension d on an entry named e becomes ",e.d as d"; header fields or unknown
				// names are appended bare.
				if (costRecorddataEntity!=null && costRecorddataEntity.getParent() instanceof EntryType) {
					cal_costrecord_ex.append(",").append(costRecorddataEntity.getParent().getName()).append(".").append(dim).append(" as ").append(dim);
				}else {
					cal_costrecord_ex.append(",").append(dim);
				}
				
				IDataEntityProperty costAdjustDataEntity = costadjustbilldataEntity.findProperty(dim);
				if (costAdjustDataEntity!=null && costAdjustDataEntity.getParent() instanceof EntryType) {
					cal_costadjustbill_ex.append(",").append(costAdjustDataEntity.getParent().getName()).append(".").append(dim).append(" as ").append(dim);
				}else {
					cal_costadjustbill_ex.append(",").append(dim);
				}
			}
		}
		
		// Loads audited (status C), enabled calculation ranges; those with at least one entry row
		// go into notEmptyCalRangeIds, which makes getPriceDimensionSet match on calrange instead
		// of the divide-basis fields.
		QFilter filter = new QFilter("status","=","C");
		filter.and("enable","=","1");
		Map<Object, DynamicObject> calrangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange",filter.toArray());
		for(DynamicObject info:calrangeMap.values()) {
			DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
			if (entry!=null && entry.size()>0) {
				notEmptyCalRangeIds.add(info.getLong("id"));
			}
		}
		
	}
	
	/**
	 * 获取实时移动/先进先出的取价结果
	 */
	public CostPriceResultInfo[] getPrice4MoveAddAverage(List<Long> costRecordEntryIds,QFilter q){
		// Keeps the message of any exception thrown below, so the failure result can report it
		// while prices already collected are still returned.
		String errmsg = "";
		try {
			// Adds enable=1 to the caller's filter object itself, so the caller's QFilter is
			// changed.
			q.and("enable", "=","1");
			DynamicObject matchSchemeInfo = BusinessDataServiceHelper.loadSingle(
			        "cal_pricescheme",
			        "number,entityobject,billfilter_tag,pricedimension,entry.costprice,entry.pricedisplay,entry.srcprice,entry.destprice",
			        q.toArray());
			// 方案为空，直接跳出
			if (matchSchemeInfo == null) {
				// No enabled scheme matches: the method returns null rather than a failure array.
				return null;
			}
			
			QFilter qbill = new QFilter("entry.id","in",costRecordEntryIds);
			// 出库记录，或entry.ispresent为0的分录
			qbill.and(new QFilter("calbilltype","=","OUT").or("entry.ispresent","=","0"));
			DataSet destDataSet =  QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", selectFields("dest"), qbill.toArray(), null);
			
			// A copy is scanned so destDataSet stays unread for the pricing loop; the ids and book
			// date gathered here must exist before createSrcDataSetMap builds filters from them.
			createCostAccountAndMaterialFilter(destDataSet.copy());
			createSrcDataSetMap(matchSchemeInfo);
			
			for(Row row:destDataSet){
				createCostPriceBySchemeFromCostRecord(matchSchemeInfo,row);
			}
			
		} catch (Exception e) {
			errmsg = e.getMessage();
			log.error("CostPriceHelper getPrice4MoveAddAverage",e);
		}

		// Results come only from costRecordDetailUpdateList; when it is empty a single failure
		// entry carries errmsg, whatever resultMap holds.
		CostPriceResultInfo[] resultInfos =  buildCostPriceResultInfos(errmsg);

		log.info("实时移动/先进先出取价结果："+Arrays.asList(resultInfos).toString());		
		return resultInfos;
	}
	
	/**
	 * Groups detail updates into one result per target entry id; e.g. two updates for entry 5 with
	 * sub-elements 11 and 12 give one info whose map holds both unit costs.
	 */
	private CostPriceResultInfo[] buildCostPriceResultInfos(String errmsg) {
		Map<Object, CostPriceResultInfo> infoMap = new HashMap<Object, CostPriceResultInfo>(16);
		if (!costRecordDetailUpdateList.isEmpty()) {
			for(Object[] detail:costRecordDetailUpdateList){
				// Index 3 holds the sub-element id, 0 the unit cost and 2 the target entry id,
				// matching the arrays built in createCostPriceBySchemeFromCostRecord.
				Long costSubElementId = Long.valueOf(detail[3].toString());
				BigDecimal costPrice = new BigDecimal(detail[0].toString());
				Object entryId = detail[2];
				
				CostPriceResultInfo info = infoMap.get(entryId);
				if (info == null) {
					info = new CostPriceResultInfo();
					info.setSuccess(true);
					info.setDetail(true);
					info.setEntryId((Long)entryId);
					infoMap.put(entryId, info);
				}
				info.putCostSubElementUnitcostMap(costSubElementId, costPrice);
				// Runs for every detail row, so the display name stays whatever srcPriceDisplayMap
				// holds for the entry.
				info.setSrcPriceName(srcPriceDisplayMap.get(entryId));
			}
		} else {
			CostPriceResultInfo info = new CostPriceResultInfo();
			info.setSuccess(false);
			String errorMsg = String.format(ResManager.loadKDString("未取到价格。原因为：%1$s", "CostPriceHelper_1", "fi-cal-business"), errmsg);
			info.setErrMsg(errorMsg);
			// The string key "0" cannot collide with the Long entry-id keys used in the other
			// branch.
			infoMap.put("0", info); 
		}
		return infoMap.values().toArray(new CostPriceResultInfo[infoMap.size()]);
	}
	
	/**
	 * Collects cost accounts, materials and business bill ids from the target rows and keeps the
	 * latest book date; e.g. book dates 3, 1 and 5 days into a month leave the fifth.
	 */
	private void createCostAccountAndMaterialFilter(DataSet destDataSet){
		for (Row row: destDataSet) {
			costAccountIds.add(row.getLong("costaccount"));
			materialIds.add(row.getLong("material"));
			srcBillIds.add(row.getLong("bizbillid"));
			
			Date bookdate = row.getDate("bookdate");
			if (maxBookDate != null && !bookdate.after(maxBookDate)) {
				continue;
			}
			maxBookDate = bookdate;
		}
	}
	
	/**
	 * 根据单据分录id集合获取价格
	 * @param costRecordEntryIds 成本记录分录id集合
	 * @param q 取价方案过滤条件
	 * @param costPriceNumber 指定的成本价编码，可以为空
	 * @param srcFilter 源单据集合过滤，可以为空
	 * @return
	 */
	public Map<Long,Map<String, Object>> getPriceFromCostRecordEntryIds(List<Long> costRecordEntryIds,QFilter q, String costPriceNumber, QFilter srcFilter){
		// Unlike getPrice4MoveAddAverage, this applies no direction filter and lets exceptions
		// propagate; it returns resultMap, so only non-detail prices appear.
		srcDataSetFilter = srcFilter;
		q.and("enable", "=","1");
		DynamicObject matchSchemeInfo = BusinessDataServiceHelper.loadSingle(
		        "cal_pricescheme",
		        "number,entityobject,billfilter_tag,pricedimension,entry.costprice,entry.pricedisplay,entry.srcprice,entry.destprice",
		        q.toArray());
		// 方案为空，直接跳出
		if (matchSchemeInfo == null) {
			return null;
		}
		// Must be set before createSrcDataSetMap, which uses it to trim costPriceNumList.
		singleCostPriceNum = costPriceNumber;
		
		QFilter qbill = new QFilter("entry.id","in",costRecordEntryIds);
		DataSet destDataSet =  QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", selectFields("dest"), qbill.toArray(), null);
		// Scanned on a copy so destDataSet can still be iterated below; this must come before
		// createSrcDataSetMap because the source filters read what it collects.
		createCostAccountAndMaterialFilter(destDataSet.copy());
		
		createSrcDataSetMap(matchSchemeInfo);
		
		for(Row row:destDataSet){
			createCostPriceBySchemeFromCostRecord(matchSchemeInfo,row);
		}	
		return resultMap;
	}
	

	/**
	 * 根据传入的行数据获取价格
	 * @param parms 行数据
	 * @param q 取价方案过滤条件
	 * @param costPriceNumber 指定的成本价编码
	 * @param costAccount 核算账簿
	 * @return
	 */
	public Map<Integer, Map<String, Object>> getPriceFromEntry(List<Map<String, Object>> parms, QFilter q, String costPriceNumber, DynamicObject costAccount){
		// Each map must carry an Integer rowIndex, material, and the dimension values used as
		// filters; returns rowIndex to priced fields, skips unpriced rows, and returns null for
		// empty input or when no scheme matches.
		if (!parms.isEmpty()) {
			Object dividebasisId = costAccount.getDynamicObject("dividebasis").getPkValue();
			
			// The divide basis stored on the cost account is a comma list of field names, split
			// here for createDimMap and getPriceDimSet.
			dividebasis = QueryServiceHelper.queryOne("cal_bd_dividebasis", "id,dividebasis", new QFilter("id","=",dividebasisId).toArray()).getString("dividebasis").split(",");
			costAccountId = String.valueOf(costAccount.getPkValue());
			// 加入当前核算账簿
			costAccountIds.add(costAccount.getLong("id"));
			initMaterialids(parms);
			// Every source built for these rows is restricted to this cost account.
			srcDataSetFilter = new QFilter("costaccount","=", costAccount.getPkValue());
			
			Map<Integer, Map<String, Object>> maps = new HashMap<Integer, Map<String,Object>>();
			q.and("enable", "=","1");
			DynamicObject matchSchemeInfo = BusinessDataServiceHelper.loadSingle(
			        "cal_pricescheme",
			        "number,entityobject,billfilter_tag,pricedimension,entry.costprice,entry.pricedisplay,entry.srcprice,entry.destprice",
			        q.toArray());
			// 方案为空，直接跳出
			if (matchSchemeInfo == null) {
				return null;
			}
			// Needs dividebasis from above; must run before pricing because getPriceDimSet reads
			// dimSet and dimMap.
			createDimMap(matchSchemeInfo,costAccount);
			singleCostPriceNum = costPriceNumber;
			
			createSrcDataSetMap(matchSchemeInfo);
			
			for (Map<String,Object> map:parms) {
				// Read before pricing because getCostPriceBySchemeFromMap removes rowIndex from
				// the map.
				int rowIndex = (int)map.get("rowIndex");
				Map<String, Object> priceMap = getCostPriceBySchemeFromMap(matchSchemeInfo,map);
				if (priceMap!=null && !priceMap.isEmpty()) {
					maps.put(rowIndex, priceMap);
				}
			}

			return maps;
		}
		return null;
	}
	
	/**
	 * Each row's material is turned into a Long through its string form, so the value must print
	 * as a number.
	 */
	private void initMaterialids(List<Map<String, Object>> parms) {
		for(Map<String,Object> parm:parms) {
			materialIds.add(Long.valueOf(parm.get("material").toString()));
		}
	}

	/**
	 * Scheme dimension "C" uses the divide-basis fields as the key and takes per-value dimension
	 * sets from PriceDimensionHelper; "B" stores calorg, costaccount, material plus non-empty
	 * divide-basis fields under the cost account id; any other value stores only the three fixed
	 * fields.
	 */
	private void createDimMap(DynamicObject matchSchemeInfo,DynamicObject costAccount) {
		
		String priceDimension = matchSchemeInfo.getString("pricedimension");
		if ("C".equals(priceDimension)) {
			dimSet.addAll(Arrays.asList(dividebasis));
			dimMap = new PriceDimensionHelper(costAccount.getPkValue()).getCalDimMap();
			onlyCostAccount = false;
		}
		else if ("B".equals(priceDimension)) {
			dimSet.add("costaccount");
			Set<String> set = new HashSet<String>();
			set.add("calorg");
			set.add("costaccount");
			set.add("material");
			for(String string:dividebasis) {
				if (!("".equals(string))) {
					set.add(string);
				}
			}
			dimMap.put(String.valueOf(costAccount.getPkValue()), set);
		}else {
			dimSet.add("costaccount");
			Set<String> set = new HashSet<String>();
			set.add("calorg");
			set.add("costaccount");
			set.add("material");
			dimMap.put(String.valueOf(costAccount.getPkValue()), set);
		}
	}
	
	/**
	 * Scheme entries are tried in order; the first whose source passes hasPrice ends the search,
	 * and its non-zero destination fields are returned.
	 */
	private Map<String, Object> getCostPriceBySchemeFromMap(DynamicObject matchSchemeInfo, Map<String,Object> map) {
		DynamicObjectCollection entryentitys = matchSchemeInfo
                .getDynamicObjectCollection("entry");
		Map<String, Object> priceMap = new HashMap<>();
		// Removes rowIndex from the caller's map so it is not treated as a dimension.
		map.remove("rowIndex");
		for (DynamicObject cp:entryentitys) {
			String srcVars = srcPriceVars.get(cp.getString("costprice"));
			String srcExp2Dest = srcExp2DestVars.get(cp.getString("costprice"));
			DataSet srcRowDataSet = srcDataSetMap.get(cp.getString("costprice"));
			String priceType = srcPriceTypeMap.get(cp.getString("costprice"));
			if(srcRowDataSet == null){
				continue;
			}
			srcRowDataSet = srcRowDataSet.copy();
			QFilter dimFilter = null;
			Set<String> priceDimSet = getPriceDimSet(map);
			for(String dim : priceDimSet){
				Object dimValue = map.get(dim);
				// Only non-empty Strings and non-zero Longs become conditions; null, zero, empty
				// and other types such as Integer are left out, widening the match.
				if(dimValue != null && ((dimValue instanceof String && !"".equals(dimValue)) || (dimValue instanceof Long && (long)dimValue !=0)) ){
					QFilter q = new QFilter(dim,"=",dimValue);
					if(dimFilter == null){
						dimFilter = q;
					}else{
						dimFilter.and(q);
					}
				}
			}
			if(dimFilter != null){
				srcRowDataSet = srcRowDataSet.where(dimFilter.toString());
			}
			// The emptiness test runs on a copy so srcRowDataSet stays readable.
			if(srcRowDataSet.copy().isEmpty()){
				continue;
			}
			// Keeps only the dates and the expression's source columns, so type A can order by
			// date and type B can sum every remaining column.
			srcRowDataSet = srcRowDataSet.select(("bookdate,auditdate,"+srcVars).split(","));
			if("A".equals(priceType)){
				// Type A keeps the newest row by book date, then audit date; type B collapses all
				// matching rows into one summed row by grouping on nothing.
				srcRowDataSet = srcRowDataSet.orderBy("bookdate desc,auditdate desc".split(",")).top(1);
			}else if("B".equals(priceType)){
				GroupbyDataSet groupbyDataSet = srcRowDataSet.groupBy(null);
				for(String var:srcVars.split(",")){
					groupbyDataSet = groupbyDataSet.sum(var);
				}
				srcRowDataSet = groupbyDataSet.finish();
			}
			// Checked on a copy because hasPrice reads the first row.
			boolean hasPrice = hasPrice(srcRowDataSet.copy());
			if(hasPrice){
				try{
					srcRowDataSet = srcRowDataSet.select(srcExp2Dest.split(","));
				}catch(Exception e){
					log.error("CostPriceHelper getCostPriceBySchemeFromMap", e);
					throw new KDBizException(ResManager.loadKDString("成本取价配置有误，请检查。", "CostPriceHelper_5", "fi-cal-business"));
				}
				Row srcRow = srcRowDataSet.next();
				String[] fields = srcRowDataSet.getRowMeta().getFieldNames();
				for(int i=0 ; i < fields.length ; i++){
					// Each selected column is cast to BigDecimal and zero values are left out of
					// the result.
					if (((BigDecimal)srcRow.get(i)).signum() != 0) {
						priceMap.put(fields[i].trim(),srcRow.get(i));
					}
				}
				// priceMap is never null here, so the first entry that passes hasPrice returns
				// even when all its values were zero, giving an empty map.
				if(priceMap != null){
					return priceMap;
				}
			}
		}	
		return priceMap;
	}
	
	/**
	 * Builds a key from the row's dimSet values (null becomes "0"), each followed by "_", in the
	 * set's iteration order, and tries suffixes in this order: material number, material group,
	 * "0", then "0_" with material, "0_" with group, and "0_0". Any hit other than the first is
	 * cached under key+material number, e.g. warehouse 7 with material M1 is cached as "7_M1".
	 */
	private Set<String> getPriceDimSet(Map<String,Object> map){
		if(!onlyCostAccount) {
			StringBuilder div = new StringBuilder();
			for(String string:dimSet) {
				Object value = map.get(string);
				div.append(value == null ? "0" : String.valueOf(value)).append("_");
			}
			String divStr = div.toString();
			String materialNum = String.valueOf(map.get("materialnum"));
			String materialGroup = String.valueOf(map.get("materialgroupnum"));
			Set<String>  resulDimSet = dimMap.get(divStr+materialNum);
			if (resulDimSet != null) {
				return resulDimSet;
			}
			resulDimSet = dimMap.get(divStr+materialGroup);
			if (resulDimSet != null) {
				dimMap.put(divStr+materialNum, resulDimSet);
				return resulDimSet;
			}
			resulDimSet = dimMap.get(divStr+"0");
			if (resulDimSet != null) {
				dimMap.put(divStr+materialNum, resulDimSet);
				return resulDimSet;
			}
			resulDimSet = dimMap.get("0_"+materialNum);
			if (resulDimSet != null) {
				dimMap.put(divStr+materialNum, resulDimSet);
				return resulDimSet;
			}
			resulDimSet = dimMap.get("0_"+materialGroup);
			if (resulDimSet != null) {
				dimMap.put(divStr+materialNum, resulDimSet);
				return resulDimSet;
			}
			resulDimSet = dimMap.get("0_0");
			if (resulDimSet != null) {
				dimMap.put(divStr+materialNum, resulDimSet);
				return resulDimSet;
			}
		}
		// Reached for dimension "A" or "B", or when no key matched; it looks the cost account id
		// up in dimMap.
		return dimMap.get(costAccountId);
	}
	/**
	 * The price library must load first because the detail flags, variables and expressions read
	 * it; costPriceNumList feeds createCostPriceMap; and periods must exist before createSrcMap
	 * builds period filters.
	 */
	private void createSrcDataSetMap(DynamicObject matchSchemeInfo) {
		DynamicObjectCollection entryentitys = matchSchemeInfo
                .getDynamicObjectCollection("entry");
		createPriceLibMap();
		for(DynamicObject cp:entryentitys){
			String costPriceNum = cp.getString("costprice");
			String srcPrices = cp.getString("srcprice");
			String destPrices = cp.getString("destprice");
			createIsDetailMap(srcPrices,srcIsDetailMap,srcCostSubElementIdMap,cp);
			createIsDetailMap(destPrices,destIsDetailMap,destCostSubElementIdMap,cp);
			String srcVars = getSrcVars(srcPrices);
			String srcExp2Dest = getSrcExp2Dest(srcPrices,destPrices);
			srcPriceVars.put(costPriceNum, srcVars);
			srcExp2DestVars.put(costPriceNum,srcExp2Dest);
			// 支持单个成本价
			if(costPriceNum.equals(singleCostPriceNum)){
				costPriceNumList.clear();
				costPriceNumList.add(costPriceNum);
				break;
			}
			costPriceNumList.add(costPriceNum);
		}
		createCostPriceMap();
		createCostAccountCurrentPeriods();
		createSrcMap();
	}
	

	/**
	 * Splitting drops trailing empties and remove("") drops the first empty element, so ",A,B,"
	 * yields A and B; ",," is skipped because it splits to nothing. The detail flag comes from the
	 * first price, and sub-element ids come from every listed price that has one.
	 */
	private void createIsDetailMap(String prices,Map<String, Boolean> isDetailMap,Map<String, List<Object>> costSubElementIdMap,DynamicObject cp) {
		if(prices != null && !"".equals(prices) && !",,".equals(prices)){
			List<String> priceNums = new ArrayList<String>(Arrays.asList(prices.split(",")));
			priceNums.remove("");
			DynamicObject price0 = priceLibMap.get(priceNums.get(0)); 
			boolean isdetail = price0.getBoolean("isdetail");
			isDetailMap.put(cp.getString("costprice"), isdetail);
			if(isdetail){
				List<Object> costSubElementIdList = new ArrayList<Object>(16);
				for(String string : priceNums){
					DynamicObject price = priceLibMap.get(string); 
					DynamicObject costSubElement = price.getDynamicObject("costsubelement");
					if(costSubElement != null){
						costSubElementIdList.add(costSubElement.getPkValue());
					}
				}
				costSubElementIdMap.put(cp.getString("costprice"), costSubElementIdList);
			}
		}
	}
	
	/**
	 * Accounts whose current period is null are removed, so later filters cover only accounts with
	 * a current period; the types of the remaining periods are then loaded.
	 */
	private void createCostAccountCurrentPeriods() {
		// 核算账簿的对应的当前会计期间
		currentPeriodMap = PeriodHelper.getCurrentPeriods(costAccountIds);
		Set<Long> periodIds = new HashSet<Long>(16);
		Set<Long> removeKeySet = new HashSet<Long>(16);
		for(Map.Entry<Long, DynamicObject> mapEntry:currentPeriodMap.entrySet()) {
			DynamicObject period = mapEntry.getValue();
			Long currentCostaccountId = mapEntry.getKey();
			if (period == null) {
				removeKeySet.add(currentCostaccountId);
				continue;
			}
			periodIds.add(period.getLong("id"));
		}
		for (Long long1: removeKeySet) {
			currentPeriodMap.remove(long1);
		}
		// The period type is needed by getCurrentPeriodBeforePeriod to look only at earlier
		// periods of the same type.
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period","id,periodtype",new QFilter("id","in", periodIds).toArray(), null);
		try {
			for(Row row: ds) {
				Long id = row.getLong("id");
				Long periodType = row.getLong("periodtype");
				currentPeriodTypeMap.put(id, periodType);
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
	}

	/**
	 * For each cost-price number, composes a filter from srcDataSetFilter, the type and source
	 * entity, queries the source, and stores it when not empty.
	 */
	private void createSrcMap() {
		for(String costPriceNum : costPriceNumList){
			DynamicObject costPrice = costPriceMap.get(costPriceNum); 
			String priceType = srcPriceTypeMap.get(costPriceNum);
			String srcVars = srcPriceVars.get(costPriceNum);
			QFilter q = QFilter.of("1=1");
			if(srcDataSetFilter != null){
				q = q.and(srcDataSetFilter);
			}
			String srcBillType = null;
			
			// Type C reads the targets' own cost records and keeps only entries with a non-zero
			// unit actual cost; rows are later matched by detail id.
			if ("C".equals(priceType)){
				srcBillType = "cal_costrecord";
				if(!srcBillIds.isEmpty())
					q.and("bizbillid","in",srcBillIds);
				q.and("entry.unitactualcost","!=",0);
			}
			else {
				// Other types read the entity set on the cost price, narrowed by its stored bill
				// filter.
				String billfilter = costPrice.getString("entry.billfilter_tag");
				srcBillType = costPrice.getString("entry.entityobject.number");
				q.and(getBillFilter(srcBillType,billfilter));
				// Cost-record sources leave out the target bills, require audited status C and,
				// when known, the target materials.
				if ("cal_costrecord".equals(srcBillType) || "cal_costrecord_subentity".equals(srcBillType)) {
					if(!srcBillIds.isEmpty())
						q.and("bizbillid","not in", srcBillIds);
					if ("A".equals(priceType))
						q.and("entry.unitactualcost","!=",0);
					if(!materialIds.isEmpty()) {
						q.and("entry.material", "in",materialIds);
					}
					q.and("billstatus","=","C");
				}
				// 滚动最近成本
				if ("cal_recentcost".equals(srcBillType) || "cal_balance".equals(srcBillType)) {
					if(!costAccountIds.isEmpty())
						q.and("costaccount", "in", costAccountIds);
					if(!materialIds.isEmpty()) {
						q.and("material", "in",materialIds);
					}
				}
			}

			Boolean srcIsDetail = srcIsDetailMap.get(costPriceNum);
			DataSet srcDataSet = null;
			try{
				if(srcIsDetail != null && srcIsDetail){
					// Detail cost records are read at cost sub-element level, and only the
					// configured sub-elements are kept.
					if ("cal_costrecord".equals(srcBillType) || "cal_costrecord_subentity".equals(srcBillType)) {
						q.and("entry.subentrycostelement.costsubelement", "in", srcCostSubElementIdMap.get(costPriceNum));
						
						Integer beforePeriod = costPrice.getInt("entry.beforeperiod");
						// One query input per date slice per account; Algo unions them into one
						// DataSet, and rows with null or zero actual cost are dropped.
						List<QFilter> filters = getBeforePeriodFilters(beforePeriod,priceType,q);
						List<OrmInput> ormInputs = new ArrayList<OrmInput>(16);
						for(QFilter filter:filters) {
							OrmInput input = new OrmInput(this.getClass().getName()+"-costrecord","cal_costrecord_subentity",selectFields("cal_costrecord_subentity")+",entry.subentrycostelement.costsubelement as costsubelement,entry.subentrycostelement.sub_baseqty as baseqty,entry.subentrycostelement.sub_actualcost as actualcost,entry.subentrycostelement.sub_unitactualcost as unitactualcost",filter.toArray());
							ormInputs.add(input);
						}
						
						if (!ormInputs.isEmpty()) {
							srcDataSet = Algo.create(this.getClass().getName()).createDataSet(ormInputs.toArray(new OrmInput[0])).where("actualcost <> null and actualcost <> 0");
						}
						
					}else if("cal_balance".equals(srcBillType)){
						// New balance model: detail rows are expanded by BalanceUncompressHelper
						// and then filtered by sub-element in memory instead of in the query.
						if(isNewBalance) {
							// 期末余额-货币维度明细
							QFilter qend = q.copy().and(getEndBalanceFilter());
							DataSet endDetailDataSet = BalanceUncompressHelper.getBalancDataSetDetail(
									false, false, null,Collections.singletonList(qend));
							if(srcCostSubElementIdMap.get(costPriceNum) != null && srcCostSubElementIdMap.get(costPriceNum).size()>0){
								endDetailDataSet = endDetailDataSet.where(new QFilter("costsubelement", "in", srcCostSubElementIdMap.get(costPriceNum)).toString());
							}
							// Balances spanning the current period contribute their balance as the
							// opening value with zero inflow, so both parts share one column
							// layout for the union.
							endDetailDataSet = endDetailDataSet.select(selectFields("cal_balance_base")+",costsubelement,actualcost_bal as periodbeginactualcost,baseqty_bal as periodbeginqty,0 as periodinqty, 0 as periodinactualcost");
							
							// 期初余额-货币维度明细
							QFilter qbegin = q.copy().and(getBeginBalanceFilter());
							DataSet beginDetailDataSet = BalanceUncompressHelper.getBalancDataSetDetail(
									false, false, null,Collections.singletonList(qbegin));
							if(srcCostSubElementIdMap.get(costPriceNum) != null && srcCostSubElementIdMap.get(costPriceNum).size()>0){
								beginDetailDataSet = beginDetailDataSet.where(new QFilter("costsubelement", "in", srcCostSubElementIdMap.get(costPriceNum)).toString());
							}
							// Rows of the current period contribute opening quantity and cost plus
							// the period's inflow.
							beginDetailDataSet = beginDetailDataSet.select(selectFields("cal_balance_base")+",costsubelement,actualcost as periodbeginactualcost,baseqty as periodbeginqty,baseqty_in as periodinqty, actualcost_in as periodinactualcost");
							
							// Sums per dimension and sub-element, then drops rows where all four
							// totals are zero.
							srcDataSet = beginDetailDataSet.union(endDetailDataSet).groupBy((selectFields("cal_balance")+",costsubelement").split(",")).sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish().where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
						}else {
							if(srcCostSubElementIdMap.get(costPriceNum) != null && srcCostSubElementIdMap.get(costPriceNum).size()>0){
								// Old balance model: the sub-element restriction goes into the
								// query on cal_balance_subentity.
								q.and("entryentity.costsubelement", "in", srcCostSubElementIdMap.get(costPriceNum));
							}
							// 期末余额-货币维度明细
							QFilter qend = q.copy().and(getEndBalanceFilter());
							DataSet endDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName()+"-balanceend", "cal_balance_subentity", selectFields("cal_balance_base")+",entryentity.costsubelement as costsubelement,entryentity.sub_periodendactualcost as periodbeginactualcost,entryentity.sub_periodendqty as periodbeginqty,0 as periodinqty, 0 as periodinactualcost", qend.toArray(), null);
							
							// 期初余额-货币维度明细
							QFilter qbegin = q.copy().and(getBeginBalanceFilter());
							DataSet beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName()+"-balancebegin", "cal_balance_subentity", selectFields("cal_balance_base")+",entryentity.costsubelement as costsubelement,entryentity.sub_periodbeginactualcost as periodbeginactualcost,entryentity.sub_periodbeginqty as periodbeginqty,entryentity.sub_periodinqty as periodinqty, entryentity.sub_periodinactualcost as periodinactualcost", qbegin.toArray(), null);
							
							srcDataSet = beginDataSet.union(endDataSet).groupBy((selectFields("cal_balance")+",costsubelement").split(",")).sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish().where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
						}
					}
				}else{
					if("cal_balance".equals(srcBillType)){
						if(isNewBalance) {
							// Non-detail new balance groups by the model's dimension fields plus
							// calorg and calrange, with constant dates so rows line up with the
							// cost-record layout.
							String balSelectField = CalBalanceModelHelper.getDimFields(false)+",calorg,calrange";
							String[] groupFields = (balSelectField + ",bookdate,auditdate").split(",");
							// 期末余额
							QFilter qend = q.copy().and(getEndBalanceFilter());
							DataSet endDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false,false,null,Collections.singletonList(qend))
									.select(balSelectField+",0 as bookdate,0 as auditdate,actualcost_bal as periodbeginactualcost,baseqty_bal as periodbeginqty,0 as periodinqty,0 as periodinactualcost")
									.groupBy(groupFields).max("periodbeginqty").max("periodinqty").sum("periodbeginactualcost").sum("periodinactualcost").finish();
							
							// 期初余额
							QFilter qbegin = q.copy().and(getBeginBalanceFilter());
							DataSet beginDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false,false,null,Collections.singletonList(qbegin))
									.select(balSelectField+",0 as bookdate,0 as auditdate,actualcost as periodbeginactualcost,baseqty as periodbeginqty,baseqty_in as periodinqty, actualcost_in as periodinactualcost")
									.groupBy(groupFields).max("periodbeginqty").max("periodinqty").sum("periodbeginactualcost").sum("periodinactualcost").finish();
							
							srcDataSet = endDataSet.union(beginDataSet).groupBy(groupFields).sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish().where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
						}else {
							// 期末余额
							QFilter qend = q.copy().and(getEndBalanceFilter());
							// Old model: end and begin rows are read from the balance table
							// itself, with the end values renamed to the opening-value columns.
							DataSet endDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName()+"-balanceend", srcBillType,selectFields(srcBillType+"_base")+",periodendactualcost as periodbeginactualcost,periodendqty as periodbeginqty,0 as periodinqty,0 as periodinactualcost",qend.toArray(),null);
							
							// 期初余额
							QFilter qbegin = q.copy().and(getBeginBalanceFilter());
							DataSet beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName()+"-balancebegin", srcBillType,selectFields(srcBillType+"_base")+",periodbeginactualcost,periodbeginqty,periodinqty,periodinactualcost",qbegin.toArray(),null);
							
							srcDataSet = endDataSet.union(beginDataSet).groupBy((selectFields("cal_balance")).split(",")).sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish().where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
						}
					} else if ("cal_recentcost".equals(srcBillType)) {
						// Recent-cost rows are queried as they are, with the expression columns
						// added to the dimension columns.
						srcDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName()+"-recentcost", srcBillType,selectFields(srcBillType)+","+srcVars,q.toArray(),null);
					} else if ("cal_costrecord".equals(srcBillType) || "cal_costrecord_subentity".equals(srcBillType)) {
						// beforeperiod on the cost price decides the book-date window, see
						// getBeforePeriodFilters.
						Integer beforePeriod = costPrice.getInt("entry.beforeperiod");
						List<QFilter> filters = getBeforePeriodFilters(beforePeriod,priceType,q);
						List<OrmInput> ormInputs = new ArrayList<OrmInput>(16);
						for(QFilter filter:filters) {
							OrmInput input = new OrmInput(this.getClass().getName()+"-costrecord",srcBillType,selectFields(srcBillType) +","+srcVars,filter.toArray());
							ormInputs.add(input);
						}
						
						if (!ormInputs.isEmpty()) {
							srcDataSet = Algo.create(this.getClass().getName()).createDataSet(ormInputs.toArray(new OrmInput[0]));
						}
						
					}
				}
			}catch(Exception e){
				// Any failure while building a source is logged and reported as a configuration
				// error.
				log.error("CostPriceHelper createSrcMap", e);
				throw new KDBizException(ResManager.loadKDString("请检查对应成本取价配置，以及成本价类别--单价类别设置项。","CostPriceHelper_01","fi-cal-business"));
			}
			// No source was built, e.g. an unhandled source entity or no period filters; later
			// lookups skip this number.
			if(srcDataSet == null){
				continue;
			}
			// The copy taken before isEmpty is stored, so the stored set has not been read when
			// pricing starts.
			DataSet copy = srcDataSet.copy();
			if(!srcDataSet.isEmpty()){
				srcDataSetMap.put(costPriceNum, copy);
			}
		}
	}
	
	/**
	 * For each account with a current period: beforeperiod 0 and type B use the current period's
	 * begin and end dates; beforeperiod 0 and any other type look back one year from maxBookDate,
	 * or the period end if unset. A positive value ends at the latest earlier period and starts at
	 * the Nth earlier period, or the oldest if fewer exist: with 3 and five earlier periods it
	 * starts at the third. The window is split into bookdate filters, each ANDed with the account
	 * and the shared filter.
	 */
	private List<QFilter> getBeforePeriodFilters(Integer beforePeriod,String priceType,QFilter q) {
		List<QFilter> filters = new ArrayList<QFilter>(16);
		for(Map.Entry<Long, DynamicObject> entryMap:currentPeriodMap.entrySet()) {
			Long costAccountId = entryMap.getKey();
			DynamicObject currentPeriod = entryMap.getValue();
			QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
			Date startDate = null;
			Date endDate = null;
			if(beforePeriod.intValue() == 0){
				if ("B".equals(priceType)) {
					startDate = currentPeriod.getDate("begindate");
					endDate = currentPeriod.getDate("enddate");
				} else {
					endDate = currentPeriod.getDate("enddate");
					if (maxBookDate != null) {
						endDate = maxBookDate;
					}
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(endDate);
					calendar.add(Calendar.YEAR,-1);
					startDate = calendar.getTime();
				}
			}
			else if (beforePeriod.intValue() > 0) {
				DynamicObjectCollection beforePeriods = getCurrentPeriodBeforePeriod(currentPeriod);
				// When there are no earlier periods, both dates stay null and the window is left
				// to DateUtils.
				if (beforePeriod != null && beforePeriods.size()>0) {
					endDate = beforePeriods.get(0).getDate("enddate");
					int size = beforePeriods.size();
					if (size >=beforePeriod) {
						startDate = beforePeriods.get(beforePeriod.intValue()-1).getDate("begindate");
					}else {
						startDate = beforePeriods.get(size-1).getDate("begindate");
					}
				}
			}
			// A negative beforeperiod also reaches here with null dates.
			List<QFilter> costAccountBookdatefilters = DateUtils.getDateSplitFilters(startDate, endDate, "bookdate");
			
			for(QFilter costAccountBookdatefilter : costAccountBookdatefilters){
				costAccountBookdatefilter.and(qFilter);
				costAccountBookdatefilter.and(q);
			}
			filters.addAll(costAccountBookdatefilters);
		}
		return filters;
	}

	
	/**
	 * Matches balance rows of each account's current period, where the period code is
	 * year*100+number, e.g. period 5 of year Y gives Y*100+5; the per-account conditions are ORed,
	 * and an empty map returns null.
	 */
	private QFilter getBeginBalanceFilter() {
		QFilter q = null;
		for(Map.Entry<Long, DynamicObject> entryMap:currentPeriodMap.entrySet()) {
			QFilter qFilter = new QFilter("costaccount", "=",entryMap.getKey());
			DynamicObject period = entryMap.getValue();
			int periodnumber = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
			qFilter.and("period", "=", periodnumber);
			if (q==null) {
				q = qFilter;
			}else {
				q.or(qFilter);
			}
		}
		return q;
	}
	
	/**
	 * Matches rows that start before the current period and whose endperiod lies after it, i.e.
	 * balances spanning the current period; ORed per account like the begin filter.
	 */
	private QFilter getEndBalanceFilter() {
		QFilter q = null;
		for(Map.Entry<Long, DynamicObject> entryMap:currentPeriodMap.entrySet()) {
			QFilter qFilter = new QFilter("costaccount", "=",entryMap.getKey());
			DynamicObject period = entryMap.getValue();
			int periodnumber = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
			qFilter.and("period", "<", periodnumber);
			qFilter.and("endperiod", ">", periodnumber);
			if (q==null) {
				q = qFilter;
			}else {
				q.or(qFilter);
			}
		}
		return q;
	}
	
	
	
	/**
	 * A business exception gives only its message; any other exception is logged and gives its
	 * message and every stack frame, each followed by a newline.
	 */
	public String getErrorMsg(Exception e) {
		StringBuilder message = new StringBuilder();
		if(e instanceof KDBizException){
			if(e.getMessage() != null){
				message.append(e.getMessage());
			}
		}else{
			if(e.getMessage() != null){
				message.append(e.getMessage());
				message.append("\n");
			}
			log.error("CostPriceHelper getErrorMsg",e);
			StackTraceElement[] errs = e.getStackTrace();
			for(StackTraceElement err:errs){
				message.append(err);
				message.append("\n");
			}
		}
		return message.toString();
	}

	/**
	 * Loads the cal_costprice entries of the listed numbers; one row per entry, and a later row
	 * with the same number replaces the earlier one.
	 */
	private void createCostPriceMap() {
		QFilter costPriceFilter = new QFilter("entry.pricenum","in",costPriceNumList);
		DynamicObjectCollection costPrices = QueryServiceHelper.query("cal_costprice", "entry.pricenum,entry.entityobject.number,entry.billfilter_tag,entry.priceplugin,entry.beforeperiod, entry.type", costPriceFilter.toArray());
		for(DynamicObject costPrice:costPrices){
			String costPriceNum = costPrice.getString("entry.pricenum");
			String priceType = costPrice.getString("entry.type");
			costPriceMap.put(costPriceNum, costPrice);
			srcPriceTypeMap.put(costPriceNum, priceType);
		}
	}
	
	/**
	 * All price-library entries are keyed by pricenum; later lookups that miss return null from
	 * this map.
	 */
	private void createPriceLibMap() {
		DynamicObject priceLib = BusinessDataServiceHelper.loadSingleFromCache(CAL_PRICELIB_PAGEID, "cal_pricelib");
		DynamicObjectCollection entrys = priceLib.getDynamicObjectCollection("entry");
		for(DynamicObject dynamicObject:entrys){
			priceLibMap.put(dynamicObject.getString("pricenum"),dynamicObject);
		}
	}
	
	
	
	/**
	 * Earlier periods of the same type that are not adjustment periods, newest first: lower
	 * numbers in the current year, or any earlier year. The result is cached per period id.
	 */
	private DynamicObjectCollection getCurrentPeriodBeforePeriod(DynamicObject currentPeriod) {
		Long currentPeriodId = currentPeriod.getLong("id");
		DynamicObjectCollection cols = beforePeriodCols.get(currentPeriodId);
		if(cols != null){
			return cols;
		}
		//当前期间的类型
		QFilter filterType = new QFilter("periodtype","=",currentPeriodTypeMap.get(currentPeriodId));
		//当前年份
		QFilter filterYear = new QFilter("periodyear","=",currentPeriod.getInt("periodyear"));
		//当前年份的当前期间之前的期间
		QFilter filterNum = new QFilter("periodnumber","<",currentPeriod.getInt("periodnumber"));
		// and() changes filterYear itself, so pfilter is that same filter; the or() then widens it
		// to any earlier year.
		QFilter pfilter = filterYear.and(filterNum);
		//当前年之前的所有期间
		QFilter pYear = new QFilter("periodyear","<",currentPeriod.getInt("periodyear"));
		pfilter.or(pYear);
		QFilter q = new QFilter("isadjustperiod", "=", false);
		cols = QueryServiceHelper.query("bd_period", "id,begindate,enddate", new QFilter[] {filterType,pfilter,q}, "periodyear desc, periodnumber desc");
		beforePeriodCols.put(currentPeriodId, cols);
		return cols;
	}
	
	/**
	 * Prices one target row: scheme entries are tried in order (only singleCostPriceNum if set),
	 * and the first entry producing a non-zero price records it and returns.
	 */
	private void createCostPriceBySchemeFromCostRecord(DynamicObject matchSchemeInfo,Row row) {
		String pricedimension = matchSchemeInfo.getString("pricedimension");
		Long calRangeid = row.getLong("calrange");
		String dividebasis = row.getString("dividebasis");
		// 拆分的核算维度
		String caldimension = row.getString("caldimension");
		// The fields a source row must match, taken from the row's divide basis, calculation
		// dimension and calculation range.
		Set<String> dimensionSet = getPriceDimensionSet(dividebasis,caldimension,pricedimension,calRangeid);
		DynamicObjectCollection entryentitys = matchSchemeInfo.getDynamicObjectCollection("entry");
		for (DynamicObject cp:entryentitys) {
			String costPriceNum = cp.getString("costprice");
			if (!(singleCostPriceNum==null || singleCostPriceNum.equals(costPriceNum)))
				continue;
			String costPriceDisplay = cp.getString("pricedisplay");
			String srcVars = srcPriceVars.get(costPriceNum);
			String srcExp2Dest = srcExp2DestVars.get(costPriceNum);
			DataSet srcRowDataSet = srcDataSetMap.get(costPriceNum);
			String priceType = srcPriceTypeMap.get(costPriceNum);
			// Unboxed directly, so every processed number must have a source detail flag, which
			// createIsDetailMap sets only for non-empty source prices.
			boolean detail = srcIsDetailMap.get(costPriceNum);
			String costSubElement = "";
			if(detail){
				costSubElement = ",costsubelement";
			}
			if(srcRowDataSet == null){
				continue;
			}
			srcRowDataSet = srcRowDataSet.copy();
			if("C".equals(priceType)){
				// Type C reads the target's own entry: its cost-record rows carry detailid equal
				// to this entry id.
				srcRowDataSet = srcRowDataSet.where("detailid = "+row.get("entry.id"));
			}else{
				QFilter dimFilter = null;
				for(String dim : dimensionSet){
					Object dimValue = row.get(dim);
					// Null and empty values add no condition, so those dimensions match anything.
					if(dimValue != null && !"".equals(dimValue)){
						QFilter q = new QFilter(dim,"=",dimValue);
						if(dimFilter == null){
							dimFilter = q;
						}else{
							dimFilter.and(q);
						}
					}
				}
				if (dimFilter!=null)
					srcRowDataSet = srcRowDataSet.where(dimFilter.toString());
				// The target's entry id is written as a constant column, e.g. "123 as detailid",
				// so later steps can tell which target a source row priced.
				srcRowDataSet = srcRowDataSet.select((row.get("entry.id")+" as detailid,"+String.join(",",dimensionSet)+",bookdate,auditdate,"+srcVars+costSubElement).split(","));
				if("A".equals(priceType)){
					DataSet newestDataSet = srcRowDataSet.copy().orderBy("bookdate desc,auditdate desc".split(",")).top(1);
					if(detail){
						// Newest source rows at the detail level: the newest date is found first,
						// then joined back on detailid and dates to recover every sub-element row
						// of that date.
						srcRowDataSet = newestDataSet.join(srcRowDataSet,JoinType.LEFT).on("detailid","detailid").on("bookdate","bookdate").on("auditdate","auditdate").select(new String[]{"detailid"},(String.join(",",dimensionSet)+",bookdate,auditdate,costsubelement,"+srcVars).split(",")).finish();
					}else{
						srcRowDataSet = newestDataSet;
					}
				}else if("B".equals(priceType)){
					// Type B sums the expression columns per dimension values, detailid and, for
					// detail prices, sub-element.
					Set<String> groupbySet = new HashSet<String>(16);
					groupbySet.addAll(dimensionSet);
					groupbySet.add("detailid");
					if(detail){
						groupbySet.add("costsubelement");
					}
					GroupbyDataSet groupbyDataSet = srcRowDataSet.groupBy(groupbySet.toArray(new String[groupbySet.size()]));
					for(String var:srcVars.split(",")){
						groupbyDataSet = groupbyDataSet.sum(var);
					}
					srcRowDataSet = groupbyDataSet.finish();
				}
			}
			boolean hasPrice = hasPrice(srcRowDataSet.copy());
			if(hasPrice){
				// For type C, a non-zero unit actual cost already on the target entry only records
				// the display name and returns, so no new price is produced.
				if("C".equals(priceType)){
					srcRowDataSet = srcRowDataSet.select(("detailid,"+srcExp2Dest+costSubElement).split(","));
					boolean hasprice = false;
					if(detail){
						for(Row srcRow:srcRowDataSet){
							Long entryId = srcRow.getLong("detailid");
							srcRow.getString("costsubelement");
							BigDecimal unitactualcost = srcRow.getBigDecimal("unitactualcost")==null ? BigDecimal.ZERO:srcRow.getBigDecimal("unitactualcost");
							if(unitactualcost.compareTo(BigDecimal.ZERO) != 0){
								srcPriceDisplayMap.put(entryId,costPriceDisplay);
								hasprice = true;
							}
						}
						if(hasprice){
							return;
						}
					}else{
						Row srcRow = srcRowDataSet.next();
						Long entryId = srcRow.getLong("detailid");
						destCostSubElementIdMap.get(costPriceNum);
						// The non-detail branch reads the column aliased unitactualcost and
						// requires the destination expression to produce that name.
						BigDecimal unitactualcost = srcRow.getBigDecimal("unitactualcost");
						if(unitactualcost.compareTo(BigDecimal.ZERO) != 0){
							srcPriceDisplayMap.put(entryId,costPriceDisplay);
							return;
						}
					}
				}
				try{
					srcRowDataSet = srcRowDataSet.select(("detailid,"+srcExp2Dest+costSubElement).split(","));
				}catch(Exception e){
					log.info("CostPriceHelper createCostPriceBySchemeFromCostRecord", e);
					throw new KDBizException(ResManager.loadKDString("成本取价配置有误，请检查。", "CostPriceHelper_5", "fi-cal-business"));
				}
				String[] fields = srcRowDataSet.getRowMeta().getFieldNames();
				Map<String, Object> map = new HashMap<>();
				// Unboxed directly, so every processed number must have a destination detail flag.
				boolean isDetail = destIsDetailMap.get(costPriceNum);
				if(isDetail){
					boolean hasprice = false;
					// Each sub-element row with a non-zero unit cost becomes one update entry; the
					// method returns once any row did.
					for(Row srcRow:srcRowDataSet){
						Long entryId = srcRow.getLong("detailid");
						Object costSubElementId = srcRow.get("costsubelement");
						BigDecimal unitactualcost = srcRow.getBigDecimal("unitactualcost");
						if(unitactualcost.compareTo(BigDecimal.ZERO) != 0){
							Object[] updateObjects = new Object[]{unitactualcost,unitactualcost,entryId,costSubElementId};
							costRecordDetailUpdateList.add(updateObjects);
							srcPriceDisplayMap.put(entryId,costPriceDisplay);
							hasprice = true;
						}
					}
					if(hasprice){
						return;
					}
				}else{
					Row srcRow = srcRowDataSet.next();
					Long entryId = null;
					// detailid becomes the result key; the other columns are cast to BigDecimal
					// and kept only when non-zero.
					for(int i=0 ; i < fields.length ; i++){
						if ("detailid".equals(fields[i])) {
							entryId = (Long)srcRow.get(i);
						} else if (((BigDecimal)srcRow.get(i)).signum() != 0){
							map.put(fields[i].trim(), srcRow.get(i));
						}
					}
					// map is never null, so the first scheme entry reaching this branch ends
					// processing, even if every value was zero.
					if(map != null){
						resultMap.put(entryId, map);
						return;
					}
				}
			}
		}
		
	}
	
	// 判断是否有取价源头数据
	private boolean hasPrice(DataSet copy) {
		// Checks only the first row; each quantity or cost column present must be non-zero, and
		// balance rows with inflow columns are tested on opening+inflow, e.g. opening qty 5 and
		// inflow qty -5 give 0 and fail. An empty set has no price.
		if (copy.hasNext()) {
			List<String> fieldNames = Arrays.asList(copy.getRowMeta().getFieldNames());
			
			Row srcRow = copy.next();
			
			return (!fieldNames.contains("entry.baseqty") || srcRow.getBigDecimal("entry.baseqty").compareTo(BigDecimal.ZERO) != 0)
					&& (!fieldNames.contains("periodbeginqty") || fieldNames.contains("periodinqty") || srcRow.getBigDecimal("periodbeginqty").compareTo(BigDecimal.ZERO) != 0)
					&& (!fieldNames.contains("periodbeginqty") || !fieldNames.contains("periodinqty") || srcRow.getBigDecimal("periodbeginqty").add(srcRow.getBigDecimal("periodinqty")).compareTo(BigDecimal.ZERO) != 0)
					&& (!fieldNames.contains("periodbeginactualcost") || fieldNames.contains("periodinactualcost") || srcRow.getBigDecimal("periodbeginactualcost").compareTo(BigDecimal.ZERO) != 0)
					&& (!fieldNames.contains("periodbeginactualcost") || !fieldNames.contains("periodinactualcost") || srcRow.getBigDecimal("periodbeginactualcost").add(srcRow.getBigDecimal("periodinactualcost")).compareTo(BigDecimal.ZERO) != 0)
					&& (!fieldNames.contains("entry.unitactualcost") || srcRow.getBigDecimal("entry.unitactualcost").compareTo(BigDecimal.ZERO) != 0)
					&& (!fieldNames.contains("entry.actualcost") || srcRow.getBigDecimal("entry.actualcost").compareTo(BigDecimal.ZERO) != 0)
					&& (!fieldNames.contains("recentqty") || srcRow.getBigDecimal("recentqty").compareTo(BigDecimal.ZERO) != 0)
					&& (!fieldNames.contains("recentcost") || srcRow.getBigDecimal("recentcost").compareTo(BigDecimal.ZERO) != 0);
		}
		return false;
	}

	/**
	 * Always calorg, costaccount and material; for "B" or "C" with a divide basis, adds calrange
	 * when the row's range has entry rows, otherwise the divide-basis fields; "C" also adds the
	 * calculation-dimension fields, e.g. "warehouse,lot" adds both.
	 */
	private Set<String> getPriceDimensionSet(String dividebasis,String caldimension,String pricedimension, Long calRangeid) {
		// 固定维度
		Set<String> dimensionSet = new HashSet<String>(16);
		dimensionSet.add("calorg");
		dimensionSet.add("costaccount");
		dimensionSet.add("material");
		if(("B".equals(pricedimension) || "C".equals(pricedimension)) && StringUtils.isNotEmpty(dividebasis)){
			// 计算范围存在明细行
			if(notEmptyCalRangeIds.contains(calRangeid)){
				dimensionSet.add("calrange");
			}
			else // 所有维度
				for(String div : dividebasis.split(",")){
					dimensionSet.add(div);
				}
		}
		if("C".equals(pricedimension) && StringUtils.isNotEmpty(caldimension))
			for(String cal : caldimension.split(",")){
				dimensionSet.add(cal);
			}
		return dimensionSet;
	}
	
	
	/**
	 * Parses the stored JSON filter condition against the bill's metadata and ANDs every resulting
	 * QFilter onto "1 = 1"; an empty value gives "1 = 1" alone.
	 */
	private QFilter getBillFilter(String billType,String billfilter){
		QFilter q = QFilter.of("1 = 1");
		if(billfilter != null && !"".equals(billfilter)){
			FilterCondition filterCondition = SerializationUtils.fromJsonString(billfilter, FilterCondition.class);
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billType);
			//将FilterCondition解析为QFilter
			FilterBuilder filterBuilder = new FilterBuilder(mainEntityType,filterCondition);
			//系统内置逻辑构建filter
	    	filterBuilder.buildFilter();
			//获取解析的QFilter
			List<QFilter> qFilters = filterBuilder.getQFilters();
			//过滤查询出结果
			for(QFilter qFilter : qFilters){
				q.and(qFilter);
			}
		}
		
		return q;
	}
	
	
	/**
	 * Pairs the i-th source price with the i-th destination price as "source expression as
	 * destination expression". For detail prices only the first pair is used, and cost-record
	 * sources are read through cal_costrecord_detail metadata so sub-element fields are resolved
	 * there.
	 */
	private String getSrcExp2Dest(String srcPrice,String destPrice){
		List<String> srcNumbers = new ArrayList<String>(Arrays.asList(srcPrice.split(",")));
    	srcNumbers.remove("");
		List<String> destNumbers = new ArrayList<String>(Arrays.asList(destPrice.split(",")));
    	destNumbers.remove("");
    	int n = srcNumbers.size();

		StringBuilder result = new StringBuilder();
		DynamicObject prices = priceLibMap.get(srcNumbers.get(0));
		boolean isDetail = prices.getBoolean("isdetail");
		if(isDetail){
			DynamicObject srcPrices = priceLibMap.get(srcNumbers.get(0));
			DynamicObject destPrices = priceLibMap.get(destNumbers.get(0));
			String srcEntityObject = String.valueOf(srcPrices.getDynamicObject("entityobject").getPkValue());
			if ("cal_costrecord".equals(srcEntityObject) || "cal_costrecord_subentity".equals(srcEntityObject)) {
				srcEntityObject = "cal_costrecord_detail";
			}
			String srcPriceExp = srcPrices.getString("priceexp_tag");
			String destPriceExp = destPrices.getString("priceexp_tag");
			result.append(getRealExp(srcEntityObject, srcPriceExp));
			result.append(" as ");
			result.append(destPriceExp);
			result.append(",");
		}else{
			for(int i=0;i<n;i++){
				DynamicObject srcPrices = priceLibMap.get(srcNumbers.get(i));
				DynamicObject destPrices = priceLibMap.get(destNumbers.get(i));
				String srcEntityObject = String.valueOf(srcPrices.getDynamicObject("entityobject").getPkValue());
				String srcPriceExp = srcPrices.getString("priceexp_tag");
				String destPriceExp = destPrices.getString("priceexp_tag");
				result.append(getRealExp(srcEntityObject, srcPriceExp));
				result.append(" as ");
				result.append(destPriceExp);
				result.append(",");
			}
		}
		if(result.length() > 0){
			return result.substring(0, result.length()-1);
		}else{
			return "";
		}
	}
	
	/**
	 * Collects the fields named in all source expressions, qualified by entry name when they sit
	 * on an entry; no source prices means entry.unitactualcost. A set is used, so duplicates
	 * collapse and the order is not fixed.
	 */
	private String getSrcVars(String srcPrice){
		Set<String> result = new HashSet<String>();
		if(StringUtils.isNotEmpty(srcPrice)){
			List<String> srcNumbers = new ArrayList<String>(Arrays.asList(srcPrice.split(",")));
			srcNumbers.remove("");
			DynamicObject price = priceLibMap.get(srcNumbers.get(0));
			String srcEntityObject = String.valueOf(price.getDynamicObject("entityobject").getPkValue());
			boolean isDetail = price.getBoolean("isdetail");
			if(isDetail && ("cal_costrecord".equals(srcEntityObject) || "cal_costrecord_subentity".equals(srcEntityObject))) {
				srcEntityObject = "cal_costrecord_detail";
			}
			// Every price uses the metadata chosen from the first price's entity.
			for(String priceNum : srcNumbers){
				price = priceLibMap.get(priceNum);
				String srcPriceExp = price.getString("priceexp_tag");
				if(StringUtils.isNotEmpty(srcPriceExp)){
					result.addAll(Arrays.asList(getRealVars(srcEntityObject,srcPriceExp).split(",")));
				}
			}
		}else{
			result.add("entry.unitactualcost");
		}
		return String.join(",", result);
	}
	
	
	/**
	 * Splits on + - * / and parentheses and trims each token; tokens that are not properties, such
	 * as numeric literals, are kept as they are.
	 */
	private String getRealVars(String entityObject, String priceExp) {
		// 运算符和括号被视为分隔符
		StringBuilder varStr = new StringBuilder();
		String op = "[\\+\\-\\*\\/\\(\\)]";
		String[] vars = priceExp.split(op);
		MainEntityType billDataEntity = EntityMetadataCache.getDataEntityType(entityObject);
		for (String var : vars) {
			var = var.trim();
			if(!var.equals("")){
				IDataEntityProperty dataEntity = billDataEntity.findProperty(var);
				if(dataEntity != null && dataEntity.getParent() instanceof EntryType){
					varStr.append(dataEntity.getParent().getName());
					varStr.append(".");
					varStr.append(var);
					varStr.append(",");
				}else{
					varStr.append(var);
					varStr.append(",");
				}
			}
		}
		// 去最后一个','
		return varStr.substring(0, varStr.length() - 1);
	}



	/**
	 * Balance sources ignore the configured text and use a weighted average: with inflow, (opening
	 * cost + inflow cost)/(opening qty + inflow qty), e.g. (100+140)/(10+10) = 12; without it,
	 * opening cost/opening qty; a zero divisor gives 0.
	 */
	private String getRealExp(String entityObject, String priceExp) {
		if ("cal_balance".equals(entityObject)) {
			if (priceExp.contains("periodinqty"))
				priceExp = "case when periodbeginqty+periodinqty =0 then 0 else (periodbeginactualcost+periodinactualcost)/(periodbeginqty+periodinqty) end ";
			else
				priceExp = "case when periodbeginqty =0 then 0 else periodbeginactualcost/periodbeginqty end ";
		}else{
			// 运算符、括号和空白被视为分隔符
			String op = "[\\+\\-\\*\\/\\(\\)\\s]";
			// Matches a token only where operators, parentheses or the ends of the string border
			// it, so one field name inside a longer name is not replaced.
			String reg = "^aa(?=[\\)*\\+\\-\\*\\/])|(?<=[(\\+\\-\\*\\/])aa(?=[\\)*\\+\\-\\*\\/])|(?<=[\\+\\-\\*\\/])aa$|^aa$";
			String[] vars = priceExp.split(op);
			MainEntityType billDataEntity = EntityMetadataCache.getDataEntityType(entityObject);
			for (String var : vars) {
				if(!var.equals("")){
					IDataEntityProperty dataEntity = billDataEntity.findProperty(var.trim());
					// Every bordered occurrence of an entry field is replaced with
					// "entryName.field", e.g. a field on entry e becomes "e.field"; header fields
					// stay as they are.
					if(dataEntity != null && dataEntity.getParent() instanceof EntryType)
						priceExp = priceExp.replaceAll(reg.replace("aa",var),dataEntity.getParent().getName()+"."+var.trim());
				}
			}
		}
		return priceExp;
	}
	
	
	/**
	 * Returns the column list for a source or target kind; unknown keys give an empty string.
	 */
	private String selectFields(String s){
		String resultStr="";
		switch (s){
		case "dest":
			//目标单据获取的商品维度字段
			resultStr = "id,bizbillid,bookdate,entry.id,calorg,costaccount,entry.material as material,entry.calrange as calrange,entry.owner as owner, storageorgunit as storageorgunit, entry.warehouse as warehouse, entry.location as location, entry.lot as lot, entry.project as project, entry.assist as assist,costaccount.dividebasis.dividebasis as dividebasis,entry.calrange.caldimension.caldimension as caldimension"+cal_costrecord_ex.toString();
			break;
		case "costadjustbilldest":
			//目标单据获取的商品维度字段
			resultStr = "0 as bizbillid,entryentity.id as entry.id,calorg,costaccount,entryentity.material as material,entryentity.calrange as calrange,entryentity.owner as owner, entryentity.storageorgunit as storageorgunit, entryentity.warehouse as warehouse, entryentity.location as location, entryentity.lot as lot, entryentity.project as project, entryentity.assist as assist,costaccount.dividebasis.dividebasis as dividebasis,entryentity.caldimension.caldimension as caldimension"+cal_costadjustbill_ex.toString();
			break;
		case "cal_costrecord":
		case "cal_costrecord_subentity":
			//成本记录单获取的商品维度字段
			resultStr = "id,entry.id as detailid,calorg,costaccount,entry.material as material,entry.calrange as calrange,entry.owner as owner, storageorgunit as storageorgunit, entry.warehouse as warehouse, entry.location as location, entry.lot as lot, entry.project as project, entry.assist as assist,bookdate,auditdate"+cal_costrecord_ex.toString();
			break;
		case "cal_balance":
			//期间余额表获取的商品维度字段
			resultStr = "calorg,costaccount,material,calrange,owner,storageorgunit,warehouse,location,lot,project,assist,bookdate,auditdate"+cal_balance_ex.toString();
			break;
		case "cal_balance_base":
			//期间余额表获取的商品维度字段
			resultStr = "id,calorg,costaccount,material,calrange,owner,storageorgunit,warehouse,location,lot,project,assist,0 as bookdate,0 as auditdate"+cal_balance_ex.toString();
			break;
		case "cal_recentcost":
			//成本最近价表的商品维度字段
			resultStr = "calorg,costaccount,material,calrange,owner,storageorgunit,warehouse,location,lot,project,assist,0 as bookdate,0 as auditdate"+cal_balance_ex.toString();
			break;
		case "cal_costrecord_price":
			//目标单据价格字段
			resultStr = "entry.id,entry.baseqty,entry.unitmaterialcost,entry.materialcost,entry.unitfee,entry.fee,entry.unitprocesscost,entry.processcost,entry.unitmanufacturecost,entry.manufacturecost,entry.unitresource,entry.resource,entry.unitactualcost,entry.actualcost";
			break;
		case "base":
			// Same layout led by detailid; selectFields is not called with this key anywhere in
			// the code shown.
			resultStr = "detailid,calorg,costaccount,material,calrange,owner,storageorgunit,warehouse,location,lot,project,assist,bookdate,auditdate"+cal_balance_ex.toString();
			break;
		default:
			break;
		}
		return resultStr;
	}
}
