/*
 * Builds the rows of the month-end FIFO balance entity cal_balance_fifo_period for one cost
 * account's current period, optionally limited to a material set. The constructor resolves the
 * periods, calculation org, field lists and empty calc ranges that the public methods read.
 * reCalBeginData sums the balances that carry into the current period per domain key and cost
 * element, matches them to audited init bills and cost records, and walks those lines newest first
 * to spread each balance over the most recent lines moving in its direction. The chosen lines are
 * then re-read with their divide-basis fields and turned into rows. calBeginData4EndInit builds
 * rows directly from audited init bills, calBalData4SettleAccount carries the previous period's
 * nonzero end values into the current period as begin values, and updateFIFOBalDivideFields
 * rewrites divide and range columns with batched SQL; new rows collect in insertBalSet and
 * insertFIFOBalance saves them after deleting the scoped current-period rows.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.balance.BalanceServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AddDomainKeyFunction;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * <p>先进先出核算</p>
 * 基于先进先出算法计算先进先出余额表（月末）的期初、结存数据
 *
 */
public class FIFOPeriodDataCalculate {
	
	/**
	 * 成本帐簿ID
	 */
	private long costAccountId;
	/**
	 * 当前期间ID、上一期间ID
	 */
	private long curPeriodId, prePeriodId;
	/**
	 * 当前期间计算值，为年份*100 + 期间
	 */
	private int periodNum;
	/**
	 * 余额各维度字段
	 */
	private String dimFields;
	
	/**
	 * Material ids that limit every balance, bill, cost record and delete filter; an empty set
	 * adds no material condition, so the whole cost account is processed.
	 */
	private Set<Long> materialSet;
	
	/**
	 * Balance objects built row by row in insertBalSet(String[], Row, Map) and saved in one call
	 * by insertFIFOBalance after the old current-period rows are deleted.
	 */
	private Set<DynamicObject> insertBalSet = new HashSet<>();
	
	/**
	 * Comma-joined divide-basis and calc-dimension field names from the settings record;
	 * getCostRecordSelects and getInitSelects split it to choose the extra columns to read.
	 */
	private String totalKey;
	
	/**
	 * True when the current period is the account's start period; getBillDataSet then reads only
	 * current-period init bills, and prePeriodId is left at 0 because no previous period is looked
	 * up.
	 */
	private boolean isStartPeriod;
	
	/**
	 * Calculation org of the cost account, written onto every row that insertBalSet builds.
	 */
	private long calOrgId;
	
	/**
	 * Ids of calc ranges that have no entries, passed to AddDomainKeyFunction when domain keys are
	 * built; never empty because getEmptyEntryRangeIds adds -1 when no range qualifies.
	 */
	private Set<Long> emptyRangeIds;
	
	/**
	 * Everything the calculations read is resolved here, so construction fails early with
	 * KDBizException when the account has no current period.
	 */
	public FIFOPeriodDataCalculate(long costAccountId, Set<Long> materialSet) {
		this.costAccountId = costAccountId;
		this.materialSet = materialSet;
		
		initBalanceDimFields();
		
		// Loads the divide-basis and calc-dimension column lists from a single settings record
		// fetched by a fixed id.
		DynamicObject calSetInfo = QueryServiceHelper.queryOne("cal_setting", "dividebasiscols,caldimensioncols", new QFilter("id", "=", Long.valueOf(683799445774680063L)).toArray());
		String divideStr = calSetInfo.getString("dividebasiscols");
		String caldimensionStr = calSetInfo.getString("caldimensioncols");
		// The two lists are each passed through trimComma and then joined with one comma, giving a
		// single field list that can be split on commas.
		totalKey = CommonUtils.trimComma(divideStr)+','+CommonUtils.trimComma(caldimensionStr);
		
		//获取当前期间数据
		DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
		if(curPeriod == null){
			throw new KDBizException(ResManager.loadKDString("\u8be5\u6210\u672c\u8d26\u7c3f\u6ca1\u6709\u8bbe\u7f6e\u5f53\u524d\u671f\u95f4\uff0c\u53ef\u80fd\u8fd8\u672a\u542f\u7528\u3002",
					"CostRecordBuilder_5", "fi-cal-business", new Object[0]));
		}
		
		// The start period is compared by id with the current one to decide which bills feed the
		// opening calculation.
		DynamicObject startPeriod = PeriodHelper.getStartPeriod(costAccountId);
		curPeriodId = curPeriod.getLong("id");
		isStartPeriod = curPeriodId == startPeriod.getLong("id");
		
		// Encodes the period as year*100+number so that periods compare as plain integers: the
		// twelfth period of a year stays below the first period of the next year, since the year
		// is weighted by 100. getBalDataSet compares balance periods with this value.
		periodNum = curPeriod.getInt("periodyear")*100 + curPeriod.getInt("periodnumber");
		// A previous period exists only after the start period; its id bounds the bills and cost
		// records read in getBillDataSet and the source rows in calBalData4SettleAccount.
		if(!isStartPeriod){
			DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(curPeriodId);
			prePeriodId = prePeriod.getLong("id");
		}
		
		//获取核算组织
		calOrgId = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg", new QFilter("id", "=", costAccountId).toArray()).getLong("calorg");

		// Computed once here and reused for both the balance and the bill data sets, so both get
		// their domain keys from the same range set.
		emptyRangeIds = getEmptyEntryRangeIds();
	}

	/**
	 * Reads the account's enabled, audited (status C) calc ranges from cache and keeps the ids of
	 * those whose "entry" collection is empty.
	 */
	private Set<Long> getEmptyEntryRangeIds() {
		QFilter filter = new QFilter("costaccount", "=", costAccountId);
		filter.and("enable", "=", "1");
		filter.and("status", "=", "C");
		
		Set<Long> emptyEntryRangeIds = new HashSet<>(16);
		Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray());
		for(DynamicObject rangDyc : calRangeMap.values()) {
			DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
			if(entryDycs.isEmpty()) {
				emptyEntryRangeIds.add(rangDyc.getLong("id"));
			}
		}
		
		// When no range qualifies, -1 is added so the set handed on is never empty.
		if(emptyEntryRangeIds.isEmpty()) {
			emptyEntryRangeIds.add(-1L);
		}
		
		return emptyEntryRangeIds;
	}
	
	/**
	 * 说明：
	 * 计算期初数据
	 */
	public void reCalBeginData(){
		//获取期初数据
		try (DataSet balDataSet = getBalDataSet()){
			//获取单据、初始单数据
			try (DataSet billDataSet = getBillDataSet()){
				// AddDomainKeyFunction appends a domainkeyfield column; grouping on it plus cost
				// element and subelement sums balqty and balcost, so several balance rows with the
				// same key collapse into one total.
				DataSet newBalDataSet = balDataSet.map(new AddDomainKeyFunction(emptyRangeIds, balDataSet.getRowMeta(), null, null, null, null, "domainkeyfield"));
				newBalDataSet = newBalDataSet.groupBy(new String[] { "domainkeyfield", "costelement", "costsubelement" }).sum("balqty").sum("balcost").finish();
				
				// Bill rows get the same domainkeyfield column from the same range set, so they
				// can be matched to the grouped balances.
				DataSet newbillDataSet = billDataSet.map(new AddDomainKeyFunction(emptyRangeIds, billDataSet.getRowMeta(), null, null, null, null, "domainkeyfield"));
				
				// Matching on domain key, cost element and subelement gives every bill line a copy
				// of its summed balance quantity and cost.
				JoinDataSet joinDataSet = newBalDataSet.join(newbillDataSet);
				joinDataSet = joinDataSet.on("domainkeyfield", "domainkeyfield");
				joinDataSet = joinDataSet.on("costelement", "costelement");
				joinDataSet = joinDataSet.on("costsubelement", "costsubelement");
				//按维度、成本要素排序，业务日期、审核日期、单据编号、分录序号降序
				DataSet finalDataSet = joinDataSet.select(new String[] { "domainkeyfield", "balqty", "balcost"},
						new String[] { "id as billid", "detailid", "entityobject", "calbilltype", "bizdate", "billno", "auditdate",
								"entryseq", "costelement", "costsubelement", "entryid", "billqty", "billcost", "billunitcost", "priceprecision", "amtprecision", "qtyprecision"  }).finish()
						.orderBy(new String[] { "domainkeyfield", "costelement","costsubelement", "bizdate"+" desc", "auditdate"+" desc", "billno"+" desc", "entryseq"+" desc" });
				
				//每个余额值对应的单据有哪些
				Map<BalInfo, List<BillInfo>> map = new HashMap<>(512);
				// Rows come in key order with the newest bill first, so each list below is built
				// newest to oldest, which the FIFO walk further down depends on.
				for(Row row : finalDataSet){
					BalInfo balInfo = new BalInfo();
					// The balance key is the domain key with the element and subelement ids
					// appended, e.g. domain key "K", element 3 and subelement 9 give "K39";
					// BalInfo compares on this string only.
					String key = row.getString("domainkeyfield") + row.getLong("costelement") + row.getLong("costsubelement");
					balInfo.setBalId(key);
					balInfo.setQty(row.getBigDecimal("balqty"));
					balInfo.setCost(row.getBigDecimal("balcost"));
					BigDecimal balQty = row.getBigDecimal("balqty");
					// Only the first BalInfo for a key is stored; later rows with the same key
					// reuse its list, which is harmless because the join gives every row of a key
					// the same summed balance.
					List<BillInfo> list = map.get(balInfo);
					if(list == null){
						list = new ArrayList<>(64);
						map.put(balInfo, list);
					}
					//组装单据
					String entityObject = row.getString("entityobject");
					String calbillType = row.getString("calbilltype");
					BigDecimal billQty = row.getBigDecimal("billqty");
					String billType = "";
					// Init bill lines are inbound first. IN lines with positive quantity and OUT
					// lines with negative quantity also count as inbound; a zero quantity leaves
					// the type empty.
					if("calinitbill".equals(entityObject) || ("IN".equals(calbillType) && billQty.signum() > 0) || ("OUT".equals(calbillType) && billQty.signum() < 0)){
						billType = "IN";//NOSONAR
					}
					// Runs after the inbound test and can override it: an init bill line with
					// billqty -5 carries calbilltype 'IN' from getInitBillSelects, so it first
					// becomes IN and then OUT here.
					if(("OUT".equals(calbillType) && billQty.signum() > 0) || ("IN".equals(calbillType) && billQty.signum() < 0)){
						billType = "OUT";
					}
					// Keeps only lines moving the same way as the balance: a zero or positive
					// balance keeps inbound lines and a negative one keeps outbound lines. A key
					// whose rows are all dropped keeps an empty list, which the next loop skips.
					if((balQty.signum() >= 0 && "IN".equals(billType)) || (balQty.signum() < 0 && "OUT".equals(billType))){
						BillInfo billInfo = new BillInfo();
						list.add(billInfo);
						billInfo.setDetailId(row.getLong("detailid"));
						billInfo.setBillId(row.getLong("billid"));
						billInfo.setQty(billQty);
						billInfo.setCost(row.getBigDecimal("billcost"));
						billInfo.setPrice(row.getBigDecimal("billunitcost"));
						billInfo.setAmtPrecision(row.getInteger("amtprecision"));
						billInfo.setPricePrecision(row.getInteger("priceprecision"));
						billInfo.setQtyPrecision(row.getInteger("qtyprecision"));
					}
				}
				
				Set<Long> detailIdSet = new HashSet<>(map.size());
				Set<Long> billIdSet = new HashSet<>(map.size());
				// Maps cost detail id to {quantity, cost, unit cost} for the lines that make up
				// each balance; insertBalSet reads it in place of the line's own figures.
				Map<Long, BigDecimal[]> costMap = new HashMap<>(map.size());
				for(Map.Entry<BalInfo, List<BillInfo>> entry : map.entrySet()){
					BalInfo balInfo = entry.getKey();
					List<BillInfo> list = entry.getValue();
					if(list == null || list.isEmpty()){
						continue;
					}
					//从最近的单据往前累计数量，累计达到余额数量时，最后一张单据取剩余的数量和成本
					BigDecimal balQty = balInfo.getQty().abs(), balCost = balInfo.getCost();
					BigDecimal sumQty = BigDecimal.ZERO, sumCost = BigDecimal.ZERO;
					for(BillInfo billInfo : list){
						detailIdSet.add(billInfo.getDetailId());
						billIdSet.add(billInfo.getBillId());
						// Default entry for every visited line: its full quantity and cost with
						// the sign of the balance and its own unit price. For the line that
						// exhausts the balance this is overwritten just below.
						costMap.put(billInfo.getDetailId(), new BigDecimal[] { billInfo.getQty().abs().multiply(new BigDecimal(balInfo.getQty().signum())), 
								billInfo.getCost().abs().multiply(new BigDecimal(balInfo.getQty().signum())), billInfo.getPrice() });
						BigDecimal billQty = billInfo.getQty().abs(), billCost = billInfo.getCost().abs().multiply(new BigDecimal(balInfo.getQty().signum()));
						int pricePrecision = billInfo.getPricePrecision();
						sumQty = sumQty.add(billQty);
						// A zero balance quantity is reached by the first line: it gets quantity
						// 0, price 0 and the whole balance cost. If all lines together stay below
						// the balance, each keeps its full amount and the loop ends without a
						// remainder line.
						if(sumQty.compareTo(balQty) >= 0){
							BigDecimal newBillQty = balQty.subtract(sumQty.subtract(billQty)).multiply(new BigDecimal(balInfo.getQty().signum()));
							BigDecimal newBillCost = balCost.subtract(sumCost);
							// The unit price is divided at the line's price precision, fixed at 10
							// by the select lists, with HALF_UP rounding; a zero quantity gives
							// price 0 instead of dividing by zero.
							BigDecimal newBillPrice = newBillQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : newBillCost.divide(newBillQty, pricePrecision, RoundingMode.HALF_UP);
							costMap.put(billInfo.getDetailId(), new BigDecimal[]{newBillQty, newBillCost, newBillPrice});
							break;
						}
						// Cost is added only after the exhaustion test, so sumCost holds just the
						// lines before the current one when the remainder is taken.
						sumCost = sumCost.add(billCost);
					}
				}
				
				// The chosen lines are read again with the divide-basis and dimension fields the
				// balance rows need; with no chosen lines, the current-period rows in scope are
				// only deleted so stale rows do not remain.
				if(!detailIdSet.isEmpty()) {
					DataSet costRecordDataSet = getUnionDataSet(detailIdSet.toArray(new Long[0]), billIdSet, null);
					insertFIFOBalance(costRecordDataSet, costMap);;
				} else {
					QFilter delFilter = new QFilter("costaccount", "=", costAccountId);
					if(!materialSet.isEmpty()){
						delFilter.and("material", "in", materialSet);
					}
					delFilter.and("period", "=", curPeriodId);
					DeleteServiceHelper.delete("cal_balance_fifo_period", delFilter.toArray()); //删除
				}
			}
		}
	}
	
	/**
	 * 按成本记录更新先进先出余额表的划分依据、核算维度和核算范围字段
	 */
	public void updateFIFOBalDivideFields(Set<Long> detailIdSet, Set<Long> entryIdSet, Set<Long> billIdSet) {
		// Reads the given cost record and init bill detail lines, then the FIFO rows of the given
		// bill entries, and joins them on entry id and cost subelement so each FIFO row sees the
		// current divide fields of its source line.
		DataSet costRecordDataSet = getUnionDataSet(detailIdSet.toArray(new Long[0]), billIdSet, null);
		QFilter q = new QFilter("billentryid", "in", entryIdSet);
		DataSet fifoBalDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_balance_fifo_period", "id as fifoid,billentryid,costsubelement as fifosubelement", q.toArray(), null);
		DataSet joinSet = fifoBalDataSet.join(costRecordDataSet).on("billentryid", "eid").on("fifosubelement", "costsubelement").select(
				new String[] {"billentryid", "fifosubelement"}, costRecordDataSet.getRowMeta().getFieldNames()).finish();
		Map<String, StringBuilder> calKeyMap = new HashMap<>(8);
		Map<String, List<Object[]>> paramListMap = new HashMap<>(8);
		MainEntityType fifoEntityType = MetadataServiceHelper.getDataEntityType("cal_balance_fifo_period");
		for(Row row : joinSet) {
			Long billEntryId = row.getLong("billentryid");
			Long costsubelement = row.getLong("fifosubelement");
			Long calrange = row.getLong("calrange");
			long caldimensionid = row.getLong("caldimension");
			String dividebasis = row.getString("dividebasisstr");
			String caldimension = row.getString("caldimensionstr");
			String calKey = "";
			// A nonzero caldimension id adds the dimension fields after the divide-basis fields;
			// otherwise only the divide-basis fields are written. For example, "material,lot" plus
			// "warehouse" gives three SET columns.
			if(caldimensionid != 0) {
				calKey = CommonUtils.trimComma(dividebasis)+','+CommonUtils.trimComma(caldimension);
			}else {
				calKey = CommonUtils.trimComma(dividebasis);
			}
			String[] calKeys = calKey.split(",");
			// One UPDATE statement is built per distinct field list and cached by that list, so
			// rows sharing a list share one statement and one batch.
			StringBuilder updateSql = calKeyMap.get(calKey);
			if(updateSql == null) {
				updateSql = new StringBuilder();
				StringBuilder updateFields = new StringBuilder();
				for(String field : calKeys) {
					// Field names are turned into the FIFO entity's column aliases through
					// metadata; a field missing from that entity raises KDBizException before any
					// update runs.
					IDataEntityProperty fieldProperty = fifoEntityType.findProperty(field);
					if(fieldProperty == null) {
						throw new KDBizException(String.format(ResManager.loadKDString("\u5728\u5148\u8fdb\u5148\u51fa\u4f59\u989d\u8868\uff08\u6708\u672b\uff09\u627e\u4e0d\u5230\u8be5\u5b57\u6bb5%1$s",
								"FIFOPeriodDataCalculate_0", "fi-cal-business", new Object[0]), field));
					}
					updateFields.append(fieldProperty.getAlias()).append(" = ?,");
				}
				updateSql.append("update t_cal_bal_fifo_period set ").append(updateFields).append("fcalrangeid = ? where fbillentryid = ? and fcostsubelementid = ?");
				calKeyMap.put(calKey, updateSql);
			}
			
			List<Object[]> paramList = paramListMap.get(calKey);
			if(paramList == null) {
				paramList = new ArrayList<>(16);
				paramListMap.put(calKey, paramList);
			}
			// Parameters follow the placeholder order: one value per field, then calc range, bill
			// entry id and subelement. Two fields give five parameters.
			Object[] params = new Object[calKeys.length + 3];
			int i = 0;
			for(String field : calKeys) {
				params[i] = row.get(field);
				i++;
			}
			params[i] = calrange;
			params[i+1] = billEntryId;
			params[i+2] = costsubelement;
			paramList.add(params);
		}
		
		// No joined rows means nothing to update.
		if(calKeyMap.isEmpty()) {
			return;
		}
		
		for(Map.Entry<String, StringBuilder> e : calKeyMap.entrySet()) {
			String calKey = e.getKey();
			StringBuilder updateSql = e.getValue();
			List<Object[]> paramList = paramListMap.get(calKey);
			if(paramList.isEmpty()) {
				continue;
			}
			// Each field list runs as one batch on the calculation database route.
			DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql.toString(), paramList);
		}
	}
	
	/**
	 * 说明：结束初始化时根据已审核的初始核算单生成余额
	 */
	public void calBeginData4EndInit(){
		// Takes audited init bills of this account that have entries with the FIN_FOUT_PERIOD
		// account type; passing a null cost map makes insertBalSet use each line's own quantity,
		// cost and unit cost.
		QFilter q = new QFilter("entryentity.accounttype", "=", AccountTypeEnum.FIN_FOUT_PERIOD.getValue());
		q.and("billstatus", "=", "C");
		q.and("costaccount", "=", costAccountId);
		DataSet initBillDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_initbill", getInitSelects(), q.toArray(), null);
		insertFIFOBalance(initBillDataSet, null);
	}
	
	/**
	 * 说明：结账时调用，以上期结存生成当前期间的期初
	 */
	public void calBalData4SettleAccount(){
		//期间结存数据
		QFilter preBalFilter = new QFilter("costaccount", "=", costAccountId);
		// Source rows are the previous period's FIFO rows with a nonzero end quantity or end cost.
		preBalFilter.and("period", "=", prePeriodId);
		QFilter q1 = new QFilter("endqty", "<>", BigDecimal.ZERO);
		q1.or("endcost", "<>", BigDecimal.ZERO);
		preBalFilter.and(q1);
		StringBuilder balFields = new StringBuilder();
		MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType("cal_balance_fifo_period");
		// Every field of the FIFO entity plus id is read, so a full copy of each previous row can
		// be rebuilt for the current period.
		Set<String> selectorsSet = balEntityType.getAllFields().keySet();
		for(String o : selectorsSet){
			balFields.append(o).append(',');
		}
		balFields.append("id");

		//期初数据
		QFilter curBalFilter = new QFilter("costaccount", "=", costAccountId);
		// Only current-period rows with a nonzero begin quantity or cost take part in the
		// comparison.
		curBalFilter.and("period", "=", curPeriodId);
		QFilter q2 = new QFilter("beginqty", "<>", BigDecimal.ZERO);
		q2.or("begincost", "<>", BigDecimal.ZERO);
		curBalFilter.and(q2);
		String curSelects = "id as curbalid,billentryid as curbalbillentryid,costsubelement as curbalsubelement,beginqty as curbalbeginqty,begincost as curbalbegincost";

		try (DataSet preBalDS = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_balance_fifo_period", balFields.toString(), preBalFilter.toArray(), null);
				DataSet curBalDS = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_balance_fifo_period", curSelects, curBalFilter.toArray(), null)) {
			// The full join on bill entry and subelement keeps rows found only in the previous
			// period (to insert) and rows found only in the current one (to delete).
			DataSet allBalDS = preBalDS.join(curBalDS, JoinType.FULL).on("billentryid", "curbalbillentryid").on("costsubelement", "curbalsubelement").select(preBalDS.getRowMeta().getFieldNames(), curBalDS.getRowMeta().getFieldNames()).finish();
			//先删除再新增
			Set<Long> delids = new HashSet<>(4);
			Set<DynamicObject> insertInfos = new HashSet<>(4);
			for (Row row : allBalDS) {
				Long id = row.getLong("id");
				BigDecimal endqty = row.getBigDecimal("endqty");
				BigDecimal endcost = row.getBigDecimal("endcost");
				Long curbalid = row.getLong("curbalid");
				BigDecimal curbalbeginqty = row.getBigDecimal("curbalbeginqty");
				BigDecimal curbalbegincost = row.getBigDecimal("curbalbegincost");
				// A current begin row whose previous end row is gone is deleted and nothing
				// replaces it.
				if (curbalid != null && id == null) {// 期初数据没了
					delids.add(curbalid);
				} else {
					if (curbalbeginqty != null && curbalbegincost != null) {
						// compareTo ignores scale, so begin 1.0 matches end 1.00 and the row is
						// left as it is.
						if (curbalbeginqty.compareTo(endqty) == 0 && curbalbegincost.compareTo(endcost) == 0) {
							continue;
						}
						// 期初数据与期间结存数据不符
						delids.add(curbalid);
					}
					// Previous-period rows without a current counterpart, and current rows that
					// were just marked for deletion, are rebuilt from the previous row's values.
					DynamicObject info = BusinessDataServiceHelper.newDynamicObject("cal_balance_fifo_period");
					for (String key : selectorsSet) {
						info.set(key, row.get(key));
					}
					// 期间更新为当前期间；期初数量、成本、单价更新为期间结存
					info.set("period_id", curPeriodId);
					info.set("beginqty", info.getBigDecimal("endqty"));
					info.set("begincost", info.getBigDecimal("endcost"));
					info.set("beginunitcost", info.getBigDecimal("endunitcost"));
					// The calculation report link is cleared because the new row has not been
					// through a calculation yet.
					info.set("calrptid", 0L);// 重置一下计算报告
					insertInfos.add(info);
				}
				// Deletes and saves are flushed in groups of 500 while iterating; in each pass the
				// delete runs before the save.
				if (delids.size() >= 500) {// 500条执行一次删除
					DeleteServiceHelper.delete(balEntityType, delids.toArray());
					delids.clear();
				}
				if (insertInfos.size() >= 500) {
					SaveServiceHelper.save(insertInfos.toArray(new DynamicObject[0]));
					insertInfos.clear();
				}
			}
			// Leftover deletions and saves from the last partial group are flushed, deletions
			// first.
			if (delids.size() > 0) {
				DeleteServiceHelper.delete(balEntityType, delids.toArray());
			}
			if (insertInfos.size() > 0) {
				SaveServiceHelper.save(insertInfos.toArray(new DynamicObject[0]));
			}
		}
	}
	
	/**
	 * 
	 * @param billDataSet
	 * @param costMap key -> 成本明细id,  value -> 数量，成本，单价
	 */
	private void insertFIFOBalance(DataSet billDataSet, Map<Long, BigDecimal[]> costMap) {
		//按划分依据构造余额记录
		handleDivideDataSet(billDataSet, costMap);
		
		// The delete is limited to this account, the current period and, if given, the material
		// set, so rows of other materials in the period are kept. The rows are built first and
		// then the old ones are deleted.
		QFilter q = new QFilter("costaccount", "=", costAccountId);
		if(!materialSet.isEmpty()){
			q.and("material", "in", materialSet);
		}
		q.and("period", "=", curPeriodId);
		DeleteServiceHelper.delete("cal_balance_fifo_period", q.toArray()); //删除
		// Nothing is saved when no rows were built; the delete above still runs.
		if(!insertBalSet.isEmpty()){
			SaveServiceHelper.save(insertBalSet.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * For each line, the fields that identify a FIFO row are its divide-basis fields, its
	 * calc-dimension fields when the caldimension id is nonzero, and cost element and subelement.
	 */
	private void handleDivideDataSet(DataSet finalDataSet, Map<Long, BigDecimal[]> costMap) {
		for(Row row : finalDataSet) {
			long caldimensionid = row.getLong("caldimension");
			String dividebasis = row.getString("dividebasisstr");
			String caldimension = row.getString("caldimensionstr");
			String calKey = "";
			if(caldimensionid != 0) {
				calKey = CommonUtils.trimComma(dividebasis)+','+CommonUtils.trimComma(caldimension);
			}else {
				calKey = CommonUtils.trimComma(dividebasis);
			}
			// Cost element and subelement are always appended, so rows that differ only in
			// subelement stay separate.
			calKey = calKey + ",costelement,costsubelement";
			String[] onFields = calKey.split(",");
			insertBalSet(onFields, row, costMap);
		}
	}
	
	/**
	 * 获取期初数据
	 */
	private DataSet getBalDataSet() {
		// Takes balance rows that began before the current period and run through it or later; a
		// row whose period equals the current one is excluded, so the figures are those carried
		// into the period.
		QFilter q = new QFilter("costaccount", "=", costAccountId);
		q.and("period", "<", periodNum);
		q.and("endperiod", ">=", periodNum);
		
		if(!materialSet.isEmpty()){
			q.and("material", "in", materialSet);
		}

		// In the new balance model, cal_bal already holds element-level quantity and cost, so one
		// query returns the columns the caller expects.
		if(CalBalanceModelHelper.isNewBalance()) {
			String selectFileds = getBalSelects(false)+",id as detailbalid,costelement,costsubelement,baseqty_bal as balqty,actualcost_bal as balcost";
			return QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bal", selectFileds, q.toArray(), null);
		}
		
		DataSet balDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_balance", getBalSelects(false), q.toArray(), null);
		
		Set<Long> balIdSet = new HashSet<>();
		// Iterates a copy so that balDataSet can still be used in the join below.
		for(Row row : balDataSet.copy()){
			balIdSet.add(row.getLong("id"));
		}
		
		DataSet detailDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_balance_detail",
				"id,balid,costelement,costsubelement,periodendqty as balqty,periodendactualcost as balcost",
				new QFilter("balid", "in", balIdSet).toArray(), null);
		// The left join keeps balance heads that have no detail rows; the aliased head columns are
		// selected because the nested paths were already renamed in the first query.
		return balDataSet.join(detailDataSet, JoinType.LEFT).on("id", "balid").select(getBalSelects(true).split(","),
				new String[]{"id as detailbalid","costelement","costsubelement","balqty","balcost"}).finish();
	}
	
	/**
	 * Builds one FIFO row for the current period from a source line. The quantity, cost and unit
	 * cost come from costMap when it has the line's detail id, otherwise from the line itself; the
	 * begin values are then set equal to the end values.
	 */
	private void insertBalSet(String[] onFields, Row row, Map<Long, BigDecimal[]> costMap){
		DynamicObject balInfo = BusinessDataServiceHelper.newDynamicObject("cal_balance_fifo_period");
		long detailId = row.getLong("detailid");
		balInfo.set("costaccount", costAccountId);
		balInfo.set("calorg", calOrgId);
		balInfo.set("currency", row.get("currency"));
		balInfo.set("baseunit", row.get("baseunit"));
		balInfo.set("material", row.get("material"));
		balInfo.set("auditdate", row.get("auditdate"));
		balInfo.set("billno", row.get("billno"));
		balInfo.set("billentryid", row.get("eid"));
		balInfo.set("bizdate", row.get("bizdate"));
		balInfo.set("period", curPeriodId);
		balInfo.set("calrange", row.get("calrange"));
		BigDecimal[] costs = costMap == null ? null : costMap.get(detailId);
		if(costs != null){
			balInfo.set("endqty", costs[0]);
			balInfo.set("endcost", costs[1]);
			balInfo.set("endunitcost", costs[2]);
		}else{
			balInfo.set("endqty", row.get("billqty"));
			balInfo.set("endcost", row.get("billcost"));
			balInfo.set("endunitcost", row.get("unitactualcost"));
		}
		balInfo.set("beginqty", balInfo.get("endqty"));
		balInfo.set("begincost", balInfo.get("endcost"));
		balInfo.set("beginunitcost", balInfo.get("endunitcost"));
		balInfo.set("entryseq", row.get("entryseq"));
		// The identifying fields are copied last, so for a name also set above, such as material,
		// the value copied here is the one kept.
		for(String field : onFields){
			balInfo.set(field, row.get(field));
		}
		insertBalSet.add(balInfo);
	}
	
	/**
	 * 获取余额表要取的字段
	 */
	private String getBalSelects(boolean isAlias) {
		// With aliases, the already renamed column names are returned; without them, the nested
		// paths to the dimension and divide-basis strings are returned for the first query.
		if(isAlias) {
			return dimFields+",id,calorg,calrange,caldimensionstr,dividebasisstr";
		}else {
			return dimFields+",id,calorg,calrange,caldimension.caldimension as caldimensionstr,costaccount.dividebasis.dividebasis as dividebasisstr";
		}
	}
	
	/**
	 * 启用期间取本期初始核算单；否则取上期及以前的初始核算单和成本记录
	 */
	private DataSet getBillDataSet(){
		// In the start period, only audited init bills of the current period are read. In later
		// periods, init bills up to the previous period are combined with audited, non-init,
		// non-split cost records booked by the end of the previous period; those records' costs
		// include their cost adjustments.
		DataSet dataSet = null;
		
		if(isStartPeriod){
			
			QFilter q = new QFilter("costaccount", "=", costAccountId);
			q.and("period", "=", curPeriodId);
			if(!materialSet.isEmpty()){
				q.and("entryentity.material", "in", materialSet);
			}
			q.and("billstatus", "=", "C");
			dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_initbill", getInitBillSelects(), q.toArray(), null);
		}else{
			
			QFilter q = new QFilter("costaccount", "=", costAccountId);
			q.and("period", "<=", prePeriodId);
			if(!materialSet.isEmpty()){
				q.and("entryentity.material", "in", materialSet);
			}
			q.and("billstatus", "=", "C");
			dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),"cal_initbill", getInitBillSelects(), q.toArray(), null);
			
			q = new QFilter("costaccount", "=", costAccountId);
			q.and("period", "<=", prePeriodId);
			Date[] periodDates = PeriodHelper.getPeriodStartAndEndTime(prePeriodId);
			// The book-date limit is applied only when the period helper returns both a start and
			// an end date.
			if(periodDates != null && periodDates.length > 1){
				q.and("bookdate", "<=", periodDates[1]);
			}
			if(!materialSet.isEmpty()){
				q.and("entry.material", "in", materialSet);
			}
			q.and("isinitbill", "=", Boolean.FALSE);
			q.and("issplitcreate", "=", Boolean.FALSE);
			q.and("billstatus", "=", "C");
			DataSet costRecordDS = QueryServiceHelper.queryDataSet(getClass().getName(),"cal_costrecord_subentity", getBillSelects(), q.toArray(), null);
			//收集原单分录和业务单据，用于查找拆分生成的子成本记录
			Set<Long> bizBillIds = new HashSet<>(16);
			Set<Long> ancestorEntryids = new HashSet<>(16);
			// The copy is iterated so costRecordDS can still be mapped and joined afterwards;
			// these ids are used to find the split-created child records.
			for(Row row : costRecordDS.copy()) {
				ancestorEntryids.add(row.getLong("entryid"));
				bizBillIds.add(row.getLong("bizbillid"));
			}
			q = new QFilter("costaccount", "=", costAccountId);
			q.and("period", "<=", prePeriodId);
			if(periodDates != null && periodDates.length > 1){
				q.and("bookdate", "<=", periodDates[1]);
			}
			q.and("issplitcreate", "=", Boolean.TRUE);
			q.and("entry.ancestorentryid", "in", ancestorEntryids);
			q.and("bizbillid", "in", bizBillIds);
			DataSet childCostRecordDS = QueryServiceHelper.queryDataSet(getClass().getName(),"cal_costrecord_subentity", "entry.ancestorentryid,entry.id", q.toArray(), null);
			Map<Long, Long> childMotherRecordMap = new HashMap<>(16);
			for(Row row : childCostRecordDS) {
				// Child entry id is mapped to the parent entry id, so adjustments posted against a
				// child can be credited to its parent.
				childMotherRecordMap.put(row.getLong("entry.id"), row.getLong("entry.ancestorentryid"));
			}
			
			q = new QFilter("costaccount", "=", costAccountId);
			q.and("period", "<=", prePeriodId);
			if(periodDates != null && periodDates.length > 1){
				q.and("bookdate", "<=", periodDates[1]);
			}
			Set<Long> allIdSet = new HashSet<>(16);
			//集合汇总
			allIdSet.addAll(childMotherRecordMap.keySet());
			allIdSet.addAll(ancestorEntryids);
			// Adjustments are read for parents and children together, limited to the same account,
			// period and book date.
			q.and("entryentity.invbillentryid", "in", allIdSet);
			Map<Long, Map<Long, BigDecimal>> adjustAmtMap = new HashMap<>(16);
			DataSet costAdjustDS = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costadjust_subentity", "entryentity.invbillentryid,entryentity.subentryentity.costsubelement,entryentity.subentryentity.sub_adjustamt", q.toArray(), null);
			for(Row row : costAdjustDS) {
				Map<Long, BigDecimal> subelementAmtMap = adjustAmtMap.get(row.getLong("entryentity.invbillentryid"));
				if(subelementAmtMap == null) {
					subelementAmtMap = new HashMap<>(16);
					adjustAmtMap.put(row.getLong("entryentity.invbillentryid"), subelementAmtMap);
				}
				// Several adjustment lines on the same entry and subelement are summed by merge.
				subelementAmtMap.merge(row.getLong("entryentity.subentryentity.costsubelement"), row.getBigDecimal("entryentity.subentryentity.sub_adjustamt"), BigDecimal::add);
			}
			//有分摊拆分单,构造其原单的  原单id + subelementId => 所有费用调整之和
			Map<String, BigDecimal> motherRecord_adjustAmtMap = new HashMap<>(16);
			for(Map.Entry<Long, Long> e : childMotherRecordMap.entrySet()) {
				long childEntryId = e.getKey();
				long ancestorEntryId = e.getValue();
				Map<Long, BigDecimal> subelementAmtMap = adjustAmtMap.get(childEntryId);
				if(subelementAmtMap != null) {
					for(Map.Entry<Long, BigDecimal> e1 : subelementAmtMap.entrySet()) {
						long subElementId = e1.getKey();
						BigDecimal adjustAmt = e1.getValue();
						// Keys take the form "parentEntryId|subelementId", e.g. "101|7";
						// AddAdjustAmtFunction looks up the same format.
						BigDecimal totalAmt = motherRecord_adjustAmtMap.get(ancestorEntryId +"|"+ subElementId);
						if(totalAmt == null) {
							totalAmt = BigDecimal.ZERO;
						}
						totalAmt = totalAmt.add(adjustAmt);
						motherRecord_adjustAmtMap.put(ancestorEntryId +"|"+ subElementId, totalAmt);
					}
				}
			}
			//原单自身的费用调整也累加进去
			for(Long entryid : ancestorEntryids) {
				Map<Long, BigDecimal> subelementAmtMap = adjustAmtMap.get(entryid);
				if(subelementAmtMap != null) {
					for(Map.Entry<Long, BigDecimal> e1 : subelementAmtMap.entrySet()) {
						long subElementId = e1.getKey();
						BigDecimal adjustAmt = e1.getValue();
						BigDecimal totalAmt = motherRecord_adjustAmtMap.get(entryid +"|"+ subElementId);
						if(totalAmt == null) {
							totalAmt = BigDecimal.ZERO;
						}
						totalAmt = totalAmt.add(adjustAmt);
						motherRecord_adjustAmtMap.put(entryid +"|"+ subElementId, totalAmt);
					}
				}
			}
			//新生成一个costRecordDS，原单有费用调整就用调整后的成本
			costRecordDS = costRecordDS.map(new AddAdjustAmtFunction(costRecordDS.getRowMeta(), motherRecord_adjustAmtMap));
			
			// The union relies on getInitBillSelects and getBillSelects producing the same aliases
			// in the same order; any column added to one must be added to the other at the same
			// position.
			dataSet = dataSet.union(costRecordDS);
		}
		
		return dataSet;
	}
	
	/**
	 * Dimension fields found on the entry get the "entry." prefix and header fields are read
	 * directly; both are aliased to the plain field name so they line up with the init bill
	 * columns.
	 */
	private String getBillSelects() {
		StringBuilder selects = new StringBuilder();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
		String entryName = "entry";
		String[] fields = dimFields.split(",");
		for (String field : fields) {
			String bizField = field;
			IDataEntityProperty p = entityType.findProperty(bizField);
			if (p.getParent() instanceof EntryType) {
				selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
			} else {
				selects.append(bizField).append(" as ").append(field).append(',');
			}
		}
		selects.append("id").append(',');
		selects.append("bizbillid,").append("entry.subentrycostelement.costelement as costelement,").append("entry.subentrycostelement.costsubelement as costsubelement,").append("calbilltype,");
		selects.append("entry.baseqty as billqty,").append("entry.subentrycostelement.sub_actualcost as billcost,").append("entry.subentrycostelement.sub_unitactualcost as billunitcost,").append("entry.subentrycostelement.id as detailid,")
				.append("entry.id as entryid,");
		// 单价精度固定为10，金额精度和数量精度取币别和计量单位
		selects.append("10 as priceprecision,").append("localcurrency.amtprecision as amtprecision,").append("entry.baseunit.precision as qtyprecision,");
		selects.append("bizdate,").append("billno,").append("auditdate").append(",entry.seq as entryseq,").append("'costrecord' as entityobject");
		selects.append(",calorg,entry.calrange as calrange,entry.caldimension.caldimension as caldimensionstr,costaccount.dividebasis.dividebasis as dividebasisstr");
		return selects.toString();
	}
	
	/**
	 * Mirrors getBillSelects for init bills: bizbillid is 0, calbilltype is always 'IN', bizdate
	 * comes from the entry's stock-in date, and entityobject 'calinitbill' makes these lines
	 * inbound in reCalBeginData.
	 */
	private String getInitBillSelects() {
		StringBuilder selects = new StringBuilder();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
		String entryName = "entryentity";
		String[] fields = dimFields.split(",");
		for (String field : fields) {
			String bizField = field;
			IDataEntityProperty p = entityType.findProperty(bizField);
			if (p.getParent() instanceof EntryType) {
				selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
			} else {
				selects.append(bizField).append(" as ").append(field).append(',');
			}
		}
		selects.append("id").append(',');
		selects.append("0L as bizbillid,").append("entryentity.subentryentity.costelement as costelement,").append("entryentity.subentryentity.costsubelement as costsubelement,").append("'IN' as calbilltype,");
		selects.append("entryentity.baseqty as billqty,").append("entryentity.subentryentity.sub_amount as billcost,").append("entryentity.subentryentity.sub_price as billunitcost,").append("entryentity.subentryentity.id as detailid,").append("entryentity.id as entryid,");
		// 单价精度固定为10，金额精度和数量精度取币别和计量单位
		selects.append("10 as priceprecision,").append("localcurrency.amtprecision as amtprecision,").append("entryentity.baseunit.precision as qtyprecision,");
		selects.append("entryentity.stockindate as bizdate,").append("billno,").append("auditdate").append(",entryentity.seq as entryseq,").append("'calinitbill' as entityobject");
		selects.append(",calorg,entryentity.calrange as calrange,entryentity.caldimension.caldimension as caldimensionstr,costaccount.dividebasis.dividebasis as dividebasisstr");
		return selects.toString();
	}
	
	/**
	 * 初始化维度字段
	 */
	private void initBalanceDimFields() {
		// Reads the MAIN and DIM fields of the active balance model (cal_bal or cal_balancemodel);
		// when neither yields any field, a fixed default list is used.
		Set<BizDataType> bizDataTypeSet = new HashSet<>(16);
		bizDataTypeSet.add(BizDataType.MAIN);
		bizDataTypeSet.add(BizDataType.DIM);
		List<String> dimFieldList = new ArrayList<>(32);

		String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balancemodel";
		Map<BizDataType, Set<String>> fieldMap = BalanceServiceHelper.loadBizData(balanceEntity, bizDataTypeSet);
		if(fieldMap.get(BizDataType.MAIN) != null) {
			dimFieldList.addAll(fieldMap.get(BizDataType.MAIN));
		}
		if(fieldMap.get(BizDataType.DIM) != null) {
			dimFieldList.addAll(fieldMap.get(BizDataType.DIM));
		}
		
		if(dimFieldList.isEmpty()) {
			dimFieldList.add("costaccount");
			dimFieldList.add("storageorgunit");
			dimFieldList.add("ownertype");
			dimFieldList.add("owner");
			dimFieldList.add("material");
			dimFieldList.add("assist");
			dimFieldList.add("lot");
			dimFieldList.add("warehouse");
			dimFieldList.add("location");
			dimFieldList.add("invtype");
			dimFieldList.add("invstatus");
			dimFieldList.add("project");
			dimFieldList.add("mversion");
		}
		
		StringBuilder sb = new StringBuilder();
		for(String field : dimFieldList) {
			// Cost element and subelement are left out because the callers select and join them as
			// separate columns.
			if("costelement".equals(field) || "costsubelement".equals(field)) {
				continue;
			}
			sb.append(field).append(",");
		}
		// The trailing comma is dropped, e.g. [material, costelement, lot] gives "material,lot".
		dimFields = sb.substring(0, sb.length()-1);
	}
	
	/**
	 * Holds the figures of one bill line kept for a balance in reCalBeginData; only the detail id,
	 * bill id, quantity, cost, price and the three precisions are set there.
	 */
	private static class BillInfo{
		private long billId;
		private long billEntryId;
		private long detailId;
		private Date bizDate, auditDate;
		private String billNo;
		private int entrySeq;
		private BigDecimal qty = BigDecimal.ZERO, cost = BigDecimal.ZERO, price = BigDecimal.ZERO;
		private String type;
		private int qtyPrecision, amtPrecision, pricePrecision;
		private long currencyId, baseUnitId, materialId;
		
		public long getBillId() {
			return billId;
		}
		public void setBillId(long billId) {
			this.billId = billId;
		}
		public long getBillEntryId() {
			return billEntryId;
		}
		public void setBillEntryId(long billEntryId) {
			this.billEntryId = billEntryId;
		}
		public Date getBizDate() {
			return bizDate;
		}
		public void setBizDate(Date bizDate) {
			this.bizDate = bizDate;
		}
		public Date getAuditDate() {
			return auditDate;
		}
		public void setAuditDate(Date auditDate) {
			this.auditDate = auditDate;
		}
		public String getBillNo() {
			return billNo;
		}
		public void setBillNo(String billNo) {
			this.billNo = billNo;
		}
		public int getEntrySeq() {
			return entrySeq;
		}
		public void setEntrySeq(int entrySeq) {
			this.entrySeq = entrySeq;
		}
		public BigDecimal getQty() {
			return qty;
		}
		public void setQty(BigDecimal qty) {
			this.qty = qty;
		}
		public BigDecimal getCost() {
			return cost;
		}
		public void setCost(BigDecimal cost) {
			this.cost = cost;
		}
		public BigDecimal getPrice() {
			return price;
		}
		public void setPrice(BigDecimal price) {
			this.price = price;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public int getQtyPrecision() {
			return qtyPrecision;
		}
		public void setQtyPrecision(int qtyPrecision) {
			this.qtyPrecision = qtyPrecision;
		}
		public int getAmtPrecision() {
			return amtPrecision;
		}
		public void setAmtPrecision(int amtPrecision) {
			this.amtPrecision = amtPrecision;
		}
		public int getPricePrecision() {
			return pricePrecision;
		}
		public void setPricePrecision(int pricePrecision) {
			this.pricePrecision = pricePrecision;
		}
		public long getCurrencyId() {
			return currencyId;
		}
		public void setCurrencyId(long currencyId) {
			this.currencyId = currencyId;
		}
		public long getBaseUnitId() {
			return baseUnitId;
		}
		public void setBaseUnitId(long baseUnitId) {
			this.baseUnitId = baseUnitId;
		}
		public long getMaterialId() {
			return materialId;
		}
		public void setMaterialId(long materialId) {
			this.materialId = materialId;
		}
		public long getDetailId() {
			return detailId;
		}
		public void setDetailId(long detailId) {
			this.detailId = detailId;
		}
		
	}
	
	/**
	 * Groups bill lines by balance: equality and hash use only balId, so two instances with the
	 * same key find the same map entry whatever their quantity and cost.
	 */
	private static class BalInfo{
		private String balId;
		private BigDecimal qty,cost;
		public String getBalId() {
			return balId;
		}
		public void setBalId(String balId) {
			this.balId = balId;
		}
		public BigDecimal getQty() {
			return qty;
		}
		public void setQty(BigDecimal qty) {
			this.qty = qty;
		}
		public BigDecimal getCost() {
			return cost;
		}
		public void setCost(BigDecimal cost) {
			this.cost = cost;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof BalInfo)) return false;
			return balId.equals(((BalInfo)obj).getBalId());
		}
		
		@Override
		public int hashCode() {
			return balId.hashCode();
		}
	}
	
	/**
	 * Reads audited cost record lines and init bill lines whose cost detail id and header id are
	 * both in the given sets; the init bill query has no status filter. The two selects produce
	 * matching columns for the union.
	 */
	private DataSet getUnionDataSet(Long[] billDetailIds, Set<Long> billIds, String entityName) {
		QFilter q = new QFilter("entry.subentrycostelement.id", "in", billDetailIds);
		q.and("id", "in", billIds);
		QFilter billStatusf = new QFilter("billstatus", "=", "C");
		q.and(billStatusf);

		DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
				"cal_costrecord_subentity", getCostRecordSelects(), q.toArray(), null);
		q = new QFilter("entryentity.subentryentity.id", "in", billDetailIds);
		q.and("id", "in", billIds);
		DataSet initDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_initbill",
				getInitSelects(), q.toArray(), null);
		return initDataSet.union(costRecordDataSet);
	}
	
	/**
	 * The first columns are the totalKey fields other than costaccount, which is selected
	 * explicitly later; entry-level fields get the "entry." prefix.
	 */
	private String getCostRecordSelects() {
		StringBuilder selects = new StringBuilder();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
		String entryName = "entry";
		String[] fields = totalKey.split(",");
		for (String field : fields) {
			if ("costaccount".equals(field)) {
				continue;
			}
			String bizField = field;
			IDataEntityProperty p = entityType.findProperty(bizField);
			if (p.getParent() instanceof EntryType) {
				selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
			} else {
				selects.append(bizField).append(" as ").append(field).append(',');
			}
		}
		selects.append("id" + " as billid,").append("billno" + " as billno,").append("bizdate").append(',');
		selects.append("billtype.number as billtypenumber,billtype.name as billtypename,costaccount,").append("costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
		selects.append("entry.caldimension as caldimension,entry.caldimension.caldimension as caldimensionstr,").append("auditdate").append(',').append("'0' as createtype,");
		selects.append("entry.baseqty as billqty,").append("entry.material as material,").append("entry.material.name as materialname,")
				.append("entry.material.number as materialnum,").append("localcurrency as currency,").append("10 as priceprecision,").append("localcurrency.amtprecision as amtprecision,").append("localcurrency.priceprecision as displaypricepc,")
				.append("entry.signnum as signnum,");
		selects.append("entry.baseunit as baseunit,").append("entry.baseunit.precision as qtyprecision,").append("entry.calrange as calrange,").append("entry.calentryid as calentryid,").append("entry.queuetype as queuetype,")
				.append("bizentityobject.number as bizentityobject,").append("period as period,").append("entry.seq as entryseq");
		selects.append(",").append("entry.subentrycostelement.costelement as costelement,").append("entry.subentrycostelement.costsubelement as costsubelement,").append("entry.subentrycostelement.sub_actualcost billcost,")
				.append("entry.subentrycostelement.sub_unitactualcost as unitactualcost,").append("entry.subentrycostelement.id as detailid,entry.id as eid");
		return selects.toString();
	}
	private String getInitSelects() {
		StringBuilder selects = new StringBuilder();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
		String entryName = "entryentity";
		String[] fields = totalKey.split(",");
		for (String field : fields) {
			if ("costaccount".equals(field)) {
				continue;
			}
			String bizField = field;
			IDataEntityProperty p = entityType.findProperty(bizField);
			if (p.getParent() instanceof EntryType) {
				selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
			} else {
				selects.append(bizField).append(" as ").append(field).append(',');
			}
		}
		// The localized bill-type label is placed into the query as a quoted constant so that init
		// bill rows carry a billtypename like cost records do.
		String s = ResManager.loadKDString("\u521d\u59cb\u6838\u7b97\u5355", "FIFOCalculate_6", "fi-cal-business", new Object[0]);
		selects.append("id" + " as billid,").append("billno" + " as billno,").append("entryentity.stockindate as bizdate").append(',');
		selects.append("'cal_initbill' as billtypenumber,").append("'").append(s).append("' as billtypename,").append("costaccount").append(',').append("costaccount.dividebasis as dividebasis,").append("costaccount.dividebasis.dividebasis as dividebasisstr,");
		selects.append("entryentity.caldimension as caldimension,").append("entryentity.caldimension.caldimension as caldimensionstr,").append("auditdate").append(',').append("'0' as createtype,");
		selects.append("entryentity.baseqty as billqty,").append("entryentity.material as material,").append("entryentity.material.name as materialname,")
				.append("entryentity.material.number as materialnum,").append("localcurrency as currency,").append("10 as priceprecision,").append("localcurrency.amtprecision as amtprecision,")
				.append("localcurrency.priceprecision as displaypricepc,").append("1 as signnum,");
		selects.append("entryentity.baseunit as baseunit,").append("entryentity.baseunit.precision as qtyprecision,").append("entryentity.calrange as calrange,").append("0 as calentryid,").append("'0' as queuetype,")
				.append("'cal_initbill' as bizentityobject,").append("0 as period,").append("entryentity.seq as entryseq");
		selects.append(",").append("entryentity.subentryentity.costelement as costelement,").append("entryentity.subentryentity.costsubelement as costsubelement,")
				.append("entryentity.subentryentity.sub_amount as billcost,").append("entryentity.subentryentity.sub_price as unitactualcost,")
				.append("entryentity.subentryentity.id as detailid,entryentity.id as eid");
		return selects.toString();
	}
	
	/**
	 * Adds the summed cost adjustments of a parent cost record entry to its bill cost and
	 * recomputes the unit cost; the output has the same columns as the input, so the later union
	 * is unaffected.
	 */
	private static class AddAdjustAmtFunction extends MapFunction {
		private static final long serialVersionUID = -5124479994753421306L;
		private RowMeta rowMeta;
		private Map<String, BigDecimal> motherRecord_adjustAmtMap;

		public AddAdjustAmtFunction(RowMeta rowMeta, Map<String, BigDecimal> motherRecord_adjustAmtMap) {
			this.rowMeta = rowMeta;
			this.motherRecord_adjustAmtMap = motherRecord_adjustAmtMap;
		}

		@Override
		public RowMeta getResultRowMeta() {
			return rowMeta;
		}

		@Override
		public Object[] map(Row row) {
			RowMeta resultRowMeta = getResultRowMeta();
			// Every column is copied by name into the position given by the result meta, so the
			// mapped row has the input's layout.
			Object[] newRow = new Object[resultRowMeta.getFieldCount()];
			for (String fieldName : resultRowMeta.getFieldNames()) {
				int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
				newRow[fieldIndex] = row.get(fieldName);
			}

			long entryId = row.getLong("entryid");
			long subElementId = row.getLong("costsubelement");
			BigDecimal adjustAmt = motherRecord_adjustAmtMap.get(entryId +"|"+ subElementId);
			if (adjustAmt != null) {
				int billCostIndex = resultRowMeta.getFieldIndex("billcost");
				int billUnitCostIndex = resultRowMeta.getFieldIndex("billunitcost");
				BigDecimal newBillCost = row.getBigDecimal("billcost").add(adjustAmt);
				newRow[billCostIndex] = newBillCost;
				// Example: billcost 100, adjustment 20 and billqty 8 give cost 120 and unit cost
				// 15.0000000000 at 10 decimals, HALF_UP; a zero quantity sets the unit cost to 0.
				newRow[billUnitCostIndex] = row.getBigDecimal("billqty").signum() == 0 ? BigDecimal.ZERO : newBillCost.divide(row.getBigDecimal("billqty"), 10, RoundingMode.HALF_UP);
			}
			return newRow;
		}

	}
}
