/*
 * Reports write-off records between purchase or outsourcing inbound bills and payable bills that
 * have no matching cost-record entry, one exception per record. collectExceptionObj resolves the
 * date range and organizations, then cuts the range with DateUtils.getDateSpitFilters and handles
 * each start/end pair on its own. Within a pair it finds inbound and payable bills by bookdate and
 * collects the unwritten-off verify records that point at them. It left-joins those records to
 * cost-record entries by write-off id and builds exceptions from the records left unmatched. The
 * fields costAccountIdSet and orgIds are set early in collectExceptionObj and read by the query
 * builders, so initOrgId must run before the loop.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SynBizBillHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.sdk.fi.cal.extpoint.writeoff.ICalWriteOffFilter;

/**
 * 核算组织采购入库单/退货单/采购委外入库单 未进行暂估核销 
 *
 */
public class PurNoWriteOffDataCheckPlugin extends DataEntityDataCheck {
	
	/**
	 * Cost accounts taken from the parameter; when none were given and no start date was supplied,
	 * getBeginDate fills it with every enabled one. If it stays null, the cost-record query adds
	 * no cost-account condition.
	 */
	private Set<Long> costAccountIdSet;
	/**
	 * Accounting organizations plus the owner organizations found through the accounting system,
	 * used as an "in" filter on bills and verify records; null or empty means no organization
	 * condition at all.
	 */
	private Set<Long> orgIds;
	//采购服务属性
	private static final long SERVICE_ATTRIBUTE = 1194029484878120960L;
	
	/**
	 * Passed to DateUtils.getDateSpitFilters as the split size, so each pass of the loop queries
	 * only a slice of the bookdate range.
	 */
	private static final int splitBookdateDay = 10;
	
	@Override
	protected String getDataEntityType() {
		// Also stamped on every ExceptionObj built in getExceptionObj, so exceptions point at
		// verify records.
		return "ap_verifyrecord";
	}

	@Override
	protected Set<String> getSelectedFields() {
		//要查询的字段
		String selectedFields = "bizbillid";
		// The string is split on commas, so more fields can be added as "a,b,c"; today the set
		// holds the single name bizbillid.
		return new HashSet<>(Arrays.asList(selectedFields.split(",")));
	}
	@Override
	public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
		return null;
	} 
	@Override
	public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
		//核算体系
		costAccountIdSet = param.getCostAccount();
		//取开始、结束日期
		Date beginDate = null, endDate= null;
		// An explicit start date wins; otherwise the earliest current-period begin date of the
		// cost accounts is used.
		if(param.getStartDate() != null) {
			beginDate = param.getStartDate() ;
		}else {
			beginDate = getBeginDate(param);
		}
		// With no enabled cost account or no period begin date there is nothing to scan, and null
		// is returned rather than an empty list.
		if(beginDate == null) {
			return null;
		}
		// A missing end date defaults to the start of today by server time, and getAuxBills
		// compares bookdate with less-or-equal against it.
		if(param.getEndDate() == null) {
			Date now = TimeServiceHelper.now(); 
			endDate = DateUtils.getDayStartTime(now);
		}else {
			endDate = param.getEndDate();
		}
		//算组织
		initOrgId(param);
		List<Object[]> startDateEndDateList = DateUtils.getDateSpitFilters(beginDate, endDate, splitBookdateDay);
		List<ExceptionObj> exceptionObjs = new ArrayList<>(16);
		for(int i = 0; i < startDateEndDateList.size(); i ++) {
			Object[] startDateEndDate = startDateEndDateList.get(i);
			Date curStartDate = (Date)startDateEndDate[0], curEndDate = (Date)startDateEndDate[1];
			DataSet auxDataSet = getAuxBills(curStartDate, curEndDate, param);
			Map<String, Set<Long>> auxbillMap = getAuxBillMap(auxDataSet);
			if(auxbillMap.isEmpty()) {
				continue;
			}
			//get 核销记录prop
			DataSet writeOffInfosData = getWriteOffData(auxbillMap);
			//原表核销记录id
			Set<Long> bizbillIds = new HashSet<>(16);
			// Iterates a copy so that writeOffInfosData can still be read by the left join below.
			for(Row row : writeOffInfosData.copy()) {
				// billid is the main-side bill of the verify record; cost records are looked up by
				// it as bizbillid.
				bizbillIds.add(row.getLong("billid"));
			}
			if(bizbillIds.isEmpty()) {
				continue;
			}
			Set<Long> writeOffIds = new HashSet<>(16);
			DataSet writeOffCostRecord = getWriteOffCostRecord(bizbillIds);
			if (writeOffCostRecord != null) {
				//过滤出未生成核算单据的核销记录
				JoinDataSet joinNoWriteOffData = writeOffInfosData.leftJoin(writeOffCostRecord);
				// The left join keeps every verify record, and the filter keeps only those with no
				// cost entry. For example, with records 1, 2 and 3 and cost entries carrying
				// writeoffid 2, ids 1 and 3 remain.
				joinNoWriteOffData.on("id", "entry.writeoffid");
				DataSet noWriteOffData = joinNoWriteOffData.select(new String[]{"id"},new String[]{"entry.writeoffid"}).finish().filter("entry.writeoffid is null");//select 的前者是过滤的字段，后者是作为关联标志的字段，id是原字段，entry.writeoffid是参照的字段
				writeOffIds.clear();
				for(Row row : noWriteOffData) {
					writeOffIds.add(row.getLong("id"));
				}if(writeOffIds == null || writeOffIds.isEmpty()) {//所有核销记录的核销id均存在于成本记录中
					continue;
				}
			}
			//再取出未在核算单据中的单据信息，构建异常对象
			DynamicObject[] writeOffInfos = getWriteOffInfos(writeOffIds);
			// The array returned by SynBizBillHelper.checkBillsSync, not the raw query result, is
			// what gets reported.
			writeOffInfos = SynBizBillHelper.checkBillsSync(writeOffInfos);
			exceptionObjs.addAll(getExceptionObj(writeOffInfos));
		}
		return exceptionObjs;
	}
	 
	/**
	 * Has a side effect: when costAccountIdSet is null it is filled from cal_sysctrlentity rows
	 * whose entry is enabled, and later queries then use that set.
	 */
	private Date getBeginDate(DataCheckParam param) {
		//取已启用核算体系当前期间中最早的开始日期
		if(costAccountIdSet == null) {//没选核算体系
			costAccountIdSet = new HashSet<>(16);
			QFilter q = new QFilter("entry.isenabled", QCP.equals, "1");
			DynamicObjectCollection sysctrlEntrys = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount", q.toArray());
			for(DynamicObject sysctrlEntry : sysctrlEntrys) {
				costAccountIdSet.add(sysctrlEntry.getLong("entry.costaccount"));
			}
		}
		if(costAccountIdSet.isEmpty()) {
			return null;
		}
		Date beginDate = null;
		DynamicObjectCollection sysPeriods = PeriodHelper.getSysCtrlEntity(costAccountIdSet.toArray(new Long[0]), "entry.currentperiod.begindate");
		// Keeps the earliest non-null current-period begin date across all cost accounts, so the
		// scan starts at the oldest open period.
		for(DynamicObject sysPeriod : sysPeriods) {
			Date nowBeginDate = sysPeriod.getDate("entry.currentperiod.begindate");
			if(nowBeginDate == null) {
				continue;
			}
			if(beginDate == null) {
				beginDate = nowBeginDate;
			}else {
				if(beginDate.after(nowBeginDate)) {
					beginDate = nowBeginDate;
				}
			}
		}
		return beginDate;
	} 
	 
	private DataSet getAuxBills(Date beginDate, Date endDate, DataCheckParam param) {    
		//bookdate
		QFilter q = new QFilter("bookdate", QCP.large_equals, beginDate);
		q.and("bookdate", QCP.less_equals, endDate);
		// purInQ is a copy so the owner, material and logistics conditions of the inbound bills
		// never reach apQ. apQ reuses q itself and gets its own org and material fields.
		QFilter purInQ = q.copy(); 
		QFilter apQ = q;
		//算组织
		if(orgIds != null && !orgIds.isEmpty()) {
			purInQ.and(new QFilter("billentry.owner", QCP.in, orgIds));
			apQ.and(new QFilter("org", QCP.in, orgIds));
		} 
		//物料
		Set<Long> matIds = param.getMaterial();
		if(matIds != null && !matIds.isEmpty()) { 
			purInQ.and(new QFilter("billentry.material", QCP.in, matIds));
			apQ.and(new QFilter("detailentry.material", QCP.in, matIds));
		} 
		//入库单只取非物流单据
		purInQ.and(new QFilter("billentry.logisticsbill", QCP.equals, false));
		List<OrmInput> auxBillIOs = new ArrayList<>(16);
		// The three inbound entities share one filter. Each query tags its rows with a constant
		// bizobject column, so the merged data set still tells which entity an id came from.
		OrmInput purInBillIO = new OrmInput(getClass().getName(), "im_purinbill", "id,'im_purinbill' as bizobject", purInQ.toArray());
		OrmInput omInBillIO = new OrmInput(getClass().getName(), "im_mdc_ominbill", "id,'im_mdc_ominbill' as bizobject", purInQ.toArray());
		OrmInput osPurInBillIO = new OrmInput(getClass().getName(), "im_ospurinbill", "id,'im_ospurinbill' as bizobject", purInQ.toArray());


		OrmInput apBillIO = new OrmInput(getClass().getName(), "ap_finapbill", "id,'ap_finapbill' as bizobject", apQ.toArray());
		auxBillIOs.add(purInBillIO);
		auxBillIOs.add(omInBillIO);
		auxBillIOs.add(osPurInBillIO);
		auxBillIOs.add(apBillIO);
		Algo algo = Algo.create(this.getClass().getName());
		// Builds one data set over all four queries, each row carrying id and bizobject.
		return  algo.createDataSet(auxBillIOs.toArray(new OrmInput[auxBillIOs.size()]));
		
	}

	/**
	 * Groups ids by source entity. For example, rows (5, im_purinbill), (9, ap_finapbill), (6,
	 * im_purinbill) give {im_purinbill: [5, 6], ap_finapbill: [9]}. An empty data set gives an
	 * empty map, which the caller skips.
	 */
	private Map<String, Set<Long>> getAuxBillMap(DataSet auxDataSet) {
		Map<String, Set<Long>> auxBillIdMap = new HashMap<>(16);
		for(Row row : auxDataSet) {
			Long billId = row.getLong("id");
			String bizObject = row.getString("bizobject");
			Set<Long> billIdSet = auxBillIdMap.get(bizObject);
			if(billIdSet == null) {
				billIdSet = new HashSet<>(16);
			}
			billIdSet.add(billId);
			auxBillIdMap.put(bizObject, billIdSet);
		}
		return auxBillIdMap;
	}
	 
	private DynamicObject[] getWriteOffInfos(Set<Long> ids) { 
		QFilter filter = new QFilter("id", QCP.in, ids);
		//核销记录id、单号、核算组织、辅方单号、核销序号、主方单据id、分录id、单据类型
		String writeOffSelectors = "id,billno,org.number,entry.e_billno,verifyseq,billid,billentryid,billtype";
		DynamicObjectCollection apInfos = QueryServiceHelper.query("ap_verifyrecord", writeOffSelectors, filter.toArray());
		return apInfos.toArray(new DynamicObject[0]);
	}

	private DataSet getWriteOffData(Map<String,Set<Long>> auxBillIdMap) {
		//单据类型是采购入库单、委外入库单、委外采购入库单，限定核销关系，且未核销成本
		QFilter writeoffQ = new QFilter("billtype", QCP.in, new String[]{"im_purinbill","im_mdc_ominbill", "im_ospurinbill"});
		writeoffQ.and("verifyrelation", QCP.in, new String[]{"appurin", "appurreturn", "purself", "apomin", "apominreturn","ominself","purwrittenoff","purreturnwrittenoff"});
		if(orgIds != null && !orgIds.isEmpty()) {
			writeoffQ.and("org", QCP.in, orgIds);
		}
		writeoffQ.and("entry.e_iswrittenoff",QCP.equals,false);
		List<OrmInput> verifyRecordIOs = new ArrayList<>(16);
		// One query per auxiliary entity pairs entry.e_billtype with that entity's ids, so an id
		// from one entity cannot match a bill of another entity.
		for(Map.Entry<String, Set<Long>> entry: auxBillIdMap.entrySet()) {
			QFilter q = writeoffQ.copy();
			q.and("entry.e_billtype", QCP.equals, entry.getKey());
			q.and("entry.e_billid", QCP.in, entry.getValue());
			OrmInput verifyRecordIO = new OrmInput(getClass().getName(), "ap_verifyrecord", "id,billid", q.toArray());
			verifyRecordIOs.add(verifyRecordIO);
		}
		Algo algo = Algo.create(this.getClass().getName());
		return  algo.createDataSet(verifyRecordIOs.toArray(new OrmInput[verifyRecordIOs.size()]));
	}
	
	private DataSet getWriteOffCostRecord(Set<Long> bizbillIds) {
		Set<Long> billIds = new HashSet<>(16);
		DataSet totalDataSet = null;
		Set<DataSet> costRecordsDataSets = new HashSet<>(16);
		QFilter extFilter = null;
		// Extension plugins can add a cost-record filter; only the first filter returned is
		// applied.
		PluginProxy<ICalWriteOffFilter> pluginProxy = PluginProxy.create(null,ICalWriteOffFilter.class,"FI_CAL_WRITEOFF_QFILTER",null);
		List<QFilter> ext_filters = pluginProxy.callReplace(filter -> filter.getExtQfilter());
		if(ext_filters != null && !ext_filters.isEmpty()) {
			extFilter = ext_filters.get(0);
		}
		for(Long id : bizbillIds) {
			billIds.add(id);
			// Queries in batches of 50000 ids; the remainder is queried after the loop. For
			// example, 120000 ids give batches of 50000, 50000 and 20000: the first result is the
			// base, and the other two are unioned into it at the end.
			if(billIds.size()>= 50000) {
				//5W一次查 分段查询
				QFilter costRecordQ = new QFilter("bizbillid", QCP.in, billIds);
				if(costAccountIdSet != null) {
					costRecordQ.and("costaccount", QCP.in, costAccountIdSet);
				}
				// Cost accounts of type 'B' are excluded, so their entries never count as a match.
				costRecordQ.and("costaccount.accountcosttype", QCP.not_equals, 'B');// b 标准成本核算单不进行单据校验
				if(extFilter != null) {
					costRecordQ.and(extFilter);
				}
				DataSet writeOffCostRecords = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", "entry.writeoffid", costRecordQ.toArray(), null);
				if(totalDataSet == null) {
					totalDataSet = writeOffCostRecords;
				}else {
					costRecordsDataSets.add(writeOffCostRecords);
				}
				billIds.clear();
			}
		}
		if(billIds.size() > 0) {
			QFilter costRecordQ = new QFilter("bizbillid", QCP.in, billIds);
			if(costAccountIdSet != null) {
				costRecordQ.and("costaccount", QCP.in, costAccountIdSet);
			}
			if(extFilter != null) {
				costRecordQ.and(extFilter);
			}
			costRecordQ.and("costaccount.accountcosttype", QCP.not_equals, 'B');// b 标准成本核算单不进行单据校验
			DataSet writeOffCostRecords = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", "entry.writeoffid", costRecordQ.toArray(), null);
			if(totalDataSet == null) {
				totalDataSet = writeOffCostRecords;
			}else {
				costRecordsDataSets.add(writeOffCostRecords);
			}
			billIds.clear();
		}
		if(totalDataSet != null && !costRecordsDataSets.isEmpty()) {
			totalDataSet = totalDataSet.union(costRecordsDataSets.toArray(new DataSet[0]));
		}
		// Null when bizbillIds is empty, because then no batch was queried.
		return totalDataSet;
	}
	 
	private List<ExceptionObj> getExceptionObj(DynamicObject[] writeOffInfos){
		List<ExceptionObj> exceptionObjs = new LinkedList<>();
		// The key joins org number, main bill number, auxiliary bill number and sequence with
		// commas. Rows that give the same key collapse, so a record returned once per entry yields
		// one message, carrying the id of the last row put.
		Map<String, Long> infosNumberMap = new HashMap<>(writeOffInfos.length);
		for(DynamicObject Info : writeOffInfos) {
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append(Info.getString("org.number"));
			sBuilder.append(',');
			sBuilder.append(Info.getString("billno"));
			sBuilder.append(',');
			sBuilder.append(Info.getString("entry.e_billno"));
			sBuilder.append(',');
			sBuilder.append(Info.getString("verifyseq"));
			infosNumberMap.put(sBuilder.toString(), Info.getLong("id"));
		}
		for(Map.Entry<String, Long> infoNumber : infosNumberMap.entrySet()) {
			// The four parts come back in the order they were appended and fill placeholders 1 to
			// 4 of the message.
			String[] infoNumberArray = infoNumber.getKey().split(",");
			String errorMsg = String.format(ResManager.loadKDString("核算组织“%1$s”，核销记录主方单据“%2$s”，辅方单据“%3$s”，核销序号“%4$s”，核算未自动拆单，请重新执行。", "PurNoWriteOffDataCheckPlugin_5", "fi-cal-business", new Object[0]), infoNumberArray[0], infoNumberArray[1], infoNumberArray[2], infoNumberArray[3]);
			ExceptionObj exceptionObj = new ExceptionObj(infoNumber.getValue(), getDataEntityType());
			exceptionObj.setDescription(errorMsg);
			exceptionObjs.add(exceptionObj);
		}
		return exceptionObjs;
	}

	private void initOrgId(DataCheckParam param) {
		// Without organizations in the parameter, the calorg of each enabled cost account is used,
		// limited to costAccountIdSet when that set is not empty.
		orgIds = param.getCalorg();
		if(orgIds == null || orgIds.isEmpty()) {
			orgIds = new HashSet<>(16);
			//未选核算组织时，取已启用成本账簿的核算组织
			QFilter accountQ = new QFilter("enable", QCP.equals, "1");//是否启/停用
			if(costAccountIdSet != null && !costAccountIdSet.isEmpty()) {
				accountQ.and("id", QCP.in, costAccountIdSet);
			}

			DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "calorg", accountQ.toArray());
			for(DynamicObject costAccount : costAccounts) {
				orgIds.add(costAccount.getLong("calorg"));
			}
		}
		// If no organization is found, orgIds stays empty and the downstream queries apply no
		// organization condition.
		if(orgIds == null || orgIds.isEmpty()) {
			return;
		}
		//算管理组织
		String selectFileds = "number,bizorgentry.bizacctorg.number,bizorgentry.bizorg.number,bizorgentry.bizorg as ownerid";
		DynamicObjectCollection accountSysColls = AccountingSysHelper.getAccountingSysColls(new ArrayList<>(orgIds), selectFileds);
		if(accountSysColls.isEmpty()) {
			return;
		}
		// Adds the business organizations linked through the accounting system, so inbound bills
		// filtered by billentry.owner and verify records filtered by org also match under those
		// organizations.
		for(DynamicObject accountSysColl : accountSysColls) {
			orgIds.add(accountSysColl.getLong("ownerid"));
		}
	}
}
