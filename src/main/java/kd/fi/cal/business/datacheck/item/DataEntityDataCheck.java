/*
 * Base class for data checks that query one entity. A subclass names the entity and its fields and
 * turns the queried DataSet into ExceptionObj entries. collectExceptionObj(param) builds range
 * filters from the parameter, applies each only when the entity has that field, and then adds the
 * subclass's own filters. It then queries and passes the result to the abstract collector. For
 * "cal_bal" under the new balance model, balance rows are first regrouped by dimension under the
 * old column names. The list overload runs this for each parameter and drops exceptions whose
 * description was already seen; current periods are cached per instance by cost account.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 基于实体的数据校验基类
 * 
 *
 */
public abstract class DataEntityDataCheck implements IDataCheck {

	/**
	 * Set during construction by calling the subclass's getDataEntityType; every findProperty
	 * lookup below depends on it.
	 */
	protected MainEntityType entityType = MetadataServiceHelper.getDataEntityType(getDataEntityType());
	/**
	 * Read once per instance; it selects the regrouping path for "cal_bal".
	 */
	protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
	private Map<Long, DynamicObject> costAccountPeriodMap;

	/**
	 * 实体标识
	 * 
	 * @return
	 */
	protected abstract String getDataEntityType();

	/**
	 * 查询字段集
	 * 
	 * @return 字段
	 */
	protected abstract Set<String> getSelectedFields();

	/**
	 * 收集异常数据
	 * 
	 * @param dataSet 待校验的数据记录集合
	 * @param param   数据校验参数
	 * @return 异常对象
	 */
	public abstract List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param);

	/**
	 * The map is created on first use. PeriodHelper is called only when no period is stored for
	 * that cost account.
	 */
	protected DynamicObject getCurrentPeriod(Long costAccountId) {
		if (costAccountPeriodMap == null) {
			costAccountPeriodMap = new HashMap<>();
		}
		DynamicObject period = costAccountPeriodMap.get(costAccountId);
		if (period == null) {
			period = PeriodHelper.getCurrentPeriod(costAccountId);
			costAccountPeriodMap.put(costAccountId, period);
		}
		return period;
	}

	@Override
	public	List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
		// Range filters come first and the subclass hook appends to the same list, so subclass
		// filters join the range filters in a single array.
		List<QFilter> fList = analyseBizRangeFilter(param);
		addDataCheckFilter(fList);
		QFilter[] filterArr = fList.toArray(new QFilter[fList.size()]);
		DataSet dataSet = null;
		// Only the balance entity under the new model takes this branch; every other case selects
		// getSelectedFields directly.
		if (isNewBalance && "cal_bal".equals(getDataEntityType())) {
			// 新余额模型：按维度字段分组汇总后再按校验字段取数
			BalanceDimFieldParser bdfp = new BalanceDimFieldParser();
			Set<String> dimFields = bdfp.getDimFieldsWithBaseNameNotAs(true, true);
			Set<String> dimAlias = bdfp.getDimAliasWithBaseNameNotAs(true, true);
			// Organization and period fields join the dimension aliases, so each group is one
			// dimension combination within one calorg and period range.
			dimAlias.add("calorg");
			dimAlias.add("calorg.name");
			dimAlias.add("calorg.number");
			dimAlias.add("period");
			dimAlias.add("endperiod");
			
			// The aliases rename the new-model columns to the names that subclasses list in
			// getSelectedFields.
			String select = String.join(",", dimFields) + ",id,calorg,calorg.name,calorg.number,"
					+ "period,endperiod,baseqty as periodbeginqty,baseqty_in as periodinqty,baseqty_out as periodissueqty,baseqty_bal as periodendqty,"
					+ "actualcost as periodbeginactualcost,actualcost_in as periodinactualcost,actualcost_out as periodissueactualcost,actualcost_bal as periodendactualcost,"
					+ "standardcost as beginstandardcost,standardcost_in as periodinstandardcost,standardcost_out as periodissuestandardcost,standardcost_bal as periodendstandardcost";
			dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), getDataEntityType(), select, filterArr, null);
			
			// This flag decides whether quantities are taken as max (off) or summed (on); amounts
			// are summed either way.
			boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
			if (!balCompress) {//先按维度groupby，数量字段取max，金额字段求和，再根据原字段select返回
				// max("id") keeps one id per group. The final select trims to the subclass fields,
				// so each of them must be a grouping key or an aggregated alias.
				dataSet = dataSet.groupBy(dimAlias.toArray(new String[0])).max("periodbeginqty").max("periodinqty").max("periodissueqty").max("periodendqty").max("id")
					.sum("periodbeginactualcost").sum("periodinactualcost").sum("periodissueactualcost").sum("periodendactualcost")
					.sum("beginstandardcost").sum("periodinstandardcost").sum("periodissuestandardcost").sum("periodendstandardcost").finish()
					.select(StringUtils.join(getSelectedFields(), ","));
			} else {
				//余额压缩时，按维度groupby，数量和金额字段都求和
				dataSet = dataSet.groupBy(dimAlias.toArray(new String[0])).sum("periodbeginqty").sum("periodinqty").sum("periodissueqty").sum("periodendqty").max("id")
						.sum("periodbeginactualcost").sum("periodinactualcost").sum("periodissueactualcost").sum("periodendactualcost")
						.sum("beginstandardcost").sum("periodinstandardcost").sum("periodissuestandardcost").sum("periodendstandardcost").finish()
						.select(StringUtils.join(getSelectedFields(), ","));
			}
			
		} else {
			dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), getDataEntityType(),
					StringUtils.join(getSelectedFields(), ","), filterArr, null);
		}
		
		// Calls the subclass's DataSet overload with the filtered data.
		return collectExceptionObj(dataSet, param);
	}

	@Override
	public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {

		// descSet spans all parameters, so the first exception with a given description wins. For
		// example, two parameters covering the same account report a shared message only once.
		List<ExceptionObj> finalExceptionList = new ArrayList<ExceptionObj>(16);
		Set<String> descSet = new HashSet<String>(16);
		for (DataCheckParam param : paramList) {
			List<ExceptionObj> exceptionObjList = new ArrayList<ExceptionObj>(16);
			List<ExceptionObj> exceptionObj = collectExceptionObj(param);
			// A null result is treated the same as an empty one.
			if (Objects.nonNull(exceptionObj) && !exceptionObj.isEmpty()) {
				exceptionObjList.addAll(exceptionObj);
			}
			for (ExceptionObj obj : exceptionObjList) {
				String desc = obj.getDescription();
				if (descSet.contains(desc)) {
					continue;
				}
				descSet.add(desc);
				finalExceptionList.add(obj);
			}
		}
		return finalExceptionList;
	}

	/**
	 * Each analyse method returns null when its filter does not apply. An empty list therefore
	 * leaves the query unrestricted by range.
	 */
	protected List<QFilter> analyseBizRangeFilter(DataCheckParam param) {
		List<QFilter> fList = new ArrayList<>();
		// 成本账簿
		QFilter costAccountFilter = analyseCostAccountFilter(param);
		if (costAccountFilter != null) {
			fList.add(costAccountFilter);
		}
		// 核算组织
		QFilter calOrgFilter = analyseCalOrgFilter(param);
		if (calOrgFilter != null) {
			fList.add(calOrgFilter);
		}
		// 库存组织
		QFilter storageOrgFilter = analyseStorageOrgFilter(param);
		if (storageOrgFilter != null) {
			fList.add(storageOrgFilter);
		}
		// 物料
		QFilter materialFilter = analyseMaterialFilter(param);
		if (materialFilter != null) {
			fList.add(materialFilter);
		}
		// 仓库
		QFilter warehouseFilter = analyseWarehouseFilter(param);
		if (warehouseFilter != null) {
			fList.add(warehouseFilter);
		}
		// 仓位
		QFilter locationFilter = analyseLocationFilter(param);
		if (locationFilter != null) {
			fList.add(locationFilter);
		}
		// 库存类型
		QFilter invtypeFilter = analyseInvtypeFilter(param);
		if (invtypeFilter != null) {
			fList.add(invtypeFilter);
		}
		// 库存状态
		QFilter invstatusFilter = analyseInvstatusFilter(param);
		if (invstatusFilter != null) {
			fList.add(invstatusFilter);
		}
		// 项目
		QFilter projectFilter = analyseProjectFilter(param);
		if (projectFilter != null) {
			fList.add(projectFilter);
		}

		// 材料版本
		QFilter mversionFilter = analyseMversionFilter(param);
		if (mversionFilter != null) {
			fList.add(mversionFilter);
		}

		return fList;
	}

	/**
	 * The default adds nothing; subclasses override it to append filters.
	 */
	protected void addDataCheckFilter(List<QFilter> fList) {

	}

	/**
	 * Returns null when the entity has no costaccount field. An empty parameter set widens the
	 * check to all valid cost accounts, and one filter is built per account.
	 */
	protected QFilter analyseCostAccountFilter(DataCheckParam param) {
		IDataEntityProperty accountProperty = entityType.findProperty("costaccount");
		Set<Long> costaccount = param.getCostAccount();
		if (accountProperty == null) {
			return null;
		}
		if (costaccount == null || costaccount.isEmpty()) {
			costaccount = getAllValidCostAccount();
		}
		List<QFilter> fList = new ArrayList<>(costaccount.size());
		IDataEntityProperty periodProperty = entityType.findProperty("period");
		IDataEntityProperty bookdateProperty = entityType.findProperty("bookdate");
		boolean hasPeriod = periodProperty != null;
		boolean hasBookdate = bookdateProperty != null;
		String periodName = null;
		if (hasPeriod) {
			periodName = analyseFieldName(periodProperty);
		}
		String costAccountName = analyseFieldName(accountProperty);
		for (Long costAccountId : costaccount) {
			QFilter filter = new QFilter(costAccountName, QCP.equals, costAccountId);

			// With both dates given, the bookdate range is used if the entity has that field.
			// Otherwise the current period is used if the entity has a period field; failing both,
			// only the account is matched.
			if (Objects.nonNull(param.getStartDate()) && Objects.nonNull(param.getEndDate())) {
				if (hasBookdate) {
					String bookdateName = analyseFieldName(bookdateProperty);
					filter = filter.and(bookdateName, QCP.large_equals, param.getStartDate());
					filter = filter.and(bookdateName, QCP.less_equals, param.getEndDate());
				} else {
					if (hasPeriod) {
						DynamicObject period = getCurrentPeriod(costAccountId);
						// With no current period the account-only filter is kept, so that account
						// is not dropped.
						if (period == null) {
							fList.add(filter);
							continue;
						}
						filter = filter.and(periodName, QCP.equals, period.getLong("id"));
					}
				}
			} else {
				// Without both dates, rows are limited to the current period, and also to its
				// begindate through enddate when bookdate exists.
				if (hasPeriod) {
					DynamicObject period = getCurrentPeriod(costAccountId);
					if (period == null) {
						fList.add(filter);
						continue;
					}
					filter = filter.and(periodName, QCP.equals, period.getLong("id"));
					if (!hasBookdate) {
						fList.add(filter);
						continue;
					}
					String bookdateName = analyseFieldName(bookdateProperty);
					filter = filter.and(bookdateName, QCP.large_equals, period.getDate("begindate"));
					filter = filter.and(bookdateName, QCP.less_equals, period.getDate("enddate"));
				}
			}

			fList.add(filter);
		}
		// With no accounts this returns an id = 0 filter instead of null, so the query stays
		// restricted rather than becoming unfiltered.
		if (fList.isEmpty()) {
			return new QFilter("id", QCP.equals, 0);
		}
		// ORs the per-account filters, e.g. (account 1 and period 11) or (account 2 and period
		// 12).
		QFilter firstFilter = fList.get(0);
		for (int i = 1; i < fList.size(); i++) {
			firstFilter = firstFilter.or(fList.get(i));
		}
		return firstFilter;
	}

	protected final Set<Long> getAllValidCostAccount() {
		// Valid accounts are those with status "C" and enable true.
		QFilter filter = new QFilter("status", QCP.equals, "C");
		filter.and("enable", QCP.equals, true);
		DynamicObject[] costAccountCol = BusinessDataServiceHelper.load("cal_bd_costaccount", "id",
				filter.toArray());
		Set<Long> costAccount = new HashSet<>(costAccountCol.length);
		for (DynamicObject costAccountObj : costAccountCol) {
			costAccount.add(costAccountObj.getLong("id"));
		}
		return costAccount;
	}

	protected QFilter analyseCalOrgFilter(DataCheckParam param) {
		return analyseFieldFilter("calorg", param.getCalorg());
	}

	protected QFilter analyseStorageOrgFilter(DataCheckParam param) {
		return analyseFieldFilter("storageorgunit", param.getStorageOrgUnit());
	}

	protected QFilter analyseMaterialFilter(DataCheckParam param) {
		// Adds 0 to the caller's own material set so that rows without a material also match; the
		// change stays in the parameter after this call.
		if (param.getMaterial() != null && !param.getMaterial().isEmpty()) {
			// 无物料的情况
			param.getMaterial().add(0L);
		}
		return analyseFieldFilter("material", param.getMaterial());
	}

	protected QFilter analyseWarehouseFilter(DataCheckParam param) {
		return analyseFieldFilter("warehouse", param.getWarehouse());
	}

	protected QFilter analyseLocationFilter(DataCheckParam param) {
		return analyseFieldFilter("location", param.getLocation());
	}

	protected QFilter analyseInvtypeFilter(DataCheckParam param) {
		return analyseFieldFilter("invtype", param.getInvtype());
	}

	protected QFilter analyseInvstatusFilter(DataCheckParam param) {
		return analyseFieldFilter("invstatus", param.getInvstatus());
	}

	protected QFilter analyseProjectFilter(DataCheckParam param) {
		return analyseFieldFilter("project", param.getProject());
	}

	protected QFilter analyseMversionFilter(DataCheckParam param) {
		return analyseFieldFilter("mversion", param.getMversion());
	}

	/**
	 * Returns null, meaning no restriction, when the entity lacks the field or no values are
	 * given; otherwise it builds an IN filter.
	 */
	private QFilter analyseFieldFilter(String fieldName, Set<Long> values) {
		IDataEntityProperty property = entityType.findProperty(fieldName);
		if (property == null || values == null || values.isEmpty()) {
			return null;
		}
		String name = analyseFieldName(property);
		return new QFilter(name, QCP.in, values);
	}

	/**
	 * Qualifies the name by its container. A subentry field becomes entry.subentry.field, for
	 * example entry.subentrycostelement.sub_actualcost. An entry field becomes entry.field, and a
	 * header field stays bare.
	 */
	protected String analyseFieldName(IDataEntityProperty property) {
		String name = property.getName();
		IDataEntityType parentProperty = property.getParent();
		if (parentProperty instanceof SubEntryType) {
			IDataEntityType entryProp = parentProperty.getParent();
			name = entryProp.getName() + "." + parentProperty.getName() + "." + name;
		} else if (parentProperty instanceof EntryType) {
			name = parentProperty.getName() + "." + name;
		}
		return name;
	}
}
