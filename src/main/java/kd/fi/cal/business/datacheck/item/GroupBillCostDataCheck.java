/*
 * Checks, for completed outbound grouping records, that the cost summed on each group's
 * source-side entries (type '0') matches the cost on its target-side entries (type '1'), and
 * returns one ExceptionObj per mismatch. collectExceptionObj first loads the cost accounts that
 * calculate by cost element. It then fetches group records either through BizGroupRecordBuilder or
 * from cal_account_grouprecord in id chunks. getCostRecordDS reads the referenced cost record,
 * cost adjustment and standard cost difference entries in batches and unions them into one column
 * layout. handleResult joins both sides, totals them per group and sub-element, and formats
 * messages, reading the enableCalByEleCAIds field that must be filled beforehand.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.DiffJsonEntryServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 分组记录源单与目标单成本对账
 */
public class GroupBillCostDataCheck implements IDataCheck {
	/**
	 * Columns read from cal_costrecord_subentity; these aliases set the column names that the
	 * adjustment and difference queries are made to match, so all three sources can be unioned.
	 */
	public static final String COSTRECORD_SELECT_FIELDS = "billno,costaccount,costaccount.number as costaccountnum,localcurrency.amtprecision as amtprecision,entry.id as entryid,entry.material.number as matnum," 
			+ "entry.materialcost as materialcost,entry.fee as fee,entry.processcost as processcost,entry.manufacturecost as manufacturecost,entry.resource as resource, entry.actualcost as actualcost," +
			"entry.subentrycostelement.costsubelement.name as costsubelementname," +
			"entry.subentrycostelement.costsubelement as costsubelement," +
			"entry.subentrycostelement.sub_actualcost as sub_actualcost," +
			"period";
	
	//按启用要素核算的成本账簿
	private Set<Long> enableCalByEleCAIds;
	//分割数
	private static final int SPLIT_SIZE = 500_000;
	
	/**
	 * Cost adjustment entries aliased like COSTRECORD_SELECT_FIELDS: the adjustment amount fills
	 * both materialcost and actualcost, the other cost categories are constant 0, and
	 * invbillentryid takes the place of entryid so it joins to the group record's receid.
	 */
	public static final String ADJUST_SELECT_FIELDS = "entryentity.invbillnum as billno,costaccount,costaccount.number as costaccountnum,currency.amtprecision as amtprecision,entryentity.invbillentryid as entryid,entryentity.material.number as matnum," 
			+ "entryentity.adjustamt as materialcost,0 as fee,0 as processcost,0 as manufacturecost,0 as resource, entryentity.adjustamt as actualcost," +
			"entryentity.subentryentity.costsubelement.name as costsubelementname," +
			"entryentity.subentryentity.costsubelement as costsubelement," +
			"entryentity.subentryentity.sub_adjustamt as sub_adjustamt," +
			"period";
	
	/**
	 * Same layout for standard cost difference bills but without costsubelementname; that name is
	 * added later by a left join on cad_subelement in getCostRecordDS.
	 */
	public static final String STDDIFF_SELECT_FIELDS = "entryentity.invbillnum as billno,costaccount as costaccount,costaccount.number as costaccountnum,currency.amtprecision as amtprecision,entryentity.invbillentryid as entryid,entryentity.material.number as matnum," 
			+ "entryentity.adjustamt as materialcost,0 as fee,0 as processcost,0 as manufacturecost,0 as resource, entryentity.adjustamt as actualcost," +
			"entryentity.subentryentity.costsubelement as costsubelement," +
			"entryentity.subentryentity.sub_adjustamt as sub_adjustamt," +
			"period as period";
	
	/**
	 * Common projection applied to adjustment and difference data before the union: it fixes the
	 * column order to match COSTRECORD_SELECT_FIELDS and renames sub_adjustamt to sub_actualcost.
	 */
	public static final String ADJUSTSTDDIFF_COMMON_SELECT_FIELDS = "billno,costaccount,costaccountnum,amtprecision,entryid,matnum,materialcost,fee,processcost,manufacturecost,resource,actualcost,costsubelementname,costsubelement,sub_adjustamt as sub_actualcost,period";
	
	@Override
	public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {			
		// Must run first, because handleResult uses the ids it loads to choose per row between
		// sub-element and cost-column comparison.
		initCostAccountIds(param);
		DataSet acGroupRecDS = null;
		// Both branches yield the same column names (id, costcolumn, costfields, type, receid,
		// bookdate), so the later steps work with either source.
		if(AcctGroupModelHelper.isBizGroupModel()) {
			acGroupRecDS = getAccGroupRecDSByBiz(param);
		}else{
			acGroupRecDS = getAccGroupRecDS(param);
		}
		// The group records are read twice, once scanned for entry ids and book dates and once
		// joined in handleResult, so the scan works on a copy.
		DataSet costRecordDS = getCostRecordDS(acGroupRecDS.copy(), param);
		List<ExceptionObj> result = handleResult(acGroupRecDS, costRecordDS);
		return result;
	}

	/**
	 * With no cost accounts given, it uses every enabled cost account of the given calculation
	 * organisations; with neither given, the map stays empty. A null material set is passed on to
	 * mean all materials.
	 */
	private DataSet getAccGroupRecDSByBiz(DataCheckParam param) {
		Set<Long> costAccounts = param.getCostAccount();
		Set<Long> calorgs = param.getCalorg();
		Set<Long> materials = param.getMaterial();
		if(costAccounts==null || costAccounts.isEmpty() ) {
			costAccounts = new HashSet<>(4);
			if(calorgs != null && !calorgs.isEmpty()) {
				QFilter filter = new QFilter("calorg","in", calorgs);
				filter.and("enable", "=", "1");
				DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_bd_costaccount", "id", filter.toArray(), null);
				// The try block closes the query dataset once its ids have been read.
				try(DataSet ds2 = ds){
					for (Row row : ds) {
						costAccounts.add(row.getLong("id"));
					}
				}
			}
		}
		// materials 为空，代表所有
		Set<Object> materialObjs = null;
		if(materials!=null && !materials.isEmpty()) {
			materialObjs = new HashSet<>(16);
			for (Long material : materials) {
				materialObjs.add(material);
			}
		}

		// Every cost account maps to the same material set instance, or to null.
		Map<Long,Set<Object>> costAccount2MaterialidMap = new HashMap<>(4);
		for (Long costAccount : costAccounts) {
			costAccount2MaterialidMap.put(costAccount, materialObjs);
		}
		
		DataSet acGroupRecDS = new BizGroupRecordBuilder(Collections.singletonMap("needAfterGroup", false)).getAllGroupRecordDataSetByCostAccount(costAccount2MaterialidMap);
		// Keeps completed groups only and renames the builder's columns to the names the rest of
		// the check expects.
		acGroupRecDS = acGroupRecDS.where("iscompleted = true").select("groupid as id,costcolumn,costfields,type,costrecordentryid as receid,bookdate");
		return acGroupRecDS;
	}
	
	/**
	 * Reads the ids of matching group records first, then reloads full rows through one OrmInput
	 * per chunk of SPLIT_SIZE ids and merges them in one Algo dataset. The size check runs before
	 * each add, so every chunk but the last holds exactly 500000 ids; 1,200,000 ids give chunks of
	 * 500000, 500000 and 200000.
	 */
	private DataSet getAccGroupRecDS(DataCheckParam param) {
	    //由于数据量可能会很大。将acGroupRecDS按ID拆分为500000条大小的数据集，进行联接
		DataSet acIdDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_account_grouprecord", "id", getACFilter(param), null);
		List<OrmInput> inputs = new ArrayList<>(16);
		int splitSize = SPLIT_SIZE;
		Set<Long> tempIdSet = new HashSet<>(splitSize);
		String selectFields = "id,costcolumn,costfields,entryentity.type as type,entryentity.costrecordentryid as receid,entryentity.bookdate as bookdate";
		
		RowMeta rowMeta = ORM.create().createRowMeta("cal_account_grouprecord", selectFields);
		for (Row row : acIdDS) {
			if (tempIdSet.size() >= splitSize) {
				QFilter acFilter = new QFilter("id", QCP.in, tempIdSet);
				OrmInput input = new OrmInput(this.getClass().getName(), "cal_account_grouprecord", selectFields, acFilter.toArray(), rowMeta);
				
				inputs.add(input);
				tempIdSet = new HashSet<>(splitSize);// 临时ID容器，装满则重新初始化
			}
			tempIdSet.add(row.getLong("id"));
		}
		// The last chunk is always added, even when no ids were read, which yields an empty
		// in-filter.
		QFilter acFilter = new QFilter("id", QCP.in, tempIdSet);
		OrmInput input = new OrmInput(this.getClass().getName(), "cal_account_grouprecord", selectFields, acFilter.toArray(), rowMeta);
		inputs.add(input);
		
		Algo algo = Algo.create(this.getClass().getName());
		return algo.createDataSet(inputs.toArray(new OrmInput[inputs.size()]));
	}

	/**
	 * Collects the ids of cost accounts whose calculation policy has calbycostelement set,
	 * narrowed by the requested cost accounts and calculation organisations. The set is rebuilt on
	 * each call, so ids from an earlier parameter do not carry over to the next.
	 */
	private void initCostAccountIds(DataCheckParam param){
		enableCalByEleCAIds = new HashSet<>();
		QFilter filter = new QFilter("calpolicy.calbycostelement", QCP.equals, true);
		Set<Long> costAccountIds = param.getCostAccount();
		Set<Long> calorgIds = param.getCalorg();
		if(costAccountIds != null && !costAccountIds.isEmpty()){
			filter.and("id", QCP.in, costAccountIds);
		}
		if(calorgIds != null && !calorgIds.isEmpty()){
			filter.and("calorg", QCP.in, calorgIds);
		}
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id", filter.toArray(), null);
        try(DataSet ds2 = ds){
            for (Row row : ds) {
        		enableCalByEleCAIds.add(row.getLong("id"));
        	}
		}
	}
	
	/**
	 * Runs the single-parameter check for each parameter in turn and drops messages whose
	 * description repeats one already seen for that same parameter; descSet is recreated per
	 * parameter, so an identical message produced by two parameters appears twice.
	 */
	@Override
	public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {
		List<ExceptionObj> finalExceptionList = new ArrayList<>(16);
		for (DataCheckParam param : paramList) {
			List<ExceptionObj> exceptionObjList = new ArrayList<>(16);
			List<ExceptionObj> exceptionObj = this.collectExceptionObj(param);
			if(exceptionObj!=null && !exceptionObj.isEmpty())
				exceptionObjList.addAll(exceptionObj);
			Set<String> descSet = new HashSet<>(16);
			for (ExceptionObj obj : exceptionObjList) {
				String desc = obj.getDescription();
				if(descSet.contains(desc)) 
					continue;
				descSet.add(desc);
				finalExceptionList.add(obj);
			}
		}
		return finalExceptionList;
	}
	
	private List<ExceptionObj> handleResult(DataSet acGroupRecDS, DataSet costRecordDS) {
		// distinct drops fully identical rows before summing, so a duplicated row does not double
		// a total.
		costRecordDS = costRecordDS.distinct();
		// 差异：分组记录明细金额，与实际计算的可能对不上，例如:分组表金额100，实际计算记录表为80
		DataSet innerDS = acGroupRecDS
				.join(costRecordDS, JoinType.INNER)
					.on("receid", "entryid")
				.select(new String[]{"id", "type","costcolumn","costfields"}, 
						new String[]{ "entryid", "billno", "costaccount", "costaccountnum", "amtprecision",
			"matnum", "costsubelement", "costsubelementname", "materialcost", "fee",
			"processcost", "manufacturecost", "resource", "actualcost","sub_actualcost", "period" })
				.finish();
				
		// Source side: rows of type '0' summed per group, sub-element and cost column/field set;
		// maxP takes billno, matnum, precision and cost account from the row with the largest
		// entryid, so a group with several source entries reports a single bill number.
		DataSet srcDS = innerDS.where("type = '0'")
				.groupBy(new String[]{"id","costsubelement","costsubelementname","costcolumn","costfields"}).maxP("entryid", "billno")
				.maxP("entryid", "amtprecision").maxP("entryid", "matnum").maxP("entryid", "costaccount").maxP("entryid", "costaccountnum")
				.sum("materialcost").sum("fee")
				.sum("processcost").sum("manufacturecost").sum("resource").sum("actualcost").sum("sub_actualcost").finish()
				.select("id as srcid,costsubelement,costsubelementname,costcolumn,costfields,costaccount,costaccountnum,billno as srcbillno,amtprecision,matnum as srcmatnum,materialcost as srcmaterialcost,fee as srcfee," 
			+ "processcost as srcprocesscost,manufacturecost as srcmanufacturecost,resource as srcresource,actualcost as srcactualcost,sub_actualcost as srcsub_actualcost");
		
		// Target side, type '1', summed the same way; destperiod is the latest period among its
		// rows and destcostaccount is the cost account of that latest-period row, both used later
		// to skip groups booked after the current period.
		DataSet destDS = innerDS.where("type = '1'")
				.groupBy(new String[]{"id","costsubelement","costsubelementname","costcolumn","costfields"}).maxP("entryid", "billno")
				.maxP("entryid", "matnum").sum("materialcost").sum("fee").sum("processcost").sum("manufacturecost").sum("resource").sum("actualcost")
				.sum("sub_actualcost").max("period", "destperiod").maxP("period", "costaccount", "destcostaccount").finish()
				.select("id as destid,costsubelement," +
		"costsubelementname,billno as destbillno,matnum as destmatnum,materialcost as destmaterialcost,fee as destfee,processcost as destprocesscost,manufacturecost as destmanufacturecost," +
		"resource as destresource,actualcost as destactualcost,sub_actualcost as destsub_actualcost,destperiod,destcostaccount");
		
		// Pairs source and target totals of the same group and sub-element and keeps a row if any
		// amount differs and the two are not exact negatives: src 10, dest 20 is kept; src 10,
		// dest -10 or src 10, dest 10 is dropped. A group lacking either side disappears in the
		// inner join.
		DataSet resDS = srcDS.join(destDS, JoinType.INNER).on("srcid", "destid").on("costsubelement", "costsubelement")
		.on("costsubelementname", "costsubelementname")
		.select(new String[] {"srcid","costaccount","costaccountnum","costsubelement","costsubelementname","costcolumn","costfields","srcbillno","amtprecision","srcmatnum","srcmaterialcost","srcfee",
            "srcprocesscost","srcmanufacturecost","srcresource","srcactualcost","srcsub_actualcost"},            
            new String[] {"destbillno","destmatnum","destmaterialcost","destfee","destprocesscost","destmanufacturecost",
                    "destresource","destactualcost","destsub_actualcost","destperiod","destcostaccount"}).finish()
		.where("(srcmaterialcost<>destmaterialcost and srcmaterialcost+destmaterialcost<>0) "
				+"or (srcfee<>destfee and srcfee+destfee<>0) or (srcprocesscost<>destprocesscost and srcprocesscost+destprocesscost<>0) "
				+"or (srcmanufacturecost<>destmanufacturecost and srcmanufacturecost+destmanufacturecost<>0)"
				+" or (srcresource<>destresource and srcresource+destresource<>0) or (srcactualcost<>destactualcost and srcactualcost+destactualcost<>0)" 
				+"or (srcsub_actualcost<>destsub_actualcost and srcsub_actualcost+destsub_actualcost<>0)");
		
		// 源物料01，源单10001，转出单金额10；目标物料02，目标单10002，转入单金额20
		List<ExceptionObj> result = new ArrayList<>(16);
		// Positional indexes put the cost account number, passed as argument 7, at the start of
		// the text.
		String msg = ResManager.loadKDString("成本账簿“%7$s”，源单“%1$s”源物料“%2$s”源单成本“%3$s”"
	            + "与目标单“%4$s”目标物料“%5$s”目标成本“%6$s”不一致，请检查出库核算报告。", "GroupBillCostDataCheck_2", "fi-cal-business", new Object[0]);
		String msg2 = ResManager.loadKDString("成本账簿“%9$s”，源单“%1$s”源物料“%2$s”源单“%3$s”"
	            + "子要素成本“%4$s”与目标单“%5$s”目标物料“%6$s”目标单“%7$s”"
	            + "子要素成本“%8$s”不一致，请检查出库核算报告。", "GroupBillCostDataCheck_3", "fi-cal-business", new Object[0]);
		// These maps are keyed by source group id and gather sub-element mismatches over several
		// rows, so one combined message per group is built after the loop.
		Map<Object, String> srcCostaccountMap = new HashMap<>(16);
		Map<Object, String> srcBillnoMap = new HashMap<>(16);
		Map<Object, String> srcMaterialMap = new HashMap<>(16);
		Map<Object, Set<String>> srcElementMap = new HashMap<>(16);
		Map<Object, BigDecimal> srcCostMap = new HashMap<>(16);

		Map<Object, String> destBillnoMap = new HashMap<>(16);
		Map<Object, String> destMaterialMap = new HashMap<>(16);
		Map<Object, Set<String>> destElementMap = new HashMap<>(16);
		Map<Object, BigDecimal> destCostMap = new HashMap<>(16);
		
		Map<Object, Integer> amtprecisionMap = new HashMap<>(16);

		//成本账簿ID与当前期间ID的缓存Map
        Map<Long, Long> costAcctIdCurPeriodIdMap = new HashMap<>(16);
		for (Row row : resDS) {
            Long destCostAccountId = row.getLong("destcostaccount");
            Long destPeriodId = row.getLong("destperiod");
            // Current period of the target cost account, looked up once and cached; 0 means none
            // was found and disables the skip below.
            long curPeriodId = this.getCurPeriodIdByCache(costAcctIdCurPeriodIdMap, destCostAccountId);
            //若 目标成本记录的期间 > 当前期间，则跳过。
            if(curPeriodId != 0 && (destPeriodId > curPeriodId)){
                continue;
            }
 
			Long costAccountId = row.getLong("costaccount");
			String costaccountnum = row.getString("costaccountnum");
			String costFields = row.getString("costfields");
			// Spaces are stripped so the comma-separated sub-element ids compare exactly with
			// costsubelement.toString().
			costFields = costFields.replaceAll(" +", "");
			String costcolumns = row.getString("costcolumn");
			// Accounts that calculate by cost element compare only sub-element totals; all others
			// compare the cost columns listed in costcolumn.
			if(this.enableCalByEleCAIds.contains(costAccountId)){
				List<String> costSubElements = Arrays.asList(costFields.split(","));
				Long costsubelement = row.getLong("costsubelement");
				String costsubelementname = row.getString("costsubelementname");
				BigDecimal srcsub_actualcost = row.getBigDecimal("srcsub_actualcost");
				BigDecimal destsub_actualcost = row.getBigDecimal("destsub_actualcost");
				//如果存在成本不一致的情况
				if(srcsub_actualcost.compareTo(destsub_actualcost) != 0 && srcsub_actualcost.add(destsub_actualcost).compareTo(BigDecimal.ZERO) != 0 && costSubElements.contains(costsubelement.toString())) {
					// Reached only when sub-element totals differ, are not exact negatives, and
					// the sub-element id is listed in costfields. Bill numbers, materials,
					// precision and account are overwritten per row while costs add up:
					// sub-elements A (src 3, dest 5) and B (src 4, dest 6) of one group give src
					// 7, dest 11 and names A,B.
					Object id = row.get("srcid");
					srcBillnoMap.put(id, row.getString("srcbillno"));
					srcMaterialMap.put(id, row.getString("srcmatnum"));
					Set<String> srcSet =  srcElementMap.computeIfAbsent(id, k -> new HashSet<>(16));
					srcSet.add(costsubelementname);
					BigDecimal srcSumCost = srcCostMap.get(id);
					if(srcSumCost == null) {
						srcSumCost = BigDecimal.ZERO;
					}
					srcSumCost = srcSumCost.add(srcsub_actualcost);
					srcCostMap.put(id, srcSumCost);
			
					destBillnoMap.put(id, row.getString("destbillno"));
					destMaterialMap.put(id, row.getString("destmatnum"));		
					Set<String> destSet =  destElementMap.computeIfAbsent(id, k -> new HashSet<>(16));
					destSet.add(costsubelementname);
					BigDecimal destSumCost = destCostMap.get(id);
					if(destSumCost == null) {
						destSumCost = BigDecimal.ZERO;
					}
					destSumCost = destSumCost.add(destsub_actualcost);
					destCostMap.put(id, destSumCost);
	
					int amtprecision = row.getInteger("amtprecision");
					amtprecisionMap.put(id, amtprecision);		
					srcCostaccountMap.put(id, costaccountnum);
				}
			}else{
				// Each comma-separated name in costcolumn, prefixed with src or dest, must match a
				// column of resDS; blank names are ignored.
				BigDecimal srcSumCost = BigDecimal.ZERO;
				BigDecimal destSumCost = BigDecimal.ZERO;
				// 累计成本字段金额相加后，进行金额比较
				for (String costcolumn : costcolumns.split(",")) {
					costcolumn = costcolumn.trim();
					if (StringUtils.isEmpty(costcolumn))
						continue;
					BigDecimal srcCost = row.getBigDecimal("src" + costcolumn);
					BigDecimal destCost = row.getBigDecimal("dest" + costcolumn);
					// 过滤掉金额不影响结果的行
					if (srcCost.compareTo(destCost) == 0 || srcCost.add(destCost).compareTo(BigDecimal.ZERO) == 0)
						continue;
					// Only columns that differ and are not negatives count: with costcolumn
					// "materialcost,fee", materialcost 10/20 and fee 5/-5, fee is ignored and the
					// totals are 10 and 20.
					srcSumCost = srcSumCost.add(srcCost);
					destSumCost = destSumCost.add(destCost);
				}
				// 过滤掉不影响结果的行
				if(srcSumCost.compareTo(destSumCost) == 0) {
					// Totals can still match when differences offset across columns, e.g. src (10,
					// 20) against dest (20, 10); such groups are not reported.
					continue;
				}
				// Amounts are rounded HALF_UP to the currency's amount precision only for the
				// message; the comparison used unrounded values.
				int amtprecision = row.getInteger("amtprecision");
				ExceptionObj exceptionObj = new ExceptionObj(0L, "cal_costrecord_subentity");
				String errmsg = String.format(msg, row.getString("srcbillno"), row.getString("srcmatnum"),
						srcSumCost.setScale(amtprecision,RoundingMode.HALF_UP).toPlainString(), row.getString("destbillno"), row.getString("destmatnum"),
						destSumCost.setScale(amtprecision,RoundingMode.HALF_UP).toPlainString(), costaccountnum);
				exceptionObj.setDescription(errmsg);
				result.add(exceptionObj);
			}
		}
		
		// One message per group collected in the sub-element branch; all these maps share the same
		// keys because they are written together.
		for(Map.Entry<Object, String> entry : srcBillnoMap.entrySet()) {
			Object id = entry.getKey();
			String srcbillno = entry.getValue();
			int amtprecision = amtprecisionMap.get(id);
			ExceptionObj exceptionObj = new ExceptionObj(0L, "cal_costrecord_subentity");
			String errmsg = String.format(msg2, srcbillno, srcMaterialMap.get(id),
				String.join(",", srcElementMap.get(id)), srcCostMap.get(id).setScale(amtprecision,RoundingMode.HALF_UP).toPlainString(),
				destBillnoMap.get(id), destMaterialMap.get(id), String.join(",", destElementMap.get(id)),
				destCostMap.get(id).setScale(amtprecision,RoundingMode.HALF_UP).toPlainString(),
				srcCostaccountMap.get(id));
			exceptionObj.setDescription(errmsg);
			result.add(exceptionObj);
		}
		return result;
	}

    /**
     * Returns 0 for a null cost account or when PeriodHelper finds no current period; a 0 result
     * is cached as well, so each account is looked up at most once per handleResult run.
     */
    private long getCurPeriodIdByCache(Map<Long, Long> costAcctIdCurPeriodIdMap, Long destCostAccountId) {
        long curPeriodId = 0;
        if(destCostAccountId !=null) {
            Long cacheCurPeriodId = costAcctIdCurPeriodIdMap.get(destCostAccountId);
            if(cacheCurPeriodId == null){
                DynamicObject curPeriodDyc = PeriodHelper.getCurrentPeriod(destCostAccountId);
                if(curPeriodDyc != null){
                    curPeriodId = curPeriodDyc.getLong("id");
                }
                costAcctIdCurPeriodIdMap.put(destCostAccountId, curPeriodId);
            }else{
                curPeriodId = cacheCurPeriodId;
            }
        }
        return curPeriodId;
    }


	/**
	 * Reads every cost row the group records reference: cost record entries, adjustment entries
	 * created by outbound grouping, and standard cost difference entries with createtype WW-A5,
	 * all with billstatus C and narrowed by getRecFilter. Entry ids are queried in batches of
	 * 100000 to keep each in-filter bounded, and the result is one union in
	 * COSTRECORD_SELECT_FIELDS layout.
	 */
	private DataSet getCostRecordDS(DataSet copy, DataCheckParam param) {
		QFilter recFilter = this.getRecFilter(param, "cal_costrecord_subentity");
		List<Input> inputs = new ArrayList<>(16);
		List<Input> adjustInputs = new ArrayList<>(16);
		Set<Long> recEntryIds = new HashSet<>(16);
		Date minBookDate = null;
		Date maxBookDate = null;
		boolean hasNullBookdate = false;
		
		List<DataSet> costdiffbillDataSets = new ArrayList<>(16);
		String costRecFields = COSTRECORD_SELECT_FIELDS;
		String costAdjustFields = ADJUST_SELECT_FIELDS ;
		String costStddiffFields = STDDIFF_SELECT_FIELDS ;
		
		// Single pass over the group records that gathers the book date range and the entry ids to
		// batch.
		for (Row row : copy) {
			Date bookDate = row.getDate("bookdate");
			if (bookDate != null) {
				if (minBookDate == null || bookDate.before(minBookDate)) {
					minBookDate = bookDate;
				}
				if (maxBookDate == null || bookDate.after(maxBookDate)) {
					maxBookDate = bookDate;
				}
			} else {
				hasNullBookdate = true;
			}
			
			recEntryIds.add(row.getLong("receid"));
			// Reaching 100000 ids flushes a batch to all three sources and starts a new set; the
			// remainder is flushed after the loop.
			if(recEntryIds.size()>=100_000) {
				// 每10W取做一次数据查询
				QFilter filter = new QFilter("entry.id", QCP.in, recEntryIds);
				filter.and("billstatus",QCP.equals,'C');
				filter.and(recFilter);
				Input input = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity",costRecFields, filter.toArray());
				inputs.add(input);
				
				QFilter adjustFilter = new QFilter("entryentity.invbillentryid", QCP.in, recEntryIds);
				adjustFilter.and("createtype", QCP.equals, CostAdjustBilCreateTypeEnum.CAL_OUT_GROUP.getValue());
				adjustFilter.and("billstatus",QCP.equals,'C');
				adjustFilter.and(getRecFilter(param, "cal_costadjust_subentity"));
				Input adjustInput = new OrmInput(this.getClass().getName(), "cal_costadjust_subentity",costAdjustFields, adjustFilter.toArray());
				adjustInputs.add(adjustInput);

				QFilter stddiffFilter = new QFilter("entryentity.invbillentryid", QCP.in, recEntryIds);
				stddiffFilter.and("createtype", QCP.equals, "WW-A5");
				stddiffFilter.and("billstatus",QCP.equals,'C');
				stddiffFilter.and(getRecFilter(param, "cal_stdcostdiffbill"));
				// Difference bills keep their sub-entries in a JSON entry, so they are read
				// through DiffJsonEntryServiceHelper rather than an OrmInput.
				DataSet costdiffbillDataSet = DiffJsonEntryServiceHelper.queryJsonSubEntryDataSet(
					this.getClass().getName(),
					"cal_stdcostdiffbill",
					costStddiffFields,"entryentity.subentryentity",
					stddiffFilter.toArray(),
					null);
				// 关联子要素，补充子要素名称
				DataSet cadsubelementdataset = QueryServiceHelper.queryDataSet(
					this.getClass().getName(),
					"cad_subelement",
					"id,number,name",
					null,
					null);
						
				// The left join keeps difference rows without a matching sub-element, leaving
				// their name null.
				costdiffbillDataSet = costdiffbillDataSet
					.leftJoin(cadsubelementdataset)
						.on("costsubelement","id")
						.select(costdiffbillDataSet.getRowMeta().getFieldNames(),new String[] {"name as costsubelementname"})
					.finish();
				costdiffbillDataSet = costdiffbillDataSet.select(ADJUSTSTDDIFF_COMMON_SELECT_FIELDS);
				costdiffbillDataSets.add(costdiffbillDataSet);
				recEntryIds = new HashSet<>(100_000);
			}
		}
		// Final batch, built even when the id set is empty.
		QFilter filter = new QFilter("entry.id", QCP.in, recEntryIds);
		filter.and("billstatus",QCP.equals,'C');
		filter.and(recFilter);
		Input input = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity",costRecFields, filter.toArray());
		inputs.add(input);
		
		QFilter adjustFilter = new QFilter("entryentity.invbillentryid", QCP.in, recEntryIds);
		adjustFilter.and("createtype", QCP.equals, CostAdjustBilCreateTypeEnum.CAL_OUT_GROUP.getValue());
		adjustFilter.and("billstatus",QCP.equals,'C');
		adjustFilter.and(getRecFilter(param, "cal_costadjust_subentity"));
		Input adjustInput = new OrmInput(this.getClass().getName(), "cal_costadjust_subentity",costAdjustFields, adjustFilter.toArray());
		adjustInputs.add(adjustInput);

		QFilter stddiffFilter = new QFilter("entryentity.invbillentryid", QCP.in, recEntryIds);
		stddiffFilter.and("createtype", QCP.equals, "WW-A5");
		stddiffFilter.and("billstatus",QCP.equals,'C');
		stddiffFilter.and(getRecFilter(param, "cal_stdcostdiffbill"));
		DataSet costdiffbillDataSet = DiffJsonEntryServiceHelper.queryJsonSubEntryDataSet(
			this.getClass().getName(),
			"cal_stdcostdiffbill",
			costStddiffFields,"entryentity.subentryentity",
			stddiffFilter.toArray(), 
			null);
		// 关联子要素，补充子要素名称
		DataSet cadsubelementdataset = QueryServiceHelper.queryDataSet(this.getClass().getName(),
			"cad_subelement", 
			"id,number,name",
		    null,
		    null);
						
		costdiffbillDataSet = costdiffbillDataSet.leftJoin(cadsubelementdataset)
				.on("costsubelement","id")
				.select(costdiffbillDataSet.getRowMeta().getFieldNames(),new String[] {"name as costsubelementname"})
				.finish();
		costdiffbillDataSet = costdiffbillDataSet.select(ADJUSTSTDDIFF_COMMON_SELECT_FIELDS);
		costdiffbillDataSets.add(costdiffbillDataSet);
		// The lower bound is added only when every group row had a book date; the upper bound
		// whenever any date was seen.
		if (!hasNullBookdate && minBookDate != null) {// 单据日期用于缩小单据查询范围
			recFilter.and("bookdate", QCP.large_equals, minBookDate);
		}
		if (maxBookDate != null) {
			recFilter.and("bookdate", QCP.less_equals, maxBookDate);
		}
		{
			// 单据信息
			DataSet ds = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[inputs.size()]));
			if(!adjustInputs.isEmpty()) {
				DataSet costadjustDataSet = Algo.create(this.getClass().getName()).createDataSet(adjustInputs.toArray(new OrmInput[adjustInputs.size()]));
				costadjustDataSet = costadjustDataSet.select(ADJUSTSTDDIFF_COMMON_SELECT_FIELDS);
				// union needs the same columns in the same order, hence the common projection
				// first.
				ds = ds.union(costadjustDataSet);
			}

			if(!costdiffbillDataSets.isEmpty()){
				DataSet[] costdiffbillDatas = new DataSet[costdiffbillDataSets.size()];
				for (int i = 0; i < costdiffbillDataSets.size(); i++) {
					costdiffbillDatas[i] = costdiffbillDataSets.get(i);
				}
				ds = ds.union(costdiffbillDatas);
			}
			return ds;
		}
	}

	/**
	 * Builds filters from the check parameters, starting from "1=1" so each optional condition can
	 * be chained with and. Cost account and calorg are header fields for every entity; entry-level
	 * fields use the entryentity prefix for adjustment and difference bills and entry for cost
	 * records. A null or empty parameter set adds no condition.
	 */
	private QFilter getRecFilter(DataCheckParam param,String entity) {
		QFilter recFilter = QFilter.of("1=1");
		Set<Long> costAccountIds = param.getCostAccount();
		Set<Long> calorgIds = param.getCalorg();
		Set<Long> storageorgunitIds = param.getStorageOrgUnit();
		Set<Long> invStatusIds = param.getInvstatus();
		Set<Long> invTypeIds = param.getInvtype();
		Set<Long> locationIds = param.getLocation();
		Set<Long> warehouseIds = param.getWarehouse();
		Set<Long> materailIds = param.getMaterial();
		// 物料版本
		Set<Long> mversionIds = param.getMversion();
		Set<Long> projectIds = param.getProject();
		if(costAccountIds != null && !costAccountIds.isEmpty()){
			recFilter.and("costaccount", QCP.in, costAccountIds);
		}
		if(calorgIds != null && !calorgIds.isEmpty()){
			recFilter.and("calorg", QCP.in, calorgIds);
		}
		if(storageorgunitIds != null && !storageorgunitIds.isEmpty()){
			if("cal_costadjust_subentity".equals(entity) || "cal_stdcostdiffbill".equals(entity)) {
				recFilter.and("entryentity.storageorgunit", QCP.in, storageorgunitIds);
			}else {
				recFilter.and("storageorgunit", QCP.in, storageorgunitIds);
			}
		}
		if(invStatusIds != null && !invStatusIds.isEmpty()){
			if("cal_costadjust_subentity".equals(entity) || "cal_stdcostdiffbill".equals(entity)) {
				recFilter.and("entryentity.invstatus", QCP.in, invStatusIds);
			}else {
				recFilter.and("entry.invstatus", QCP.in, invStatusIds);
			}
		}
		if(invTypeIds != null && !invTypeIds.isEmpty()){
			if("cal_costadjust_subentity".equals(entity) || "cal_stdcostdiffbill".equals(entity)) {
				recFilter.and("entryentity.invtype", QCP.in, invTypeIds);
			}else {
				recFilter.and("entry.invtype", QCP.in, invTypeIds);
			}
		}
		
		if(locationIds != null && !locationIds.isEmpty()){
			if("cal_costadjust_subentity".equals(entity) || "cal_stdcostdiffbill".equals(entity)) {
				recFilter.and("entryentity.location", QCP.in, locationIds);
			}else {
				recFilter.and("entry.location", QCP.in, locationIds);
			}
		}
		
		if(warehouseIds != null && !warehouseIds.isEmpty()){
			if("cal_costadjust_subentity".equals(entity) || "cal_stdcostdiffbill".equals(entity)) {
				recFilter.and("entryentity.warehouse", QCP.in, warehouseIds);
			}else {
				recFilter.and("entry.warehouse", QCP.in, warehouseIds);
			}
		}
		
		if(materailIds != null && !materailIds.isEmpty()){
			if("cal_costadjust_subentity".equals(entity) || "cal_stdcostdiffbill".equals(entity)) {
				recFilter.and("entryentity.material", QCP.in, materailIds);
			}else {
				recFilter.and("entry.material", QCP.in, materailIds);
			}
		}
		
		if(mversionIds != null && !mversionIds.isEmpty()){
			if("cal_costadjust_subentity".equals(entity) || "cal_stdcostdiffbill".equals(entity)) {
				recFilter.and("entryentity.mversion", QCP.in, mversionIds);
			}else {
				recFilter.and("entry.mversion", QCP.in, mversionIds);
			}
		}
		
		if(projectIds != null && !projectIds.isEmpty()){
			if("cal_costadjust_subentity".equals(entity) || "cal_stdcostdiffbill".equals(entity)) {
				recFilter.and("entryentity.project", QCP.in, projectIds);
			}else {
				recFilter.and("entry.project", QCP.in, projectIds);
			}
		}
		return recFilter;
	}
	
	/**
	 * Filter for completed bill-group records. With both start and end dates, it keeps periods
	 * from bd_period overlapping that range (begindate up to end, enddate from start). Otherwise,
	 * if organisations or cost accounts were given, it uses the current periods of enabled entries
	 * in cal_sysctrlentity; if none are found, or neither was given, no period condition is added.
	 */
	private QFilter[] getACFilter(DataCheckParam param) {
		QFilter filter = new QFilter("groupsettingtype", "=", "cal_billgroupsetting");
		filter.and("iscompleted", QCP.equals, true);
		Set<Long> costAccounts = param.getCostAccount();
		Date startDate = param.getStartDate();
		Date endDate = param.getEndDate();
		Set<Long> calOrgs = param.getCalorg();
		// 获取分组日志的期间范围条件
		QFilter periodFilter = null;
		if(calOrgs!= null && !calOrgs.isEmpty()) {
			periodFilter = new QFilter("org", "in", calOrgs);
		}
		if (costAccounts != null && !costAccounts.isEmpty()) {
			filter.and("entryentity.costaccount", QCP.in, costAccounts);
			if(periodFilter== null) {
				periodFilter = new QFilter("entry.costaccount", QCP.in, costAccounts);
			}else {
				periodFilter.and("entry.costaccount", QCP.in, costAccounts);
			}
		}
		if (startDate != null && endDate != null) {
			Set<Long> periods = new HashSet<>(16);
			QFilter dateFilter = new QFilter("begindate", QCP.less_equals, endDate);
			dateFilter.and("enddate", QCP.large_equals, startDate);
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id",
		            dateFilter.toArray(), null);
			try(DataSet dataSet2 = dataSet){
				for (Row row : dataSet) {
					periods.add(row.getLong("id"));
				}
			}
			filter.and("entryentity.period", QCP.in, periods);
		}
		//未指定日期范围时，取核算系统控制中启用账簿的当前期间
		else if(periodFilter != null){
			// Only enabled control entries contribute a current period.
			periodFilter.and("entry.isenabled", QCP.equals, true);
			DynamicObjectCollection infos = QueryServiceHelper.query("cal_sysctrlentity",
			            "entry.currentperiod", periodFilter.toArray());

            Set<Long> periods = new HashSet<>(16);
            for (DynamicObject info : infos){
                periods.add(info.getLong("entry.currentperiod"));
            }
            if(!periods.isEmpty()) {
                filter.and("entryentity.period", QCP.in, periods);
            }
		}
		// The material restriction applies whichever way the periods were chosen.
		Set<Long> materialIds = param.getMaterial();
		if (materialIds != null && !materialIds.isEmpty()) {
			filter.and("entryentity.material", "in", materialIds);
		}
		return filter.toArray();
	}
}
