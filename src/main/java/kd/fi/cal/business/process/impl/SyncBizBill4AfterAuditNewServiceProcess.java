/*
 * Handles business bills after audit. It finds the cost records that belong to the bills and
 * creates order price-difference cost adjustment bills from them. It whitelists those records for
 * the intelligent accounting subentity and marks the intermediate in/out calc bills and the cost
 * records complete. It then re-queues entries named by the adjustment helper, updates balances
 * through either the new balance model or the locked daily balance calculator, and maintains group
 * records. Finally it runs the cost record audit invoker. The cost record ids, entry ids and the
 * record-to-bill map collected in the single query loop drive every later step, and the context's
 * custom params supply the buffer pool and the adjustment maps.
 */
package kd.fi.cal.business.process.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.business.adjbill.OrderDiffAdjBillCreateHelper;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.calculate.billgroup.CostDomainGroupHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.helper.DomainBalHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.inner.CostRecordAuditInvoker;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.WhiteListHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DBUtil;
import kd.fi.cal.common.util.DateUtils;

public class SyncBizBill4AfterAuditNewServiceProcess extends AbstractBizProcessor {

	private static final Log logger = LogFactory.getLog(SyncBizBill4AfterAuditNewServiceProcess.class);

	@Override
	public void doProcessor(Map params, DynamicObject[] bizBills) {
		logger.info("SyncBizBill4AfterAuditServiceProcess-开始插件：" + System.currentTimeMillis());
		// An empty batch does nothing; after this check bizBills[0] is read freely, so every later
		// branch relies on at least one element.
		if (bizBills.length == 0) {
			return;
		}
		// The batch type is judged only by its first bill, so initial-inventory batches skip all
		// processing.
		if ("im_initbill".equals(bizBills[0].getDataEntityType().getName())) {
			return;
		}
		// 维护成本记录与核算单据关系-根据业务单据id查询成本记录
		Set<Long> bufferPoolBizBills = (Set<Long>) calProcessContext.getCustomerParams("bufferPoolBizBills");

		Set<Long> balSet = new HashSet<>(bizBills.length);
		Set<Long> balIdSet = new HashSet<>(bizBills.length);
		Set<Long> costRecordSet = new HashSet<>(bizBills.length);

		Set<Long> idSet = new HashSet<>(bizBills.length);

		for (DynamicObject info : bizBills) {
			if (info != null) {
				// Bills already held in the buffer pool are left out of idSet, so none of their
				// cost records, statuses or balances are touched here; the pool set may be absent
				// from the context, hence the null check.
				if (bufferPoolBizBills != null && bufferPoolBizBills.contains(info.getLong("id"))) {
					continue;
				}
				long id = info.getLong("id");
				idSet.add(id);
			}
		}
		// Reached when every bill is null or buffered.
		if (idSet.isEmpty()) {
			return;
		}
		QFilter qf = new QFilter("bizbillid", QCP.in, idSet);
		CalGroupAccountHelper groupHelper = new CalGroupAccountHelper();
		// The group helper narrows the same filter object in place before it is turned into an
		// array for the query.
		groupHelper.addNotGroupAcctFilter4Bill(qf);
		logger.info("SyncBizBill4AfterAuditServiceProcess-开始获取不更新核算余额的业务类型id集合：" + System.currentTimeMillis());
		Set<Long> bizTypeIdSet = CommonSettingHelper.getNotUpdBalBizType();
		Set<Long> calBillIds = new HashSet<>(16);
		Map<Long, Long> costRecIdBizBillIdMap = new HashMap<>(16);
		try (
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
				"id,isinitbill,entry.id,biztype,bizbillid,calbillid", qf.toArray(), null)) {
			for (Row row : dataSet) {

				long id = row.getLong("id");
				calBillIds.add(row.getLong("calbillid"));
				// 所有成本记录
				Long bizbillid = row.getLong("bizbillid");
				costRecordSet.add(id);
				long entryId = row.getLong("entry.id");
				boolean isInitBill = row.getBoolean("isinitbill");

				// A record feeds the balance only if it is not an initial bill and its biz type is
				// not configured as non-updating; for example a record with biztype 5, where 5 is
				// in bizTypeIdSet, still gets status updates but no balance change.
				if (!isInitBill && !bizTypeIdSet.contains(row.getLong("biztype"))) {

					// balSet is keyed by entry id for the daily balance path, while balIdSet holds
					// header ids for the new balance and audit paths; one header with three
					// entries adds three ids here and one below.
					balSet.add(entryId);// 分录id
					balIdSet.add(id);// 成本记录id
				}
				// The record-to-bill map is handed to the cost record audit invoker near the end.
				costRecIdBizBillIdMap.put(id, bizbillid);
			}
		}
		// Full cost records are loaded because the adjustment helper works on whole objects, not
		// the projected row fields.
		final DynamicObject[] infos = BusinessDataServiceHelper.load(costRecordSet.toArray(),
				MetadataServiceHelper.getDataEntityType("cal_costrecord"));
		logger.info("SyncBizBill4AfterAuditServiceProcess-开始生成订单价差成本调整单：" + System.currentTimeMillis());
		//生成调整单用groupid与tg_calentry组装
		Map<Long, String> tgCalentryIdGroupIdMap = new HashMap<>(16);
		// The empty map built above is replaced by the context value, which may itself be null if
		// the context never set it.
		tgCalentryIdGroupIdMap = (Map<Long, String>) calProcessContext.getCustomerParams("tgCalentryIdGroupIdMap");
		logger.info("SyncBizBill4AfterAuditNewServiceProcess doProcessor tgCalentryIdGroupIdMap=" + tgCalentryIdGroupIdMap);
		//生成调整单用来源业务毛利核算组
		Map<String,String> groupIdSrcBillValueStrMap=new HashMap<>(16);
		groupIdSrcBillValueStrMap = (Map<String, String>)calProcessContext.getCustomerParams("groupIdSrcBillValueStrMap");
		logger
				.info("SyncBizBill4AfterAuditNewServiceProcess doProcessor groupIdSrcBillValueStrMap=" + groupIdSrcBillValueStrMap);
		OrderDiffAdjBillCreateHelper adjBillHelper = new OrderDiffAdjBillCreateHelper(true, infos);
		// The returned entry ids are reset to queue state later by updateBillQueuetype.
		Set<Long> needUpdateQueuetypeEntryids = adjBillHelper.createCostAdjustBill(tgCalentryIdGroupIdMap,groupIdSrcBillValueStrMap);
		logger.info("SyncBizBill4AfterAuditServiceProcess-结束生成订单价差成本调整单：" + System.currentTimeMillis());
		logger.info("SyncBizBill4AfterAuditServiceProcess-开始生成智能核算单：" + System.currentTimeMillis());
		createIepBusinesstask(costRecordSet);
		logger.info("SyncBizBill4AfterAuditServiceProcess-结束生成智能核算单：" + System.currentTimeMillis());
		// Intermediate calc bills are matched by business bill id, cost records by their own ids.
		updateCalBillStatus(idSet);
		updateBillStatus(costRecordSet);
		//处理成本调整单生成后，源单据重新入队状态。
		updateBillQueuetype(needUpdateQueuetypeEntryids);
		// 更新核算余额
		try (TraceSpan span = Tracer.create("SyncBizBill4AfterAuditNewServiceProcess.updateCalBal", "updateCalBal")) {
			// When no record qualified for the balance, both balance models are skipped.
			if (!balSet.isEmpty() ) {
				boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
				if ( isNewBalance ) {
					//查询出域核算组成员，更新核算域余额
					this.getDomainBalGroupCostRecIds(bizBills, balIdSet, idSet);
					updateNewBalance(balIdSet, params);
				} else if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DAILY_BAL)) {
					updateBalance(balSet, balIdSet);
				}
			}
		}

		// 维护核算组关系
		if (AcctGroupModelHelper.isBizGroupModel()) {
			CostDomainGroupHelper costDomainGroupHelper = new CostDomainGroupHelper();
			costDomainGroupHelper.setFilterGroupAcct(true);
			// The whole idSet is filed under the first bill's entity name.
			costDomainGroupHelper.insertAndUpdateCostDomainGroupByBizBill(Collections.singletonMap(bizBills[0].getDataEntityType().getName(), idSet));
		} else if (AcctGroupModelHelper.isNewGroupModel()) {
			new CostDomainGroupHelper().insertAndUpdateCostDomainGroup(calBillIds, null);
		} else {
			handleGroupUpdateTime(idSet);
		}
		String entityNmae = bizBills[0].getDataEntityType().getName();
		// Outsourcing and manufacturing-style inbound entity types shown here skip the cost record
		// audit invoker.
		if(!"im_mdc_ominbill".equals(entityNmae)  && !"im_ospurinbill".equals(entityNmae)){
			CostRecordAuditInvoker costRecordAuditInvoker = new CostRecordAuditInvoker();
			costRecordAuditInvoker.setCostRecIdBizBillIdMap(costRecIdBizBillIdMap);
			costRecordAuditInvoker.invoke(balIdSet);
		}

		logger.info("SyncBizBill4AfterAuditServiceProcess-结束更新余额表updateBalance：" + System.currentTimeMillis());
		logger.info("SyncBizBill4AfterAuditServiceProcess-退出插件：" + System.currentTimeMillis());
	}

	/**
	 * 需要更新域核算余额时，将与选中业务单据同组的业务单据的成本记录加入余额更新集合
	 *
	 * @param bizBills 选中的业务单据集合
	 * @param balSet   会生成核算余额的成本记录集合
	 * @param allBillIds 全部单据的集合
	 */
	private void getDomainBalGroupCostRecIds(DynamicObject[] bizBills, Set<Long> balSet, Set<Long> allBillIds) {

		// Only runs when the domain balance helper reports that domain balances need updating;
		// otherwise balSet is left unchanged.
		boolean needUpdateDomainBal = new DomainBalHelper().needUpdateDomainBal();
		if (!needUpdateDomainBal) {
			return;
		}
		Set<Long> groupBizBillIds = getGroupBizBillIds(bizBills, allBillIds);

		Set<Long> groupCostRecIds = getCostRecIdsByBizBillIds(groupBizBillIds);

		balSet.addAll(groupCostRecIds);
	}

	/**
	 * 更新业务单据所在核算组记录的更新时间
	 *
	 * @param allBizBillId
	 */
	private void handleGroupUpdateTime(Set<Long> allBizBillId) {
		// Two steps: the group entry rows holding these bills give the group ids, then those
		// groups' update time is set to now.
		if (allBizBillId.isEmpty()) {
			return;
		}
		Set<Long> fids = new HashSet<>(4);
		try (
		DataSet dataSet = DB.queryDataSet(this.getClass().getName(), CommonUtils.getCalDBRouteKey(),
			"select fid from t_cal_grouprecordentry where fbizbillid in " + DBUtil.getInStringFromSet2(allBizBillId))
		) {
			for (Row row : dataSet) {
				fids.add(row.getLong("fid"));
			}
		}
		// No group contains these bills, so there is nothing to touch.
		if (fids.isEmpty()) {
			return;
		}
		String sql = "update t_cal_groupbillrecord set fupdatetime = ? where fid in " + DBUtil.getInStringFromSet2(fids);
		DB.execute(CommonUtils.getCalDBRouteKey(), sql, new Object[] {TimeServiceHelper.now()});
	}

	private void updateNewBalance(Set<Long> balIdSet, Map params) {
		// The abnormal-cost source is used only when params carries both a type equal to
		// DEAL_ABNORMAL_COST and a billStatus; a null params or any other type falls back to
		// COSTRECORD_CREATE without a status.
		if (params == null || params.get("type") == null ||  params.get("billStatus") == null || !BalanceSourceEnum.DEAL_ABNORMAL_COST.getValue().equals(params.get("type").toString()) ) {
			BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
			balanceOpInvoker.invokeCostRecordUpdateBalOp(balIdSet, BalanceSourceEnum.COSTRECORD_CREATE);
		} else {
			BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
			balanceOpInvoker.setBillStatus(params.get("billStatus").toString());
			balanceOpInvoker.invokeCostRecordUpdateBalOp(balIdSet,BalanceSourceEnum.DEAL_ABNORMAL_COST);
		}
	}

	private void addQueue(Map<Long, DynamicObject> failBillMap) {

		// With nothing failed there is nothing to resubmit.
		if (failBillMap.size() == 0) {
			return;
		}

		Map param = new HashMap();
		param.put("retry", "1");
		// Resubmits the failed bills as an AUDIT call flagged retry=1, then always throws so the
		// current run stops with a please-wait message.
		DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
				new Object[] { "AUDIT", param, failBillMap.values().toArray(new DynamicObject[] {}) });
		throw new KDBizException(
				ResManager.loadKDString("核算单同步未完成，请稍候。", "SyncBizBill4AfterAuditServiceProcess_1", "fi-cal-business"));

	}

	/**
	 * 更新成本记录为完成
	 */
	private void updateBillStatus(Set costRecordIds) {

		// Skips the SQL when the set is empty, so no statement is built with an empty IN list.
		if (costRecordIds.size() < 1) {
			return;
		}

		String ids = DBUtil.getInStringFromSet2(costRecordIds);

		// Header rows get bill status C and calc status A with the current time stamped into the
		// SQL; the entry rows below get status C under the same header ids.
		String updateSql = "update t_cal_calcostrecord set fbillstatus = 'C',fcalstatus='A',fcostupdatetime = {ts'"
				+ DateUtils.getNowTimeStr() + "'} where fid in " + ids;

		DB.execute(CommonUtils.getCalDBRouteKey(), updateSql);

		String updateEntryStatusSql = "update t_cal_calcostrecordentry set fentrystatus = 'C' where fid in " + ids;

		DB.execute(CommonUtils.getCalDBRouteKey(), updateEntryStatusSql);
	}

	/**
	 * 回写核算中间表完成
	 */
	private void updateCalBillStatus(Set<Long> bizBillIds) {

		// Both the inbound and the outbound intermediate tables are updated, because a business
		// bill id may sit in either.
		if (bizBillIds.size() < 1) {
			return;
		}

		String ids = DBUtil.getInStringFromSet2(bizBillIds);

		String inCalBillUpdateSql = "update t_cal_incalbill set fbillstatus = 'C' where fbizbillid in " + ids;

		DB.execute(CommonUtils.getCalDBRouteKey(), inCalBillUpdateSql);

		String outCalBillUpdateSql = "update t_cal_outcalbill set fbillstatus = 'C' where fbizbillid in " + ids;

		DB.execute(CommonUtils.getCalDBRouteKey(), outCalBillUpdateSql);
	}

	/**
	 * 更新核算余额
	 */
	private void updateBalance(Set<Long> balSet, Set<Long> ids) {
		String acctId = CacheKeyUtil.getAcctId();
		// The lock key includes the account id, so updates for one account run one at a time while
		// other accounts are unaffected.
		String lockKey = "fi-cal-billsynclock_updatebal" + acctId;
		DLock dlock = DLock.createReentrant(lockKey, "fi-cal-billsynclock_updatebal");
		// The lock is registered with the processor through addLock before it is taken.
		addLock(lockKey, dlock);
		try {
			dlock.lock();
			new BalanceCalculator().updateBalance4CostRecord(balSet, ids);
		} catch (Exception e) {
			String msg = String.format(
					ResManager.loadKDString("更新余额报错：%1$s", "SyncBizBill4AuditServiceProcess_8", "fi-cal-business"),
					getErrorMsg(e));
			throw new KDBizException(msg);
		}
	}

	/**
	 * 生成智能核算单
	 */
	private void createIepBusinesstask(Set<Long> costRecordSet) {
		// The cost record ids are written to the whitelist of the cost record subentity, the step
		// that the log lines call generating intelligent accounting bills.
		WhiteListHelper.writeWhiteList("cal_costrecord_subentity", new ArrayList<>(costRecordSet));
	}

	/**
	 * 成本调整单生成后，将对应成本记录分录重新置为入队状态
	 */
	private void updateBillQueuetype(Set<Long> needUpdateQueuetypeEntryids) {
		logger.info("SyncBizBill4AfterAuditNewServiceProcess updateBillQueuetype needUpdateQueuetypeEntryids =" + needUpdateQueuetypeEntryids);
		// The adjustment helper may return null or an empty set, and either one means nothing to
		// re-queue.
		if (null == needUpdateQueuetypeEntryids || needUpdateQueuetypeEntryids.size() < 1) {
			return;
		}
		String entryids = DBUtil.getInStringFromSet2(needUpdateQueuetypeEntryids);

		// Entries are matched by entry id, not header id, and get queue type 0 and sign number -1.
		String updateEntryStatusSql = "update t_cal_calcostrecordentry set fqueuetype = '0',fsignnum=-1 where fentryid in " + entryids;

		DB.execute(CommonUtils.getCalDBRouteKey(), updateEntryStatusSql);
	}

	private Set<Long> getCostRecIdsByBizBillIds(Set<Long> groupBizBillIds) {

		Set<Long> costRecIds = new HashSet<>(16);
		if (groupBizBillIds.isEmpty()) {
			return costRecIds;
		}
		QFilter bizBillIdF = new QFilter("bizbillid", QCP.in, groupBizBillIds);
		// Only entries with the special or add-average account type are counted, so group members
		// using other account types add nothing to the balance set.
		bizBillIdF.and("entry.accounttype", QCP.in, new String[] {AccountTypeEnum.SPECIAL_ACCT.getValue(), AccountTypeEnum.ADD_AVERAGE.getValue()});

		DataSet cosRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id",
				bizBillIdF.toArray(), null);
		for (Row row : cosRecDs) {
			Long costRecId = row.getLong("id");
			costRecIds.add(costRecId);
		}
		return costRecIds;
	}

	private Set<Long> getGroupBizBillIds(DynamicObject[] bizBills, Set<Long> bizBillIds) {
		Set<Long> groupBizBillIds = new HashSet<>(16);
		if (AcctGroupModelHelper.isBizGroupModel()) {
			Map<String, Set<Long>> form2BizbillIdMap = new HashMap<>(16);
			String bizEntity = bizBills[0].getDataEntityType().getName();
			for (DynamicObject bizBill : bizBills) {
				// Every bill is filed under the first bill's entity name, so the map always holds
				// a single key.
				Set<Long> tmpBizBillIds = form2BizbillIdMap.computeIfAbsent(bizEntity, k -> new HashSet<>(16));
				tmpBizBillIds.add(bizBill.getLong("id"));
			}
			DataSet billGroupDs = new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(
				form2BizbillIdMap);
			for (Row row : billGroupDs) {
				String groupType = row.getString("type");
				// Group rows of type 1 are not added, in both group models.
				if ("1".equals(groupType)) {
					continue;
				}
				groupBizBillIds.add(row.getLong("bizbillid"));
			}
		} else {
			// The group record entity depends on the model: the account group record in the new
			// model, the group bill record otherwise.
			String groupRecKey = AcctGroupModelHelper.isNewGroupModel() ? "cal_account_grouprecord" : "cal_groupbillrecord";
			QFilter billF = new QFilter("entryentity.bizbillid", QCP.in, bizBillIds);
			DataSet billGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), groupRecKey, "id as groupid,entryentity.bizbillid as gbizbillid",
					new QFilter[]{billF}, null);
			Set<Long> groupIds = new HashSet<>(16);
			for (Row row : billGroupDs) {
				groupIds.add(row.getLong("groupid"));
			}
			// The second query takes every member of the groups found above, so a bill grouped
			// with the selected ones is included even when it was not selected.
			QFilter groupIdF = new QFilter("id", QCP.in, groupIds);
			DataSet allBillGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), groupRecKey, "id as groupid,entryentity.bizbillid as gbizbillid,entryentity.type as type",
					new QFilter[]{groupIdF}, null);
			for (Row row : allBillGroupDs) {
				String groupType = row.getString("type");
				if ("1".equals(groupType)) {
					continue;
				}
				groupBizBillIds.add(row.getLong("gbizbillid"));
			}
		}

		return groupBizBillIds;
	}
}
