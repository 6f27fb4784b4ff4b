/*
 * Prepares a fee-share run and hands it to a background job. doFeeShare resolves the caller's map
 * into a parameter map of mostly JSON strings: the main bill and entry ids, the calculation entry
 * ids and business bill ids of cost records matched by a combined filter, a generated share
 * number, the share date, and the main cost account's exchange-rate table and currency.
 * dispatchJob then submits that map as a realtime job handled by a task class named by its fully
 * qualified name. The caller gets null back, and all results come from the job.
 */
package kd.fi.cal.business.calculate.in;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;

public class FeeshareVerifyHelper {

	/**
	 * @param para 参数包含条件信息，返回结果为空
	 */
	public Map<String, Object> doFeeShare(Map<String, Object> para) {
		Map<String, Object> params = resolveParams(para);
		dispatchJob(params);
		return null;
	}

	/**
	 * 发布到job后台去执行
	 */
	private void dispatchJob(Map<String, Object> params) {
		JobInfo job = new JobInfo();
		// The job name carries the calculation organization number so runs can be told apart.
		String OpName = String.format(
				ResManager.loadKDString("费用分摊,核算组织编码：%1$s", "FeeshareVerifyHelper_2", "fi-cal-business", new Object[0]),
				params.get("calorgnum"));
		job.setName(OpName);
		// 任务标识
		job.setTaskDefineId("2TEE+G+UFBFB");
		job.setJobType(JobType.REALTIME);
		job.setParams(params);
		job.setAppId("cal");
		// The job runs under the current user's language, so texts it loads match the caller's.
		job.setRunByLang(Lang.get());
		// 服务类全路径
		job.setTaskClassname("kd.fi.cal.formplugin.calculate.in.FeeShareVerifyTask");
		JobClient.dispatch(job);
	}

	/**
	 * 参数解析并转换
	 */
	private Map<String, Object> resolveParams(Map<String, Object> para) {
		// 主单分录
		@SuppressWarnings("unchecked")
		List<Long> mainbillids = (List<Long>) para.get("mainbillids");
		@SuppressWarnings("unchecked")
		List<Long> mainbillentryids = (List<Long>) para.get("mainbillentryids");
		// Bill ids go first and entry ids second, and both are serialized together as one JSON
		// string.
		Object[] mainSetArray = { mainbillids, mainbillentryids };
		// 辅助账簿
		QFilter AsstQFilter = getAsstQfilter(para);
		// asst[0] is the list of calculation entry ids and asst[1] is a Long array of business
		// bill ids. Only the list is wrapped, in a one-element array.
		Object[] asst = getAsstCalBillEntryIds(AsstQFilter);
		Object[] asstCalBillEntryids = { asst[0] };
		Long[] assbizbillids = (Long[]) asst[1];
		// 匹配条件
		Object matchcondition = para.get("matchcondition");
		// 核算组织
		Long calorgid = (Long) para.get("calorg");
		String calorgnum = (String) para.get("calorgnum");
		// 分摊日期
		Date sharedate = TimeServiceHelper.now();
		// 分摊标准
		Object sharestandard = para.get("sharestandard");
		// Fails fast when the organization has no main cost account or that account has no
		// calculation policy.
		DynamicObject calpolicy = getMainCostAccounCalPolicy(calorgid);
		if (calpolicy == null) {
			String errorMsg = String
					.format(ResManager.loadKDString("核算组织“%1$s”未设置主账簿。", "FeeshareVerifyHelper_3",
							"fi-cal-business", new Object[0]), calorgnum);
			throw new KDBizException(errorMsg);
		}
		// 生成分摊号
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmsss");
		// The share number is the current time formatted with this pattern and parsed as a long,
		// which works because the pattern yields only digits.
		long shareNum = Long.parseLong(simpleDateFormat.format(new Date()));
		// 传递到后端的参数
		Map<String, Object> params = new HashMap<>(16);
		params.put("mainSetArray", SerializationUtils.toJsonString(mainSetArray));
		params.put("asstSetArray", SerializationUtils.toJsonString(asstCalBillEntryids));
		params.put("asstbizbillids", SerializationUtils.toJsonString(assbizbillids));
		params.put("matchingcondition", matchcondition);
		params.put("shareNum", SerializationUtils.toJsonString(shareNum));
		// Serialized with toSerializedString so the job can rebuild the same filter.
		params.put("asstQfilter", AsstQFilter.toSerializedString());
		params.put("CALORG", SerializationUtils.toJsonString(calorgid));
		// 主账簿核算政策的汇率表
		params.put("exratetable", SerializationUtils
				.toJsonString(calpolicy.getDynamicObject("exratetable").getLong("id")));
		// 分摊标准
		params.put("sharestandard", sharestandard);
		// 分摊日期
		String sharedatestr = new SimpleDateFormat("yyyy-MM-dd").format(sharedate);
		params.put("sharedate", sharedatestr);
		params.put("sharecurrency",
				SerializationUtils.toJsonString(calpolicy.getDynamicObject("currency").getLong("id")));
		params.put("calorgnum", calorgnum);
		return params;
	}

	/**
	 * Reads from cache and returns null when the main account or its policy is missing.
	 */
	private DynamicObject getMainCostAccounCalPolicy(Long orgId) {
		DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
				new QFilter[] { new QFilter("calorg", "=", orgId).and("ismainaccount", "=", "1") });
		if (costAccount == null || costAccount.get("calpolicy") == null) {
			return null;
		}
		return costAccount.getDynamicObject("calpolicy");
	}

	/**
	 * 查询主账簿成本记录的核算单据分录id和业务单据id
	 * 
	 * @param asstQFilter 成本记录过滤条件
	 * @return 核算单据分录id集合与业务单据id数组
	 */
	private Object[] getAsstCalBillEntryIds(QFilter asstQFilter) {
		// Only enabled main-book records with billstatus "C" that are not charged off qualify,
		// further narrowed by the given filter.
		QFilter filter = new QFilter("costaccount.ismainaccount", "=", "1");
		filter.and("costaccount.enable", "=", "1");
		filter.and("billstatus", "=", "C");
		filter.and("ischargeoffed", "!=", "1");
		filter.and("ischargeoff", "!=", "1");
		filter.and(asstQFilter);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass() + "costRecordDataSet",
				"cal_costrecord", "bizbillid,entry.calentryid", filter.toArray(), null)) {
			List<Long> calentryids = new ArrayList<>(16);
			Set<Long> bizbillids = new HashSet<>(16);
			// Gives one row per entry, so the list holds one id per entry while the set removes
			// duplicate bills. For example, two entries of one bill give 2 ids and 1 bill.
			for (Row row : dataSet) {
				calentryids.add(row.getLong("entry.calentryid"));
				bizbillids.add(row.getLong("bizbillid"));
			}
			return new Object[] { calentryids, bizbillids.toArray(new Long[0]) };
		}
	}

	private QFilter getAsstQfilter(Map<String, Object> para) {
		List<QFilter> filters = new ArrayList<>(16);
		// The caller's filter comes first, and the fixed conditions below are and-ed onto it.
		filters.add((QFilter) para.get("asstqfilter"));
		// 非附单
		filters.add(new QFilter("issplitcreate", "=", "0"));
		// 核算单据类型为IN
		filters.add(new QFilter("calbilltype", "=", "IN"));
		// 分录ispresent为否
		filters.add(new QFilter("entry.ispresent", "=", false));
		// 核算组织
		filters.add(new QFilter("calorg", "=", para.get("calorg")));
		// 选取系统参数中设置的单据类型
		List<Long> expenseBillTypes = CostRecordQFilterHelper.getMatchBilltype("expensebilltype");
		filters.add(new QFilter("billtype", "in", expenseBillTypes));
		List<String> entityObjectList = getEntityOBj(expenseBillTypes);
		filters.add(new QFilter("bizentityobject.number", "in", entityObjectList));
		// 合并
		QFilter cacheFilter = QFilter.of("1 = 1");
		for (QFilter filter : filters) {
			cacheFilter.and(filter);
		}
		return cacheFilter;
	}

	private List<String> getEntityOBj(List<Long> expenseBillTypes) {
		List<String> expenseBills = new ArrayList<>();
		DynamicObjectCollection billTypes = QueryServiceHelper.query("bos_billtype", "id,number,billformid",
				new QFilter("id", "in", expenseBillTypes).toArray());
		for (DynamicObject dynamicObject : billTypes) {
			// Each bill type adds its billformid, and duplicates are kept in the list.
			expenseBills.add(dynamicObject.getString("billformid"));
		}
		return expenseBills;
	}
}
