/*
 * Works out, for one cost account and period, how much cost each group relation passes from its
 * source cost-record entries to its target entries. The result is a map keyed
 * "costAccountId|target calentryid|cost field". calculateCost finds the group records in one of
 * two ways, chosen by AcctGroupModelHelper.isBizGroupModel. It then calls cacheGroupRows, which
 * queries the cost-record subentries once for all records and turns them into GroupRow objects
 * through buildRows and setGroupInfo. For each record, getCurGroupRows picks that record's rows,
 * and the loop totals source cost and quantity and subtracts costs already fixed on targets.
 * exchangeAmt converts the totals to the account currency, and mutiplyByUnitCost or divideByWeight
 * writes the shares into the result map.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CostPriceSourceTypeHelper;

/**
 * 计算成组关系中目标单分摊的成本
 */
public class GroupRelationCostCalculator {
	/**
	 * Suffixes appended to cache keys so one calentryid can be cached both as a source row and as
	 * a target row without the two overwriting each other.
	 */
	private static String srcSuffix = "src";
	private static final String destSuffix = "dest";

	/**
	 * 计算成组关系中目标单分摊的成本，结果key为 账簿id|目标单核算分录id|成本字段
	 * 
	 * @param costAccountId
	 *            成本计算账簿id
	 * @param periodId
	 *            归属期间id
	 * @param calentryids
	 *            本次计算的核算分录id
	 */
	public static Map<String, BigDecimal> calculateCost(Object costAccountId, long periodId, Set<Long> calentryids) {
		// Stays empty, and is returned as is, when no group record or usable row is found.
		Map<String, BigDecimal> resultMap = new HashMap<>();

		// Calculation policies loaded by id, kept for the rest of this call so group records that
		// share a source policy load it only once.
		Map<Long, DynamicObject> policyIdDycMap = new HashMap<>(16);
		// 查到所有这组分录的成组关系记录并缓存，避免一条一条查
		DynamicObject[] groupRecords;
		if (AcctGroupModelHelper.isBizGroupModel()) {
			// Later code casts the id to Long when comparing it with the first entry's account, so
			// a String id is converted here.
			if (costAccountId instanceof String) {
				costAccountId = Long.valueOf(costAccountId.toString());
			}

			// 1.获取期间的起始结束日期，并构造筛选条件
			// 只有新模型需要获取分录对应的单据，找到这些单据按业务配置成组
			String entityName = "bd_period";
			// The period is loaded only for its begin and end dates, which bound the bookdate
			// filter below.
			MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
			DynamicObject periodDyc = BusinessDataServiceHelper.loadSingle(periodId, type);
			Date beginDate = periodDyc.getDate("begindate");
			Date endDate = periodDyc.getDate("enddate");

			// Selects cost records of this account that are booked inside the period, belong to
			// it, and contain at least one of the entries in this run.
			QFilter costRecordFilter = new QFilter("costaccount", "=", costAccountId);
			costRecordFilter.and("bookdate", ">=", beginDate);
			costRecordFilter.and("bookdate", "<=", endDate);
			costRecordFilter.and("period", "=", periodId);
			costRecordFilter.and("entry.calentryid", "in", calentryids);

			// Form id mapped to the business bill ids of that form; this is the input
			// BizGroupRecordBuilder uses to find the group records of those bills.
			Map<String, Set<Long>> formId2BizbillidMap = new HashMap<>(4);
			boolean isIngroup = false;
			Long booktype = 0L;

			// 按单据类型汇总业务单据id
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(GroupRelationCostCalculator.class.getName(),
					"cal_costrecord",
					"costaccount.booktype,costaccount.booktype.isingroup,bizentityobject,bizbillid",
					costRecordFilter.toArray(), null)) {
				// Both book-type values are overwritten on every row, so the last row read decides
				// them. The filter fixes a single cost account, so all rows carry the same book
				// type. With no rows, isIngroup stays false and booktype stays 0.
				for (Row row : dataSet) {
					String formid = row.getString("bizentityobject");
					Long bizbillid = row.getLong("bizbillid");
					Set<Long> bizbillids = formId2BizbillidMap.computeIfAbsent(formid,
							k -> new HashSet<>(16));
					bizbillids.add(bizbillid);
					isIngroup = row.getBoolean("costaccount.booktype.isingroup");
					booktype = row.getLong("costaccount.booktype");
				}
			}

			// Can return null or an empty array; both cases are handled after the filtering step
			// below.
			groupRecords = new BizGroupRecordBuilder().getAllGroupRecordByBizBillIds(formId2BizbillidMap);

			// Ids of enabled write-off group settings; records built from these settings are
			// excluded from the cost split.
			Set<Long> wfGroupSettingIds = new HashSet<>(4);
			try (DataSet ds = QueryServiceHelper.queryDataSet(GroupRelationCostCalculator.class.getName(),
					"cal_writeoffgroupsetting",
					"id", new QFilter[] { new QFilter("enable", "=", "1") }, null)) {
				for (Row row : ds) {
					wfGroupSettingIds.add(row.getLong("id"));
				}
			}
			// 过滤掉因为互结自建的成组记录
			if (groupRecords != null && groupRecords.length > 0) {
				Set<DynamicObject> filterGroupRecords = new HashSet<>(16);
				for (DynamicObject groupRecord : groupRecords) {
					// A record is kept only if its setting is not one of the write-off settings
					// and it passes the account match below.
					Long settingid = groupRecord.getLong("groupsetting_id");

					// 不是互结生成的，则添加
					if (!wfGroupSettingIds.contains(settingid)) {
						// 跨账簿时按账簿类型匹配，否则按首行分录的账簿匹配
						if (isIngroup) {
							if (booktype.compareTo(groupRecord.getLong("costaccounttype_id")) == 0) {
								filterGroupRecords.add(groupRecord);
							}
						}else {
							// Without cross-account grouping, only records with more than one
							// entry line are kept, and only when the first line belongs to this
							// cost account. Records with zero or one line are dropped here.
							DynamicObjectCollection entry = groupRecord
									.getDynamicObjectCollection("entryentity");
							if (entry != null && entry.size() > 1) {
								if (((Long) costAccountId).compareTo(entry.get(0).getLong("costaccount_id")) == 0){
									filterGroupRecords.add(groupRecord);
								}
							}
						}
					}
				}
				// The set fixes the order in which records are processed below, and a later
				// record's result replaces an earlier one under the same key.
				groupRecords = filterGroupRecords.toArray(new DynamicObject[0]);
			}
		} else {
			// In the other model, records are loaded directly by entry id, limited to the bill
			// group setting type, with only the fields the split needs.
			QFilter groupRecordFilter = new QFilter("entryentity." + AcctGroupModelHelper.getCalEntryIdKey(), "in",
					calentryids);
			groupRecordFilter.and("groupsettingtype", "=", "cal_billgroupsetting");
			groupRecords = BusinessDataServiceHelper.load(AcctGroupModelHelper.getGroupRecKey(),
					"id,iscompleted,groupsettingtype,groupsetting,costfields,costcolumn,entryentity." + AcctGroupModelHelper.getCalEntryIdKey() + ",entryentity.type,entryentity.baseqty,entryentity.weight,entryentity.bizbillid",
					groupRecordFilter.toArray());
		}

		if (groupRecords == null || groupRecords.length == 0) {
			return resultMap;
		}
		// The policy currency gives the target currency and precision; booktype feeds
		// getSameTypeCostAccount.
		DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId,
				"cal_bd_costaccount",
				"calpolicy.currency,calpolicy.exratetable,calpolicy.convertmode,booktype");

		// The accounts whose rows may take part: every enabled account of the same type in
		// cross-account grouping, otherwise only this one.
		Set<Object> sameTypeCostAccount = getSameTypeCostAccount(costAccount);

		// All rows for all records are read in one query and cached by account, calentryid and
		// source/target suffix before the per-record loop.
		Map<String, GroupRow> acctIdCalEntryIdRowMap = cacheGroupRows(groupRecords, costAccount);

		// 目标成组关系记录进行循环
		for (DynamicObject groupRecord : groupRecords) {
			// costfields holds comma-separated cost element ids, used when the policy calculates
			// by cost element.
			String[] groupElementIds = groupRecord.getString("costfields").split(",");
			String groupColumnStr = groupRecord.getString("costcolumn");
			// One leading comma is stripped so that the split does not produce an empty first
			// column; ",materialcost,fee" becomes ["materialcost", "fee"].
			if (groupColumnStr.startsWith(",")) {
				groupColumnStr = groupColumnStr.substring(1);
			}
			String[] groupColumns = groupColumnStr.split(",");

			List<String> elementList = Arrays.asList(groupElementIds);
			List<String> columnList = Arrays.asList(groupColumns);

			// 源单分录-数量，目标单分录-权重
			Map<Long, BigDecimal> srcCalBillEntryIdMap = new HashMap<>();
			Map<Long, BigDecimal> destCalBillEntryIdMap = new HashMap<>();
			// Entry type "0" marks a source entry, which contributes its base quantity. Every
			// other type is a target, which contributes its weight. A repeated calentryid keeps
			// its last value.
			for (DynamicObject recordEntry : groupRecord.getDynamicObjectCollection("entryentity")) {
				if ("0".equals(recordEntry.getString("type"))) {
					srcCalBillEntryIdMap.put(recordEntry.getLong(AcctGroupModelHelper.getCalEntryIdKey()),
							recordEntry.getBigDecimal("baseqty"));
				} else {
					destCalBillEntryIdMap.put(recordEntry.getLong(AcctGroupModelHelper.getCalEntryIdKey()),
							recordEntry.getBigDecimal("weight"));
				}
			}

			// 源单总成本
			Map<String, BigDecimal> srcBillTotalCost = new HashMap<>();
			BigDecimal srcTotalQty = BigDecimal.ZERO;
			BigDecimal destTotalWeight = BigDecimal.ZERO;
			// 目标单数量、权重map
			Map<Long, BigDecimal> destBillQtyMap = new HashMap<>();
			Map<Long, BigDecimal> destBillWeightMap = new HashMap<>();
			Long srcCurrencyId = null;
			Long srcCalPolicyId = null;
			Date srcDate = null;
			// 获取当前成组关系涉及的成本记录行
			List<GroupRow> rowList = getCurGroupRows(acctIdCalEntryIdRowMap, srcCalBillEntryIdMap, destCalBillEntryIdMap, sameTypeCostAccount);
			// 没有可用的行则不做处理
			if (!rowList.isEmpty()) {
				// The cost-element choice is taken from the first target row, so source and target
				// costs are read the same way.
				boolean calbycostelement = isCalByCostElement(rowList);
				boolean isCompleted = groupRecord.getBoolean("iscompleted");
				boolean isDestSameSignum = true;
				boolean isSrcDestSameSignum = true;
				int srcOrDestQtySignum = 0;
				int destQtySignumOld = 0;
				// 是否含有其他未生成结果的目标单的分录
				boolean hasOtherDesNotCal = false;
				boolean hasOtherDesEntryNotCal = false;
				boolean hasOtherNotHandCost = false;
				// Business bills that have at least one entry in this run; targets on other bills
				// that are not yet calculated block the weight split.
				Set<Long> currentBizBillIds = getCurrentBizBillIds(calentryids, rowList);
				Set<Long> destBillDocumentEntryIds = new HashSet<>(16);
				Set<Long> destBillAllEntryIds = new HashSet<>(16);
				// 目标单指定的总成本
				BigDecimal destTotalCost = BigDecimal.ZERO;
				// 源单总成本
				BigDecimal srcTotalCost = BigDecimal.ZERO;
				for (GroupRow groupRow : rowList) {
					if (groupRow.isDestBill()) {
						String bizentityobject = groupRow.getBizentityobject();
						String costpricesource = groupRow.getCostpricesource();
						String accounttype = groupRow.getAccounttype();
						destBillAllEntryIds.add(groupRow.getCalentryid());

						// Targets whose cost price source marks a specified disassembly/adjust
						// cost, and whose account type is not one of the three excluded by
						// checkUnCalTimeAccounttype, keep their own cost. That cost is summed into
						// destTotalCost for the check against the source total.
						if ((CostPriceSourceTypeHelper.checkDisassemAdjustCostprice(bizentityobject, costpricesource)) && !checkUnCalTimeAccounttype(accounttype)) {
							// 拆卸和调整目标单指定成本 ，取目标单的总成本
							destBillDocumentEntryIds.add(groupRow.getCalentryid());
							if (calbycostelement) {
								for (String elementId : elementList) {
									BigDecimal cost = groupRow.getElementCost(Long.valueOf(elementId));
									if (cost != null) {
										destTotalCost = destTotalCost.add(cost);
									}
								}
							} else {
								for (String column : columnList) {
									BigDecimal cost = groupRow.getColumnCost(column);
									if (cost != null) {
										destTotalCost = destTotalCost.add(cost);
									}
								}
							}
						}

						// Set when some target on a bill outside this run has not been calculated;
						// the weight split is then skipped.
						if (!groupRow.isCalculated() && !currentBizBillIds.contains(groupRow.getBizBillId())) {
							hasOtherDesNotCal = true;
						}

						// 按分录判断是否有未计算的目标单分录
						if (!groupRow.isCalculated() && !calentryids.contains(groupRow.getCalentryid())) {
							hasOtherDesEntryNotCal = true;
						}
						// Set for a target outside this run whose cost price source fails
						// checkCostpricesource. It is also set, by the next test, for any target
						// whose form is neither a disassembly nor an adjust bill.
						if (!calentryids.contains(groupRow.getCalentryid()) && !CostPriceSourceTypeHelper.checkCostpricesource(costpricesource)) {
							hasOtherNotHandCost = true;
						}

						if (!checkDisassAdjustBill(bizentityobject)) {
							hasOtherNotHandCost = true;
						}

						// 目标单分录的数量符号是否一致
						int destQtySignumNew = groupRow.getBaseqty().signum();
						if (destQtySignumOld == 0) {
							// 暂存初始值
							destQtySignumOld = destQtySignumNew;
						} else if (destQtySignumNew != destQtySignumOld) {
							isDestSameSignum = false;
						}

						// Tracks one sign across sources and targets together; a mismatch means
						// the group mixes directions.
						if (srcOrDestQtySignum == 0) {
							srcOrDestQtySignum = groupRow.getBaseqty().signum();
						} else if (srcOrDestQtySignum != groupRow.getBaseqty().signum()) {
							isSrcDestSameSignum = false;
						}

					} else {
						// 按成本要素累计
						if (calbycostelement) {
							for (String elementId : elementList) {
								BigDecimal cost = groupRow.getElementCost(Long.valueOf(elementId));
								if (cost != null) {
									srcTotalCost = srcTotalCost.add(cost);
								}
							}
						} else {
							// 按成本项字段累计
							for (String column : columnList) {
								BigDecimal cost = groupRow.getColumnCost(column);
								if (cost != null) {
									srcTotalCost = srcTotalCost.add(cost);
								}
							}
						}
						// Source rows come first in rowList, so the first sign recorded here
						// usually belongs to a source.
						if (srcOrDestQtySignum == 0) {
							srcOrDestQtySignum = groupRow.getBaseqty().signum();
						} else if (srcOrDestQtySignum != groupRow.getBaseqty().signum()) {
							isSrcDestSameSignum = false;
						}
					}
				}

				// 防止把所有目标单都指定单据成本
				if (destBillAllEntryIds.size() == destBillDocumentEntryIds.size()) {
					throw new KDBizException(
							ResManager.loadKDString("\u6240\u6709\u7684\u76ee\u6807\u5355\u4e0d\u5141\u8bb8\u90fd\u6307\u5b9a\u6210\u672c\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u76ee\u6807\u5355\u7684\u6210\u672c\u3002",
									"GroupRelationCostCalculator_10",
									"fi-cal-business", new Object[0]));
				}

				// Sign of each target's quantity, used by the split methods to negate a share when
				// it runs opposite to the sources.
				Map<Long, Integer> destQtySignumMap = new HashMap<>(16);
				int srcQtySignum = 0;
				for (GroupRow row : rowList) {
					long calentryid = row.getCalentryid();
					long thisPeroidId = row.getPeriod();
					// 处理目标单
					if (row.isDestBill()) {
						destQtySignumMap.put(calentryid, row.getBaseqty().signum());
						// A target's existing cost is deducted when the record is completed and
						// the target is from another period or outside this run, with no target
						// entry left uncalculated. Specified-cost targets are also deducted.
						// Example: source cost 100 with a specified target cost of 30 leaves 70 to
						// split.
						boolean peroidCompleted = isCompleted && (thisPeroidId != periodId || !calentryids.contains(row.getCalentryid())) && !hasOtherDesEntryNotCal;
						if (peroidCompleted || destBillDocumentEntryIds.contains(row.getCalentryid())) {
							if (calbycostelement) {
								for (String elementId : elementList) {
									// When all targets share a sign but sources and targets
									// differ, the target cost is taken as an absolute value so
									// that deducting it reduces the source total.
									BigDecimal cost = (isDestSameSignum && !isSrcDestSameSignum)
											? row.getElementCost(Long.valueOf(elementId)).abs()
											: row.getElementCost(Long.valueOf(elementId));
									BigDecimal elementTotalCost = srcBillTotalCost.get(elementId);
									// Source rows are added to rowList before targets, so a
									// missing total here means no source row had a cost for this
									// key; it starts at the negative target cost.
									if (elementTotalCost == null) {
										elementTotalCost = cost.negate();
									} else {
										// 非结算导致的红单，扣减目标单成本
										if (!row.getChargeOffed()) {
											elementTotalCost = elementTotalCost.subtract(cost);
										}
									}
									srcBillTotalCost.put(elementId, elementTotalCost);
								}
							} else {
								for (String column : columnList) {
									BigDecimal cost = (isDestSameSignum && !isSrcDestSameSignum)
											? row.getColumnCost(column).abs()
											: row.getColumnCost(column);
									BigDecimal elementTotalCost = srcBillTotalCost.get(column);
									if (elementTotalCost == null) {
										elementTotalCost = cost.negate();
									} else {
										// 非结算导致的红单，扣减目标单成本
										if (!row.getChargeOffed()) {
											elementTotalCost = elementTotalCost.subtract(cost);
										}
									}
									srcBillTotalCost.put(column, elementTotalCost);
								}
							}
							// 扣减已完成或指定成本的目标单数量
							srcTotalQty = isDestSameSignum ? srcTotalQty.subtract(row.getBaseqty().abs()) : srcTotalQty.subtract(row.getBaseqty());
						}
						// 待分摊的目标单，记录数量和权重
						else {
							// Only targets that still need a share are put into the weight and
							// quantity maps; the quantity is kept as an absolute value.
							destTotalWeight = destTotalWeight.add(row.getWeight());
							destBillQtyMap.put(calentryid, row.getBaseqty().abs());
							destBillWeightMap.put(calentryid, row.getWeight());
						}
					} else {
						// 处理源单，累计源单总数量和总成本
						if (srcQtySignum == 0) {
							srcQtySignum = row.getBaseqty().signum();
						}
						// Currency, policy and audit date are overwritten by each source row, so
						// the last source row decides the exchange conversion.
						srcCurrencyId = row.getCurrency();
						srcCalPolicyId = row.getCalpolicy();
						srcDate = row.getAuditdate();
						// Source quantities are added as absolute values. Example: sources of 10
						// and 5 with a completed target of 3 give 12.
						srcTotalQty = srcTotalQty.add(row.getBaseqty().abs());
						if (calbycostelement) {
							for (String elementId : elementList) {
								BigDecimal cost = row.getElementCost(Long.valueOf(elementId));
								BigDecimal elementTotalCost = srcBillTotalCost.get(elementId);
								if (elementTotalCost == null) {
									elementTotalCost = cost;
								} else {
									elementTotalCost = elementTotalCost.add(cost);
								}
								srcBillTotalCost.put(elementId, elementTotalCost);
							}
						} else {
							for (String column : columnList) {
								BigDecimal cost = row.getColumnCost(column);
								BigDecimal elementTotalCost = srcBillTotalCost.get(column);
								if (elementTotalCost == null) {
									elementTotalCost = cost;
								} else {
									elementTotalCost = elementTotalCost.add(cost);
								}
								srcBillTotalCost.put(column, elementTotalCost);
							}
						}
					}
				}
				// With no source row, the method returns at once, and any later group records in
				// the loop are not processed.
				if (srcCurrencyId == null) {
					return resultMap;
				}
				// 汇率转换，以原单汇率为基础
				DynamicObject destCurrency = costAccount.getDynamicObject("calpolicy").getDynamicObject("currency");

				// The source policy provides the exchange rate table; the cache avoids reloading
				// it for each record.
				DynamicObject srcCalPolicy = policyIdDycMap.get(srcCalPolicyId);
				if (srcCalPolicy == null) {
					srcCalPolicy = BusinessDataServiceHelper.loadSingle(srcCalPolicyId,
							"cal_bd_calpolicy");
					policyIdDycMap.put(srcCalPolicyId, srcCalPolicy);
				}
				DynamicObject extable = srcCalPolicy.getDynamicObject("exratetable");
				String convertmode = srcCalPolicy.getString("convertmode");
				// Policy letters A and B are mapped to modes "1" and "2" before the call;
				// exchangeAmt then sets its own mode from the rate configuration.
				if ("A".equals(convertmode)) {
					convertmode = "1";
				} else if ("B".equals(convertmode)) {
					convertmode = "2";
				}

				// Totals are converted only when the last source row's local currency differs from
				// the account currency.
				if (!srcCurrencyId.equals(destCurrency.getPkValue())) {
					exchangeAmt(srcBillTotalCost, srcCurrencyId, destCurrency, extable, convertmode, srcDate);
				}
				// 源单总成本不为0时，校验目标单指定总成本不超过源单总成本
				if (!destBillDocumentEntryIds.isEmpty() && srcTotalCost != null && srcTotalCost.compareTo(BigDecimal.ZERO) != 0 && destTotalCost.abs().compareTo(srcTotalCost.abs()) > 0) {
					throw new KDBizException(
							ResManager.loadKDString("\u76ee\u6807\u5355\u6307\u5b9a\u603b\u6210\u672c\u5927\u4e8e\u6e90\u5355\u7684\u603b\u6210\u672c\uff0c\u8bf7\u91cd\u65b0\u6307\u5b9a\u76ee\u6807\u5355\u7684\u6210\u672c\u3002",
									"GroupRelationCostCalculator_11",
									"fi-cal-business", new Object[0]));
				}

				// 成组已完成或源单总数量为0，且没有其他未计算的目标单时按权重分摊
				if ((isCompleted || srcTotalQty.compareTo(BigDecimal.ZERO) == 0) && !hasOtherDesNotCal) {
					divideByWeight(resultMap, srcBillTotalCost, destBillWeightMap, destTotalWeight, destCurrency.getInt("amtprecision"), costAccountId, destQtySignumMap, srcQtySignum, hasOtherDesEntryNotCal, hasOtherNotHandCost);
				} else if (srcTotalQty.compareTo(BigDecimal.ZERO) != 0) { // 按数量分摊
					mutiplyByUnitCost(resultMap, srcBillTotalCost, destBillQtyMap, srcTotalQty, destCurrency.getInt("amtprecision"), costAccountId, destQtySignumMap, srcQtySignum);
				}
			}
		}

		return resultMap;
	}

	/**
	 * 获取当前成组关系涉及的同类型账簿内的行；没有目标单行，或源单未审核且与目标单不属于同一单据时返回空
	 */
	private static List<GroupRow> getCurGroupRows(Map<String, GroupRow> acctIdCalEntryIdRowMap, Map<Long, BigDecimal> srcCalBillEntryIdMap, Map<Long, BigDecimal> destCalBillEntryIdMap, Set<Object> sameTypeCostAccountId) {
		// Every entry id is tried under every allowed account, so one calentryid may add several
		// rows, one per account.
		List<GroupRow> curGroupRows = new ArrayList<>(16);
		boolean existDestRows = false;
		boolean srcRowIsAudit = true;
		long srcBizBillId = 0;
		long destBizBillId = 0;
		for (Long calEntryId : srcCalBillEntryIdMap.keySet()) {
			for (Object costAccountIdObj : sameTypeCostAccountId) {
				Long costAccountId = (Long)costAccountIdObj;
				String key = getAcctIdCalEntryIdSuffixKey(costAccountId, calEntryId, srcSuffix);
				GroupRow groupRow = acctIdCalEntryIdRowMap.get(key);
				if (groupRow != null) {
					curGroupRows.add(groupRow);
					// "C" is treated as the audited status. The bill of the last unaudited source
					// is kept for comparison with the target's bill.
					if (!"C".equals(groupRow.getBillStatus())) {
						srcRowIsAudit = false;
						srcBizBillId = groupRow.getBizBillId();
					}
				}
			}
		}
		for (Long calEntryId : destCalBillEntryIdMap.keySet()) {
			for (Object costAccountIdObj : sameTypeCostAccountId) {
				Long costAccountId = (Long) costAccountIdObj;
				String key = getAcctIdCalEntryIdSuffixKey(costAccountId, calEntryId, destSuffix);
				GroupRow groupRow = acctIdCalEntryIdRowMap.get(key);
				if (groupRow != null) {
					curGroupRows.add(groupRow);
					existDestRows = true;
					// The bill of the last target found is kept; only this one is compared with
					// the unaudited source's bill.
					destBizBillId = groupRow.getBizBillId();
				}
			}
		}
		// Since && binds tighter than ||, rows are dropped when there is no target, or when a
		// source is unaudited and its bill differs from the target's.
		if (!existDestRows || !srcRowIsAudit &&  (srcBizBillId != destBizBillId)) {
			curGroupRows.clear();
		}
		return curGroupRows;
	}

	/**
	 * 使用账簿id+核算分录id+源单/目标单后缀作为map缓存的key
	 */
	private static String getAcctIdCalEntryIdSuffixKey(Long costAccountId, Long calEntryId, String suffix) {
		// The parts are joined with no separator; account 12, entry 345 and "src" give "12345src".
		return String.valueOf(costAccountId) + calEntryId + suffix;
	}

	/**
	 * 缓存原单、目标单的核算要素或核算项成本
	 */
	private static Map<String, GroupRow> cacheGroupRows(DynamicObject[] groupRecords, DynamicObject costAccountDyc) {
		Map<String, GroupRow> acctIdCalEntryIdRowMap = new HashMap<>(16);
		// The same account set is computed again here, from the already loaded account, to filter
		// the query.
		Set<Object> sameTypeCostAccount = getSameTypeCostAccount(costAccountDyc);

		// 采购退货是否存在成组中
		Set<Long> isReturnBillGroupBillSetting = new CostAccountGroupRecordHelper().getIsReturnBillGroupBillSetting();
		// 核算分录+后缀对应的成组方案id
		Map<String, Long> calEntryIdSuffixGroupSettingIdMap = new HashMap<>(16);

		// 成组记录上的核算分录和业务单据
		Set<Long> calEntryIds = new HashSet<>(16);
		Set<Long> bizBillIds = new HashSet<>(16);
		Map<Long, BigDecimal> destCalBillEntryIdMap = new HashMap<>(16);
		Map<Long, BigDecimal> srcCalBillEntryIdMap = new HashMap<>(16);

		for (DynamicObject groupRecord : groupRecords) {
			for (DynamicObject recordEntry : groupRecord.getDynamicObjectCollection("entryentity")) {
				long calEntryId = recordEntry.getLong(AcctGroupModelHelper.getCalEntryIdKey());
				calEntryIds.add(calEntryId);
				bizBillIds.add(recordEntry.getLong("bizbillid"));
				// The setting id is stored under calentryid plus suffix; if an entry appears in
				// several records, the last record wins.
				Long groupSettingId = groupRecord.getLong("groupsetting_id");
				if ("0".equals(recordEntry.getString("type"))) {
					calEntryIdSuffixGroupSettingIdMap.put(calEntryId + srcSuffix, groupSettingId);
					srcCalBillEntryIdMap.put(recordEntry.getLong(AcctGroupModelHelper.getCalEntryIdKey()), recordEntry.getBigDecimal("baseqty"));
				} else {
					destCalBillEntryIdMap.put(recordEntry.getLong(AcctGroupModelHelper.getCalEntryIdKey()), recordEntry.getBigDecimal("weight"));
					calEntryIdSuffixGroupSettingIdMap.put(calEntryId + destSuffix, groupSettingId);
				}
			}
		}
		QFilter filter = new QFilter("entry.calentryid", "in", calEntryIds);
		filter.and("costaccount", "in", sameTypeCostAccount);
		// Only cost records not created by a split are read, and only those whose business bill
		// appears on the group records.
		filter.and("issplitcreate","=",false);
		// 用业务单据ID过滤
		filter.and("bizbillid", "in", bizBillIds);
		// One result row per cost-record entry and cost sub-element, so an entry with several
		// sub-elements spans several rows that share the entry-level fields.
		DataSet recordentrys = QueryServiceHelper.queryDataSet(GroupRelationCostCalculator.class.getName(),
				"cal_costrecord_subentity",
				"ischargeoffed,calorg,costaccount,costaccount.calpolicy as calpolicy,costaccount.calpolicy.calbycostelement as calbycostelement,period,auditdate,billstatus,bizbillid,localcurrency,entry.baseqty as baseqty,entry.calentryid as calentryid,entry.id as entryid,entry.accounttype as accounttype,entry.materialcost as materialcost,entry.fee as fee,entry.manufacturecost "
						+ "as manufacturecost,entry.resource as resource,entry.processcost as processcost,entry.subentrycostelement.costsubelement as costsubelement,entry.subentrycostelement"
						+ ".sub_actualcost as sub_actualcost,entry.iscalculated as iscalculated,entry.costpricesource as costpricesource,bizentityobject",
				filter.toArray(), null);
		// buildRows starts a new GroupRow only when entryid changes, so the rows of one entry must
		// be adjacent; the sort guarantees this.
		recordentrys = recordentrys.orderBy(new String[] { "entryid" });
		// 根据成本计算记录构建行
		List<GroupRow> rowList = buildRows(recordentrys, destCalBillEntryIdMap,
				srcCalBillEntryIdMap, calEntryIdSuffixGroupSettingIdMap, isReturnBillGroupBillSetting);
		// 缓存rowList每一个GroupRow
		for (GroupRow groupRow : rowList) {
			// Each row is cached under its own account and role; a later row with the same key
			// replaces an earlier one.
			boolean isDestBill = groupRow.isDestBill;
			String suffix = isDestBill ? destSuffix : srcSuffix;
			Long costAccountId = groupRow.getCostAccountId();
			long calEntryId = groupRow.getCalentryid();
			String key = getAcctIdCalEntryIdSuffixKey(costAccountId, calEntryId, suffix);
			acctIdCalEntryIdRowMap.put(key, groupRow);
		}
		return acctIdCalEntryIdRowMap;
	}

	/**
	 * 取目标单的calbycostelement的值
	 * @param rowList
	 * @return
	 */
	private static boolean isCalByCostElement(List<GroupRow> rowList) {
		// The first target row decides the method; false is returned when the list has no target.
		for (GroupRow row : rowList) {
			if (row.isDestBill()) {
				return row.isCalByCostElement();
			}
		}
		return false;
	}

	/**
	 * Converts every total in srcBillTotalCost in place to the target currency at its amount
	 * precision, using the rate on the given date. It throws when no direct rate exists and
	 * neither leg through the fixed intermediate currency can be found.
	 */
	private static void exchangeAmt(Map<String, BigDecimal> srcBillTotalCost, Long srcCurrencyId, DynamicObject destCurrency, DynamicObject extable, String convertMode, Date date) {
		// 判断是否为间接汇率
		boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrency.getLong("id"), date);
		// 按汇率转换配置确定转换方式
		// 1 相乘，2 相除
		convertMode = "1";
		if (isIndirect) {
			convertMode = "2";
		}
		BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(srcCurrencyId, destCurrency.getLong("id"), extable.getLong("id"), date, isIndirect);

		int destAmtPrecision = destCurrency.getInt("amtprecision");
		// Without a direct rate, the conversion takes two legs through currency id 6, each leg
		// with its own quote type.
		if (exchangeRate == null) {
			// 没有直接汇率时，通过美元中转
			boolean isIndirect4TargetUSD = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, 6L, date);
			String convertMode4TargetUSD = "1";
			if (isIndirect4TargetUSD){
				convertMode4TargetUSD = "2";
			}
			BigDecimal exchangeRate4TargetUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(srcCurrencyId, 6L, extable.getLong("id"), date, isIndirect4TargetUSD);

			boolean isIndirect4sourceUSD = BaseDataServiceHelper.getRateConversionConfig(6L, destCurrency.getLong("id"), date);
			String convertMode4sourceUSD = "1";
			if (isIndirect4sourceUSD){
				convertMode4sourceUSD = "2";
			}
			BigDecimal exchangeRate4sourceUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(6L,destCurrency.getLong("id"), extable.getLong("id"), date, isIndirect4sourceUSD);

			// Each missing leg raises its own message, formatted with the names of the source and
			// target currencies.
			if (exchangeRate4TargetUSD == null) {
				DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(srcCurrencyId, "bd_currency");
				String msg = String.format(ResManager.loadKDString("\u6e90\u5355\u672c\u4f4d\u5e01\u201c%1$s\u201d\u4e0e\u76ee\u6807\u5355\u672c\u4f4d\u5e01\u201c%2$s\u201d\u6ca1\u6709\u6c47\u7387\u5173\u7cfb\uff0c\u5e76\u4e14\u6e90\u5355\u672c\u4f4d\u5e01\u201c%3$s\u201d\u4e0e\u201c\u7f8e\u5143\u201d\u6ca1\u6709\u6c47\u7387\u5173\u7cfb\uff0c\u8bf7\u5148\u7ef4\u62a4\u6c47\u7387\u8868\u518d\u91cd\u65b0\u6267\u884c\u3002", "GroupRelationCostCalculator_7", "fi-cal-business", new Object[0]),currency.getString("name"),destCurrency.getString("name"),currency.getString("name"));
				throw new KDBizException(msg);
			}

			if (exchangeRate4sourceUSD == null) {
				DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(srcCurrencyId, "bd_currency");
				String msg = String.format(ResManager.loadKDString("\u6e90\u5355\u672c\u4f4d\u5e01\u201c%1$s\u201d\u4e0e\u76ee\u6807\u5355\u672c\u4f4d\u5e01\u201c%2$s\u201d\u6ca1\u6709\u6c47\u7387\u5173\u7cfb\uff0c\u5e76\u4e14\u201c\u7f8e\u5143\u201d\u4e0e\u76ee\u6807\u5355\u672c\u4f4d\u5e01\u201c%3$s\u201d\u6ca1\u6709\u6c47\u7387\u5173\u7cfb\uff0c\u8bf7\u5148\u7ef4\u62a4\u6c47\u7387\u8868\u518d\u91cd\u65b0\u6267\u884c\u3002", "GroupRelationCostCalculator_8", "fi-cal-business", new Object[0]),currency.getString("name"),destCurrency.getString("name"),destCurrency.getString("name"));
				throw new KDBizException(msg);
			}

			// Each leg is rounded to the target precision. Example: 1000 at a direct rate of 0.14
			// gives 140.00, and an indirect second leg at 0.5 then gives 280.00.
			for (Map.Entry<String, BigDecimal> entry : srcBillTotalCost.entrySet()) {
				String key = entry.getKey();
				BigDecimal cost = entry.getValue();
				if ("1".equals(convertMode4TargetUSD)) {
					cost = cost.multiply(exchangeRate4TargetUSD).setScale(destAmtPrecision, BigDecimal.ROUND_HALF_UP);
				} else {
					cost = cost.divide(exchangeRate4TargetUSD, destAmtPrecision, BigDecimal.ROUND_HALF_UP);
				}

				if ("1".equals(convertMode4sourceUSD)) {
					cost = cost.multiply(exchangeRate4sourceUSD).setScale(destAmtPrecision, BigDecimal.ROUND_HALF_UP);
				} else {
					cost = cost.divide(exchangeRate4sourceUSD, destAmtPrecision, BigDecimal.ROUND_HALF_UP);
				}
				// Replacing values of existing keys while iterating entrySet is not a structural
				// change to the HashMap, so the loop can continue.
				srcBillTotalCost.put(key, cost);
			}
		}else{
			for (Map.Entry<String, BigDecimal> entry : srcBillTotalCost.entrySet()) {
				String key = entry.getKey();
				BigDecimal cost = entry.getValue();
				// With a direct rate the cost is multiplied and rounded half up; otherwise it is
				// divided at the target precision.
				if ("1".equals(convertMode)) {
					cost = cost.multiply(exchangeRate).setScale(destAmtPrecision, BigDecimal.ROUND_HALF_UP);
				} else {
					cost = cost.divide(exchangeRate, destAmtPrecision, BigDecimal.ROUND_HALF_UP);
				}
				srcBillTotalCost.put(key, cost);
			}
		}
	}

	/**
	 * 获取同账簿类型的成本账簿：账簿类型跨账簿成组时取该类型下所有启用的账簿，否则只取当前账簿
	 * @param costAccount
	 * @return
	 */
	private static Set<Object> getSameTypeCostAccount(DynamicObject costAccount) {
		Set<Object> costAccountIds = new HashSet<>();
		Long costAccountTypeId = costAccount.getDynamicObject("booktype").getLong("id");
		DynamicObject costAccountType = BusinessDataServiceHelper.loadSingle(costAccountTypeId, "cal_bd_costaccounttype");
		// The isingroup flag is read from the account type, not from the account.
		boolean isCrossAccountGroup = costAccountType.getBoolean("isingroup");
		if (isCrossAccountGroup) {
			QFilter filter = new QFilter("booktype", "=", costAccountTypeId);
			filter.and("enable", "=", true);
			// Ids come back as the query returns them and are cast to Long by getCurGroupRows.
			DynamicObjectCollection costAccountCol = QueryServiceHelper.query("cal_bd_costaccount", "id", filter.toArray());
			for (DynamicObject otherCostAccount : costAccountCol) {
				costAccountIds.add(otherCostAccount.get("id"));
			}
		} else {
			costAccountIds.add(costAccount.getPkValue());
		}
		return costAccountIds;
	}

	/**
	 * 按数量分摊
	 * 
	 * @param resultMap
	 *            成本key 成本value
	 * @param srcBillTotalCost
	 *            源单成本 key核算要素/核算项 value成本
	 * @param destQtyMap
	 *            目标单数量 key核算分录id value 数量
	 * @param totalSrcQty
	 *            源单总数量
	 */
	private static void mutiplyByUnitCost(Map<String, BigDecimal> resultMap,
			Map<String, BigDecimal> srcBillTotalCost, Map<Long, BigDecimal> destQtyMap,
			BigDecimal totalSrcQty, int destAmtprecision, Object costAccountId, Map<Long,Integer> destQtySignumMap, int srcQtySignum) {
		// Each target's share is source total × target quantity / remaining source quantity,
		// rounded half up. Example: 100 × 3 / 8 = 37.50. The shares are not adjusted to add back
		// up to the total.
		for (Map.Entry<Long, BigDecimal> destentry : destQtyMap.entrySet()) {
			// 1正常 -1倒扣 以源单为主
            int destQtySignum = destQtySignumMap.get(destentry.getKey());
			// A target whose quantity sign is opposite to the first source's sign gets a negated
			// share; a zero sign on either side leaves the share positive.
			boolean isNegate = destQtySignum * srcQtySignum == -1;
			for (Map.Entry<String, BigDecimal> entry : srcBillTotalCost.entrySet()) {
				String costField = entry.getKey();
				BigDecimal cost = entry.getValue().multiply(destentry.getValue()).divide(totalSrcQty, destAmtprecision, BigDecimal.ROUND_HALF_UP);
				if (isNegate) {
					cost = cost.negate();
				}

				resultMap.put(costAccountId + "|" + destentry.getKey() + "|" + costField, cost);
			}
		}

	}

    // 按权重分摊
    // resultMap：key为 账簿id|目标单核算分录id|成本字段，value是要回写的值
    // srcBillTotalCost：key为成本字段，value为源单成本
    // destWeightMap：目标单权重map，key目标单核算分录id
    // totalDestQty：目标单总权重
	private static void divideByWeight(Map<String, BigDecimal> resultMap, Map<String, BigDecimal> srcBillTotalCost, Map<Long, BigDecimal> destWeightMap, BigDecimal totalDestQty, int destAmtprecision, Object costAccountId, Map<Long,Integer> destQtySignumMap, int srcQtySignum, boolean hasOtherDesEntryNotCal, boolean hasOtherNotHandCost) {
		// 已分摊的成本合计，用于最后一笔倒扣尾差
		Map<String, BigDecimal> currentTotalCostMap = new HashMap<>();
        // HashMap iteration order decides which target counts as last and takes the remainder.
        int destSize = destWeightMap.size();
        int i = 0;
		for (Map.Entry<Long, BigDecimal> destentry : destWeightMap.entrySet()) {
            Long calbillentryid = destentry.getKey();
            // 1正常 -1倒扣
            int destQtySignum = destQtySignumMap.get(calbillentryid);
            boolean isNegate = destQtySignum * srcQtySignum == -1;
            BigDecimal qty = destentry.getValue();
            // 最后一笔用总成本倒扣
			if (i == destSize - 1 && (!hasOtherDesEntryNotCal || !hasOtherNotHandCost)) {
                for (Map.Entry<String, BigDecimal> entry : srcBillTotalCost.entrySet()) {
                    String costField = entry.getKey();
                    // 剩余
                    BigDecimal cost = currentTotalCostMap.get(costField);
                    cost = cost == null ? BigDecimal.ZERO : cost;
                    cost = entry.getValue().subtract(cost);
                    if (isNegate) {
                        cost = cost.negate();
                    }

                    resultMap.put(costAccountId + "|" + calbillentryid + "|" + costField, cost);
                }
            } else {
                for (Map.Entry<String, BigDecimal> entry : srcBillTotalCost.entrySet()) {
                    String costField = entry.getKey();

                    // A zero total weight throws only in this branch. A single target that takes
                    // the remainder path never divides.
                    if (BigDecimal.ZERO.compareTo(totalDestQty) == 0) {
                        throw new KDBizException(
                                ResManager.loadKDString("\u6210\u7ec4\u5173\u7cfb\u6743\u91cd\u4e3a\u96f6\uff0c\u8bf7\u68c0\u67e5\u6210\u7ec4\u5173\u7cfb\u8bb0\u5f55\u4ee5\u53ca\u6210\u7ec4\u5173\u7cfb\u914d\u7f6e\u3002",
                                        "GroupRelationCostCalculator_6",
                                        "fi-cal-business", new Object[0]));
                    }

                    // 四舍五入找零
                    BigDecimal cost =
                            entry.getValue().multiply(qty)
                                        .divide(totalDestQty, destAmtprecision, RoundingMode.HALF_UP);

                    // The running total holds unsigned shares, because negation is applied
                    // afterwards, so the remainder on the last target is also taken before
                    // negation.
                    BigDecimal currentTotalCost = currentTotalCostMap.get(costField);
                    if (currentTotalCost == null) {
                        currentTotalCost = cost;
                    } else {
                        currentTotalCost = currentTotalCost.add(cost);
                    }

                    if (isNegate) {
                        cost = cost.negate();
                    }

                    resultMap.put(costAccountId + "|" + calbillentryid + "|" + costField, cost);
                    currentTotalCostMap.put(costField, currentTotalCost);
                }
            }
            i++;
        }
	}

	/**
	 * 
	 * @param dataSet
	 *            原单或目标单的成本计算记录分录数据集
	 * @param destCalBillEntryIdMap
	 *            < 目标单的核算分录id,权重 >
	 * @param srcCalBillEntryIdMap
	 *            < 原单的核算分录id,数量 >
	 * @return 当前成组关系涉及的行
	 */
	private static List<GroupRow> buildRows(DataSet dataSet, Map<Long, BigDecimal> destCalBillEntryIdMap, Map<Long, BigDecimal> srcCalBillEntryIdMap, Map<String, Long> calEntryIdGroupSettingIdMap, Set<Long> isReturnBillGroupBillSetting) {
		// groupRow is the current source row and destRow the current target row. A dataset row
		// whose calentryid is in both maps feeds both.
		List<GroupRow> rowList = new ArrayList<>();
		GroupRow groupRow = null;
		GroupRow destRow = null;
		while (dataSet.hasNext()) {
			// 同一成本记录分录的成本项目成本、成本要素成本汇集到一行
			Row row = dataSet.next();
			long entryid = row.getLong("entryid");
			long calentrid = row.getLong("calentryid");
			BigDecimal srcQty = srcCalBillEntryIdMap.get(calentrid);
			boolean isSrc = srcQty != null;
			
			// A new source GroupRow is started for the first dataset row of each cost-record
			// entry; later rows of that entry only add element costs.
			if (isSrc && (groupRow == null || groupRow.getEntryid() != entryid)) {
				// 核算记录分录换了
				groupRow = new GroupRow();
				rowList.add(groupRow);
				groupRow.setDestBill(false);
				setGroupInfo(groupRow, row, entryid, calentrid);
			}

			// 记录源单成本要素的实际成本
			if (isSrc && groupRow != null) { 
				// Each dataset row adds one sub-element cost; a repeated sub-element id keeps its
				// last value.
				groupRow.setElementCost(row.getLong("costsubelement"),
						row.getBigDecimal("sub_actualcost"));
			}
			
			BigDecimal destWeight = destCalBillEntryIdMap
					.get(calentrid);
			boolean isDest = destWeight != null;
			String accounttype = row.getString("accounttype");
			// D类型分录作为目标单且成组方案包含采购退货时跳过
			if (isDest && (destRow == null || destRow.getEntryid() != entryid)) {
				Long groupSettingId = calEntryIdGroupSettingIdMap.get(calentrid + destSuffix);
				if ("D".equals(accounttype) && isReturnBillGroupBillSetting.contains(groupSettingId)) {
					// continue is reached after the source part of this row has already been
					// recorded.
					continue;
				}
				
				
				// 核算记录分录换了
				destRow = new GroupRow();
				rowList.add(destRow);
				destRow.setWeight(destWeight);
				destRow.setDestBill(isDest);
				setGroupInfo(destRow, row, entryid, calentrid);
			}
			
			if (isDest && destRow != null) {
				destRow.setElementCost(row.getLong("costsubelement"),
						row.getBigDecimal("sub_actualcost"));
				// 已计算，或D类型分录且单据已审核，视为已计算
				destRow.setCalculated(row.getBoolean("iscalculated")
						|| ("D".equals(accounttype) && "C".equals(row.getString("billstatus"))));
			}
		}
		return rowList;
	}

	/**
	 * Copies the entry-level fields from the first dataset row of an entry. Column costs come from
	 * that row only, because later rows of the same entry do not call this method.
	 */
	private static void setGroupInfo(GroupRow groupRow, Row row, long entryid,
			long calentrid) {
		groupRow.setCalorg(row.getLong("calorg"));
		groupRow.setCalByCostElement(row.getBoolean("calbycostelement"));
		groupRow.setEntryid(entryid);
		groupRow.setCalentryid(calentrid);
		groupRow.setAuditdate(row.getDate("auditdate"));
		groupRow.setBaseqty(row.getBigDecimal("baseqty"));
		groupRow.setCalpolicy(row.getLong("calpolicy"));
		groupRow.setCurrency(row.getLong("localcurrency"));
		groupRow.setPeriod(row.getLong("period"));

		groupRow.setColumnCost("materialcost", row.getBigDecimal("materialcost"));
		groupRow.setColumnCost("fee", row.getBigDecimal("fee"));
		groupRow.setColumnCost("manufacturecost", row.getBigDecimal("manufacturecost"));
		groupRow.setColumnCost("resource", row.getBigDecimal("resource"));
		groupRow.setColumnCost("processcost", row.getBigDecimal("processcost"));
		groupRow.setCostAccountId(row.getLong("costaccount"));
		groupRow.setBillStatus(row.getString("billstatus"));
		groupRow.setBizBillId(row.getLong("bizbillid"));
		// 是否结算导致的红单
		groupRow.setChargeOffed(row.getBoolean("ischargeoffed"));
		String costpricesource= row.getString("costpricesource");
		// The stored cost price source is the value normalized by
		// CostPriceSourceTypeEnum.getLastByCostPriceSource, and later checks run against this
		// value.
		costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
		groupRow.setCostpricesource(costpricesource);
		String bizentityobject = row.getString("bizentityobject");
		groupRow.setBizentityobject(bizentityobject);
		String accounttype = row.getString("accounttype");
		groupRow.setAccounttype(accounttype);
	}

	/**
	 * 成组关系中源单或目标单的一行成本记录
	 */
	private static class GroupRow {
		// 核算主体
		private long calorg;
		// 是否按成本要素核算
		private boolean isCalByCostElement;
		// 核算政策
		private long calpolicy;
		// 期间
		private long period;
		// 审核日期
		private Date auditdate;
		// 单据本位币
		private long currency;
		// 数量
		private BigDecimal baseqty;
		// 目标单的权重
		private BigDecimal weight;
		// 核算分录id
		private long calentryid;
		// 成本记录分录id
		private long entryid;
		// 是否是目标单
		private boolean isDestBill;
		// 成本项：成本字段-成本值
		private Map<String, BigDecimal> columnCost = new HashMap<>();
		// 成本要素成本：成本要素id-成本值
		private Map<Long, BigDecimal> elementCost = new HashMap<>();
		// 成本账簿id
		private Long costAccountId;
		// 单据状态
		private String billStatus;
		// 单据Id
		private Long bizBillId;
		// 是否计算.只有作为目标单的分录才会用到
		private Boolean calculated;
		// 是否结算导致红单
		private Boolean chargeOffed;
		// 成本价来源
		private String costpricesource;
		// 单据类型
		private String bizentityobject;
		// 核算分录账户类型
		private String accounttype;

		/**
		 * Null until setGroupInfo runs; every row built by buildRows gets it set.
		 */
		public Boolean getChargeOffed() {
			return chargeOffed;
		}

		public void setChargeOffed(Boolean chargeOffed) {
			this.chargeOffed = chargeOffed;
		}

		public long getCalpolicy() {
			return calpolicy;
		}

		public void setCalpolicy(long calpolicy) {
			this.calpolicy = calpolicy;
		}

		public long getPeriod() {
			return period;
		}

		public void setPeriod(long period) {
			this.period = period;
		}

		public Date getAuditdate() {
			return auditdate;
		}

		public void setAuditdate(Date auditdate) {
			this.auditdate = auditdate;
		}

		public long getCurrency() {
			return currency;
		}

		public void setCurrency(long currency) {
			this.currency = currency;
		}

		public BigDecimal getBaseqty() {
			return baseqty;
		}

		public void setBaseqty(BigDecimal baseqty) {
			this.baseqty = baseqty;
		}

		public long getCalentryid() {
			return calentryid;
		}

		public void setCalentryid(long calentryid) {
			this.calentryid = calentryid;
		}

		public long getEntryid() {
			return entryid;
		}

		public void setEntryid(long entryid) {
			this.entryid = entryid;
		}

		public boolean isDestBill() {
			return isDestBill;
		}

		public void setDestBill(boolean isDestBill) {
			this.isDestBill = isDestBill;
		}

		public void setElementCost(long elementId, BigDecimal cost) {
			this.elementCost.put(elementId, cost);
		}

		/**
		 * A missing element yields zero, so element sums and the deduction of target cost never
		 * meet a null.
		 */
		public BigDecimal getElementCost(Long elementId) {
			BigDecimal cost = this.elementCost.get(elementId);
			return cost == null ? BigDecimal.ZERO : cost;
		}

		public void setColumnCost(String column, BigDecimal cost) {
			this.columnCost.put(column, cost);
		}

		/**
		 * Unlike getElementCost, this returns null for a column that was never set or that came
		 * back as null from the query.
		 */
		public BigDecimal getColumnCost(String column) {
			return this.columnCost.get(column);
		}

		public long getCalorg() {
			return calorg;
		}

		public void setCalorg(long calorg) {
			this.calorg = calorg;
		}

		public boolean isCalByCostElement() {
			return isCalByCostElement;
		}

		public void setCalByCostElement(boolean calByCostElement) {
			this.isCalByCostElement = calByCostElement;
		}

		public BigDecimal getWeight() {
			return weight;
		}

		public void setWeight(BigDecimal weight) {
			this.weight = weight;
		}

		public void setCostAccountId(Long costAccountId) {
			this.costAccountId = costAccountId;
		}

		public Long getCostAccountId() {
			return this.costAccountId;
		}

		public void setBillStatus(String billStatus) {
			this.billStatus = billStatus;
		}

		public String getBillStatus() {
			return this.billStatus;
		}

		public void setBizBillId(Long bizBillId) {
			this.bizBillId = bizBillId;
		}

		public Long getBizBillId() {
			return this.bizBillId;
		}

		public void setCalculated(Boolean calculated) {
			this.calculated = calculated;
		}

		/**
		 * Null for source rows, because only target rows are given a value; the caller reads it
		 * only for target rows.
		 */
		public Boolean isCalculated() {
			return calculated;
		}

		public String getCostpricesource() {
			return costpricesource;
		}

		public void setCostpricesource(String costpricesource) {
			this.costpricesource = costpricesource;
		}

		public String getBizentityobject() {
			return bizentityobject;
		}

		public void setBizentityobject(String bizentityobject) {
			this.bizentityobject = bizentityobject;
		}

		public String getAccounttype() {
			return accounttype;
		}

		public void setAccounttype(String accounttype) {
			this.accounttype = accounttype;
		}
	}

	/**
	 * Collects the business bill of every row whose calentryid is in this run, whether the row is
	 * a source or a target.
	 */
	private static Set<Long> getCurrentBizBillIds(Set<Long> calEntryIds, List<GroupRow> rowList) {
		Set<Long> currentBizBillIds = new HashSet<>(16);
		for (GroupRow groupRow : rowList) {
			// 当前的成本分录是否是本次计算的分录
			boolean isCurrentCalEntryId = calEntryIds.contains(groupRow.getCalentryid());
			if (isCurrentCalEntryId) {
				Long bizBillId = groupRow.getBizBillId();
				currentBizBillIds.add(bizBillId);
			}
		}
		return currentBizBillIds;
	}

	/**
	 * True only for the disassembly and adjust bill form ids.
	 */
	private static boolean checkDisassAdjustBill(String bizentityobject) {
		return "im_disassemblebill".equals(bizentityobject) || "im_adjustbill".equals(bizentityobject);
	}

	/**
	 * True for the three account types excluded from specified target cost: ADD_AVERAGE,
	 * SPECIAL_ACCT and FIN_FOUT_PERIOD.
	 */
	private static boolean checkUnCalTimeAccounttype(String accounttype) {
		return AccountTypeEnum.ADD_AVERAGE.getValue().equals(accounttype)
				|| AccountTypeEnum.SPECIAL_ACCT.getValue().equals(accounttype)
				|| AccountTypeEnum.FIN_FOUT_PERIOD.getValue().equals(accounttype);
	}

}
