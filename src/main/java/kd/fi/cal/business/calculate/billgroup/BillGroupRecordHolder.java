/*
 * Keeps, for one pass, a cache of group records keyed by setting id and group value. Each cached
 * record is either loaded from storage or created new with a fresh id. It also keeps, per record
 * id, the set of "entry id,group no" keys already present, so callers can check for an entry
 * before adding it. A model flag read when the holder is built chooses the entity name, the entry
 * id field and the id table.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;

public class BillGroupRecordHolder{
    
    /**
     * Field initializers run in order, so this flag is set before the three name fields below read
     * it.
     */
    Boolean isNewGroupModel = AcctGroupModelHelper.isNewGroupModel();
    
    private String calEntryIdKey = isNewGroupModel ? "calentryid" : "billentryid";
    
    private String groupRecKey = isNewGroupModel ? "cal_account_grouprecord" : "cal_groupbillrecord";
    
    private String tableKey = isNewGroupModel ? "t_cal_accountgrouprecord" : "t_cal_groupbillrecord";
    
    private Map<String, DynamicObject> groupRecordCache = new HashMap<>(16);

    private Map<Long, Set<String>> groupEntryCache = new HashMap<>(16);

    private DynamicObject getRecord(DynamicObject matchSetting, String groupValueStr) {
	Long matchSettingId = matchSetting.getLong("id");
	// The key joins the setting id and group value, for example setting 7 with value "X" gives
	// "7_X".
	String cacheKey = matchSettingId + "_" + groupValueStr;
	DynamicObject groupRecord = this.groupRecordCache.get(cacheKey);
	if (groupRecord == null) {
		QFilter filter = new QFilter("groupsetting", "=", matchSettingId);
        filter.and("groupvalue", "=", groupValueStr);
        
        // The first load fetches only the id to test for existence; the full record with its
        // entries is loaded below by primary key.
        groupRecord = BusinessDataServiceHelper.loadSingle(groupRecKey, "id", filter.toArray());

	    if (groupRecord == null) {
		groupRecord = BusinessDataServiceHelper.newDynamicObject(groupRecKey);
		// A new record gets its id from the chosen table and no entry-key set here; addEntry
		// creates that set on first use.
		groupRecord.set("id", DB.genLongId(tableKey));
		groupRecord.set("groupsetting_id", matchSettingId);
		groupRecord.set("groupsettingtype", matchSetting.getDataEntityType().getName());
		groupRecord.set("groupvalue", groupValueStr);
		groupRecord.set("createtime", new Date());
		groupRecord.set("costcolumn", matchSetting.getString("costcolumn"));
		groupRecord.set("costfields", matchSetting.getString("costfields"));
		groupRecord.set("iscompleted", true);
	    } else {
			groupRecord = BusinessDataServiceHelper.loadSingle(groupRecord.getPkValue(), groupRecKey);
			Set<String> entryIdSet = new HashSet<>(16);
			for (DynamicObject recordEntry : groupRecord.getDynamicObjectCollection("entryentity")) {
				String billeEntryId = recordEntry.getString(calEntryIdKey);
				String groupNo = recordEntry.getString("groupno");
				// Keys are "calentryid-or-billentryid,groupno", the same format that addEntry
				// writes and isComtainEntry expects.
				entryIdSet.add(billeEntryId + "," + groupNo);
			}
			this.groupEntryCache.put(groupRecord.getLong("id"), entryIdSet);
	    }
	    // The update time is stamped only when a record first enters the cache, not on later cache
	    // hits.
	    groupRecord.set("updatetime", new Date());
	    this.groupRecordCache.put(cacheKey, groupRecord);

	}
	return groupRecord;

    }

    /**
     * This can load or create the record as a side effect. A new record with no entries yet has no
     * set, so it returns false.
     */
    public boolean isComtainEntry(DynamicObject matchSettingInfo, String groupValueStr, String entryIdGroupNoStr) {
	DynamicObject groupRecord = this.getRecord(matchSettingInfo, groupValueStr);
	Set<String> entryIdSet = this.groupEntryCache.get(groupRecord.getLong("id"));

	return entryIdSet != null && entryIdSet.contains(entryIdGroupNoStr);

    }

    void addEntry(DynamicObject matchSetting, String groupValueStr, Map<String, Object> entryValues) {
	DynamicObject groupRecord = this.getRecord(matchSetting, groupValueStr);
	DynamicObject groupRecordEntry = groupRecord.getDynamicObjectCollection("entryentity").addNew();

	for (Map.Entry<String, Object> entryValue : entryValues.entrySet()) {
	    groupRecordEntry.set(entryValue.getKey(), entryValue.getValue());
	}

	// Adding the key here lets later isComtainEntry calls see entries added in the same pass.
	Set<String> entryIdSet = groupEntryCache.computeIfAbsent(groupRecord.getLong("id"), (k) -> {
	    return new HashSet<>(16);
	});
	String billeEntryId = groupRecordEntry.getString(calEntryIdKey);
	String groupNo = groupRecordEntry.getString("groupno");
	entryIdSet.add(billeEntryId + "," + groupNo);

    }

    /**
     * Returns the live cache map, so changes made by the caller affect this holder.
     */
    public Map<String, DynamicObject> getGroupRecords() {
	return this.groupRecordCache;
    }

    /**
     * This puts a record in without filling its entry-key set, so isComtainEntry sees only entries
     * added later through addEntry.
     */
    public void setGroupRecord(String key, DynamicObject record) {
	this.groupRecordCache.put(key, record);
    }

}
