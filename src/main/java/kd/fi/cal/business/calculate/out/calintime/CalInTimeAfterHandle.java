/*
 * Runs the follow-up work after an in-time costing pass, using the shared CalInTimeContext for the
 * current entity, the balance-model flag and several id maps. afterCalInTime picks handlers by the
 * current entity: cost record, cost adjust bill or init bill. It sends posIds to a posting handler
 * and revIds to a reversal handler. Each balance step either calls the old-model calculators or
 * invokes the new balance operation. For cost records, the linked business bills are run through
 * audit or unaudit sync processes, and any locks left in each process context are released. A
 * commit listener then reruns error handling for those bills in a new transaction once the outer
 * transaction commits.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.business.adjbill.OrderDiffAdjBillCreateHelper;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.balance.InitBillOldBalanceCalculator;
import kd.fi.cal.business.balance.PurPriceDiffCalculator;
import kd.fi.cal.business.process.impl.SyncBizBill4AfterAuditNewServiceProcess;
import kd.fi.cal.business.process.impl.SyncBizBill4UnAuditServiceProcess;
import kd.fi.cal.business.process.inner.CostRecordAuditInvoker;
import kd.fi.cal.business.service.CalProcessContext;
import kd.fi.cal.business.service.CalProcessReExcuteHandle;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDLockHelper;

public class CalInTimeAfterHandle {
	/**
	 * Shared state for every handler; afterRevCalInTimeCostAdj also changes its need-delete cost
	 * adjust id set in place.
	 */
	private final CalInTimeContext calInTimeContext;

	public CalInTimeAfterHandle(CalInTimeContext calInTimeContext) {
		this.calInTimeContext = calInTimeContext;
	}

	/**
	 * Does nothing unless both the given ids and the context's OmIn map are non-empty. The order
	 * is: create cost adjust bills from the loaded cost record subentities, then update balances,
	 * then run cost record audit. The balance model is read from CalBalanceModelHelper here, not
	 * from the context flag.
	 */
	public void afterOmInWfCalInTime(Set<Long> wfSucessRecIds) {
		if (wfSucessRecIds.isEmpty()) {
			return;
		}
		// The copied key set holds entry ids and is passed to the old-model update as entry ids,
		// while wfSucessRecIds goes along as record ids.
		Set<Long> omInCostRecordEids = new HashSet<>(calInTimeContext.getOmInEidBillIdMap().keySet());
		if (!omInCostRecordEids.isEmpty()) {
			// 生成成本调整单
			DynamicObject[] costRecordDyc = BusinessDataServiceHelper.load(wfSucessRecIds.toArray(),
					MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity"));
			OrderDiffAdjBillCreateHelper adjBillHelper = new OrderDiffAdjBillCreateHelper(false, costRecordDyc);
			adjBillHelper.createCostAdjustBill(null, null);
			// 更新余额
			boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
			if (isNewBalance) {
				updateNewBalance(wfSucessRecIds);
			} else {
				updateBalance(omInCostRecordEids, wfSucessRecIds);
			}

			// 执行成本记录审核处理
			new CostRecordAuditInvoker().invoke(wfSucessRecIds);
		}
	}

	/**
	 * Posting runs before reversal. An entity outside the three names runs nothing, and at most
	 * one posting and one reversal handler run per call because the names are mutually exclusive.
	 */
	public void afterCalInTime(Set<Long> posIds, Set<Long> revIds) {
		String entity = calInTimeContext.getCurEntity();
		if ("cal_costrecord".equals(entity)) {
			afterPosCalInTimeCostRecord(posIds);
		}
		if ("cal_costadjustbill".equals(entity)) {
			afterPosCalInTimeCostAdj(posIds);
		} else if ("cal_initbill".equals(entity)) {
			afterPosCalInTimeInitBill(posIds);
		}
		// 重新核算执行反审核
		if ("cal_costrecord".equals(entity)) {
			afterRevCalInTimeCostRecord(revIds);
		} else if ("cal_costadjustbill".equals(entity)) {
			afterRevCalInTimeCostAdj(revIds);
		} else if ("cal_initbill".equals(entity)) {
			afterRevCalInTimeInitBill(revIds);
		}
	}

	/**
	 * Reverses the init-bill balance effect: an old-model unaudit update on the loaded bills, or
	 * the new-model reverse operation on the bill ids.
	 */
	private void afterRevCalInTimeInitBill(Set<Long> ids) {
		if (ids.isEmpty()) {
			return;
		}
		if (!calInTimeContext.isNewBalance()) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_initbill");
			DynamicObject[] billDycs = BusinessDataServiceHelper.load(ids.toArray(), entityType);
			new InitBillOldBalanceCalculator().updateUnAudit(billDycs);
		} else {
			BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
			balanceOpInvoker.setEntity("cal_initbill");
			balanceOpInvoker.invokeBalReverseOp(ids, null);
		}
	}

	/**
	 * Mirror of the init-bill reversal, applying the audit update or the forward balance operation
	 * instead.
	 */
	private void afterPosCalInTimeInitBill(Set<Long> ids) {
		if (ids.isEmpty()) {
			return;
		}
		if (!calInTimeContext.isNewBalance()) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_initbill");
			DynamicObject[] billDycs = BusinessDataServiceHelper.load(ids.toArray(), entityType);
			new InitBillOldBalanceCalculator().updateAudit(billDycs);
		} else {
			BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
			balanceOpInvoker.setEntity("cal_initbill");
			balanceOpInvoker.invokeBalOp(ids, null);
		}
	}

	/**
	 * The old model works on entry ids, so the bills' entry ids are queried first and both the
	 * balance and the purchase price difference are updated from them. If no entries come back,
	 * nothing is updated. The new model is given the bill ids directly.
	 */
	private void afterPosCalInTimeCostAdj(Set<Long> ids) {
		if (ids.isEmpty()) {
			return;
		}
		if (!calInTimeContext.isNewBalance()) {
			BalanceCalculator calculator = new BalanceCalculator();
			Set<Long> entryIdSet = new HashSet<>(16);
			QFilter billIdFilter = new QFilter("id", "in", ids);
			DataSet adjDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill",
					"entryentity.id as entryid", billIdFilter.toArray(), null);
			for (Row row : adjDs) {
				entryIdSet.add(row.getLong("entryid"));
			}
			if (!entryIdSet.isEmpty()) {
				calculator.updateBalance4CostAdjust(entryIdSet.toArray());
				new PurPriceDiffCalculator().updatePurPriceDiff4CostAdjust(entryIdSet.toArray());
			}
		} else {
			BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
			balanceOpInvoker.setEntity("cal_costadjust_subentity");
			balanceOpInvoker.invokeBalOp(ids, null);
		}
	}

	/**
	 * Undoes the cost adjust balance effect in the same two ways as posting. It then deletes the
	 * generated bills that were reversed in this call.
	 */
	private void afterRevCalInTimeCostAdj(Set<Long> ids) {
		if (ids.isEmpty()) {
			return;
		}
		if (!calInTimeContext.isNewBalance()) {
			BalanceCalculator calculator = new BalanceCalculator();
			Set<Long> entryIdSet = new HashSet<>(16);
			QFilter billIdFilter = new QFilter("id", "in", ids);
			DataSet adjDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill",
					"entryentity.id as entryid", billIdFilter.toArray(), null);
			for (Row row : adjDs) {
				entryIdSet.add(row.getLong("entryid"));
			}
			if (!entryIdSet.isEmpty()) {
				calculator.updateBalance4CostAdjustDel(entryIdSet.toArray());
				new PurPriceDiffCalculator().updatePurPriceDiff4CostAdjustDel(entryIdSet.toArray());
			}
		} else {
			BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
			balanceOpInvoker.setEntity("cal_costadjust_subentity");
			balanceOpInvoker.invokeBalReverseOp(ids, null);
		}

		// Narrows the context set in place to bills reversed now; for example, a need-delete set
		// {1,2,3} and ids {2,4} leave {2}.
		calInTimeContext.getNeedDelCostAdjustIds().retainAll(ids);
		if (calInTimeContext.getNeedDelCostAdjustIds().isEmpty()) {
			return;
		}
		// 成本调整单只删除非手工创建的
		QFilter idsFilter = new QFilter("id", "in", calInTimeContext.getNeedDelCostAdjustIds());
		QFilter createTypeFilter = new QFilter("createtype", "!=",
				CostAdjustBilCreateTypeEnum.HAND.getValue());
		DeleteServiceHelper.delete("cal_costadjust_subentity", new QFilter[] { idsFilter, createTypeFilter });

		// 删除成本调整单关联的余额记录
		QFilter filter = new QFilter("costadjustbillid", "in", calInTimeContext.getNeedDelCostAdjustIds());
		DeleteServiceHelper.delete("cal_balance_costadjust", new QFilter[] { filter });

	}

	/**
	 * Each business bill is unaudited with its own process and context. This lets the nocalbill
	 * flag be set per bill and the locks be released bill by bill.
	 */
	private void afterRevCalInTimeCostRecord(Set<Long> ids) {
		if (ids.isEmpty()) {
			return;
		}
		// 根据成本记录ID 查询业务单据ID
		Map<String, Set<Long>> entityBizBillIds = this.getEntityBizBillIdsMap(ids);
		Map<Long, Long> noCalEidBillIdMap = calInTimeContext.getNoCalEidBillIdMap();
		Map<Long, Long> costRecIdBizBillIdMap = calInTimeContext.getCostRecIdBizBillIdMap();
		Set<Long> noCalBizBillIds = new HashSet<>(16);
		// Collects the business bills of no-cal cost records, leaving out records also present in
		// the OmIn map.
		for (Map.Entry<Long, Long> noCalEidBillIdEnt : noCalEidBillIdMap.entrySet()) {
			Long billId = noCalEidBillIdEnt.getValue();
			if (calInTimeContext.getOmInEidBillIdMap().containsValue(billId)) {
				continue;
			}
			// A cost record with no mapping adds null, which matches no bill id in the contains
			// check below.
			Long bizBillId = costRecIdBizBillIdMap.get(billId);
			noCalBizBillIds.add(bizBillId);
		}

		for (Map.Entry<String, Set<Long>> entityBizBillIdsEntry : entityBizBillIds.entrySet()) {
			String entity = entityBizBillIdsEntry.getKey();
			Set<Long> bizBillIds = entityBizBillIdsEntry.getValue();
			// 执行反审核
			DynamicObject[] simpleBillDycs = this.getSimpleBillDycs(entity, bizBillIds);
			for (DynamicObject simpleBillDyc : simpleBillDycs) {
				SyncBizBill4UnAuditServiceProcess process = new SyncBizBill4UnAuditServiceProcess();
				CalProcessContext calProcessContext = new CalProcessContext();
				process.setCalProcessContext(calProcessContext);
				try {
					if (noCalBizBillIds.contains(simpleBillDyc.getLong("id"))) {
						calProcessContext.putCustomerParams("nocalbill", "TRUE");
					}
					process.doProcessor(null, simpleBillDyc);
				} finally {
					this.removeDLock(calProcessContext);
				}
			}
		}
		// Lists are built outside the listener so the listener captures a finished, effectively
		// final map.
		Map<String, List<Long>> entityBizBillIdList = new HashMap<>(16);
		for (Map.Entry<String, Set<Long>> entityBizBillIdsEnt : entityBizBillIds.entrySet()) {
			String entity = entityBizBillIdsEnt.getKey();
			Set<Long> bizBillIds = entityBizBillIdsEnt.getValue();
			entityBizBillIdList.put(entity, new ArrayList<>(bizBillIds));
		}
		// The listener runs only after the surrounding transaction commits, and it opens its own
		// transaction so the error rerun sees the committed results.
		TX.addCommitListener(new CommitListener() {
			public void onCommitted() {
				// 事务提交后重新执行业务单据的错误处理
				try (TXHandle tx = TX.requiresNew()) {
					CalProcessReExcuteHandle calProcessReExcuteHandle = new CalProcessReExcuteHandle();
					calProcessReExcuteHandle.autoExeCurBizBillErrorLog(entityBizBillIdList);
					calProcessReExcuteHandle.handle(entityBizBillIdList);
				}
			}
		});

	}

	/**
	 * Removes no-cal cost record ids from the caller's set in place. It then splits the remainder:
	 * records neither OmIn nor finished get the normal after-audit sync, and successful OmIn
	 * records that are not finished go to afterOmInWfCalInTime. For example, success {1,2,3,4},
	 * OmIn {3,4} and finished {2,4} give ids {1} and wfSucessRecIds {3}.
	 */
	private void afterPosCalInTimeCostRecord(Set<Long> sucessCostRecordIds) {
		sucessCostRecordIds.removeAll(calInTimeContext.getNoCalEidBillIdMap().values());
		if (sucessCostRecordIds.isEmpty()) {
			return;
		}
		// 查询单据状态为C的成本记录
		Set<Long> otherFinishedIds = this.getFinishedCostRecordIds(sucessCostRecordIds);

		// 排除OmIn及已完成的成本记录
		Set<Long> ids = new HashSet<>(sucessCostRecordIds);
		Set<Long> omInCostRecordIds = new HashSet<>(calInTimeContext.getOmInEidBillIdMap().values());
		ids.removeAll(omInCostRecordIds);
		ids.removeAll(otherFinishedIds);

		// OmIn成功的成本记录，执行后续处理
		Set<Long> wfSucessRecIds = new HashSet<>(sucessCostRecordIds);
		wfSucessRecIds.retainAll(omInCostRecordIds);
		wfSucessRecIds.removeAll(otherFinishedIds);
		afterOmInWfCalInTime(wfSucessRecIds);

		// 根据成本记录ID 查询业务单据ID
		Map<String, Set<Long>> entityBizBillIds = this.getEntityBizBillIdsMap(ids);

		for (Map.Entry<String, Set<Long>> entityBizBillIdsEntry : entityBizBillIds.entrySet()) {
			String entity = entityBizBillIdsEntry.getKey();
			Set<Long> bizBillIds = entityBizBillIdsEntry.getValue();
			if (bizBillIds.isEmpty()) {
				continue;
			}
			// 执行审核后处理
			DynamicObject[] simpleBillDycs = this.getSimpleBillDycs(entity, bizBillIds);
			// A single process handles all bills of one entity as one array. This differs from the
			// per-bill unaudit path.
			SyncBizBill4AfterAuditNewServiceProcess process = new SyncBizBill4AfterAuditNewServiceProcess();
			CalProcessContext calProcessContext = new CalProcessContext();
			process.setCalProcessContext(calProcessContext);
			try {
				process.doProcessor(null, simpleBillDycs);
			} finally {
				this.removeDLock(calProcessContext);
			}
		}
		Map<String, List<Long>> entityBizBillIdList = new HashMap<>(16);
		for (Map.Entry<String, Set<Long>> entityBizBillIdsEnt : entityBizBillIds.entrySet()) {
			String entity = entityBizBillIdsEnt.getKey();
			Set<Long> bizBillIds = entityBizBillIdsEnt.getValue();
			entityBizBillIdList.put(entity, new ArrayList<>(bizBillIds));
		}
		// These bills come from every OmIn record in the context, not only the successful ones.
		// Because put replaces lists, an entity present in both maps keeps only the OmIn bills.
		Map<String, Set<Long>> omEntityBizBillIds = this.getEntityBizBillIdsMap(omInCostRecordIds);
		for (Map.Entry<String, Set<Long>> omEntityBizBillIdsEnt : omEntityBizBillIds.entrySet()) {
			String entity = omEntityBizBillIdsEnt.getKey();
			Set<Long> bizBillIds = omEntityBizBillIdsEnt.getValue();
			entityBizBillIdList.put(entity, new ArrayList<>(bizBillIds));
		}
		TX.addCommitListener(new CommitListener() {
			public void onCommitted() {
				// 事务提交后重新执行业务单据的错误处理
				try (TXHandle tx = TX.requiresNew()) {
					CalProcessReExcuteHandle calProcessReExcuteHandle = new CalProcessReExcuteHandle();
					calProcessReExcuteHandle.autoExeCurBizBillErrorLog(entityBizBillIdList);
					calProcessReExcuteHandle.handle(entityBizBillIdList);
				}
			}
		});

	}

	/**
	 * Returns the ids whose billstatus is "C", queried in a new transaction separate from the
	 * caller's.
	 */
	private Set<Long> getFinishedCostRecordIds(Set<Long> sucessCostRecordIds) {
		Set<Long> finishedIds = new HashSet<>(16);
		String billStatus = "C";
		String entityName = "cal_costrecord";
		QFilter idsF = new QFilter("id", "in", sucessCostRecordIds);
		QFilter statusF = new QFilter("billstatus", "=", billStatus);
		try (TXHandle txHandle = TX.requiresNew()) {
			DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, "id",
					new QFilter[] { idsF, statusF }, null);
			for (Row row : billDs) {
				Long billId = row.getLong("id");
				finishedIds.add(billId);
			}
		}
		return finishedIds;
	}

	/**
	 * Locks that sync processes leave in the context are closed here. Clearing the map afterwards
	 * keeps a later call on the same context from closing them twice.
	 */
	private void removeDLock(CalProcessContext calProcessContext) {
		Map<String, DLock> lockMap = calProcessContext.getLockMap();
		if (lockMap == null || lockMap.isEmpty()) {
			return;
		}
		for (DLock lock : lockMap.values()) {
			lock.close();
		}
		lockMap.clear();
	}

	/**
	 * Groups business bill ids by their business form id. Empty input returns an empty map without
	 * querying.
	 */
	private Map<String, Set<Long>> getEntityBizBillIdsMap(Set<Long> ids) {
		Map<String, Set<Long>> entityBizBillIds = new HashMap<>(16);
		if (ids.isEmpty()) {
			return entityBizBillIds;
		}
		QFilter idFilter = new QFilter("id", "in", ids);
		DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"cal_costrecord", "bizentityobject,bizbillid", new QFilter[] { idFilter }, null);
		for (Row row : costRecordDs) {
			Set<Long> bizBillIds = entityBizBillIds.computeIfAbsent(row.getString("bizentityobject"),
					k -> new HashSet<>(16));
			bizBillIds.add(row.getLong("bizbillid"));
		}
		return entityBizBillIds;
	}

	/**
	 * Loads header fields only. The main-org field name comes from each form's metadata, so the
	 * selector changes per form.
	 */
	private DynamicObject[] getSimpleBillDycs(String formId, Collection<Long> bizBillIds) {
		QFilter qFilter = new QFilter("id", "in", bizBillIds);
		StringBuilder selector = new StringBuilder();
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
		String mainOrgName = dataEntityType.getMainOrg();
		selector.append("id").append(",").append("billno").append(",")
				.append("billstatus").append(",").append(mainOrgName).append(",").append("auditor")
				.append(",").append("modifytime").append(",").append("auditdate");
		DynamicObject[] billDycs = BusinessDataServiceHelper.load(formId, selector.toString(),
				new QFilter[] { qFilter });
		return billDycs;
	}

	private void updateNewBalance(Set<Long> balIdSet) {
		new BalanceOpInvoker().invokeCostRecordUpdateBalOp(balIdSet, BalanceSourceEnum.WRITE_OFF);
	}

	/**
	 * The lock key carries the account id, so updates serialize per account. Release is registered
	 * to happen after the transaction ends before locking, so the lock is held past the trace span
	 * until then.
	 */
	private void updateBalance(Set<Long> entryIds, Set<Long> ids) {
		String acctId = CacheKeyUtil.getAcctId();
		String lockKey = "fi-cal-billsynclock_updatebal" + acctId;
		DLock dlock = DLock.createReentrant(lockKey, "fi-cal-billsynclock_updatebal");
		CalDLockHelper.releaseLockAfterTxEnd(Collections.singletonList(dlock));
		try (TraceSpan span = Tracer.create("CalInTimeAfterHandle-updateBalance",
				"CalInTimeAfterHandle-updateBalance")) {
			dlock.lock();
			new BalanceCalculator().updateBalance4Others(entryIds.toArray(), BalanceSourceEnum.WRITE_OFF, ids);
		}
	}

}
