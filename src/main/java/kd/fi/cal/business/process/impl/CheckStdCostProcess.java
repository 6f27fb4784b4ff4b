/*
 * Checks, while business bills are audited, that each inventory entry needing a standard cost has
 * a material standard cost in effect for its cost type on the lookup date, and records an error
 * per business bill when one is missing. Existing cost records for the bills are loaded first;
 * when there are none, init sets the per-entity state, createCalBill builds calc bills from the
 * enabled mapping rules, and createCostRecord builds cost records for each of the owner's cost
 * accounts. The checked entries go both into a DataSetBuilder and into query parameters grouped by
 * org and cost account. Standard costs are then queried, joined back on entryid and filtered by
 * their effect and expiry dates, which leaves the entries with no cost. Every error is gathered in
 * the errMap field and passed to addErrorMsg in doProcessor's finally block. Opening-balance bills
 * are handed to CreateInitCalBillProcess instead.
 */
package kd.fi.cal.business.process.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.builder.CostAccountCache;
import kd.fi.cal.business.builder.CostRecordBuilder;
import kd.fi.cal.business.builder.IBillNoGenerator;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.inner.CalBillInfo;
import kd.fi.cal.business.process.inner.Field;
import kd.fi.cal.business.process.inner.FieldMappingResult;
import kd.fi.cal.business.process.inner.FilterInfoChecker;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AccountTypeHelperNew;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBillRuleCheckHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostTypeHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.MulCalBillSyncRuleHelper;
import kd.fi.cal.common.helper.StandardCostHelper;
import kd.fi.cal.common.helper.SynBizBillHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.DateUtils;

/**
 * 检查标准成本插件
 */
public class CheckStdCostProcess extends AbstractBizProcessor{
	
	private static final Log logger = LogFactory.getLog(CheckStdCostProcess.class);
	/**
	 * Prefix of every Algo and queryDataSet name created in this class; each use adds a suffix
	 * naming its step.
	 */
	private final static String ALGOKEY = CheckStdCostProcess.class.getName();
	/**
	 * Selector list loaded for each enabled mapping rule in getCalBillRules: fieldmap columns feed
	 * getFieldMapping and the extension-field collection, and filter_tag feeds the filter checks
	 * and queries.
	 */
	private static final String CALRULEFIELDS = "id,number,calbill.id,calbill.number,fieldmap.calfield,fieldmap.sourcefield,fieldmap.isorgfield,fieldmap.orgtype,filter,filter_tag,fieldmap.isextendfield,errortip";
	/**
	 * Selector list for the cost accounts returned by getAllCostAccount; these rows are what
	 * createCostRecord hands to CostRecordBuilder as costAccount.
	 */
	private static final String COSTACCOUNTFIELDS = "id,name,number,calpolicy,calpolicy.currency,calpolicy.currency.amtprecision,calpolicy.currency.priceprecision,dividebasis,calpolicy.currency.number,calpolicy.currency.name,"
			+ "calpolicy.convertmode,calpolicy.exratetable,calpolicy.calbycostelement,calpolicy.supporttaxamt,calorg,calorg.name,calorg.number";
	/**
	 * Enabled cost accounts per owner id, filled lazily by getAllCostAccount; an owner with no
	 * account is cached with its empty result, so each owner is queried once for the life of this
	 * instance.
	 */
	private Map<Long, DynamicObjectCollection> costAccountMap = new HashMap<>(32);
	/**
	 * 是否参与成本核算的库存事务Set
	 */
	private Set<Long> isCalInvSchemeIds = new HashSet<>(16);

	/**
	 * 是否参与成本核算的的库存类型Set
	 */
	private Set<Long> isCalInvTypeIds = new HashSet<>(16);

	/**
	 * CalBillInfo per calc bill number, reset by init and filled by getCalBillInfo; because one
	 * instance is returned per number, it works as the key of the map built in createCalBill.
	 */
	private Map<String, CalBillInfo> calbilltypemap;
	/**
	 * Metadata of the business bill entity set by init; getFieldMapping resolves source fields and
	 * getValidEntrys builds rule filters against it.
	 */
	private MainEntityType bizbillentitytype;
	private String bizbillentityname;
	/**
	 * Entry key of the business bill, used for "<entry>.id" selectors and as the default
	 * bizbillentryid path; init sets it only after the rules are loaded.
	 */
	private String bizbillentrykey;
	/**
	 * Entity object row looked up by entity number in init and written to each new calc bill's
	 * bizentityobject field.
	 */
	private DynamicObject bizEntityObject;
	private Map<Long, Set<String>> exFieldMap = new HashMap<>(32); //key:核算单ID;value:扩展字段名称；接收可扩展字段

	/**
	 * Errors per business bill id, with codes "3", "4" or "5"; a later put for the same id
	 * replaces the earlier one unless the code appends to it. It is never cleared here, so every
	 * entry reaches addErrorMsg in doProcessor's finally block, and createCostRecord drops every
	 * bill id already in it.
	 */
	private Map<Long, SynBillErrInfo> errMap = new HashMap<>(32);
	/**
	 * Enabled mapping rules of the business entity, loaded by init; createCalBill reports every
	 * bill when this is empty.
	 */
	private Collection<DynamicObject> rules = new HashSet<>(16);
	@Override
	public void doProcessor(Map params,DynamicObject[] bizBills)
	{
		logger.info("CheckStdCostProcess deal start");

		try {
			
			// An empty batch, or one whose first bill is an opening-balance bill (im_initbill), is
			// handed to CreateInitCalBillProcess; only the first bill's entity is tested, so a
			// batch is taken to be of one entity.
			if(bizBills.length==0 || "im_initbill".equals(bizBills[0].getDataEntityType().getName())) {
				//期初数据标准成本检查
				if(params == null) {
					// params may be null; a one-slot map is created so the isAuditCheck flag can
					// be added.
					params = new HashMap<>(1);
				}
				params.put("isAuditCheck", Boolean.TRUE);
				CreateInitCalBillProcess process = new CreateInitCalBillProcess();
				process.doProcessor(params, bizBills);
				// The delegate's errors are copied into this processor's list; nothing below runs
				// for such batches.
				this.getErrors().addAll(process.getErrors());
				return;
			}
			
			
			Set<Long> idSet = new HashSet<>(bizBills.length);
			for(DynamicObject info:bizBills)
			{
				idSet.add(info.getLong("id"));
			}
			// Cost records already generated for these bills, loaded with every cost record field
			// plus the extra paths added by getCostReorcdField.
			DynamicObject[] infos = BusinessDataServiceHelper.load("cal_costrecord", getCostReorcdField(false), new QFilter("bizbillid","in",idSet).toArray());
			//单据审核日期
			Date auditdate = new Date();
			for(DynamicObject costrecord : infos) {
				// Records without an audit date get the current time, which becomes the base of
				// the standard cost lookup date below.
				if(costrecord.getDate("auditdate") == null) {
					costrecord.set("auditdate", auditdate);
				}
			}
			if(infos == null || infos.length < 1)
			{
				// No cost record exists yet. init must run first because createCalBill and
				// getFieldMapping read the entity name, metadata, rules and entry key it sets; it
				// uses only the first bill.
				init(bizBills[0]);

				//校验核算单映射规则
				CalBillRuleCheckHelper checkHelper = new CalBillRuleCheckHelper(bizbillentityname,idSet);
				// billstatus is left out of the rule check, just as createCalBill and
				// getValidEntrys strip it from the rule filters.
				checkHelper.addSkipProperty("billstatus");
				Set<Long> noCheckPassIds = checkHelper.check();
				for(Long noCheckPassId:noCheckPassIds) {
					// Bills failing the mapping rule check are removed from idSet and then from
					// the array; if none remain, nothing is checked.
					idSet.remove(noCheckPassId);
				}
				if(idSet.isEmpty()) {
					return;
				}
				List<DynamicObject> bizBillList = new ArrayList<>(16);
				for(DynamicObject bizBill:bizBills) {
					if(idSet.contains(bizBill.getLong("id"))) {
						bizBillList.add(bizBill);
					}
				}
				bizBills = bizBillList.toArray(new DynamicObject[]{});

				//生成核算单
				Map<String,List<DynamicObject>> calBillMap = this.createCalBill(bizBills);
				if(calBillMap.isEmpty()) {
					return;
				}
				//生成成本记录
				infos = this.createCostRecord(calBillMap);
				if(infos == null || infos.length < 1) {
					return;
				}
			}

			// Business types that do not update balances; records with one of these types are
			// skipped.
			Set<Long> notUpdBalBizTypeIdSet = CommonSettingHelper.getNotUpdBalBizType();

			// 参与成本核算的库存事务
			Set<Long> isCalInvSchemeIds = new HashSet<>(16);

			// 参与成本核算的库存类型
			Set<Long> isCalInvTypeIds = new HashSet<>(16);
			
			// Fills the local sets, not the fields with the same names, with the inventory schemes
			// and inventory types whose isforwardamount flag is true.
			cacheInvSchemeAndInvTypeInfos(isCalInvSchemeIds, isCalInvTypeIds);

			int cSize = infos.length;
			//取得所有成本账簿id
			Set<Object> costAccountIds = new HashSet<>(cSize);
			// Cost account ids of all records, so their standard cost flag and cost type can be
			// read in one query.
			for(DynamicObject info:infos)
			{
				costAccountIds.add(info.get("costaccount_id"));
			}

			//查询成本账簿
			QFilter q = new QFilter("id","in",costAccountIds);
			DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,enablestandardcost,costtype,costtype.name,costtype.number", q.toArray());
			
			
			// costAccountIds is never null at this point; its size only sets the initial capacity
			// of the two maps.
			int cSize1 = costAccountIds == null? 16 :costAccountIds.size();
			Map<Long, Long> billCostTypeMap = new HashMap<>(cSize1);
			Map<String, Boolean> enableStandCostMap = new HashMap<>(cSize1);

			// enableStandCostMap is keyed by the account id as a String, which matches
			// info.getString("costaccount_id") below; accounts without a cost type get no entry.
			for(DynamicObject costaccount:costAccounts)
			{
				String id = costaccount.getString("id");
				String costtype = costaccount.getString("costtype");
				Boolean enableStandCost = costaccount.getBoolean("enablestandardcost");
				//没有成本类型的账簿不处理
				if(id==null||costtype==null)
				{
					continue;
				}
				// 成本账簿是否启用标准成本
				enableStandCostMap.put(id, enableStandCost);
			}

			// Layout of one row per checked cost record entry, appended in the loop in this column
			// order.
			RowMeta rowMeta = new RowMeta(new kd.bos.algo.Field("entryid", DateType.LongType), new kd.bos.algo.Field("bizbillid", DateType.LongType),
					new kd.bos.algo.Field("costtype", DateType.LongType), new kd.bos.algo.Field("material", DateType.LongType),
					new kd.bos.algo.Field("auditdate", DateType.TimestampType), new kd.bos.algo.Field("bookdate", DateType.TimestampType));
			
			DataSetBuilder billMatCostDataSetBuilder = Algo.create(ALGOKEY + ".checkBillStdCost_createData").createDataSetBuilder(rowMeta);
			Set<Long> costTypeSet = new HashSet<>(16);
			Set<Long> materialIdSet = new HashSet<>(16);
			//key:成本记录id，value:成本类型id
			billCostTypeMap = CostTypeHelper.getCostTypeByBillAndBookDate(infos, new String[] {"auditdate", "costaccount", "calorg","storageorgunit","bookdate"}, 0);
			// Standard cost query parameters grouped by "calorgId_costAccountId"; each map
			// describes one entry, with uniqueID holding the entry id, and the query result is
			// later joined on entryid.
			Map<String, List<Map<String, Object>>> paramsMap = new HashMap<>(16);
			//取标准成本的核算维度
			Set<String> calDimensionSet = StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());
			MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");

			for (DynamicObject info : infos) {
				// 从成本记录中获取库存事务、业务类型
				Long invscheme = info.get("invscheme") instanceof DynamicObject ? info.getLong("invscheme.id") : info.getLong("invscheme");
				Long bizType = info.get("biztype") instanceof DynamicObject ? info.getLong("biztype.id") : info.getLong("biztype");

				//根据业务类型判断是否过滤
				if(notUpdBalBizTypeIdSet.contains(bizType))
				{
					continue;
				}

				Date bookdate = info.getDate("bookdate");
				// Lookup date from getStandardCostDate; it is put in the parameters and also
				// becomes the auditdate column of the appended row, which the effect-date filter
				// compares against.
				auditdate = getStandardCostDate(auditdate, bookdate);
				Long bizBillId = info.getLong("bizbillid");
				String costAccountId = info.getString("costaccount_id");
				String calorgId = info.getString("calorg_id");
				// With calorg 100 and cost account 200 the key is "100_200", so entries from every
				// record with that org and account share one parameter list.
				String paramKey = calorgId + "_" + costAccountId;//取数据的key 组织+账簿
				String storageorgunitId = info.getString("storageorgunit_id");
				Boolean enableStandCost = enableStandCostMap.get(costAccountId);
				Long costTypeId = billCostTypeMap.get(info.getLong("id"));
				DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");

				for (DynamicObject entryInfo : coll) {

					// Each entry's inventory type is paired with its record's inventory scheme;
					// both must be in the sets filled above.
					Long invtype = entryInfo.getLong("invtype_id");

					// 库存事务和库存类型都参与成本核算时才校验
					if(isCalInvSchemeIds.contains(invscheme) && isCalInvTypeIds.contains(invtype))
					{
						String accounttype = entryInfo.getString("accounttype");

						//根据是否存在标准成本来处理,如果是标准成本，也需要处理
						if(!AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype) && !enableStandCost)
						{
							continue;
						}

						Map<String, Object> param = new HashMap<>(16);
						Long materialId = entryInfo.getLong("material_id");
						// noupdatecalfields names the dimensions this entry does not update; the
						// dimension loop below skips them by a String.contains test.
						String noupdatecalfields = entryInfo.getString("noupdatecalfields");
						materialIdSet.add(materialId);
						Long entryid = entryInfo.getLong("id");
						param.put("uniqueID", entryid);
						param.put("invorg", storageorgunitId);
						param.put("date", auditdate);
						param.put("material", materialId);
						//根据核算维度信息获取标准成本
						if(calDimensionSet != null){
							for(String calDimension : calDimensionSet) {

								//不更新的核算维度不参与取标准成本
								if(StringUtils.isNotEmpty(calDimension) && noupdatecalfields.contains(calDimension))
								{
									continue;
								}
								Object value = null;

								// The property is looked up on the cost record type but its value
								// is read from the entry; when it is not found, the dimension is
								// still put, with a null value.
								IDataEntityProperty srcProperty = costRecordEntityType.findProperty(calDimension);

								if(srcProperty != null){
									// Basedata dimensions are passed as primary keys, taken from
									// the loaded object when present or else from the
									// "<dimension>_id" column.
									if(srcProperty instanceof BasedataProp){
										DynamicObject calDimensionDy = entryInfo.getDynamicObject(calDimension);
										if(calDimensionDy != null){
											value = entryInfo.getDynamicObject(calDimension).getPkValue();
										}else{
											value = entryInfo.get(calDimension + "_id");
										}
									}else{
										value = entryInfo.get(calDimension);
									}
								}
								param.put(calDimension, value);
							}
						}
						// Adds the parameter to the list for this org and account key, creating
						// the list on first use.
						List<Map<String, Object>> paramss = paramsMap.get(paramKey);//取数据的key
						if (null == paramss || paramss.size() == 0) {
							paramss = new ArrayList<>(16);
							paramss.add(param);
							paramsMap.put(paramKey, paramss);
						} else {
							paramss.add(param);
						}
						//分录id，单据id，成本类型，物料id，审核日期，账面日期
						billMatCostDataSetBuilder.append(new Object[]{entryid,bizBillId,costTypeId,materialId,auditdate,bookdate});
					}
				}
			}

			Map<Long, SynBillErrInfo> costTypeErrMap = new HashMap<>(32);
			// Resolves the cost types used by these records by org and book date and collects
			// failures; each failure is copied into errMap under the same key with code "3".
			costTypeSet = CostTypeHelper.getCostTypeByOrgAndBookDate(infos,
					new String[] {"auditdate", "costaccount", "calorg","storageorgunit","accounttype","bookdate"},costTypeErrMap,0);
			if(!costTypeErrMap.isEmpty()){
				for(Entry<Long, SynBillErrInfo> costTypeErr:costTypeErrMap.entrySet())
				{
					errMap.put(costTypeErr.getKey(),new SynBillErrInfo("3",costTypeErr.getValue().getErrorMsg()));
				}
			}

			// With no cost type, material or parameter there is nothing to check; errors gathered
			// so far are still reported by the finally block.
			if (costTypeSet.isEmpty() || materialIdSet.isEmpty() || paramsMap.isEmpty())
				return;

			// Name and number of each cost type, used in the error messages.
			Map<Long,DynamicObject> costTypeInfosMap = CostTypeHelper.getCostTypeInfos(costTypeSet);
			
			// Both datasets are closed by try-with-resources; the built dataset is used twice
			// below, the first time through copy().
			try (DataSet queryMatCostInfoDataSet = new StandardCostHelper().getStandardCost(paramsMap,true);
					DataSet billMatCostDataSet = billMatCostDataSetBuilder.build();) {

				//根据生效日期做关联，过滤数据
				DataSet dataSet=billMatCostDataSet.copy().groupBy(new String[]{"entryid","bizbillid","costtype","material","auditdate"}).finish()
						.join(queryMatCostInfoDataSet,JoinType.INNER).on("entryid", "entryid").select(new String[]{"entryid","bizbillid","costtype","material","auditdate"},new String[]{"effectdate","expdate"}).finish()
						.where("effectdate <= auditdate and expdate > auditdate");

				// Left-joins every entry row to the covered set; the selected auditdate comes from
				// the right side, so it is null exactly for entries with no standard cost in
				// effect.
				dataSet= billMatCostDataSet.join(dataSet,JoinType.LEFT).on("entryid", "entryid").select(new String[]{"entryid","bizbillid","costtype","material"},new String[]{"auditdate"}).finish();

				// Keeps the uncovered entries that have a resolved cost type; entries with a null
				// cost type are not reported by this check.
				dataSet = dataSet.where("auditdate = null and costtype is not null");

				//保存所有不存在的信息，key：单据id，value：成本类型->物料集合
				Set<Long> matIds=new HashSet<>(16);
				// Grouping by bill and then by cost type lets one message list every material
				// missing a cost for that cost type.
				Map<Long,Map<Long,Set<Long>>> noCostInfoBizBillIdCostTypeMatMaps=new HashMap<>(16);
				
				for(Row row : dataSet) {
					Long bizbillid = row.getLong("bizbillid");
					Long costType = row.getLong("costtype");
					Long matId = row.getLong("material");
					
					//key：成本类型，value：物料集合
					Map<Long,Set<Long>> noCostInfoCostTypeMatMaps= noCostInfoBizBillIdCostTypeMatMaps.get(bizbillid);
					
					if(noCostInfoCostTypeMatMaps==null){
						noCostInfoCostTypeMatMaps=new HashMap<>(16);
						noCostInfoBizBillIdCostTypeMatMaps.put(bizbillid,noCostInfoCostTypeMatMaps);
					}
					
					Set<Long> noCostInfoMatIds=noCostInfoCostTypeMatMaps.get(costType);
					if(noCostInfoMatIds==null){
						noCostInfoMatIds=new HashSet<>(16);
						noCostInfoCostTypeMatMaps.put(costType,noCostInfoMatIds);
					}
					noCostInfoMatIds.add(matId);
					matIds.add(matId);
				}
				
				// When no entry lacks a cost, the material numbers are still queried, for every
				// checked material.
				if(matIds.isEmpty())
				{
					matIds=materialIdSet;
				}
				
				Map<Long,String> materialNumMap = new HashMap<>(16);
				QFilter materialFilter = new QFilter("id", "in", matIds);
				// Material id to number, used to label the materials in the messages.
				try (DataSet materialDS = QueryServiceHelper.queryDataSet(ALGOKEY + ".checkBillStdCost_queryMaterial", "bd_material", "id,number", materialFilter.toArray(), null)) {
					for (Row row : materialDS) {
						Long matId = row.getLong("id");
						String number = row.getString("number");
						materialNumMap.put(matId, number);
					}
				}
				
				// Message template: %1$s takes the comma-joined material numbers and %2$s the cost
				// type written as "number [name]".
				String s = ResManager.loadKDString("物料“%1$s”，没有维护成本类型为“%2$s”的物料成本信息。","SyncBizBill4AuditServiceProcess_30","fi-cal-business",new Object[0]);
				
				Set<String> materialNames=new HashSet<>(16); 
				
				for(Entry<Long,Map<Long, Set<Long>>> bizBillMapEntry : noCostInfoBizBillIdCostTypeMatMaps.entrySet()){
					Long bizBillId = bizBillMapEntry.getKey();
					Map<Long, Set<Long>> noCostInfoCostTypeMatMaps = bizBillMapEntry.getValue();
					StringBuilder msg=new StringBuilder();
					
					for(Entry<Long, Set<Long>> mapEntry : noCostInfoCostTypeMatMaps.entrySet())
					{
						Long costtypeId=mapEntry.getKey();
						Set<Long> matids=mapEntry.getValue();
						
						// A cost type id with no loaded info stores a separate code "3" error for
						// the bill and skips that cost type; messages for other cost types of the
						// same bill are appended to it below.
						if(costTypeInfosMap.get(costtypeId)==null){
							String erroMsg=ResManager.loadKDString("该单据同步到核算，找不到确定的成本类型，请联系存货核算会计维护数据。","SyncBizBill4AuditServiceProcess_15","fi-cal-business",new Object[0]);
							errMap.put(bizBillId, new SynBillErrInfo("3", erroMsg));
							continue;
						}
						
						String costTypeName=costTypeInfosMap.get(costtypeId).getString("name");
						String costTypeNum=costTypeInfosMap.get(costtypeId).getString("number");
						
						// The set is reused for each cost type; as a Set it lists each material
						// number once, in no fixed order, and a material with no number found
						// shows as 【null】.
						materialNames.clear();
						for(Long matId:matids){
							String materialNum = materialNumMap.get(matId);
							materialNames.add("【"+materialNum+"】");
						}
						
						if(!materialNames.isEmpty())
						{
							// With materials M1 and M2 missing for cost type CT01 named Std, the
							// text names 【M1】,【M2】 and CT01 [Std].
							String errorMsg=String.format(s, String.join(",", materialNames),costTypeNum+" ["+costTypeName+"]");
							msg.append(errorMsg);
						}
					}
					
					if(msg.length()>0){
						// Appends to an existing error for the bill, such as the cost type error
						// stored above, so both texts are reported.
						SynBillErrInfo synBillErrInfo = errMap.get(bizBillId);
						if (synBillErrInfo == null) {
							synBillErrInfo = new SynBillErrInfo("3",msg.toString());
						} else {
							synBillErrInfo.setErrorMsg(synBillErrInfo.getErrorMsg() + msg);
						}
						errMap.put(bizBillId,synBillErrInfo);
					}
				}
			}
		} finally {
			// Runs on every exit, including early returns and thrown exceptions, so every error in
			// errMap reaches addErrorMsg keyed by business bill id.
			if (!errMap.isEmpty()) {
				for (Map.Entry<Long, SynBillErrInfo> entry : errMap.entrySet()) {
					this.addErrorMsg(entry.getKey(), entry.getValue());
				}
			}
		}
	}
	
	/**
	 * Builds one cost record per calc bill and per enabled cost account of its owner, then keeps
	 * only bills with no error anywhere. Keys of calBillMap are "billId,ownerId", for example
	 * "1001,2002". After AccountTypeHelperNew fills valuation method and calc range, any bill with
	 * an entry lacking a calc range is dropped with an error; null is returned when no bill is
	 * left.
	 */
	private DynamicObject[] createCostRecord(Map<String, List<DynamicObject>> calBillMap) {
		Long currtime = System.currentTimeMillis();
		Collection<DynamicObject> costAccounts = null;
		Map<Long, Set<DynamicObject>> costRecordMap = new HashMap<>();
		Set<DynamicObject> costRecordAllSet = new HashSet<>(16);
		Map<Long,CostAccountCache> costAccountCache=new HashMap<>();
		
		Map<Long, DynamicObject> ownerMap = new HashMap<>();
		IDGenerator cosRecIdGen = new IDGenerator("t_cal_calcostrecord");
		boolean isErr = false;
		for (Map.Entry<String,List<DynamicObject>> mapEntry : calBillMap.entrySet()) {
			Set<DynamicObject> costRecordSet = new HashSet<>(16);
			String key = mapEntry.getKey();
			// The key is split at its comma: the first part is the business bill id, the second
			// the owner id.
			long billId = Long.parseLong(key.split(",")[0]);
			Long ownerId = Long.valueOf(key.split(",")[1]);
		
			//货主的成本账簿
			costAccounts = this.getAllCostAccount(ownerId);
			// An owner without cost accounts is looked up as an org, then as a supplier, then as a
			// customer, to name it in the error; if none matches, the name part of the message is
			// empty.
			if(costAccounts.isEmpty()) {
				DynamicObject owner = ownerMap.get(ownerId);
				if(owner == null) {
					owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bos_org", "id,number,name");
				}
				if(owner == null) {
					owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bd_supplier", "id,number,name");
				}
				if(owner == null) {
					owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bd_customer", "id,number,name");
				}
				if(owner != null) {
					// Only owners that were found are cached, for later keys with the same owner.
					ownerMap.put(ownerId, owner);
				}
				String msg = String.format(ResManager.loadKDString("货主“%1$s”没有找到可用的成本账簿。","SyncBizBill4AuditServiceProcess_27","fi-cal-business",new Object[0]),
						(owner == null? "": owner.getString("number") + "（" + owner.getString("name") + "）"));
				errMap.put(billId, new SynBillErrInfo("3", msg));
				continue;
			}
			int size = costAccounts.size();
			DynamicObject calBill = null;
			// size is positive here, since an empty collection continued above.
			if(size > 0){
				List<DynamicObject> calBillList = mapEntry.getValue();
				int listSize = calBillList.size();
				boolean isSingle = (listSize == 1);

				// With several calc bills for one bill and owner, the comparator puts
				// cal_outcalbill ahead of cal_incalbill, judging only by the first argument's
				// entity name.
				if(listSize > 1)
				{
					
					Collections.sort(calBillList, new Comparator<DynamicObject>() {
						@Override
						public int compare(DynamicObject o1, DynamicObject o2) {
							if("cal_outcalbill".equals(o1.getDataEntityType().getName())) {
								return -1;
							} else if("cal_incalbill".equals(o1.getDataEntityType().getName())) {
								return 1;
							} else {
								return 0;
							}
						}
					});
				}
				isErr = false;
				currtime = System.currentTimeMillis();
				// One record per calc bill and cost account; a KDBizException stores code "3", any
				// other exception code "4", and either stops building the rest of that bill's
				// records.
				for(int i = 0; i < listSize; i++) {
					calBill = calBillList.get(i);
					String calNo = calBill.getString("billNo");
					for (DynamicObject costAccount : costAccounts) {
						// All accounts' records for one calc bill share a number: the calc bill
						// number alone when it is the only one, otherwise the number, "-" and its
						// 1-based position, e.g. CB01-1 and CB01-2 after sorting.
						IBillNoGenerator generator = new CostRecordNoGenerator(calNo, isSingle, (i + 1));
						Set<String> exFieldSet = exFieldMap.get(calBill.getLong("id"));
						try {

							CostRecordBuilder builder = new CostRecordBuilder(calBill, costAccount, exFieldSet,costAccountCache);
							DynamicObject record = builder.createCostRecord(generator,costAccountCache);
							// 使用缓存的方式填充id
							record.set("id", cosRecIdGen.getId());
							costRecordSet.add(record);
						} catch (KDBizException e) {
							errMap.put(billId, new SynBillErrInfo("3", e.getMessage()));
							isErr = true;
							break;
						} catch (Exception e) {
							errMap.put(billId, new SynBillErrInfo("4", e.getMessage()));
							isErr = true;
							break;
						}
					}
					if (isErr) {
						break;
					}
				}
				currtime = System.currentTimeMillis();
				// Only a bill whose records all built is kept; a failed bill's partial records are
				// discarded together with costRecordSet.
				if(!isErr) {
					//存货核算单据对应的成本记录
					Set<DynamicObject> set = costRecordMap.get(billId);
					if(set == null) {
						set = new HashSet<>(16);
						costRecordMap.put(billId, set);
					}
					set.addAll(costRecordSet);
				}
			}
		}
		logger.info("SyncBizBill4AuditServiceProcess-成本账簿:构造成本记录：" + (currtime - System.currentTimeMillis()));
		//清掉有报错信息的数据
		for(long id : errMap.keySet()) {
			costRecordMap.remove(id);
		}
		//没有数据返回空，直接跳出
		if(costRecordMap.isEmpty()) {
			return null;
		}
		for (Map.Entry<Long,Set<DynamicObject>> entry : costRecordMap.entrySet()) {
			for(DynamicObject info : entry.getValue())
			{
				costRecordAllSet.add(info);	
			}
		}
		
		//缓存所有参与成本核算的库存事务和库存类型
		cacheInvSchemeAndInvTypeInfos();

		logger.info("SyncBizBill4AuditServiceProcess-缓存参与存货核算的库存事务和库存类型：" + (currtime - System.currentTimeMillis()));
		currtime = System.currentTimeMillis();
		
		DynamicObject[] infos = costRecordAllSet.toArray(new DynamicObject[costRecordAllSet.size()]);

		logger.info("SyncBizBill4AuditServiceProcess-开始处理核算成本记录分录的计价方法与核算范围："+System.currentTimeMillis());
		//计价方法，核算余额取值方式，核算范围
		new AccountTypeHelperNew(infos).handleCalRangeAccountType();
		logger.info("SyncBizBill4AuditServiceProcess-不更新核算余额的业务类型id集合："+(currtime - System.currentTimeMillis()));
		currtime = System.currentTimeMillis();

		Iterator<Map.Entry<Long, Set<DynamicObject>>> it = costRecordMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, Set<DynamicObject>> entry = it.next();
			long billId = entry.getKey();
			Set<DynamicObject> set = entry.getValue();
			isErr=false;
			for(DynamicObject info : set)
			{
				Object costAccountId = info.get("costaccount_id");
				DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");
				//校验核算范围
				for(DynamicObject entryInfo : coll)
				{
					// An entry passes when calrange is set and not 0; a null or 0 value gives the
					// bill a code "3" error naming the cost account, and the bill is removed
					// through the iterator.
					if(entryInfo.get("calrange") != null && Long.parseLong(entryInfo.get("calrange").toString()) != 0) {
						continue;
					}
					// Number and name of the cost account for the message, loaded from cache by
					// id.
					DynamicObject costAccountInfo = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount", "id,number,name");
					String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”没有找到可用的核算范围。","SyncBizBill4AuditServiceProcess_28","fi-cal-business",new Object[0]), 
							costAccountInfo.getString("number") + "（" + costAccountInfo.getString("name") + "）");
					errMap.put(billId, new SynBillErrInfo("3", msg));
					isErr = true;
					break;
				}
				if(isErr) {
					break;
				}
			}
			if(isErr) {
				it.remove();
			}
		}
		if(costRecordMap.isEmpty()) {
			return null;
		}
		logger.info("SyncBizBill4AuditServiceProcess-结束处理核算成本记录分录的计价方法与核算范围："+(currtime - System.currentTimeMillis()));
		currtime = System.currentTimeMillis();
		
		// Rebuilds the result from the bills that passed, so records of removed bills are not
		// returned.
		costRecordAllSet.clear();
		for (Map.Entry<Long,Set<DynamicObject>> entry : costRecordMap.entrySet()) {
			for(DynamicObject info : entry.getValue())
			{
				costRecordAllSet.add(info);	
			}
		}
		infos = costRecordAllSet.toArray(new DynamicObject[costRecordAllSet.size()]);
		return infos;
	}

		
	/**
	 * Adds the ids of inventory schemes and inventory types whose isforwardamount flag is true to
	 * the fields; the sets only grow, so repeated calls add no duplicates.
	 */
	private void cacheInvSchemeAndInvTypeInfos() {
		//找出参与成本核算的库存事务缓存
		QFilter invSchemeFilter = new QFilter("isforwardamount", "=", true);
		DynamicObjectCollection invSchemes = QueryServiceHelper.query("im_invscheme", "id", invSchemeFilter.toArray());
		for(DynamicObject dynamicObject : invSchemes){
			isCalInvSchemeIds.add(dynamicObject.getLong("id"));	
		}
		//找出参与成本核算库存类型缓存
		QFilter invTypeFilter = new QFilter("isforwardamount", "=", true);
		DynamicObjectCollection invTypes = QueryServiceHelper.query("bd_invtype", "id", invTypeFilter.toArray());
		for(DynamicObject dynamicObject : invTypes){
			isCalInvTypeIds.add(dynamicObject.getLong("id"));	
		}
	}
	/**
	 * @param bizBills
	 * @return key:单据ID,货主 
	 * @return value:每一个单据在货主下的产生的核算单集合
	 */
	private Map<String,List<DynamicObject>> createCalBill(DynamicObject[] bizBills) {
		
		long currtime = System.currentTimeMillis();
		// Result keyed "billId,ownerId"; each list holds every calc bill type built for that bill
		// and owner. One calc bill is made per business bill, owner and calc bill type, with one
		// entry per distinct business row passing the rule filter.
		Map<String,List<DynamicObject>> costBillMap = new HashMap<>(128);
		
		//如果存货核算单据没有一个映射关系，则报错返回
		if(rules==null||rules.isEmpty())
		{
			String msg = ResManager.loadKDString("业务单据没有配置映射关系。","SyncBizBill4AuditServiceProcess_1","fi-cal-business",new Object[0]);
			for(DynamicObject info:bizBills)
			{
				errMap.put(info.getLong("id"), new SynBillErrInfo("5", msg));
			}
			return costBillMap;
		}
		
		Set<Long> idSet = new HashSet<>(bizBills.length);
		for(DynamicObject info:bizBills)
		{
			idSet.add(info.getLong("id"));
		}
		
		if(idSet.isEmpty())
		{
			return costBillMap;
		}
		
		Map<CalBillInfo,Map<String,DynamicObject>> calBillMap = new HashMap<>(128);

		//key:单据ID,value:错误信息
		Map<Long, String> unValidIdMap = new HashMap<>(16);

		//校验过滤条件
		FilterInfoChecker checker = new FilterInfoChecker(bizbillentityname, idSet);
		// The checker is created once for all bills and reconfigured per rule through
		// setBizSelector and setFilterStr.
		checker.loadSyncBillsByID();

		if(idSet.isEmpty())
		{
			return costBillMap;
		}
		
		// Holds calc bill number plus bill id; a failed add means a second rule maps the same bill
		// to the same calc bill type, and the bill is put in mulRuleBillIds.
		Set<String> genCalEntityBizBillIdStrs = new HashSet<>(16);
		Set<Long> mulRuleBillIds = new HashSet<>(16);
		//遍历规则
		for(DynamicObject rule : rules) {
			//核算单
			String calBillNumber = rule.getDynamicObject("calbill").getString("number");
			CalBillInfo calBillInfo = this.getCalBillInfo(calBillNumber);
			String calBillEntryKey = calBillInfo.getEntrykey();
			// 获取映射规则中的货主字段
			FieldMappingResult mappingResult = this.getFieldMapping(rule, calBillNumber);
			
			String ownerkey = mappingResult.getOwnerField().getTotalkey();
			Field calorgField=mappingResult.getCalOrgField();
			
			//获取货主字段所在分录的的字段
			StringBuilder bizEntryKey = new StringBuilder();
			// Derives the id path of the row holding the owner: owner key "billentry.owner" gives
			// "billentry.id", while a header owner "owner" gives "id", which is then replaced by
			// the entry key plus ".id" so rows still split per entry.
			String[] entryOwners = ownerkey.split("\\.");
			entryOwners[entryOwners.length - 1] = "id";
			for (String name : entryOwners) {
				bizEntryKey.append(name).append('.');
			}
			String bizEntryKeyStr = bizEntryKey.toString().substring(0,
					bizEntryKey.length() - 1);
			// 货主字段在表头时，以业务单据分录id区分分录
			if ("id".equals(bizEntryKeyStr)) {
				bizEntryKeyStr = bizbillentrykey + ".id";
			}
			String bizSelector = this.getBizBillSelector(mappingResult.getBizFieldSet());
			// contains is a substring test, so a selector that already holds the path is left
			// unchanged.
			if (!bizSelector.contains(bizEntryKeyStr)) {
				bizSelector += "," + bizEntryKeyStr;
			}

			// 判断单据是否满足过滤条件
			String filter = rule.getString("filter_tag");
			
			//去除单据状态字段
			filter=skipBillStatusFilter(filter);
			
			checker.setBizSelector(bizSelector);
			checker.setFilterStr(filter);
			// Filter failures from every rule are concatenated per bill into unValidIdMap; they
			// become errors only for bills that end with no calc bill.
			Map<Long, String> checkErrorInfo = checker.doCheckErrorInfo();

			for(Entry<Long, String> e:checkErrorInfo.entrySet())
			{
				long id=e.getKey();
				String msg=e.getValue();
				String errorMsg=unValidIdMap.get(id);
				if(errorMsg!=null)
				{
					errorMsg+=msg;
				}else{
					errorMsg=msg;
				}
				unValidIdMap.put(id, errorMsg);
			}
			
			// 查询满足过滤条件的货主和分录集合。返回Map:key=单据id, value= 读出的字段值
			// 由于分录可能重复，这里对分录进行了检查防止分录重复生成核算单
			Map<Long, DynamicObjectCollection> validEntryMaps = getValidEntrys(rule,idSet,bizSelector,bizEntryKeyStr);
			
			
			for (Map.Entry<Long,DynamicObjectCollection> entry : validEntryMaps.entrySet()) {
				long billId = entry.getKey();
				
				DynamicObjectCollection bizBillColl = entry.getValue();
				
				if(bizBillColl.isEmpty()) {
					continue;
				}
				//检查核算单据是否生成重复
				boolean isAddBillIdSucess = genCalEntityBizBillIdStrs.add(calBillNumber + billId);
				if(!isAddBillIdSucess){
					mulRuleBillIds.add(billId);
				}
				// Extension fields of this rule, stored in exFieldMap per calc bill id for
				// CostRecordBuilder.
				Set<String> exFieldSet = new HashSet<>();//收集扩展字段
				for(DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
					boolean isExtendField = ruleEntry.getBoolean("isextendfield");
					if(isExtendField) {
						String calFieldName = ruleEntry.getString("calfield");
						exFieldSet.add(calFieldName);
					}
				}
				
				//每一个单据已经生成的核算单，key为单据ID,货主。 货主就是核算主体、供应商、客户
				Map<String,DynamicObject> ownerMapCalBill = calBillMap.get(calBillInfo);
				if(ownerMapCalBill == null) {
					ownerMapCalBill = new HashMap<>(16);
					calBillMap.put(calBillInfo, ownerMapCalBill);
				}
				
				Map<Field,Field> headMapping = mappingResult.getHeadmap();
				Map<Field,Field> entryMapping = mappingResult.getEntrymap();
				
				int billCollSize = bizBillColl.size();
				// Generators sized to this bill's row count; only the one matching the calc bill
				// number is drawn from.
				IDGenerator inIdGenerator = new IDGenerator("t_cal_incalbill", billCollSize);
				IDGenerator outIdGenerator = new IDGenerator("t_cal_outcalbill", billCollSize);
				
				for (DynamicObject billentry : bizBillColl) {
					
					Long ownerid = billentry.getLong(ownerkey);
					
					// 采购入库单的核算组织有值时，以核算组织作为货主
					boolean isPurRecBill = "im_purreceivebill".equals(bizbillentityname);
					// For purchase receipts, a non-zero calc org from the mapped companyorg field
					// replaces the owner, so rows with different owners but the same calc org
					// share one calc bill.
					if(isPurRecBill && calorgField!=null && StringUtils.isNotEmpty(calorgField.getTotalkey()) 
							&& billentry.getLong(calorgField.getTotalkey()) != 0L) {
						
						ownerid = billentry.getLong(calorgField.getTotalkey());
					}
					
					// 判断当前单据的货主，在当前单据中，是否已经有核算单
					DynamicObject calBill = ownerMapCalBill.get((billId + "," + ownerid));
					
					// The first row for a bill and owner creates the calc bill: id from the
					// matching generator, head fields copied from this row, then business bill id,
					// entity object and status "B"; later rows only add entries.
					if (calBill == null) {
						
						long id = 0l;
						
						calBill = BusinessDataServiceHelper.newDynamicObject(calBillNumber);
						
						if("cal_outcalbill".equals(calBillNumber)) {
							id = outIdGenerator.getId();
						} else {
							id = inIdGenerator.getId();
						}
						calBill.set("id", id);
						
						for (Map.Entry<Field, Field> mapEntry : headMapping.entrySet()) {
							calBill.set(mapEntry.getKey().getProperty(),
									billentry.get(mapEntry.getValue().getTotalkey()));
						}

						for (Map.Entry<Field, Field> mapEntry : headMapping.entrySet()) {

							calBill.set(mapEntry.getKey().getProperty(),
									billentry.get(mapEntry.getValue().getTotalkey()));
						}


						// billentry.get("id") is the header id, which getBizBillSelector puts
						// first for non-opening bills.
						calBill.set("bizbillid", billentry.get("id"));
						calBill.set("bizentityobject", bizEntityObject);
						calBill.set("billstatus", "B");

						ownerMapCalBill.put((billId+","+ownerid), calBill);

					}
					DynamicObjectCollection entryCol = calBill.getDynamicObjectCollection(calBillEntryKey);
					DynamicObject costBillEntry = entryCol.addNew();
					// seq is the 1-based position after adding, so the third entry gets 3.
					costBillEntry.set("seq", entryCol.size());
					for (Map.Entry<Field, Field> entryMap : entryMapping.entrySet()) {
						costBillEntry.set(entryMap.getKey().getProperty(),
								billentry.get(entryMap.getValue().getTotalkey()));
					}

					if(StringUtils.isEmpty(bizEntryKeyStr))
					{
						costBillEntry.set("bizbillentryid", billentry.get((bizbillentrykey+".id")));
					}
					else
					{
						costBillEntry.set("bizbillentryid", billentry.get(bizEntryKeyStr));
					}

					//保存扩展字段信息
					exFieldMap.put(calBill.getLong("id"), exFieldSet);
				}
			}
		}
		
		//判断多个模板是否映射到同一单据，同一个单据只能生成一个核算单据
		for(Map.Entry<CalBillInfo,Map<String,DynamicObject>> mapEntry : calBillMap.entrySet()) {
			Map<String,DynamicObject> map = mapEntry.getValue();
			// Handles bills mapped to one calc bill type by several rules and returns an error per
			// such bill; those bills lose their filter messages so only this error is kept.
			Map<Long, SynBillErrInfo> billIdErrMap = new MulCalBillSyncRuleHelper().removeMulRuleCalBill(mulRuleBillIds, map);
			for (Long mulRuleBillId : billIdErrMap.keySet()) {
				unValidIdMap.remove(mulRuleBillId);
			}
			errMap.putAll(billIdErrMap);
			// Each remaining calc bill clears its bill's filter failures and joins the list under
			// its "billId,ownerId" key.
			for (Map.Entry<String, DynamicObject> mapEntry1 : map.entrySet()) {
				String key = mapEntry1.getKey();
				long billId = Long.parseLong(key.split(",")[0]);
				unValidIdMap.remove(billId);
				List<DynamicObject> billList = costBillMap.get(key);
				if(billList == null) {
					billList = new ArrayList<>(16);
					costBillMap.put(key, billList);
				}
				billList.add(mapEntry1.getValue());
			} 
		}

		logger.info("SyncBizBill4AuditServiceProcess-结束保存核算单："+System.currentTimeMillis());
		
		if(!unValidIdMap.isEmpty())
		{
			// Bills with filter failures and no calc bill get a code "5" error.
			for(Entry<Long, String> entry : unValidIdMap.entrySet())
			{
				errMap.put(entry.getKey(), new SynBillErrInfo("5", entry.getValue()));
				idSet.remove(entry.getKey());
			}
		}
		
		logger.info("SyncBizBill4AuditServiceProcess-结束创建核算单createCalBill："+(currtime - System.currentTimeMillis()));
		return costBillMap;
	}
	
	/**
	 * Sets the per-entity state from one bill; order matters, because getCalBillRules reads
	 * bizbillentityname and getEntryKey reads rules. calbilltypemap is reset, so CalBillInfo
	 * objects are rebuilt on each call.
	 */
	protected void init(DynamicObject bizBill) {
		Long currtime = System.currentTimeMillis();
		logger.info("SyncBizBill4AuditServiceProcess-进入插件-"+bizBill.getString("billno")+":"+System.currentTimeMillis());
		bizbillentityname = (String) bizBill.getDataEntityType().getName();
		bizbillentitytype = EntityMetadataCache.getDataEntityType(bizbillentityname);
		rules = this.getCalBillRules();
		bizbillentrykey = this.getEntryKey( bizbillentityname);
		calbilltypemap = new HashMap<>();
		//获得业务实体信息
		bizEntityObject = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject", "id,number,name", new QFilter("number","=",bizbillentityname).toArray());
		logger.info("SyncBizBill4AuditServiceProcess-结束初始化方法init："+(currtime - System.currentTimeMillis()));
	}
	
	/**
	 * Creates and caches one CalBillInfo per calc bill number on first request.
	 */
	private CalBillInfo getCalBillInfo(String calBillNo) {

		CalBillInfo info = calbilltypemap.get(calBillNo);
		if (info == null) {
			info = new CalBillInfo(calBillNo);
			calbilltypemap.put(calBillNo, info);
		}
		return info;

	}
	
	/**
	 * Joins the field paths with commas and makes sure the entry id and, except for opening bills,
	 * the header id are selected: fields billentry.material and billentry.qty with entry key
	 * billentry give "id,billentry.id,billentry.material,billentry.qty". At least one field is
	 * needed; with none, setLength(-1) throws.
	 */
	private String getBizBillSelector(Collection<Field> bizFields) {

		StringBuilder bizSelectorsSb = new StringBuilder();
		for (Field bizField : bizFields) {
			bizSelectorsSb.append(bizField.getTotalkey()).append(',');
		}
		bizSelectorsSb.setLength(bizSelectorsSb.length() - 1);
		String fields = bizSelectorsSb.toString();
		if (!fields.contains(bizbillentrykey + ".id")) {
			fields = bizbillentrykey + ".id," + fields;
		}
		if(!"im_initbill".equals(bizbillentityname)){
			fields = "id,"+ fields;
		}

		return fields;
	}
	
	/**
	 * @return 字段映射结果，含货主字段和核算组织字段
	 */
	private FieldMappingResult getFieldMapping(DynamicObject rule,
			String calBillNumber) {
		// Turns each fieldmap row into a calc-field to business-field pair, skipping rows without
		// a source field, fields unknown to either entity and fields inside link entries; the
		// business property is found by the first path segment, e.g. "material" for
		// "material.number".
		FieldMappingResult result = new FieldMappingResult();
		for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
			String bizFieldName = ruleEntry.getString("sourcefield");
			if(StringUtils.isEmpty(bizFieldName)){
				continue;
			}
			String calFieldName = ruleEntry.getString("calfield");

			CalBillInfo calBillInfo = this.getCalBillInfo(calBillNumber);

			IDataEntityProperty calEntity = calBillInfo.getType().findProperty(calFieldName);
			IDataEntityProperty bizEntity = bizbillentitytype.findProperty(bizFieldName.split("\\.")[0]);

			if(calEntity==null||bizEntity==null)
			{
				continue;
			}
			
			IDataEntityType parentyCalEntity = calEntity.getParent();

			IDataEntityType parentBizEntity = bizEntity.getParent();

			if(parentyCalEntity instanceof LinkEntryType || parentBizEntity instanceof LinkEntryType )
			{
				continue;
			}
			
			Field bizField=null;
			Field calField;

			// A calc field under an entry is keyed with the calc bill's entry key; otherwise it is
			// a header field.
			if(parentyCalEntity instanceof EntryType)
			{
				calField = new Field(calFieldName,true,calBillInfo.getEntrykey(),calEntity);
			}
			else
			{
				calField = new Field(calFieldName,false,null,calEntity);	
			}

			// Subentry is tested first so such fields get the "<entry>.<subentry>" path; other
			// entry fields get the entry key and the rest are header fields.
			if(parentBizEntity instanceof SubEntryType)
			{
				bizField = new Field(bizFieldName,true,bizbillentrykey+"."+parentBizEntity.getName(),bizEntity);
			}
			else if(parentBizEntity instanceof EntryType)
			{
				bizField = new Field(bizFieldName,true,bizbillentrykey,bizEntity);
			}
			else
			{
				bizField = new Field(bizFieldName,false,null,bizEntity);
			}


			// The business field mapped to the calc entry's owner becomes the owner field and the
			// one mapped to companyorg the calc org field; bills are split by owner, so a rule
			// without one throws a KDBizException.
			if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".owner")) {
				result.setOwnerField(bizField);
			}

			if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".companyorg")) {
				result.setCalOrgField(bizField);
			}

			result.addMapping(calField,bizField);
		}
		if (!result.hasOwnerField()) {
			String msg = String.format(ResManager.loadKDString("%1$s映射规则没有配置货主字段。","SyncBizBill4AuditServiceProcess_5","fi-cal-business",new Object[0]), calBillNumber);
			throw new KDBizException(msg);
		}
		return result;
	}

	/*
	 * 获取有效的核算分录，过滤掉不满足过滤条件的核算分录
	 */
	protected Map<Long, DynamicObjectCollection> getValidEntrys(DynamicObject rule,
			Object bizBillID, String selectors, String bizEntryKey) {
		// Queries the bill rows matching the rule and groups them by header id, keeping one row
		// per distinct bizEntryKey value; repeated values are found by a linear scan of the bill's
		// rows.
		Map<Long, DynamicObjectCollection> map;
		logger.info("SyncBizBill4AuditServiceProcess-开始过滤符合条件的分录："+System.currentTimeMillis());
		
		String filter = rule.getString("filter_tag");
		QFilter[] qs = null;
		
		// A filter_tag is parsed into a QFilter on the business entity, its billstatus conditions
		// become 1 = 1, and it is ANDed with the id list; without one only the id list applies.
		if (StringUtils.isNotEmpty(filter)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
			FilterBuilder filterBuilder = new FilterBuilder(bizbillentitytype, filterCondition);
			filterBuilder.buildFilter();
			
			QFilter qf = new QFilter("id","in",bizBillID);
			QFilter ruleFilter = filterBuilder.getQFilter();
			//去除单据状态
			skipStatusFilter(ruleFilter);
			
			qs=qf.and(ruleFilter).toArray();
		} else {
			qs=new QFilter[]{new QFilter("id","in",bizBillID)};
		}
		DynamicObjectCollection bizBillColl = QueryServiceHelper.query(bizbillentityname, selectors, qs);

		map = new HashMap<>();
		for (DynamicObject info : bizBillColl) {
			long id = info.getLong("id");

			DynamicObjectCollection coll = map.get(id);
			if (coll != null) {

				boolean isExist = false;
				for (DynamicObject dy : coll) {
					long entryId = dy.getLong(bizEntryKey);
					
					if (entryId == info.getLong(bizEntryKey)) {
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					coll.add(info);
				}
			} else {
				coll = new DynamicObjectCollection();
				coll.add(info);
				map.put(id, coll);
			}
		}
		logger.info("SyncBizBill4AuditServiceProcess-结束过滤符合条件的分录："+System.currentTimeMillis());
		return map;
	}
	
	private String getEntryKey(String entityname) {
        // Entry key chosen by SynBizBillHelper from the loaded rules, so rules must be set first.
        return SynBizBillHelper.getFirstEntryKeyByMatField(entityname, rules);
	}
	
	private Collection<DynamicObject> getCalBillRules()
	{
		// Enabled mapping rules whose source bill is this entity; null elements are dropped.
		QFilter filter = new QFilter("sourcebill.number","=",bizbillentityname);
		filter.and(new QFilter("enable","=","1"));
		DynamicObject[] billRules = BusinessDataServiceHelper.load("cal_calbillrule", CALRULEFIELDS, filter.toArray());
		Set<DynamicObject> billRuleSet = new HashSet<>(billRules.length);
		for(DynamicObject rull : billRules)
		{
			if(rull!=null)
			{
				billRuleSet.add(rull);
			}
		}
		return billRuleSet;
	}
	//获得所有货主下启用的成本账簿
	private DynamicObjectCollection getAllCostAccount(long ownerId) {

		// Builds an OR over the (calsystem, calorg) pairs of the owner's accounting systems,
		// starting from the false "1 <> 1" so an owner with no systems matches nothing, then
		// requires status C, enabled and not a group account; the result is cached per owner.
		DynamicObjectCollection accountcoll = costAccountMap.get(Long.valueOf(ownerId));
		if(accountcoll == null) {
			//货主体系
			DynamicObjectCollection coll = AccountingSysHelper.getAccountingSysCollsByOwner(ownerId,null);
			//复杂查询条件构建
			QFilter q = QFilter.of("1 <> 1");
			//核算体系 + 核算组织
			for(DynamicObject info:coll)
			{
				long calSystemId = info.getLong("id");
				long calOrgId = info.getLong("calorgid");
				QFilter q1 = new QFilter("calsystem","=",calSystemId);
				q1.and("calorg","=",calOrgId);
				q.or(q1);
			}
			//成本账簿：状态为C and 启用
			q.and("status","=","C");
			q.and("enable","=","1");

			//排除集团核算账簿
			new CalGroupAccountHelper().addNotGroupAcctFilterSelf(q);

			accountcoll = QueryServiceHelper.query("cal_bd_costaccount", COSTACCOUNTFIELDS, q.toArray());
			costAccountMap.put(Long.valueOf(ownerId), accountcoll);
		}

		return accountcoll;
	}

	/**
	 * Number source for CostRecordBuilder: the calc bill number alone when a bill has one calc
	 * bill, otherwise number-seq, e.g. "CB01-2" for seq 2.
	 */
	private static class CostRecordNoGenerator implements IBillNoGenerator {

		private String calNo;
		private boolean isSingle;
		private int seq;

		CostRecordNoGenerator(String calNo, boolean isSingle, int seq) {
			this.calNo = calNo;
			this.isSingle = isSingle;
			this.seq = seq;
		}

		@Override
		public String getNumber() {
			String number = null;
			if (isSingle) {
				number = this.calNo;
			} else {
				number = this.calNo + '-' + this.seq;
			}
			return number;
		}
	}
	
	/**
	 * The single-bill entry point is left to the base class.
	 */
	@Override
	public void doProcessor(Map params, DynamicObject bill) {
		super.doProcessor(params, bill);
	}
	
	/**
	 * Returns the ids among calDimensionIds whose caldimension text contains "mversion".
	 */
	private static Set<Long> cacheMatVerEffectPriceIds(Set<Long> calDimensionIds) {
        //影响价格核算维度的物料版本
        Set<Long> matversionEffectPriceCalDimensionIds = new HashSet<>(16);
        QFilter calDimensionFilter = new QFilter("id", "in", calDimensionIds);
        calDimensionFilter.and("caldimension", "like", "%mversion%");
        try (DataSet calDimensionDS = QueryServiceHelper.queryDataSet(ALGOKEY + ".cacheMatVersionEffectPriceCalDimensionIds", "cal_bd_caldimension", "id", calDimensionFilter.toArray(), null)) {
            for (Row row : calDimensionDS) {
                matversionEffectPriceCalDimensionIds.add(row.getLong("id"));
            }
        }
        return matversionEffectPriceCalDimensionIds;
    }

    /**
     * Returns the ids among materialIds that have an auxiliary property entry marked as affecting
     * price.
     */
    private static Set<Long> cacheAsstEffectPriceMatIds(Set<Long> materialIds) {
        //影响价格的辅助属性物料
        Set<Long> assistEffectPriceMaterialIds = new HashSet<>(16);
        QFilter qFilter = new QFilter("id", "in", materialIds);
        qFilter.and("auxptyentry.isaffectprice", "=", true);
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY + ".cacheAssistEffectPriceMaterialIds", "bd_material", "id", qFilter.toArray(), null)) {
            for (Row row : ds) {
                assistEffectPriceMaterialIds.add(row.getLong("id"));
            }
        }
        return assistEffectPriceMaterialIds;
    }
    
    // 缓存参与存货核算的库存事务和库存类型
    private static void cacheInvSchemeAndInvTypeInfos(Set<Long> isCalInvSchemeIds, Set<Long> isCalInvTypeIds) {
        //找出参与成本核算的库存事务缓存
        QFilter invSchemeFilter = new QFilter("isforwardamount", "=", true);
        // Same queries as the instance method, but adding to sets passed in, which lets
        // doProcessor keep local sets.
        DynamicObjectCollection invSchemes = QueryServiceHelper.query("im_invscheme", "id", invSchemeFilter.toArray());
        for(DynamicObject dynamicObject : invSchemes){
            isCalInvSchemeIds.add(dynamicObject.getLong("id"));
        }
        //找出参与成本核算库存类型缓存
        QFilter invTypeFilter = new QFilter("isforwardamount", "=", true);
        DynamicObjectCollection invTypes = QueryServiceHelper.query("bd_invtype", "id", invTypeFilter.toArray());
        for(DynamicObject dynamicObject : invTypes){
            isCalInvTypeIds.add(dynamicObject.getLong("id"));
        }
    }
    
    // 在业务日期与账面日期同一天的情况下，使用账面日期部分 + 审核日期时间 作为取数日期
	// 在业务日期与账面日期不同一天的情况下，使用账面日期的当天结束时间为取数日期
	public static Date getStandardCostDate(Date auditdate, Date bookdate) {

		// If either date is null, auditdate is returned unchanged. When both fall on the same day,
		// the result is the book date's day with the audit time's hour, minute and second, so an
		// audit at 14:30:05 gives the book day at 14:30:05. On different days, it is the end of
		// the book date's day.
		WriteLogHelper.writeInfoLog(logger, "CheckStdCostProcess-getStandardCostDate auditdate：" + auditdate);
		WriteLogHelper.writeInfoLog(logger, "CheckStdCostProcess-getStandardCostDate bookdate1：" + bookdate);
		// 判空
		if (null == auditdate || null == bookdate) {
			return auditdate;
		}

		// 判断业务日期与账面日期是否同一天
		if (DateUtils.isTheSameDay(auditdate, bookdate)) {
			// 账面日期的日期部分，时间部分全部清0
			bookdate = DateUtils.getDayStartTime(bookdate);

			int hour = DateUtils.getIntByDate(auditdate, Calendar.HOUR_OF_DAY);
			int minute = DateUtils.getIntByDate(auditdate, Calendar.MINUTE);
			int second = DateUtils.getIntByDate(auditdate, Calendar.SECOND);

			// 用账面日期的日期部分 + 业务日期的时间
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(bookdate);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, second);

			bookdate = calendar.getTime();

		} else {
			bookdate = DateUtils.getDayEndTime(bookdate);
		}

		WriteLogHelper.writeInfoLog(logger, "CheckStdCostProcess-getStandardCostDate bookdate2：" + bookdate);
		
		return bookdate;
	}
	
	/**
	 * Rewrites any billstatus condition, at the top or among the nested filters, into 1 = 1 in
	 * place, so the rest of the filter still applies while the status no longer counts.
	 */
	private void skipStatusFilter(QFilter ruleFilter){
		String billStatusField="billstatus";
		if(ruleFilter!=null)
		{
			if(billStatusField.equals(ruleFilter.getProperty()))
			{
				ruleFilter.__setProperty("1");
				ruleFilter.__setCP("=");
				ruleFilter.__setValue(1);
			}
			
			List<QFilter.QFilterNest> nests = ruleFilter.getNests(true);
			for(QFilter.QFilterNest nest:nests)
			{
				QFilter curFilter = nest.getFilter();
				
				if(billStatusField.equals(curFilter.getProperty())){
					curFilter.__setProperty("1");
					curFilter.__setCP("=");
					curFilter.__setValue(1);
				}
			}
		}
	}

	/**
	 * 获取成本记录查询字段
	 * @param hasCostDetail 为true时取cal_costrecord_subentity的字段
	 */
	protected String getCostReorcdField(boolean hasCostDetail) {
		// Selects every field of the cost record entity, or of its subentity variant, plus
		// conversion mode, exchange rate table, entry seq and the two subentry id paths; the
		// result ends with "entry.subentryentity.id,entry.subentryentityest.id".
		String costRecordEntity = "cal_costrecord";
		if (hasCostDetail) {
			costRecordEntity = "cal_costrecord_subentity";
		}
		StringBuilder fields = new StringBuilder();
		MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(costRecordEntity);
		Set<String> selectorsSet = calEntityType.getAllFields().keySet();
		for (String o : selectorsSet) {
			fields.append(o).append(',');
		}
		fields.append("costaccount.calpolicy.convertmode,");
		fields.append("entry.seq,");
		fields.append("costaccount.calpolicy.exratetable,");
		fields.append("entry.subentryentity.id,entry.subentryentityest.id");
		return fields.toString();
	}
	
	/**
	 * Removes every billstatus row from a serialized FilterCondition and serializes it again; an
	 * empty filter is returned as it is.
	 */
	private String skipBillStatusFilter(String filter){
		// 未配置过滤条件时无需处理
		if (StringUtils.isEmpty(filter)) {
			return filter;
		}
		FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
		
		Iterator<SimpleFilterRow> filterItr = filterCondition.getFilterRow().iterator();
		
		while (filterItr.hasNext())
	    {
			SimpleFilterRow row = filterItr.next();
			if("billstatus".equals(row.getFieldName()))
			{
				filterItr.remove();
			}
	    }
		
		filter = SerializationUtils.toJsonString(filterCondition);
		return filter;
	}
	

}
