/*
 * Runs moving-weighted-average, FIFO and standard-cost calculations under distributed locks, for
 * bill ids (adjustment and opening-balance flows) and for material-workflow cost records. Each
 * public entry point locks its ids through CalMoveDlock, runs the calculators, and in its finally
 * block hands the locks to releaseLock, which closes them only when the current transaction ends.
 * Moving-average runs go through doCal, and doCalThrowExp turns the error rows it returns into one
 * KDBizException. The workflow path chains moving-average, standard cost and per-account FIFO, all
 * given one group-cost map.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.fi.cal.business.process.inner.CalMoveDlock;

public class CalMoveInvoker {
	
	/**
	 * 分摊单计算
	 * @param billIds
	 * @param entityName
	 * @param opType
	 */
	public void doCalAdjBill(Long[] billIds, String entityName, String opType) {
		// Locks are collected here so the finally block can pass on whatever was acquired; if
		// locking itself throws, the list is still empty and nothing is closed.
		List<DLock> locks = new ArrayList<>(16);
		try {
			CalMoveDlock calMoveDlock = new CalMoveDlock();
			// Duplicate ids are collapsed only for locking; the calculator still receives the
			// original array.
			Set<Long> billIdSets = new HashSet<>(Arrays.asList(billIds));
			//计算分摊单加锁
			Map<String, DLock> keyLockMap = calMoveDlock.addLockBatchByCostAdjust(billIdSets);
			locks.addAll(keyLockMap.values());
			// The moving-average run is wrapped in an Algo context that try-with-resources closes;
			// the opening-balance path below runs without one.
			try (AlgoContext context = Algo.newContext()) {
				// A null cost account makes doCal choose the constructor overload that takes an
				// empty string.
				doCalThrowExp(billIds, entityName, opType, null);
			}
		} finally {
			releaseLock(locks);
		}
		
	}
	
	/**
	 * 分摊单FIFO计算
	 * @param billIds
	 * @param entityName
	 * @param opType
	 */
	public void doCalAdjBillFifo(Long[] billIds, String entityName, String opType, long costAccountId) {
		List<DLock> locks = new ArrayList<>(16);
		try {
			CalMoveDlock calMoveDlock = new CalMoveDlock();
			Set<Long> billIdSets = new HashSet<>(Arrays.asList(billIds));
			//计算分摊单加锁
			Map<String, DLock> keyLockMap = calMoveDlock.addLockBatchByCostAdjust(billIdSets);
			locks.addAll(keyLockMap.values());
			// FIFOCalculate is run directly, so its failures are not gathered and joined the way
			// doCalThrowExp does for moving-average errors.
			FIFOCalculate fifoCal = new FIFOCalculate(billIds, entityName, opType, costAccountId);
			fifoCal.calculate();
		} finally {
			releaseLock(locks);
		}
	}

	/**
	 * Nothing is closed immediately: the listener closes every lock once TX reports the
	 * transaction ended, whatever its boolean flag, so the locks stay held while the calculation's
	 * changes are still pending.
	 */
	private void releaseLock(List<DLock> locks) {
		CommitListener commitListener = new CommitListener() {
			public void onEnded(boolean b) {
				for (DLock lock : locks) {
					lock.close();
				}
			}
		};
		TX.addCommitListener(commitListener);
	}
	
	/**
	 * 期初计算
	 * @param billIds
	 * @param entityName
	 * @param opType
	 * @param costAccId
	 */
	public void doCalInitBill(Long[] billIds, String entityName, String opType, long costAccId) {
		List<DLock> locks = new ArrayList<>(16);
		try {
			CalMoveDlock calMoveDlock = new CalMoveDlock();
			Set<Long> billIdSets = new HashSet<>(Arrays.asList(billIds));
			//期初计算单据加锁
			Map<String, DLock> keyLockMap = calMoveDlock.addLockBatchByInitCalBill(billIdSets);
			locks.addAll(keyLockMap.values());
			// Unlike the adjustment path, the cost account id is passed through, so doCal selects
			// the long overload.
			doCalThrowExp(billIds, entityName, opType, costAccId);
		} finally {
			releaseLock(locks);
		}
		
	}
	
	/**
	 * 期初FIFO计算
	 * @param billIds
	 * @param entityName
	 * @param opType
	 * @param costAccountId
	 */
	public void doCalInitBillFifo(Long[] billIds, String entityName, String opType, long costAccountId) {
		List<DLock> locks = new ArrayList<>(16);
		try {
			CalMoveDlock calMoveDlock = new CalMoveDlock();
			Set<Long> billIdSets = new HashSet<>(Arrays.asList(billIds));
			//期初计算单据加锁
			Map<String, DLock> keyLockMap = calMoveDlock.addLockBatchByInitCalBill(billIdSets);
			locks.addAll(keyLockMap.values());
			FIFOCalculate cal = new FIFOCalculate(billIds, entityName, opType, costAccountId);
			cal.calculate();
		} finally {
			releaseLock(locks);
		}
	}
	
	/**
	 * 计算异常直接抛出
	 * @param billIds
	 * @param entityName
	 * @param opType
	 * @param costAccId
	 */
	public void doCalThrowExp(Long[] billIds, String entityName, String opType, Long costAccId) {
		//计算
		Collection<Object[]> errorBillInfo = doCal(billIds, entityName, opType, costAccId);
		// Element 1 of each error row holds the message text. A null or empty collection returns
		// normally; otherwise the joined text is non-empty, because even a null message appends
		// the word null, and the exception is thrown.
		if (errorBillInfo != null) {
			StringBuilder errorMsgSb = new StringBuilder();
			for (Object[] objs : errorBillInfo) {
				String errorMsg = (String) objs[1];
				errorMsgSb.append(errorMsg).append("\r\n");
			}
			if (errorMsgSb.length() > 0) {
				throw new KDBizException(errorMsgSb.toString());
			}

		}
		
	}
	
	/**
	 * MoveAddAverageCalculate移动加权计算工具类
	 * 
	 * @param billIds
	 * @param entityName
	 * @param opType
	 * @param costAccId
	 * @return
	 */
	private Collection<Object[]> doCal(Long[] billIds, String entityName, String opType, Long costAccId) {
		MoveAddAverageCalculate4Sync calMov;
		if (costAccId == null) {
			calMov = new MoveAddAverageCalculate4Sync(billIds, entityName, opType, "");
		} else {
			calMov = new MoveAddAverageCalculate4Sync(billIds, entityName, opType, costAccId.longValue());
		}
		//计算前置准备
		DataSet dataSet = calMov.beforeCalculate();
		//计算
		Collection<Object[]> errorBillInfo = calMov.doCalculate(dataSet);
		return errorBillInfo;
	}
	

	/**
	 * 物料工作流时，执行移动加权、标准成本及先进先出计算。
	 * 
	 * @param notCalculatedCostRecordEntry
	 * @param costRecordIdSet
	 * @param totalGroupCost
	 * @param costAcctIds
	 */
	public void doCalMoveAndFifoByMatWf(Map<Long, DynamicObject> notCalculatedCostRecordEntry, Set<Long> costRecordIdSet,
			Map<String, BigDecimal> totalGroupCost, Set<Long> costAcctIds) {
		Map<String, DLock> keyLockMap = new HashMap<>(16);
		// Returns before any lock is taken when there are no uncalculated entries.
		if (notCalculatedCostRecordEntry.isEmpty()) {
			return;
		}
		List<DLock> locks = new ArrayList<>(16);
		try {
			CalMoveDlock calMoveDlock = new CalMoveDlock();
			//加锁
			keyLockMap = calMoveDlock.addLockBatchByCostRecordId(costRecordIdSet);
			locks.addAll(keyLockMap.values());
			MoveAddAverageCalculate4Sync movedCalculator = new MoveAddAverageCalculate4Sync(
					costRecordIdSet.toArray(new Long[costRecordIdSet.size()]),
					notCalculatedCostRecordEntry.keySet().toArray(new Long[notCalculatedCostRecordEntry.size()]),
					"cal_costrecord", "1");
			StandardCostCalculate standardCalculator = new StandardCostCalculate(costRecordIdSet,
					notCalculatedCostRecordEntry.keySet());
			// All three calculators receive the same totalGroupCost map instance.
			standardCalculator.putGroupCost(totalGroupCost);
			movedCalculator.putGroupCost(totalGroupCost);

			DataSet dataSet = movedCalculator.beforeCalculate();
			// 返回错误信息
			Collection<Object[]> errorMsgs = movedCalculator.doCalculate(dataSet);
			// 抛出移动计算异常
			showCalMoveErrorMsgs(errorMsgs);
			standardCalculator.calculate();
			// FIFO runs once per cost account, each run limited to the uncalculated entry ids of
			// the locked cost records; an empty account set skips FIFO entirely.
			for (Long costAcctId : costAcctIds) {
				FIFOCalculate fifoCal = new FIFOCalculate(costRecordIdSet.toArray(new Long[0]), "cal_costrecord",
						"1", costAcctId.longValue());
				fifoCal.setBillEntryIds(notCalculatedCostRecordEntry.keySet().toArray(new Long[notCalculatedCostRecordEntry.size()]));
				fifoCal.putGroupCost(totalGroupCost);
				fifoCal.calculate();
			}
		} finally {
			releaseLock(locks);
		}

	}
	
	/**
	 * Messages are joined with a plain newline, and any non-empty collection throws, whatever the
	 * message text.
	 */
	private void showCalMoveErrorMsgs(Collection<Object[]> errorMsgs) {
		if (errorMsgs != null && !errorMsgs.isEmpty()) {
			StringBuilder errMsg = new StringBuilder();
			for (Object[] errorMsgObjs : errorMsgs) {
				String errorMsg = (String) errorMsgObjs[1];
				errMsg.append(errorMsg).append("\n");
			}
			throw new KDBizException(errMsg.toString());
		}
	}
}
