/*
 * Reports every cost estimate bill whose status is not C, as one ExceptionObj per bill carrying a
 * localized message with its bill number. The list-based path first loads period records into
 * periodMap, then groups parameters by calorg into calorgMapPeriod. It then queries bills of that
 * org whose estimatedate lies within each period's begin and end dates. The single-parameter path
 * uses the inherited business range filter instead, adding a date window only when both a start
 * and an end date are given.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * <pre>①未审核的当期暂估单，分别关联出一条报错信息，提示用户处理本期暂估单。</pre>
 */
public class CalOutEstimateStatusCheck extends DataEntityDataCheck {

	/**
	 * Built on the first call to getCalorgMapPeriod and returned as is afterwards, so later calls
	 * get the first grouping even if passed a different parameter list.
	 */
	private Map<Long, Set<Long>> calorgMapPeriod = null;
	/**
	 * Period id to loaded bd_period record; initPeriodMap only adds entries, so records from
	 * earlier calls stay in the map.
	 */
	private Map<Long, DynamicObject> periodMap = new HashMap<>();

	@Override
	protected String getDataEntityType() {
		return "cal_costestimatebill";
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
		List<ExceptionObj> exceptiodObjList = new ArrayList<>(16);
		// Must run before the loop, because each period id below is resolved through periodMap to
		// get its begin and end dates.
		initPeriodMap(paramList);
		// Each org and period pair is queried once, since period ids are held in a set per org.
		for (Map.Entry<Long, Set<Long>> calorgMapPeriod : getCalorgMapPeriod(paramList).entrySet()) {
			Long calOrgId = calorgMapPeriod.getKey();
			for (Long periodId : calorgMapPeriod.getValue()) {
				DynamicObject periodObj = periodMap.get(periodId);
				// 按期间的开始、结束日期限定成本暂估单的查询范围
				QFilter q = new QFilter("estimatedate", ">=", periodObj.getDate("begindate"));
				q.and("estimatedate", "<=", periodObj.getDate("enddate"));
				q.and("calorg", "=", calOrgId);
				q.and("billstatus", "<>", "C");
				DynamicObjectCollection coll = QueryServiceHelper.query("cal_costestimatebill", "id,billno",
						q.toArray());
				for (DynamicObject bill : coll) {
					String msg = String.format(
							ResManager.loadKDString(
									"请先处理当期费用暂估单，进行费用暂估或者上查暂估应付单做反审核操作：%1$s", "CalOutEstimateStatusCheck_0",
									"fi-cal-business", new Object[0]),
							bill.getString("billno"));
					ExceptionObj exceptionObj = new ExceptionObj(bill.getLong("id"), "cal_costestimatebill");
					exceptionObj.setDescription(msg);
					exceptiodObjList.add(exceptionObj);
				}
			}
		
		}
		return exceptiodObjList;
	}

	@Override
	public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
		List<ExceptionObj> exceptiodObjList = new ArrayList<>(16);
		List<QFilter> fList = analyseBizRangeFilter(param);
		fList.add(new QFilter("billstatus", "<>", "C"));
		// If either date is missing, the query is limited only by the business range filters and
		// the status condition.
		if (param.getStartDate() != null && param.getEndDate() != null) {
			QFilter dateQ = new QFilter("estimatedate", ">=", param.getStartDate());
			dateQ.and("estimatedate", "<=", param.getEndDate());
			fList.add(dateQ);
		}
		DynamicObjectCollection coll = QueryServiceHelper.query("cal_costestimatebill", "id,billno",
				fList.toArray(new QFilter[] {}));
		for (DynamicObject bill : coll) {
			String msg = String.format(
					ResManager.loadKDString("请先处理当期费用暂估单，进行费用暂估或者上查暂估应付单做反审核操作：%1$s",
							"CalOutEstimateStatusCheck_0", "fi-cal-business", new Object[0]),
					bill.getString("billno"));
			ExceptionObj exceptionObj = new ExceptionObj(bill.getLong("id"), "cal_costestimatebill");
			exceptionObj.setDescription(msg);
			exceptiodObjList.add(exceptionObj);
		}
		return exceptiodObjList;
	}

	public Map<Long, Set<Long>> getCalorgMapPeriod(List<DataCheckParam> paramList) {
		if (calorgMapPeriod == null) {
			calorgMapPeriod = new HashMap<>(paramList.size());
			for (DataCheckParam param : paramList) {
				// Only the first calorg id of each parameter is used; for example params (org 1,
				// period 5), (org 1, period 5), (org 1, period 6) give {1: {5, 6}}.
				Long calOrgId = param.getCalorg().iterator().next();
				Long periodId = param.getPeriodId();
				Set<Long> periodIdSet = calorgMapPeriod.computeIfAbsent(calOrgId, k -> new HashSet<>());
				periodIdSet.add(periodId);
			}
		}
		return calorgMapPeriod;
	}

	private void initPeriodMap(List<DataCheckParam> paramList) {
		Set<Long> periodIdSet = new HashSet<>(16);
		for (DataCheckParam param : paramList) {
			periodIdSet.add(param.getPeriodId());
		}
		// One load covers all distinct period ids of the parameter list, rather than one load per
		// parameter.
		DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period",
				"id,begindate,enddate,periodyear,periodnumber", new QFilter("id", "in", periodIdSet).toArray());
		for (DynamicObject period : periods) {
			periodMap.put(period.getLong("id"), period);
		}
	}
}
