/*
 * Builds the accounting-level group records from business group records and saves them. The
 * constructor loads the return-bill setting ids once; save() then runs three steps in order. First
 * it flattens each group record's entries into an in-memory DataSet. Next it queries the matching
 * cost records and inner-joins the two sets on calentryid, folding the rows into one GroupRecord
 * per group id and book type. Last it deletes the older rows with the same business group ids and
 * saves the new objects in batches.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

public class AccountGroupRecordHelper {
	/**
	 * Business bill ids whose cost records are queried; the set is used as is in the "in" filter.
	 */
	private Set<Long> allValidBizBillids;
	private List<DynamicObject> groupBillRecords;
	/**
	 * Ids of bill group settings flagged as return-bill settings, filled once by the constructor
	 * and read for each target row while building records.
	 */
	private Set<Long> isReturnBillSetting = null;
	
	public AccountGroupRecordHelper(Set<Long> allValidBizBillids,List<DynamicObject> groupBillRecords) {
		this.allValidBizBillids = allValidBizBillids;
		this.groupBillRecords = groupBillRecords;
		this.isReturnBillSetting = getIsReturnBillGroupBillSetting();
	}
	
	/**
	 * The three steps must run in this order, since record creation needs both DataSets and saving
	 * needs the finished objects.
	 */
	public void save() {
		DataSet groupBillRecordDS = getGroupBillRecordDS(groupBillRecords);
		DataSet costRecordDS = getCostRecordDS(allValidBizBillids);	
		List<DynamicObject> recordObjList = createCostAccountGroupRecord(groupBillRecordDS, costRecordDS);
		
		//保存
		saveCostGroupRecord(recordObjList);
	}
	
	/**
	 * Queries the ids of every cal_billgroupsetting with isreturnbill true; the finally block
	 * closes the DataSet even if reading a row fails.
	 */
	public static Set<Long> getIsReturnBillGroupBillSetting(){
		Set<Long> isReturnBillSettings = new HashSet<>(16);
		DataSet dataSet = QueryServiceHelper.queryDataSet(CostAccountGroupRecordHelper.class.getName(),
				"cal_billgroupsetting", "id", 
				new QFilter("isreturnbill","=",true).toArray(), null);
		
		try {
			for(Row row:dataSet) {
				isReturnBillSettings.add(row.getLong("id"));
			}
		} finally {
			if(dataSet!=null) {
				dataSet.close();
			}
		}
		
		return isReturnBillSettings;
	}
	
	/**
	 * The group records are expanded into one row per entry; the header fields are repeated on
	 * each row.
	 */
	private DataSet getGroupBillRecordDS(List<DynamicObject> groupBillRecords) {
		// 分组记录按分录展开为数据集
		RowMeta rowMeta = new RowMeta(new Field[] { 
				new Field("id", DateType.LongType), 
				new Field("groupsettingtype", DateType.StringType),
				new Field("groupsetting", DateType.LongType), 
				new Field("costcolumn", DateType.StringType),
				new Field("costfields", DateType.StringType), 
				new Field("groupvalue", DateType.StringType),
				new Field("iscompleted", DateType.BooleanType), 
				new Field("updatetime", DateType.DateType),
				new Field("type", DateType.StringType), 
				new Field("calentryid", DateType.LongType), 
				new Field("baseqty", DateType.BigDecimalType),
				new Field("ischargeoffed", DateType.BooleanType), 
				new Field("occupiedqty", DateType.BigDecimalType),
				new Field("weight", DateType.BigDecimalType),
				new Field("groupno", DateType.LongType)
		});
		
		DataSetBuilder groupBillRecordBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
		
		for(DynamicObject record:groupBillRecords) {
			Long groupBillId = record.getLong("id");
			
			// For a cal_account_grouprecord, the id column carries bizgrouprecordid instead, so
			// that rows from both record kinds group under the business group id. A null or zero
			// bizgrouprecordid keeps the record's own id.
			if(record.getDataEntityType().getName().equals("cal_account_grouprecord")) {
				Long bizgrouprecordid = record.getLong("bizgrouprecordid");
				if(bizgrouprecordid!=null && Long.compare(bizgrouprecordid.longValue(), 0L)!=0){
					groupBillId = bizgrouprecordid;
				}
			}
			
			String groupsettingtype = record.getString("groupsettingtype");
			Long groupsetting = record.getLong("groupsetting_id");
			String costcolumn = record.getString("costcolumn");
			String costfields = record.getString("costfields");
			String groupvalue = record.getString("groupvalue");
			boolean iscompleted = record.getBoolean("iscompleted");
			Date updatetime = record.getDate("updatetime");
			
			DynamicObjectCollection entryCols = record.getDynamicObjectCollection("entryentity");
			// A record with an empty entryentity adds no rows, so it plays no further part.
			for(DynamicObject entry:entryCols) {
				String type = entry.getString("type");
				Long calEntryid = entry.getLong("calentryid");
				BigDecimal baseqty = entry.getBigDecimal("baseqty");
				Boolean ischargeoffed = entry.getBoolean("ischargeoffed");
				BigDecimal occupiedqty = entry.getBigDecimal("occupiedqty");
				BigDecimal weight = entry.getBigDecimal("weight");
				Long groupno = entry.getLong("groupno");
				
				// The value order must match the RowMeta field order above, because the builder
				// appends by position.
				groupBillRecordBuilder.append(new Object[] { 
						groupBillId, 
						groupsettingtype, 
						groupsetting,
						costcolumn, 
						costfields, 
						groupvalue, 
						iscompleted, 
						updatetime, 
						type, 
						calEntryid,
						baseqty,
						ischargeoffed,
						occupiedqty,
						weight,
						groupno });
			}
		}

		DataSet groupBillRecordDS = groupBillRecordBuilder.build();
		return groupBillRecordDS;
	}
		
	/**
	 * Only cost records that were not split-created and that belong to an enabled cost account
	 * with status 'C' are kept, narrowed to the given business bill ids.
	 */
	private DataSet getCostRecordDS(Set<Long> allValidBizBillids) {
		QFilter recordFilter = new QFilter("issplitcreate", "=", false);
		recordFilter.and("costaccount.status", "=", 'C');
		recordFilter.and("costaccount.enable", "=", true);
		recordFilter.and("bizbillid","in",allValidBizBillids);
		
		DataSet costRecordDS = QueryServiceHelper.queryDataSet(CostAccountGroupRecordHelper.class.getName(), "cal_costrecord",
					"costaccount,billno,costaccount.booktype as booktype,"
					+ "costaccount.booktype.isingroup as isingroup,"
					+ "bookdate,period,"
					+ "bizbillid,calbillid,"
					+ "entry.id as entryid,"
					+ "entry.calentryid as calentryid,"
					+ "entry.material as materialid,"
					+ "entry.accounttype as accounttype,"
					+ "entry.owner as owner,"
					+ "entry.islastentry as islastentry",
					recordFilter.toArray(), null);
		return costRecordDS;
	}
	
	private List<DynamicObject> createCostAccountGroupRecord(DataSet groupBillRecordDS, DataSet costRecordDS){
		// The inner join drops group entries that have no matching cost record entry, and cost
		// entries that no group refers to. Sorting by id and booktype keeps the rows of each group
		// together.
		DataSet accountGroupRecordSet = groupBillRecordDS.join(costRecordDS, JoinType.INNER)
				.on("calentryid", "calentryid")
				.select(new String[] { 
						"id", "groupsettingtype", "groupsetting", "costfields", "costcolumn", "iscompleted", "updatetime", "groupvalue", 
						"type" , "calentryid", "baseqty","ischargeoffed","weight","occupiedqty","groupno"
				}, new String[] { 
						"costaccount", "billno", "booktype", "isingroup", "bookdate", "period", "bizbillid", "calbillid", 
						"entryid" , "materialid" ,"accounttype" , "owner", "islastentry" 
				}).finish().orderBy(new String[] { "id", "booktype" });
						
		//分组成本计算单id+成本账簿->分组记录
		Map<String, GroupRecord> recordMap = new HashMap<>();
		//成本账簿->当前期间
		Map<Long, Long> currentPeriodCache = new HashMap<>();
		//遍历行数据
		while (accountGroupRecordSet.hasNext()) {
			Row row = accountGroupRecordSet.next();
			
			Long bizGroupId = row.getLong("id");
			Long booktype = row.getLong("booktype");
			Long materialid = row.getLong("materialid");
			String groupvalue = row.getString("groupvalue");
			
			// Each group record is split per book type, so group 1001 with book type 5 gives the
			// key "1001&5".
			String key = bizGroupId + "&" + booktype;
			GroupRecord record = recordMap.get(key);
			if (record == null) {
				record = new GroupRecord(bizGroupId, booktype, 
						row.getString("groupsettingtype"), 
						row.getLong("groupsetting"),
						row.getDate("updatetime"),
						row.getBoolean("iscompleted"),
						row.getBoolean("isingroup"),
						row.getString("costcolumn"),
						row.getString("costfields"),
						groupvalue
						
						);
				recordMap.put(key, record);
			}
	
			Long costAccountId = row.getLong("costaccount");
			Long period = row.getLong("period");
			// The current period is looked up once per cost account and cached. When the account
			// has none, 0 is cached, so the "earlier period" flag below compares against 0.
			Long currentPeriod = currentPeriodCache.get(costAccountId);
			if (currentPeriod == null) {
				DynamicObject currentPeriodObj = PeriodHelper.getCurrentPeriod(costAccountId);
				if (currentPeriodObj == null) {
					currentPeriod = 0L;
					currentPeriodCache.put(costAccountId, currentPeriod);
				} else {
					currentPeriod = currentPeriodObj.getLong("id");
					currentPeriodCache.put(costAccountId, currentPeriod);
				}
			}
			
			Long calentryid = row.getLong("calentryid");
			Long entryid = row.getLong("entryid");
			String type = row.getString("type");
			BigDecimal baseqty = row.getBigDecimal("baseqty");
			Boolean ischargeoffed = row.getBoolean("ischargeoffed");
			BigDecimal weight = row.getBigDecimal("weight");
			BigDecimal occupiedqty = row.getBigDecimal("occupiedqty");
			Long groupno = row.getLong("groupno");
			
			String  accounttype = row.getString("accounttype");
			Long groupSettingId = row.getLong("groupsetting");
			
			Long bizBillId = row.getLong("bizbillid");
			Long calBillid = row.getLong("calbillid");
			String billno = row.getString("billno");
			Date bookdate = row.getDate("bookdate");
			String islastentry = row.getString("islastentry");
			Long owner = row.getLong("owner");
			// A type of "0" marks a source-bill entry, and every other type is a target entry. The
			// boolean passed is true when this row's period id is less than the account's current
			// period id; for example, period 200 against current 300 gives true.
			if("0".equals(type)) {
				//源单
				record.addSrcEntry(costAccountId, calentryid,entryid, period, 
						materialid, period.compareTo(currentPeriod) < 0,
						baseqty,ischargeoffed,weight,occupiedqty,groupno,
						bizBillId,calBillid,billno,bookdate,islastentry,owner);
			} else {
				//退料分组设置下核算类型为D的目标行不参与分组记录计算
				if ( "D".equals(accounttype) && isReturnBillSetting.contains(groupSettingId) ) {
					// The skip comes before setDestBookDate, so skipped rows also leave the
					// destination book date unchanged.
					continue;
				}
				record.setDestBookDate(bookdate);
				//目标单
				record.addTargetEntry(costAccountId,calentryid,entryid, period, 
						materialid, period.compareTo(currentPeriod) < 0,
						baseqty,ischargeoffed,weight,occupiedqty,groupno,
						bizBillId,calBillid,billno,bookdate,islastentry,owner);
			}
		}
		
		List<DynamicObject> recordObjList = new ArrayList<>(recordMap.size());
		for (GroupRecord record : recordMap.values()) {
			// Only records that GroupRecord reports as valid are returned, so keys whose rows were
			// all skipped or rejected produce nothing to save.
			if (record.isValid()) {
				recordObjList.add(record.obj);
			}
		}
		
		return recordObjList;
	}
	
	private List<DynamicObject> saveCostGroupRecord(List<DynamicObject> recordObjList) {
		// With nothing to save, the method returns early, so no existing records are deleted.
		if(recordObjList==null || recordObjList.isEmpty()) {
			return recordObjList;
		}
		
		//删除
		Set<Long> bizGroupIds = new HashSet<>(16);
		for(DynamicObject groupBillRecord:recordObjList) {
			bizGroupIds.add(groupBillRecord.getLong("bizgrouprecordid"));
		}
		QFilter deleteFilter = new QFilter("bizgrouprecordid","in",bizGroupIds);
		// Existing rows with the same business group ids are deleted before saving, so running
		// this again replaces them instead of duplicating them.
		DeleteServiceHelper.delete("cal_account_grouprecord", deleteFilter.toArray());
						
		//保存
		List<DynamicObject>  saveList = new ArrayList<>(AccountGroupRecordHelper.BATCH_SIZE);
		for (DynamicObject obj : recordObjList) {
			// The list is flushed when it reaches BATCH_SIZE before the next object is added. For
			// example, 250000 objects are saved as 100000, 100000 and then 50000 by the final save
			// below.
			if(saveList.size()>=AccountGroupRecordHelper.BATCH_SIZE) {
				SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
				saveList.clear();
			}
			
			saveList.add(obj);
		}
		if(!saveList.isEmpty()) {
			SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
		}
		
		return recordObjList;
		
	}
	
	/**
	 * Collects the calbillid of every entry across the given records, with duplicates removed by
	 * the set.
	 */
	private Set<Long>  getAllGroupCalBillIds(List<DynamicObject> recordObjList){
		Set<Long> allGroupCalBillIds = new HashSet<>(16);
		for(DynamicObject record:recordObjList) {
			DynamicObjectCollection entryCols = record.getDynamicObjectCollection("entryentity");
			for(DynamicObject entryCol:entryCols) {
				allGroupCalBillIds.add(entryCol.getLong("calbillid"));
			}
		}
		return allGroupCalBillIds;
	}
	
	public static final int BATCH_SIZE = 100000;
}
