/*
 * Reports cost record bills in their cost account's current period that are still saved (A) or
 * submitted (B). Both collectExceptionObj paths build a DataSet of matching, non-C records and
 * pass it to dealExceptionObject, together with the cost accounts whose current periods are
 * needed. dealExceptionObject drops rows outside the current period and reports each bill number
 * once per cost account. Before that, getIgnoreChargeOffBills uses the two charge-off queries to
 * mark submitted bills whose charge-off partner is also submitted, so that those bills are not
 * reported.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SCMHelper;

/**
 * ①存在状态为 暂存 的当期成本记录单(成本记录单单据体)提示存在暂存的成本记录单。
 * ②存在状态为 提交 的当期成本记录单(成本记录单单据体)提示存在提交的成本记录单。
 * ③排除成本分摊拆分新增的单据。
 * ④提交的冲销单与被冲销单均已提交时，不报错。
 */
public class CalOutRecordStatusCheck  extends DataEntityDataCheck{
	
	@Override
	protected String getDataEntityType() {
		return "cal_costrecord_subentity";
	}

	@Override
	protected Set<String> getSelectedFields() {
		return null;
	}

	@Override
	public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
		return null;
	}

	@Override
	public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {
		DataSet costRecordDataSet = createCostRecordBizDataSet(paramList); 
		if (costRecordDataSet.isEmpty()) {
			// An empty result is returned as null, not as an empty list.
			return null;
		}
		Set<Long> costAccountIdSet = new HashSet<>(16);
		for (DataCheckParam param: paramList) {
			// Cost accounts from all parameters are merged so that a current period can be looked
			// up for every account appearing in the rows.
			costAccountIdSet.addAll(param.getCostAccount());
		}
		return dealExceptionObject(costRecordDataSet, costAccountIdSet);
	}

	@Override
	public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
		DataSet costRecordDataSet = createCostRecordBizDataSet(param); 
		if (costRecordDataSet.isEmpty()) {
			return null;
		}
		Set<Long> costAccountIdSet = param.getCostAccount();
		// With no cost accounts given, current periods are looked up for every enabled cost
		// account instead.
		if (costAccountIdSet == null || costAccountIdSet.isEmpty()) {
			costAccountIdSet = new HashSet<>(16);
			DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id",
					new QFilter("enable", "=", Boolean.TRUE).toArray());
			for (DynamicObject costAccount : costAccounts) {
				costAccountIdSet.add(costAccount.getLong("id"));
			}
		}
		return dealExceptionObject(costRecordDataSet, costAccountIdSet);
	}

	// 获取成本记录单
	private DataSet createCostRecordBizDataSet(List<DataCheckParam> paramList) {
		Set<Long> calInvSchemeIdSet = SCMHelper.getCalInvSchemes();
		Set<Long> calInvTypeIdSet = SCMHelper.getCalInvTypes();
		Set<Long> noUpdateBalBizTypeSet = CommonSettingHelper.getNotUpdBalBizType();

		List<OrmInput> rangesIO = new ArrayList<>(paramList.size());
		for (DataCheckParam param : paramList) {
			QFilter filter = null;
			// Parameters needing later calculation get an open-ended range: any period id from the
			// given one upward and bookdate from the start date on, with no end bound; otherwise
			// the period and both dates are fixed.
			if (param.isNeedCalculatedLater()) {
				//【大于等于期间，大于等于范围内的开始时间】
				filter = new QFilter("period.id", ">=", param.getPeriodId());
				filter.and("bookdate", ">=", param.getStartDate());
			} else {
				filter = new QFilter("period.id", "=",param.getPeriodId());
				filter.and("bookdate", ">=", param.getStartDate());
				filter.and("bookdate", "<=", param.getEndDate());
			}
			filter.and("costaccount.id", "in", param.getCostAccount());
			if (param.getCalRangeId() != null) {
				filter.and("entry.calrange", "=", param.getCalRangeId());
			}
			filter.and("isinitbill", "=", false);
			filter.and("issplitcreate", "=", false);
			filter.and("invscheme", "in", calInvSchemeIdSet);
			filter.and("entry.invtype", "in", calInvTypeIdSet);
			filter.and("biztype", "not in", noUpdateBalBizTypeSet);
			filter.and("billstatus", "!=", "C");
			OrmInput rangeIO;
			if (param.isAllMaterial()) {
				rangeIO = new OrmInput(getClass().getName(), "cal_costrecord_subentity",
					getCostRecordBizField(), filter.toArray());
			} else {
				// The material condition is added to a copy, leaving filter itself without it.
				QFilter mFilter = filter.copy();
				mFilter.and("entry.material.id", "in", param.getMaterial());
				rangeIO = new OrmInput(getClass().getName(), "cal_costrecord_subentity",
					getCostRecordBizField(), mFilter.toArray());
			}
			rangesIO.add(rangeIO);
		}
		Algo algo = Algo.create(getClass().getName());
		// One OrmInput per parameter goes into a single DataSet; rows matched by overlapping
		// parameters can repeat, and the bill-and-account key in dealExceptionObject reports each
		// such bill once.
		DataSet unionDataSet = algo.createDataSet(rangesIO.toArray(new OrmInput[rangesIO.size()]));
		return unionDataSet;
	}

	// 获取成本记录单
	private DataSet createCostRecordBizDataSet(DataCheckParam param) {
		Set<Long> calInvSchemeIdSet = SCMHelper.getCalInvSchemes();
		Set<Long> calInvTypeIdSet = SCMHelper.getCalInvTypes();
		Set<Long> noUpdateBalBizTypeSet = CommonSettingHelper.getNotUpdBalBizType();
		
		// Unlike the list path, period and date limits come from the inherited business range
		// filter, so no later-calculation widening is applied here.
		List<QFilter> fList = analyseBizRangeFilter(param);
		QFilter otherQ = new QFilter("isinitbill", "=", false);
		otherQ.and("issplitcreate", "=", false);
		otherQ.and("invscheme", "in", calInvSchemeIdSet);
		otherQ.and("entry.invtype", "in", calInvTypeIdSet);
		otherQ.and("biztype", "not in", noUpdateBalBizTypeSet);
		otherQ.and("billstatus", "!=", "C");
		fList.add(otherQ);
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
				getCostRecordBizField() , fList.toArray(new QFilter[] {}), null);
	}

	// 构建报错对象
	private List<ExceptionObj> dealExceptionObject(DataSet dataSet, Set<Long> costAccountIdSet) {
		List<ExceptionObj> exceptiodObjList = new ArrayList<>(16); 

		// 同一账簿下的同一单据，只报一次错
		Set<String> billNoSet = new HashSet<>(32);
		String entityName = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity").getDisplayName().getLocaleValue();
		Map<Long, DynamicObject> currentPeriods = PeriodHelper.getCurrentPeriods(costAccountIdSet);
		// A copy is scanned for charge-off pairs so that the original DataSet is still available
		// for the loop below.
		Set<String> allIgnoreChargeOffBills = getIgnoreChargeOffBills(dataSet.copy());
		for (Row row : dataSet) {
			StringBuilder errorMsg = new StringBuilder();
			Long costAccountId = row.getLong("costaccount");
			Long periodId = row.getLong("periodid");
			// Rows are compared only by period id against the current period of their own cost
			// account.
			Long curPeriodid = currentPeriods.get(costAccountId).getLong("id");
			// 只检查当前期的数据
			boolean isCur = periodId.compareTo(curPeriodid) == 0;
			if(!isCur) {
				continue;
			}
			String billStatus = row.getString("billstatus");
			String costaccountnumber = row.getString("costaccountnumber");
			String billno = row.getString("billno");
			String accountBillkey = billno + "_" + costAccountId;
			// 状态为A的暂存单，提示存在暂存的成本记录单
			if ("A".equals(billStatus)) {
				if (billNoSet.contains(accountBillkey)) {
					continue;
				}
				billNoSet.add(accountBillkey);
				String msg = ResManager.loadKDString("成本账簿【%1$s】下存在暂存的%2$s，单号为：", 
						"CalOutAdjustStatusCheck_3", "fi-cal-business", new Object[0]);
				msg = String.format(msg, costaccountnumber, entityName);
				errorMsg.append(msg).append(billno);
				ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_costrecord_subentity");
				exceptionObj.setDescription(errorMsg.toString());
				exceptiodObjList.add(exceptionObj);
			}
			// 状态为B的提交单，提示存在提交的成本记录单
			if ("B".equals(billStatus)) {
				// A submitted bill is skipped when already reported under the same key or when it
				// and its charge-off partner are both submitted.
				if ((billNoSet.contains(accountBillkey) || allIgnoreChargeOffBills.contains(accountBillkey))) {
					continue;
				}
				billNoSet.add(accountBillkey);
				String msg = ResManager.loadKDString("成本账簿【%1$s】下存在提交的%2$s，单号为：", 
						"CalOutAdjustStatusCheck_4", "fi-cal-business", new Object[0]);
				msg = String.format(msg, costaccountnumber, entityName);
				errorMsg.append(msg).append(billno);
				ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_costrecord_subentity");
				exceptionObj.setDescription(errorMsg.toString());
				exceptiodObjList.add(exceptionObj);
			}
		}
		return exceptiodObjList;
	}

	// ④获取哪些提交单不需要报错
	private Set<String> getIgnoreChargeOffBills(DataSet dataSet) {
		Map<Long, String> billIdAndAccountKeyMap = new HashMap<>(16);
		Set<Long> chargeOffBillSet = new HashSet<>(16);
		Set<Long> chargeOffedBillSet = new HashSet<>(16);
		Set<String> allIgnoreChargeOffBills = new HashSet<>(16);
		for (Row row : dataSet) {
			String billStatus = row.getString("billstatus");
			if(!"B".equals(billStatus)) {
				continue;
			}
			Long billId = row.getLong("id");
			Boolean isChargeOff = row.getBoolean("ischargeoff");
			Boolean isChargeOffed = row.getBoolean("ischargeoffed");
			// Only submitted rows flagged as charge-off or charged-off are gathered; a row with
			// both flags goes into both sets.
			if(!isChargeOff && !isChargeOffed) {
				continue;
			}
			if(isChargeOff) {
				chargeOffBillSet.add(billId);
			}
			if(isChargeOffed) {
				chargeOffedBillSet.add(billId);
			}
			String billNo = row.getString("billno");
			Long costAccountId = row.getLong("costaccount");
			String accountBillkey = billNo + "_" + costAccountId;
			billIdAndAccountKeyMap.put(billId, accountBillkey);
		}
		// Example: bill 10 is charged-off and bill 11 is a charge-off bill with source 10, both
		// submitted; the first query returns 10, the second returns 11, and both keys end up
		// ignored.
		Set<Long> fatherBillIdSet = hasSubmitSonBillIdset(chargeOffedBillSet);
		Set<Long> sonBillIdSet = hasSubmitFatherBillIdset(chargeOffBillSet);
		fatherBillIdSet.addAll(sonBillIdSet);
		for (Long billId : fatherBillIdSet) {
			// Each id here comes from one of the two id sets filled above, so it has an entry in
			// billIdAndAccountKeyMap.
			allIgnoreChargeOffBills.add(billIdAndAccountKeyMap.get(billId));
		}
		return allIgnoreChargeOffBills;
	}

	// 查询来源为给定被冲销单且已提交的冲销单，返回其来源单据内码
	private Set<Long> hasSubmitSonBillIdset(Set<Long> idSet) {
		// Queries cal_costrecord directly, so the partner bill need not fall inside the checked
		// range to be found.
		QFilter q = new QFilter("entry.srcbillid", "in", idSet);
		q.and("ischargeoff", "=", true);
		q.and("billstatus", "=", "B");
		Set<Long> fatherBillIdSet = new HashSet<>(16);
		DynamicObjectCollection chargeOffRecordColl = QueryServiceHelper.query("cal_costrecord", "entry.srcbillid",
				q.toArray());
		for(DynamicObject info : chargeOffRecordColl) {
			fatherBillIdSet.add(info.getLong("entry.srcbillid"));
		}
		return fatherBillIdSet;
	}

	// 查询给定冲销单的来源单据中已提交的被冲销单，返回对应冲销单内码
	private Set<Long> hasSubmitFatherBillIdset(Set<Long> idSet) {
		Set<Long> sonBillIdSet = new HashSet<>(16);
		QFilter q = new QFilter("id", "in", idSet);
		Map<Long, Long> srcBillAndSonBillIdMap = new HashMap<>(16);
		DynamicObjectCollection chargeOffRecordColl = QueryServiceHelper.query("cal_costrecord",
				"id,entry.srcbillid", q.toArray());
		for(DynamicObject info : chargeOffRecordColl) {
			// Keyed by source bill id, so a source can later be matched back to the charge-off
			// bill that refers to it.
			srcBillAndSonBillIdMap.put(info.getLong("entry.srcbillid"), info.getLong("id"));
		}
		// Returns early so no query is run with an empty id list.
		if(srcBillAndSonBillIdMap.isEmpty()) {
			return sonBillIdSet;
		}
		QFilter chargeoffedQ = new QFilter("id", "in", srcBillAndSonBillIdMap.keySet());
		chargeoffedQ.and("ischargeoffed", "=", true);
		chargeoffedQ.and("billstatus", "=", "B");
		DynamicObjectCollection chargeOffedRecordColl = QueryServiceHelper.query("cal_costrecord",
				"id", chargeoffedQ.toArray());
		for (DynamicObject info : chargeOffedRecordColl) {
			Long sonBillId = srcBillAndSonBillIdMap.get(info.getLong("id"));
			sonBillIdSet.add(sonBillId);
		}
		return sonBillIdSet;
	}

	private String getCostRecordBizField() {
		// period and costaccount.number are aliased to periodid and costaccountnumber, the names
		// read from rows in dealExceptionObject.
		return "id,ischargeoff,ischargeoffed,costaccount,period as periodid,billstatus,costaccount.number as costaccountnumber,billno";
	}

}
