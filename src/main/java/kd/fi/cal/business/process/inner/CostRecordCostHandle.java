/*
 * Writes standard and actual costs onto cost record objects, each holding "entry" rows with
 * "subentrycostelement" sub-rows keyed by cost sub-element. The constructor loads reference data
 * into per-instance caches. handle() then runs a fixed sequence: standard cost, actual cost,
 * optional cost-price fetching (which may save and reload the records), zero-cost clearing, and
 * totals. The order matters because cacheDetailDyc fills the row lookups during the standard cost
 * stage, and that stage also fills the per-entry standard totals and sub-element sets that the
 * actual cost stage reads. Errors are gathered in errMap and noCostTypeErrMap for the caller.
 */
package kd.fi.cal.business.process.inner;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.costprice.CostPrice4SyncBillHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostPriceSourceTypeHelper;
import kd.fi.cal.common.helper.CostTypeHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.StandardCostHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.DateUtils;

/**
 * 成本回写成本计算单
 */
public class CostRecordCostHandle {

	private static final Log logger = LogFactory.getLog(CostRecordCostHandle.class);
	
	// 成本计算单数据包
	private DynamicObject[] recordDycs;
	
	/**
	 * Business type ids whose records are "not update balance"; the constructor replaces the empty
	 * set with CommonSettingHelper's set. Together with isCalInvSchemeIds, it decides which
	 * records take part in standard cost retrieval.
	 */
	private Set<Long> notUpdBalBizTypeIdSet = new HashSet<>(16);
	
	/**
	 * Ids of im_invscheme records flagged isforwardamount, filled by
	 * cacheInvSchemeAndInvTypeInfos; a record also qualifies for standard cost when its scheme is
	 * in this set.
	 */
	private Set<Long> isCalInvSchemeIds = new HashSet<>(16);
	
	/**
	 * Ids of bd_invtype records flagged isforwardamount; this is the entry-level gate that pairs
	 * with the record-level gate on schemes.
	 */
	private Set<Long> isCalInvTypeIds = new HashSet<>(16);
	//核算组织参数：是否获取标准成本
	private Map<Long,Boolean> calOrgIdIsGetStdCostMap = new HashMap<>(16);
	//成本账户参数：是否启用标准成本
	private Map<Long,Boolean> enableStandCostMap = new HashMap<>(16);
	//存放单据分录对应的材料总标准金额
	private Map<Long,BigDecimal> entryMatEleStdAmtMap = new HashMap<>(16);
	//存放单据分录材料的子要素
	private Map<Long,Set<Long>> entryMatSubElesMap = new HashMap<>(16);
	//存放单据分录除材料外的从要素
	private Map<Long,Set<Long>> entryNotMatSubElesMap = new HashMap<>(16);
	//缓存所有的从要素类型,key:从要素id，value:从要素类型
	private Map<Long,String> subElesTypeMap = new HashMap<>(16);
	
	/**
	 * Cost record id to cost type id, resolved once from costtypeFields. The actual cost stage
	 * uses 0 for records with no match, so their material lookups use the key "0|materialId".
	 */
	private Map<Long,Long> bill2CosttypeMap = new HashMap<>(16);
	
	/**
	 * Record fields passed to CostTypeHelper.getCostTypeByBill when bill2CosttypeMap is built.
	 */
	private static String[] costtypeFields = {"bookdate","costaccount","calorg","storageorgunit","accounttype"};
	
	/**
	 * Entity numbers of the purbiztype setting; the constructor adds the ominbiztype numbers in
	 * place. matZeroStd2Act never back-calculates entries of records whose entity number is in
	 * this set.
	 */
	private Set<String> purOutSourceBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");
	
	/**
	 * Error per business bill id. checkAllStdCostZero uses putIfAbsent, so the first message for a
	 * bill is kept; setErrMap lets the caller supply a shared map.
	 */
	private Map<Long, SynBillErrInfo> errMap = new HashMap<>(32);
	
	/**
	 * Key "costTypeId|materialId" to a pair in which index 0 is the sub-element id and index 1 is
	 * the element id, as read in the actual cost stage.
	 */
	private Map<String, Long[]> materialCostElementMap = new HashMap<>(16);
	
	/**
	 * Key "entryId,subElementId" to the sub-row; every standard and actual amount write goes
	 * through this lookup, so it must be filled by cacheDetailDyc first.
	 */
	private final Map<String, DynamicObject> entryDetailMap = new HashMap<>(16);
	
	/**
	 * Entry id to entry row, filled by cacheDetailDyc and used to set matcostid, costpricesource
	 * and designatedcost.
	 */
	private final Map<Long, DynamicObject> entryMap = new HashMap<>(16);
	
	/**
	 * Entry id to all of its sub-rows; rebuilt as a new map on each cacheDetailDyc call.
	 */
	private Map<Long, List<DynamicObject>> detailMap;
	
	/**
	 * Handed to CostTypeHelper.getCostTypeByOrgAndBookDate during the standard cost stage and
	 * exposed through getNoCostTypeErrMap.
	 */
	private final Map<Long, SynBillErrInfo> noCostTypeErrMap = new HashMap<>(16);
	
	/**
	 * Passed to CostPrice4SyncBillHelper; set it through its setter before handle() runs.
	 */
	private String bizBillEntityName;
	
	/**
	 * Passed to CostPrice4SyncBillHelper together with bizBillEntityName; set it before handle().
	 */
	private String bizBillEntryKey;
	
	// 是否获取单据价格
	private boolean syncPrice = false;
	
	/**
	 * Passed to CostPriceSourceTypeHelper.isUpdateFromExpCalcute, which decides whether an entry's
	 * cost price source may be replaced.
	 */
	private String auditType;
	
	/**
	 * Entry id to the bizentityobject_id of its record. Together with entryBizCostPriceSourceMap,
	 * it feeds checkDisassemAdjustCostprice, which excludes entries from several updates.
	 */
	private final Map<Long, String> entrybizEntityObjectMap = new HashMap<>(16);
	
	/**
	 * Entry id to the cost price source reduced by getLastByCostPriceSource. It is captured once
	 * at construction from the records passed in, so later changes to costpricesource are not
	 * reflected here.
	 */
	private final Map<Long, String> entryBizCostPriceSourceMap = new HashMap<>(16);

	/**
	 * All caches are built here from the records passed in, in this order: not-update-balance
	 * types, forward-amount schemes and types, account and entry maps, cost type per bill,
	 * outsource entity numbers, material cost elements, and sub-element types. handle() works only
	 * on these records.
	 */
	public CostRecordCostHandle(DynamicObject[] recordDycs, String auditType) {
		Long currtime = System.currentTimeMillis();
		this.recordDycs = recordDycs;
		notUpdBalBizTypeIdSet = CommonSettingHelper.getNotUpdBalBizType();
		logger.info("CostRecordCostHandle-结束初始化方法init："+(currtime-System.currentTimeMillis()));
		cacheInvSchemeAndInvTypeInfos();
		cacheAcctEnableStandCostMap(recordDycs);
		// Resolved per cost record id, so each record has at most one cost type for the material
		// element lookup.
		bill2CosttypeMap = CostTypeHelper.getCostTypeByBill(recordDycs, costtypeFields);
		// 增加委外入库单据到业务单据基础数据中
        Set<String> omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
        // Merges inbound outsourcing entity numbers into the same set, so matZeroStd2Act skips
        // both kinds of bills.
        purOutSourceBills.addAll(omInBills);
		// 获取物料成本要素
        materialCostElementMap = CostElementHelper.getMaterialCostElement(recordDycs);
        // 缓存子要素类型
        cacheSubElesType();
        this.auditType = auditType;
	}

	/**
	 * Stages run in a fixed order. Standard cost comes first because it builds the per-entry
	 * standard totals and sub-element sets that the actual cost stage reads. Price fetching may
	 * save the records, and then they are reloaded. Zero-cost clearing runs on the final objects
	 * so it overrides every earlier write. Totals run last. The returned array may be a different
	 * instance from the one passed to the constructor.
	 */
	public DynamicObject[] handle() {
        try (TraceSpan span = Tracer.create("CostRecordCostHandle.handle", "CostRecordCostHandle.handle")) {

        	// 业务单据id对应的成本回写单据
	        Map<Long, Set<DynamicObject>> costRecordMap = getCostRecDycMap();
	        
	        // 业务单据分录id对应的成本获取方式
	        Map<Long, String> entryCostPriceSourceMap = new HashMap<>(16);
	        
	        // 成本账户id对应是否按成本要素核算
			Map<Long, Boolean> calByCostElementMap = getCalByCostEleMap();

	        // 回写标准成本
	        handleStandardCost(recordDycs, calByCostElementMap);
			
			// 回写实际成本
			handleActualCost(recordDycs, calByCostElementMap);
			
			// 增加实际成本的获取方式
	        boolean enableSyncPrice = handleCostPriceScheme(costRecordMap, entryCostPriceSourceMap, calByCostElementMap);
	        // 如果有执行价格同步并启用价格同步，则重新从数据库中查出成本回写单
			recordDycs = reLoadCostRecFromDb(enableSyncPrice, entryCostPriceSourceMap);
			
			// 零成本处理
			handleActualCostZero(recordDycs, calByCostElementMap);
			
			// 成本回写单据的合计
			CostElementHelper.calCostRecordAllCost(recordDycs, calByCostElementMap, subElesTypeMap);
		}
        // When handleCostPriceScheme saved the records, this is the reloaded array rather than the
        // constructor's array.
        return recordDycs;
	}

	/**
	 * Calls ParamsHelper once per distinct cost account; every account in recordDycs gets a key,
	 * which later stages look up without a null check.
	 */
	private Map<Long, Boolean> getCalByCostEleMap() {
		Map<Long, Boolean> calByCostElementMap = new HashMap<>(recordDycs.length);
		for (DynamicObject info : recordDycs) {
			long costAccountId = info.getLong("costaccount_id");
			if (!calByCostElementMap.containsKey(costAccountId)) {
				Boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccountId);
				calByCostElementMap.put(costAccountId, calByCostElement);
			}
		}
		return calByCostElementMap;
	}
	
	/**
	 * Audit dates are filled in first because the standard cost date is derived from them. Cost
	 * types are loaded for both the accounting orgs and the storage orgs of all records. The
	 * records are then split by their account's calculate-by-element flag, and each group goes to
	 * the private overload with the matching flag.
	 */
	public void handleStandardCost(DynamicObject[] infos, Map<Long, Boolean> calByCostElementMap) {
		int cSize = infos.length;
		Set<Long> calOrgSet = new HashSet<>(cSize);
		Set<Long> storageOrgSet = new HashSet<>(cSize);
		Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());
		for (DynamicObject info : infos) {
			calOrgSet.add(info.getLong("calorg_id"));
			storageOrgSet.add(info.getLong("storageorgunit_id"));
			Date auditDate = info.getDate("auditdate");
			// A missing audit date is set to the current service time; without it,
			// getStandardCostDate would return null and no date filter could apply.
			if (auditDate == null) {
				info.set("auditdate", now);
			}
		}
		// Both maps are keyed by account and org and are searched in the private overload, storage
		// org first and then accounting org.
		Map<String, Set<DynamicObject>> calOrgCostTypeMap = ParamsHelper.getCostTypeByOrg(calOrgSet);
		Map<String, Set<DynamicObject>> storageOrgCostTypeMap = ParamsHelper.getCostTypeByOrg(storageOrgSet);
		
		Set<DynamicObject> calByCostElementInfos = new HashSet<>(cSize);
		Set<DynamicObject> unCalByCostElementInfos = new HashSet<>(cSize);
		for (DynamicObject info : infos) {
			long costAccountId = info.getLong("costaccount_id");
			// The flag comes from calByCostElementMap, which must contain every record's cost
			// account.
			boolean calByCostElement = calByCostElementMap.get(costAccountId);
			if (calByCostElement) {
				calByCostElementInfos.add(info);
			} else {
				unCalByCostElementInfos.add(info);
			}
		}
		try (TraceSpan span = Tracer.create("SyncBizBill4AuditNewServiceProcess.handleStandardCost","handleStandardCost")){
			if (!calByCostElementInfos.isEmpty()) {
				handleStandardCost(calByCostElementInfos.toArray(new DynamicObject[0]), calOrgCostTypeMap, true, storageOrgCostTypeMap, materialCostElementMap);
			}
			if (!unCalByCostElementInfos.isEmpty()) {
				handleStandardCost(unCalByCostElementInfos.toArray(new DynamicObject[0]), calOrgCostTypeMap, false, storageOrgCostTypeMap, materialCostElementMap);
			}
		}
	}

	/**
	 * Works in four passes. The first decides allSubActualZero. The second builds actualParamList
	 * rows {unitCost, amount, entryId, elementId, subElementId} and matStd2ActParamList rows
	 * {entryId, subElementId}. The third writes actual amounts and may mark entries as
	 * document-specified. The last copies standard amounts into actual amounts, so back-calculated
	 * values override anything written in the third pass. It reads entryDetailMap,
	 * entryMatSubElesMap and entryNotMatSubElesMap, which the standard cost stage must already
	 * have filled.
	 */
	public void handleActualCost(DynamicObject[] infos, Map<Long, Boolean> calByCostElementMap) {
		List<Object[]> actualParamList = new ArrayList<>(1024);
		List<Object[]> matStd2ActParamList = new ArrayList<>(1024);
		Set<Long> matStd2ActIdSet = new HashSet<>(16);
		
		Long[] materialDefualtElements = CostElementHelper.getDefaultMaterialElements();
		Map<String, Long[]> subElementTypeMap = getDefaultSubElementTypeMap();
		Set<Long> notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();
		
		// A single flag for the whole batch, not per entry. It turns false as soon as any material
		// sub-row of any entry has a non-zero unit actual cost; if no material sub-elements were
		// recorded, it stays true.
		boolean allSubActualZero = true;
		for (DynamicObject info : infos) {
			DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				long entryId = entry.getLong("id");
				Set<Long> matSubEles = entryMatSubElesMap.get(entryId);
				if(matSubEles != null){
					for (Long matSubEle : matSubEles) {
						DynamicObject detailDyc = entryDetailMap.get(entryId+","+matSubEle);
						if(detailDyc != null) {
							BigDecimal sub_unitactualcost = detailDyc.getBigDecimal("sub_unitactualcost");
							if(sub_unitactualcost != null && BigDecimal.ZERO.compareTo(sub_unitactualcost) != 0){
								allSubActualZero = false;
							}
						}
					}
				}
			}
		}
		
		for (DynamicObject info : infos) {
			long costAccountId = info.getLong("costaccount_id");
			boolean calByCostElement = calByCostElementMap.get(costAccountId);
			boolean notUpdBal = notUpdBalBizType.contains(info.getLong("biztype_id"));
			
			DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
			Long costTypeId = bill2CosttypeMap.get(info.getLong("id"));
			// A record with no resolved cost type uses 0, so the key becomes "0|materialId" and
			// normally falls back to the defaults.
			costTypeId = costTypeId == null ? 0L : costTypeId;
			for (DynamicObject entry : entrys) {
				BigDecimal actualCost = entry.getBigDecimal("materialcost"); // 材料实际成本
				BigDecimal unitActualCost = entry.getBigDecimal("unitmaterialcost"); // 材料单位实际成本
				long entryId = entry.getLong("id");
				long materialId = entry.getLong("material_id");
				
				// 取物料的成本要素
				Long[] subEleEle = materialCostElementMap.get(costTypeId+"|"+materialId);
				// Falls back to the default material element pair when the cost type and material
				// have no specific elements.
				subEleEle = subEleEle == null ? materialDefualtElements : subEleEle;
				Long materialCostSubElement = subEleEle[0];
				Long materialCostElement = subEleEle[1];
				
				// Without element costing, the entry totals (actualcost, unitactualcost) go to the
				// default material sub-element instead of the material amounts.
				if (!calByCostElement) {
					// 不按成本要素核算时，直接用合计金额回写材料从要素
					materialCostSubElement = materialDefualtElements[0];
					materialCostElement = materialDefualtElements[1];
					actualCost = entry.getBigDecimal("actualcost"); // 合计实际成本
					unitActualCost = entry.getBigDecimal("unitactualcost"); // 合计单位实际成本
					actualParamList.add(new Object[] {unitActualCost,actualCost,entryId,materialCostElement,materialCostSubElement});
				} else {
					// 按成本要素核算
					// 同步费用、加工从要素的实际成本
					syncSubEleActCost(actualParamList, subElementTypeMap, entry, entryId);
					
					// For not-update-balance business types, the material amounts are written to
					// the outsource-process element pair instead of the material's own elements.
					if (notUpdBal) {
						// 不更新余额的业务类型
						Long[] outSourceProcessElements = CostElementHelper.getOutSourceProcessElements();
						// 设置实际成本
						actualParamList.add(new Object[] {unitActualCost,actualCost,entryId,outSourceProcessElements[1],outSourceProcessElements[0]});
					} else {
						actualParamList.add(new Object[] {unitActualCost,actualCost,entryId,materialCostElement,materialCostSubElement});
					}
				}
				
				String accountType = entry.getString("accounttype");
				boolean stdAcct = AccountTypeEnum.STANDARDCOST.getValue().equals(accountType);
				// Only standard-cost entries of balance-updating business types go on to
				// back-calculation; all other entries keep their actual rows.
				if (stdAcct && !notUpdBal) {
					String calBillType = info.getString("calbilltype");
					boolean inCalBill = calBillType.equals("IN");
					// 入库单（装配、拆卸入库除外）只在实际成本为0或等于材料标准成本时倒算
					String entityNum = info.getString("bizentityobject.number");
					boolean isAssInBill = "im_assembbill".equals(entityNum) && inCalBill;
					boolean isDisAssInBill = "im_disassemblebill".equals(entityNum) && inCalBill;
					// For inbound records other than assembly and disassembly, matZeroStd2Act
					// decides the back-calculation. The continue then keeps the material actual
					// row, because the removal at the end of this block is skipped.
					if (inCalBill && !isAssInBill && !isDisAssInBill) {
						boolean isUpdateFlag = matZeroStd2Act(matStd2ActParamList, entityNum, actualCost, entryId);
						if (isUpdateFlag) {
							matStd2ActIdSet.add(entryId);
						}
						continue;
					}
					
					String costpricesource = entryBizCostPriceSourceMap.get(entryId);
					String bizEntityObject = entrybizEntityObjectMap.get(entryId);
					// Because && binds tighter than ||, the entry keeps its actual rows either
					// when price sync is on and some material actual cost in the batch is
					// non-zero, or when the entry is a disassembly price adjustment.
					if (syncPrice && !allSubActualZero || CostPriceSourceTypeHelper.checkDisassemAdjustCostprice(bizEntityObject, costpricesource)) {
						continue;
					}
					
					Set<Long> notMatSubEles = entryNotMatSubElesMap.get(entryId);
					// Reads fee as a non-null amount; inbound entries with a non-zero fee keep
					// their actual amount on type-002 sub-elements.
					boolean feeNotZero = entry.getBigDecimal("fee").compareTo(BigDecimal.ZERO) != 0;
					
					if (notMatSubEles != null) {
						for (Long notMatSubEle : notMatSubEles) {
							String subEleType = subElesTypeMap.get(notMatSubEle);
							// 入库单实际费用非0时，费用子要素不用标准成本倒算
							if ("002".equals(subEleType) && feeNotZero && inCalBill) {
								continue;
							}
							// Each non-material sub-element collected in the standard stage is
							// queued to take its standard amount as actual.
							matStd2ActParamList.add(new Object[] {entryId,notMatSubEle});
							matStd2ActIdSet.add(entryId);
						}
					}
					
					Set<Long> matSubEles = entryMatSubElesMap.get(entryId);
					if (matSubEles != null) {
						for (Long matSubEle : matSubEles) {
							// Material sub-elements are queued as well, so the entry's whole
							// standard cost replaces its actual cost.
							matStd2ActParamList.add(new Object[] {entryId,matSubEle});
							matStd2ActIdSet.add(entryId);
						}
					}
					// 移除该分录的材料实际成本回写
					actualParamList.remove(actualParamList.size() - 1);
				}
			}
		}
		
		// Writes each queued actual amount to the sub-row keyed by entryId and sub-element id
		// (param[4]).
		for (Object[] param : actualParamList) {
			Object unitActCost = param[0];
			Object actCost = param[1];
			Object entryId = param[2];
			Object subEle = param[4];
			
			DynamicObject detailDyc = entryDetailMap.get(entryId+","+subEle);
			detailDyc.set("sub_unitactualcost", unitActCost);
			detailDyc.set("sub_actualcost", actCost);
			
			DynamicObject entryDy = entryMap.get(entryId);
			if(entryDy != null){
				String costpricesource = entryDy.getString("costpricesource");
				String accountType = entryDy.getString("accounttype");
				BigDecimal unitactualcost = entryDy.getBigDecimal("unitactualcost");
				boolean isUpdateFromExpCalcute = CostPriceSourceTypeHelper.isUpdateFromExpCalcute(auditType, costpricesource);
				// Leaves the source alone when expense calculation owns it, or when it already
				// contains the get-cost specification.
				if (!isUpdateFromExpCalcute
						&& (StringUtils.isEmpty(costpricesource) || !costpricesource.contains(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue()))) {
					// Entries under add-average, FIN_FOUT_PERIOD or standard cost accounts, with a
					// non-zero unit actual cost and no back-calculation, are marked as
					// document-specified. Several rows for one entry set the same value.
					if ((AccountTypeEnum.ADD_AVERAGE.getValue().equals(accountType)
							|| AccountTypeEnum.FIN_FOUT_PERIOD.getValue().equals(accountType)
							|| AccountTypeEnum.STANDARDCOST.getValue().equals(accountType))
							&& unitactualcost != null && unitactualcost.compareTo(BigDecimal.ZERO)!=0
							&& !matStd2ActIdSet.contains(entryId)) {
						entryDy.set("costpricesource", CostPriceSourceTypeEnum.getCostPriceSourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
						entryDy.set("designatedcost", CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated());
					}
				}
			}
		}
		
		// 用标准成本倒算实际成本
		for (Object[] param : matStd2ActParamList) {
			Object entryId = param[0];
			Object subEle = param[1];
			
			String costpricesource = entryBizCostPriceSourceMap.get(entryId);
			String bizEntityObject = entrybizEntityObjectMap.get(entryId);
			// Uses the cost price source captured at construction, so a source changed during this
			// run does not affect the check.
			if (CostPriceSourceTypeHelper.checkDisassemAdjustCostprice(bizEntityObject, costpricesource)) {
				// 拆卸调价的分录不倒算
				continue;
			}
			
			DynamicObject detailDyc = entryDetailMap.get(entryId+","+subEle);
			// Copies both the unit and the total standard amounts; a sub-row without a matched
			// standard cost received zero from getStdCost, so its actual cost becomes zero.
			detailDyc.set("sub_unitactualcost", detailDyc.get("sub_unitstandardcost"));
			detailDyc.set("sub_actualcost", detailDyc.get("sub_standardcost"));
		}
	}
	
	/**
	 * Builds the same actual rows as the second pass of handleActualCost, but without
	 * back-calculation or cost price source marking. It calls cacheDetailDyc itself, and that
	 * method walks this.recordDycs, not infos, so the entries in infos must belong to those
	 * records for the lookups to resolve. handle() does not call it.
	 */
	public void handleSubEntryActualCost(DynamicObject[] infos, Map<Long, Boolean> calByCostElementMap) {
		List<Object[]> actualParamList = new ArrayList<>(1024);
		
		Long[] materialDefualtElements = CostElementHelper.getDefaultMaterialElements();
		Map<String, Long[]> subElementTypeMap = getDefaultSubElementTypeMap();
		Set<Long> notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();
		
		for (DynamicObject info : infos) {
			long costAccountId = info.getLong("costaccount_id");
			boolean calByCostElement = calByCostElementMap.get(costAccountId);
			boolean notUpdBal = notUpdBalBizType.contains(info.getLong("biztype_id"));
			
			DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
			Long costTypeId = bill2CosttypeMap.get(info.getLong("id"));
			costTypeId = costTypeId == null ? 0L : costTypeId;
			for (DynamicObject entry : entrys) {
				BigDecimal actualCost = entry.getBigDecimal("materialcost"); // 材料实际成本
				BigDecimal unitActualCost = entry.getBigDecimal("unitmaterialcost"); // 材料单位实际成本
				long entryId = entry.getLong("id");
				long materialId = entry.getLong("material_id");
				
				// 取物料的成本要素
				Long[] subEleEle = materialCostElementMap.get(costTypeId+"|"+materialId);
				subEleEle = subEleEle == null ? materialDefualtElements : subEleEle;
				Long materialCostSubElement = subEleEle[0];
				Long materialCostElement = subEleEle[1];
				
				if (!calByCostElement) {
					// 不按成本要素核算时，直接用合计金额回写材料从要素
					materialCostSubElement = materialDefualtElements[0];
					materialCostElement = materialDefualtElements[1];
					actualCost = entry.getBigDecimal("actualcost"); // 合计实际成本
					unitActualCost = entry.getBigDecimal("unitactualcost"); // 合计单位实际成本
					actualParamList.add(new Object[] {unitActualCost,actualCost,entryId,materialCostElement,materialCostSubElement});
				} else {
					// 按成本要素核算
					// 同步费用、加工从要素的实际成本
					syncSubEleActCost(actualParamList, subElementTypeMap, entry, entryId);
					
					if (notUpdBal) {
						// 不更新余额的业务类型
						Long[] outSourceProcessElements = CostElementHelper.getOutSourceProcessElements();
						// 设置实际成本
						actualParamList.add(new Object[] {unitActualCost,actualCost,entryId,outSourceProcessElements[1],outSourceProcessElements[0]});
					} else {
						actualParamList.add(new Object[] {unitActualCost,actualCost,entryId,materialCostElement,materialCostSubElement});
					}
				}
			}
		}
		// Rebuilds the row lookups from this.recordDycs so the writes below land on the current
		// objects.
		cacheDetailDyc();
		for (Object[] param : actualParamList) {
			Object unitActCost = param[0];
			Object actCost = param[1];
			Object entryId = param[2];
			Object subEle = param[4];
			
			DynamicObject detailDyc = entryDetailMap.get(entryId+","+subEle);
			detailDyc.set("sub_unitactualcost", unitActCost);
			detailDyc.set("sub_actualcost", actCost);
		}
	}

	/**
	 * Queries the zerocost flag of each record's inventory scheme once. For qualifying entries it
	 * zeroes every actual amount field and every sub-row actual amount, whatever the earlier
	 * stages wrote.
	 */
	public void handleActualCostZero(DynamicObject[] infos, Map<Long, Boolean> calByCostElementMap) {
		Set<Long> invschemeIds = new HashSet<>(16);
		for (DynamicObject info : infos) {
			Long invscheme = getBaseId(info, "invscheme");
			invschemeIds.add(invscheme);
		}
		Map<Long,Boolean> invschemeMap = new HashMap<>();
		// A single query covers all schemes of the batch, keyed by scheme id.
		DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invscheme", "id,zerocost",
				new QFilter[]{new QFilter("id", "in", invschemeIds)}, null);
		for (Row row : rows) {
			invschemeMap.put(row.getLong("id"), row.getBoolean("zerocost"));
		}
		
		for (DynamicObject info : infos) {
			DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
			Long invscheme = getBaseId(info, "invscheme");
			// Each record's scheme id must appear in the query result, because the flag is
			// unboxed.
			boolean zerocost = invschemeMap.get(invscheme);
			
			String queuetype = info.getString("calbilltype");
			for (DynamicObject entry : entrys) {
				boolean ispresent = entry.getBoolean("ispresent");
				// An entry is cleared when its scheme is zero-cost, or when the record is inbound
				// and the entry has ispresent set. For example, a non-zero-cost scheme on an "OUT"
				// record with ispresent true is kept as is.
				if (!(zerocost || ("IN".equals(queuetype) && ispresent))) {
					continue;
				}
				
				// 所有的成本清为0
				entry.set("actualcost", BigDecimal.ZERO);
				entry.set("unitactualcost", BigDecimal.ZERO);
				entry.set("unitmaterialcost", BigDecimal.ZERO);
				entry.set("materialcost", BigDecimal.ZERO);
				entry.set("unitfee", BigDecimal.ZERO);
				entry.set("fee", BigDecimal.ZERO);
				entry.set("unitprocesscost", BigDecimal.ZERO);
				entry.set("processcost", BigDecimal.ZERO);
				entry.set("unitmanufacturecost", BigDecimal.ZERO);
				entry.set("manufacturecost", BigDecimal.ZERO);
				entry.set("unitresource", BigDecimal.ZERO);
				entry.set("resource", BigDecimal.ZERO);
				
				// Sub-row actual amounts are cleared as well, so they agree with the zeroed entry
				// fields.
				DynamicObjectCollection detailDycs = entry.getDynamicObjectCollection("subentrycostelement");
				for (DynamicObject detailDyc : detailDycs) {
					detailDyc.set("sub_unitactualcost", BigDecimal.ZERO);
					detailDyc.set("sub_actualcost", BigDecimal.ZERO);
				}
			}
		}
	}

	/**
	 * Builds a dataset of (entry, cost type, material, audit date, book date) plus lookup
	 * parameters grouped by accounting org and cost account. It matches standard cost rows within
	 * their valid date range and stores unit prices under "entryId|elementId|subElementId". A
	 * second pass turns them into amounts through getStdCost, gathers material totals through
	 * handleEntryStd, writes them to sub-rows, and finally sets matcostid and the cost price
	 * source.
	 */
	private void handleStandardCost(DynamicObject[] infos, Map<String, 
			Set<DynamicObject>> calOrgCostTypeMap, boolean calByCostElement, 
			Map<String, Set<DynamicObject>> storageOrgCostTypeMap, Map<String, Long[]> materialCostElementMap) {
		// 分录id|成本要素|子要素 对应的单位标准成本
		Map<String, Object[]> entryStandardCostMap = new HashMap<>(1024);
		// 分录id对应的物料成本id
		Map<Long, Long> entryMatCostIdMap = new HashMap<>(1024);
		// Returns before caching, so a null array leaves the row lookups untouched.
		if (infos == null) {
			return;
		}
		// The row lookups are refreshed on every call; this overload runs up to twice per
		// handle(), once per flag value.
		cacheDetailDyc();
		// When no cost type matches, nothing is written for this group; any details may be
		// recorded in noCostTypeErrMap.
		Set<Long> costTypeSet = CostTypeHelper.getCostTypeByOrgAndBookDate(infos, new String[] { "auditdate",
				"costaccount", "calorg", "storageorgunit", "accounttype", "bookdate" }, noCostTypeErrMap, 0);
		if (costTypeSet.isEmpty()) {
			return;
		}
		// 计算后的所有单据匹配到的成本类型，用于查询标准成本
		Map<Long, Long> billCostTypeMap = CostTypeHelper.getCostTypeByBillAndBookDate(infos, new String[] { "auditdate",
				"costaccount", "calorg", "storageorgunit", "bookdate" }, 0);
		
		// 分录id+成本类型+物料+审核日期+业务日期
		RowMeta rowMeta = new RowMeta(new Field[] { new Field("entryid", DateType.LongType),
				new Field("costtype", DateType.LongType), new Field("material", DateType.LongType),
				new Field("auditdate", DateType.TimestampType), new Field("bookdate", DateType.TimestampType) });
		// Rows are appended in the loop below and become the left side of the join with the
		// standard cost data.
		DataSetBuilder billMatCostDataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
		
		// 成本账户id对应的成本类型,用于获取金额精度
		Map<Long, DynamicObject> costTypeAccountMap = new HashMap<>(16);
		// 核算组织ID+成本账户ID作KEY,用于查询成本
		Map<String, List<Map<String, Object>>> paramsMap = new HashMap<>(16);

		//获取需要参与库存核算维度
        Set<String> calDimensionSet = StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());
		
		// Shared between both record loops; reassigned on each iteration.
		Long calOrgId;
		Long costAccountId;
		for (DynamicObject info : infos) {
            Long invscheme = getBaseId(info, "invscheme");
            Long bizType = getBaseId(info, "biztype");
            // A record takes part only when its business type is not-update-balance or its scheme
            // forwards amounts; the second loop applies the same gate.
            if (!(notUpdBalBizTypeIdSet.contains(bizType) || isCalInvSchemeIds.contains(invscheme))) {
            	continue;
            }
			// 审核日期作为成本计算日期
			Date auditdate = info.getDate("auditdate");
			// 业务日期作为查表的条件日期
			Date bookdate = info.getDate("bookdate");
			// The lookup date combines the audit time and the book date; see getStandardCostDate.
			bookdate = getStandardCostDate(auditdate, bookdate);
			
			// 判断是否启用获取最新标准成本
			calOrgId = info.getLong("calorg_id");
			// Cached per accounting org after the first parameter read.
			Boolean isGetStdCost = getSysParamsIsGetStdCost(calOrgId);
			costAccountId = info.getLong("costaccount_id");
			Long storageorgunitId = info.getLong("storageorgunit_id");
			String paramKey = calOrgId + "_"+ costAccountId;
			// 启用标准成本
			Boolean enableStdCost = enableStandCostMap.get(costAccountId);
			// 成本回写按成本账户+核算组织或存货核算组织取成本类型
			String storageOrgKey = info.getString("costaccount_id")+ "@" + info.getLong("storageorgunit_id");
			// Keys are "costAccountId@orgId" for the storage org and the accounting org; the
			// storage org is searched first.
			String calOrgKey = info.getString("costaccount_id")+"@"+info.getLong("calorg_id");
			DynamicObject costTypeInfo = null;
			// 存货核算组织取不到再到核算组织上取
			Set<DynamicObject> storageOrgCostTypeSet = storageOrgCostTypeMap.get(storageOrgKey);
			// A cost type applies only when its effect date is strictly before the lookup date and
			// its invalid date strictly after; the first match in the set's iteration order is
			// taken.
			if (storageOrgCostTypeSet != null && !storageOrgCostTypeSet.isEmpty()) {
				for (DynamicObject storageOrgCostType : storageOrgCostTypeSet) {
					if (storageOrgCostType.getDate("effectdate").before(bookdate) 
							&& storageOrgCostType.getDate("invaliddate").after(bookdate)) {
						costTypeInfo = storageOrgCostType;
						break;
					}
				}
			}
			if (costTypeInfo == null) {
				Set<DynamicObject> calOrgCostTypeSet = calOrgCostTypeMap.get(calOrgKey);
				if (calOrgCostTypeSet != null && !calOrgCostTypeSet.isEmpty()) {
					for (DynamicObject calOrgCostType : calOrgCostTypeSet) {
						if (calOrgCostType.getDate("effectdate").before(bookdate)
								&& calOrgCostType.getDate("invaliddate").after(bookdate)) {
							costTypeInfo = calOrgCostType;
							break;
						}
					}
				}
			}
			Long costTypeId;
			if (costTypeInfo != null) {
				// Keeps the cost type per cost account so amount precision can be read later; a
				// later record with the same account overwrites it.
				costTypeAccountMap.put(info.getLong("costaccount_id"), costTypeInfo);
				costTypeId = costTypeInfo.getLong("costtype.id");
				
				DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
				for (DynamicObject entry : entrys) {
					Long invtype = entry.getLong("invtype_id");
					// 不更新余额或存货类型结转金额则需取标准成本
					if (notUpdBalBizTypeIdSet.contains(bizType) || isCalInvTypeIds.contains(invtype)) {
						String accountType = entry.getString("accounttype");
						// 成本账户启用标准成本 或 单据分录为标准成本核算方式 或 核算组织启用获取标准成本
						if (enableStdCost || AccountTypeEnum.STANDARDCOST.getValue().equals(accountType) 
								|| isGetStdCost) {
							Map<String, Object> param = new HashMap<>(16);
							Long entryId = entry.getLong("id");
							Long materialId = entry.getLong("material_id");
							String noupdatecalfields = entry.getString("noupdatecalfields");
							param.put("uniqueID", entryId);
							param.put("invorg", storageorgunitId);
							// 成本回写按业务日期查找
							param.put("date", bookdate);
							param.put("material", materialId);
							// 传入核算维度的值
							MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cal_costrecord");
							// Each configured accounting dimension is added to the lookup with the
							// entry's value.
							if (calDimensionSet != null && calDimensionSet.size() > 0) {
								for (String calDimension : calDimensionSet) {
									// 排除的维度不传，取不到值的维度传0
									if (StringUtils.isNotEmpty(noupdatecalfields)
											&& noupdatecalfields.contains(calDimension)) {
										continue;
									}
									Object value = entry.get(calDimension);
									// Dimensions that are not properties of cal_costrecord are
									// skipped.
									IDataEntityProperty property = dataEntityType.findProperty(calDimension);
									if (null == property) {
										continue;
									} else {
										// Basedata dimensions contribute their id; a missing value
										// is sent as 0L.
										if (property instanceof BasedataProp) {
											value = getBaseId(entry, calDimension);
										}
										if (value!= null) {
											if (value instanceof DynamicObject) {
												param.put(calDimension, ((DynamicObject) value).getPkValue());
											} else {
												param.put(calDimension, value);
											}
										} else {
											param.put(calDimension, 0L);
										}
									}
								}
							}
							
							// Parameters are grouped per "calOrgId_costAccountId" key for a single
							// StandardCostHelper call.
							List<Map<String, Object>> params = paramsMap.get(paramKey);
							if (null == params || params.size() == 0){
								params = new ArrayList<>(16);
								params.add(param);
								paramsMap.put(paramKey, params);
							} else {
								params.add(param);
							}

							// The dataset row uses the cost type matched from the org tables,
							// while the second loop uses billCostTypeMap; both refer to the same
							// entry.
							billMatCostDataSetBuilder.append(new Object[] { entryId, costTypeId, materialId,
									auditdate, bookdate });
						} 
					} 
				}
			}
		}

		// With element costing, every standard price row keeps its own element and sub-element
		// key; a later row with the same key overwrites an earlier one.
		if (calByCostElement) {
			// 按子要素取标准成本
			try (DataSet dataSet = new StandardCostHelper().getStandardCost(paramsMap, false)) {
				
				try (DataSet billDs = billMatCostDataSetBuilder.build()) {
					// 业务日期在生效日期和失效日期之间的标准成本才有效
					DataSet matCostDs = billDs.join(dataSet, JoinType.INNER)
							.on("entryid", "entryid")
							.select(new String[] { "entryid", "material", "auditdate", "bookdate" },
							new String[] { "effectdate", "expdate", "element", "subelement", "standardprice", "id" })
							.finish().where("effectdate <= bookdate and expdate > bookdate");
					for (Row row : matCostDs) {
						long costElementId = row.getLong("element");
						long costSubElementId = row.getLong("subelement");
						
						BigDecimal unitStandardcost = row.getBigDecimal("standardprice"); // 单位标准成本
						
						Long entryId = row.getLong("entryid");
						String entryMatSubKey = entryId + "|" + costElementId + "|" + costSubElementId;
						entryStandardCostMap.put(entryMatSubKey, new Object[] { unitStandardcost });
						
						Long matCostId = row.getLong("id");
						// Only one material cost id is kept per entry; the last matching row wins.
						entryMatCostIdMap.put(entryId, matCostId);
					}
				}
			}
		} else {
			// Without element costing, all price rows of an entry collapse into a single sum
			// stored under the default material element pair.
			Long[] defaultMaterialElements = CostElementHelper.getDefaultMaterialElements();
			try (DataSet dataSet = new StandardCostHelper().getStandardCost(paramsMap, false)) {
				try (DataSet billDs = billMatCostDataSetBuilder.build()) {
					// 按业务日期筛选，并按分录汇总单位标准成本
					DataSet matCostDs = billDs.join(dataSet, JoinType.INNER)
							.on("entryid", "entryid")
							.select(new String[] { "entryid", "costtype", "material", "auditdate", "bookdate" },
							new String[] { "effectdate", "expdate", "standardprice", "id" })
							.finish().where("effectdate <= bookdate and expdate > bookdate");
					// Sums the price per entry, cost type, material and material cost id; for
					// example, rows of 3 and 2 give a unit standard cost of 5.
					matCostDs = matCostDs.groupBy(new String[] {"entryid","costtype","material","id"}).sum("standardprice").finish();
					for (Row row : matCostDs) {
						long costSubElementId = defaultMaterialElements[0];
						long costElementId = defaultMaterialElements[1];
						BigDecimal unitStandardcost = row.getBigDecimal("standardprice"); // 单位标准成本
						if (unitStandardcost == null) {
							unitStandardcost = BigDecimal.ZERO;
						}
						Long entryId = row.getLong("entryid");
						String entryMatSubKey = entryId + "|" + costElementId + "|" + costSubElementId;
						entryStandardCostMap.put(entryMatSubKey, new Object[] { unitStandardcost });
						
						Long matCostId = row.getLong("id");
						entryMatCostIdMap.put(entryId, matCostId);
					}
				}
			}
		}
		
		// Rows of {unitStdCost, stdAmount, entryId, elementId, subElementId}, written to sub-rows
		// after the loop.
		List<Object[]> paramList = new ArrayList<>(1024);
		
		Set<Long> notUpdBalBizTypes = CommonSettingHelper.getNotUpdBalBizType();
		// 无法从标准成本中取到任何数据的物料
		Set<Long> allStdCostZeroMatIds = new HashSet<>(16);
		// 回写标准成本
		for (DynamicObject info : infos) {
			Long invscheme = getBaseId(info, "invscheme");
            Long bizType = getBaseId(info, "biztype");
            if (!(notUpdBalBizTypeIdSet.contains(bizType) || isCalInvSchemeIds.contains(invscheme))) {
            	continue;
            }
			calOrgId = info.getLong("calorg_id");
			Boolean isGetStdCost = getSysParamsIsGetStdCost(calOrgId);
			costAccountId = info.getLong("costaccount_id");
			Boolean enableStdCost = enableStandCostMap.get(costAccountId);
			Date auditdate = info.getDate("auditdate");
			Date bookdate = info.getDate("bookdate");
			bookdate = getStandardCostDate(auditdate, bookdate);
			// Not-update-balance business types are checked by biztype_id, against a fresh copy of
			// the setting.
			boolean notUpdBalance = notUpdBalBizTypes.contains(info.getLong("biztype_id"));
			// 业务单据id ，成本类型id, 材料id
			Map<Long, Map<Long, Set<Long>>> bizBillIdCostTypeMatIdsMap = new HashMap<>(16);
			Set<Long> costTypeIds = new HashSet<>(16);
			
			for (DynamicObject entry : info.getDynamicObjectCollection("entry")) {
				Long invtype = entry.getLong("invtype_id");
				if (!(notUpdBalBizTypeIdSet.contains(bizType) || isCalInvTypeIds.contains(invtype))) {
					continue;
				}
				String accountType = entry.getString("accounttype");
				if (enableStdCost || AccountTypeEnum.STANDARDCOST.getValue().equals(accountType) || isGetStdCost) {
					// 金额精度
					int amtPrecision = costTypeAccountMap.get(costAccountId) == null ? 6
							: costTypeAccountMap.get(costAccountId).getInt("costtype.currency.amtprecision");
					
					// Comes from the bill-level lookup, not from costTypeInfo.
					long costTypeId = billCostTypeMap.get(info.getLong("id"));
					
					costTypeIds.add(costTypeId);
					
					long entryId = entry.getLong("id");
					List<DynamicObject> detailList = detailMap.get(entryId);
					if (detailList == null) {
						// Entries without sub-rows get no standard amounts and no zero-cost error.
						continue;
					}
					boolean stdAmtHasNotZero = false;
					for (DynamicObject detail : detailList) {
						long costElementId = detail.getLong("costelement_id");
						long costSubElementId = detail.getLong("costsubelement_id");
						String subEleType = subElesTypeMap.get(costSubElementId);
						
						BigDecimal standardcost = BigDecimal.ZERO; // 标准成本
						BigDecimal[] unitStdCost = new BigDecimal[1];
						unitStdCost[0] = BigDecimal.ZERO;
						// For not-update-balance types, only type-005 sub-rows receive a standard
						// amount; the others get no row here and keep their values.
						if(notUpdBalance){
							// 不更新余额时只处理类型为005的从要素
							if (!"005".equals(subEleType)) {
								continue;
							}
							standardcost = getStdCost(entryStandardCostMap, paramList, amtPrecision,
									costTypeId, bookdate, entry, costElementId, costSubElementId,unitStdCost);
							handleEntryStd(entryId, detail, costSubElementId, subEleType, standardcost, true);
						} else {
							standardcost = getStdCost(entryStandardCostMap, paramList, amtPrecision,
									costTypeId, bookdate, entry, costElementId, costSubElementId,unitStdCost);
							handleEntryStd(entryId, detail, costSubElementId, subEleType, standardcost, false);
						}
						// A single non-zero unit standard cost on any sub-row is enough to clear
						// the entry from the zero-cost list.
						if (unitStdCost[0].compareTo(BigDecimal.ZERO) != 0) {
							stdAmtHasNotZero = true;
						}
					}
					// Only balance-updating entries are reported when every sub-element's unit
					// standard cost is zero.
					if (!stdAmtHasNotZero && !notUpdBalance) {
						long matId = entry.getLong("material_id");
						allStdCostZeroMatIds.add(matId);
						Long bizBillId = info.getLong("bizbillid");
						bizBillIdCostTypeMatIdsMap.putIfAbsent(bizBillId, new HashMap<>(16));
						Map<Long,Set<Long>> costTypeMatIdsMap =  bizBillIdCostTypeMatIdsMap.get(bizBillId);
						costTypeMatIdsMap.putIfAbsent(costTypeId, new HashSet<>(16));
						costTypeMatIdsMap.get(costTypeId).add(matId);
					}
				}
			}
			// Runs once per record; a record with no reported materials adds nothing to errMap.
			checkAllStdCostZero(allStdCostZeroMatIds, bizBillIdCostTypeMatIdsMap, costTypeIds);
		}

		for (Object[] param : paramList) {
			Object unitStdCost = param[0];
			Object stdCost = param[1];
			Object entryId = param[2];
			Object subEle = param[4];
			
			// Every queued sub-element is written, including those without a match, which get
			// zero.
			DynamicObject detailDyc = entryDetailMap.get(entryId+","+subEle);
			detailDyc.set("sub_unitstandardcost", unitStdCost);
			detailDyc.set("sub_standardcost", stdCost);
		}
		// Entries with a matched material cost record are linked to it and marked as taking
		// standard cost, unless they are disassembly price adjustments or already use the get-cost
		// specification.
		if(!entryMatCostIdMap.isEmpty()){
			for (Map.Entry<Long, Long> entry : entryMatCostIdMap.entrySet()) {
				Long entryid = entry.getKey();
				Long matCostId = entry.getValue();
				DynamicObject entryDy = entryMap.get(entryid);
				if(entryDy != null){
					entryDy.set("matcostid", matCostId);
					String costpricesource = entryDy.getString("costpricesource");
					// Reduced by getLastByCostPriceSource before the checks, as at construction.
					costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
					String bizEntityObject = entrybizEntityObjectMap.get(entryid);
					if (CostPriceSourceTypeHelper.checkDisassemAdjustCostprice(bizEntityObject, costpricesource)) {
						// 拆卸调价的分录不重新设置成本获取方式
						continue;
					}
					
					if (StringUtils.isEmpty(costpricesource)
							|| !costpricesource.contains(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue())) {
						// 非成本获取方式时，匹配到标准成本则设置成本获取方式为标准成本
						entryDy.set("costpricesource", CostPriceSourceTypeEnum.getCostPriceSourceValue(CostPriceSourceTypeEnum.STAND_COST_SPECIFICATION.getValue()));
						entryDy.set("designatedcost", CostPriceSourceTypeEnum.STAND_COST_SPECIFICATION.getDesignated());
					}
				}
			}
		}
	}

	/**
	 * Prefers the value of the field itself when it is a non-zero Long, otherwise reads the "_id"
	 * field. For example, with a value of 0L it falls back to the "_id" value.
	 */
	private Long getBaseId(DynamicObject info, String baseIdKey) {
		Long baseId = info.getLong(baseIdKey + "_id");
		Object baseIdObj = info.get(baseIdKey);
		if (baseIdObj instanceof Long) {
			if (!((Long) baseIdObj).equals(0L)) {
				baseId = (Long) baseIdObj;
			}
		}
		return baseId;
	}

	/**
	 * Indexes every entry and sub-row of this.recordDycs. entryMap and entryDetailMap are never
	 * cleared, so repeated calls overwrite existing keys, while detailMap is recreated. Two
	 * sub-rows of one entry with the same sub-element both appear in detailMap, but only the last
	 * one is kept in entryDetailMap.
	 */
	private void cacheDetailDyc() {
		DynamicObjectCollection detailColl = new DynamicObjectCollection();
		for (DynamicObject recDyc : recordDycs) {
			DynamicObjectCollection entryDycs = recDyc.getDynamicObjectCollection("entry");
			for (DynamicObject entryDyc : entryDycs) {
				Long entryId = entryDyc.getLong("id");
				entryMap.put(entryId, entryDyc);
				DynamicObjectCollection subEntryDycs = entryDyc.getDynamicObjectCollection("subentrycostelement");
				detailColl.addAll(subEntryDycs);
			}
		}
		int cSize = detailColl.size();
		detailMap = new HashMap<>(cSize);
		for (DynamicObject detail : detailColl) {
			// The entry id comes from the sub-row's parent primary key, matching the key used for
			// entryMap.
			long entryId = (Long) ((DynamicObject) detail.getParent()).getPkValue();
			if (detailMap.containsKey(entryId)) {
				detailMap.get(entryId).add(detail);
			} else {
				List<DynamicObject> list = new ArrayList<>(16);
				list.add(detail);
				detailMap.put(entryId, list);
			}
			entryDetailMap.put(entryId+","+detail.getLong("costsubelement_id"), detail);
		}
	}

	/**
	 * Looks up material numbers and cost type names and numbers, then builds one message per
	 * business bill. Each cost type lists its materials as 【number】 joined by commas. A cost type
	 * id of 0 gives the missing-cost-type message; any other id gives the all-zero-standard-cost
	 * message. Each bill's text is stored with code "3".
	 */
	private void checkAllStdCostZero(Set<Long> allStdCostZeroMatIds,
			Map<Long, Map<Long,Set<Long>>> bizBillIdCostTypeMatIdsMap, Set<Long> costTypeIds) {
		QFilter materialFilter = new QFilter("id", "in", allStdCostZeroMatIds);
		Map<Long,String> materialNumMap = new HashMap<>(16);
		try(DataSet materialDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"bd_material", "id,number", materialFilter.toArray(), null)){
			for (Row row : materialDS) {
				Long matId = row.getLong("id");
				String number = row.getString("number");
				materialNumMap.put(matId, number);
			}
		}
		Map<Long,String> costTypeNameMap = new HashMap<>(16);
		Map<Long,String> costTypeNumMap = new HashMap<>(16);
		
		for (Map.Entry<Long, Map<Long, Set<Long>>> bizBillMapEntry : bizBillIdCostTypeMatIdsMap.entrySet()) {
			Map<Long, Set<Long>> costTypeMatIdsMap = bizBillMapEntry.getValue();
			for (Map.Entry<Long, Set<Long>> mapEntry : costTypeMatIdsMap.entrySet()) {
				Long costtypeId = mapEntry.getKey();
				// Adds to the caller's set, so the cost type query covers these ids as well.
				costTypeIds.add(costtypeId);
			}
		}
		
		QFilter costTypef = new QFilter("id", "in", costTypeIds);
		try(DataSet costTypeDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), 
				"cad_costtype", "id,name,number", costTypef.toArray(), null)){
			for (Row row : costTypeDs) {
				Long costType = row.getLong("id");
				String name = row.getString("name");
				String number = row.getString("number");
				costTypeNameMap.put(costType, name);
				costTypeNumMap.put(costType, number);
			}
		}
		
		Set<String> materialNames = new HashSet<>(16);
		for (Map.Entry<Long, Map<Long, Set<Long>>> bizBillMapEntry : bizBillIdCostTypeMatIdsMap.entrySet()) {
			Long bizBillId = bizBillMapEntry.getKey();
			Map<Long, Set<Long>> costTypeMatIdsMap = bizBillMapEntry.getValue();
			StringBuilder msg = new StringBuilder();
			for (Map.Entry<Long, Set<Long>> mapEntry : costTypeMatIdsMap.entrySet()) {
				Long costtypeId = mapEntry.getKey();
				Set<Long> materialIds = mapEntry.getValue();
				String costTypeName = costTypeNameMap.get(costtypeId);
				String costTypeNum = costTypeNumMap.get(costtypeId);
				costTypeNum = costTypeNum == null ? "" : costTypeNum;
				costTypeName = costTypeName == null ? "" : costTypeName;
				// The set is reused and cleared for each cost type so materials do not carry over
				// between groups.
				materialNames.clear();
				for (Long matId : materialIds) {
					String materialNum = materialNumMap.get(matId);
					materialNames.add("【" + materialNum + "】");
				}
				if (!materialNames.isEmpty()) {
					String errorMsg;
					if(null == costtypeId || costtypeId == 0L) {
						errorMsg = String.format(ResManager.loadKDString("物料“%1$s”的单据对应的成本账簿未找到对应的成本类型，请检查“存货核算>基础配置>核算配置>成本类型与组织对应表”数据是否正确。", "SyncBizBill4AuditServiceProcess_32", "fi-cal-business", new Object[0]), String.join(",", materialNames));
						msg.append(errorMsg);
					} else {
						errorMsg = String.format(ResManager.loadKDString("物料“%1$s”与成本类型为“%2$s”的物料成本信息，对应子要素的标准成本都为0。", "SyncBizBill4AuditServiceProcess_31", "fi-cal-business", new Object[0]), String.join(",", materialNames), costTypeNum+" ["+costTypeName+"]");
						msg.append(errorMsg);
					}
				}
			}
			// Keeps any error already recorded for the bill.
			errMap.putIfAbsent(bizBillId, new SynBillErrInfo("3", msg.toString()));
		}
	}

	/**
	 * Fills isCalInvSchemeIds and isCalInvTypeIds from cached records flagged isforwardamount.
	 */
	private void cacheInvSchemeAndInvTypeInfos() {
		// 缓存结转金额的库存事务
		QFilter invSchemeFilter = new QFilter("isforwardamount", "=", true);
		DynamicObject[] invSchemeDycs = BusinessDataServiceHelper.loadFromCache(
				EntityMetadataCache.getDataEntityType("im_invscheme"), invSchemeFilter.toArray()).values()
				.toArray(new DynamicObject[0]);
		for (DynamicObject o : invSchemeDycs) {
			isCalInvSchemeIds.add(o.getLong("id"));
		}
		// 缓存结转金额的存货类型
		QFilter invTypeFilter = new QFilter("isforwardamount", "=", true);
		DynamicObject[] invTypeDycs = BusinessDataServiceHelper.loadFromCache(
				EntityMetadataCache.getDataEntityType("bd_invtype"), invTypeFilter.toArray()).values()
				.toArray(new DynamicObject[0]);
		for (DynamicObject o : invTypeDycs) {
			isCalInvTypeIds.add(o.getLong("id"));
		}
	}
	
	
	/**
	 * Returns auditdate when either input is null. When both fall on the same day, it returns the
	 * book day at the audit hour, minute and second; for example, an audit at 14:30:05 gives the
	 * book day at 14:30:05. Otherwise, it returns the end of the book day as given by
	 * DateUtils.getDayEndTime.
	 */
	public static Date getStandardCostDate(Date auditdate,Date bookdate){
		if (null == auditdate || null == bookdate){
			return auditdate;
		}
		
		if (DateUtils.isTheSameDay(auditdate, bookdate)) {
			bookdate = DateUtils.getDayStartTime(bookdate);
			int hour = DateUtils.getIntByDate(auditdate, Calendar.HOUR_OF_DAY);
			int minute = DateUtils.getIntByDate(auditdate, Calendar.MINUTE);
			int second = DateUtils.getIntByDate(auditdate, Calendar.SECOND);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(bookdate);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, second);
			bookdate = calendar.getTime();
		} else {
			bookdate = DateUtils.getDayEndTime(bookdate);
		}
		return bookdate;
	}
	
	/**
	 * 是否启用获取最新标准成本,核算组织维度,参数isgetstdcost
	 */
	private Boolean getSysParamsIsGetStdCost(Long calOrgId) {
		// A null parameter result is stored, but the next call reads null again and queries once
		// more.
		Boolean result = calOrgIdIsGetStdCostMap.get(calOrgId);
		if(result == null){
			result = (Boolean)ParamsHelper.getAppParam(calOrgId, "isgetstdcost");
			calOrgIdIsGetStdCostMap.put(calOrgId, result);
		}
		return result;
	}
	
	/**
	 * 缓存成本账户是否启用标准成本，缓存业务单据分录主键及分录成本获取方式
	 */
	private void cacheAcctEnableStandCostMap(DynamicObject[] recordDycs) {
		Set<Object> costAccountIds = new HashSet<>(16);
		for (DynamicObject info : recordDycs) {
			costAccountIds.add(info.get("costaccount_id"));

			// 业务单据实体编码
			String bizentityobject = info.getString("bizentityobject_id");

			DynamicObjectCollection entryDycs = info.getDynamicObjectCollection("entry");
			for (DynamicObject entryDyc : entryDycs) {
				Long entryId = entryDyc.getLong("id");
				String costpricesource = entryDyc.getString("costpricesource");
				// Only the value reduced by getLastByCostPriceSource is kept.
				costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
				entrybizEntityObjectMap.put(entryId, bizentityobject);
				entryBizCostPriceSourceMap.put(entryId, costpricesource);
			}
		}
		QFilter acctf = new QFilter("id", "in", costAccountIds);
		DynamicObject[] costAccountDycs = BusinessDataServiceHelper
				.loadFromCache(EntityMetadataCache.getDataEntityType("cal_bd_costaccount"), acctf.toArray())
				.values()
				.toArray(new DynamicObject[0]);
		for (DynamicObject costAccountDyc : costAccountDycs) {
			Long id = costAccountDyc.getLong("id");
			Boolean enableStandCost = costAccountDyc.getBoolean("enablestandardcost");
			enableStandCostMap.put(id, enableStandCost);
		}
	}

	/**
	 * 从entryStandardCostMap中获取标准成本金额
	 * 
	 * @return 标准成本金额（按成本类型币别的金额精度）
	 */
	private BigDecimal getStdCost(Map<String, Object[]> entryStandardCostMap, List<Object[]> paramList,
			int amtPrecision, long costTypeId, Date bookdate, DynamicObject entry, long costElementId,
			long costSubElementId, BigDecimal[] unitStdCost) {
		// On a key match, the amount is unit standard cost times baseqty, rounded half up to
		// amtPrecision; for example, 2.5 × 3 at precision 2 gives 7.50. A param row is appended
		// even with no match, carrying zero unit and zero amount. The unit cost is also returned
		// through unitStdCost[0].
		BigDecimal standardcost = BigDecimal.ZERO; // 标准成本
		BigDecimal unitStandardCost = BigDecimal.ZERO; // 单位标准成本
		
		long entryId = entry.getLong("id");
		String entryMatSubKey = entryId + "|" + costElementId + "|" + costSubElementId;
		if (entryStandardCostMap.containsKey(entryMatSubKey)) {
			unitStandardCost = (BigDecimal) entryStandardCostMap.get(entryMatSubKey)[0];
			if (unitStandardCost == null) {
				unitStandardCost = BigDecimal.ZERO;
			}
			
			BigDecimal baseQty = entry.getBigDecimal("baseqty"); // 基本数量
			standardcost = unitStandardCost.multiply(baseQty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP); // 标准成本
			
			unitStdCost[0] = unitStandardCost;
		}
		// The row layout matches the write loop, which reads param[4] as the sub-element id.
		paramList.add(new Object[] { unitStandardCost, standardcost, entryId, costElementId, costSubElementId });
		return standardcost;
	}
	
	/**
	 * The gathered type is "001" normally and "005" for not-update-balance types. Matching
	 * sub-elements add their amount to the entry's material total and join entryMatSubElesMap; for
	 * example, two 001 rows of 4 and 6 give a total of 10. Other types go to entryNotMatSubElesMap
	 * only when the balance is updated.
	 */
	private void handleEntryStd(long entryId, DynamicObject detail, long costSubElementId, 
			String subEleType,BigDecimal standardcost,boolean notUpdBalance) {
		String gatherSubEle = "001";
		if(notUpdBalance){
			gatherSubEle = "005";
		}
		if(gatherSubEle.equals(subEleType)){
			BigDecimal matEleAmount = entryMatEleStdAmtMap.get(entryId);
			if(matEleAmount != null){
				entryMatEleStdAmtMap.put(entryId, matEleAmount.add(standardcost));
			} else {
				entryMatEleStdAmtMap.put(entryId, standardcost);
			}
			entryMatSubElesMap.putIfAbsent(entryId, new HashSet<Long>(16));
			entryMatSubElesMap.get(entryId).add(costSubElementId);
		} else if(!notUpdBalance){
			entryNotMatSubElesMap.putIfAbsent(entryId, new HashSet<Long>(16));
			entryNotMatSubElesMap.get(entryId).add(costSubElementId);
		}
	}
	
	/**
	 * Finds the default sub-elements of types 002 and 005 with syncflag 1 and joins each to its
	 * element through cad_elementdetail. The result maps the type to {subElementId, elementId}; a
	 * later row of the same type overwrites an earlier one.
	 */
	private Map<String, Long[]> getDefaultSubElementTypeMap() {
		Map<String, Long[]> subElementTypeMap = new HashMap<>(16);
		QFilter defaultf = new QFilter("defaultvalue", "=", true);
		QFilter subTypef = new QFilter("type", "in", new String[]{"002","005"});
		QFilter q = new QFilter("syncflag", "=", "1");
		DataSet subElementDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), 
				"cad_subelement", "id,type", new QFilter[] {defaultf,subTypef,q}, null);
		DataSet detailDs = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
				"cad_elementdetail", "element,subelement", null, null);
		DataSet subElementTypeDs = subElementDs.join(detailDs)
			.on("id", "subelement")
			.select(new String[] {"id","type"},new String[] {"element"})
			.finish();
		try(DataSet minus = subElementTypeDs){
			for (Row row : minus) {
				subElementTypeMap.put(row.getString("type"), new Long[] {row.getLong("id"),row.getLong("element")});
			}
		}
		return subElementTypeMap;
	}
	
	/**
	 * Appends a fee row to the type-002 default when the fee amount is non-zero, and a process row
	 * to the type-005 default when the unit process cost is non-zero. The stored pair is swapped
	 * into the param order {…, elementId, subElementId}.
	 */
	private void syncSubEleActCost(List<Object[]> actualParamList, Map<String, Long[]> subElementTypeMap,
			DynamicObject entry, long entryId) {
		BigDecimal feeCost = entry.getBigDecimal("fee"); // 费用子要素成本
		BigDecimal feeUnitActualCost = entry.getBigDecimal("unitfee"); // 费用子要素单位实际成本
		if (feeCost.compareTo(BigDecimal.ZERO) != 0) {
			Long[] feeSubElement = subElementTypeMap.get("002");
			if (feeSubElement != null) {
				actualParamList.add(new Object[] {feeUnitActualCost,feeCost,entryId,feeSubElement[1],feeSubElement[0]});
			}
		}
		
		BigDecimal processCost = entry.getBigDecimal("processcost");
		BigDecimal processUnitActualCost = entry.getBigDecimal("unitprocesscost");
		if (processUnitActualCost.compareTo(BigDecimal.ZERO) != 0) {
			Object[] processSubElement = subElementTypeMap.get("005");
			if (processSubElement != null) {
				actualParamList.add(new Object[] {processUnitActualCost,processCost,entryId,processSubElement[1],processSubElement[0]});
			} 
		}
	}
	
	/**
	 * Returns false for purchase and outsourcing entities. When the actual cost equals the
	 * material standard total or is zero, non-material sub-elements are queued; when it is zero,
	 * material sub-elements are queued too. For example, with a total of 10: an actual cost of 10
	 * queues only non-material sub-elements, 0 queues all, and 8 queues none and returns false.
	 */
	private boolean matZeroStd2Act(List<Object[]> matStd2ActParamList, String entityNum, 
			BigDecimal actualCost, long entryId) {
		boolean isUpdateFlag = false;
		// 采购 委外 委外入库跳过
		if (purOutSourceBills.contains(entityNum)) {
			return false;
		}
		BigDecimal matEleAmt = entryMatEleStdAmtMap.get(entryId);
		
		// Without a recorded material total, only a zero actual cost can trigger back-calculation.
		boolean matStdEqualAct = matEleAmt != null 
				&& actualCost.compareTo(matEleAmt) == 0;
		Set<Long> notMatSubEles = entryNotMatSubElesMap.get(entryId);
		
		boolean actAmtZero = actualCost.compareTo(BigDecimal.ZERO) == 0;
		
		// 实际成本为0或等于材料从要素标准成本合计时，其他从要素按标准成本倒算实际成本
		boolean setStd2Act = matStdEqualAct || actAmtZero;
		if (setStd2Act && notMatSubEles != null) {
			for (Long notMatSubEle : notMatSubEles) {
				matStd2ActParamList.add(new Object[] { entryId, notMatSubEle });
				isUpdateFlag = true;
			}
		}

		// 实际成本为0时，材料从要素也按标准成本倒算实际成本
		Set<Long> matSubEles = entryMatSubElesMap.get(entryId);
		if (actAmtZero && matSubEles != null) {
			for (Long matSubEle : matSubEles) {
				matStd2ActParamList.add(new Object[] { entryId, matSubEle });
				isUpdateFlag = true;
			}
		}
		return isUpdateFlag;
	}

	/**
	 * Replaces the map that checkAllStdCostZero fills, so the caller can gather errors across
	 * instances.
	 */
	public void setErrMap(Map<Long, SynBillErrInfo> errMap) {
		this.errMap = errMap;
	}

	public Map<Long, SynBillErrInfo> getErrMap() {
		return errMap;
	}
	
	/**
	 * Maps each sub-element id with syncflag 1 to its type code; the type checks in other methods
	 * depend on this map.
	 */
	private void cacheSubElesType() {
		QFilter q = new QFilter("syncflag", "=", "1");
		Map<Object, DynamicObject> subEleDycs = BusinessDataServiceHelper.loadFromCache(
				EntityMetadataCache.getDataEntityType("cad_subelement"), new QFilter[] { q });
		for (DynamicObject subEleDyc : subEleDycs.values()) {
			subElesTypeMap.put((Long) subEleDyc.getPkValue(), subEleDyc.getString("type"));
		}
		
	}

	public Map<Long, SynBillErrInfo> getNoCostTypeErrMap() {
		return noCostTypeErrMap;
	}

	/**
	 * 增加实际成本的获取方式
	 * @return 是否已保存成本回写单，需要重新加载
	 */
	private boolean handleCostPriceScheme(Map<Long, Set<DynamicObject>> costRecordMap, Map<Long, String> entryCostPriceSourceMap, Map<Long, Boolean> calByCostElementMap) {
		// 是否保存过数据，需要重新加载成本回写单
		boolean isSubmitSave = false;
    	if (costRecordMap == null || costRecordMap.isEmpty()) {
    		return isSubmitSave;
    	}
    	
        // 取最大的业务日期
    	Date maxBookDate = null;
    	// 同一个组织只需判断一次参数
    	Set<Long> calOrgIds = new HashSet<>(16);
    	Set<Long> allCalOrgIds = new HashSet<>(16);
    	// 获取最新单位成本的业务单据
    	Set<Long> bizBillIds = new HashSet<>(16);
    	
    	// 分录id, 基本数量
		Map<Long, BigDecimal> entryBaseQtyMap = new HashMap<>(16);
		// 分录金额精度
		Map<Long, Integer> entryAmtPrecision = new HashMap<>(16);
		Map<Long, String> entryIdCostPriceSorceStrMap = new HashMap<>(16);
    	
		for (Map.Entry<Long, Set<DynamicObject>> mapEntry : costRecordMap.entrySet()) {
			Long bizBillId = mapEntry.getKey();
			Set<DynamicObject> infos = mapEntry.getValue();
			for (DynamicObject info : infos) {
				long orgId = info.getLong("calorg_id");
				
				Date bookDate = info.getDate("bookdate");
				if (maxBookDate == null || bookDate.after(maxBookDate)) {
					maxBookDate = bookDate;
				}
				// isgetprice is read once per org; a bill is included when any of its records
				// belongs to an enabled org. For example, with org A enabled and org B disabled,
				// bills under A are included and bills only under B are not.
				if (allCalOrgIds.add(orgId)) {
					boolean isGetPrice = (Boolean) ParamsHelper.getAppParam(orgId, "isgetprice");
					if (isGetPrice) {
						calOrgIds.add(orgId);
						bizBillIds.add(bizBillId);
					}
				} else if (calOrgIds.contains(orgId)) {
					bizBillIds.add(bizBillId);
				}
				// Every entry of a record uses the record's local currency precision.
				int amtPrecision = info.getInt("localcurrency.amtprecision");
				for (DynamicObject entryrow : info.getDynamicObjectCollection("entry")) {
					entryBaseQtyMap.put(entryrow.getLong("id"), entryrow.getBigDecimal("baseqty"));
					entryAmtPrecision.put(entryrow.getLong("id"), amtPrecision);
					entryIdCostPriceSorceStrMap.put(entryrow.getLong("id"), entryrow.getString("costpricesource"));
				}
			}
		}
		
		// Without an enabled org, no save or price fetch happens.
		if (calOrgIds.isEmpty()) {
			return isSubmitSave;
		}
		
		if (syncPrice) {
			// Records are flattened and deduplicated before saving.
			DynamicObject[] dynamicObjects = costRecordMap.values().stream().flatMap(Collection::stream)
					.collect(Collectors.toSet())
					.toArray(new DynamicObject[0]);
			if (dynamicObjects.length > 0) {
				SaveServiceHelper.save(dynamicObjects);
				// A save here makes handle() reload the records, which discards unsaved in-memory
				// changes from later stages.
				isSubmitSave = true;
			}
		}
		
		// 成本价格
		CostPrice4SyncBillHelper helper = new CostPrice4SyncBillHelper(bizBillEntityName, bizBillEntryKey, bizBillIds, calOrgIds,
				maxBookDate);
		List<CostPriceResultInfo> resultInfosTemp = helper.getCostPrice();
		List<CostPriceResultInfo> resultInfos = new ArrayList<>(16);
		if (resultInfosTemp != null && resultInfosTemp.size() > 0) {
			for (CostPriceResultInfo resultInfo : resultInfosTemp) {
				Long entryId = resultInfo.getEntryId();
				String costpricesource = entryBizCostPriceSourceMap.get(entryId);
				String bizEntityObject = entrybizEntityObjectMap.get(entryId);
				// Uses the cost price source captured at construction to leave out disassembly
				// price adjustments.
				if (CostPriceSourceTypeHelper.checkDisassemAdjustCostprice(bizEntityObject, costpricesource)) {
					// 拆卸调价的分录不从成本价格取数
					continue;
				}
				resultInfos.add(resultInfo);
			}
		}
		
		// Passes the filtered results, base quantities and precisions to
		// helper.updateCostRecordCost.
		helper.updateCostRecordCost(bizBillIds, entryBaseQtyMap, entryAmtPrecision, resultInfos);
		
		if (resultInfos != null && resultInfos.size() > 0) {
			for (CostPriceResultInfo costPriceResultInfo : resultInfos) {
				boolean isSuccess = costPriceResultInfo.isSuccess();
				if (isSuccess) {
					Long entryId = costPriceResultInfo.getEntryId();
					String costpricesource = entryIdCostPriceSorceStrMap.get(entryId);
					boolean isUpdateFromExpCalcute = CostPriceSourceTypeHelper.isUpdateFromExpCalcute(auditType, costpricesource);
					// Entries owned by expense calculation keep their source; the recorded values
					// take effect only when the records are reloaded.
					if (!isUpdateFromExpCalcute) {
						entryCostPriceSourceMap.put(entryId, CostPriceSourceTypeEnum.getCostPriceSourceValue(
								CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue()));
					}
				}
			}
		}
		return isSubmitSave;
	}

	public void setBizBillEntityName(String bizBillEntityName) {
		this.bizBillEntityName = bizBillEntityName;
	}

	public void setBizBillEntryKey(String bizBillEntryKey) {
		this.bizBillEntryKey = bizBillEntryKey;
	}
	
	/**
     * 构建业务单据id和成本回写单据之间的关系
     */
    private Map<Long, Set<DynamicObject>> getCostRecDycMap() {
		// Groups records by business bill id; a bill with several cost records maps to all of
		// them.
		Map<Long, Set<DynamicObject>> costRecordMap = new HashMap<>(16);
		for (DynamicObject item : this.recordDycs) {
			Long bizBillId = item.getLong("bizbillid");
			Set<DynamicObject> recordDycs = costRecordMap.computeIfAbsent(bizBillId, k -> new HashSet<>(16));
			recordDycs.add(item);
		}
		return costRecordMap;
	}

	public void setSyncPrice(boolean syncPrice) {
		this.syncPrice = syncPrice;
	}
	
	/**
	 * 如果有执行价格同步并启用价格同步，则重新从数据库中查出成本回写单
	 */
	private DynamicObject[] reLoadCostRecFromDb(boolean enableSyncPrice, Map<Long, String> entryCostPriceSourceMap) {
		// Reloads by id with the cal_costrecord_subentity type, replacing the field, and then
		// applies the collected cost price sources. Without a reload, the array is returned
		// unchanged and entryCostPriceSourceMap is not applied.
		if (enableSyncPrice) {
			List<Long> costRecIds = new ArrayList<>(16);
			for (DynamicObject costRecDyc : recordDycs) {
				long costRecId = costRecDyc.getLong("id");
				costRecIds.add(costRecId);
			}
			recordDycs = BusinessDataServiceHelper.load(costRecIds.toArray(),
					MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity"));
			for (DynamicObject recDyc : recordDycs) {
				DynamicObjectCollection entryDycs = recDyc.getDynamicObjectCollection("entry");
				for (DynamicObject entryDyc : entryDycs) {
					Long entryId = entryDyc.getLong("id");
					String costpricesource = entryCostPriceSourceMap.get(entryId);
					if (StringUtils.isNotEmpty(costpricesource)) {
						entryDyc.set("costpricesource", costpricesource);
						// designatedcost is set only when the stored value resolves to an enum
						// constant.
						CostPriceSourceTypeEnum costPriceSourceTypeEnum = CostPriceSourceTypeEnum.getEnumByValue(costpricesource);
						if (costPriceSourceTypeEnum != null) {// 数值转枚举
							entryDyc.set("designatedcost", costPriceSourceTypeEnum.getDesignated());
						}
					}
				}
			}
		}
		return recordDycs;
	}
}
