/*
 * Queries inventory balance rows and end-of-period cost adjustment bills, choosing between the
 * cal_balance and cal_bal entities based on CalBalanceModelHelper.isNewBalance(). getBalanceFields
 * builds the comma-joined select list that buildBalanceData and buildBalanceDataX query with. When
 * the cost element switch is on, those two methods merge rows that differ only in cost element
 * into one row per dimension key. getBalDimFields produces a dimension name set that the two
 * createCostAdjust methods turn into adjustment bill select expressions. Those methods change the
 * caller's set: they swap the material group name in and back, and they remove the cost element
 * names for good.
 */
package kd.fi.cal.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.business.balance.BalanceUncompressHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;

public class ExceCostHelper {

	/**
	 * Both queries are built before choosing. isNewBalance picks the cal_bal-based dataset, and
	 * otherwise the cal_balance query with its period-end columns is returned.
	 */
	public static DataSet getCalBal_balanceDataSet(boolean costElementByCostAccount, QFilter qfilter, boolean isNewBalance){
		//余额数据
		DataSet dys_old = QueryServiceHelper.queryDataSet(ExceCostHelper.class.getName(), "cal_balance", "id,periodendqty, periodendactualcost", new QFilter[]{qfilter}, null);
		DataSet dys_new;
		// buildBalanceData chooses its own entity from the global new-balance flag, not from the
		// isNewBalance argument given here.
		if(costElementByCostAccount){
			dys_new = buildBalanceData(qfilter,true);
		}else{
			dys_new = QueryServiceHelper.queryDataSet(ExceCostHelper.class.getName(), "cal_bal", "id,baseqty_bal, actualcost_bal", new QFilter[]{qfilter}, null);
		}

		return isNewBalance ? dys_new : dys_old;
	}

	/**
	 * Returns balance rows with dimension, unit, currency and period-end quantity/cost columns.
	 * When costElementByCostAccount is true, rows that differ only by cost element are merged into
	 * one row per remaining key.
	 */
	public static DataSet buildBalanceData(QFilter filters, boolean costElementByCostAccount) {

		String balName = "cal_balance";
		boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
		if (isNewBalance) {
			balName = "cal_bal";
		}
		String fields = getBalanceFields(false, true, costElementByCostAccount);
		// The old balance model selects without currency. Example: "id,currency,calorg" becomes
		// "id,calorg". If currency is the last token, a trailing comma is left in the builder.
		if (!isNewBalance) {
			StringBuilder sb = new StringBuilder();
			String[] f = fields.split(",");
			for (int i = 0; i < f.length; i++) {
				if(!"currency".equals(f[i])){
					if (i != f.length - 1) {
						sb.append(f[i]).append(",");
					} else {
						sb.append(f[i]);
					}
				}
			}
			// Removes the trailing comma left when the final token was the skipped currency field.
			fields = sb.length() > 0 && sb.charAt(sb.length() - 1) == ',' ? sb.substring(0, sb.length() - 1) : sb.toString();
		}
		if(costElementByCostAccount){
			String selectFields = fields + ",material.group.longnumber";
			// The grouping keys are every selected column except the cost element pair, the two
			// aliased quantity/cost expressions and id. The filters compare exact strings, so they
			// match the "x as y" text that getBalanceFields emits for isQueryDataSet.
			Set<String> collect = Stream.of(selectFields.split(",")).filter(s -> !"costelement".equals(s))
				.filter(s -> !"costsubelement".equals(s)).filter(s->!"actualcost_bal as periodendactualcost".equals(s)).filter(s -> !"baseqty_bal as periodendqty".equals(s))
				.filter(s -> !"id".equals(s)).collect(Collectors.toSet());
			// With balance compression on, rows come from the uncompressed detail helper with the
			// extra fields requested, then narrowed to selectFields so both branches share one
			// column layout.
			boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
			DataSet rows;
			if (balCompress) {
				List<QFilter> ql = new ArrayList<>();
				ql.add(filters);
				Set<String> otherFields = new HashSet<>();
				otherFields.add("material.group.longnumber");
				otherFields.add("caldimension");
				otherFields.add("calrange");
				otherFields.add("currency");
				rows = BalanceUncompressHelper.getBalancDataSetDetail(false, false, otherFields, ql).select(selectFields);
			} else {
				rows = QueryServiceHelper.queryDataSet(ExceCostHelper.class.getName(), balName, selectFields, new QFilter[]{filters}, "");
			}
			//把成本要素去掉，用reduceGroup合并同物料同组织同成本项目的数量和金额
			rows = rows.groupBy(collect.toArray(new String[0])).reduceGroup(new ExceCostDetailDataSetFunc(rows.getRowMeta()));
			// The reduceGroup output may have no id column. A constant 0L id is added so the next
			// groupBy can key on it.
			if(rows.getRowMeta().getFieldIndex("id") == -1){
				rows = rows.addField("0L", "id");
			}
			// The second pass keys on the dimensions plus balanceids and id, so the reduceGroup
			// output must carry a balanceids column. Quantity takes the maximum and cost is
			// summed. Example: two rows with the same key, qty 10/10 and cost 3/5, give qty 10 and
			// cost 8.
			collect.add("balanceids");
			collect.add("id");
			rows = rows.groupBy(collect.toArray(new String[0])).max("periodendqty").sum("periodendactualcost").finish();
			return rows;
		}else{
			// Without the cost element switch, rows are returned as queried with no merging, plus
			// the material group long number.
			return QueryServiceHelper.queryDataSet(ExceCostHelper.class.getName(), balName, fields + ",material.group.longnumber", new QFilter[]{filters}, "");
		}

	}

	/**
	 * Same field logic and merging as buildBalanceData, but the switch is read from the cost
	 * account. The result is an algo Input rather than a DataSet.
	 */
	public static Input buildBalanceDataX(QFilter filters, Long costaccountid) {
		
		// This is always false under the old balance model, whatever the account parameter says.
		boolean costElementByCostAccount = getCostElementByCostAccount(costaccountid);

		String balName = "cal_balance";
		boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
		if (isNewBalance) {
			balName = "cal_bal";
		}
		String fields = getBalanceFields(false, true, costElementByCostAccount);
		if (!isNewBalance) {
			StringBuilder sb = new StringBuilder();
			String[] f = fields.split(",");
			for (int i = 0; i < f.length; i++) {
				if(!"currency".equals(f[i])){
					if (i != f.length - 1) {
						sb.append(f[i]).append(",");
					} else {
						sb.append(f[i]);
					}
				}
			}
			fields = sb.length() > 0 && sb.charAt(sb.length() - 1) == ',' ? sb.substring(0, sb.length() - 1) : sb.toString();
		}
		if(costElementByCostAccount){
			
			String selectFields = fields + ",material.group.longnumber";
			Set<String> collect = Stream.of(selectFields.split(",")).filter(s -> !"costelement".equals(s))
				.filter(s -> !"costsubelement".equals(s)).filter(s->!"actualcost_bal as periodendactualcost".equals(s)).filter(s -> !"baseqty_bal as periodendqty".equals(s))
				.filter(s -> !"id".equals(s)).collect(Collectors.toSet());
			boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
			DataSet rows;
			if (balCompress) {
				List<QFilter> ql = new ArrayList<>();
				ql.add(filters);
				Set<String> otherFields = new HashSet<>();
				otherFields.add("material.group.longnumber");
				otherFields.add("caldimension");
				otherFields.add("calrange");
				otherFields.add("currency");
				rows = BalanceUncompressHelper.getBalancDataSetDetail(false, false, otherFields, ql).select(selectFields);
			} else {
				rows = QueryServiceHelper.queryDataSet(ExceCostHelper.class.getName(), balName, selectFields, new QFilter[]{filters}, "");
			}
			//把成本要素去掉，用reduceGroup合并同物料同组织同成本项目的数量和金额
			rows = rows.groupBy(collect.toArray(new String[0])).reduceGroup(new ExceCostDetailDataSetFunc(rows.getRowMeta()));
			if(rows.getRowMeta().getFieldIndex("id") == -1){
				rows = rows.addField("0L", "id");
			}
			collect.add("balanceids");
			collect.add("id");
			rows = rows.groupBy(collect.toArray(new String[0])).max("periodendqty").sum("periodendactualcost").finish();
			// The merged rows are wrapped with their own row metadata, because the groupBy passes
			// have changed the columns.
			return new DataSetInput(rows,rows.getRowMeta());
		}else{
			// OrmInput only describes the query; it is run when the Input is consumed.
			return new OrmInput(ExceCostHelper.class.getName(), balName, fields + ",material.group.longnumber", new QFilter[]{filters});
		}

	}

	/**
	 * Builds the field list from a HashSet, so column order is not fixed and duplicate names
	 * collapse. isVs keeps raw amount column names and limits extension fields to entry fields of
	 * cal_excebalancesumlist.
	 */
	public static String getBalanceFields(boolean isVs, boolean isQueryDataSet, boolean costElementByCostAccount) {
		Set<String> dimFields = new HashSet<>(16);
		boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
		String balName = "cal_balance";
		if (isNewBalance){
			balName = "cal_bal";
			if(costElementByCostAccount){
				dimFields.addAll(CalBalanceModelHelper.getDimFieldList(true));
			}else{
				dimFields.addAll(CalBalanceModelHelper.getDimFieldList(false));
			}
		} else {
			BalanceDimFieldParser balanceDimFieldParser = new BalanceDimFieldParser();
			// The old model replaces the set with the parser's dimension set, and the fixed fields
			// below are added to that set.
			dimFields = balanceDimFieldParser.getDimFields();
		}
		dimFields.add("id");
		dimFields.add("calorg");
		dimFields.add("baseunit");
		dimFields.add("currency");
		String periodEndQtyField = "periodendqty";
		String periodEndActualCostField = "periodendactualcost";
		// Example: new model, isVs false, isQueryDataSet true gives "baseqty_bal as periodendqty".
		// Readers can then use the old column names under both models.
		if (isNewBalance && !isVs) {
			if (isQueryDataSet) {
				periodEndQtyField = "baseqty_bal as periodendqty";
				periodEndActualCostField = "actualcost_bal as periodendactualcost";
			} else {
				periodEndQtyField = "baseqty_bal";
				periodEndActualCostField = "actualcost_bal";
			}

		}
		dimFields.add(periodEndQtyField);
		dimFields.add(periodEndActualCostField);
		MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType(balName);
		// Extension fields are kept only if the balance entity actually defines them.
		Set<String> exFields = CommonSettingHelper.getExFieldSet();
		exFields.retainAll(balanceEntityType.getAllFields().keySet());
		if (isVs){
			Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType("cal_excebalancesumlist").getAllFields();
			Set<String> entryFields = new HashSet<>(16);
			for (Map.Entry<String, IDataEntityProperty> mapEntry: allFields.entrySet()){
				String key = mapEntry.getKey();
				IDataEntityProperty property = mapEntry.getValue();
				// Only properties whose parent is an entry type count, so header fields of the
				// summary list are dropped.
				if (property.getParent() instanceof EntryType) {
					entryFields.add(key);
				}
			}
			exFields.retainAll(entryFields);
		}
		dimFields.addAll(exFields);
		StringBuilder fields = new StringBuilder();
		for (String string : dimFields) {
			fields = fields.append(string).append(',');
		}

		// The set always holds id, calorg, baseunit and currency, so there is at least one comma
		// to strip.
		return fields.toString().substring(0, fields.length() - 1);
	}


	/**
	 * 获取维度字段（balance、costadjustbill都有的字段）
	 */
	public static Set<String> getBalDimFields(String sumType, boolean query){
		// Dimension names come from the model-specific source; the new model splits the comma
		// string from getDimFields(true).
		Set<String> dimListList;
		boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
		if (isNewBalance) {
			String balFields = CalBalanceModelHelper.getDimFields(true);
			String[] split = balFields.split(",");

			dimListList = Stream.of(split).collect(Collectors.toSet());

			dimListList.add("baseunit");
		} else {
			BalanceDimFieldParser balanceDimFieldParser = new BalanceDimFieldParser();
			dimListList = balanceDimFieldParser.getDimFields();
			dimListList.add("baseunit");
		}

		// The alias mal_group_longnumber is the name the createCostAdjust methods swap for
		// material.group.longnumber while querying.
		if(query){
			dimListList.add("mal_group_longnumber");
		}

		dimListList.add("calorg");

		// The range and dimension keys are added only in query mode for the HUAFENYIJU sum type.
		// calrangeid maps to the bill's calrange field.
		if (sumType != null && SumTypeEnum.HUAFENYIJU.getValue().equals(sumType) && query){
			dimListList.add("calrangeid");
			dimListList.add("caldimension");
		}

		return dimListList;
	}

	/**
	 * 期末精准匹配
	 */
	public static DataSet createCostAdjust_matched_BALEND(boolean costElementByCostAccount, Set<String> dims,
														  QFilter[] qFilter, Long costAccountId, Long periodId, boolean query) {
		String tableName;
		// With the cost element switch on, the subentity table is queried instead of the bill
		// table.
		if(costElementByCostAccount){
			tableName = "cal_costadjust_subentity";
		}else{
			//单据表
			tableName = "cal_costadjustbill";
		}


		// The path form is needed for metadata lookup. The alias is restored before returning so
		// the caller sees its original name.
		if(query){
			dims.remove("mal_group_longnumber");
			dims.add("material.group.longnumber");
		}
		//去掉成本要素维度
		dims.remove("costelement");
		// Unlike the material group swap, both cost element names stay removed from the caller's
		// set.
		dims.remove("costsubelement");
		// The bill metadata decides which dimensions exist on it and whether each is a header or
		// entry field.
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(tableName);

		String entryName = "entryentity";


		//查询字段
		StringBuilder selects = new StringBuilder();

		// For dotted names the first segment is looked up. Example: "material.group.longnumber" on
		// an entry gives "entryentity.material.group.longnumber as mal_group_longnumber,".
		// Dimensions the bill lacks are skipped, and calrange is aliased to calrangeid only when
		// it is an entry field.
		for (String dim : dims) {
			boolean variables = dim.indexOf(".") != -1;

			String field = dim;
			if (variables) {
				field = dim.split("\\.")[0];
			}
			//余额维度calrangeid对应调整单的calrange字段
			if ("calrangeid".equals(field)){
				field = "calrange";
			}
			IDataEntityProperty p = entityType.findProperty(field);
			if(p == null){
				continue;
			}
			if (p.getParent() instanceof EntryType) {
				if (variables) {
					if ("material".equals(field)) {
						selects.append(entryName).append(".").append(dim).append(" as ").append("mal_group_longnumber").append(",");
					} else {
						selects.append(entryName).append(".").append(dim).append(" as ").append(dim).append(",");
					}
				} else {
					if ("calrange".equals(field)){
						selects.append(entryName).append('.').append(field).append(" as ").append("calrangeid").append(",");
					}else {
						selects.append(entryName).append('.').append(field).append(" as ").append(field).append(',');
					}
				}
			} else {
				if (variables) {
					selects.append(dim).append(" as ").append(dim).append(",");
				} else {
					selects.append(field).append(" as ").append(field).append(',');
				}
			}
		}
		// Every dimension segment ends with a comma, so these fixed columns close the list. margin
		// is the entry adjustment amount.
		selects.append("id as costadjustbillid").append(",")
			.append("billno as costadjustbillno").append(",")
			.append("billstatus").append(",")
			.append("calstatus").append(",")
			.append("entryentity.adjustamt as margin");

		// The caller's filters are copied, then narrowed to end-balance bills of this account and
		// period.
		List<QFilter> collect = Arrays.stream(qFilter).collect(Collectors.toList());
		//期末调整单
		collect.add(new QFilter("createtype","=", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue()));
		collect.add(new QFilter("costaccount","=", costAccountId));
		if(periodId != null){
			collect.add(new QFilter("period","=", periodId));
		}else{
			//未传期间时取成本账簿当前期间
			if(costAccountId == null) {
				// Without a period or account, the current period cannot be resolved, so the query
				// is refused.
				throw new KDBizException(ResManager.loadKDString("余额正在异步更新中，请稍后重新查询，再执行出单操作。","CostRecordBuilder_6","fi-cal-business",new Object[0]));
			}
			DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
			// A null current period means the account has none set, so the method stops rather
			// than filter on it.
			if (period == null) {
				throw new KDBizException(ResManager.loadKDString("该成本账簿没有设置当前期间，可能还未启用。","CostRecordBuilder_5","fi-cal-business",new Object[0]));
			}
			collect.add(new QFilter("period","=", period.getPkValue()));
		}

		DataSet costAdjustBill = QueryServiceHelper.queryDataSet(ExceCostHelper.class.getName(), tableName, selects.toString(), collect.toArray(new QFilter[0]), null);
		//根据单据状态和核算状态生成出单标识
		String flag ="case when billstatus = 'C' and calstatus = 'A' then 'C' when " +
			"billstatus = 'B' and calstatus = 'C' then 'D' when " +
			"billstatus = 'C' and calstatus = 'C' then 'E' else 'B' end as ";
		// Each original column is reselected and the same flag case is added twice. Example:
		// billstatus C with calstatus A gives C, B with C gives D, C with C gives E, and anything
		// else gives B.
		String costAdjustFields = Arrays.stream(costAdjustBill.getRowMeta().getFieldNames()).map(String::valueOf).collect(Collectors.joining(","));
		costAdjustFields = costAdjustFields + "," + flag + " exportflag," + flag + " exportflagbak";
		costAdjustBill = costAdjustBill.select(costAdjustFields);

		// Restores the alias in the caller's set that was swapped before building the select list.
		if(query){
			dims.remove("material.group.longnumber");
			dims.add("mal_group_longnumber");
		}
		return costAdjustBill;
	}

	/**
	 * 将期末调整单查询字段转化为OrmInput
	 */
	public static OrmInput createCostAdjustDataX_matched_BALEND(Long costAccountId, Set<String> dims, QFilter[] qFilter, Long periodId, boolean query, String sumType) {

		String tableName;
		// Same table choice as createCostAdjust_matched_BALEND, but driven by the account switch.
		if(getCostElementByCostAccount(costAccountId)){
			tableName = "cal_costadjust_subentity";
		}else{
			//单据表
			tableName = "cal_costadjustbill";
		}


		if(query){
			dims.remove("mal_group_longnumber");
			dims.add("material.group.longnumber");
		}
		//去掉成本要素维度
		dims.remove("costelement");
		// Removes the cost element pair from the caller's set permanently, as in
		// createCostAdjust_matched_BALEND.
		dims.remove("costsubelement");
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(tableName);

		String entryName = "entryentity";


		//查询字段
		StringBuilder selects = new StringBuilder();

		// Builds the same select expressions as createCostAdjust_matched_BALEND, including the
		// mal_group_longnumber and calrangeid aliases.
		for (String dim : dims) {
			boolean variables = dim.indexOf(".") != -1;

			String field = dim;
			if (variables) {
				field = dim.split("\\.")[0];
			}
			//余额维度calrangeid对应调整单的calrange字段
			if ("calrangeid".equals(field)){
				field = "calrange";
			}
			IDataEntityProperty p = entityType.findProperty(field);
			if(p == null){
				continue;
			}
			if (p.getParent() instanceof EntryType) {
				if (variables) {
					if ("material".equals(field)) {
						selects.append(entryName).append(".").append(dim).append(" as ").append("mal_group_longnumber").append(",");
					} else {
						selects.append(entryName).append(".").append(dim).append(" as ").append(dim).append(",");
					}
				} else {
					if ("calrange".equals(field)){
						selects.append(entryName).append('.').append(field).append(" as ").append("calrangeid").append(",");
					}else {
						selects.append(entryName).append('.').append(field).append(" as ").append(field).append(',');
					}
				}
			} else {
				if (variables) {
					selects.append(dim).append(" as ").append(dim).append(",");
				} else {
					selects.append(field).append(" as ").append(field).append(',');
				}
			}
		}
		// The fixed columns match createCostAdjust_matched_BALEND, but no export flag columns are
		// added here.
		selects.append("id as costadjustbillid").append(",")
			.append("billno as costadjustbillno").append(",")
			.append("billstatus").append(",")
			.append("calstatus").append(",")
			.append("entryentity.adjustamt as margin");

		// The filters are built the same way: caller filters, end-balance create type, account and
		// period.
		List<QFilter> collect = Arrays.stream(qFilter).collect(Collectors.toList());
		//期末调整单
		collect.add(new QFilter("createtype","=", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue()));
		collect.add(new QFilter("costaccount","=", costAccountId));
		if(periodId != null){
			collect.add(new QFilter("period","=", periodId));
		}else{
			// When periodId is null, the account's current period is used as the period filter.
			DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
			collect.add(new QFilter("period","=", period.getPkValue()));
		}


		// A lazy ORM input over the bill table, for use in an algo pipeline.
		OrmInput costAdjustBillInput = new OrmInput(ExceCostHelper.class.getName(), tableName, selects.toString(), collect.toArray(new QFilter[0]));

		// The material group alias is put back before returning, as in
		// createCostAdjust_matched_BALEND.
		if(query){
			dims.remove("material.group.longnumber");
			dims.add("mal_group_longnumber");
		}
		return costAdjustBillInput;
	}

	/**
	 * 获取开关 是否根据成本要素
	 */
	public static boolean getCostElementByCostAccount(Long costAccountId){
		// The account-level parameter is read only under the new balance model; otherwise the
		// result stays false.
		boolean costElementByCostAccount = false;
		boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
		if (isNewBalance) {
			costElementByCostAccount = ParamsHelper.getCostElementByCostAccount(costAccountId);
		}
		return costElementByCostAccount;
	}

	/**
	 * 是否启用异常成本导出新算法（读数据库参数）
	 */
	public static boolean newPlugin(){
		// The null check comes first, so a parameter that is not set counts as off.
		return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.EXCECOST_EXPORT_NEW) != null &&
				CalDbParamServiceHelper.getBoolean(CalDbParamConstant.EXCECOST_EXPORT_NEW);
	}

}
