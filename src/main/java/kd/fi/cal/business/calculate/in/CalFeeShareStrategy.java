/*
 * Spreads fee-share amounts from payable bill entries onto cost record entries, then writes the
 * queued results in one save. The constructor builds a data holder from the share records, takes
 * the config helper from that holder, and builds a result holder from the helper, so all three
 * share one view of the data. execute walks the entry rows of each record not yet shared and finds
 * the matching cost record entries. It calls shareCostRecord for each pair, and that method
 * decides which results to queue. saveToDB runs once after every row, so an exception in any row
 * leaves nothing saved.
 */
package kd.fi.cal.business.calculate.in;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;

public class CalFeeShareStrategy {

	private FeeShareDataHolder feeShareDataHolder;

	private FeeShareConfigHelper feeShareConfigHelper;

	private FeeShareResultHolder feeShareResultHolder;

	private static Log log = LogFactory.getLog(CalFeeShareStrategy.class);

	private boolean isActualFeeShare;

	/**
	 * Each stage logs its own failure and rethrows it, so the log shows which stage broke. The
	 * order is fixed: the helper comes from the data holder, and the result holder needs the
	 * helper.
	 */
	public CalFeeShareStrategy(List<DynamicObject> feeShareRecords) {
		try {
			feeShareDataHolder = new FeeShareDataHolder(feeShareRecords);
			log.info("FeeShareDataHolder--init--end");
		} catch (Exception e) {
			log.error("FeeShareDataHolder--init", e);
			throw e;
		}
		try {
			feeShareConfigHelper = feeShareDataHolder.getFeeShareConfigHelper();
			log.info("feeShareConfigHelper--init--end");
		} catch (Exception e) {
			log.error("feeShareConfigHelper--init", e);
			throw e;
		}
		try {
			feeShareResultHolder = new FeeShareResultHolder(feeShareConfigHelper);
			log.info("feeShareResultHolder--init--end");
		} catch (Exception e) {
			log.error("feeShareResultHolder--init", e);
			throw e;
		}
		// This choice between actual and estimated sharing is read once here and reused for every
		// row in shareCostRecord.
		isActualFeeShare = feeShareConfigHelper.isActualFeeShare();
	}

	public void execute() {
		List<DynamicObject> feeShareRecords = feeShareDataHolder.getFeeShareRecords();
		Map<Long, DynamicObject> recordId2FeeShareRecMainEntryMap = feeShareDataHolder
				.getRecordId2FeeShareRecMainEntryMap();
		Map<Long, DynamicObject> mainCostRecordEntryMap = feeShareDataHolder.getMainCostRecordEntryMap();
		Map<Long, List<DynamicObject>> notMainCostRecordEntryMap = feeShareDataHolder.getNotMainCostRecordEntryMap();
		Set<Long> feeSharedIds = feeShareDataHolder.getFeeSharedIds();
		for (int i = 0; i < feeShareRecords.size(); i++) {
			DynamicObject feeShareRecord = feeShareRecords.get(i);
			Long feeShareRecordId = feeShareRecord.getLong("id");
			// Records whose id is in feeSharedIds were shared before, so they are skipped to avoid
			// adding their amounts twice.
			if (feeSharedIds.contains(feeShareRecordId)) {
				continue;
			}
			DynamicObject mainEntryRow = recordId2FeeShareRecMainEntryMap.get(feeShareRecordId);
			DynamicObjectCollection feeShareRecordEntry = feeShareRecord
					.getDynamicObjectCollection("entry");
			for (DynamicObject feeShareRecordEntryRow : feeShareRecordEntry) {
				boolean isMainBill = feeShareRecordEntryRow.getBoolean("ismianbill");
				// Rows flagged ismianbill are the source side of the share and get no amount. Only
				// the other rows are spread onto cost records.
				if (isMainBill) {
					continue;
				}
				Long calBillEntryId = feeShareRecordEntryRow.getLong("calentryid");
				// The entry may be absent from the map. In that case shareCostRecord throws, and
				// the whole run stops before saving.
				DynamicObject mainCostRecordEntryRow = mainCostRecordEntryMap.get(calBillEntryId);
				try {
					this.shareCostRecord(mainEntryRow, mainCostRecordEntryRow, feeShareRecordEntryRow);
				} catch (Exception e) {
					log.error("shareCostRecord--main--error", e);
					throw e;
				}
				List<DynamicObject> notMainCostRecordEntryRows = notMainCostRecordEntryMap.get(calBillEntryId);
				// With no non-main cost record entries for this calentryid, only the main entry
				// gets the share.
				if (notMainCostRecordEntryRows == null || notMainCostRecordEntryRows.isEmpty()) {
					continue;
				}
				for (DynamicObject notMainCostRecordEntryRow : notMainCostRecordEntryRows) {
					try {
						this.shareCostRecord(mainEntryRow, notMainCostRecordEntryRow, feeShareRecordEntryRow);
					} catch (Exception e) {
						log.error("shareCostRecord--notmain--error", e);
						throw e;
					}
				}
			}
		}
		log.info("feeShareResultHolder.saveToDB--start");
		try {
			// Everything queued in the result holder is written here in one call.
			feeShareResultHolder.saveToDB();
		} catch (Exception e) {
			log.error("shareCostRecord--saveToDB--error", e);
			throw e;
		}
		log.info("feeShareResultHolder.saveToDB--end");
	}

	private void shareCostRecord(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow,
			DynamicObject feeShareRecordEntryRow) {
		// A null entry means the cost record was not found for the share link. A localized
		// KDBizException stops the run, and the message tells the user to unlock the data and redo
		// the share.
		if (costRecordEntryRow == null) {
			String msg = ResManager.loadKDString("分摊勾稽记录中涉及的核算成本记录已被删除，需要在分布式事务里面解锁数据，然后反分摊重新分摊。",
					"CalFeeShareStrategy_0", "fi-cal-business", new Object[0]);
			throw new KDBizException(msg);
		}
		Map<Long, Integer> apBillEntryId2SeqMap = feeShareDataHolder.getApBillEntryId2SeqMap();
		Map<Long, Date> apBillEntryId2ExratedateMap = feeShareDataHolder.getApBillEntryId2ExratedateMap();
		Set<Long> adjustBusApBillIds = feeShareDataHolder.getAdjustBusApBillIds();

		DynamicObject asstBillParent = (DynamicObject) costRecordEntryRow
				.getParent();
		Long calorg = asstBillParent.getDynamicObject("calorg").getLong("id");
		DynamicObject billCurrency = asstBillParent.getDynamicObject("localcurrency");
		boolean isExpenseItemFeeShare = feeShareConfigHelper.isExpenseItemFeeShare(mainEntryRow);
		long asstBillHeadId = asstBillParent.getLong("id");
		long asstBillEntryId = costRecordEntryRow.getLong("id");
		long apBillHeadId = mainEntryRow.getLong("billid");
		long apBillEntryId = mainEntryRow.getLong("billentryid");
		long shareId = ((DynamicObject) feeShareRecordEntryRow.getParent()).getLong("id");
		String accountType = costRecordEntryRow.getString("accounttype");
		boolean enablestandardcost = asstBillParent.getDynamicObject("costaccount")
				.getBoolean("enablestandardcost");
		BigDecimal shareBaseAmount = feeShareRecordEntryRow.getBigDecimal("shareamount");
		// The row's shareamount is converted for the cost record's org and local currency, using
		// the exchange rate date of the payable entry. The unconverted shareBaseAmount is still
		// needed for estimated detail records.
		BigDecimal shareBillAmount = feeShareConfigHelper.getToSourceAmt(calorg, shareBaseAmount, billCurrency,
				apBillEntryId2ExratedateMap.get(apBillEntryId));
		//预估分摊且应付单属于调整业务账单
		boolean isAdjustBusApBill = !isActualFeeShare && adjustBusApBillIds.contains(apBillHeadId);
		// 标准成本账户
		if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
			// On a standard cost account the share only becomes a fee-difference standard diff
			// bill. The cost record itself is never updated on this path.
			feeShareResultHolder.addStdDiffBill(mainEntryRow, costRecordEntryRow, shareBillAmount, shareId,
					CostAdjustBillDiffTypeEnum.FEE_DIFF.getValue(), apBillEntryId2SeqMap, isAdjustBusApBill);
			if (isActualFeeShare && isExpenseItemFeeShare) {
				// 本次本记录实际分摊金额，用于更新分摊勾稽记录中的已分摊金额
				feeShareResultHolder.addTotalShareFeeRecord(shareId, asstBillEntryId, shareBillAmount);
			}
		} else {//实际成本分摊
			//若开启标准成本，需要计算标准余额差异
			if(enablestandardcost){
				// An actual cost account in a cost account with standard cost enabled also gets a
				// fee-difference diff bill, and then continues to the actual cost handling below.
				feeShareResultHolder.addStdDiffBill(mainEntryRow, costRecordEntryRow, shareBillAmount, shareId,
						CostAdjustBillDiffTypeEnum.FEE_DIFF.getValue(), apBillEntryId2SeqMap, isAdjustBusApBill);
			}
			// When write-back is ruled out, the amount goes through an actual-cost adjust bill.
			// Otherwise the cost record amounts are updated directly and a share detail record is
			// added.
			if (feeShareConfigHelper.isNoWriteBack(costRecordEntryRow, mainEntryRow, isExpenseItemFeeShare)) {
				feeShareResultHolder.addCostAdjustBill(mainEntryRow, costRecordEntryRow, shareBillAmount, shareId,
						CostAdjustBillDiffTypeEnum.ACT_COST.getValue(), apBillEntryId2SeqMap, isAdjustBusApBill);
				if (isActualFeeShare && isExpenseItemFeeShare) {
					// 本次本记录实际分摊金额，用于更新分摊勾稽记录中的已分摊金额
					feeShareResultHolder.addTotalShareFeeRecord(shareId, asstBillEntryId, shareBillAmount);
				}
			} else {
				feeShareResultHolder.addCostRecordAmtUpdateParams(costRecordEntryRow, shareBillAmount,mainEntryRow);
				if (isActualFeeShare) {
					// Actual sharing passes the converted amount for both amount arguments.
					// Estimated sharing passes the base amount and the sequence map instead.
					feeShareResultHolder.addFeeShareDetaiRecord(mainEntryRow, costRecordEntryRow, shareBillAmount,
							shareBillAmount, shareId);
				} else {
					feeShareResultHolder.addEstFeeShareDetaiRecord(mainEntryRow, costRecordEntryRow, shareBillAmount,
							shareBaseAmount, shareId, apBillEntryId2SeqMap);
				}
			}
		}
		// This step applies to every account type, but only for actual sharing by expense item. It
		// adds the total-fee allocation update for the cost record entry and its head.
		if (isActualFeeShare && isExpenseItemFeeShare) {
			feeShareResultHolder.addCostRecordTotalFeeIsAllocateUpdateParams(shareBillAmount, asstBillEntryId,
					asstBillHeadId);
		}

	}
}
