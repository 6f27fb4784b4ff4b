/*
 * Creates reversal vouchers at period close for the previous period's estimated vouchers of one
 * cost account that have not been reversed yet. It reads voucher links from cal_voucher, drops
 * estimated vouchers that already have an automatically created type-C link, and groups the
 * remaining links by general-ledger voucher id. For each such voucher it copies it, negates its
 * entry amounts and saves it, then writes tracking rows, a cal_voucher link and cost-record flags,
 * and finally submits and audits it, each step in its own new transaction. Save failures and
 * exceptions go to addErrorMsg, while submit and audit failures are gathered per estimated voucher
 * id and logged after the loop.
 */
package kd.fi.cal.business.process.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.common.util.DynamicObjectUtils;

public class CreateDischargeVoucherProcess extends AbstractBizProcessor {

	private static final Log logger = LogFactory.getLog(CreateDischargeVoucherProcess.class);

	@Override
	public void doProcessor(Map params, DynamicObject[] bills) {
		// 当前期间
		Object currentPeriodId = params.get("curPeriod");
		// 上期期间
		Object previousPeriodId = params.get("prePeriod");
		// 成本账簿
		Object costAccountId = params.get("costAccount");
		DynamicObject curPeriod = BusinessDataServiceHelper.loadSingle(currentPeriodId, "bd_period");
		DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name,number",
				new QFilter[] { new QFilter("id", "=", costAccountId) });

		// sourceFilter is extended in place further down with a voucherid condition, so it must
		// stay the same object across both queries.
		QFilter sourceFilter = new QFilter("periodid", "=", previousPeriodId);
		sourceFilter.and("vouchertype", "=", "B");
		sourceFilter.and("dischargetype", "=", "B");
		sourceFilter.and("costaccount", "=", costAccountId);
		Set<Long> tempVoucherIdSet = new HashSet<>();

		// 查询上期暂估凭证
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_voucher",
				"costrecordid,voucherid", new QFilter[] { sourceFilter }, null);
		try {
			// The set removes duplicates when one estimated voucher is linked to several cost
			// records.
			for (Row row : dataSet) {
				long voucherId = row.getLong("voucherid");
				tempVoucherIdSet.add(voucherId);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		// 排除已生成冲回凭证的暂估凭证
		QFilter q1 = new QFilter("costrecordid", "in", tempVoucherIdSet);
		// Reversal links store the estimated voucher id in costrecordid, as addCalVouchers writes
		// them, so matching costrecordid against these ids finds estimated vouchers that were
		// already reversed.
		q1.and("vouchertype", "=", "C");
		q1.and("createmode", "=", Integer.valueOf(1));
		q1.and("dischargetype", "=", "B");
		DataSet removeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_voucher",
				"costrecordid", new QFilter[] { q1 }, null);
		try {
			for (Row row : removeDataSet) {
				long voucherId = row.getLong("costrecordid");
				// For example, with estimated vouchers {10, 11} and an existing reversal link
				// whose costrecordid is 10, only 11 remains, so running the close again does not
				// reverse 10 twice.
				tempVoucherIdSet.remove(voucherId);
			}
		} finally {
			if (removeDataSet != null) {
				removeDataSet.close();
			}
		}

		// Narrows the link query to the remaining estimated vouchers only.
		sourceFilter.and("voucherid", "in", tempVoucherIdSet);

		Map<Long, List<Long>> tempVoucherMap = new HashMap<>();
		// 查询暂估凭证与成本记录对应关系
		DataSet mapDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_voucher",
				"voucherid,costrecordid", new QFilter[] { sourceFilter }, null);
		try {
			for (Row row : mapDataSet) {
				long voucherId = row.getLong("voucherid");
				long costRecordId = row.getLong("costrecordid");
				// Groups cost record ids by voucher; rows (10,501), (10,502), (11,503) give
				// {10:[501,502], 11:[503]}.
				List<Long> costRecordIdList = tempVoucherMap.get(voucherId);
				if (costRecordIdList != null) {
					costRecordIdList.add(costRecordId);
				} else {
					costRecordIdList = new ArrayList<>();
					costRecordIdList.add(costRecordId);
					tempVoucherMap.put(voucherId, costRecordIdList);
				}
			}
		} finally {
			if (mapDataSet != null) {
				mapDataSet.close();
			}
		}

		MainEntityType voucherEntityType = EntityMetadataCache.getDataEntityType("gl_voucher");
		// Full gl_voucher objects, including entries, are loaded because each one is copied field
		// by field.
		DynamicObject[] vouchers = BusinessDataServiceHelper.load(tempVoucherMap.keySet().toArray(), voucherEntityType);
		// The current user becomes the creator of every reversal voucher.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_usergroup_user");
		// 日志消息Map
		Map<Long, String> logSubVouIdMsgMap = new HashMap<Long, String>(16);
		Map<Long, String> logAuditVouIdMsgMap = new HashMap<Long, String>(16);
		for (DynamicObject tempVoucher : vouchers) {
			// Built before the try block so that the catch at the end can prefix any exception
			// text with it.
			String errorMsg = String.format(
					ResManager.loadKDString("成本账簿“%1$s”期间“%2$s”结账，暂估凭证“%3$s”生成冲回凭证失败。",
							"CreateDischargeVoucherProcess_10", "fi-cal-business", new Object[0]),
					costAccount.getString("number"), curPeriod.getString("number"), tempVoucher.getString("billno"));
			try {
				DynamicObject dischargeVoucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
				List<Long> costRecordIdList = tempVoucherMap.get(tempVoucher.getLong("id"));
				// These cost records later receive the reversal flags and one tracking row each.
				DynamicObject[] costRecords = BusinessDataServiceHelper.load(
						"cal_costrecord", "id,"
								+ "vouchertype,calorg,costaccount,dischargetype,vouchertype,issplit,istempvoucher,isdischargevoucher,dischargevouchernum,dischargevoucherid,writeoffstatus",
						new QFilter[] { new QFilter("id", "in", costRecordIdList) });

				// After the copy, dates move to the start of the current period and posting,
				// audit, cashier and cancel data are cleared; billno is cleared and the stored
				// number is read back after the save.
				DynamicObjectUtils.copy(tempVoucher, dischargeVoucher);
				dischargeVoucher.set("bookeddate", curPeriod.getDate("begindate"));
				dischargeVoucher.set("period", curPeriod);
				dischargeVoucher.set("poster", null);
				dischargeVoucher.set("ispost", Boolean.valueOf(false));
				dischargeVoucher.set("billstatus", "A");
				dischargeVoucher.set("createtime", new Timestamp(System.currentTimeMillis()));
				dischargeVoucher.set("creator", user);
				dischargeVoucher.set("auditor", null);
				dischargeVoucher.set("auditdate", null);
				dischargeVoucher.set("modifier", null);
				dischargeVoucher.set("modifytime", null);
				dischargeVoucher.set("cashier", null);
				dischargeVoucher.set("ischeck", "a");
				dischargeVoucher.set("canceller", null);

				String msg = String.format(
						ResManager.loadKDString("暂估凭证“%1$s”生成冲回凭证。", "CreateDischargeVoucherProcess_11",
								"fi-cal-business", new Object[0]),
						tempVoucher.getString("billno"));
				dischargeVoucher.set("description", msg);
				dischargeVoucher.set("billno", null);
				DynamicObjectCollection entries = dischargeVoucher.getDynamicObjectCollection("entries");
				for (DynamicObject entryInfo : entries) {
					// Every amount is negated so that the copy offsets the original; for example,
					// a debitlocal of 100 becomes -100.
					entryInfo.set("quantity", entryInfo.getBigDecimal("quantity").negate());
					entryInfo.set("oriamount", entryInfo.getBigDecimal("oriamount").negate());
					entryInfo.set("debitori", entryInfo.getBigDecimal("debitori").negate());
					entryInfo.set("creditori", entryInfo.getBigDecimal("creditori").negate());
					entryInfo.set("debitlocal", entryInfo.getBigDecimal("debitlocal").negate());
					entryInfo.set("creditlocal", entryInfo.getBigDecimal("creditlocal").negate());
					String description = entryInfo.getString("edescription");
					// The reversal marker is appended only when the entry has a summary; empty
					// summaries stay empty.
					if (!StringUtils.isEmpty(description)) {
						// 分录存在摘要时追加冲回标识
						description = String.format(ResManager.loadKDString("%1$s-冲回", "CreateDischargeVoucherProcess_13",
								"fi-cal-business", new Object[0]), description);
						entryInfo.set("edescription", description);
					}
				}

				TXHandle saveTx;
				// The save runs in its own transaction; an exception marks it for rollback and is
				// rethrown to the outer catch, which records the error and moves on to the next
				// voucher.
				saveTx = TX.requiresNew();
				try {
					OperationResult result = OperationServiceHelper.executeOperate("save", "gl_voucher",
							new DynamicObject[] { dischargeVoucher });
					List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
					if (!errors.isEmpty()) {
						for (IOperateInfo error : errors) {
							OperateInfo operateInfo = (OperateInfo) error;
							String saveErrorMsg = String.format(
									ResManager.loadKDString("%1$s（凭证新增保存失败）%2$s",
											"CreateDischargeVoucherProcess_6", "fi-cal-business", new Object[0]),
									errorMsg, operateInfo.getMessage());
							addErrorMsg(saveErrorMsg);
						}
						// Skips tracking, linking, submit and audit for this voucher; the finally
						// block still closes saveTx.
						continue;
					}
					List<Object> idList = result.getSuccessPkIds();
					// Reloaded so that the generated id and billno are available for the link row
					// and the cost records.
					dischargeVoucher = BusinessDataServiceHelper.loadSingle(idList.get(0), "gl_voucher");
					// 生成单据关联关系
					addDapTracks(costRecords, dischargeVoucher);

					TXHandle calTx;
					// A nested transaction for the link row and the cost-record updates; a failure
					// here is rethrown, so saveTx is also marked for rollback.
					calTx = TX.requiresNew();
					try {
						// 新增辅助信息
						addCalVouchers(tempVoucher, dischargeVoucher, costAccountId);
						for (DynamicObject costRecordInfo : costRecords) {
							boolean isSplit = costRecordInfo.getBoolean("issplit");
							// istempvoucher is cleared for records that are not split, or for
							// split records whose writeoffstatus is B; other split records keep
							// the flag, while every record is marked as reversed.
							if (!isSplit || "B".equals(costRecordInfo.getString("writeoffstatus"))) {
								costRecordInfo.set("istempvoucher", Boolean.valueOf(false));
							}
							costRecordInfo.set("isdischargevoucher", Boolean.valueOf(true));
							costRecordInfo.set("dischargevouchernum", dischargeVoucher.getString("billno"));
							costRecordInfo.set("dischargevoucherid", Long.valueOf(dischargeVoucher.getLong("id")));
						}
						SaveServiceHelper.save(costRecords);
					} catch (Exception e) {
						calTx.markRollback();
						throw e;
					} finally {
						if (calTx != null) {
							calTx.close();
						}
					}
				} catch (Exception e) {
					saveTx.markRollback();
					throw e;
				} finally {
					if (saveTx != null) {
						saveTx.close();
					}
				}
				// 提交
				TXHandle submitTx = TX.requiresNew();
				try {
					OperateOption option = OperateOption.create();
					option.setVariableValue("skipbillnovalidatorAbstractCodeRule", "false");
					OperationResult result = OperationServiceHelper.executeOperate("submit", "gl_voucher",
							new DynamicObject[] { dischargeVoucher }, option);
					List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
					StringBuilder voucherSubmitErr = new StringBuilder();
					if (!errors.isEmpty()) {
						for (IOperateInfo error : errors) {
							OperateInfo operateInfo = (OperateInfo) error;
							voucherSubmitErr.append(operateInfo.getMessage()).append(",");
						}
					}
					if (voucherSubmitErr.length() > 0) {
						// Joins the messages with commas and drops the trailing comma, so "a,b,"
						// becomes "a,b".
						String errMsg = voucherSubmitErr.deleteCharAt(voucherSubmitErr.length() - 1).toString();
						logSubVouIdMsgMap.put(Long.valueOf(tempVoucher.getLong("id")), errMsg);
						// A voucher whose submit reported errors is not audited.
						continue;
					}
				} finally {
					if (submitTx != null) {
						submitTx.close();
					}
				}

				// 审核
				TXHandle auditTx = TX.requiresNew();
				try {
					// Reloaded to pick up the state left by submit before the description is
					// changed and the audit runs.
					dischargeVoucher = BusinessDataServiceHelper.loadSingle(
							Long.valueOf(dischargeVoucher.getLong("id")), "gl_voucher");
					String vdescription = dischargeVoucher.getString("vdescription");
					// An empty description becomes the reversal prefix plus the estimated
					// voucher's billno; a non-empty "X" becomes "X" followed by "-冲回-" and the
					// billno.
					if (StringUtils.isEmpty(vdescription)) {
						String descMsg = String.format(
								ResManager.loadKDString("冲回-%1$s", "CreateDischargeVoucherProcess_9",
										"fi-cal-business", new Object[0]),
								tempVoucher.getString("billno"));
						vdescription = descMsg;
					} else {
						String otherDescMsg = String.format(
								ResManager.loadKDString("-冲回-%1$s", "CreateDischargeVoucherProcess_12",
										"fi-cal-business", new Object[0]),
								tempVoucher.getString("billno"));

						vdescription = vdescription + otherDescMsg;
					}
					dischargeVoucher.set("vdescription", vdescription);
					OperationResult result = OperationServiceHelper.executeOperate("audit", "gl_voucher",
							new DynamicObject[] { dischargeVoucher });
					List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
					StringBuilder voucherAuditErr = new StringBuilder();
					if (!errors.isEmpty()) {
						for (IOperateInfo error : errors) {
							OperateInfo operateInfo = (OperateInfo) error;
							voucherAuditErr.append(operateInfo.getMessage()).append(",");
						}
					}
					if (voucherAuditErr.length() > 0) {
						String errMsg = voucherAuditErr.deleteCharAt(voucherAuditErr.length() - 1).toString();
						// Audit errors are only recorded for the log, because audit is the last
						// step for this voucher.
						logAuditVouIdMsgMap.put(Long.valueOf(tempVoucher.getLong("id")), errMsg);
					}
				} finally {
					if (auditTx != null) {
						auditTx.close();
					}
				}
			} catch (Exception ex) {
				// Any exception from this voucher's steps is reported, and the loop goes on with
				// the next estimated voucher.
				addErrorMsg(errorMsg + getErrorMsg(ex));
			}
		}
		// Both maps are logged at error level, even when they are empty.
		logger.error("凭证提交失败：==>{}", logSubVouIdMsgMap);
		logger.error("凭证审核失败：==>{}", logAuditVouIdMsgMap);
	}

	/**
	 * Links the reversal to its estimated voucher, with costrecordid holding the estimated
	 * voucher's id; type C, createmode 1 and dischargetype B match the exclusion query in
	 * doProcessor, so later runs skip this estimated voucher.
	 */
	private void addCalVouchers(DynamicObject tempVoucher, DynamicObject dischargeVoucher, Object costAccountId) {
		DynamicObject calVoucher = BusinessDataServiceHelper.newDynamicObject("cal_voucher");
		DynamicObject period = dischargeVoucher.getDynamicObject("period");
		calVoucher.set("periodid", period);
		calVoucher.set("costrecordid", Long.valueOf(tempVoucher.getLong("id")));
		calVoucher.set("voucherid", dischargeVoucher.getPkValue());
		calVoucher.set("createtime", dischargeVoucher.get("createtime"));
		calVoucher.set("vouchertype", "C");
		calVoucher.set("dischargetype", "B");
		calVoucher.set("createmode", Integer.valueOf(1));
		calVoucher.set("vouchersource", "B");
		calVoucher.set("costaccount_id", costAccountId);
		SaveServiceHelper.save(new DynamicObject[] { calVoucher });
	}

	/**
	 * Writes one ai_daptracker row per cost record, pointing at the reversal voucher and taking
	 * org and booktype from it; an empty or null array returns before the get(0) below could fail.
	 */
	private void addDapTracks(DynamicObject[] costRecords, DynamicObject voucher) {
		if (costRecords == null || costRecords.length == 0) {
			return;
		}
		List<DynamicObject> trackersToSave = new ArrayList<>(costRecords.length);
		for (DynamicObject costRecordInfo : costRecords) {
			DynamicObject daptracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
			daptracker.set("billtype", "cal_costrecord_subentity");
			daptracker.set("sourcebillid", Long.valueOf(costRecordInfo.getLong("id")));
			daptracker.set("createdate", new Date());
			daptracker.set("voucherid", voucher.getPkValue());
			daptracker.set("org", voucher.get("org"));
			daptracker.set("booktype", voucher.get("booktype"));
			trackersToSave.add(daptracker);
		}
		// All trackers share one entity type, so the type of the first one is used for the batch
		// save.
		SaveServiceHelper.save(trackersToSave.get(0).getDataEntityType(), trackersToSave.toArray());
	}
}
