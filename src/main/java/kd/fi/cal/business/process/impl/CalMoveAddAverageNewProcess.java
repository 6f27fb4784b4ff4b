/*
 * Performs real-time costing for audited business bills whose cost records use moving weighted
 * average, FIFO or standard cost. doProcessor queries the matching cost records and sorts them by
 * bill, by costing method and by direction. It flags bills whose grouped or charged-off source
 * bills are not yet costed for retry, optionally pre-calculates moving-average prices, and then
 * takes locks. Then it either costs outbound moving average, FIFO and standard group cost,
 * followed by the same three for inbound, or, when entry-split real-time costing is on, hands the
 * records to a buffer pool instead. Instance fields pass state between these steps: the
 * group-to-target-bill map feeds standard-cost group pricing, and the pre-calculated price maps
 * feed every moving-average run.
 */
package kd.fi.cal.business.process.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.business.bizfinint.BizFinIntOrderRedisLock;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.calculate.out.FIFOCalculate;
import kd.fi.cal.business.calculate.out.IntimeBufferPoolHandle;
import kd.fi.cal.business.calculate.out.MoveAddAverageCalculate4Sync;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.process.inner.CalMoveDlock;
import kd.fi.cal.business.process.inner.OmInBillInfoHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalCustomEventCallHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.sdk.fi.cal.extpoint.calintime.ICalMoveGroupCost;

/**
 * Processor whose fields are filled during doProcessor and read by later steps of the same call.
 * This class does not clear them.
 */
public class CalMoveAddAverageNewProcess extends AbstractBizProcessor
{
	
	/**
	 * Writes the group maps to the info log so group matching can be traced.
	 */
	private static final Log logger = LogFactory.getLog(CalMoveAddAverageNewProcess.class);
	
	/**
	 * Entity numbers of the outsourced-inbound bill types, loaded at the start of doProcessor.
	 * Both outsourced-inbound filters do nothing unless the current bill entity is in this set.
	 */
	private  Set<String> omInBills=new HashSet<String>(16);
	
	/**
	 * Value passed to OmInBillInfoHelper.getSubTypeAndBizId when it picks the outsourced-inbound
	 * bills to drop from costing.
	 */
	private static final String NO_FEED="N";
	
	//成组-根据组id找到单子ID
 	private Map<String, Set<Long>> billGroupIdTgtBillIdMap = new HashMap<>(16);
	
	/**
	 * Zero-price results from doCalMovePreCal, keyed by Long. The same map object is handed to
	 * every later doCalMoved run.
	 */
	private Map<Long,CostPriceResultInfo> preZeroPrice=new HashMap<>(16);
	
	/**
	 * Negative-price results from pre-calculation, shared with each doCalMoved run in the same
	 * way.
	 */
	private Map<Long,CostPriceResultInfo> preNegativePrice=new HashMap<>(16);
	
	/**
	 * Negative-quantity results from pre-calculation, shared with each doCalMoved run in the same
	 * way.
	 */
	private Map<Long,CostPriceResultInfo> preNegativeQty=new HashMap<>(16);
	
	/**
	 * Entry ids collected during pre-calculation. doCalMoved gives each run a fresh copy, so
	 * whatever one run does to its set does not reach the next run.
	 */
	private Set<Long> hasGetZeroPriceEntryIds=new HashSet<>(16);
	
	/**
	 * Same role as hasGetZeroPriceEntryIds, but for the negative-price entries found during
	 * pre-calculation.
	 */
	private Set<Long> hasGetNegPriceEntryIds=new HashSet<>(16);

	// 业务单据实体名
	private String bizBillEntity = null;
	
	/**
	 * Entry point. The whole batch is treated as one entity type, taken from the first bill, and
	 * each failing bill is removed from all six buckets so later steps skip it.
	 */
	@Override
	public void doProcessor(Map params, DynamicObject[] bizBills) {
		// The empty check must come first because bizBills[0] is read next. Initial-balance bills
		// are not costed here at all.
		if (bizBills.length == 0 || "im_initbill".equals(bizBills[0].getDataEntityType().getName())) {
			return;
		}
		// Kept in a field because the moving-average runs and the pre-calculation pass it to
		// MoveAddAverageCalculate4Sync.
		bizBillEntity = bizBills[0].getDataEntityType().getName();
		Map<Long, DynamicObject> billIdDycMap = new HashMap<>(16);

		// Null array slots are skipped. The id set drives the cost record query, the locks and the
		// final event call. The id-to-object map turns retry ids back into bill objects.
		Set<Long> idSet = new HashSet<>();
		for (DynamicObject bill : bizBills) {
			if (bill != null) {
				idSet.add(bill.getLong("id"));
				billIdDycMap.put(bill.getLong("id"), bill);
			}
		}
		omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
		// String.valueOf turns a missing "type" parameter into the text "null" rather than a null
		// reference.
		String auditType = String.valueOf(params.get("type"));
		String entityName = "cal_costrecord";

		// 单据中含有移动平均、先进先出、标准成本的成本记录
		QFilter qs = new QFilter("bizbillid", "in", idSet);
		qs.and("isinitbill", "=", false);
		qs.and("issplitcreate", "=", false);
		qs.and("entry.accounttype", "in", new String[]{AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(), AccountTypeEnum.FIN_FOUT.getValue(), AccountTypeEnum.STANDARDCOST.getValue()});
		// Only records whose inventory scheme and whose entry inventory type both carry amounts
		// forward are costed.
		qs.and("invscheme.isforwardamount", "=", true);
		qs.and("entry.invtype.isforwardamount", "=", true);
		// Business types that do not update balances are excluded from costing.
		qs.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

		CalGroupAccountHelper helper = new CalGroupAccountHelper();
		// The helper adds its condition to qs in place, so it must run before toArray builds the
		// filter array.
		helper.addNotGroupAcctFilter4Bill(qs);
		QFilter[] filters = qs.toArray();

		// The selected fields include entry columns, so the query returns one row per cost record
		// entry, and a record with several entries appears several times.
		DynamicObjectCollection coll = QueryServiceHelper.query(entityName,
				"id,bizbillid,calbilltype,auditdate,costaccount,entry.material as material,entry.accounttype as accounttype,"
						+ "entry.id as entryid,entry.bizbillentryid as bizbillentryid,bookdate,entry.queuetype as queuetype",
				filters);
		// With no matching records there is nothing to cost, and no lock is taken.
		if (coll.isEmpty()) {
			return;
		}
		try {

			// Bucket shapes: FIFO maps hold bill id to (cost account id to cost record id),
			// moving-average maps hold bill id to cost record ids, and standard maps hold bill id
			// to business bill entry ids. Each shape comes in an OUT and an IN version.
			Map<Long, Map<Long, Long>> inBillFifoMap = new HashMap<>(coll.size());
			Map<Long, Map<Long, Long>> outBillFifoMap = new HashMap<>(coll.size());
			Map<Long, Set<Long>> inBillMap = new HashMap<>(coll.size());
			Map<Long, Set<Long>> outBillMap = new HashMap<>(coll.size());
			Map<Long, Set<Long>> outStdMap = new HashMap<>(coll.size());
			Map<Long, Set<Long>> inStdMap = new HashMap<>(coll.size());

			// A bill gets flagged once a moving-average pass for its direction has finished with
			// no errors. A later FIFO error for a flagged bill throws instead of quietly dropping
			// the bill.
			Map<Long, Boolean> isOutMoveAddSuccessMap = new HashMap<>(coll.size());
			Map<Long, Boolean> isInMoveAddSuccessMap = new HashMap<>(coll.size());
			// Becomes true when any row is moving average or FIFO. If a batch has only
			// standard-cost rows, addLock takes no lock.
			boolean isHasMoveFifo = false;
			for (DynamicObject info : coll) {
				long bizBillId = info.getLong("bizbillid");
				Map<Long, Map<Long, Long>> thisFifoMap = null;
				Map<Long, Set<Long>> thisMap = null;
				Map<Long, Set<Long>> stdMap = null;
				// Any calbilltype other than "OUT" goes into the inbound buckets.
				if ("OUT".equals(info.getString("calbilltype"))) {
					thisFifoMap = outBillFifoMap;
					thisMap = outBillMap;
					stdMap = outStdMap;

				} else {
					thisFifoMap = inBillFifoMap;
					thisMap = inBillMap;
					stdMap = inStdMap;
				}

				if (AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(info.getString("accounttype"))) {

					// Duplicate entry rows of the same record collapse in the set, so each cost
					// record id appears once per bill.
					Set<Long> costRecordSet = thisMap.computeIfAbsent(bizBillId, k -> new HashSet<>());

					costRecordSet.add(info.getLong("id"));
					isHasMoveFifo = true;
				}

				if (AccountTypeEnum.FIN_FOUT.getValue().equals(info.getString("accounttype"))) {
					// One record per cost account per bill. For example, bill 10 with record 100
					// in account 1 and record 101 in account 2 becomes {10: {1: 100, 2: 101}}, and
					// a repeated entry row just puts the same id again.
					Map<Long, Long> costRecordMap = thisFifoMap.computeIfAbsent(bizBillId, k -> new HashMap<>());
					costRecordMap.put(info.getLong("costaccount"), info.getLong("id"));
					isHasMoveFifo = true;
				}
				if (AccountTypeEnum.STANDARDCOST.getValue().equals(info.getString("accounttype"))) {
					Set<Long> costRecordSet = stdMap.computeIfAbsent(bizBillId, k -> new HashSet<>());

					// 标准成本按单据分录记录
					costRecordSet.add(info.getLong("bizbillentryid"));
				}

			}

			// Includes bills that have only standard-cost records, so their group sources are
			// checked too.
			Set<Long> realTimeBizBillIds = new HashSet<>(16);
			for (DynamicObject costRecordDyc : coll) {
				realTimeBizBillIds.add(costRecordDyc.getLong("bizbillid"));
			}
			// 检查实时源单是否都在成组中, 且都审核, 成组单分录数肯定不为0
			List<Long> retryBillIds;
			String bizEntity = bizBills[0].getDataEntityType().getName();
			// The choice between business-bill groups and bill-group records decides which tables
			// are read. Either way, billGroupIdTgtBillIdMap gets filled and two maps get placed in
			// the process context.
			if (AcctGroupModelHelper.isBizGroupModel()) {
				retryBillIds = checkSrcBillByBizBillGroup(bizEntity, realTimeBizBillIds);
			} else {
				retryBillIds = checkSrcBillByBillGroup(realTimeBizBillIds);
			}

			// 移动平均预核算，在申请锁之前执行，结果保存在本地Map中
			doCalMovePreCal(entityName, outBillMap, bizBills, auditType);
			doCalMovePreCal(entityName, inBillMap, bizBills, auditType);

			// 申请锁
			addLock(idSet, isHasMoveFifo);

			// 剔除委外入库单中不需要核算的单据
			Set<Long> noCalMoveBizBillIds = removeOmInBillCalMove(bizEntity, inBillMap);
			Set<Long> noCalFifoBizBillIds = removeOmInBillFifo(inBillFifoMap, bizBills);
			noCalMoveBizBillIds.addAll(noCalFifoBizBillIds);

			// 已有错误的单据不再参与核算
			for (ErrorMsg item : getErrors()) {
				Long bizBillid = item.getId();

				// 在出库、入库的各明细集合中剔除该单据
				if (inBillFifoMap.containsKey(bizBillid)) {
					inBillFifoMap.remove(bizBillid);
				}

				if (outBillFifoMap.containsKey(bizBillid)) {
					outBillFifoMap.remove(bizBillid);
				}

				if (outBillMap.containsKey(bizBillid)) {
					outBillMap.remove(bizBillid);
				}
				if (inBillMap.containsKey(bizBillid)) {
					inBillMap.remove(bizBillid);
				}
				if (inStdMap.containsKey(bizBillid)) {
					inStdMap.remove(bizBillid);
				}
				if (outStdMap.containsKey(bizBillid)) {
					outStdMap.remove(bizBillid);
				}
			}
			// 源单未审核的单据交给上下文重试
			for (Long billId : retryBillIds) {
				calProcessContext.addRetryBillDyc(billIdDycMap.get(billId));
			}

			// The retry bills are joined with the no-cost set so that the buffer-pool branch skips
			// them too.
			noCalMoveBizBillIds.addAll(retryBillIds);
			// When entry-split real-time costing is off, costing runs right here. When it is on,
			// the records only go into the buffer pool.
			if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
				if (!outBillMap.isEmpty()) {
					// Each pass recosts the bills still left. Failing bills are removed
					// everywhere, recorded with an error and added to the retry list, and the pass
					// runs again. For example, bills 1, 2 and 3 with bill 2 failing lead to a
					// second pass over 1 and 3, which then get flagged as successful. If every
					// bill fails, doCalMoved returns null on the empty map, nothing is flagged,
					// and the loop ends.
					while (true) {

						Collection<Object[]> errorBillInfo = doCalMoved(entityName, outBillMap, bizBills, auditType);
						if (errorBillInfo != null && !errorBillInfo.isEmpty()) {
							for (Object[] objs : errorBillInfo) {
								// In each error tuple, slot 0 holds the business bill id and slot
								// 1 the message. The inbound loop also reads slots 2 to 4.
								Long bizBillid = (Long) objs[0];
								String errorMsg = (String) objs[1];

								inBillFifoMap.remove(bizBillid);
								outBillFifoMap.remove(bizBillid);
								outBillMap.remove(bizBillid);
								inBillMap.remove(bizBillid);
								inStdMap.remove(bizBillid);
								outStdMap.remove(bizBillid);

								addErrorMsg(bizBillid, "3", errorMsg);
								// Unlike the other failure paths, outbound moving-average failures
								// are also queued for retry.
								retryBillIds.add(bizBillid);
							}
						} else {
							// Every bill that survived to the clean pass is flagged, including
							// bills whose records all succeeded on the first try.
							for (Map.Entry<Long, Set<Long>> e : outBillMap.entrySet()) {
								isOutMoveAddSuccessMap.put(e.getKey(), true);
							}
							break;
						}
					}

				}

				// doCalFifo returns the errors of the first failing cost account and writes
				// nothing in that case, so the loop recosts after removing the reported bills.
				if (!outBillFifoMap.isEmpty()) {
					while (true) {
						Collection<Object[]> errorBillInfo = doCalFifo(entityName, outBillFifoMap, auditType);
						if (errorBillInfo == null || errorBillInfo.isEmpty()) {
							break;
						}
						for (Object[] objs : errorBillInfo) {
							Long bizBillId = (Long) objs[0];
							String errorMsg = (String) objs[1];

							Boolean isOutMoveAddSuccess = isOutMoveAddSuccessMap.get(bizBillId);
							// The bill's outbound moving average already went through, so a FIFO
							// failure here aborts the whole batch with that message.
							if (isOutMoveAddSuccess != null && isOutMoveAddSuccess) {
								throw new KDBizException(errorMsg);
							} else {
								outBillFifoMap.remove(bizBillId);
								inBillFifoMap.remove(bizBillId);
								outBillMap.remove(bizBillId);
								inBillMap.remove(bizBillId);
								inStdMap.remove(bizBillId);
								outStdMap.remove(bizBillId);

								addErrorMsg(bizBillId, "3", errorMsg);
							}
						}
					}

				}
				// Only bills that are targets of some group get group-based standard cost. Other
				// standard-cost bills are left as they are.
				if (!outStdMap.isEmpty()) {
					dealGroupCost4StandardType(outStdMap, "OUT");
				}

				// Inbound moving average runs after all outbound steps, so it sees the outbound
				// bills that are still left.
				if (!inBillMap.isEmpty()) {
					List<String> errBilNoAndMatNoList = new ArrayList<>(16);
					// Captured before the inbound loop starts removing failing bills from
					// outBillMap too. It tells whether any outbound moving-average bill survived.
					boolean isOutBillEmpty = outBillMap.isEmpty();
					while (true) {
						Collection<Object[]> errorBillInfo = doCalMoved(entityName, inBillMap, bizBills, auditType);
						if (errorBillInfo == null || errorBillInfo.isEmpty()) {

							// If surviving outbound bills exist and any inbound pass reported
							// errors, the batch is aborted with one message listing every failure.
							// The failing bills have already been recorded as errors.
							if (!isOutBillEmpty && !errBilNoAndMatNoList.isEmpty()) {
								StringBuilder errMsg = new StringBuilder();
								errMsg.append(ResManager.loadKDString(
										"以下单据对应物料的单位成本小于等于0，单价异常，核算中止，请核查出库核算报告及单据，确保核算单据数量金额正确 。",
										"FIFOCalculate_10", "fi-cal-business", new Object[0]));
								for (String errBilNoAndMatNo : errBilNoAndMatNoList) {
									errMsg.append("\n");
									// Each item reads bill number, material number and a third
									// value. Only the first two parts go into the message.
									String[] errs = errBilNoAndMatNo.split(",");
									String billNoError = ResManager.loadKDString("单据编号：", "FIFOCalculate_11",
											"fi-cal-business", new Object[0]);
									errMsg.append(billNoError).append(errs[0]).append(" ").append(ResManager
											.loadKDString("物料编码：", "FIFOCalculate_12", "fi-cal-business", new Object[0]))
											.append(errs[1]);
								}
								throw new KDBizException(errMsg.toString());
							} else {
								for (Map.Entry<Long, Set<Long>> e : inBillMap.entrySet()) {
									isInMoveAddSuccessMap.put(e.getKey(), true);
								}
							}

							break;
						} else {
							// Inbound failures are removed and recorded but not added to the retry
							// list. They are listed for the possible abort above.
							for (Object[] objs : errorBillInfo) {
								Long bizBillid = (Long) objs[0];
								String errorMsg = (String) objs[1];

								errBilNoAndMatNoList.add(objs[2] + "," + objs[3] + "," + objs[4]);

								inBillFifoMap.remove(bizBillid);
								outBillFifoMap.remove(bizBillid);
								outBillMap.remove(bizBillid);
								inBillMap.remove(bizBillid);
								inStdMap.remove(bizBillid);
								outStdMap.remove(bizBillid);

								addErrorMsg(bizBillid, "3", errorMsg);
							}
						}
					}

				}

				// Same rule as outbound FIFO, but checked against the inbound moving-average
				// success flags.
				if (!inBillFifoMap.isEmpty()) {
					while (true) {
						Collection<Object[]> errorBillInfo = doCalFifo(entityName, inBillFifoMap, auditType);
						if (errorBillInfo == null || errorBillInfo.isEmpty()) {
							break;
						}
						for (Object[] objs : errorBillInfo) {
							Long bizBillId = (Long) objs[0];
							String errorMsg = (String) objs[1];

							Boolean isInMoveAddSuccess = isInMoveAddSuccessMap.get(bizBillId);
							if (isInMoveAddSuccess != null && isInMoveAddSuccess) {
								throw new KDBizException(errorMsg);
							} else {
								outBillFifoMap.remove(bizBillId);
								inBillFifoMap.remove(bizBillId);
								outBillMap.remove(bizBillId);
								inBillMap.remove(bizBillId);
								inStdMap.remove(bizBillId);
								outStdMap.remove(bizBillId);

								addErrorMsg(bizBillId, "3", errorMsg);
							}
						}
					}

				}
				// Inbound standard group cost runs last, after the inbound FIFO pass.
				if (!inStdMap.isEmpty()) {
					dealGroupCost4StandardType(inStdMap, "IN");
				}

				// Sent for every input bill id, including the bills dropped or marked as errors
				// above.
				CalCustomEventCallHelper.calImmediateAccountingEventCall(idSet);

				// 核算中新增的重试单据也交给上下文
				for (Long billId : retryBillIds) {
					calProcessContext.addRetryBillDyc(billIdDycMap.get(billId));
				}

			} else {

				// 插入缓冲池, 剔除不需要核算的单据
				insertBufferPool(coll, noCalMoveBizBillIds);

				CalCustomEventCallHelper.calImmediateAccountingEventCall(idSet);

			}

		} catch (Throwable e) {
			throw e;
		}
	}


	// 检查成组的源单是否已经全部审核
	private List<Long> checkSrcBillByBizBillGroup(String bizEntity, Set<Long> realTimeBizBillIds) {
		List<Long> retryBillIds = new ArrayList<>(16);
		if (realTimeBizBillIds.isEmpty()) {
			return retryBillIds;
		}

		// 目标实时单对应源单的实时未审核的列表
		// key目标单ID, value未审核的源单编号
		Map<Long, Set<String>> tgtBillIdSrcBillNosMap = getSrcNoSyncMap(bizEntity, realTimeBizBillIds);

		// 找到传入的实时单在成组单的目标单分录
		Map<String, Set<Long>> map = new HashMap<>(4);
		map.put(bizEntity, realTimeBizBillIds);
		// The result mixes source rows (type "0") and target rows (any other type) of every group
		// that contains an incoming bill.
		DataSet groupds = new BizGroupRecordBuilder(). getAllGroupRecordDataSetByBizBillIds(map);

		Map<Long, String> tgCalentryIdGroupIdMap = new HashMap<>(16);
		// 按成组归属进行分类
		Map<String, String> groupIdSrcBillValueStrMap = new HashMap<>(16);
		Map<String, Set<String>> unAuditGroupId2SrcBillnos = new HashMap<>(16);

		for (Row row : groupds) {
			String entryentitytype = row.getString("type");
			if ("0".equals(entryentitytype)) {
				// 源单
				String groupId = row.getString("groupid");
				String status = row.getString("billstatus");
				// A source row counts as ready when it is one of the incoming bills or its status
				// is "C". Its value string is the period and the sign of the base quantity. For
				// example, period 5 and base quantity -3 give "5_-1". A later ready row of the
				// same group overwrites the earlier one.
				if (realTimeBizBillIds.contains(row.getLong("bizbillid"))
						|| (status != null && "C".equals(status))) {
					// 处理传入的实时单或已审核状态的非实时单
					String valueStr = row.getLong("period") + "_" + row.getBigDecimal("baseqty").signum();
					groupIdSrcBillValueStrMap.put(groupId, valueStr);
				} else {
					// groupId的源单未审核
					Set<String> srcnos = unAuditGroupId2SrcBillnos.computeIfAbsent(groupId, k -> new HashSet<>(4));
					srcnos.add(row.getString("billno"));
				}

			} else {
				// 目标单
				Set<Long> destBizBillIds = billGroupIdTgtBillIdMap.computeIfAbsent(row.getString("groupid"),
						k -> new HashSet<>(4));
				destBizBillIds.add(row.getLong("bizbillid"));
				// Maps each target cost entry to its group, so context readers can find the group
				// of an entry.
				tgCalentryIdGroupIdMap.put(row.getLong("calentryid"), row.getString("groupid"));
			}
		}

		logger.info("CalMoveAddAverageNewProcess checkSrcBillByBillGroup tgCalentryIdGroupIdMap=" + tgCalentryIdGroupIdMap);
		calProcessContext.putCustomerParams("tgCalentryIdGroupIdMap", tgCalentryIdGroupIdMap);

		// 源单未审核组内一部分,整个成组都不成立
		for (Entry<String, Set<String>> longSetEntry : unAuditGroupId2SrcBillnos.entrySet()) {
			// 源单未审核的成组单
			String groupid = longSetEntry.getKey();
			Set<String> srcBillnos = longSetEntry.getValue();

			// 该成组的目标单
			Set<Long> tgBillids = billGroupIdTgtBillIdMap.get(groupid);
			// 源单未审核导致目标单失效
			for (Long tgBillid : tgBillids) {
				Set<String> unAuditSrcBillNums =
						tgtBillIdSrcBillNosMap.computeIfAbsent(tgBillid, k -> new HashSet<>(16));
				unAuditSrcBillNums.addAll(srcBillnos);
			}
		}

		calProcessContext.putCustomerParams("groupIdSrcBillValueStrMap", groupIdSrcBillValueStrMap);

		// Placeholder %1$s receives the joined bill numbers. For example, {A01, A02} gives
		// "A01,A02", in whatever order the HashSet iterates.
		String msgFormat = ResManager.loadKDString("成组单据源单未审核：%1$s",
				"CalMoveAddAverageNewProcess_4", "fi-cal-business", new Object[0]);

		logger.info("CalMoveAddAverageNewProcess checkSrcBillByBillGroup groupIdSrcBillValueStrMap="
				+ groupIdSrcBillValueStrMap);
		// Each blocked target bill gets an error with code "3" and is returned for retry.
		for (Entry<Long, Set<String>> item : tgtBillIdSrcBillNosMap.entrySet()) {
			addErrorMsg(item.getKey(), "3", String.format(msgFormat, String.join(",", item.getValue())));
			retryBillIds.add(item.getKey());
		}

		return retryBillIds;
	}

	/**
	 * 计算目标实时单对应源单的非审核实时单的编号
	 */
	private Map<Long, Set<String>> getSrcNoSyncMap(String bizEntity, Set<Long> realTimeBizBillIds) {
		// 目标实时单对应源单的实时未审核的列表
		Map<Long, Set<String>> tgtBillIdSrcBillNosMap = new HashMap<>(16);

		/* 1.找到成组相关的源实时单(包含未审核单据) 开始 */
		// 实时单在成组中占位的id
		QFilter destFilter = new QFilter("entryentity.bizbillid", "in", realTimeBizBillIds);
		// Part one picks up group sources outside this batch that have no cost record at all. Part
		// two picks up charged-off originals outside this batch that have no cost record. Both are
		// returned as target bill id to source bill numbers.
		destFilter.and("entryentity.type", "=", "1");
		// The loop reads a copy, so destDS itself stays available for the join further down.
		DataSet destDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_bgrecord",
				"id,entryentity.bizbillid as destBizBillid", destFilter.toArray(), null);
		Set<Long> bgIds = new HashSet<>(16);
		for (Row row : destDS.copy()) {
			bgIds.add(row.getLong("id"));
		}

		// 源实时单在成组中占位的id
		QFilter srcFilter = new QFilter("id", "in", bgIds);
		srcFilter.and("entryentity.type", "=", "0");
		// Reads all source entries of the groups found above. Only the group ids collected from
		// destDS limit this query.
		DataSet srcDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_bgrecord",
				"id,entryentity.bizbillid as srcBizBillid,entryentity.billno as srcBillno",
				srcFilter.toArray(), null);
		Set<Long> srcBizBillIds = new HashSet<>(16);
		for (Row row : srcDS.copy()) {
			srcBizBillIds.add(row.getLong("srcBizBillid"));
		}

		// 不在当前的源实时单
		srcBizBillIds.removeAll(realTimeBizBillIds);
		QFilter crFilter = new QFilter("bizbillid", "in", srcBizBillIds);
		DataSet crDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
				"bizbillid,id as crid", crFilter.toArray(), null);
		// Inner join pairs each target with the sources of its group. The left join with cost
		// records then keeps only the pairs whose source has no cost record. For example, source 7
		// with no record shows up as crid null and is reported.
		DataSet dest2srcDS = destDS.join(srcDS, JoinType.INNER).on("id", "id")
				.select(new String[] {"destBizBillid"}, new String[] {"srcBizBillid", "srcBillno"}).finish()
				.join(crDS, JoinType.LEFT).on("srcBizBillid", "bizbillid")
				.select(new String[] {"destBizBillid", "srcBizBillid", "srcBillno"}, new String[] {"crid"}).finish()
				.where("crid == null");
		for (Row row : dest2srcDS) {
			// 当前传入的实时单有源单未审核
			Long tgBillid = row.getLong("destBizBillid");
			String srcBillno = row.getString("srcBillno");

			Set<String> unAuditSrcBillNums = tgtBillIdSrcBillNosMap.computeIfAbsent(tgBillid, k -> new HashSet<>(16));
			unAuditSrcBillNums.add(srcBillno);
		}
		/* 1.找到成组相关的源实时单(包含未审核单据) 结束 */

		/* 2.找到反冲相关的源实时单(包含未审核单据) 开始 */
		QFilter bgSetFitler = new QFilter("grouptype", "=", "B");
		bgSetFitler.and("enable", "=", "1");
		bgSetFitler.and("groupbillentry.formid", "=", bizEntity);
		DynamicObject bgSet = QueryServiceHelper.queryOne("im_bizgroupsetting",
				"groupbillentry.reltype as reltype", bgSetFitler.toArray());
		if (bgSet != null) {
			String reltype = bgSet.getString("reltype");
			String select = "bizbillid as destBizBillid,entry.srcbillid as srcbillid";
			// 关系类型为E时取原始单据的id
			if ("E".equals(reltype)) {
				select = "bizbillid as destBizBillid,entry.mainbillid as srcbillid";
			}

			// Charge-off records of the incoming bills supply the id of the bill they reverse,
			// read from srcbillid or, for "E", from mainbillid.
			QFilter ischargeoffCrFilter = new QFilter("bizbillid", "in", realTimeBizBillIds);
			ischargeoffCrFilter.and("ischargeoff", "=", true);
			DataSet chargeoffDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
					select, ischargeoffCrFilter.toArray(), null);

			Set<Long> isChargeoffedBizBillids = new HashSet<>(16);
			for (Row row : chargeoffDS.copy()) {
				// 原始单据id
				isChargeoffedBizBillids.add(row.getLong("srcbillid"));
			}
			// 原始单据id 不在 当前实时单中
			isChargeoffedBizBillids.removeAll(realTimeBizBillIds);
			// 已有成本记录的原始单据剔除
			QFilter ischargeoffedFilter = new QFilter("bizbillid", "in", isChargeoffedBizBillids);
			DataSet chargeoffedDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
					"bizbillid as srcBizBillid", ischargeoffedFilter.toArray(), null);
			// Originals that already have a cost record are dropped, so only the originals without
			// one remain.
			for (Row row : chargeoffedDS) {
				isChargeoffedBizBillids.remove(row.getLong("srcBizBillid"));
			}

			// The remaining originals are looked up in the business entity to get their bill
			// numbers. Each charging-off target then lists those numbers as unaudited sources.
			if (!isChargeoffedBizBillids.isEmpty()) {
				QFilter bizFilter = new QFilter("id", "in", isChargeoffedBizBillids);
				DataSet bizDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), bizEntity,
						"id as srcBizBillid,billno as srcBillno", bizFilter.toArray(), null);
				dest2srcDS = chargeoffDS.join(bizDS, JoinType.INNER).on("srcbillid", "srcBizBillid")
						.select(new String[] {"destBizBillid"}, new String[] {"srcBillno"}).finish();

				for (Row row : dest2srcDS) {
					Long tgBillid = row.getLong("destBizBillid");
					String srcBillno = row.getString("srcBillno");
					// 当前实时单的原始单据没有成本记录, 当作源单未审核处理
					Set<String> unAuditSrcBillNums = tgtBillIdSrcBillNosMap.computeIfAbsent(tgBillid,
							k -> new HashSet<>(16));
					unAuditSrcBillNums.add(srcBillno);
				}
			}
		}
		/* 2.找到反冲相关的源实时单(包含未审核单据) 结束 */

		return tgtBillIdSrcBillNosMap;
	}

	// 申请锁
	private void addLock(Set<Long> idSet, boolean isHasMoveFifo) {
		// Batches without moving-average or FIFO records take no lock.
		if(!isHasMoveFifo) {
			return;
		}

		// 根据单据id 申请财务互动锁
		BizFinIntOrderRedisLock bizFinIntOrderRedisLock = new BizFinIntOrderRedisLock();
		// 申请锁
		bizFinIntOrderRedisLock.tryLock(idSet);

		// 申请核算锁
		CalMoveDlock calMoveDlock = new CalMoveDlock();
		Map<String, DLock> keyLockMap = calMoveDlock.addLockBatchByCostRecord(idSet);

		// 登记锁
		for (Entry<String, DLock> keyLockEntry : keyLockMap.entrySet()) {
			// Each costing lock is registered with the base class under its key through the
			// two-argument addLock overload.
			addLock(keyLockEntry.getKey(), keyLockEntry.getValue());
		}

	}

	/**
	 * Sends the real-time cost record rows to IntimeBufferPoolHandle as an audit action, then
	 * stores the bill ids the handle reports under "bufferPoolBizBills" in the context.
	 */
	private void insertBufferPool(DynamicObjectCollection coll, Set<Long> noCalMoveBizBillIds) {
		
		DynamicObjectCollection bufferPoolCalDycs=new DynamicObjectCollection();
		
		for (DynamicObject costReDyc : coll) {
			//不需要核算的单据不插入缓冲池
			if (noCalMoveBizBillIds.contains(costReDyc.getLong("bizbillid"))) {
				continue;
			}
			bufferPoolCalDycs.add(costReDyc);
		}
		
		IntimeBufferPoolHandle handle=new IntimeBufferPoolHandle(bufferPoolCalDycs, 
				"cal_costrecord_subentity",ActionEnum.AUDIT.getValue(),false);
		//路由到相应的缓冲区
		handle.insertIntoPool();
		
		calProcessContext.putCustomerParams("bufferPoolBizBills",handle.getBufferPoolBizBillids());
	}

	// 委外入库单剔除不需要核算移动平均的单据
	private Set<Long> removeOmInBillCalMove(String entityName, Map<Long, Set<Long>> inBillMap) {
		
		// Changes inBillMap in place and returns the bill ids removed. It does nothing unless the
		// entity is an outsourced-inbound type.
		Set<Long> noCalBizBillIds=new HashSet<>(16);
		
		if (omInBills.contains(entityName)) {
			
			// For outsourced types other than im_ospurinbill, a bill is dropped when any of its
			// moving-average records has an entry with base quantity above zero. For example,
			// record 70 of bill 7 with quantity 5 drops bill 7, while a record whose entries have
			// quantity -2 stays.
			if (!"im_ospurinbill".equals(entityName)) {
				Map<Long , Long> realTimeCostRecordIdBizBillIdMap=new HashMap<>(16);
				for (Map.Entry<Long,Set<Long>> bizBillIdCostIds : inBillMap.entrySet()) {
					// 移动平均成本的成本明细id可能有多个
					for (Long costId : bizBillIdCostIds.getValue()) {
						realTimeCostRecordIdBizBillIdMap.put(costId,bizBillIdCostIds.getKey());
					}
				}
				
				//不核算数量大于0的委外入库单的成本
				QFilter idf = new QFilter("id", "in", realTimeCostRecordIdBizBillIdMap.keySet());
				idf.and(new QFilter("entry.baseqty", ">", BigDecimal.ZERO));
				List<Object> notCalIds = QueryServiceHelper.queryPrimaryKeys("cal_costrecord", idf.toArray(), null, -1);
				if(!notCalIds.isEmpty()){
					for (Object notCalId : notCalIds) {
						Long bizBillId = realTimeCostRecordIdBizBillIdMap.get(notCalId);
						
						inBillMap.remove(bizBillId);
						
						noCalBizBillIds.add(bizBillId);
					}
				}
				
				
			}
			
			// For im_ospurinbill, the helper fills needRemove from the bills' record entries.
			// Those bills are removed from the bucket and reported.
			if ("im_ospurinbill".equals(entityName)) {
				Set<Long> needRemove = new HashSet<>(16);
				Set<Long> curBizbillIds = inBillMap.keySet();

				QFilter q = new QFilter("bizbillid", "in", curBizbillIds);
				DynamicObjectCollection costRecordAndEntrys = QueryServiceHelper.query(this.getClass().getName(),
						"cal_costrecord_subentity", "id,bizbillid,entry.bizbillentryid", new QFilter[] { q }, null);

				Set<Long> bizbillIds = new HashSet<>(16);
				Set<Long> bizbillentryIds = new HashSet<>(16);
				for (DynamicObject costRecord : costRecordAndEntrys) {
					bizbillIds.add(costRecord.getLong("bizbillid"));
					long bizbillentryid = costRecord.getLong("entry.bizbillentryid");
					bizbillentryIds.add(bizbillentryid);
				}

				OmInBillInfoHelper omHelper = new OmInBillInfoHelper();
				omHelper.getSubTypeAndBizId(bizbillIds, bizbillentryIds, NO_FEED, needRemove);
				for (Long bizbillId : needRemove) {
					inBillMap.remove(bizbillId);
					noCalBizBillIds.add(bizbillId);
				}
			}
		}
		
		return noCalBizBillIds;
	}

	// 委外入库单剔除不需要核算FIFO的单据
	private Set<Long> removeOmInBillFifo(Map<Long, Map<Long, Long>> inBillFifoMap, DynamicObject[] bizBills) {
		
		// Same split as removeOmInBillCalMove, but it works on the inbound FIFO bucket. It reads
		// the entity name of the first input bill.
		Set<Long> noCalBizBillIds = new HashSet<>(16);
		
		if (omInBills.contains(bizBills[0].getDataEntityType().getName())) {

			if ("im_ospurinbill".equals(bizBills[0].getDataEntityType().getName())) {
				Set<Long> needRemove = new HashSet<>(16);

				// Here the ids come from all input bills, not only the bills in the FIFO bucket.
				Set<Long> curBizbillIds = new HashSet<>(16);
				for (DynamicObject bizBill : bizBills) {
					curBizbillIds.add(bizBill.getLong("id"));
				}

				QFilter q = new QFilter("bizbillid", "in", curBizbillIds);
				DynamicObjectCollection costRecords = QueryServiceHelper.query(this.getClass().getName(),
						"cal_costrecord_subentity", "id,bizbillid,entry.bizbillentryid", new QFilter[] { q }, null);

				Set<Long> bizbillIds = new HashSet<>(16);
				Set<Long> bizbillentryIds = new HashSet<>(16);
				for (DynamicObject costRecord : costRecords) {
					bizbillIds.add(costRecord.getLong("bizbillid"));
					long bizbillentryid = costRecord.getLong("entry.bizbillentryid");
					bizbillentryIds.add(bizbillentryid);
				}

				OmInBillInfoHelper omHelper = new OmInBillInfoHelper();
				omHelper.getSubTypeAndBizId(bizbillIds, bizbillentryIds, NO_FEED, needRemove);

				// Bills are removed and reported only when the bucket is not empty and the helper
				// found something to remove.
				if (!inBillFifoMap.isEmpty()) {
					if (!needRemove.isEmpty()) {
						inBillFifoMap.keySet().removeAll(needRemove);
						noCalBizBillIds.addAll(needRemove);
					}
				}
			}

			if (!("im_ospurinbill".equals(bizBills[0].getDataEntityType().getName()))) {
				Set<Long> notCalBizBillIds = new HashSet<>(16);
				Map<Long, Long> realTimeCostRecordIdBizBillIdMap = new HashMap<>(16);
				// Flattens every FIFO cost record id in every account back to its bill, so the
				// quantity query below can map record ids to bills.
				for (Map.Entry<Long, Map<Long, Long>> bizBillIdAcctIdCostRecordId : inBillFifoMap.entrySet()) {
					for (Long costId : bizBillIdAcctIdCostRecordId.getValue().values()) {
						realTimeCostRecordIdBizBillIdMap.put(costId, bizBillIdAcctIdCostRecordId.getKey());
					}
				}

				// 不核算数量大于0的委外入库单的成本
				QFilter idf = new QFilter("id", "in", realTimeCostRecordIdBizBillIdMap.keySet());
				idf.and(new QFilter("entry.baseqty", ">", BigDecimal.ZERO));
				List<Object> notCalIds = QueryServiceHelper.queryPrimaryKeys("cal_costrecord", idf.toArray(), null, -1);
				if (!notCalIds.isEmpty()) {
					for (Object notCalId : notCalIds) {
						notCalBizBillIds.add(realTimeCostRecordIdBizBillIdMap.get(notCalId));
					}

					for (Long notCalBizBillId : notCalBizBillIds) {
						inBillFifoMap.remove(notCalBizBillId);
						noCalBizBillIds.add(notCalBizBillId);
					}
				}
			}
		}
		
		return noCalBizBillIds;
	}

	// 检查实时源单是否都在成组中, 且都审核, 成组单分录数肯定不为0
	private List<Long> checkSrcBillByBillGroup(Set<Long> billIds) {
		// Bill-group check. It fills billGroupIdTgtBillIdMap, places the entry-to-group map and
		// the group-to-source-value map in the context, and records an error and a retry for each
		// target whose group has an unaudited source.
		List<Long> retryBillIds = new ArrayList<>(16);
		if (billIds.isEmpty()) {
			return retryBillIds;
		}
		QFilter tgtIdF = new QFilter("entryentity.bizbillid", "in", billIds);
		QFilter isTgtF = new QFilter("entryentity.type", "=", "1");
		Map<Long, String> tgCalentryIdGroupIdMap = new HashMap<>(16);
		// 找到传入的实时单在成组单的目标单分录
		String groupRecKey =
				AcctGroupModelHelper.isNewGroupModel() ? "cal_account_grouprecord" : "cal_groupbillrecord";
		String tgSelectFields =
				"id,entryentity.bizbillid as tgtbillid,entryentity.billno as tgtbillno,entryentity.billentryid as tgcalentryid,groupsetting";
		if ("cal_account_grouprecord".equals(groupRecKey)) {
			tgSelectFields =
					"id,entryentity.bizbillid as tgtbillid,entryentity.billno as tgtbillno,entryentity.calentryid as tgcalentryid,groupsetting";
		}
		Set<Long> calEntryIdSet = new HashSet<>(16);
		Set<Long> bizBillIdSet = new HashSet<>(16);

		DataSet billGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), groupRecKey,
				tgSelectFields, new QFilter[] {tgtIdF, isTgtF}, null);

		// The copy is taken before billGroupDs is iterated. It is used later for the join with
		// cost records.
		DataSet billGroupDsCy = billGroupDs.copy();

		Set<Long> groupIds = new HashSet<>(16);
		// The group key is the group record id turned into a string, matching the keys used in
		// business-group mode.
		for (Row row : billGroupDs) {
			groupIds.add(row.getLong("id"));
			Set<Long> destBizBillIds =
					billGroupIdTgtBillIdMap.computeIfAbsent(row.getLong("id").toString(), k -> new HashSet<>(4));
			destBizBillIds.add(row.getLong("tgtbillid"));
			tgCalentryIdGroupIdMap.put(row.getLong("tgcalentryid"), row.getLong("id").toString());

			calEntryIdSet.add(row.getLong("tgcalentryid"));
			bizBillIdSet.add(row.getLong("tgtbillid"));
		}
		// 退回单据的成组设置下, 核算方式为D的分录去除成组关系
		if (!AcctGroupModelHelper.isNewGroupModel() && !calEntryIdSet.isEmpty()) {
			QFilter recordFilter = new QFilter("issplitcreate", "=", false);
			recordFilter.and("costaccount.status", "=", 'C');
			recordFilter.and("costaccount.enable", "=", true);
			if (!calEntryIdSet.isEmpty()) {
				recordFilter.and("entry.calentryid", "in", calEntryIdSet);
			}
			if (!bizBillIdSet.isEmpty()) {
				recordFilter.and("bizbillid", "in", bizBillIdSet);
			}
			CalGroupAccountHelper helper = new CalGroupAccountHelper();
			helper.addNotGroupAcctFilter4Bill(recordFilter);
			DataSet costrecordDataSet = QueryServiceHelper.queryDataSet(
					CalMoveAddAverageNewProcess.class.getName(), "cal_costrecord",
					"entry.calentryid as calentryid,entry.accounttype as accounttype", recordFilter.toArray(),
					null);
			DataSet accountGroupRecordSet = billGroupDsCy.join(costrecordDataSet, JoinType.INNER)
					.on("tgcalentryid", "calentryid")
					.select(new String[] {"groupsetting", "tgcalentryid"}, new String[] {"accounttype"})
					.finish();
			Set<Long> isReturnBillSetting = getIsReturnBillGroupBillSetting();
			for (Row row : accountGroupRecordSet) {
				String accounttype = row.getString("accounttype");
				Long groupSettingId = row.getLong("groupsetting");
				Long calentryid = row.getLong("tgcalentryid");
				if ("D".equals(accounttype) && isReturnBillSetting.contains(groupSettingId)) {
					// 退回单据 去除成组关系
					tgCalentryIdGroupIdMap.remove(calentryid);
					continue;
				}

			}
		}

		// Placed after the removals above, so context readers never see the detached entries.
		calProcessContext.putCustomerParams("tgCalentryIdGroupIdMap", tgCalentryIdGroupIdMap);
		Set<Long> srcbillIds = new HashSet<>(16);
		srcbillIds.add(1L);

		// 找到成组组下的全部源单分录
		QFilter billGroupIdF = new QFilter("id", "in", groupIds);
		QFilter isSrcF = new QFilter("entryentity.type", "=", "0");
		DataSet billGroupRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), groupRecKey,
				"id as groupid,entryentity.bizbillid as srcbizbillid,entryentity.type as type",
				new QFilter[] {billGroupIdF, isSrcF}, null);
		// 提取出源单id
		try (DataSet ds = billGroupRecordDs) {
			for (Row row : ds.copy()) {
				srcbillIds.add(row.getLong("srcbizbillid"));
			}

			QFilter bizBillIdF = new QFilter("bizbillid", "in", srcbillIds);
			CalGroupAccountHelper helper = new CalGroupAccountHelper();
			helper.addNotGroupAcctFilter4Bill(bizBillIdF);
			DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
					"billno,bizbillid,period,entry.baseqty as baseqty,billstatus", new QFilter[] {bizBillIdF},
					null);

			// Pairs each group source with the source bill's cost record rows, bringing their bill
			// number, period, base quantity and status.
			costRecordDs =
					billGroupRecordDs.join(costRecordDs).on("srcbizbillid", "bizbillid").select(
							new String[] {"groupid", "srcbizbillid"},
							new String[] {"billno", "period", "baseqty", "billstatus"}).finish();

			// 目标实时单对应源单的实时未审核的列表
			Map<Long, Set<String>> tgtBillIdSrcBillNosMap = new HashMap<>(16);
			// 按成组归属进行分类
			Map<String, String> groupIdSrcBillValueStrMap = new HashMap<>(16);

			// Every source row of a group writes the group's value string, so the last row read
			// decides it. For example, period 12 and base quantity 4 give "12_1".
			for (Row row : costRecordDs.copy()) {
				String groupId = row.getLong("groupid").toString();
				String valueStr = row.getLong("period") + "_" + row.getBigDecimal("baseqty").signum();
				groupIdSrcBillValueStrMap.put(groupId, valueStr);
			}

			// 保留未审核(A、B)的源单
			QFilter billStatusF = new QFilter("billstatus", "in", new String[] {"A", "B"});
			costRecordDs = costRecordDs.filter(billStatusF.toString());

			// 实时源单未审核
			for (Row row : costRecordDs) {
				String groupId = row.getLong("groupid").toString();
				Set<Long> tgtBillIds = billGroupIdTgtBillIdMap.get(groupId);
				// 源单本身也是当前组的目标单时跳过
				Long srcbillid = row.getLong("srcbizbillid");
				// A bill that is both a source and a target of the same group does not block
				// itself.
				if (tgtBillIds.contains(srcbillid)) {
					continue;
				}
				// The unaudited source's bill number is recorded against every target bill of its
				// group.
				for (Long tgtBillId : tgtBillIds) {
					Set<String> unAuditSrcBillNums =
							tgtBillIdSrcBillNosMap.computeIfAbsent(tgtBillId, k -> new HashSet<>(16));
					unAuditSrcBillNums.add(row.getString("billno"));
				}

			}

			calProcessContext.putCustomerParams("groupIdSrcBillValueStrMap", groupIdSrcBillValueStrMap);
			String msgFormat = ResManager.loadKDString("成组单据源单未审核：%1$s",
					"CalMoveAddAverageNewProcess_4", "fi-cal-business", new Object[0]);

			logger.info("CalMoveAddAverageNewProcess checkSrcBillByBillGroup groupIdSrcBillValueStrMap="
					+ groupIdSrcBillValueStrMap);
			for (Entry<Long, Set<String>> item : tgtBillIdSrcBillNosMap.entrySet()) {
				addErrorMsg(item.getKey(), "3", String.format(msgFormat, String.join(",", item.getValue())));
				retryBillIds.add(item.getKey());
			}
		}

		return retryBillIds;

	}

	// 执行移动平均算法
	private Collection<Object[]> doCalMoved(String entityName, Map<Long, Set<Long>> outBillMap,
			DynamicObject[] bizBills, String auditType) {
		// Returns null for an empty bucket, and callers treat null the same as a pass with no
		// errors. Otherwise it runs one MoveAddAverageCalculate4Sync over every cost record id in
		// the bucket.
		if (outBillMap.isEmpty()) {
			return null;
		}
		Set<Long> allBills = new HashSet<>();
		for (Set<Long> ids : outBillMap.values()) {
			allBills.addAll(ids);
		}
		MoveAddAverageCalculate4Sync oMoved = new MoveAddAverageCalculate4Sync(allBills.toArray(new Long[0]),
				entityName, "1", auditType);
		oMoved.setBizBillEntity(bizBillEntity);
		DataSet dataSet = oMoved.beforeCalculate();

		Map<String, BigDecimal> billGroupMap = oMoved.getBillGroupMap();
		// Lets the ICalMoveGroupCost extension work with the group cost map from beforeCalculate
		// before doCalculate uses it.
		doCalGroupCostEx(billGroupMap, bizBills);
		// 使用预核算的结果
		oMoved.setBillCostPriceMap4ZeroPrice(preZeroPrice);
		oMoved.setBillCostPriceMap4NegativePrice(preNegativePrice);
		oMoved.setBillCostPriceMap4NegativeQty(preNegativeQty);
		oMoved.setHasGetZeroPriceEntryIds(new HashSet<>(hasGetZeroPriceEntryIds));
		oMoved.setHasGetNegPriceEntryIds(new HashSet<>(hasGetNegPriceEntryIds));
		Collection<Object[]> errorBillInfo = oMoved.doCalculate(dataSet);
		return errorBillInfo;
	}

	// 执行FIFO算法
	private Collection<Object[]> doCalFifo(String entityName, Map<Long, Map<Long, Long>> outBillFifoMap,
			String auditType) {
		// Groups the FIFO records by cost account and calculates each account in turn. It returns
		// the errors of the first account that fails, and nothing is written then. Only when every
		// account passes are all results written. For example, with accounts 1 and 2, an error in
		// account 2 returns its errors, and account 1's calculation is not written either.
		if (outBillFifoMap.isEmpty()) {
			return null;
		}

		Map<Long, Set<Long>> allBillMap = new HashMap<>();
		for (Map<Long, Long> costAccBillidMap : outBillFifoMap.values()) {
			for (Map.Entry<Long, Long> e : costAccBillidMap.entrySet()) {
				Set<Long> costRecordSet = allBillMap.computeIfAbsent(e.getKey(), k -> new HashSet<>());
				costRecordSet.add(e.getValue());
			}
		}

		List<FIFOCalculate> list = new ArrayList<>(allBillMap.size());
		for (Map.Entry<Long, Set<Long>> e : allBillMap.entrySet()) {
			long costAccountId = e.getKey();
			Set<Long> billIds = e.getValue();

			FIFOCalculate fifoCal = new FIFOCalculate(billIds.toArray(new Long[0]), entityName,
					"1", costAccountId, true, auditType);

			// Both the trace span and the algorithm context are closed after each account's
			// calculation, including when errors are returned early.
			try (TraceSpan span =
					Tracer.create("fifoCal.calculate4Sync-" + billIds.size(), "fifoCal.calculate4Sync");
					AlgoContext context = Algo.newContext();) {
				Collection<Object[]> coll = fifoCal.calculate4Sync();
				if (coll != null && !coll.isEmpty()) {
					return coll;
				}
			}

			// 全部账套核算无误后再写入数据库
			list.add(fifoCal);
		}

		// Writes run only after the loop above has calculated every account without error.
		for (FIFOCalculate cal : list) {
			try (TraceSpan span =
					Tracer.create("fifoCal.writeToDB-" + list.size(), "fifoCal.writeToDB")) {
				cal.writeToDB();
			}
		}

		return null;
	}

	/**
	 * Gives standard-cost entries of group target bills the costs their group produces. It
	 * collects qualifying entries per cost account and period, asks GroupRelationCostCalculator
	 * for costs, writes them per field or per cost element, and saves the loaded records.
	 */
	private void dealGroupCost4StandardType(Map<Long, Set<Long>> stdMap, String calBillType) {
		// Works on a copy, so retainAll below leaves the caller's bucket unchanged.
		Map<Long, Set<Long>> newStdMap = new HashMap<>(stdMap);

		Set<Long> allTgtBizBillIds = new HashSet<>(16);
		for (Set<Long> value : billGroupIdTgtBillIdMap.values()) {
			allTgtBizBillIds.addAll(value);
		}
		// Only bills that are targets of some group keep their entries here. If none remain,
		// nothing is loaded or saved.
		newStdMap.keySet().retainAll(allTgtBizBillIds);
		if (newStdMap.isEmpty()) {
			return;
		}

		Set<Long> bizBillEntryIds = new HashSet<>(newStdMap.size());
		for (Set<Long> entryIds : newStdMap.values()) {
			bizBillEntryIds.addAll(entryIds);
		}

		QFilter qs = new QFilter("entry.bizbillentryid", "in", bizBillEntryIds);
		qs.and("isinitbill", "=", false);
		qs.and("issplitcreate", "=", false);
		// 出入库类型
		qs.and("calbilltype", "=", calBillType);
		// 方式为标准成本
		qs.and("entry.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
		// 排除不更新余额的业务类型
		qs.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

		DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord_subentity",
				"costaccount," + "costaccount.calpolicy," + "costaccount.calpolicy.calbycostelement,"
						+ "period," + "invscheme," + "entry.id," + "entry.calentryid," + "entry.baseqty,"
						+ "entry.accounttype," + "entry.invtype," + "entry.materialcost," + "entry.fee,"
						+ "entry.manufacturecost," + "entry.resource," + "entry.processcost,"
						+ "entry.actualcost," + "entry.unitmaterialcost," + "entry.unitfee,"
						+ "entry.unitmanufacturecost," + "entry.unitresource," + "entry.unitprocesscost,"
						+ "entry.unitactualcost," + "subentrycostelement.costsubelement,"
						+ "subentrycostelement.costelement,"
						+ "subentrycostelement.costelement.type," + "subentrycostelement.sub_actualcost,"
						+ "subentrycostelement.sub_unitactualcost,"
						+ "entry.costpricesource,entry.designatedcost", qs.toArray());
		if (costRecords == null || costRecords.length == 0) {
			return;
		}
		Set<Long> costAccountIds = new HashSet<>(16);

		Map<String, Set<Long>> costAccount_calEntryIdMap = new HashMap<>(16);
		List<DynamicObject> recordEntryList = new ArrayList<>(10);
		for (DynamicObject costRecord : costRecords) {
			for (DynamicObject recordEntry : costRecord.getDynamicObjectCollection("entry")) {
				// Each loaded entry must itself be standard cost, and both its scheme and its
				// inventory type must carry amounts forward, before it is collected.
				if (AccountTypeEnum.STANDARDCOST.getValue()
						.equals(recordEntry.getString("accounttype"))
						&& costRecord.getDynamicObject("invscheme").getBoolean("isforwardamount")
						&& recordEntry.getDynamicObject("invtype").getBoolean("isforwardamount")) {
					recordEntryList.add(recordEntry);
					// 账套加期间，找到对应的成本分录
					long costAccount = costRecord.getLong("costaccount_id");

					// 成本明细分录id
					long calentryId = recordEntry.getLong("calentryid");
					// 期间
					long period = costRecord.getLong("period_id");

					costAccountIds.add(costAccount);

					// Key is "costAccountId|periodId", for example "101|202", and its value is the
					// set of cost entry ids in that account and period.
					if (costAccount_calEntryIdMap.containsKey(costAccount + "|" + period)) {
						costAccount_calEntryIdMap.get(costAccount + "|" + period).add(calentryId);
					} else {
						Set<Long> set = new HashSet<>();
						set.add(calentryId);
						costAccount_calEntryIdMap.put(costAccount + "|" + period, set);
					}
				}
			}
		}

		Map<Object, DynamicObject> costAccountMap = BusinessDataServiceHelper.loadFromCache(
				costAccountIds.toArray(), "cal_bd_costaccount");
		Map<String, BigDecimal> billGroupMap = new HashMap<>(16);
		for (Entry<String, Set<Long>> entry : costAccount_calEntryIdMap.entrySet()) {
			String key = entry.getKey();
			// Each account-and-period group is calculated separately, and all results go into one
			// map. Later code reads its keys as "costAccountId|calentryId|field or sub-element
			// id", for example "101|555|materialcost".
			Map<String, BigDecimal> map = GroupRelationCostCalculator.calculateCost(key.split("\\|")[0],
					Long.parseLong(key.split("\\|")[1]), entry.getValue());
			billGroupMap.putAll(map);
		}
		logger.info("成组关系获取：" + billGroupMap);
		if (billGroupMap.isEmpty()) {
			return;
		}
		// 成组计算出成本的分录id
		Set<Long> targetEntryIds = new HashSet<>(billGroupMap.size());
		// The middle key segment is the cost entry id, so this collects every entry that received
		// at least one group cost.
		for (String key : billGroupMap.keySet()) {
			targetEntryIds.add(Long.valueOf(key.split("\\|")[1]));
		}
		for (DynamicObject recordEntry : recordEntryList) {
			DynamicObject record = (DynamicObject) recordEntry.getParent();
			DynamicObject costAccount = record.getDynamicObject("costaccount");
			BigDecimal qty = recordEntry.getBigDecimal("baseqty");

			// 账套和是否按要素核算
			long costAccountId = costAccount.getLong("id");
			boolean calbycostelement = costAccountMap.get(costAccountId).getDynamicObject("calpolicy")
					.getBoolean("calbycostelement");

			// 成本明细分录id
			long calentryId = recordEntry.getLong("calentryid");

			// Entries without any group cost keep their current values, but they are still saved
			// with their record below.
			if (!targetEntryIds.contains(calentryId)) {
				continue;
			}

			// key前缀: 账套id|成本明细分录id|
			String keyPfefix = costAccountId + "|" + calentryId + "|";

			// 按要素
			if (calbycostelement) {
				dealElementEntry(billGroupMap, recordEntry, qty, keyPfefix);

			} else {
				// 不按要素
				dealNoneElementEntry(billGroupMap, recordEntry, qty, keyPfefix);

			}
		}

		// Saves every loaded record, including the entries that were skipped above.
		SaveServiceHelper.save(costRecords);
		return;
	}

	/**
	 * Writes costs by cost field. Each of five fields is replaced only when the group map has a
	 * value for it, with its unit cost being cost divided by quantity to 10 places, rounded half
	 * up. The total is the sum of all five stored values. For example, material cost 100 with
	 * quantity 3 gives a unit cost of 33.3333333333. A zero quantity makes divide throw
	 * ArithmeticException.
	 */
	private void dealNoneElementEntry(Map<String, BigDecimal> billGroupMap, DynamicObject recordEntry,
			BigDecimal qty, String keyPfefix) {

		// 原材料
		BigDecimal cost = billGroupMap.get(keyPfefix + "materialcost");

		if (cost != null) {
			recordEntry.set("materialcost", cost);
			recordEntry.set("unitmaterialcost", cost.divide(qty, 10, RoundingMode.HALF_UP));
		}
		// Reads the stored value back, so fields without a group value still count toward the
		// total with their existing amount.
		BigDecimal materialcost = recordEntry.getBigDecimal("materialcost");

		// 费用
		cost = billGroupMap.get(keyPfefix + "fee");
		if (cost != null) {
			recordEntry.set("fee", cost);
			recordEntry.set("unitfee", cost.divide(qty, 10, RoundingMode.HALF_UP));
		}
		BigDecimal fee = recordEntry.getBigDecimal("fee");

		// 外部加工费
		cost = billGroupMap.get(keyPfefix + "manufacturecost");
		if (cost != null) {
			recordEntry.set("manufacturecost", cost);
			recordEntry.set("unitmanufacturecost", cost.divide(qty, 10, RoundingMode.HALF_UP));
		}
		BigDecimal manufacturecost = recordEntry.getBigDecimal("manufacturecost");

		// 资源占用费
		cost = billGroupMap.get(keyPfefix + "resource");
		if (cost != null) {
			recordEntry.set("resource", cost);
			recordEntry.set("unitresource", cost.divide(qty, 10, RoundingMode.HALF_UP));
		}
		BigDecimal resource = recordEntry.getBigDecimal("resource");

		// 内部加工费
		cost = billGroupMap.get(keyPfefix + "processcost");
		if (cost != null) {
			recordEntry.set("processcost", cost);
			recordEntry.set("unitprocesscost", cost.divide(qty, 10, RoundingMode.HALF_UP));
		}

		BigDecimal processcost = recordEntry.getBigDecimal("processcost");

		// 汇总
		BigDecimal actualCost =
				materialcost.add(fee).add(manufacturecost).add(resource).add(processcost);
		recordEntry.set("actualcost", actualCost);
		recordEntry.set("unitactualcost", actualCost.divide(qty, 10, RoundingMode.HALF_UP));

		// Marks the entry's price as coming from group cost specification.
		recordEntry.set("costpricesource", CostPriceSourceTypeEnum
				.getCostPriceSourceValue(CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue()));
		// 成本价指定
		recordEntry.set("designatedcost",
				CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getDesignated());

		// 明细
		DynamicObject detail = recordEntry.getDynamicObjectCollection("subentrycostelement").get(0);
		detail.set("sub_actualcost", actualCost);
		detail.set("sub_unitactualcost", actualCost.divide(qty, 10, RoundingMode.HALF_UP));

	}

	/**
	 * Writes costs by cost element. Each detail row takes its group cost by sub-element id when
	 * present, then its stored amount is added into a total by element type. For example, two
	 * "001" rows of 40 and 60 make a material cost of 100, and 100 plus a "002" fee of 20 makes an
	 * actual cost of 120.
	 */
	private void dealElementEntry(Map<String, BigDecimal> billGroupMap, DynamicObject recordEntry,
			BigDecimal qty, String keyPfefix) {
		// 按要素
		BigDecimal materialCost = BigDecimal.ZERO;
		BigDecimal fee = BigDecimal.ZERO;
		BigDecimal processCost = BigDecimal.ZERO;
		BigDecimal resource = BigDecimal.ZERO;
		BigDecimal manufactureCost = BigDecimal.ZERO;

		for (DynamicObject detail : recordEntry.getDynamicObjectCollection("subentrycostelement")) {
			// 成本要素
			long subElementId = detail.getDynamicObject("costsubelement").getLong("id");
			BigDecimal cost = billGroupMap.get(keyPfefix + subElementId);

			// 要素类型
			String type = detail.getDynamicObject("costelement").getString("type");

			if (cost != null) {
				detail.set("sub_actualcost", cost);
				detail.set("sub_unitactualcost", cost.divide(qty, 10, RoundingMode.HALF_UP));
			}

			// Reads the stored amount back, so detail rows without a group value still add their
			// existing cost.
			cost = detail.getBigDecimal("sub_actualcost");
			// Types "001" to "005" feed material, fee, manufacture, resource and process cost.
			// Rows of any other type are not counted in any total.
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

		// 汇总
		BigDecimal actualCost =
				materialCost.add(fee).add(manufactureCost).add(resource).add(processCost);
		// 原材料
		recordEntry.set("materialcost", materialCost);
		// Every field-level amount is recomputed from the element totals, so a field with no
		// matching rows becomes zero.
		recordEntry.set("unitmaterialcost", materialCost.divide(qty, 10, RoundingMode.HALF_UP));

		// 费用
		recordEntry.set("fee", fee);
		recordEntry.set("unitfee", fee.divide(qty, 10, RoundingMode.HALF_UP));

		// 外部加工费
		recordEntry.set("manufacturecost", manufactureCost);
		recordEntry.set("unitmanufacturecost", manufactureCost.divide(qty, 10, RoundingMode.HALF_UP));

		// 资源占用费
		recordEntry.set("resource", resource);
		recordEntry.set("unitresource", resource.divide(qty, 10, RoundingMode.HALF_UP));

		// 内部加工费
		recordEntry.set("processcost", processCost);
		recordEntry.set("unitprocesscost", processCost.divide(qty, 10, RoundingMode.HALF_UP));

		// 汇总
		recordEntry.set("actualcost", actualCost);
		recordEntry.set("unitactualcost", actualCost.divide(qty, 10, RoundingMode.HALF_UP));

		// 成本来源
		recordEntry.set("costpricesource", CostPriceSourceTypeEnum
				.getCostPriceSourceValue(CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue()));
		// 成本价指定
		recordEntry.set("designatedcost",
				CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getDesignated());

	}

	/**
	 * Calls the ICalMoveGroupCost extension point through callReplace. It passes the group cost
	 * map, the cost record entity name and the ids of all input bills.
	 */
	public void doCalGroupCostEx(Map<String, BigDecimal> billGroupMap, DynamicObject[] bizBills) {
		Set<Long> bizBillIds = new HashSet<>(100);
		for (DynamicObject bill : bizBills) {
			bizBillIds.add(bill.getLong("id"));
		}
		// The extension is looked up by the point name FI_CAL_CALINTIME_CALMOVEGROUPCOST, with no
		// owning form passed.
		PluginProxy<ICalMoveGroupCost> pluginProxy = PluginProxy.create(null, ICalMoveGroupCost.class,
				"FI_CAL_CALINTIME_CALMOVEGROUPCOST", null);
		pluginProxy.callReplace(proxy -> {
			proxy.doCalGroupCostEx(billGroupMap, "cal_costrecord", bizBillIds);
			return null;
		});
	}

	// 查询退回单据的成组设置
	private Set<Long> getIsReturnBillGroupBillSetting() {
		// Returns the ids of bill-group settings marked as return-bill settings. The dataset is
		// closed in finally even when reading fails.
		Set<Long> isReturnBillSettings = new HashSet<>(16);
		DataSet dataSet = QueryServiceHelper.queryDataSet(CalMoveAddAverageNewProcess.class.getName(),
				"cal_billgroupsetting", "id", new QFilter("isreturnbill", "=", true).toArray(), null);
		try {
			for (Row row : dataSet) {
				isReturnBillSettings.add(row.getLong("id"));
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return isReturnBillSettings;
	}

	/**
	 * Pre-calculates moving average when the CAL_MOVE_PRE_CAL parameter is on and the bucket is
	 * not empty. It merges the resulting price maps and entry id sets into the instance fields,
	 * where a later call overwrites matching keys, and it returns the errors collected.
	 */
	private Collection<Object[]> doCalMovePreCal(String entityName, Map<Long, Set<Long>> outBillMap,
			DynamicObject[] bizBills, String auditType) {
		// 需要预计算时先进行预计算
		Boolean needPreCal = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_MOVE_PRE_CAL);
		if (outBillMap.isEmpty() || !needPreCal) {
			return null;
		}
		Collection<Object[]> allErros = new ArrayList<>(16);
		Set<Long> outAllBills = new HashSet<>();
		for (Set<Long> ids : outBillMap.values()) {
			outAllBills.addAll(ids);
		}

		// Built the same way as in doCalMoved, over every cost record id in the bucket.
		MoveAddAverageCalculate4Sync outPreCalMov = new MoveAddAverageCalculate4Sync(
				outAllBills.toArray(new Long[0]), entityName, "1", auditType);
		outPreCalMov.setBizBillEntity(bizBillEntity);
		DataSet outPreDataSet = outPreCalMov.beforeCalculate();

		Map<String, BigDecimal> outBillGroupMap = outPreCalMov.getBillGroupMap();
		doCalGroupCostEx(outBillGroupMap, bizBills);
		// Set after the extension call and before doCalculate, so this run works in
		// pre-calculation mode.
		outPreCalMov.setPreCal(true);
		Collection<Object[]> outErrors = outPreCalMov.doCalculate(outPreDataSet);

		if (outErrors != null) {
			allErros.addAll(outErrors);
		}

		// 预核算的结果
		Map<Long, CostPriceResultInfo> outZeroPrice = outPreCalMov.getBillCostPriceMap4ZeroPrice();
		Map<Long, CostPriceResultInfo> outNegativePrice = outPreCalMov.getBillCostPriceMap4NegativePrice();
		Map<Long, CostPriceResultInfo> outNegativeQty = outPreCalMov.getBillCostPriceMap4NegativeQty();

		Set<Long> hasGetZeroPriceEntryIds = outPreCalMov.getHasGetZeroPriceEntryIds();
		Set<Long> hasGetNegPriceEntryIds = outPreCalMov.getHasGetNegPriceEntryIds();

		// addAll keeps the entry ids found by earlier calls, so the outbound and inbound
		// pre-calculations accumulate.
		this.hasGetZeroPriceEntryIds.addAll(hasGetZeroPriceEntryIds);
		this.hasGetNegPriceEntryIds.addAll(hasGetNegPriceEntryIds);

		preZeroPrice.putAll(outZeroPrice);
		preNegativePrice.putAll(outNegativePrice);
		preNegativeQty.putAll(outNegativeQty);

		return allErros;
	}
}
