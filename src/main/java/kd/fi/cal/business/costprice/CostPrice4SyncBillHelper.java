/*
 * Prices the entries of business bills being synchronised, using enabled cost price schemes of
 * type "C" for the bill type, which the constructor loads. getCostPrice then takes each scheme in
 * turn. It queries the cost record entries that still lack a price and tries the scheme's entry
 * rows in order until every entry is priced or the rows run out. Results are kept by cost record
 * entry id in a map shared across schemes, so an entry priced by one scheme is left out of later
 * ones. The source lookup and price matching are done by methods inherited from
 * AbstractCostPriceHelper.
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.SynBizBillHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;

/**
 * 供业务单据同步取价使用
 *
 */
public class CostPrice4SyncBillHelper extends AbstractCostPriceHelper {

	private static Log log = LogFactory.getLog(CostPrice4SyncBillHelper.class);
	// 取价方案
	private Set<DynamicObject> priceSchemeSet = new HashSet<>(16);
	// 取价结果
	private Map<Long, CostPriceResultInfo> costPriceResultInfoMap = new HashMap<>(16);
	// 业务单类型
	private String bizBillType = "";
	// 当前处理的单据分录的id字段别名
	private String bizBillEntryIdKey = "";

	/**
	 * Bills whose entries are priced; they limit both the bill entry query and the cost record
	 * query.
	 */
	private Set<Long> bizBillIds = null;

	/**
	 * Accounting organisations that limit the cost records; if this is null or empty, getCostPrice
	 * returns null.
	 */
	private Set<Long> calOrgIds = null;

	/**
	 * Passed unchanged to getSrcDataSet for each scheme row.
	 */
	private Date maxBoodate = null;

	public CostPrice4SyncBillHelper(String bizBillType, String bizbillentrykey, Set<Long> bizBillIds, Set<Long> calOrgIds,
			Date maxBoodate) {
		log.info("CostPrice4SyncBillHelper-取价取价初始化父类结束" + System.currentTimeMillis());

		// Builds the id alias of the entry, for example "billentry" becomes "billentry.id".
		this.bizBillEntryIdKey = bizbillentrykey + ".id";
		this.bizBillType = bizBillType;
		this.bizBillIds = bizBillIds;
		this.calOrgIds = calOrgIds;
		this.maxBoodate = maxBoodate;

		// 初始化符合单据类型的“成本价格模型”取价方案
		// 过滤条件
		QFilter schemeFilter = new QFilter("entityobject", "=", bizBillType);
		schemeFilter.and("priceobject", "=", "C");
		schemeFilter.and("enable", "=", "1");

		// If no scheme matches, the constructor returns early with an empty set, so getCostPrice
		// returns an empty list.
		DynamicObject[] costPriceSchemes = BusinessDataServiceHelper.load("cal_pricescheme",
				"id,name,number,entityobject,billfilter_tag,pricedimension,entry.costprice,entry.pricedisplay,entry.srcprice,entry.destprice",
				schemeFilter.toArray());
		if (null == costPriceSchemes || costPriceSchemes.length < 1) {
			return;
		}

		for (DynamicObject dynamicObject : costPriceSchemes) {
			priceSchemeSet.add(dynamicObject);
		}
		log.info("CostPrice4SyncBillHelper-取价取价初始化子类结束" + System.currentTimeMillis());

	}

	/**
	 * 取价入口
	 * 
	 * @return 取价结果
	 */
	public List<CostPriceResultInfo> getCostPrice() {

		// Returns null rather than an empty list, so callers must check for null.
		if (null == calOrgIds || calOrgIds.isEmpty() || null == bizBillIds || bizBillIds.isEmpty()) {
			return null;
		}
		log.info("CostPrice4SyncBillHelper-取价开始：待取价的核算组织:" + calOrgIds + "\\n待取价的业务单据ids:" + bizBillIds + "\\n"
				+ System.currentTimeMillis());

		for (DynamicObject priceScheme : priceSchemeSet) {
			String schemeNum = priceScheme.getString("number");
			Long priceSchemeId = priceScheme.getLong("id");
			log.info("CostPrice4SyncBillHelper-通过取价配置:【" + schemeNum + "】进行取价开始!" + System.currentTimeMillis());

			String billFilter = priceScheme.getString("billfilter_tag");

			String priceDimension = priceScheme.getString("pricedimension");

			DataSet destCostRecordDS = null;
			DataSet destDSCopy = null;
			DataSet destDsCopy2 = null;
			DataSet srcDataSet = null;

			// A new algo context is opened for each scheme, and the finally block closes the data
			// sets created in it.
			try (AlgoContext ignored = Algo.newContext();) {

				// 获取需要取价的成本记录数据集
				destCostRecordDS = getDestCostRecordDS(billFilter);

				if (null == destCostRecordDS) {
					// The finally block still runs on continue; there are no matching bill entries
					// for this scheme's bill filter.
					continue;
				}

				// 遍历当前取价方案中的所有取价分录
				DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");

				// 保存当前取价方案中的取价结果(entryId,costPriceResultInfoObj)
				Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap = new HashMap<>(16);
				for (DynamicObject schemeRow : entryentitys) {

					// This is a live view of the current scheme's results, so entries priced by an
					// earlier row are filtered out before the next row is tried; the first row
					// that yields a price wins.
					Set<Long> currentHasPriceEntryIds = currentSchemePriceInfoMap.keySet();
					// 去除目标单中已取到价格的数据
					if (!currentHasPriceEntryIds.isEmpty()) {
						destCostRecordDS = destCostRecordDS
								.where(new QFilter("entryid", "not in", currentHasPriceEntryIds).toString());
					}

					Set<Long> materialIds = new HashSet<>(16);
					Set<Long> costAccountIds = new HashSet<>(16);
					Set<String> divideBasisStrSet = new HashSet<>(16);
					Set<String> dimensionStrSet = new HashSet<>(16);
					Set<Long> destEntryIds = new HashSet<>(16);

					Set<Long> costRecordIds = new HashSet<>(16);

					// Iterates over a copy so that destCostRecordDS can still be used afterwards
					// for the where filter and for the dimension copy.
					destDSCopy = destCostRecordDS.copy();
					for (Row row : destDSCopy) {
						costRecordIds.add(row.getLong("id"));
						materialIds.add(row.getLong("material"));
						costAccountIds.add(row.getLong("costaccount"));
						divideBasisStrSet.add(row.getString("dividebasis"));
						dimensionStrSet.add(row.getString("caldimension"));
						destEntryIds.add(row.getLong("entryid"));
					}

					// 已无待取价的分录，结束当前方案的取价
					if (destEntryIds.isEmpty()) {
						// Stops trying rows once no unpriced entries remain, which saves the
						// source queries for the rows that are left.
						break;
					}

					// 解析取价分录，准备源数据集所需的变量
					prepareSrcDataSet(schemeRow);

					// When the parent has a price plugin configured, the plugin fills the results
					// from the entry ids and cost record ids, and no source data set is built.
					if (StringUtils.isNotEmpty(costPricePlugin)) {
						handleCostPricePlugin(destEntryIds, costRecordIds.toArray(new Long[0]),
								currentSchemePriceInfoMap);

					} else {

						// 获取可取价的源单价格数据集
						srcDataSet = getSrcDataSet(schemeRow, costAccountIds, materialIds, bizBillIds, destEntryIds,
								maxBoodate, priceSchemeId);
						// This row found no source prices, so the next row of the scheme is tried.
						if (srcDataSet == null) {
							continue;
						}
						String costPriceType = getCostPriceType(schemeRow);
						// For price type "C", source rows are used directly, with srcentryid
						// renamed to entryid. Other types are matched against a fresh copy of the
						// target records through the scheme's price dimension.
						if ("C".equals(costPriceType)) {
							// 取价类型为成本价格时，直接获取source源数据集作为取价数据集
							srcDataSet = srcDataSet.select("srcentryid as entryid,costsubelement,billno,baseunit,"
									+ currentSrcVarsStr);

							handleCostPriceResults(srcDataSet, costPriceType, currentSchemePriceInfoMap, schemeNum);
						} else {
							// 复制一份目标单源数据集,用于进行计价维度取价
							destDsCopy2 = destCostRecordDS.copy();
							handlePriceDimension(priceDimension, destDsCopy2, srcDataSet, divideBasisStrSet,
									dimensionStrSet, costPriceType, currentSchemePriceInfoMap, schemeNum);
						}
					}
				}
				// Results are merged only after all rows have run, so a later scheme's
				// getDestCostRecordDS excludes these entries.
				costPriceResultInfoMap.putAll(currentSchemePriceInfoMap);
			} finally {
				if (null != destCostRecordDS) {
					destCostRecordDS.close();
				}
				if (null != destDSCopy) {
					destDSCopy.close();
				}
				if (null != destDsCopy2) {
					destDsCopy2.close();
				}
				if (null != srcDataSet) {
					srcDataSet.close();
				}
			}
			log.info("CostPrice4SyncBillHelper-通过取价配置:" + priceScheme.getString("number") + "进行取价结束!"
					+ System.currentTimeMillis());
		}

		log.info("CostPrice4SyncBillHelper-同步单据取价结束，取价结果为:" + costPriceResultInfoMap.toString() + System.currentTimeMillis());
		// Returns one result for each priced cost record entry across all schemes.
		return new ArrayList<>(costPriceResultInfoMap.values());
	}

	@Override
	public void updateCostRecordCost(Set<Long> bizBillIds, Map<Long, BigDecimal> entryBaseQtyMap,
			Map<Long, Integer> entryAmtPrecision, List<CostPriceResultInfo> resultInfos) {
		// Delegates unchanged to the parent implementation.
		super.updateCostRecordCost(bizBillIds, entryBaseQtyMap, entryAmtPrecision, resultInfos);
	}

	/**
	 * 获取需要取价的成本记录数据集
	 * 
	 * @param billFilter billFilter
	 * @return 需要取价的成本记录数据集，无匹配分录时返回null
	 */
	private DataSet getDestCostRecordDS(String billFilter) {
		// 当前需要获取成本金额的业务单据ids

		QFilter bizBillFilter = new QFilter("id", "in", bizBillIds);
		// billfilter_tag holds a FilterCondition as JSON. It is built against the bill type's
		// metadata and ANDed onto the bill id filter.
		if (StringUtils.isNotEmpty(billFilter)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(billFilter, FilterCondition.class);
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizBillType);
			FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
			filterBuilder.buildFilter();
			bizBillFilter.and(filterBuilder.getQFilter());
		}

		// 获取满足billFilter条件的分录id
		Set<Long> matchBizBillEntryIds = new HashSet<>(16);
		// Selects the id field of every entry collection of the bill type, so matching entries are
		// gathered from each collection.
		Set<String> entryKeyS = SynBizBillHelper.getAllEntryKeys(bizBillType, true);
		Set<String> entryIdKeys = new HashSet<>(16);
		StringBuilder selSb = new StringBuilder(16);
		for (String entryKey : entryKeyS) {
			String entryIdKey = entryKey + ".id";
			entryIdKeys.add(entryIdKey);
			selSb.append(entryIdKey).append(",");
		}
		// Drops the trailing comma, for example "a.id,b.id," becomes "a.id,b.id".
		if (selSb.length() > 0) {
			selSb.deleteCharAt(selSb.length() - 1);
		}
		try (DataSet bizBillDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), bizBillType,
				selSb.toString(), bizBillFilter.toArray(), null)) {
			// Every entry id field of each row is added, so a row joining several entry
			// collections contributes one id from each.
			for (Row row : bizBillDS) {
				for (String entryIdKey : entryIdKeys) {
					matchBizBillEntryIds.add(row.getLong(entryIdKey));
				}
			}
		}
		// 如果过滤条件后没有一条匹配，则退出
		if (matchBizBillEntryIds.isEmpty()) {
			// getCostPrice treats null as "skip this scheme".
			return null;
		}

		// 参与取价的目标分录的过滤条件
		QFilter destDsFilter = new QFilter("entry.bizbillentryid", "in", matchBizBillEntryIds);
		destDsFilter.and("bizbillid", "in", bizBillIds);
		// 排除已取到价格的数据
		Set<Long> hasPriceCostRecordEntryIds = costPriceResultInfoMap.keySet();
		// Leaves out entries already priced by earlier schemes.
		if (!hasPriceCostRecordEntryIds.isEmpty()) {
			destDsFilter.and("entry.id", "not in", hasPriceCostRecordEntryIds);
		}
		// 核算组织的过滤条件
		destDsFilter.and("calorg.id", "in", calOrgIds);
		// 排除移动平均和FIN_FOUT计价方式的分录
		destDsFilter.and("entry.accounttype", "not in",
				new String[] { AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(), AccountTypeEnum.FIN_FOUT.getValue() });
		// 只取calbilltype为OUT或ispresent为0的分录
		destDsFilter.and(new QFilter("calbilltype", "=", "OUT").or("entry.ispresent", "=", "0"));

		// The selected fields come from the parent's selectFields("dest"), which must supply the
		// id, entryid, material, costaccount, dividebasis and caldimension columns that
		// getCostPrice reads.
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", selectFields("dest"),
				destDsFilter.toArray(), null);

	}

}
