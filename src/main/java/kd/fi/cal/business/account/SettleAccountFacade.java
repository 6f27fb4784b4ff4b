/*
 * Settles and unsettles cost accounts one period at a time. For each requested account,
 * doSettleAccount loads the full parameters and records a costing task and "running" log rows. It
 * then runs the optional close-account and settle checks, a calculation-range check and a
 * ledger-reconciliation check. Only when all of these pass does it, in one new transaction, close
 * any owners still open for the period, move the account's current period forward and start the
 * follow-up work. doUnSettleAccount moves the period back once the account is past its start
 * period. Both methods suspend business bill sync for the account's costing org around the work,
 * restore it in finally, and write one batch of application logs at the end.
 */
package kd.fi.cal.business.account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.business.calculate.billgroup.CostAccountGroupRecordHelper;
import kd.fi.cal.business.calculate.out.FIFOPeriodDataCalculate;
import kd.fi.cal.business.datacheck.AlarmLevel;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.DataCheckTask;
import kd.fi.cal.business.datacheck.DataCheckTaskEntry;
import kd.fi.cal.business.datacheck.DataCheckTaskExecutor;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalCustomEventCallHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;
import kd.fi.cal.common.log.CalLogInfo;
import kd.fi.cal.common.log.CalLogUtils;
import kd.fi.cal.common.model.CalculateUIParamsHelper;
import kd.fi.cal.common.model.CloseAccountParam;
import kd.fi.cal.common.model.SettleAccountParam;
import kd.fi.cal.common.model.SimpleSettleAccountParam;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

public class SettleAccountFacade {

	/**
	 * Collects the unsettle check messages from checkPeriod through addErrorMsg.
	 * checkUnSettleAccount clears it on each call. The local variables named errorMsg in the other
	 * methods hide this field.
	 */
	private StringBuilder errorMsg = new StringBuilder();
	/**
	 * Separator appended after each collected check message and after each stack-trace frame when
	 * an exception has no message.
	 */
	private String line_break = "\r\n";
	/**
	 * Together with autoCloseValidateParam, this flag decides whether doCalGLCheckAccount calls
	 * the reconciliation service; when both are false that check is skipped.
	 */
	private boolean backgroundInvoke = false;
	private boolean autoCloseValidateParam = false;
	/**
	 * Messages for every failed account in the latest doSettleAccount call, replaced with a new
	 * list at the start of each call so callers read only that run's results. doUnSettleAccount
	 * does not touch it.
	 */
	public List<String> settleAccountErrorMsgs;
	/**
	 * Primary keys of the settle log rows saved with a failure message during the latest
	 * doSettleAccount call. addLog returns keys only on its failure path, so successful rows never
	 * appear here.
	 */
	public Set<Object> errorLogIds;

	/**
	 * Processes the accounts one by one, so a failure in one account is logged and the loop moves
	 * on to the next. Checks run outside the transaction, which lets their logs and results
	 * persist even when the settle itself later rolls back. Settle type "A" marks settle log rows
	 * and "C" marks close-account rows.
	 */
	public void doSettleAccount(SimpleSettleAccountParam[] simpleParams) {
		settleAccountErrorMsgs = new ArrayList<>();
		errorLogIds = new HashSet<>();
		List<CalLogInfo> logInfos = new ArrayList<>(255);
		for (SimpleSettleAccountParam simpleParam : simpleParams) {
			SettleAccountParam param = convertParam(simpleParam);
			Set<Long> calcOrgIds = new HashSet<>(1);
			calcOrgIds.add(param.getCostAccount().getLong("calorg.id"));
			// The task row is created before any check so that close and settle checks can attach
			// their results to its id, and the finally block always marks it finished.
			DynamicObject taskInfo = createTask(param.getCostAccount().getString("number"));
			Long calTaskId = taskInfo.getLong("id");
			String errorMsg = null;
			boolean isError = false;
			try {
				List<CloseAccountParam> closeAccountParamList = getCloseAccountParam(param);
				// Owners whose close date is missing or earlier than the period end produce
				// entries; any entry means closing must happen inside the settle.
				boolean isNeedCloseAccount = closeAccountParamList.size() > 0;
				if (isNeedCloseAccount) {
					addSuccessLog(param, "C", calTaskId);
				}

				boolean isPassCheck = true;
				Map<String, Map<Long, String>> checkItems = param.getCheckItems();
				// With no check items at all, the close row (if needed) is marked successful at
				// once and the settle row is created as running, skipping doCheck.
				if (checkItems == null || checkItems.isEmpty()) {
					if (isNeedCloseAccount) {
						addLog(param, null, "C");
					}

					addSuccessLog(param, "A", calTaskId);
				} else {
					isPassCheck = doCheck(param, closeAccountParamList, isNeedCloseAccount, calTaskId);
				}

				// The range and reconciliation checks still run after a failed doCheck, so a
				// single account can add more than one message to settleAccountErrorMsgs.
				String checkMsg = checkCalRange(param);
				if (checkMsg != null) {
					settleAccountErrorMsgs.add(checkMsg);
					List<Object> logIds = addLog(param, checkMsg, "A");
					if (logIds != null && (!logIds.isEmpty())) {
						errorLogIds.addAll(logIds);
					}
					isPassCheck = false;
				} else {
					String checkAcctMsg = this.doCalGLCheckAccount(param);
					if (StringUtils.isNotEmpty(checkAcctMsg)) {
						settleAccountErrorMsgs.add(checkAcctMsg);
						List<Object> logIds = addLog(param, checkAcctMsg, "A");
						if (logIds != null && (!logIds.isEmpty())) {
							errorLogIds.addAll(logIds);
						}
						isPassCheck = false;
					}
				}

				if (!isPassCheck) {
					// Skipping here still runs the finally block (sync restored, task finished),
					// but bypasses the result logging below and adds no entry to logInfos for this
					// account.
					continue;
				}

				// Closing, suspending bill sync and settling share one new transaction; an
				// exception marks it for rollback and is rethrown to the outer catch, so the
				// period move and close happen together or not at all.
				try (TXHandle t = TX.requiresNew()) {
					try {
						if (isNeedCloseAccount) {
							CloseAccountFacade closeActFacade = new CloseAccountFacade();
							closeActFacade.setSettle(true);
							closeActFacade.doCloseAccount(closeAccountParamList.toArray(new CloseAccountParam[0]));
						}
						modifyStopSyncBizBill(calcOrgIds, true);
						settleAccount(param);
					} catch (Exception e) {
						t.markRollback(); // 手动标记回滚事务
						throw e;
					}
				}
				// Runs only after the transaction has ended without an exception; an exception
				// thrown here is still recorded as this account's settle failure.
				CalCustomEventCallHelper.calCheckoutEventCall(simpleParam);

			} catch (Exception e) {
				isError = true;
				// A message-less exception (for example a bare NullPointerException) is reported
				// as its stack frames joined with line_break, so the log is never blank for that
				// case.
				if (e.getMessage() != null) {
					errorMsg = e.getMessage();
				} else {
					StringBuilder sb = new StringBuilder();
					StackTraceElement[] errs = e.getStackTrace();
					for (StackTraceElement err : errs) {
						sb.append(err).append(line_break);
					}
					errorMsg = sb.toString();
				}
			} finally {
				// Runs on every path, including the skip above and failures, so sync is switched
				// back on even when it was never switched off in this iteration.
				modifyStopSyncBizBill(calcOrgIds, false);
				updateTaskStatus(calTaskId);
			}

			if (isError) {
				// An empty message (from an exception whose message is "") falls back to a
				// localized text pointing to the backend monitor log.
				if (StringUtils.isEmpty(errorMsg)) {
					errorMsg = ResManager.loadKDString("未记录到日志，请查看后台系统monitor日志。", "SettleAccountFacade_0",
							"fi-cal-business");
				}
				settleAccountErrorMsgs.add(errorMsg);
				List<Object> logIds = addLog(param, errorMsg, "A");
				if (logIds != null && (!logIds.isEmpty())) {
					errorLogIds.addAll(logIds);
				}
			} else {
				// Marks the running "A" row successful. addLog only updates an existing row, which
				// addSuccessLog created during the check phase.
				addLog(param, null, "A");
			}

			String msg = String.format(ResManager.loadKDString("成本账簿【%1$s】结账", "SettleAccountFacade_39",
					"fi-cal-business"), param.getCostAccount().getString("name"));
			logInfos.add(CalLogUtils.buildCalAppLog(isError, "cal_settleaccount", msg,
					param.getCostAccount().getDynamicObject("calorg").getLong("id")));
		}
		CalLogUtils.addBatchLog(logInfos);
	}

	/**
	 * Unlike settling, no costing task is created, so the running "B" row is keyed with task id 0.
	 * The period check runs inside the transaction, and its KDBizException is handled like any
	 * other failure.
	 */
	public void doUnSettleAccount(SimpleSettleAccountParam[] simpleParams) {
		List<CalLogInfo> logInfos = new ArrayList<>(255);
		for (SimpleSettleAccountParam simpleParam : simpleParams) {
			SettleAccountParam param = convertParam(simpleParam);
			Set<Long> calcOrgIds = new HashSet<>(1);
			calcOrgIds.add(param.getCostAccount().getLong("calorg.id"));
			addSuccessLog(param, "B", 0L);
			String errorMsg = "";
			boolean isError = false;
			// Exceptions are caught inside the transaction block and not rethrown, so markRollback
			// must be called here for the rollback to happen when the handle closes.
			try (TXHandle t = TX.requiresNew()) {
				try {
					checkUnSettleAccount(param);
					modifyStopSyncBizBill(calcOrgIds, true);
					unSettleAccount(param);
				} catch (Exception e) {
					t.markRollback(); // 手动标记回滚事务
					isError = true;
					if (e.getMessage() != null) {
						errorMsg = e.getMessage();
					} else {
						StringBuilder sb = new StringBuilder();
						StackTraceElement[] errs = e.getStackTrace();
						for (StackTraceElement err : errs) {
							sb.append(err).append(line_break);
						}
						errorMsg = sb.toString();
					}
				} finally {
					modifyStopSyncBizBill(calcOrgIds, false);
				}
			}
			if (isError) {
				if (StringUtils.isEmpty(errorMsg)) {
					errorMsg = ResManager.loadKDString("未记录到日志，请查看后台系统monitor日志。", "SettleAccountFacade_0",
							"fi-cal-business");
				}
				addLog(param, errorMsg, "B");
			} else {
				addLog(param, null, "B");
			}

			String msg = String.format(ResManager.loadKDString("成本账簿【%1$s】反结账", "SettleAccountFacade_40",
					"fi-cal-business"), param.getCostAccount().getString("name"));
			logInfos.add(CalLogUtils.buildCalAppLog(isError, "cal_settleaccount", msg,
					param.getCostAccount().getDynamicObject("calorg").getLong("id")));
		}
		CalLogUtils.addBatchLog(logInfos);
	}

	/**
	 * Reverses settleAccount: moves the current period back, then, under settle model "A",
	 * refreshes group records and, in the new group model, queues an asynchronous re-sort. Finally
	 * it asks the costing service to undo the settle vouchers and clears the FIFO report links.
	 */
	private void unSettleAccount(SettleAccountParam param) {
		setPreviousPeriod(param);
		String settleAccountModel = CalDbParamServiceHelper.getString(CalDbParamConstant.SETTLEACCOUNT_MODEL, null);
		// The model is read from a system parameter with a null default, so an unset parameter
		// skips group refreshing entirely.
		if ("A".equals(settleAccountModel)) {
			Set<Long> successAccountIds = new HashSet<>(1);
			successAccountIds.add(param.getCostAccount().getLong("id"));
			CostAccountGroupRecordHelper helper = new CostAccountGroupRecordHelper();
			helper.refreshGroupRecordByCostAccount(successAccountIds);

			if (AcctGroupModelHelper.isNewGroupModel()) {
				AutoSortServic sortService = new AutoSortServic();
				Set<Long> acctIds = Collections.singleton(param.getCostAccount().getLong("id"));
				sortService.sortByAsyncByAccountId(acctIds);
			}
		}
		deleteDischargeVoucher(param);
		setFifoBalRptIdToNull(param);
	}

	private void setPreviousPeriod(SettleAccountParam param) {
		DynamicObject costAccount = param.getCostAccount();
		DynamicObject previousPeriod = param.getPreviousPeriod();
		// A null previous period means either no earlier period exists or the account has no start
		// period configured; the resulting exception aborts the unsettle before any update.
		if (previousPeriod == null) {
			throw new KDBizException(
					ResManager.loadKDString("没有获取到上一期间或者成本账簿还未设置启用期间，不允许反结账。", "SettleAccountFacade_4",
							"fi-cal-business"));
		}

		// Rewrites the current period in the system control entry for this cost account only;
		// every control entry row of the account gets the same period.
		String sql = "update t_cal_systemctrlentry set fcurrentperiodid = ? where fcostaccountid = ?";
		Object[] o = {previousPeriod.getPkValue(), costAccount.getLong("id")};
		DB.execute(CommonUtils.getCalDBRouteKey(), sql, o);
	}

	/**
	 * Clears the shared accumulator first so messages from an earlier call on this instance cannot
	 * make a later check fail.
	 */
	private void checkUnSettleAccount(SettleAccountParam param) {
		errorMsg.setLength(0);
		checkPeriod(param);
		if (errorMsg.length() > 0) {
			throw new KDBizException(errorMsg.toString());
		}
	}

	private void checkPeriod(SettleAccountParam param) {
		DynamicObject costAccount = param.getCostAccount();
		DynamicObject sysCtrl = PeriodHelper.getSysCtrlEntity(costAccount.getLong("id"));
		// Only a result of -1 from comparing the start period with the current period lets the
		// unsettle go ahead; any other comparison result records an error and blocks it.
		int i = PeriodHelper.compare2period(sysCtrl.getDynamicObject("startperiod"),
				sysCtrl.getDynamicObject("currentperiod"));
		if (i != -1) {
			addErrorMsg(ResManager.loadKDString("成本账簿当前期间等于启用期间，不需要反结账。", "SettleAccountFacade_5", "fi-cal-business"));
		}
	}

	/**
	 * Runs inside the transaction opened in doSettleAccount. The period is moved to the next
	 * period first, and the group refresh, discharge voucher request and FIFO balance steps follow
	 * in that order.
	 */
	private void settleAccount(SettleAccountParam param) {
		setNextPeriod(param);
		String settleAccountModel = CalDbParamServiceHelper.getString(CalDbParamConstant.SETTLEACCOUNT_MODEL, null);
		if ("A".equals(settleAccountModel)) {
			Set<Long> successAccountIds = new HashSet<>(1);
			successAccountIds.add(param.getCostAccount().getLong("id"));
			CostAccountGroupRecordHelper helper = new CostAccountGroupRecordHelper();
			helper.refreshGroupRecordByCostAccount(successAccountIds);

			if (AcctGroupModelHelper.isNewGroupModel()) {
				AutoSortServic sortService = new AutoSortServic();
				Set<Long> acctIds = Collections.singleton(param.getCostAccount().getLong("id"));
				sortService.sortByAsyncByAccountId(acctIds);
			}
		}
		createDischargeVoucher(param);
		setFifoBalRptIdToNull(param);
		setFifoBalToNextPeriod(param);
	}

	private void setFifoBalToNextPeriod(SettleAccountParam param) {
		DynamicObject costAccount = param.getCostAccount();
		// Carries FIFO balance data over for the whole cost account; the empty set is passed as
		// the second argument.
		new FIFOPeriodDataCalculate(costAccount.getLong("id"), new HashSet<Long>(1))
				.calBalData4SettleAccount();
	}

	private void setFifoBalRptIdToNull(SettleAccountParam param) {
		DynamicObject costAccount = param.getCostAccount();
		// Resets the report link on every FIFO balance row of this cost account, regardless of
		// period.
		String sql = "update t_cal_balance_fifo set fcalrptid = 0 where fcostaccountid = "
				+ costAccount.getLong("id");
		DB.execute(CommonUtils.getCalDBRouteKey(), sql);
	}

	private void createDischargeVoucher(SettleAccountParam param) {
		Map map = new HashMap<>();
		// curPeriod is the period being moved into and prePeriod the one being closed. For
		// example, settling from period 5 to period 6 sends curPeriod = id of 6 and prePeriod = id
		// of 5.
		map.put("curPeriod", param.getNextPeriod().getLong("id"));
		map.put("prePeriod", param.getCurrentPeriod().getLong("id"));
		map.put("costAccount", param.getCostAccount().getLong("id"));
		DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
				new Object[] { "SETTLEACCOUNT", map, null });
	}

	private void deleteDischargeVoucher(SettleAccountParam param) {
		Map map = new HashMap<>();
		// Only the current period from the parameters is sent, that is, the period the account is
		// leaving when it moves back.
		map.put("curPeriod", param.getCurrentPeriod().getLong("id"));
		map.put("costAccount", param.getCostAccount().getLong("id"));
		DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
				new Object[] { "UNSETTLEACCOUNT", map, null });

	}

	/**
	 * Returns null when the account is enabled and has at least one calculation range with status
	 * "C" and enable "1"; otherwise returns a localized message naming the account. The disabled
	 * check returns early, so a disabled account never reaches the range query.
	 */
	private String checkCalRange(SettleAccountParam param) {
		String errorMsg = null;
		DynamicObject costAccount = param.getCostAccount();
		if (!costAccount.getBoolean("enable")) {
			errorMsg = String.format(
					ResManager.loadKDString("成本账簿“%1$s”已被禁用", "SettleAccountFacade_44", "fi-cal-business"),
					costAccount.getString("name"));
			return errorMsg;
		}
		QFilter q = new QFilter("status", "=", 'C');
		q.and("enable", "=", '1');
		q.and("costaccount", "=", costAccount.getLong("id"));
		if (!QueryServiceHelper.exists("cal_bd_calrange", q.toArray())) {
			errorMsg = String.format(
					ResManager.loadKDString("成本账簿“%1$s”找不到审核且可用的核算范围。", "SettleAccountFacade_45", "fi-cal-business"),
					costAccount.getString("name"));
		}
		return errorMsg;
	}

	private void setNextPeriod(SettleAccountParam param) {
		DynamicObject costAccount = param.getCostAccount();
		DynamicObject nextPeriod = param.getNextPeriod();
		// A null next period means no later period could be loaded; throwing here inside the
		// transaction rolls back the close that may already have run.
		if (nextPeriod == null) {
			throw new KDBizException(
					ResManager.loadKDString("没有获取到下一期间或者已到最后期间，不允许结账。", "SettleAccountFacade_20", "fi-cal-business"));
		}

		String sql = "update t_cal_systemctrlentry set fcurrentperiodid = ? where fcostaccountid = ?";
		Object[] o = {nextPeriod.getPkValue(), costAccount.getLong("id")};
		DB.execute(CommonUtils.getCalDBRouteKey(), sql, o);
	}

	/**
	 * Writes or refreshes a "running" log row for one operation: "A" settle (target is the next
	 * period), "B" unsettle (target is the previous period), "C" close (target is the next period,
	 * but with a close message). Rows are matched on cost account, current period, target period
	 * (0 when there is none) and type. Only the first match is reset, which keeps repeated runs
	 * from piling up duplicates.
	 */
	private void addSuccessLog(SettleAccountParam param, String settleType, Long calTaskId) {
		DynamicObject costAccount = param.getCostAccount();
		DynamicObject period = param.getCurrentPeriod();
		DynamicObject expectPeriod = param.getNextPeriod();
		String msg = ResManager.loadKDString("结账到", "SettleAccountFacade_21", "fi-cal-business");
		if ("B".equals(settleType)) {
			expectPeriod = param.getPreviousPeriod();
			msg = ResManager.loadKDString("反结账到", "SettleAccountFacade_23", "fi-cal-business");
		} else if ("C".equals(settleType)) {
			msg = ResManager.loadKDString("关账到", "SettleAccountFacade_22", "fi-cal-business");
		}
		// 防止添加相同结账的记录
		QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());
		q.and("currentperiod", "=", period.getPkValue());
		if (expectPeriod == null) {
			q.and("expectperiod", "=", 0L);
		} else {
			q.and("expectperiod", "=", expectPeriod.getPkValue());
		}

		q.and("settletype", "=", settleType);
		DynamicObject[] existsLogs = BusinessDataServiceHelper.load("cal_settleaccountlog",
				"success,operationtime,operationuser,log,checkresult,taskid,queryscheme", q.toArray());
		// Reuses the existing row but clears its check result and points it at the new task and
		// query scheme, so the earlier outcome no longer shows until addLog writes the new one.
		if (existsLogs.length > 0) {
			existsLogs[0].set("success", false);
			existsLogs[0].set("operationtime", new Date());
			existsLogs[0].set("operationuser", RequestContext.get().getUserId());
			existsLogs[0].set("log",
					ResManager.loadKDString("运行中", "SettleAccountFacade_24", "fi-cal-business"));
			existsLogs[0].set("checkresult", null);
			existsLogs[0].set("taskid", calTaskId);
			existsLogs[0].set("queryscheme", param.getQuerySchemeId());
			SaveServiceHelper.save(new DynamicObject[]{existsLogs[0]});
		} else {
			DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cal_settleaccountlog");
			String periodMsg = "";
			// The period text reads like "P5 settle to P6"; when there is no target period it
			// stops after the verb.
			if (expectPeriod == null) {
				periodMsg = period.getString("name") + msg;
			} else {
				periodMsg = period.getString("name") + msg + expectPeriod.getString("name");
			}
			log.set("costaccount", costAccount);
			log.set("currentperiod", period);
			log.set("expectperiod", expectPeriod);
			log.set("settletype", settleType);
			log.set("success", false);
			log.set("operationtime", new Date());
			log.set("operationuser", RequestContext.get().getUserId());
			log.set("log", ResManager.loadKDString("运行中", "SettleAccountFacade_24", "fi-cal-business"));
			log.set("periodmsg", periodMsg);
			log.set("taskid", calTaskId);
			log.set("queryscheme", param.getQuerySchemeId());
			SaveServiceHelper.save(new DynamicObject[]{log});
		}
	}

	/**
	 * Records the outcome on the row made by addSuccessLog, using the same key fields. If no such
	 * row exists, nothing is written and an empty list is returned. A null errorMsg means success
	 * and is saved through the "save" operation; any other value means failure, is saved directly,
	 * and the saved primary keys are returned.
	 */
	private List<Object> addLog(SettleAccountParam param, String errorMsg, String settleType) {
		List<Object> logIds = new ArrayList<>();
		DynamicObject costAccount = param.getCostAccount();
		DynamicObject period = param.getCurrentPeriod();
		DynamicObject expectPeriod = param.getNextPeriod();
		// 添加反结账记录
		if ("B".equals(settleType)) {
			expectPeriod = param.getPreviousPeriod();
		}
		QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());
		q.and("currentperiod", "=", period.getPkValue());
		if (expectPeriod == null) {
			q.and("expectperiod", "=", 0L);
		} else {
			q.and("expectperiod", "=", expectPeriod.getPkValue());
		}
		q.and("settletype", "=", settleType);
		DynamicObject[] existsLogs = BusinessDataServiceHelper.load("cal_settleaccountlog",
				"success,log,log_tag,checkresult", q.toArray());
		if (existsLogs.length > 0) {
			existsLogs[0].set("checkresult",
					ResManager.loadKDString("详情", "CloseAccountFacade_18", "fi-cal-business"));
			if (errorMsg == null) {
				existsLogs[0].set("success", true);
				existsLogs[0].set("log_tag", null);
				existsLogs[0].set("log", null);
				OperationServiceHelper.executeOperate("save", "cal_settleaccountlog",
						new DynamicObject[]{existsLogs[0]}, OperateOption.create());
			} else {
				existsLogs[0].set("success", false);
				// log_tag keeps the full message, while log is cut to its first 255 characters; a
				// 300-character message therefore appears whole in log_tag and truncated in log.
				existsLogs[0].set("log_tag", errorMsg);
				if (errorMsg.length() > 255) {
					errorMsg = errorMsg.substring(0, 255);
				}
				existsLogs[0].set("log", errorMsg);
				Object[] save = SaveServiceHelper.save(new DynamicObject[]{existsLogs[0]});
				if (save != null && save.length != 0) {
					for (Object o : save) {
						if (o != null) {
							logIds.add(((DynamicObject) o).getPkValue());
						}
					}
				}
			}
		}
		return logIds;
	}

	private Long[] getAllOwners(DynamicObject costAccount) {
		return AccountingSysHelper.getOwners(costAccount.getLong("id"));
	}

	private void addErrorMsg(String msg) {
		errorMsg.append(msg).append(';').append(line_break);
	}

	/**
	 * Builds the full parameter from the lightweight one by loading the cost account and the three
	 * periods by id. Any of those objects can come back null if its id is unset, and later steps
	 * check the next and previous periods for null.
	 */
	private SettleAccountParam convertParam(SimpleSettleAccountParam simpleParam) {
		SettleAccountParam param = new SettleAccountParam();
		param.setUpdateSaveBill(simpleParam.isUpdateSaveBill());
		param.setUpdateSubmitBill(simpleParam.isUpdateSubmitBill());
		param.setCheckItems(simpleParam.getCheckItems());
		param.setCheckStatus(simpleParam.isCheckStatus());
		param.setCostAccount(CalculateUIParamsHelper.getCostAccount(simpleParam.getCostAccountId()));
		param.setCurrentPeriod(CalculateUIParamsHelper.getCalPeriod(simpleParam.getCurrentPeriodId()));
		param.setNextPeriod(CalculateUIParamsHelper.getCalPeriod(simpleParam.getNextPeriodId()));
		param.setPreviousPeriod(CalculateUIParamsHelper.getCalPeriod(simpleParam.getPreviousPeriodId()));
		param.setQuerySchemeId(simpleParam.getQuerSchemeId());
		return param;
	}

	/**
	 * Creates and saves a costing task with status "B" and type "C"; updateTaskStatus later sets
	 * it to "A" with an end time.
	 */
	private DynamicObject createTask(String accountNumber) {
		DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("cal_task");
		String msg = String.format(
				ResManager.loadKDString("账簿【%1$s】结账", "CalculateOutCostPlugin_14", "fi-cal-business"),
				accountNumber);
		taskInfo.set("name", msg);
		taskInfo.set("starttime", TimeServiceHelper.now());
		taskInfo.set("creator_id", RequestContext.get().getUserId());
		taskInfo.set("status", "B");
		taskInfo.set("tasktype", "C");
		SaveServiceHelper.save(new DynamicObject[]{taskInfo});

		return taskInfo;
	}

	/**
	 * Runs the close checks first, then the settle checks, and returns false at the first stage
	 * that fails. A close failure returns before the running "A" row is created, so addLog calls
	 * for "A" later in that iteration have no row to update.
	 */
	private boolean doCheck(SettleAccountParam param, List<CloseAccountParam> closeAccountParamList,
							boolean isNeedCloseAccount, Long calTaskId) {
		boolean isPassCheck = true;
		Map<Long, String> closeAccountItems = param.getCheckItems().get("C");
		Map<Long, String> settleAccountItems = param.getCheckItems().get("B");
		if (isNeedCloseAccount) {
			if (closeAccountItems == null || closeAccountItems.isEmpty()) {
				addLog(param, null, "C");
			} else {
				// Every owner's close check runs even after one fails; any single failure makes
				// the whole stage fail.
				for (CloseAccountParam closeAccountParam : closeAccountParamList) {
					boolean isPassCloseCheck = new CloseAccountFacade().doCloseAccountCheck(closeAccountParam,
							calTaskId);
					if (!isPassCloseCheck) {
						isPassCheck = isPassCloseCheck;
					}
				}

				if (!isPassCheck) {
					settleAccountErrorMsgs
							.add(ResManager.loadKDString("关账检查未通过，请在详情中查看检查结果。", "CloseAccountFacade_01", "fi-cal-business"));
					List<Object> logIds = addLog(param,
							ResManager.loadKDString("关账检查未通过，请在详情中查看检查结果。", "CloseAccountFacade_01", "fi-cal-business"), "C");
					if (logIds != null && (!logIds.isEmpty())) {
						errorLogIds.addAll(logIds);
					}
					return isPassCheck;
				}
				addLog(param, null, "C");
			}
		}
		addSuccessLog(param, "A", calTaskId);
		// Without settle check items, the running "A" row is left as is and doSettleAccount sets
		// its result later.
		if (settleAccountItems != null && (!settleAccountItems.isEmpty())) {
			isPassCheck = doSettleAccountCheck(param, calTaskId);
			if (!isPassCheck) {
				settleAccountErrorMsgs.add(
						ResManager.loadKDString("结账检查未通过，请在详情中查看检查结果。", "SettleAccountFacade_01", "fi-cal-business"));
				List<Object> logIds = addLog(param,
						ResManager.loadKDString("结账检查未通过，请在详情中查看检查结果。", "SettleAccountFacade_01", "fi-cal-business"),
						"A");
				if (logIds != null && (!logIds.isEmpty())) {
					errorLogIds.addAll(logIds);
				}
				return isPassCheck;
			}
			addLog(param, null, "A");
		}
		return isPassCheck;
	}

	/**
	 * Returns one close parameter per owner that is not yet closed through the current period, or
	 * an empty list when the account has no owners. A missing close date, or one earlier than the
	 * period's end day, counts as not closed. A close date on the end day or later counts as
	 * closed.
	 */
	private List<CloseAccountParam> getCloseAccountParam(SettleAccountParam param) {
		List<CloseAccountParam> closeAccountParamList = new ArrayList<>();
		DynamicObject costAccount = param.getCostAccount();
		Long[] owners = getAllOwners(costAccount);
		if (owners == null || owners.length == 0) {
			return closeAccountParamList;
		}
		DynamicObject period = param.getCurrentPeriod();
		Date endDate = period.getDate("enddate");
		// 日期需要去掉时分秒
		endDate = DateUtils.getDayStartTime(endDate);
		DynamicObject[] ownerColls = BusinessDataServiceHelper.load("bos_org", "id,number,name",
				new QFilter[]{new QFilter("id", "in", owners)});

		Map<Long, DynamicObject> ownerMap = new HashMap<>(64);
		for (DynamicObject info : ownerColls) {
			ownerMap.put(info.getLong("id"), info);
		}
		QFilter q = new QFilter("owner", "in", owners);
		q.and("isleaf", "=", true);
		DynamicObject[] infos = BusinessDataServiceHelper.load("cal_closeaccounttable",
				"id,calorg,costaccount,owner,isleaf,closedate", q.toArray());
		Map<Long, Date> dateMap = new HashMap<>(64);
		// Only leaf rows are read. If one owner has several leaf rows, the last one loaded
		// supplies its close date.
		for (DynamicObject info : infos) {
			dateMap.put(info.getDynamicObject("owner").getLong("id"), info.getDate("closedate"));
		}
		for (Long ownerId : owners) {
			Date closeDate = dateMap.get(ownerId);
			closeDate = DateUtils.getDayStartTime(closeDate);
			if (closeDate == null || closeDate.before(endDate)) {
				CloseAccountParam closeAccountParam = new CloseAccountParam();
				closeAccountParam.setOwner(ownerMap.get(ownerId));
				closeAccountParam.setCloseDate(endDate);
				closeAccountParam.setLastCloseDate(closeDate);
				closeAccountParam.setIsCheckStatus(param.isCheckStatus());
				// Only the "C" close check items are passed down, wrapped in a new map under the
				// same key.
				if (param.getCheckItems() != null && param.getCheckItems().get("C") != null) {
					Map<String, Map<Long, String>> checkItemMap = new HashMap<>(16);
					checkItemMap.put("C", param.getCheckItems().get("C"));
					closeAccountParam.setCheckItems(checkItemMap);
				}
				closeAccountParam.setUpdateSaveBill(param.isUpdateSaveBill());
				closeAccountParam.setUpdateSubmitBill(param.isUpdateSubmitBill());
				closeAccountParamList.add(closeAccountParam);
			}
		}
		return closeAccountParamList;
	}

	/**
	 * Runs the selected data-check items synchronously for this account over its current period's
	 * date range, then reads back the stored results. The cost account is queried again to get the
	 * org name. Each entry's alarm level comes from the value stored for its item id in the "B"
	 * check map.
	 */
	private boolean doSettleAccountCheck(SettleAccountParam param, Long calTaskId) {
		boolean isPassCheck = true;
		Map<Long, String> checkItems = param.getCheckItems().get("B");
		DynamicObject costAccount = param.getCostAccount();
		costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name,calorg.id,calorg.name",
				new QFilter("id", "=", costAccount.getLong("id")).toArray());
		Long accountId = costAccount.getLong("id");
		DataCheckParam checkParam = new DataCheckParam();
		Set<Long> accountSet = new HashSet<>(1);
		accountSet.add(accountId);
		Set<Long> calOrgSet = new HashSet<>(1);
		calOrgSet.add(costAccount.getLong("calorg.id"));
		DynamicObject sysCtrl = PeriodHelper.getSysCtrlEntity(accountId);
		checkParam.setStartDate(sysCtrl.getDate("currentperiod.begindate"));
		checkParam.setEndDate(sysCtrl.getDate("currentperiod.enddate"));
		checkParam.setCostAccount(accountSet);
		checkParam.setCalorg(calOrgSet);
		// Passed through to the data-check framework as given, with the current user set as the
		// only message receiver.
		checkParam.setMsgStatus(",A,B,C");
		Set<Long> msgReceivers = new HashSet<>(16);
		msgReceivers.add(Long.valueOf(RequestContext.get().getUserId()));
		checkParam.setMsgReceiver(msgReceivers);
		DataCheckTask task = new DataCheckTask();
		Map<Object, DynamicObject> checkItemMap = BusinessDataServiceHelper.loadFromCache("cal_datacheck_item",
				"plugin,tips", new QFilter("id", "in", checkItems.keySet()).toArray());
		// Entries are built only for ids found in cal_datacheck_item, so selected ids with no
		// matching item are left out.
		for (Map.Entry<Object, DynamicObject> checkItemEntry : checkItemMap.entrySet()) {
			DynamicObject checkItem = checkItemEntry.getValue();
			Long checkItemId = (Long) checkItemEntry.getKey();
			task.addDataCheckTaskEntry(new DataCheckTaskEntry(checkItemId, checkItem.getString("plugin"),
					checkItem.getString("tips"), AlarmLevel.getByValue(checkItems.get(checkItemId))));
		}
		String calOrgName = costAccount.getString("calorg.name");
		String accountName = costAccount.getString("name");
		task.setPlanId(calTaskId);
		task.setPlanType("cal_task");
		// The same fixed task id is given to the executor and then used to look up the results, so
		// the two values must stay equal.
		task.setTaskId(1266490172376219648L);
		task.setCostaccount(accountName);
		task.setCalorg(calOrgName);
		task.setPurpose("B");
		DataCheckTaskExecutor executor = new DataCheckTaskExecutor();
		executor.commitSync(task, checkParam);
		isPassCheck = getCheckStatus(1266490172376219648L, calTaskId);
		return isPassCheck;
	}

	/**
	 * Passes unless some result row for this costing task and check task has entry status "B" or
	 * "C", stopping at the first such row. No rows means a pass.
	 */
	private boolean getCheckStatus(Long checkTaskId, Long calTaskId) {
		boolean isPassCheck = true;
		QFilter q = new QFilter("checkplan", "=", calTaskId);
		q.and("checktask", "=", checkTaskId);
		DataSet checkResultDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_datacheck_result",
				"id,entryentity.entrystatus", q.toArray(), null);
		for (Row row : checkResultDataSet) {
			String result = row.getString("entryentity.entrystatus");
			if ("B".equals(result) || "C".equals(result)) {
				isPassCheck = false;
				break;
			}
		}
		return isPassCheck;
	}

	private void updateTaskStatus(Long calTaskId) {
		DynamicObject reloadTaskInfo = BusinessDataServiceHelper.loadSingle(calTaskId, "cal_task", "status,endtime");
		reloadTaskInfo.set("status", "A");
		reloadTaskInfo.set("endtime", TimeServiceHelper.now());
		SaveServiceHelper.save(new DynamicObject[]{reloadTaskInfo});
	}

	public void setBackgroundInvoke(boolean backgroundInvoke) {
		this.backgroundInvoke = backgroundInvoke;
	}

	public void setAutoCloseValidateParam(boolean autoCloseValidateParam) {
		this.autoCloseValidateParam = autoCloseValidateParam;
	}

	/**
	 * Returns a failure message only when the reconciliation service throws a KDBizException with
	 * error code "2". Any other code is ignored, as is a normal return, a missing parameter
	 * setting, or check level "B". Exceptions of other types propagate to doSettleAccount and are
	 * recorded as the settle failure.
	 */
	private String doCalGLCheckAccount(SettleAccountParam settleAcctParam) {
		String checkAcctMsg = null;
		if (!this.isBackgroundInvoke() && !this.autoCloseValidateParam) {
			return checkAcctMsg;
		}
		DynamicObject costAccountDyc = settleAcctParam.getCostAccount();
		Long costAccountId = costAccountDyc.getLong("id");
		Long periodid = settleAcctParam.getCurrentPeriod().getLong("id");
		Long calOrgId = costAccountDyc.getLong("calorg.id");
		ReconciliationParam param = new ReconciliationParam();
		param.setPeriodId(periodid);
		param.setAppNumber("cal");
		param.setBizBookId(costAccountId);
		param.setOrgId(calOrgId);
		param.setInit(false);
		// The first parameter-settings entry for this cost account decides the check level.
		QFilter filter = new QFilter("entry.costaccount", "=", costAccountId);
		DynamicObject dy = QueryServiceHelper.queryOne("cal_accountparamssetting", "entry.endaccountcheck",
				new QFilter[]{filter});
		if (dy == null) {
			return checkAcctMsg;
		}
		String checkLevel = dy.getString("entry.endaccountcheck");
		if (!checkLevel.equals("B")) {
			String code = "";
			try {
				DispatchServiceHelper.invokeBizService("fi", "frm", "ReconciliationService", "execute",
						new Object[]{SerializationUtils.toJsonString(param)});
			} catch (KDBizException e) {
				ErrorCode ec = e.getErrorCode();
				code = ec.getCode();
			}
			if ("2".equals(code)) {
				checkAcctMsg = ResManager.loadKDString("存在对账不平的数据，结账失败。", "SettleAccountFacade_37", "fi-cal-business");
			}
		}
		return checkAcctMsg;

	}

	public boolean isBackgroundInvoke() {
		return backgroundInvoke;
	}

	/**
	 * Switches business bill sync for the given costing orgs on (isStop false) or off (isStop
	 * true), stamped with the current server time; the null arguments leave the other filter
	 * dimensions unset.
	 */
	private void modifyStopSyncBizBill(Set<Long> calcOrgIds, boolean isStop) {
		new StopSyncSettingModifyHelper().modifySetting(calcOrgIds, null, null, null, null, null,
				isStop, TimeServiceHelper.now());
	}

}
