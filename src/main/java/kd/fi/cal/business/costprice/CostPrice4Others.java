/*
 * Looks up unit prices for cost record entries, or for rows the caller supplies, using the first
 * enabled price scheme that matches a filter. Each public entry point loads the scheme and builds
 * a destination data set, either from cal_costrecord entries or from parameter maps through
 * PriceDimensionHelperNew. It then hands that data set to getPriceBySchemeRow, which walks the
 * scheme's entry rows in order and fills a result map keyed by entry id. Entries priced by an
 * earlier scheme row are dropped before later rows run, so the earliest matching row wins. The
 * instance keeps the booking date, business bill ids, cost price filter and currency map across
 * calls.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.model.CostPriceResultInfo;

public class CostPrice4Others extends AbstractCostPriceHelper{
	private static Log log = LogFactory.getLog(CostPrice4Others.class);
	/**
	 * Latest bookdate seen among destination rows. It only ever moves later, keeps its value on
	 * the instance across calls, and is passed to getSrcDataSet as the date bound.
	 */
	private Date maxBoodate = null;
	/**
	 * Non-zero bizbillid values gathered from destination rows over every scheme row and every
	 * call on this instance, then passed to getSrcDataSet.
	 */
	private Set<Long> bizBillIds = new HashSet(16);

	/**
	 * When non-null, getPriceBySchemeRow skips each scheme row whose costprice differs from it.
	 * Only the costPriceNumber overloads assign it, and the value stays on the instance for later
	 * calls of the other overloads.
	 */
	private String singleCostPriceNum = null;
	/**
	 * Replaced on each parameter-based call, it supplies the entry ids, the currency map and the
	 * destination data set.
	 */
	private PriceDimensionHelperNew priceDimensionHelperNew;
	//记录入库分录id跟币别的关系
	private Map<Object, Object> entryIdCurrencyIdMap;

	/**
	 *
	 * 移动加权平均按取价配置取价
	 * @param costRecordEntryIds 核算成本记录分录entryids
	 * @param q 过滤条件
	 * @param costRecordIds 核算成本记录单据id,减少数据范围
	 */
	public CostPriceResultInfo[] getPrice4MoveAddAverage(List<Long> costRecordEntryIds, QFilter q, Long[] costRecordIds) {
		// Null or empty input returns null before any scheme lookup.
		if(costRecordEntryIds == null || costRecordEntryIds.isEmpty()){return null;}
		CostPriceResultInfo[] results = null;
		// getPriceScheme adds the enable condition to q itself, so the caller's filter object
		// gains that condition.
		DynamicObject priceScheme = getPriceScheme(q);
		//未配置取价配置,直接返回null
		if(priceScheme == null){
			return null;
		}

		log.info("CostPrice4Others-取价开始：匹配取价配置:"+priceScheme.getString("number")
				+"\\n待取价的核算成本记录分录entryids:"+costRecordEntryIds+"\\n");

		String schemeNum = priceScheme.getString("number");
		Long priceSchemeId = priceScheme.getLong("id");
		log.info("CostPrice4Others-通过取价配置:【"+schemeNum + "】进行取价开始!"+System.currentTimeMillis());
		//取价维度
		String priceDimension = priceScheme.getString("pricedimension");
		String errmsg = "";
		//待取价的出库分录
		Set<Long> needCostPriceEntryIds = new HashSet<>(costRecordEntryIds);
		// The Algo context is closed when the block exits, including when an exception is thrown.
		try(AlgoContext context = Algo.newContext()){
			DataSet destCostRecordDS = getDestCostRecordDS(costRecordEntryIds, costRecordIds);
			//根据取价配置获取子dy
			DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");
			//记录当前取价方式已经取到价的出库分录ID
			Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap = new HashMap<>(16);
			getPriceBySchemeRow(costRecordIds, schemeNum, priceDimension, needCostPriceEntryIds,
					destCostRecordDS, entryentitys, currentSchemePriceInfoMap,priceSchemeId);
			//通过取价配置进行取价结束
			log.info("CostPrice4Others-通过取价配置:" + priceScheme.getString("number") + "进行取价结束!" + System.currentTimeMillis());
			log.info("CostPrice4Others-同步单据取价结束，取价结果为:"+currentSchemePriceInfoMap.toString() + System.currentTimeMillis());
			// The array holds one element per priced entry; entries that no scheme row priced are
			// simply absent.
			results  = currentSchemePriceInfoMap.values().toArray(new CostPriceResultInfo[0]);
		} catch (Exception e) {
			errmsg = e.getMessage();
			log.error("CostPrice4Others getPrice4MoveAddAverage",e);
			// Any failure collapses the whole result into a single unsuccessful info that carries
			// the message and no entry id.
			CostPriceResultInfo info = this.getErrorCostPriceResultInfo(errmsg);
			results = new CostPriceResultInfo[]{info};
		}
		return results;
	}

	/**
	 * 取价
	 */
	public Map<Long,CostPriceResultInfo> getPrice4MoveAddAverage(List<Long> costRecordEntryIds, QFilter q, Long[] costRecordIds,String costPriceNumber) {
		if(costRecordEntryIds == null || costRecordEntryIds.isEmpty()){return null;}
		Map<Long,CostPriceResultInfo> currentSchemePriceInfoMap = null;
		DynamicObject priceScheme = getPriceScheme(q);
		//未配置取价配置,直接返回null
		if(priceScheme == null){
			return null;
		}
		// Restricts pricing to scheme rows with this cost price number, and the value remains for
		// later calls on this instance.
		this.singleCostPriceNum = costPriceNumber;
		log.info("CostPrice4Others-取价开始：匹配取价配置:"+priceScheme.getString("number")
				+"\\n待取价的核算成本记录分录entryids:"+costRecordEntryIds+"\\n");

		String schemeNum = priceScheme.getString("number");
		Long priceSchemeId = priceScheme.getLong("id");
		log.info("CostPrice4Others-通过取价配置:【"+schemeNum + "】进行取价开始!"+System.currentTimeMillis());
		//取价维度
		String priceDimension = priceScheme.getString("pricedimension");
		String errmsg = "";
		//待取价的出库分录
		Set<Long> needCostPriceEntryIds = new HashSet<>(costRecordEntryIds);
		try(AlgoContext context = Algo.newContext()){
			DataSet destCostRecordDS = getDestCostRecordDS(costRecordEntryIds, costRecordIds);
			//根据取价配置获取子dy
			DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");
			//记录当前取价方式已经取到价的出库分录ID
			currentSchemePriceInfoMap = new HashMap<>(16);
			getPriceBySchemeRow(costRecordIds, schemeNum, priceDimension, needCostPriceEntryIds,
					destCostRecordDS, entryentitys, currentSchemePriceInfoMap,priceSchemeId);
			//通过取价配置进行取价结束
			log.info("CostPrice4Others-通过取价配置:" + priceScheme.getString("number") + "进行取价结束!" + System.currentTimeMillis());
			log.info("CostPrice4Others-同步单据取价结束，取价结果为:"+currentSchemePriceInfoMap.toString() + System.currentTimeMillis());
		} catch (Exception e) {
			errmsg = e.getMessage();
			log.error("CostPrice4Others getPrice4MoveAddAverage",e);
			// Unlike the array overload, a failure here yields null, the same as when no scheme
			// matches.
			return null;
		}
		return currentSchemePriceInfoMap;
	}

	/**
	 * 非核算云取价
	 * @param parms 出库参数
	 * @param q 过滤条件
	 * @param costPriceNumber 指定的成本价格
	 * @return <分录序号,<成本子要素id,单价>>
	 */
	public Map<Integer, Map<Long, BigDecimal>> getPriceFromEntryParmsMap(List<Map<String, Object>> parms, QFilter q, String costPriceNumber) {
		if(parms == null || parms.isEmpty()){return null;}
		DynamicObject priceScheme = getPriceScheme(q);
		//未配置取价配置,直接返回null
		if(priceScheme == null){
			return null;
		}
		this.singleCostPriceNum = costPriceNumber;
		log.info("CostPrice4Others-取价开始：匹配取价配置:"+priceScheme.getString("number"));

		String schemeNum = priceScheme.getString("number");
		Long priceSchemeId = priceScheme.getLong("id");
		log.info("CostPrice4Others-通过取价配置:【"+schemeNum + "】进行取价开始!"+System.currentTimeMillis());
		//取价维度
		String priceDimension = priceScheme.getString("pricedimension");
		try(AlgoContext context = Algo.newContext()){
			//待取价的出库分录
			Set<Long> needCostPriceEntryIds = new HashSet<>();
			// Fills needCostPriceEntryIds and entryIdCurrencyIdMap from the parameter rows as a
			// side effect, so it must run before the result conversion.
			DataSet destCostRecordDS = createDestDataSetByParmsMap(parms,needCostPriceEntryIds);
			//根据取价配置获取子dy
			DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");
			//记录当前取价方式已经取到价的出库分录ID
			Map<Long,CostPriceResultInfo> currentSchemePriceInfoMap = new HashMap<>(16);
			// costRecordIds is null because these rows do not come from stored cost records, and
			// plugin handling receives that null.
			getPriceBySchemeRow(null,schemeNum,priceDimension,needCostPriceEntryIds,
					destCostRecordDS,entryentitys,currentSchemePriceInfoMap,priceSchemeId);
			//通过取价配置进行取价结束
			log.info("CostPrice4Others-通过取价配置:"+priceScheme.getString("number")+"进行取价结束!取价结果为:"+currentSchemePriceInfoMap.toString()+System.currentTimeMillis());
			Map<Integer, Map<Long, BigDecimal>> resultMap = getResultMapByCostPriceResultInfo(currentSchemePriceInfoMap.values().toArray(new CostPriceResultInfo[0]));
			return resultMap;
		} catch (Exception e) {
			log.error("CostPrice4Others getPrice4MoveAddAverage",e);
			// After logging, the exception propagates to the caller instead of becoming an error
			// result.
			throw e;
		}

	}

	/**
	 * @Descripiton: SCM取价
	 * @means: Map<rowindex,Map> 左表示rowindex 右表示入参
	 */

	public Map<Object, Map<String,Object>> getPriceFromEntryParmsMap(Map<Object, Map<String, Object>> params, QFilter q) {
		if(params == null || params.isEmpty()){return null;}
		//判断rowindex是 long还是int
		List<Map<String, Object>> parmList = new ArrayList<>(4);
		boolean isInt = true;
		String entityObject = null;
		// Each caller map is changed in place by adding rowIndex. Both entityobject and the
		// Integer/Long flag end up taken from the last entry visited, and a key of neither type
		// leaves the flag unchanged.
		for(Map.Entry<Object,Map<String, Object>> objectMapEntry :params.entrySet()){
			Object rowIndex = objectMapEntry.getKey();
			Map<String, Object> map = objectMapEntry.getValue();
			String entity = (String) map.get("entityobject");
			if(rowIndex instanceof Integer){
				isInt = true;
			}
			if(rowIndex instanceof Long){
				isInt = false;
			}
			map.put("rowIndex",rowIndex);
			parmList.add(map);
			entityObject = entity;
		}
		//查询指定实体对应的取价方案
		q.and("entityobject","=",entityObject);
		DynamicObject priceScheme = getPriceScheme(q);
		//未配置取价配置,直接返回null
		if(priceScheme == null){
			return null;
		}
		log.info("CostPrice4Others-取价开始：匹配取价配置:"+priceScheme.getString("number"));

		String schemeNum = priceScheme.getString("number");
		Long priceSchemeId = priceScheme.getLong("id");
		log.info("CostPrice4Others-通过取价配置:【"+schemeNum + "】进行取价开始!"+System.currentTimeMillis());
		//取价维度
		String priceDimension = priceScheme.getString("pricedimension");
		try(AlgoContext context = Algo.newContext()){
			//待取价的出库分录
			Set<Long> needCostPriceEntryIds = new HashSet<>();
			DataSet destCostRecordDS = createDestDataSetByParmsMap(parmList,needCostPriceEntryIds);
			//根据取价配置获取子dy
			DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");
			//记录当前取价方式已经取到价的出库分录ID
			Map<Long,CostPriceResultInfo> currentSchemePriceInfoMap = new HashMap<>(16);
			getPriceBySchemeRow(null,schemeNum,priceDimension,needCostPriceEntryIds,
					destCostRecordDS,entryentitys,currentSchemePriceInfoMap,priceSchemeId);
			//通过取价配置进行取价结束
			log.info("CostPrice4Others-通过取价配置:"+priceScheme.getString("number")+"进行取价结束!取价结果为:"+currentSchemePriceInfoMap.toString()+System.currentTimeMillis());
			// isInt makes the result keys and the currency lookups use the same boxed type as the
			// caller's row indexes.
			Map<Object, Map<String,Object>> resultMap = getResultMapByCostPriceResultInfo(currentSchemePriceInfoMap.values().toArray(new CostPriceResultInfo[0]),isInt);
			return resultMap;
		} catch (Exception e) {
			log.error("CostPrice4Others getPrice4SCM",e);
			throw e;
		}

	}

	/**
	 * 将CostPriceResultInfo结构转换为map
	 */
	private Map<Integer,Map<Long,BigDecimal>> getResultMapByCostPriceResultInfo(CostPriceResultInfo[] resultInfos){
		Map<Integer,Map<Long,BigDecimal>> map = new HashMap(16);
		for (CostPriceResultInfo resultInfo : resultInfos) {
			// Keys become int through intValue, which wraps any id outside the int range.
			Long entryId = resultInfo.getEntryId();
			// Detail results return their cost sub-element map unchanged.
			if(resultInfo.isDetail()){
				map.put(entryId.intValue(),resultInfo.getCostSubElementUnitcostMap());
			}else{
				Map<String, BigDecimal> entryUnitcostMap = resultInfo.getEntryUnitcostMap();
				// Non-detail results keep one value only: the first one the entry map's iterator
				// yields, or zero when the map is empty. It is stored under a fixed sub-element
				// id.
				BigDecimal actualcost = BigDecimal.ZERO;
				if(!entryUnitcostMap.isEmpty()){
					actualcost = entryUnitcostMap.values().iterator().next();
				}
				Map<Long,BigDecimal> detailMap = new HashMap<>(4);
				detailMap.put(773175233367685120L,actualcost);
				map.put(entryId.intValue(),detailMap);
			}
		}
		return map;
	}

	/**
	 * 通过CostPriceResultInfo结构转换为Map<Object,Map<String,Object>>
	 * @param isInt 入参传进来的是Integer吗 还是Long
	 */
	private Map<Object,Map<String,Object>> getResultMapByCostPriceResultInfo(CostPriceResultInfo[] resultInfos, boolean isInt){
		Map<Object,Map<String,Object>> map = new HashMap(16);
		for (CostPriceResultInfo resultInfo : resultInfos) {
			Long entryId = resultInfo.getEntryId();
			Map<String, BigDecimal> entryUnitcostMap = resultInfo.getEntryUnitcostMap();
			Map<String,Object> resmap = new HashMap<>(4);
			// An Integer key and a Long key of equal value are not equal in a Java map, so both
			// the currency lookup and the caller's use of the result depend on this boxed type.
			Object id = entryId;
			if(isInt){
				id = entryId.intValue();
			}
			// Unit costs are merged first, so a unit cost named unit or currency would be
			// overwritten by the next two puts.
			resmap.putAll(entryUnitcostMap);
			resmap.put("unit",resultInfo.getBaseunit());
			// Requires createDestDataSetByParmsMap to have run on this instance; until then the
			// field is null and this call throws.
			resmap.put("currency",entryIdCurrencyIdMap.get(id));
			map.put(id,resmap);
		}
		return map;
	}

	/**
	 * @Descripiton: 根据入参创建dataset
	 */
	private DataSet createDestDataSetByParmsMap(List<Map<String, Object>> parms, Set<Long> needCostPriceEntryIds) {
		Map<Object,Map<String,Object>> paramsMap = new HashMap<>(16);
		for (Map<String, Object> parm : parms) {
			Object rowIndex = parm.get("rowIndex");
			// A repeated rowIndex keeps only the last parameter map.
			paramsMap.put(rowIndex,parm);
		}
		// Replaces any helper left over from an earlier call.
		priceDimensionHelperNew = new PriceDimensionHelperNew(paramsMap);
		needCostPriceEntryIds.addAll(priceDimensionHelperNew.getEntryids());
		entryIdCurrencyIdMap = priceDimensionHelperNew.getEntryIdCurrencyIdMap();
		return priceDimensionHelperNew.createDestDataSet();
	}


	/**
	 * 是否存在启用的取价配置
	 * @param q 条件
	 */
	public boolean isHasEnablePriceScheme(QFilter q){
		//启用的
		QFilter filter = q.copy().and("enable", "=", "1");
		boolean isHasEnablePrice = QueryServiceHelper.exists("cal_pricescheme",filter.toArray());
		return isHasEnablePrice;
	}

	/**
	 * 获取满足条件的取价配置
	 */
	private DynamicObject getPriceScheme(QFilter q){
		// Mutates the caller's filter.
		q.and("enable", "=", "1");
		DynamicObject priceScheme = BusinessDataServiceHelper.loadSingle("cal_pricescheme", "id,number,entityobject,billfilter_tag,pricedimension,entry.costprice,entry.pricedisplay,entry.srcprice,entry.destprice", q.toArray());
		//未配置取价配置,直接返回null
		if(priceScheme == null){
			return null;
		}
		return priceScheme;
	}

	/**
	 * Builds an unsuccessful result whose message wraps errmsg in a localized text.
	 */
	private CostPriceResultInfo getErrorCostPriceResultInfo(String errmsg){
		CostPriceResultInfo info = new CostPriceResultInfo();
		info.setSuccess(false);
		String errorMsg = String.format(ResManager.loadKDString("未取到价格。原因为：%1$s", "CostPriceHelper_1", "fi-cal-business", new Object[0]), errmsg);
		info.setErrMsg(errorMsg);
		return info;
	}

	/**
	 * Tries each scheme row in turn on the entries still unpriced, adding every new price to
	 * currentSchemePriceInfoMap, which is also how earlier results block later rows.
	 */
	private void getPriceBySchemeRow(Long[] costRecordIds,String schemeNum,String priceDimension,Set<Long> needCostPriceEntryIds,DataSet destCostRecordDS,DynamicObjectCollection entryentitys,Map<Long,CostPriceResultInfo> currentSchemePriceInfoMap,Long schemeId) {
		//遍历子分录，逐个取价
		for (DynamicObject schemeRow : entryentitys) {
			//待匹配的成本价格
			String costPriceNum = schemeRow.getString("costprice");
			//判断是否在指定范围的价格类型
			if(singleCostPriceNum != null && !singleCostPriceNum.equals(costPriceNum)){
				continue;
			}
			//移除已取价的数据
			Set<Long> currentHasPriceEntryIds = currentSchemePriceInfoMap.keySet();
			if(!currentHasPriceEntryIds.isEmpty()){
				// Example: with entries {1,2,3}, if row A prices 1 and 2, row B starts with
				// needCostPriceEntryIds {3} and a data set filtered to entryid not in {1,2}. If B
				// then prices 3, the next row finds no entries and stops.
				needCostPriceEntryIds.removeAll(currentHasPriceEntryIds);
				destCostRecordDS = destCostRecordDS.where(new QFilter("entryid","not in", currentHasPriceEntryIds).toString());
			}
			Set<Long> materialIds = new HashSet<>(16);
			Set<Long> costAccountIds = new HashSet<>(16);
			Set<String> divideBasisStrSet = new HashSet<>(16);
			Set<String> dimensionStrSet = new HashSet<>(16);
			Set<Long> destEntryIds = new HashSet<>(16);
			// Iterating a copy leaves destCostRecordDS usable for the next where filter and for
			// handlePriceDimension.
			DataSet destDSCopy = destCostRecordDS.copy();
			for (Row row:destDSCopy){
				materialIds.add(row.getLong("material"));
				costAccountIds.add(row.getLong("costaccount"));
				divideBasisStrSet.add(row.getString("dividebasis"));
				dimensionStrSet.add(row.getString("caldimension"));
				destEntryIds.add(row.getLong("entryid"));
				Date bookdate = row.getDate("bookdate");
				Long bizbillid = row.getLong("bizbillid");
				// Null and zero bill ids are skipped.
				if(bizbillid != null && bizbillid.compareTo(0L) !=0 ){
					bizBillIds.add(bizbillid);
				}
				if(bookdate != null && (maxBoodate == null || maxBoodate.before(bookdate))){
					maxBoodate = bookdate;
				}
			}

			//所有出库分录已全部取到价
			if(destEntryIds.isEmpty()) {
				// Stops as soon as every destination entry has a price.
				break;
			}
			// Runs before the plugin check and the source query, which read the inherited fields
			// costPricePlugin and currentSrcVarsStr.
			prepareSrcDataSet(schemeRow);
			//获取来源数据并 取价
			//需要切换取价插件取价的
			if(StringUtils.isNotEmpty(costPricePlugin)){
				// A plugin row replaces the configured source query for this row; results still
				// land in the shared map.
				handleCostPricePlugin(needCostPriceEntryIds,costRecordIds,currentSchemePriceInfoMap);
				continue;
			}
			//通过配置取价取价
			DataSet srcDataSet =getSrcDataSet(schemeRow,costAccountIds,materialIds,bizBillIds,destEntryIds,maxBoodate,schemeId);
			// Without source data, the next scheme row is tried.
			if(srcDataSet == null){continue;}

			String costPriceType = getCostPriceType(schemeRow);
			// Type C matches source rows directly, with srcentryid renamed to entryid; other types
			// go through price dimension matching against the destination rows.
			if("C".equals(costPriceType)){
				srcDataSet = srcDataSet.select("srcentryid as entryid,costsubelement,billno,baseunit,"+currentSrcVarsStr);
				handleCostPriceResults(srcDataSet,costPriceType,currentSchemePriceInfoMap,schemeNum);
				continue;
			}
			// A fresh copy, since destDSCopy has already been iterated.
			DataSet destDsCopy2 = destCostRecordDS.copy();
			handlePriceDimension(priceDimension,destDsCopy2,srcDataSet,divideBasisStrSet,dimensionStrSet,costPriceType,currentSchemePriceInfoMap,schemeNum);
		}
	}

	/**
	 * 获取要取价的分录
	 */
	private DataSet getDestCostRecordDS(List<Long> costRecordEntryIds, Long[] costRecordIds) {
		QFilter qbill = new QFilter("entry.id", "in", costRecordEntryIds);
		// Bill ids only narrow the query; null or empty leaves the filter on entry ids alone.
		if(costRecordIds != null && costRecordIds.length != 0){
			qbill.and("id", "in", costRecordIds);
		}
		//出库的数据或非赠品的数据
		qbill.and(new QFilter("calbilltype","=", "OUT").or("entry.ispresent","=","0"));
		DataSet destDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", selectFields("dest"), qbill.toArray(),null);
		return destDataSet;
	}


}
