/*
 * Recalculates balance-table updates for one cost account, period by period and rule by rule.
 * doUpdate first works out the periods: 0 for opening data, the account's real periods, and 999999
 * as a closing value. It then loads the table's update rules and builds one filter per rule, which
 * skips bills at or below the last id saved for that rule. Each rule's RulesData is drained in
 * batches through batchUpdate, and after every batch the last id is written to cal_recal_point in
 * its own transaction so a later run can resume there. Rules whose data runs out are dropped
 * between periods, and every RulesData created is closed at the end.
 */
package kd.fi.cal.business.balance.recal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.IRuleFilter;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class UpdateByCostAccount extends AbstractReCalComsumer {

	private static final String F_COST_ACCOUNT = "costaccount";
	private static final String F_BILLSTATUS = "billstatus";
	private static final String BILL_STATUS_AUDIT = "C";

	private Date start;
	private String tb;

	private Object costAccountId;

	private final static Log LOG = LogFactory.getLog(UpdateByCostAccount.class);

	public UpdateByCostAccount(Long taskId, Date start, String tb, Long costAccountId) {
		super(taskId);
		this.costAccountId = costAccountId;
		this.tb = tb;
		this.start = start;
		LOG.info("UpdateByCostAccount:costAccountId="+costAccountId);
	}

	/**
	 * 查询当前组织需要重算的规则，返回上次重算的最后单据ID
	 * 
	 * @param rules
	 * @return
	 */
	private Map<String, Long> queryLastIds(List<UpdateRule> rules) {
		List<String> ids = new ArrayList<>(rules.size());
		for (UpdateRule rule : rules) {
			ids.add(rule.getId());
		}
		// Only points in status A for this cost account count; the result maps rule id to the last
		// processed bill id and is read by createFs.
		QFilter fs = new QFilter("rule", "in", ids).and(F_COST_ACCOUNT, "=", costAccountId).and("status", "=", "A");

		return CalBalRecalHandle.queryLastIds(fs);
	}

	/**
	 * 解析需要重算的期间，0 表示期初，999999 为结束期间
	 *
	 * @return
	 */
	private List<Integer> getPeriodList() {
		QFilter fs = new QFilter("entry.costaccount", "=", costAccountId);
		DynamicObject info = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.startperiod.periodtype,"
				+ "entry.startperiod.periodyear,entry.startperiod.periodnumber", fs.toArray());
		if (info == null) {
			return new ArrayList<>(0);
		}

		int period = 0;
		long periodTypeId = 0;
		// Encodes a period as periodyear*100+periodnumber, so year Y with number 4 gives Y*100+4,
		// and the codes sort in time order while numbers stay below 100.
		period = info.getInt("entry.startperiod.periodyear") * 100 + info.getInt("entry.startperiod.periodnumber");
		periodTypeId = info.getLong("entry.startperiod.periodtype");

		Set<Integer> periods = new TreeSet<>();

		Integer startPeriod = CalBalReCalCache.getStartPeriod(start);
		// A positive cached start period raises the lower bound to the later of the two and leaves
		// out opening data; otherwise 0 is added, so doUpdate also runs the opening-balance rules.
		if (startPeriod != null && startPeriod > 0) {
			period = period > startPeriod ? period : startPeriod;
		} else {
			periods.add(0);
		}

		fs = new QFilter("periodtype", "=", periodTypeId);
		try (DataSet data = QueryServiceHelper.queryDataSet(
				"kd.fi.cal.business.balance.recal.UpdateByCostAccount.getPeriodList", "bd_period",
				"periodyear,periodnumber", fs.toArray(), null)) {
			int tempPeriod = 0;
			for (Row row : data) {
				tempPeriod = row.getInteger("periodyear") * 100 + row.getInteger("periodnumber");
				// Only periods of the account's period type at or after the bound are kept; the
				// TreeSet sorts them and drops duplicates.
				if (tempPeriod >= period) {
					periods.add(tempPeriod);
				}
			}
		}
		// 999999 sorts after every real period, so the non-opening rules get one last pass after
		// the last listed period.
		periods.add(999999);
		return new ArrayList<>(periods);

	}

	/**
	 * 逐期、逐规则重算
	 * 
	 * @param startPer
	 * @param ruleDatas
	 */
	private void updateSinglePeriod(int startPer, List<RulesData> ruleDatas) {
		for (RulesData ruleData : ruleDatas) {
			updateSingleRule(ruleData, startPer);
		}

	}

	/**
	 * 执行更新
	 */
	@Override
	public void doUpdate() {
		addPercent(String.format(ResManager.loadKDString("开始执行重算，组织ID【%1$s】，批量更新数【%2$s】。。。",
				"UpdateByCostAccount_0", "fi-cal-business", new Object[0]), costAccountId,
				getBatch()));
		errorMsg = new StringBuilder();

		List<Integer> periods = getPeriodList();
		if (periods.isEmpty()) {
			return;
		}
		addPercent(String.format(ResManager.loadKDString("已解析要重算的期间：%s。。。", "UpdateByCostAccount_1",
				"fi-cal-business", new Object[0]), periods));

		List<UpdateRule> rules = UpdateRuleCache.getUpdateRuleByBal(tb, new IRuleFilter() {
		});
		Map<String, Long> lastIds = queryLastIds(rules);
		addPercent(ResManager.loadKDString("已获取各规则起始单据ID。。。", "UpdateByCostAccount_2",
				"fi-cal-business", new Object[0]));

		List<RulesData> initQtyDatas = new ArrayList<>(1);
		List<RulesData> otherQtyDatas = new ArrayList<>(rules.size());

		// 是否包括期初
		boolean needInitData = periods.get(0) == 0;
		try {
			QFilter fs = null;
			// 初始化数据
			for (UpdateRule rule : rules) {
				fs = createFs(rule, lastIds);
				// Period policy "3" marks opening-balance rules: they are loaded only when period
				// 0 is in the list and run only for period 0, while every other rule runs for each
				// remaining period.
				if ("3".equals(rule.getPeriodPolicy())) {
					if (needInitData) {
						initQtyDatas.add(new RulesData().initData(rule, fs));
					}
				} else {
					otherQtyDatas.add(new RulesData().initData(rule, fs));
				}
			}

			// For example, 4 other rules, 5 periods and 2 opening rules give a total of 4*5+2 =
			// 22.
			setTotal(otherQtyDatas.size() * periods.size() + initQtyDatas.size());
			addPercent(String.format(ResManager.loadKDString("期初更新规则【%1$s】个，其他更新规则【%2$s】。。。",
					"UpdateByCostAccount_3", "fi-cal-business", new Object[0]), initQtyDatas.size(),
					otherQtyDatas.size()));

			// 逐期更新
			int i = 0;
			// When period 0 is present, only the opening rules use it, so the loop for the other
			// rules starts at index 1.
			if (needInitData) {
				i = 1;
				updateSinglePeriod(0, initQtyDatas);
			}
			List<RulesData> tempQtyDatas = otherQtyDatas;
			int len = periods.size();
			for (; i < len; i++) {
				updateSinglePeriod(periods.get(i), tempQtyDatas);
				// After each period, rules with nothing left are dropped, and once none remain the
				// later periods are skipped.
				tempQtyDatas = clearEmptyData(tempQtyDatas);
				if (tempQtyDatas.isEmpty()) {
					break;
				}
			}
			addPercent(100, ResManager.loadKDString("重算完成。。。",
					"UpdateByCostAccount_4", "fi-cal-business", new Object[0]));
		} finally {
			// Closing in finally releases each rule's data even when a step throws.
			for (RulesData qtyData : initQtyDatas) {
				qtyData.close();
			}

			for (RulesData qtyData : otherQtyDatas) {
				qtyData.close();
			}
		}
	}

	/**
	 * 清理已消费完的数据，以提高效率
	 * 
	 * @param otherQtyDatas
	 * @return
	 */
	private List<RulesData> clearEmptyData(List<RulesData> otherQtyDatas) {
		List<RulesData> notEmptyDatas = new ArrayList<>(otherQtyDatas.size());

		for (RulesData rulesData : otherQtyDatas) {
			if (!rulesData.isEmpty()) {
				notEmptyDatas.add(rulesData);
			} else {
				addPercent(String.format(ResManager.loadKDString("规则【%s】数据已消费完。。。",
						"UpdateByCostAccount_5", "fi-cal-business", new Object[0]), rulesData.getRule().getId()));
			}
		}
		return notEmptyDatas;
	}

	/**
	 * 创建查询条件，排除已重算的单据
	 * 
	 * @param rule
	 * @param lastIds
	 * @return
	 */
	private QFilter createFs(UpdateRule rule, Map<String, Long> lastIds) {
		// The cost-account column comes from the rule's getTargetSrcColMap, and only bills in
		// status C are selected.
		QFilter fs = new QFilter(rule.getTargetSrcColMap().get(F_COST_ACCOUNT), "=", costAccountId)
				.and(F_BILLSTATUS, "=", BILL_STATUS_AUDIT);

		Long startId = lastIds.get(rule.getId());
		// With a saved point, bills with ids up to and including it are left out, so a rerun picks
		// up after the last saved batch.
		if (startId != null) {
			fs.and("id", ">", startId);
		}
		fs.and(rule.getFilter());

		return fs;
	}

	/**
	 * 保存规则已处理到的最后单据ID，以便后续从该节点继续重算
	 * 
	 * @param ruleData
	 * @param lastId
	 */
	private void saveLastId2DB(RulesData ruleData, Object lastId) {
		Long pointId = ruleData.getPointId();
		// The first save for a rule inserts a point row with a generated id and keeps that id on
		// ruleData; later saves only update fendid on that row.
		if (pointId == null) {
			DynamicObject point = BusinessDataServiceHelper.newDynamicObject("cal_recal_point");
			// 因为要更新记录，所以必须要传ID
			long id = DB.genGlobalLongId();
			point.set("id", id);
			point.set("rule", ruleData.getRule().getId());
			point.set(F_COST_ACCOUNT, costAccountId);
			point.set("createtime", start);
			point.set("status", "A");
			point.set("endid", lastId);
			// requiresNew commits the point in its own transaction, apart from any transaction
			// around the caller.
			try (TXHandle tx = TX.requiresNew(
					"kd.fi.cal.business.balance.recal.UpdateByCostAccount.saveLastId2DB")) {
				SaveServiceHelper.save(new DynamicObject[] { point });
			}
			ruleData.setPointId(id);
			return;
		}
		String sql = "UPDATE t_cal_recal_point SET fendid =" + lastId + " WHERE FID = " + pointId;
		try (TXHandle tx = TX.requiresNew(
				"kd.fi.cal.business.balance.recal.UpdateByCostAccount.updateLastId2DB")) {
			DB.execute(DBRoute.of("cal"), sql);
		}
	}

	/**
	 * 实时批量更新数
	 */
	@Override
	protected int getBatch() {
		return CalBalReCalCache.getBatchCount();
	}

	/**
	 * 更新单个规则的单个期间
	 * 
	 * @param ruleData
	 * @param period
	 */
	private void updateSingleRule(RulesData ruleData, int period) {
		addOverCount();
		Object lastId = null;
		int count = 0;
		int showCount = 1;
		String ruleId = ruleData.getRule().getId();

		addPercent(String.format(ResManager.loadKDString("开始处理，期间【%1$s】，规则【%2$s】",
				"UpdateByCostAccount_6", "fi-cal-business", new Object[0]), period, ruleId));
		try {
			List<Object> batchIds = null;
			int temp = 1;
			int batch = this.getBatch();
			while (!ruleData.isEmpty()) {
				long time = System.currentTimeMillis();
				temp++;
				// temp starts at 1, so the batch size is first reread from the cache on the 19th
				// batch and then every 20 batches after that, letting a changed batch count take
				// effect during a run.
				if (temp % 20 == 0) {
					batch = this.getBatch();
				}

				batchIds = ruleData.getBatchIds(period, batch);
				int size = batchIds.size();
				if (size <= 0) {
					break;
				}

				batchUpdate(new HashSet<>(batchIds), ruleData.getRule());
				// The point is saved only after batchUpdate returns, so if the update throws, the
				// previous point stays in place.
				lastId = batchIds.get(size - 1);

				saveLastId2DB(ruleData, lastId);
				addPercent(
						String.format(ResManager.loadKDString("期间【%1$s】，规则【%2$s】，实时批量数为【%3$s】，已保存节点【%4$s】，耗时【%5$s】毫秒。。。",
								"UpdateByCostAccount_7", "fi-cal-business", new Object[0]),
								period, ruleId, batch, lastId, System.currentTimeMillis() - time));
				count = count + size;

				// A progress line is logged each time the running count passes another 100000, for
				// example at 100001 and again past 200000.
				if (count > 100000 * showCount) {
					addPercent(String.format(ResManager.loadKDString("期间【%1$s】，规则【%2$s】，已重算【%3$s】单。。。",
							"UpdateByCostAccount_8", "fi-cal-business", new Object[0]), period, ruleId, count));
					showCount++;
				}
			}
			if (count > 0) {
				addPercent(String.format(ResManager.loadKDString("期间【%1$s】，规则【%2$s】，一共重算【%3$s】单。。。",
						"UpdateByCostAccount_9", "fi-cal-business", new Object[0]), period, ruleId, count));
			}
		} catch (Exception e) {
			// The error is recorded and the rule is marked with setErrorStop instead of being
			// rethrown, so the other rules in the same period still run.
			errorMsg.append(ExceptionUtil.parseMsg(e, 1200));
			addPercent(String.format(ResManager.loadKDString("出现异常：规则【%1$s】，单据数【%2$s】，记录截止ID【%3$s】。。。",
					"UpdateByCostAccount_10", "fi-cal-business", new Object[0]), ruleId, count, lastId));
			ruleData.setErrorStop();
		}
	}
}
