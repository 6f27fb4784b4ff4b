/*
 * Turns each group of rows about one business-bill group into output rows for the collector. It
 * keeps only source (type "0") and target (type "1") rows that qualify by group setting type,
 * inventory scheme flags and bill direction. Each kept row becomes an array built by
 * getCurrentRow, whose positions follow the field order in getResultRowMeta. Flags gathered during
 * the loop decide afterwards whether the whole group is emitted, and whether its completion flag
 * survives.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.cal.common.enums.AccountTypeEnum;

public class BizGroupRecordBuilderFunction extends ReduceGroupFunctionWithCollector {
	private static final long serialVersionUID = -6405236007665408923L;
	/**
	 * Bill types that, on a standard-cost target row, mark the group as a manufacturing
	 * standard-cost case for the return check.
	 */
	private static final List<String> mdcbill = Arrays.asList(new String[]{"im_mdc_mftproorder", "im_mdc_mftfeedorder", "im_mdc_mftreturnorder"});
	/**
	 * Maps cost account to its current period; a row whose cost account has no entry is skipped
	 * after its quantities are counted.
	 */
	private Map<Long, Long> currentPeriodMap;
	private String costcolumn;
	private String costfields;
	/**
	 * When false, rows from periods after the current one are dropped and the group is treated as
	 * incomplete.
	 */
	private boolean needAfterGroup;

	public BizGroupRecordBuilderFunction(Map<Long, Long> currentPeriodMap, String costcolumn, String costfields, boolean needAfterGroup) {
		this.currentPeriodMap = currentPeriodMap;
		this.costcolumn = costcolumn;
		this.costfields = costfields;
		this.needAfterGroup = needAfterGroup;
	}

	public void reduce(Iterator<Row> iterator, Collector collector) {
		boolean isDestMdcStandard = false;
		BigDecimal srcqty = BigDecimal.ZERO;
		BigDecimal destqty = BigDecimal.ZERO;
		boolean hasSrc = false;
		boolean hasDest = false;
		boolean destHasPos = false;
		boolean destHasNeg = false;
		boolean hasCurrentPeriod = false;
		boolean isingroup = false;
		boolean srcNotRework = false;
		boolean destRework = false;
		Set<Long> costAccountIds = new HashSet<>(4);
		List<Object[]> result = new ArrayList<>(4);
		Set<Long> costrecordentryids = new HashSet<>(4);
		// Starts true; a null or zero cost record entry id or a dropped later-period row clears
		// it, which then forces the completion flag of every emitted row to false.
		boolean noAbsense = true;

		while (iterator.hasNext()) {
			Row row = iterator.next();
			Long costRecordEntryId = row.getLong("costrecordentryid");
			if (costRecordEntryId == null || costRecordEntryId.compareTo(0L) == 0) {
				noAbsense = false;
			}

			// each cost record entry is taken only once
			if (costRecordEntryId == null || costrecordentryids.add(costRecordEntryId)) {
				String setGroupType = row.getString("bgsetting.grouptype");
				Boolean invSchemeOutUpdate = row.getBoolean("invscheme.isoutupdate");
				Boolean invSchemeInUpdate = row.getBoolean("invscheme.isinupdate");
				String bizObject = row.getString("bizentityobject");
				// These four bill types count as both out- and in-updating, whatever the inventory
				// scheme says.
				if ("im_adjustbill".equals(bizObject) || "im_assembbill".equals(bizObject) || "im_disassemblebill".equals(bizObject) || "im_locationtransfer".equals(bizObject)) {
					invSchemeOutUpdate = true;
					invSchemeInUpdate = true;
				}

				String calBilltype = row.getString("calbilltype");
				String type = row.getString("type");
				// For setting types A and B, an OUT row qualifies when out-update is null or true,
				// while an IN row needs out-update explicitly false and in-update true. Type C
				// takes only source OUT rows and target IN rows.
				boolean mulBillOut = (setGroupType.equals("A") || setGroupType.equals("B")) && (invSchemeOutUpdate == null || invSchemeOutUpdate) && "OUT".equals(calBilltype);
				boolean mulBillIn = (setGroupType.equals("A") || setGroupType.equals("B")) && invSchemeOutUpdate != null && !invSchemeOutUpdate && invSchemeInUpdate && "IN".equals(calBilltype);
				boolean singleBill = setGroupType.equals("C") && ("0".equals(type) && "OUT".equals(calBilltype) || "1".equals(type) && "IN".equals(calBilltype));
				boolean needCollect = mulBillOut || mulBillIn || singleBill;
				if (!needCollect) {
					continue;
				}

				String bizentityobject = row.getString("bizentityobject");
				String accounttype = row.getString("accounttype");
				isDestMdcStandard = isDestMdcStandard || "1".equals(type) && AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype) && mdcbill.contains(bizentityobject);
				BigDecimal qty = row.getBigDecimal("baseqty");
				boolean rework = row.getBoolean("isrework");
				// Quantities and rework flags are added before the period checks, so rows later
				// skipped for period still affect the return and rework tests.
				if ("0".equals(type)) {
					srcqty = srcqty.add(qty);
					srcNotRework = srcNotRework || !rework;
				} else {
					destqty = destqty.add(qty);
					destRework = destRework || rework;
					if (qty.signum() > 0) {
						destHasPos = true;
					} else if (qty.signum() < 0) {
						destHasNeg = true;
					}
				}

				// Overwritten per row, so the last collected row decides both the groupid format
				// and whether the multi-account check applies.
				isingroup = row.getBoolean("isingroup");
				// Example: id 5, groupsetting 7, booktype 9, costaccount 11 gives "5#7#9#11"
				// outside a group and "5#7#9" inside one.
				StringBuilder groupid = new StringBuilder();
				Long id = row.getLong("id");
				Long groupsetting = row.getLong("groupsetting");
				Long booktype = row.getLong("booktype");
				Long costaccount = row.getLong("costaccount");
				groupid.append(id);
				groupid.append("#");
				groupid.append(groupsetting);
				groupid.append("#");
				groupid.append(booktype);
				if (!isingroup) {
					groupid.append("#");
					groupid.append(costaccount);
				}

				Long period = row.getLong("period");
				Long curperiod = this.currentPeriodMap.get(costaccount);
				if (curperiod == null) {
					continue;
				}

				// Example: period 3 with current period 4 is before the period and does not set
				// hasCurrentPeriod; period 4 does.
				boolean isBeforePeriod = period.compareTo(curperiod) < 0;
				if (!this.needAfterGroup && period.compareTo(curperiod) > 0) {
					noAbsense = false;
					continue;
				}

				if (!isBeforePeriod) {
					hasCurrentPeriod = true;
				}

				costAccountIds.add(costaccount);
				BigDecimal weight = BigDecimal.ONE;
				if ("0".equals(type)) {
					hasSrc = true;
				} else {
					hasDest = true;
					// Target weight is the absolute weight column, falling back to the absolute
					// quantity when that is zero, e.g. weight 0 and qty -6 give 6; sources keep
					// weight 1.
					weight = row.getBigDecimal("weight").abs();
					if (weight.compareTo(BigDecimal.ZERO) == 0) {
						weight = qty.abs();
					}
				}

				Object[] values = this.getCurrentRow(row, groupid.toString(), isBeforePeriod, weight);
				result.add(values);
			}
		}

		// standard-cost manufacturing groups whose source and target quantities have opposite signs are skipped
		boolean isMdcReturn = isDestMdcStandard && srcqty.signum() * destqty.signum() < 0;
		if (!isMdcReturn) {
			// Rows not in a group must share one cost account, otherwise nothing is emitted.
			if (!isingroup && costAccountIds.size() > 1) {
				return;
			}

			// The group is dropped only when a non-rework source and a rework target occur
			// together.
			if (!srcNotRework || !destRework) {
				// Emission needs at least one source, one target and one row in or after the
				// current period.
				if (hasCurrentPeriod && hasSrc && hasDest) {
					for (Object[] objects : result) {
						// Position 2 holds iscompleted; targets with both positive and negative
						// quantities always clear it.
						if (destHasNeg && destHasPos) {
							objects[2] = false;
						} else {
							objects[2] = noAbsense && (Boolean) objects[2];
						}

						collector.collect(objects);
					}
				}
			}
		}
	}

	private Object[] getCurrentRow(Row row, String groupid, boolean isBeforePeriod, BigDecimal weight) {
		// baseqty fills both baseqty and the initial occupiedqty, and groupno starts at 0.
		Object[] values = new Object[]{row.getLong("id"), row.getLong("groupsetting"), row.getBoolean("iscompleted"), this.costcolumn, this.costfields, row.getString("groupvalue"), row.getString("type"), row.getLong("bizbillid"), row.getString("billno"), row.getLong("booktype"), row.getBoolean("isingroup"), row.getLong("calbillid"), row.getLong("calentryid"), row.getLong("costrecordentryid"), row.getLong("costaccount"), row.getLong("material"), row.getDate("bookdate"), row.getLong("period"), row.getDate("periodenddate"), row.getBigDecimal("baseqty"), row.getBigDecimal("baseqty"), weight, 0L, isBeforePeriod, groupid, row.getString("billstatus")};
		return values;
	}

	public RowMeta getResultRowMeta() {
		// Field order and types must stay aligned with the array built in getCurrentRow.
		return new RowMeta(new Field[]{new Field("id", DataType.LongType), new Field("groupsetting", DataType.LongType), new Field("iscompleted", DataType.BooleanType), new Field("costcolumn", DataType.StringType), new Field("costfields", DataType.StringType), new Field("groupvalue", DataType.StringType), new Field("type", DataType.StringType), new Field("bizbillid", DataType.LongType), new Field("billno", DataType.StringType), new Field("booktype", DataType.LongType), new Field("isingroup", DataType.BooleanType), new Field("calbillid", DataType.LongType), new Field("calentryid", DataType.LongType), new Field("costrecordentryid", DataType.LongType), new Field("costaccount", DataType.LongType), new Field("material", DataType.LongType), new Field("bookdate", DataType.DateType), new Field("period", DataType.LongType), new Field("periodenddate", DataType.DateType), new Field("baseqty", DataType.BigDecimalType), new Field("occupiedqty", DataType.BigDecimalType), new Field("weight", DataType.BigDecimalType), new Field("groupno", DataType.LongType), new Field("isbeforeperiod", DataType.BooleanType), new Field("groupid", DataType.StringType), new Field("billstatus", DataType.StringType)});
	}
}
