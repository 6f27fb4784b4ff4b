/*
 * Reverses a sales-outbound write-off in inventory costing. Write-off records are split into
 * batches sized by a database parameter, and each batch is locked and checked against costing
 * service logs and existing cost records before anything changes. For each batch, the child cost
 * records made by the write-off are found. Their entry and cost-detail amounts are added back onto
 * the status-B cost records that share an ancestor entry, and then the children are deleted and a
 * fixed series of steps is run on the ancestor records. A failure in a batch is caught, the lock
 * is closed and the error is attached to that batch's first bill.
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.service.SyncLockHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.WhiteListHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Handles unwrite-off for outbound bills, with cal_costrecord_subentity as its cost record entity;
 * each batch is processed on its own, so one failing batch does not stop the later ones.
 */
public class SalOutUnWriteOffServiceProcess  extends AbstractWriteOffServiceProcess {

	private static final Log logger = LogFactory.getLog(SalOutUnWriteOffServiceProcess.class);
	
	public SalOutUnWriteOffServiceProcess() {
		// Marks this process as working on outbound ("OUT") costing bills for the inherited logic.
		super.calBillType = "OUT";
	}
	
	@Override
	public void doProcessor(Map params, DynamicObject[] bizBills) {
		// The batch size comes from a database parameter; Guava's Lists.partition needs it to be
		// positive, so a zero or negative value fails here before any batch runs, and 250 bills
		// with a size of 100 give batches of 100, 100 and 50.
		Integer unWriteOffSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.UN_WRITEOFF_SIZE);
		List<List<DynamicObject>> partition = Lists.partition(Arrays.asList(bizBills), unWriteOffSize);
		for(List<DynamicObject> list : partition) {
			this.doProcessorJob(params, list.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 销售出库核算：反核销
	 * @param params 同步参数
	 * @param bizBills 核销记录
	 */
	private void doProcessorJob(Map params, DynamicObject[] bizBills) {
		// A null or empty batch is skipped without taking a lock.
		if(bizBills == null || bizBills.length < 1)
		{
			return;
		}
		Set<Long> allBizBillIds = getAllBizBillIds(bizBills);
		SyncLockHelper syncLockHelper = new SyncLockHelper(ActionEnum.SALE_UN_WRITEOFF.getValue(), bizBills);
		// The sharding hint limits the t_cal_calcostrecord queries in this block to rows whose
		// fbizbillid lies in the range of the batch's bill ids.
		try (TraceSpan span = Tracer.create("SalOutUnWriteOffServiceProcess-doProcessor",
				"SalOutUnWriteOffServiceProcess-doProcessor");
				ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
						new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range, allBizBillIds)});) {

			txCommitReleaseLock(syncLockHelper);
			
			//加锁
			syncLockHelper.setSyncParams(params);
			syncLockHelper.setNoRetry(true);// 反核销需要及时返回反馈
			// Lock failures come back as messages rather than exceptions; the same text from
			// several bills is kept only once before the messages are joined and thrown, and the
			// throw is then caught by the outer handler at the end of this method.
			List<ErrorMsg> lock = syncLockHelper.lock();
			StringBuilder sb = new StringBuilder();
			Set<String> errMsgs = new HashSet<>(16);
			for(ErrorMsg msg : lock)
			{
				errMsgs.add(msg.getErrorMsg());
			}

			for(String errMsg : errMsgs)
			{
				sb.append(errMsg);
			}

			if(sb.length() > 0)
			{
				throw new KDBizException(sb.toString());
			}
			logger.info("销售反核销调用核算接口开始。。。" + System.currentTimeMillis());
			// If the first bill's number starts with "test_delay", the thread sleeps three minutes
			// before the write-back begins; an interrupt is only logged, and processing then goes
			// on.
			if (bizBills[0].getString("billno").startsWith("test_delay")) {
				logger.info("反核销测试,三分钟延时中");
				try {
					Thread.sleep(3*60*1000);
				} catch (InterruptedException interruptedEx) {
					logger.info("SalOutUnWriteOffServiceProcess doProcessor", interruptedEx);
				}
			}
			int cSize = bizBills.length;
			
			//里面的id是核销子单id
			Set<Long> writeOffIDSet = new HashSet<Long>(cSize);
			//核销子单id对应的业务单据id
			Set<Long> bizbillIds = new HashSet<Long>(16);
			
			for(DynamicObject info :bizBills )
			{
				writeOffIDSet.add(info.getLong("id"));
				
				bizbillIds.add(info.getLong("billid"));
				//核销的业务单据，在执行日志的业务id中记录的是"子单id,业务id"，所以也要加上核销的业务单据的id，方便在检查核销的时候做比较
				DynamicObjectCollection writeEntryColl = info.getDynamicObjectCollection("entry");
				for (DynamicObject writeOffEntry : writeEntryColl) {
					bizbillIds.add(writeOffEntry.getLong("e_billid"));
				}

			}
			//检查多条核销记录
			DynamicObject[] costRecords = checkMoreReocrd(writeOffIDSet, bizbillIds);
			// No cost records means nothing is left to reverse, so the batch ends with no changes
			// and no error message.
			if(costRecords.length == 0)
			{
				//已核销，无可执行项
				return;
			}
			//这里则是成本记录的id
			ArrayList<Long> childIds = new ArrayList<Long>(16);
			//这里存储的是成本记录分录的id
			ArrayList<Long> childEntryIds = new ArrayList<Long>(1024);

			// checkUnWriteOff receives the two empty lists and fills them with the child record
			// ids and entry ids; the logging line below reads childIds.get(0), so at least one id
			// must be present by then.
			checkUnWriteOff(costRecords, childIds, childEntryIds, bizbillIds);

			try {
				// The set is a copy of the entry ids; writeBackRecordB removes from it every entry
				// it manages to write back, and later steps read what remains.
				Set<Long> noWriteChildEntryIds = new HashSet<>(childEntryIds);
				//获得上层成本记录单据id
				Set<Long> ancestorIds = getAllAncestorBillId(childIds);
				logger.info("销售反核销调用核算接口：成本记录子单id:" + childIds.get(0));
				//将未核销的分录数据回写到成本记录B上
				writeBackRecordB(childIds, noWriteChildEntryIds, bizbillIds);
				//将新建的记录添加到失效前的单据中
				addNewRecordB(costRecords, noWriteChildEntryIds);
				//出库直接归还序号的情况
				if(!noWriteChildEntryIds.isEmpty()){
					// This second pass runs only if entries were still left after the first pass
					// and addNewRecordB; it works on the set as the first pass already shrank it.
					writeBackRecordB(childIds, noWriteChildEntryIds, bizbillIds);
				}

				// 去掉核销标记,当出现失败时,重试一致是同一个记录 校验已经通不过,删掉之后就不会再找数据了,所以放在删子单之后
				deletChildBills(childIds,childEntryIds);
				//删除上层单据核销记录
				deleteRecordB(ancestorIds,bizbillIds);
				//设置上层单据核销状态
				setFatherRecordUnWriteoff(ancestorIds,bizbillIds);
				//清除核销结束期间
				clearWriteOffEndPeriod(ancestorIds,bizbillIds);
				//回写父单据的存货核算字段
				writeBackAncestorBillVerifyField(ancestorIds,bizbillIds);
				//回写凭证的字段
				writeBackIsVoucherUncheck(ancestorIds,bizbillIds);
				//删除白名单
				deleteIepBusinesstask(childIds);
			}catch(Exception bizEx)
			{
				logger.info("销售反核销调用核算接口报错:",bizEx);
				// The exception is logged here and rethrown, so the outer handler below still
				// closes the lock and records the error.
				throw bizEx;
			}
			logger.info("销售反核销调用核算接口结束。。。" + System.currentTimeMillis());
		}catch(Throwable e)
		{
			// Every failure, including a lock conflict or a failed check, ends here: the lock is
			// closed and the error is stored on the first bill of the batch instead of being
			// thrown to the caller.
			syncLockHelper.close();
			addErrorMsg(bizBills[0], this.getErrorMsg(new Exception(e)));
		}
	}




	/**
	 * Adds the amounts of the child (A) cost record entries back onto the status-B records that
	 * share the same ancestor entry and belong to the given business bills. The entries it writes
	 * back are removed from noWriteChildEntryIds, so the caller sees only the ones that are left.
	 */
	private void writeBackRecordB(ArrayList<Long> childIds, Set<Long> noWriteChildEntryIds, Set<Long> bizbillIds) {
		Map<Long, String> updateIdsMap = new HashMap<>();
		QFilter qa = new QFilter("id", "in", childIds);
		DataSet dataSet;
		Set<Long> ancestorIds = new HashSet<>();
		// The ancestor bill ids of the child records limit the B query to records under the same
		// ancestors.
		dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "entry.ancestorbillid", qa.toArray(), null);
		try {
			for (Row row : dataSet) {
				ancestorIds.add(row.getLong("entry.ancestorbillid"));
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}

		QFilter qb = new QFilter("entry.ancestorbillid", "in", ancestorIds);
		qb.and("writeoffstatus", "=", "B");
		qb.and("bizbillid", "in", bizbillIds);

		Map<Long, Map<String, BigDecimal>> bMap = new HashMap<>();
		Set<Long> aIDs = new HashSet<>(16);
		// The updates add to the stored values rather than replacing them, so each B entry must
		// receive its summed amount only once; bMap is keyed by B entry id for that reason.
		String updateSql = "update t_cal_calcostrecordentry set fbaseqty = fbaseqty + ?," + "fmaterialcost = fmaterialcost + ?," + "fprocesscost = fprocesscost + ?," + "fstandardcost = fstandardcost + ?," + "ffee = ffee + ?," + "flocaltax = flocaltax + ?," + "factualcost = factualcost + ? " + "where fentryid = ?";
		String updateSql_a = "update t_cal_calcostrecordentry set fmanufacturecost = fmanufacturecost + ?," + "fresource = fresource + ? " + "where fentryid = ?";
		Map<Long, Set<Long>> abIdMap = new HashMap<Long, Set<Long>>();
		// A rows carry the amounts and B rows carry the target entry ids; the join on
		// ancestorentryid pairs each A entry with every B entry from the same ancestor entry.
		DataSet dataSetA = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id,entry.id,entry.baseqty,entry.materialcost,entry.processcost,"
				+ "entry.standardcost,entry.fee,entry.manufacturecost,entry.resource,entry.localtax,entry.actualcost,entry.ancestorentryid,writeoffperiod",
				qa.toArray(), null);
		try {
			DataSet dataSetB = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
					"id,billno,entry.id,entry.ancestorentryid,writeoffperiod", qb.toArray(), null);
			try {
				DataSet joinSet = dataSetB.join(dataSetA)
						.on("entry.ancestorentryid", "entry.ancestorentryid")
						.select(new String[]{"id as bid", "billno", "entry.id as bentryid", "writeoffperiod as bwriteoffperiod"},
								new String[]{"id as aid", "entry.id as aentryid", "entry.baseqty as abaseqty", "entry.materialcost as amaterialcost",
										"entry.processcost as aprocesscost", "entry.standardcost as astandardcost", "entry.fee as afee",
										"entry.manufacturecost as amanufacturecost", "entry.resource as aresource", "entry.localtax as alocaltax",
										"entry.actualcost as aactualcost", "writeoffperiod as awriteoffperiod"}
						).finish();
				try {
					for (Row row : joinSet) {
						Long aWriteoffperiod = row.getLong("awriteoffperiod");
						Long bWriteoffperiod = row.getLong("bwriteoffperiod");
						//出库的时候，如果本次操作核销时间在A单据的核销时间之前退出
						if(aWriteoffperiod > bWriteoffperiod)
						{
							continue;
						}

						//出库的直接退回不应参与，退回序号有的直接退回，有的退回物料，特殊处理，需要在本次取消核销单查找，存在则写回，不存在则算新数据
						if(noWriteChildEntryIds.contains(row.getLong("aentryid"))){
							Long bEntryId;
							Long aEntryId;
							aIDs.add(row.getLong("aentryid"));
							// 只会取一个,用于校验
							updateIdsMap.put(row.getLong("bid"), row.getString("billno"));
							bEntryId = row.getLong("bentryid");
							aEntryId = row.getLong("aentryid");
							Set<Long> aidSet = abIdMap.get(bEntryId);
							if (aidSet == null) {
								aidSet = new HashSet<>();
								abIdMap.put(bEntryId, aidSet);
							}
							aidSet.add(aEntryId);
							// The first A row for a B entry starts its totals and later rows add
							// to them; for example, A entries with base quantities 2 and 3 on B
							// entry 7 give a total of 5 for entry 7.
							Map<String, BigDecimal> aMap = bMap.get(bEntryId);
							if (aMap == null) {
								aMap = new HashMap<>(16);
								aMap.put("baseqty", row.getBigDecimal("abaseqty"));
								aMap.put("materialcost", row.getBigDecimal("amaterialcost"));
								aMap.put("processcost", row.getBigDecimal("aprocesscost"));
								aMap.put("standardcost", row.getBigDecimal("astandardcost"));
								aMap.put("fee", row.getBigDecimal("afee"));
								aMap.put("manufacturecost", row.getBigDecimal("amanufacturecost"));
								aMap.put("resource", row.getBigDecimal("aresource"));
								aMap.put("localtax", row.getBigDecimal("alocaltax"));
								aMap.put("actualcost", row.getBigDecimal("aactualcost"));
								bMap.put(bEntryId, aMap);
							} else {
								aMap.put("baseqty", aMap.get("baseqty").add(row.getBigDecimal("abaseqty")));
								aMap.put("materialcost", aMap.get("materialcost").add(row.getBigDecimal("amaterialcost")));
								aMap.put("processcost", aMap.get("processcost").add(row.getBigDecimal("aprocesscost")));
								aMap.put("standardcost", aMap.get("standardcost").add(row.getBigDecimal("astandardcost")));
								aMap.put("fee", aMap.get("fee").add(row.getBigDecimal("afee")));
								aMap.put("manufacturecost", aMap.get("manufacturecost").add(row.getBigDecimal("amanufacturecost")));
								aMap.put("resource", aMap.get("resource").add(row.getBigDecimal("aresource")));
								aMap.put("localtax", aMap.get("localtax").add(row.getBigDecimal("alocaltax")));
								aMap.put("actualcost", aMap.get("actualcost").add(row.getBigDecimal("aactualcost")));
							}
						}
					}
				} finally {
					if (joinSet != null) {
						joinSet.close();
					}
				}
			} finally {
				if (dataSetB != null) {
					dataSetB.close();
				}
			}
		} finally {
			if (dataSetA != null) {
				dataSetA.close();
			}
		}

		//将本次能核销的去除,并不代表noWriteChildEntryIds为空
		//出库直接归还序号的存在信息,不为空
		noWriteChildEntryIds.removeAll(aIDs);
		if(!updateIdsMap.isEmpty()){
			//判断关联的凭证是否允许反核销/反结算,该方法因为是批量处理,且进入方法是都是根据单据更新校验的状态,所以不排除多个单据的凭证有一个凭证有保存的情况
			checkVoucher(updateIdsMap);
		}
		//这部分全是应该A核销到B单子上的值
		List<Object[]> paramList = new ArrayList<>(bMap.size());
		List<Object[]> paramList_a = new ArrayList<>(bMap.size());
		// Two batch statements are built per B entry: one for the seven main amount columns, one
		// for manufacturecost and resource.
		for (Map.Entry<Long, Map<String, BigDecimal>> entry : bMap.entrySet()) {
			Map<String, BigDecimal> aMap = entry.getValue();
			paramList.add(new Object[]{aMap.get("baseqty"),
					aMap.get("materialcost"),
					aMap.get("processcost"),
					aMap.get("standardcost"),
					aMap.get("fee"),
					aMap.get("localtax"),
					aMap.get("actualcost"),
					entry.getKey()});
			paramList_a.add(new Object[]{
					aMap.get("manufacturecost"),
					aMap.get("resource"),
					entry.getKey()});
		}
		if (!paramList.isEmpty())
			DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql, paramList);
		if (!paramList_a.isEmpty())
			DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql_a, paramList_a);
		// Without any A-to-B pairing there are no detail rows to move, so the method ends here.
		if (abIdMap.isEmpty())
			return;
		Set<Long> aidSet = new HashSet<>();
		for (Set<Long> set : abIdMap.values()) {
			aidSet.addAll(set);
		}
		// Cost detail rows of all matched A entries are loaded in one query and grouped by their
		// entry id.
		DynamicObjectCollection costRecordADetailArray = QueryServiceHelper.query("cal_costrecord_detail", "id,entryid,costsubelement,actualcost,unitactualcost,baseqty,"
				+ "standardcost,unitstandardcost", new QFilter("entryid", "in", aidSet).toArray());
		Map<Long, Set<DynamicObject>> aInfoMap = new HashMap<>();
		for (DynamicObject info : costRecordADetailArray) {
			Long aEntryId = info.getLong("entryid");
			Set<DynamicObject> set = aInfoMap.get(aEntryId);
			if (set == null) {
				set = new HashSet<DynamicObject>();
				aInfoMap.put(aEntryId, set);
			}
			set.add(info);
		}
		// Each A detail row is added to the B entry's detail row with the same cost subelement; a
		// B entry that has no detail row for that subelement is left unchanged by the update.
		String detailSql = "update t_cal_costrecord_detail set fbaseqty = fbaseqty + ?," + "factualcost = factualcost + ?," + "fstandardcost = fstandardcost + ? " + "where fentryid = ? and fcostsubelementid = ?";

		List<Object[]> detailParamList = new ArrayList<>();
		for (Map.Entry<Long, Set<Long>> entry : abIdMap.entrySet()) {
			Long bEntryId = entry.getKey();
			Set<Long> aEntryIds = entry.getValue();
			for (Long aEntryId : aEntryIds) {
				Set<DynamicObject> aInfoSet = aInfoMap.get(aEntryId);
				if (aInfoSet != null) {
					for (DynamicObject info : aInfoSet) {
						detailParamList.add(new Object[]{
								info.getBigDecimal("baseqty"),
								info.getBigDecimal("actualcost"),
								info.getBigDecimal("standardcost"),
								bEntryId,
								info.getLong("costsubelement")});
					}
				}
			}
		}
		if (!detailParamList.isEmpty())
			DB.executeBatch(CommonUtils.getCalDBRouteKey(), detailSql, detailParamList);
	}

	/**
	 * Removes the white-list entries kept for the given child records under the
	 * cal_costrecord_subentity entity.
	 */
	private void deleteIepBusinesstask(ArrayList<Long> recordIds) {
		WhiteListHelper.deleteWhiteList("cal_costrecord_subentity",recordIds);
	}

	/**
	 * 删除子单据
	 */
	private void deletChildBills(ArrayList<Long> ids, ArrayList<Long> childEntryIds) {
		// With no record ids nothing is deleted, not even detail rows.
		if(ids.isEmpty())
		{
			return;
		}
		QFilter filter = new QFilter("id", "in", ids);
		QFilter costRecordDetailFilter = new QFilter("entryid", "in", childEntryIds);
		// The child records are deleted by id, and their cost detail rows are deleted separately
		// by entry id.
		DeleteServiceHelper.delete("cal_costrecord", new QFilter[]{filter});
		DeleteServiceHelper.delete("cal_costrecord_detail", new QFilter[]{costRecordDetailFilter});
	}


	/**
	 * Returns the cost records whose entries refer to the selected write-off ids, loaded with the
	 * fields from getCostReorcdField(true); an empty array tells the caller that nothing is left
	 * to reverse.
	 */
	private DynamicObject[] checkMoreReocrd(Set<Long> writeOffIDSet, Set<Long> bizbillIds)
	{
		int cSize = writeOffIDSet.size();
		Set<Long> costRecordAidSet = new HashSet<Long>(cSize);//存储B单据的id
		boolean hasMorRec = hasMoreRecord(writeOffIDSet, costRecordAidSet, bizbillIds);
		// An empty result is returned only when some write-off id had no cost record and no record
		// was found at all; otherwise the found records are loaded.
		if(hasMorRec && costRecordAidSet.isEmpty())
		{
			return new DynamicObject[0];
		}
		//按成本记录id加载
		QFilter q = new QFilter("id", "in", costRecordAidSet);
		String field = getCostReorcdField(true);
		DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord_subentity", field, q.toArray());
		return costRecords;
	}

	/**
	 * Fills costRecordAidSet with the cost records linked to the write-off ids and returns true if
	 * any write-off id has no linked cost record entry. Such an id throws when a business log with
	 * success '2' exists for it and a cost record exists for its verified bill.
	 */
	private boolean hasMoreRecord(Set<Long> writeOffIDSet, Set<Long> costRecordAidSet, Set<Long> bizbillIds)
	{
		Set<Long> copySet = new HashSet<Long>(writeOffIDSet);
		Set<Long> runningSet = new HashSet<Long>();
		QFilter q = new QFilter("bizbillid", "in", writeOffIDSet);
		q.and("success", "=", '2');
		// Write-off ids whose business log has success '2' are collected for the final check.
		DataSet rs = QueryServiceHelper.queryDataSet(getClass() + "hasMoreRecord", "cal_businesslog", "success,bizbillid", q.toArray(), null);
		try
		{
			for(Row row : rs)
			{
				long bizbillId = row.getLong("bizbillid");
				runningSet.add(bizbillId);
			}
		}finally
		{
			if(rs != null)
			{
				rs.close();
			}
		}

		q = new QFilter("entry.writeoffid", "in", writeOffIDSet);
		q.and("bizbillid", "in", bizbillIds);
		DataSet rs1 = QueryServiceHelper.queryDataSet(getClass() + "hasMoreRecord",
				"cal_costrecord",
				"id,billno,costaccount,entry.id,entry.fatherentryid,entry.writeoffid", q.toArray(), null);
		try
		{
			while(rs1.hasNext())
			{
				Row row = rs1.next();
				costRecordAidSet.add(row.getLong("id"));//可能存在同一个父单据下认为不同分录有的属于上期,有的属于这期
				// Write-off ids found on a cost record entry are removed from the copy, so the
				// copy ends up holding only the ids that have no cost record.
				copySet.remove(row.getLong("entry.writeoffid"));
			}
		}finally
		{
			if(rs1 != null)
			{
				rs1.close();
			}
		}
		if (!copySet.isEmpty())
		{
			// 选择的核销记录 有之前核销过的记录 拿挑选的核销记录所在的核销单id，查询ar_verifyrecord的billid 应收单id，然后拿到应收单的id。去cal_costrecord查负债的核算单信息
			// 如果有核算单的话，说明在核销过程中，后续核算单据之前才有核算单。
			Set<Long> hasBillWriteOffSet = new HashSet<Long>(128);
			Set<Long> hasRedBillWriteOffSet = new HashSet<Long>(128);
			
			QFilter q1  = new QFilter("id", "in", writeOffIDSet);
			boolean isRedBlueWrite = false;
			DataSet dataSet = null;
			try {
				dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ar_verifyrecord",
						"id,billid,verifyrelation,entry.e_billid", q1.toArray(), null);
				Set<Long> billIdSet = new HashSet<>(writeOffIDSet.size());
				Set<Long> redBillIdSet = new HashSet<>(writeOffIDSet.size());
				
				// A copy is iterated here and used in the first join, which leaves dataSet itself
				// unread for the red-blue join below.
				for (Row row : dataSet.copy()) {
					
					billIdSet.add(row.getLong("billid"));
					String verifyRelation = row.getString("verifyrelation");						
					// If any verify record in the batch has relation salself or arfinself, the
					// flag is set for the whole batch and the entry's e_billid is collected for a
					// second lookup.
					if ("salself".equals(verifyRelation)
							|| "arfinself".equals(verifyRelation)) {// 红字核销蓝字单据
						isRedBlueWrite = true;
						redBillIdSet.add(row.getLong("entry.e_billid"));
					}
				}
				QFilter q2  = new QFilter("bizbillid", "in", billIdSet);
				DataSet dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
						"id,bizbillid", q2.toArray(), null);
				try {
					// Write-off ids whose verified bill (billid) has a cost record go into
					// hasBillWriteOffSet.
					DataSet joinSet = dataSet.copy().join(dataSet1)
							.on("billid", "bizbillid")
							.select(new String[]{"id as writeoffid"}, new String[] {"id as billid"}
							).finish();
					try {
						for (Row row : joinSet) {
							hasBillWriteOffSet.add(row.getLong("writeoffid"));							
						}
						
					} finally {
						if (joinSet != null) {
							joinSet.close();
						}
					}
				} finally {
					if (dataSet1 != null) {
						dataSet1.close();
					}
				}
				
				if (isRedBlueWrite) {
					q2  = new QFilter("bizbillid", "in", redBillIdSet);
					DataSet dataSet11 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
							"id,bizbillid", q2.toArray(), null);
					try {
						// For red-blue write-offs, write-off ids whose entry e_billid has a cost
						// record go into hasRedBillWriteOffSet.
						DataSet joinSet = dataSet.join(dataSet11)
								.on("entry.e_billid", "bizbillid")
								.select(new String[]{"id as writeoffid"}, new String[] {"id as billid"}
								).finish();
						try {
							for (Row row : joinSet) {
								hasRedBillWriteOffSet.add(row.getLong("writeoffid"));							
							}
							
						} finally {
							if (joinSet != null) {
								joinSet.close();
							}
						}
					} finally {
						if (dataSet11 != null) {
							dataSet11.close();
						}
					}
				}
			} finally {
				if (dataSet != null) {
					dataSet.close();
				}
			}
			

			
			for(long id : copySet)
			{
				if(runningSet.contains(id))
				{
					// Because the flag is set for the batch, once any red-blue row is present
					// every id needs to be in both sets to throw; otherwise being in
					// hasBillWriteOffSet is enough.
					if(isRedBlueWrite) {	
						if (hasBillWriteOffSet.contains(id))
							if(hasRedBillWriteOffSet.contains(id)) {
								throw new KDBizException(ResManager.loadKDString("核销后的存货核算服务未执行完成或者执行失败，请进入“存货核算>核算单据>服务执行日志”确认，如失败，请重新执行。",
										"PurUnWriteOffServiceProcess_7", "fi-cal-business", new Object[0]));
							}
					} else {
						if (hasBillWriteOffSet.contains(id)) {
							throw new KDBizException(ResManager.loadKDString("核销后的存货核算服务未执行完成或者执行失败，请进入“存货核算>核算单据>服务执行日志”确认，如失败，请重新执行。",
									"PurUnWriteOffServiceProcess_7", "fi-cal-business", new Object[0]));
						}
					}
				}
			}
			// True here means at least one write-off id had no cost record entry and none of them
			// hit the error above.
			return true;
		}
		return false;
	}

	/**
	 * Names cal_costrecord_subentity as the cost record entity for this process.
	 */
	@Override
	protected String getCostRecordEntity() {
		return "cal_costrecord_subentity";
	}

}
