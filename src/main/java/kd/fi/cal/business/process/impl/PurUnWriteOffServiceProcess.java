/*
 * Reverses purchase write-offs for inventory costing. doProcessor splits the write-off records
 * into batches, and each batch goes through the same steps: take an exclusive lock, find the
 * costing records the write-off produced, and add their quantities and costs back to the matching
 * status-B records. It then unaudits and deletes the linked cost adjustment bills, deletes the
 * generated child records, and returns the parent records to the un-written-off state. Helpers
 * inherited from AbstractWriteOffServiceProcess supply the locking, checking, voucher and
 * field-reset steps. Failures are not thrown to the caller; each one is recorded as an error on
 * the first bill of its batch.
 */
package kd.fi.cal.business.process.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.calculate.out.CalIntimeBufferPoolHelper;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.process.inner.PrevCostAdjustProcessHelper;
import kd.fi.cal.business.service.SyncLockHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.WhiteListHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 采购模块- 反核销
 */

public class PurUnWriteOffServiceProcess extends AbstractWriteOffServiceProcess {
	private static final Log logger = LogFactory.getLog(PurUnWriteOffServiceProcess.class);

	/**
	 * Sets the inherited calBillType to "IN" for every instance.
	 */
	public PurUnWriteOffServiceProcess() {
		super.calBillType = "IN";
	}

	@Override
	public void doProcessor(Map params, DynamicObject[] bizBills) {
		// Lists.partition needs a positive size and throws IllegalArgumentException otherwise; for
		// example, 250 bills with a size of 100 give batches of 100, 100 and 50.
		Integer batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.UN_WRITEOFF_SIZE);
		// 先按批次拆分
		List<List<DynamicObject>> subLists = Lists.partition(Arrays.asList(bizBills), batchSize);
		// 批量反核销
		subLists.forEach(subList -> {
			// Each batch is locked and processed on its own, and doProcessorJob catches every
			// Throwable, so a failing batch records its error and the later batches still run.
			this.doProcessorJob(params, subList.toArray(new DynamicObject[] {}));
		});

	}

	private void doProcessorJob(Map params, DynamicObject[] bizBills) {
		// A null or empty batch is a no-op.
		if (bizBills == null || bizBills.length < 1) {
			return;
		}
		// These ids scope the sharding hint below to the cost record shards of this batch's
		// business bills.
		Set<Long> allBizBillIds = getAllBizBillIds(bizBills);
		SyncLockHelper syncLockHelper = new SyncLockHelper(ActionEnum.PUR_UN_WRITEOFF.getValue(), bizBills);
		// The resources close in reverse order whether or not an exception is thrown; ctx.set()
		// must be called before the hint affects any query.
		try (TraceSpan span = Tracer.create("PurUnWriteOffServiceProcess-doProcessor",
				"PurUnWriteOffServiceProcess-doProcessor");
			 ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
					 new ShardingHintContext.ShardingHintCondition[] {new ShardingHintContext.ShardingHintCondition(
							 "fbizbillid", FilterType.in_range, allBizBillIds)})) {
			ctx.set();
			// 首先全部单据跨事务提交锁表
			txCommitReleaseLock(syncLockHelper);
			// 加入排他锁
			syncLockHelper.setSyncParams(params);
			//不管加锁是否失败，都不会重试，失败了直接抛异常
			syncLockHelper.setNoRetry(true);
			// lock() returns its failures as a list instead of throwing, and with noRetry set a
			// failed lock is reported at once.
			List<ErrorMsg> mutErrors = syncLockHelper.lock();
			StringBuilder sb = new StringBuilder();
			// Collecting into a HashSet keeps each distinct message only once, so their order in
			// the thrown text is not fixed.
			Set<String> errMsgs = new HashSet<String>(16);
            for (ErrorMsg err : mutErrors) {
                errMsgs.add(err.getErrorMsg());
            }
            for (String errMsg : errMsgs) {
                sb.append(errMsg);
            }
			if (sb.length() > 0) {
				// The exception is caught by the outer catch and recorded against the first bill
				// of the batch.
				throw new KDBizException(sb.toString());
			}
			logger.info("反核销调用核算接口开始。。。" + System.currentTimeMillis());
			// billno以test_delay开头的单据用来测试延时
			if (bizBills[0].getString("billno").startsWith("test_delay")) {
				logger.info("反核销测试,三分钟延时中");
				try {
					Thread.sleep(180000);
				} catch (InterruptedException e) {
					logger.info("PurUnWriteOffServiceProcess doProcessor",e);
				}
			}
			int cSize = bizBills.length;
			// writeOffIDSet holds the write-off record ids, and bizbillIds holds the header bill
			// id plus the bill id of every write-off entry.
			Set<Long> writeOffIDSet = new HashSet<>(cSize);
			Set<Long> bizbillIds = new HashSet<>(16);
			for (DynamicObject info : bizBills) {
				writeOffIDSet.add(info.getLong("id"));
				bizbillIds.add(info.getLong("billid"));
				DynamicObjectCollection writeEntryColl = info.getDynamicObjectCollection("entry");
				for (DynamicObject writeOffEntry : writeEntryColl) {
					bizbillIds.add(writeOffEntry.getLong("e_billid"));
				}
			}
			// This can throw if the costing run after the write-off has not finished; an empty
			// result means there is nothing to reverse, and the batch ends quietly.
			DynamicObject[] costRecords = checkMoreReocrd(writeOffIDSet, bizbillIds);
			if (costRecords.length == 0) {
				return;
			}
			// 校验结束，正式开始更新父单据
			ArrayList<Long> childIds = new ArrayList<>(8);
			ArrayList<Long> childEntryIds = new ArrayList<>(1024);
			// Fills childIds and childEntryIds from the loaded cost records and may reject the
			// batch.
			checkUnWriteOff(costRecords, childIds, childEntryIds, bizbillIds);
			try {
				logger.info("反核销调用核算接口：成本记录子单id:" + (childIds.isEmpty() ? "" : childIds.get(0)));
				// This is a working set that writeBackRecordB shrinks as it matches entries;
				// whatever is left gets new records from addNewRecordB, and the second write-back
				// pass then handles those entries.
				Set<Long> noWriteChildEntryIds = new HashSet<>(childEntryIds);
				// Taken before the child records are deleted in step 3, because the later steps
				// still need the ancestor ids.
				Set<Long> ancestorIds = getAllAncestorBillId(childIds);
				// 1.根据ancestorbillid和ancestorentryid找出成本记录子单据对应的B单据并写回
				// 1.1同一批次的写回
				writeBackRecordB(childIds, noWriteChildEntryIds, bizbillIds);
				// 1.2未写回的子单据分录生成新的记录
				addNewRecordB(costRecords, noWriteChildEntryIds);
				// 1.3再次写回B
				if (!noWriteChildEntryIds.isEmpty()) {
					writeBackRecordB(childIds, noWriteChildEntryIds, bizbillIds);
				}

				// 2.成本调整单删除并反审核
				//避免重复反审,查下成本调整单是哪些处理单据生成的
				Map<Long, List<String>> vouSourceMap = getVouSourceMap(new HashSet<>(childIds));

				// Four calls cover the two create types on the two entities, and the first failed
				// unaudit throws and skips every later step.
				deleteCostAdjustBill(childIds, CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue(), vouSourceMap, "cal_costadjust_subentity");
				deleteCostAdjustBill(childIds, CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue(), vouSourceMap, "cal_costadjust_subentity");
				deleteCostAdjustBill(childIds, CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue(), vouSourceMap, "cal_stdcostdiffbill");
				deleteCostAdjustBill(childIds, CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue(), vouSourceMap, "cal_stdcostdiffbill");

				// 3.删除子单据
				deletChildBills(childIds);
				// 4.删除对应的成本记录
				deleteRecordB(ancestorIds, bizbillIds);
				// 5.父单据改回未核销
				setFatherRecordUnWriteoff(ancestorIds, bizbillIds);
				// 同时清除字段
				clearWriteOffEndPeriod(ancestorIds, bizbillIds);
				// 6.反写父单据红蓝核销标记
				writeBackAncestorBillVerifyField(ancestorIds, bizbillIds);
				// 6.1 还原生成凭证标志
				writeBackIsVoucherUncheck(ancestorIds, bizbillIds);
				// 7.删除临时白名单
				deleteIepBusinesstask(childIds);

			} catch (Exception e) {
				// Rethrown so the outer catch closes the lock and records the error.
				logger.info("反核销调用核算接口报错:", e);
				throw e;
			}
			logger.info("反核销调用核算接口结束。。。" + System.currentTimeMillis());
		} catch (Throwable e) {
			// The Throwable is wrapped in an Exception for getErrorMsg and attached to the first
			// bill without being rethrown.
			syncLockHelper.close();
			addErrorMsg(bizBills[0], getErrorMsg(new Exception(e)));
		}
	}

	/**
	 * 反核销 写回 更新已核销数量，金额
	 *
	 * @param childIds
	 * @param noWriteChildEntryIds
	 * @param bizbillIds
	 */
	private void writeBackRecordB(ArrayList<Long> childIds, Set<Long> noWriteChildEntryIds, Set<Long> bizbillIds) {
		//真正 需要更新id和单据编号
		Map<Long, String> updateIdsMap = new HashMap<>(16);
		// Adds the amounts of the child records (A) back onto the status-B records that share
		// their ancestor entries, and removes every A entry it uses from noWriteChildEntryIds.
		QFilter qa = new QFilter("id", "in", childIds);
		Set<Long> ancestorIds = new HashSet<>();
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"cal_costrecord", "entry.ancestorbillid", qa.toArray(), null)) {
			for (Row row : dataSet) {
				ancestorIds.add(row.getLong("entry.ancestorbillid"));
			}
		}
		QFilter qb;
		// B candidates must reference one of the children's ancestor bills, have status B and
		// belong to this batch's business bills.
		qb = new QFilter("entry.ancestorbillid", "in", ancestorIds);
		qb.and("writeoffstatus", "=", "B");
		//父单据上bizbillid
		qb.and("bizbillid", "in", bizbillIds);

		Map<Long, Map<String, BigDecimal>> bMap = new HashMap<>(16);
		Set<Long> aIDs = new HashSet<>(16);
		// Each update adds the summed increments onto a B entry; the parameter order must match
		// the array built below, with the entry id last.
		String updateSql =
				"update t_cal_calcostrecordentry set fbaseqty = fbaseqty + ?,fmaterialcost = fmaterialcost + ?,fprocesscost = fprocesscost + ?,fstandardcost = fstandardcost + ?,flocaltax = flocaltax + ?,factualcost = factualcost + ? where fentryid = ?";
		String select = "id,entry.id,entry.baseqty,entry.materialcost,entry.processcost,"
				+ "entry.standardcost,entry.localtax,entry.actualcost,entry.ancestorentryid,writeoffperiod";
		// Joining A to B on the shared ancestor entry id gives one row per A/B entry pair.
		try (DataSet dataSetA = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"cal_costrecord", select, qa.toArray(), null);
			 DataSet dataSetB = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					 "cal_costrecord", "id,billno,entry.id,entry.ancestorentryid,writeoffperiod",
					 qb.toArray(), null);
			 DataSet joinSet = dataSetB.join(dataSetA).on("entry.ancestorentryid", "entry.ancestorentryid")
					 .select(new String[] {"id as bid", "billno", "entry.id as bentryid", "writeoffperiod as bwriteoffperiod"},
							 new String[] {"id as aid", "entry.id as aentryid", "entry.baseqty as abaseqty",
									 "entry.materialcost as amaterialcost", "entry.processcost as aprocesscost",
									 "entry.standardcost as astandardcost", "entry.localtax as alocaltax",
									 "entry.actualcost as aactualcost", "writeoffperiod as awriteoffperiod"})
					 .finish()) {
			for (Row row : joinSet) {
				//小于等于，说明A在B之前核销过
				Long aWriteoffperiod = row.getLong("awriteoffperiod");
				Long bWriteoffperiod = row.getLong("bwriteoffperiod");
				// For example, an A period of 5 with a B period of 4 is skipped, while equal
				// periods pass.
				if (aWriteoffperiod > bWriteoffperiod) {
					continue;
				}
				// Only A entries that have not been written back yet contribute.
				if (noWriteChildEntryIds.contains(row.getLong("aentryid"))) {
					aIDs.add(row.getLong("aentryid"));
					Long bEntryId = row.getLong("bentryid");
					updateIdsMap.put(row.getLong("bid"), row.getString("billno"));

					// Amounts are summed per B entry; for example, two A entries with baseqty 3
					// and 2 joined to the same B entry give an increment of 5.
					Map<String, BigDecimal> aMap = bMap.get(bEntryId);
					if (null == aMap) {
						aMap = new HashMap<>();
						aMap.put("baseqty", row.getBigDecimal("abaseqty"));
						aMap.put("materialcost", row.getBigDecimal("amaterialcost"));
						aMap.put("processcost", row.getBigDecimal("aprocesscost"));
						aMap.put("standardcost", row.getBigDecimal("astandardcost"));
						aMap.put("localtax", row.getBigDecimal("alocaltax"));
						aMap.put("actualcost", row.getBigDecimal("aactualcost"));
						bMap.put(bEntryId, aMap);
					} else {
						aMap.put("baseqty", aMap.get("baseqty").add(row.getBigDecimal("abaseqty")));
						aMap.put("materialcost", aMap.get("materialcost").add(row.getBigDecimal("amaterialcost")));
						aMap.put("processcost", aMap.get("processcost").add(row.getBigDecimal("aprocesscost")));
						aMap.put("standardcost", aMap.get("standardcost").add(row.getBigDecimal("astandardcost")));
						aMap.put("localtax", aMap.get("localtax").add(row.getBigDecimal("alocaltax")));
						aMap.put("actualcost", aMap.get("actualcost").add(row.getBigDecimal("aactualcost")));
					}
				}
			}
		}
		// This changes the caller's set, and the caller uses what remains to decide on new records
		// and the second pass.
		noWriteChildEntryIds.removeAll(aIDs);
		// The voucher state is checked, keyed by B bill id with its bill number, only when some B
		// record will be updated.
		if (!updateIdsMap.isEmpty()) {
			//校验凭证状态
			checkVoucher(updateIdsMap);
		}
		List<Object[]> paramList = new ArrayList<>(bMap.size());
		for (Map.Entry<Long, Map<String, BigDecimal>> entry : bMap.entrySet()) {
			Map<String, BigDecimal> aMap = entry.getValue();
			paramList.add(new Object[] { aMap.get("baseqty"), aMap.get("materialcost"), aMap.get("processcost"),
					aMap.get("standardcost"), aMap.get("localtax"), aMap.get("actualcost"), entry.getKey() });
		}

		if (!paramList.isEmpty()) {
			// The batch update runs under a sharding hint on t_cal_calcostrecord keyed by fid over
			// childIds.
			try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
					new ShardingHintContext.ShardingHintCondition[] {
							new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, childIds)})) {
				ctx.set();
				DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql, paramList);
			}
		}
	}

	private void deleteIepBusinesstask(ArrayList<Long> recordIds) {
		// Passes a new list built from recordIds to the white list removal.
		WhiteListHelper.deleteWhiteList("cal_costrecord_subentity", new ArrayList<>(recordIds));

	}


	/**
	 * 删除成本调整单
	 *
	 * @param childIds
	 * @param createType
	 * @param vouSourceMap
	 * @param entityNnumber
	 */
	private void deleteCostAdjustBill(ArrayList<Long> childIds, String createType,
									  Map<Long, List<String>> vouSourceMap, String entityNnumber) {
		// With no child records there are no adjustment bills to find.
		if (childIds.isEmpty()) {
			return;
		}
		QFilter q = new QFilter("entryentity.invbillid", "in", childIds).and("createtype", "=", createType);

		String fields;
		StringBuilder sbFields = new StringBuilder();
		// The select list is built from every field in the entity's metadata, joined by commas,
		// and the trailing comma is cut off at the end.
		MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(entityNnumber);
		Set<String> selectorsSet = calEntityType.getAllFields().keySet();
		for (String fieldKey : selectorsSet) {
			sbFields.append(fieldKey).append(',');
		}
		sbFields.setLength(sbFields.length() - 1);
		fields = sbFields.toString();
		DynamicObject[] infos = BusinessDataServiceHelper.load(entityNnumber, fields, new QFilter[] { q });
		if (null == infos || 0 == infos.length) {
			return;
		}
		//来源仅为C的成本调整单跳过生成凭证
		Map<String, String> ignoreVoucherMap = new HashMap<>(16);
		Set<Long> costadjustbillIds = new HashSet<>(16);
		for (DynamicObject info : infos) {
			costadjustbillIds.add(info.getLong("id"));
			for (DynamicObject entry : info.getDynamicObjectCollection("entryentity")) {
				// A bill is marked to skip voucher generation only when one of its entries'
				// sources is exactly ["C"]; ["C","D"] or ["D"] leave it unmarked, and one mark per
				// bill is enough.
				List<String> sourceMapList = vouSourceMap.get(entry.getLong("invbillid"));
				if (null == sourceMapList) {
					continue;
				}
				if (sourceMapList.size() > 1
						|| !sourceMapList.contains("C")) {
					continue;
				}
				ignoreVoucherMap.put(info.getString("id"), "1");
				break;
			}

		}
		// The unwriteoff, ishasright and ignoreValidation variables are always set, and the
		// voucher map is added only when some bill was marked.
		OperateOption op = OperateOption.create();
		if (!ignoreVoucherMap.isEmpty()) {
			op.setVariableValue("ignorevouchermap", SerializationUtils.toJsonString(ignoreVoucherMap));
		}
		//表示反核销触发的反审核
		op.setVariableValue("unwriteoff", "true");
		op.setVariableValue("ishasright", "true");
		op.setVariableValue("ignoreValidation", "true");
		logger.info("反核销调用核算接口：成本调整单反审核开始:" + infos[0].getString("billno"));
		// All loaded bills are unaudited in one call; on failure, every error message and the
		// result message are joined into one exception.
		OperationResult result = OperationServiceHelper.executeOperate("unaudit", entityNnumber, infos, op);
		if (!result.isSuccess()) {
			StringBuilder msg = new StringBuilder();
			List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
			msg.append(ResManager.loadKDString("成本调整单反审核失败：", "PurUnWriteOffServiceProcess_0", "fi-cal-business"));
			if (!errors.isEmpty()) {
				for (IOperateInfo error : errors) {
					OperateInfo operror = (OperateInfo) error;
					msg.append(operror.getMessage()).append('\n');

				}
			}
			msg.append(result.getMessage()).append('\n');
			throw new KDBizException(msg.toString());
		}
		logger.info("反核销调用核算接口：成本调整单反审核结束:" + infos[0].getString("billno"));
		logger.info("反核销调用核算接口：成本调整单反审核信息:" + result.getMessage());
		logger.info("反核销调用核算接口：成本调整单反审核成功ID:" + result.getSuccessPkIds().get(0));
		logger.info("反核销调用核算接口：成本调整单删除开始:" + costadjustbillIds);
		// Only the ids returned by the buffer pool helper are deleted, and if it returns none, the
		// deletion is skipped.
		costadjustbillIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill(entityNnumber, costadjustbillIds);
		logger.info("反核销调用核算接口：成本调整单删除开始:" + costadjustbillIds);
		if(!costadjustbillIds.isEmpty()){
			QFilter deleteFilter = new QFilter("id", "in", costadjustbillIds);
			DeleteServiceHelper.delete(entityNnumber, new QFilter[] { deleteFilter });
		}
		logger.info("反核销调用核算接口：成本调整单删除结束:" + q);

		// 采购自动调整时，同时反审核并删除关联的调整单
		if (CostAdjustBillEnum.PURCHASEAUTO.getValue().equals(createType)) {
			// This branch runs only when createType equals CostAdjustBillEnum.PURCHASEAUTO's
			// value, and it passes all loaded bill ids, not the filtered set.
			Set<Long> inAdjustIds = new HashSet<>(infos.length);
			for (DynamicObject info : infos) {
				inAdjustIds.add(info.getLong("id"));
			}
			PrevCostAdjustProcessHelper helper = new PrevCostAdjustProcessHelper();
			helper.unAduitAndDelAdjustBill(inAdjustIds);
		}

	}


	/**
	 * 删除核算单据
	 *
	 * @param ids
	 */
	private void deletChildBills(ArrayList<Long> ids) {
		// An empty list skips the delete.
		if (ids.isEmpty()) {
			return;
		}
		QFilter filter = new QFilter("id", "in", ids);
		DeleteServiceHelper.delete("cal_costrecord", new QFilter[] { filter });
	}

	/**
	 * 获取核销记录对应的成本记录，核销后的核算服务未完成时不允许反核销，没有对应记录时返回空数组
	 *
	 * @param writeOffIDSet
	 */
	private DynamicObject[] checkMoreReocrd(Set<Long> writeOffIDSet, Set<Long> bizbillIds) {
		// hasMoreRecord fills costRecordAidSet with the cost records found for these write-offs.
		int cSize = writeOffIDSet.size();
		Set<Long> costRecordAidSet = new HashSet<>(cSize);
		// For example, if write-offs 10 and 11 have no cost record and their costing is not
		// pending, the result is true with an empty set, so an empty array is returned.
		if (hasMoreRecord(writeOffIDSet, costRecordAidSet, bizbillIds) && costRecordAidSet.isEmpty()) {
			return new DynamicObject[0];
		}
		QFilter q = new QFilter("id", "in", costRecordAidSet);
		String field = getCostReorcdField();
		DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord", field,
				q.toArray());
		return costRecords;

	}

	private boolean hasMoreRecord(Set<Long> writeOffIDSet, Set<Long> costRecordAidSet, Set<Long> bizbillIds) {
		// copySet ends up holding the write-offs that have no cost record yet, and these are the
		// only ones checked later.
		Set<Long> copySet = new HashSet<>(writeOffIDSet);
		Set<Long> runningSet = new HashSet<>();
		QFilter q;
		q = new QFilter("bizbillid", "in", writeOffIDSet);
		// Write-offs that have business log rows with success '2' go into runningSet.
		q.and("success", "=", '2');
		try (DataSet rs = QueryServiceHelper.queryDataSet(this.getClass() + "hasMoreRecord", "cal_businesslog",
				"success,bizbillid", q.toArray(), null)) {
			while (rs.hasNext()) {
				runningSet.add(rs.next().getLong("bizbillid"));
			}
		}

		// Every cost record tied to a write-off entry in this batch is collected, and its
		// write-off is removed from copySet.
		q = new QFilter("entry.writeoffid", "in", writeOffIDSet);
		q.and("bizbillid", "in", bizbillIds);
		try (DataSet rs = QueryServiceHelper.queryDataSet(this.getClass() + "hasMoreRecord", "cal_costrecord",
				"id,billno,costaccount,entry.id,entry.fatherentryid,entry.writeoffid", q.toArray(), null)) {
			while (rs.hasNext()) {
				Row row = rs.next();
				costRecordAidSet.add(row.getLong("id"));
				copySet.remove(row.getLong("entry.writeoffid"));
			}
		}

		// false means every write-off already has a cost record.
		if (copySet.isEmpty()) {
			return false;
		}

		Set<Long> hasBillWriteOffSet = new HashSet<>(128);
		Set<Long> hasRedBillWriteOffSet = new HashSet<>(128);
		QFilter q1 = new QFilter("id", "in", writeOffIDSet);

		boolean isRedBlueWrite = false;
		String select = "id,billid,verifyrelation,entry.e_billid";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_verifyrecord",
				select, q1.toArray(), null)) {
			//核销的单据ID
			Set<Long> billIdSet = new HashSet<>(writeOffIDSet.size());
			//红蓝核销的单据ID
			Set<Long> redBillIdSet = new HashSet<>(writeOffIDSet.size());
			// The rows are read from a copy so that the original data set stays available for the
			// red-blue join below.
			for (Row row : dataSet.copy()) {
				billIdSet.add(row.getLong("billid"));
				String verifyRelation = row.getString("verifyrelation");
				// Only the purself and apfinself relations count as red-blue, and one such row
				// sets the flag for the whole batch.
				if (!"purself".equals(verifyRelation) && !"apfinself".equals(verifyRelation)) {
					continue;
				}
				isRedBlueWrite = true;
				redBillIdSet.add(row.getLong("entry.e_billid"));
			}
			q1 = new QFilter("bizbillid", "in", billIdSet);
			// hasBillWriteOffSet collects the write-offs whose header bill already has a cost
			// record.
			try (DataSet dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"cal_costrecord", "id,bizbillid", q1.toArray(), null);
				 DataSet joinSet = dataSet.copy().join(dataSet1).on("billid", "bizbillid")
						 .select(new String[] {"id as writeoffid"}, new String[] {"id as billid"}).finish()) {
				for (Row row : joinSet) {
					hasBillWriteOffSet.add(row.getLong("writeoffid"));
				}
			}

			// For red-blue batches, hasRedBillWriteOffSet collects the write-offs whose entry
			// bills already have a cost record.
			if (isRedBlueWrite) {
				q1 = new QFilter("bizbillid", "in", redBillIdSet);
				try (DataSet dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(),
						"cal_costrecord", "id,bizbillid", q1.toArray(), null);
					 DataSet joinSet = dataSet.join(dataSet1).on("entry.e_billid", "bizbillid")
							 .select(new String[] {"id as writeoffid"}, new String[] {"id as billid"}).finish()) {
					for (Row row : joinSet) {
						hasRedBillWriteOffSet.add(row.getLong("writeoffid"));
					}
				}
			}
		}

		// For example, write-off 11 with no cost record, listed in runningSet, with a costed
		// header bill and no red-blue flag throws; a red-blue batch throws only when both its
		// header and entry bills are costed.
		for (long id : copySet) {
			if (!runningSet.contains(id)) {
				continue;
			}
			if (isRedBlueWrite) {
				if (hasBillWriteOffSet.contains(id) && hasRedBillWriteOffSet.contains(id)) {
					throw new KDBizException(ResManager.loadKDString("核销后的存货核算服务未执行完成或者执行失败，请进入“存货核算>核算单据>服务执行日志”确认，如失败，请重新执行。",
							"PurUnWriteOffServiceProcess_7", "fi-cal-business"));
				}
				continue;
			}
			if (hasBillWriteOffSet.contains(id)) {
				throw new KDBizException(ResManager.loadKDString("核销后的存货核算服务未执行完成或者执行失败，请进入“存货核算>核算单据>服务执行日志”确认，如失败，请重新执行。",
						"PurUnWriteOffServiceProcess_7", "fi-cal-business"));
			}
		}

		// Reaching here means some write-offs lack cost records but none met a throwing condition.
		return true;
	}

}
