/*
 * Recomputes the actual cost of standard-cost entries on cost records from group costs, selecting
 * records either by business bill id or by record id with an optional set of allowed entry ids.
 * calculate() loads and filters the entries and groups their calculation entry ids by cost account
 * and period. It fills billGroupMap from GroupRelationCostCalculator, then sends each entry to one
 * of two helpers according to the account's calbycostelement flag and saves all loaded records.
 * Both helpers look up billGroupMap with keys of the form "account|calentry|" plus a cost field
 * name or a cost sub-element id, and divide amounts by quantity through divideByQty. putGroupCost
 * writes into the same map, so entries it adds before calculate() stay unless a calculated key
 * overwrites them.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;

public class StandardCostCalculate {

	private static final Log logger = LogFactory.getLog(StandardCostCalculate.class);
	// Source document id
	private Set<Long> billIds;
	/**
	 * Used as the id filter only when billIds is null.
	 */
	private Set<Long> costRecordIds;
	/**
	 * When non-null, only entries whose id it contains are processed; null lets every matching
	 * entry through.
	 */
	private Set<Long> costRecordEntryIds;

	// Group costs keyed by cost account, calculation entry and cost item
	private Map<String, BigDecimal> billGroupMap = new HashMap<>();

	/**
	 * Leaves costRecordEntryIds null, so no entry-level restriction applies.
	 */
	public StandardCostCalculate(Set<Long> billIds) {
		this.billIds = billIds;
	}

	/**
	 * Leaves billIds null, which makes calculate() filter on record id instead of bizbillid.
	 */
	public StandardCostCalculate(Set<Long> costRecordIds, Set<Long> costRecordEntryIds) {
		this.costRecordIds = costRecordIds;
		this.costRecordEntryIds = costRecordEntryIds;
	}

	/**
	 * Sets the actual costs of standard cost entries from the group cost specification prices
	 */
	public void calculate() {
		QFilter qs = null;
		// A null billIds selects the record-id path; if costRecordIds is also null, the filter is
		// built with a null set.
		if (billIds == null) {
			qs = new QFilter("id", "in", costRecordIds);
		} else {
			qs = new QFilter("bizbillid", "in", billIds);
		}
		qs.and("isinitbill", "=", Boolean.FALSE); // no initial bill
		qs.and("issplitcreate", "=", Boolean.FALSE); // not created by splitting
		qs.and("entry.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue()); // Only standard accounts are
																					// considered
		// Exclude business types that do not update balances
		qs.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

		// Loads only the fields the two helpers and the entry filter read or write.
		DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord_subentity",
				"costaccount,costaccount.calpolicy,costaccount.calpolicy.calbycostelement,"
						+ "period,invscheme,entry.id,entry.calentryid,entry.baseqty,entry.accounttype,"
						+ "entry.invtype,entry.unitstandardcost,entry.standardcost,entry.materialcost,"
						+ "entry.fee,entry.manufacturecost,entry.resource,entry.processcost,"
						+ "entry.actualcost,entry.iscalculated,entry.unitmaterialcost,entry.unitfee,"
						+ "entry.unitmanufacturecost,entry.unitresource,entry.unitprocesscost,"
						+ "entry.unitactualcost,subentrycostelement.costsubelement,subentrycostelement.costelement,"
						+ "subentrycostelement.costelement.type,subentrycostelement.sub_actualcost,"
						+ "subentrycostelement.sub_unitactualcost,entry.costpricesource,entry.designatedcost",
				qs.toArray());
		if (costRecords == null || costRecords.length == 0) {
			return;
		}
		Set<Long> costAccountIds = new HashSet<>(16);
		Map<String, Set<Long>> costAccount_calEntryIdMap = new HashMap<>(16);
		List<DynamicObject> recordEntryList = new ArrayList<>(10);
		for (DynamicObject costRecord : costRecords) {
			for (DynamicObject recordEntry : costRecord.getDynamicObjectCollection("entry")) {
				// Account type is checked here per entry as well as in the query filter. The entry
				// is skipped when the inventory scheme or inventory type does not forward amounts,
				// or when it is outside costRecordEntryIds.
				if (!AccountTypeEnum.STANDARDCOST.getValue().equals(recordEntry.getString("accounttype"))
						|| !costRecord.getDynamicObject("invscheme").getBoolean("isforwardamount")
						|| !recordEntry.getDynamicObject("invtype").getBoolean("isforwardamount")
						|| (costRecordEntryIds != null && !costRecordEntryIds.contains(recordEntry.getLong("id")))) {
					// Only standard cost entries whose scheme and inventory type forward amounts
					continue;
				}
				recordEntryList.add(recordEntry);
				long costAccount = costRecord.getLong("costaccount_id");
				long calentryId = recordEntry.getLong("calentryid");
				long period = costRecord.getLong("period_id");
				costAccountIds.add(costAccount);
				// Keys have the form "account|period", e.g. "100|5", and each key gathers the
				// distinct calculation entry ids for that pair.
				if (costAccount_calEntryIdMap.containsKey(costAccount + "|" + period)) {
					costAccount_calEntryIdMap.get(costAccount + "|" + period).add(calentryId);
				} else {
					Set<Long> set = new HashSet<>();
					set.add(calentryId);
					costAccount_calEntryIdMap.put(costAccount + "|" + period, set);
				}
			}
		}
		// Load cost accounts
		Map<Object, DynamicObject> costAccountMap = BusinessDataServiceHelper.loadFromCache(costAccountIds.toArray(),
				"cal_bd_costaccount");
		// Group costs per cost account and period
		for (Map.Entry<String, Set<Long>> entry : costAccount_calEntryIdMap.entrySet()) {
			String key = entry.getKey();
			// Splits the key back apart: the account id is passed as the string before the bar,
			// and the period is parsed from the part after it.
			Map<String, BigDecimal> map = GroupRelationCostCalculator
					.calculateCost(key.split("\\|")[0], Long.parseLong(key.split("\\|")[1]), entry.getValue());
			// Results from every account and period pair go into one map, so a key returned twice
			// keeps the last value.
			billGroupMap.putAll(map);
		}
		logger.info("成组关系获取：" + billGroupMap);
		// With no group costs at all, nothing is changed or saved.
		if (billGroupMap.isEmpty()) {
			return;
		}
		for (DynamicObject recordEntry : recordEntryList) {
			DynamicObject record = (DynamicObject) recordEntry.getParent();
			DynamicObject costAccount = record.getDynamicObject("costaccount");
			BigDecimal qty = recordEntry.getBigDecimal("baseqty");
			long costAccountId = costAccount.getLong("id");
			// Whether the cost account calculates by cost element
			boolean calbycostelement = costAccountMap.get(costAccountId).getDynamicObject("calpolicy")
					.getBoolean("calbycostelement");
			long calentryId = recordEntry.getLong("calentryid");
			// Example: account 100 and calculation entry 7 give "100|7|", which becomes
			// "100|7|materialcost" or "100|7|3001" for sub-element 3001.
			String keyPfefix = costAccountId + "|" + calentryId + "|";
			if (calbycostelement) {
				dealElementEntry(billGroupMap, recordEntry, qty, keyPfefix);
			} else {
				dealNoneElementEntry(billGroupMap, recordEntry, qty, keyPfefix);
			}
		}
		// Saves every loaded record, including records whose entries were all skipped.
		SaveServiceHelper.save(costRecords);

	}

	/**
	 * Calculates costs from group costs for accounts that do not calculate by cost element
	 *
	 */
	private void dealNoneElementEntry(Map<String, BigDecimal> billGroupMap, DynamicObject recordEntry,
			BigDecimal qty, String keyPfefix) {
		// The signum is -1, 0 or 1, so group costs take the sign of the quantity. For example,
		// cost 50 with qty -2 stores -50 and a unit cost of 25. Zero quantity zeroes the cost.
		BigDecimal sign = BigDecimal.valueOf(qty.signum());
		// Direct material costs
		BigDecimal cost = billGroupMap.get(keyPfefix + "materialcost");
		if (cost != null) {
			recordEntry.set("materialcost", cost.multiply(sign));
			recordEntry.set("unitmaterialcost", divideByQty(cost.multiply(sign), qty));
		}
		// Read back after the optional set, so a category with no group cost keeps its stored
		// amount in the total.
		BigDecimal materialcost = recordEntry.getBigDecimal("materialcost");
		// Fees
		cost = billGroupMap.get(keyPfefix + "fee");
		if (cost != null) {
			recordEntry.set("fee", cost.multiply(sign));
			recordEntry.set("unitfee", divideByQty(cost.multiply(sign), qty));
		}
		BigDecimal fee = recordEntry.getBigDecimal("fee");
		// Manufacturing expenses
		cost = billGroupMap.get(keyPfefix + "manufacturecost");
		if (cost != null) {
			recordEntry.set("manufacturecost", cost.multiply(sign));
			recordEntry.set("unitmanufacturecost", divideByQty(cost.multiply(sign), qty));
		}
		BigDecimal manufacturecost = recordEntry.getBigDecimal("manufacturecost");
		// Resource costs
		cost = billGroupMap.get(keyPfefix + "resource");
		if (cost != null) {
			recordEntry.set("resource", cost.multiply(sign));
			recordEntry.set("unitresource", divideByQty(cost.multiply(sign), qty));
		}
		BigDecimal resource = recordEntry.getBigDecimal("resource");
		// Processing costs
		cost = billGroupMap.get(keyPfefix + "processcost");
		if (cost != null) {
			recordEntry.set("processcost", cost.multiply(sign));
			recordEntry.set("unitprocesscost", divideByQty(cost.multiply(sign), qty));
		}
		BigDecimal processcost = recordEntry.getBigDecimal("processcost");
		// The final cost of calculation
		BigDecimal unitStandardCost = recordEntry.getBigDecimal("unitstandardcost");
		BigDecimal standardCost = recordEntry.getBigDecimal("standardcost");
		// The actual cost is the sum of the five category amounts as they now stand.
		BigDecimal actualCost = materialcost.add(fee).add(manufacturecost).add(resource).add(processcost);
		recordEntry.set("actualcost", actualCost);
		// compareTo ignores scale, so 10.00 and 10 count as equal and the stored unit standard
		// cost is kept, avoiding a rounded quotient.
		if (actualCost.compareTo(standardCost) == 0) {
			// Actual equals standard: keep the standard unit cost
			recordEntry.set("unitactualcost", unitStandardCost);
		} else {
			recordEntry.set("unitactualcost", divideByQty(actualCost, qty));
		}
		recordEntry.set("costpricesource", CostPriceSourceTypeEnum
				.getCostPriceSourceValue(CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue()));
		recordEntry.set("designatedcost", CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getDesignated());
		recordEntry.set("iscalculated", true);
		// The first cost element detail carries the total
		DynamicObject detail = recordEntry.getDynamicObjectCollection("subentrycostelement").get(0);
		detail.set("sub_actualcost", actualCost);
		detail.set("sub_unitactualcost", divideByQty(actualCost, qty));

	}

	/**
	 * Calculates costs per cost element from group costs
	 */
	private void dealElementEntry(Map<String, BigDecimal> billGroupMap, DynamicObject recordEntry, BigDecimal qty,
			String keyPfefix) {
		// Same sign rule as the non-element path, applied to each detail's group cost.
		BigDecimal sign = BigDecimal.valueOf(qty.signum());
		BigDecimal materialCost = BigDecimal.ZERO;
		BigDecimal fee = BigDecimal.ZERO;
		BigDecimal processCost = BigDecimal.ZERO;
		BigDecimal resource = BigDecimal.ZERO;
		BigDecimal manufactureCost = BigDecimal.ZERO;
		// Each detail is looked up by its sub-element id, so only details with a group cost entry
		// are changed.
		for (DynamicObject detail : recordEntry.getDynamicObjectCollection("subentrycostelement")) {
			long subElementId = detail.getDynamicObject("costsubelement").getLong("id");
			BigDecimal cost = billGroupMap.get(keyPfefix + subElementId);
			String type = detail.getDynamicObject("costelement").getString("type");
			if (cost != null) {
				cost = cost.multiply(sign);
				detail.set("sub_actualcost", cost);
				detail.set("sub_unitactualcost", divideByQty(cost, qty));
			}
			// Elements without a group cost keep their existing cost
			cost = detail.getBigDecimal("sub_actualcost");
			// Type codes 001 to 005 feed material, fee, manufacturing, resource and processing
			// totals in that order; a detail with any other type is left out of every total.
			if ("001".equals(type)) {
				materialCost = materialCost.add(cost);
			}
			if ("002".equals(type)) {
				fee = fee.add(cost);
			}
			if ("003".equals(type)) {
				manufactureCost = manufactureCost.add(cost);
			}
			if ("004".equals(type)) {
				resource = resource.add(cost);
			}
			if ("005".equals(type)) {
				processCost = processCost.add(cost);
			}
		}
		// The final cost of calculation
		BigDecimal unitStandardCost = recordEntry.getBigDecimal("unitstandardcost");
		BigDecimal standardCost = recordEntry.getBigDecimal("standardcost");
		BigDecimal actualCost = materialCost.add(fee).add(manufactureCost).add(resource).add(processCost);
		// All five category amounts and unit amounts are overwritten with the totals, including
		// zero for categories with no details.
		recordEntry.set("materialcost", materialCost);
		recordEntry.set("unitmaterialcost", divideByQty(materialCost, qty));
		recordEntry.set("fee", fee);
		recordEntry.set("unitfee", divideByQty(fee, qty));
		recordEntry.set("manufacturecost", manufactureCost);
		recordEntry.set("unitmanufacturecost", divideByQty(manufactureCost, qty));
		recordEntry.set("resource", resource);
		recordEntry.set("unitresource", divideByQty(resource, qty));
		recordEntry.set("processcost", processCost);
		recordEntry.set("unitprocesscost", divideByQty(processCost, qty));
		recordEntry.set("actualcost", actualCost);
		if (actualCost.compareTo(standardCost) == 0) {
			// Actual equals standard: keep the standard unit cost
			recordEntry.set("unitactualcost", unitStandardCost);
		} else {
			recordEntry.set("unitactualcost", divideByQty(actualCost, qty));
		}
		recordEntry.set("costpricesource", CostPriceSourceTypeEnum
				.getCostPriceSourceValue(CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue()));
		recordEntry.set("designatedcost", CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getDesignated());
		recordEntry.set("iscalculated", true);
	}

	/**
	 * Returns zero for zero quantity instead of dividing. Otherwise it rounds to 10 decimals half
	 * up, e.g. 10 / 3 gives 3.3333333333.
	 */
	private static BigDecimal divideByQty(BigDecimal amount, BigDecimal qty) {
		return qty.signum() == 0 ? BigDecimal.ZERO : amount.divide(qty, 10, RoundingMode.HALF_UP);
	}

	/**
	 * Merges into the map calculate() reads; calculate() adds its own results afterwards and
	 * overwrites any equal keys.
	 */
	public void putGroupCost(Map<String, BigDecimal> groupCost) {
		this.billGroupMap.putAll(groupCost);
	}

}
