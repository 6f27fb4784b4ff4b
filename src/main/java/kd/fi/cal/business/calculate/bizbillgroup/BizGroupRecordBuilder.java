/*
 * Builds cost group records for cost accounting (cal_account_grouprecord) by combining three
 * sources: business bill group records (im_bgrecord) joined with their cost record entries,
 * special group records from BizGroupRecordSpecialBuilder, and accounting group records already
 * saved. The public entry points turn bill ids or cost accounts into batched QFilter sets.
 * getBizGroupRecordAndSpecialRecordDataSet then loads the business groups, joins them to cost
 * records, appends special groups, and reduces each id/groupsetting/booktype group with
 * BizGroupRecordBuilderFunction. getAccGroupDataSet supplies the saved rows, and the two results
 * are unioned. Instance state shared by these steps is needAfterGroup, filterGroupAcct (set it
 * before querying) and the lazily cached costfields string.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 成本组记录构造器
 */
public class BizGroupRecordBuilder {


    /**
     * 分批加载的数量
     */
    private static final int BATCH_IN_SIZE = 50000;

    /**
     * Cost column list wrapped in leading and trailing commas; it is written unchanged into every
     * record header that buildGroupRecordDyn creates and is also passed to the reduce function.
     */
    private static final String costcolumn = ",materialcost,processcost,fee,manufacturecost,resource,";
    /**
     * 核算成本组记录查询字段串
     */
    public static final String ACCOUNT_GROUP_SELECT = "id,groupsetting,iscompleted,costcolumn,"
            + "costfields,groupvalue,entryentity.type as type,entryentity.bizbillid as bizbillid,entryentity.billno as billno,"
            + "costaccounttype as booktype,costaccounttype.isingroup as isingroup,entryentity.calbillid as calbillid,"
            + "entryentity.calentryid as calentryid,entryentity.costrecordentryid as costrecordentryid,entryentity.costaccount as costaccount, "
            + "entryentity.material as material,entryentity.bookdate as bookdate,entryentity.period as period,"
            + "entryentity.period.enddate as periodenddate,"
            + "entryentity.baseqty as baseqty,entryentity.occupiedqty as occupiedqty, "
            + "entryentity.weight as weight,entryentity.groupno as groupno,entryentity.isbeforeperiod as isbeforeperiod,"
            + "TO_CHAR(id) as groupid,'C' as billstatus";

    /**
     * 核算成本组记录加载字段串
     */
    public static final String ACCOUNT_GROUP_LOAD = "id,costaccounttype,groupsetting,iscompleted,costcolumn,"
            + "costfields,bizgrouprecordid,groupvalue,entryentity.type,entryentity.calentryid,entryentity.bizbillid,entryentity.billno,"
            + "entryentity.calbillid,entryentity.costrecordentryid,entryentity.costaccount, "
            + "entryentity.material,entryentity.bookdate,entryentity.period,"
            + "entryentity.baseqty,entryentity.occupiedqty, "
            + "entryentity.weight,entryentity.groupno,entryentity.isbeforeperiod";

    /**
     * 业务单据成本组查询字段串
     */
    public static final String IM_BGGROUP_SELECT = "id,bgsetting,bgsetting.grouptype," +
            "iscompleted,groupvalue,entryentity.type as type,entryentity.bizbillid as bizbillid,"
            + "entryentity.bookdate as bookdate,entryentity.bizentryid as bizentryid,"
            + "entryentity.billno as billno,entryentity.owner as owner,"
            + "entryentity.formid as bizentityobject";


    /**
     * 同步的成本子要素ID串
     */
    private String costfields = null;


    /**
     * 是否需要生成核算成本组后移，默认需要后移
     */
    private boolean needAfterGroup = true;

    /**
     * 特殊业务成本组构造器
     */
    private BizGroupRecordSpecialBuilder specialGroupRecordBuilder = new BizGroupRecordSpecialBuilder();

    /**
     * 默认不过滤辅助核算
     **/
    private boolean filterGroupAcct = false;

    /**
     * Keeps the field defaults: needAfterGroup true and filterGroupAcct false.
     */
    public BizGroupRecordBuilder() {

    }

    /**
     * A null map keeps the same defaults as the no-argument constructor.
     */
    public BizGroupRecordBuilder(Map<String, Object> param) {

        if (param == null)
		{
		    return;
		}
	// The value under "needAfterGroup" must be a Boolean, because the cast fails on any other
	// type.
	Boolean after = (Boolean) param.get("needAfterGroup");
        // When the key is missing, needAfterGroup stays at its default of true.
        if (after != null)
		{
		    // An explicit false is overridden when the NEED_AFTER_GROUP database parameter is
		    // true: false || true gives true. Only true || anything short-circuits without reading
		    // the parameter.
		    needAfterGroup = after || CalDbParamServiceHelper.getBoolean(CalDbParamConstant.NEED_AFTER_GROUP);
		}
    }

    /**
     * 根据业务单据ID获取所有的成本组记录
     *
     * @param formId2BizbillidMap 单据标识对应的业务单据ID
     * @return 成本组记录 dy
     */
    public DynamicObject[] getAllGroupRecordByBizBillIds(Map<String, Set<Long>> formId2BizbillidMap) {


        // Two filter sets are built side by side. bgFilters use the im_bgrecord entry fields
        // formid and bizbillid, while spBgFilters use the header-level bizentityobject and
        // bizbillid fields expected by the special builder.
        Set<QFilter> bgFilters = new HashSet<>(16);
        Set<QFilter> spBgFilters = new HashSet<>(16);
        // Collects the ids of every form so that the saved records can be loaded with a single
        // filter that ignores the form id.
        Set<Long> allBizbillids = new HashSet<>(16);
        for (Entry<String, Set<Long>> mapEntry : formId2BizbillidMap.entrySet()) {
            String formid = mapEntry.getKey();
            Set<Long> bizBillids = mapEntry.getValue();
	    allBizbillids.addAll(bizBillids);
            // Each IN list is capped at BATCH_IN_SIZE, so 120000 ids for one form become 3 chunks
            // (50000, 50000, 20000) and add 3 filters to each set.
            Lists.partition(new ArrayList<Long>(bizBillids), BATCH_IN_SIZE).forEach(list ->
            {
                QFilter bgFilter = new QFilter("entryentity.formid", "=", formid);
                bgFilter.and("entryentity.bizbillid", "in", list);
                bgFilters.add(bgFilter);

                QFilter spFilter = new QFilter("bizentityobject", "=", formid);
                spFilter.and("bizbillid", "in", list);
                spBgFilters.add(spFilter);
            });
        }
        // needQuerTwice is false and the period map is null, so the current periods of all cost
        // accounts are loaded inside the call.
        DataSet dataSet = getBizGroupRecordAndSpecialRecordDataSet(bgFilters, spBgFilters, false, null);

        Set<DynamicObject> buildRecords = buildGroupRecordDyn(dataSet);

        // 取已经存在的
        QFilter filter = new QFilter("entryentity.bizbillid", "in", allBizbillids);
        // Saved records are loaded as full objects using ACCOUNT_GROUP_LOAD and are added to the
        // same set as the rebuilt ones.
        DynamicObject[] loadRecords = BusinessDataServiceHelper.load("cal_account_grouprecord",
                ACCOUNT_GROUP_LOAD, filter.toArray());
        if (loadRecords != null && loadRecords.length > 0) {
            buildRecords.addAll(Arrays.asList(loadRecords));
        }

        // The records come from a HashSet, so the array has no defined order.
        return buildRecords.toArray(new DynamicObject[0]);

    }



    /**
     * 根据业务单据ID获取所有的成本组记录数据集
     *
     * @param formId2BizbillidMap 单据标识对应的业务单据ID
     * @return 成本组记录数据集
     */
    public DataSet getAllGroupRecordDataSetByBizBillIds(Map<String, Set<Long>> formId2BizbillidMap) {


        Set<QFilter> bgFilters = new HashSet<>(16);
        Set<QFilter> spBgFilters = new HashSet<>(16);
        // accFilters select saved accounting group records by bill id only, one filter per chunk,
        // with no form restriction.
        Set<QFilter> accFilters = new HashSet<>(16);       
        for (Entry<String, Set<Long>> mapEntry : formId2BizbillidMap.entrySet()) {
            String formid = mapEntry.getKey();
            Set<Long> bizBillids = mapEntry.getValue();

            Lists.partition(new ArrayList<Long>(bizBillids), BATCH_IN_SIZE).forEach(list ->
            {
                QFilter bgFilter = new QFilter("entryentity.formid", "=", formid);
                bgFilter.and("entryentity.bizbillid", "in", list);
                bgFilters.add(bgFilter);

                QFilter spFilter = new QFilter("bizentityobject", "=", formid);
                spFilter.and("bizbillid", "in", list);
                spBgFilters.add(spFilter);

                QFilter accFilter = new QFilter("entryentity.bizbillid", "in", list);
                accFilters.add(accFilter);

            });
        }

        // This builds the same rebuilt group rows as getAllGroupRecordByBizBillIds, but keeps them
        // as a dataset instead of creating objects.
        DataSet dataSet = getBizGroupRecordAndSpecialRecordDataSet(bgFilters, spBgFilters, false, null);
        // 已经核算成本组数据
        DataSet accGroupDataSet = getAccGroupDataSet(accFilters, null);
        // Rebuilt and saved rows are returned together in one dataset. Saved rows carry billstatus
        // 'C' from ACCOUNT_GROUP_SELECT.
        dataSet = dataSet.union(accGroupDataSet);
        return dataSet;
    }


    /**
     * Computes the cost-account dataset, keeps only rows with billstatus 'C', projects it to
     * selectFields and caches it. selectFields must name columns that exist in the result.
     */
    public String getAllGroupRecordDataSetByCostAccountByCache(Map<Long, Set<Object>> costAccount2MaterialidMap,
            String selectFields){
        DataSet dataSet = getAllGroupRecordDataSetByCostAccount(costAccount2MaterialidMap);
        dataSet = dataSet.where("billstatus = 'C'");
        dataSet = dataSet.select(selectFields);
        CacheHint cacheHint = new CacheHint();
        // The cache timeout is read in seconds from the BIZGROUP_CACHE_TIMEOUT database parameter.
        cacheHint.setTimeout(CalDbParamServiceHelper
                        .getInteger(CalDbParamConstant.BIZGROUP_CACHE_TIMEOUT).intValue(),
                TimeUnit.SECONDS);
        CachedDataSet cache = dataSet.cache(cacheHint);
        // Callers get only the cache id and must read the cached rows through it before the
        // timeout expires.
        String cacheId = cache.getCacheId();
        return cacheId;
    }


    /**
     * 根据成本账户，获取明所有的成本组记录
     *
     * @param costAccount2MaterialidMap 成本账户对应的物料范围，如果没有指定物料范围的传null
     * @return 成本组记录数据集合
     */
    public DataSet getAllGroupRecordDataSetByCostAccount(Map<Long, Set<Object>> costAccount2MaterialidMap){

        // A null map is treated as an empty one, and an empty map means every cost account is
        // queried through the 1=1 filter.
        if(costAccount2MaterialidMap == null) {
            costAccount2MaterialidMap = new HashMap<>(16);
        }
        //查询成本账户，组织
        QFilter costAccountFilter = QFilter.of("1=1");
        if(!costAccount2MaterialidMap.isEmpty()) {
            costAccountFilter = new QFilter("id", "in" ,costAccount2MaterialidMap.keySet());
        }

        // The helper receives filterGroupAcct and may add a condition to costAccountFilter in
        // place before the query runs.
        new CalGroupAccountHelper().addNotGroupAcctFilterSelfIf(costAccountFilter, filterGroupAcct);

        // 缓存成本账户-组织对应关系
        Map<Long, Set<Long>> calOrg2CostAccountMap = new HashMap<>(16);
        Set<Long> allCostaccountIds = new HashSet<>(16);
        // Groups the selected cost accounts by accounting organization and also collects all their
        // ids. try-with-resources closes the dataset after it has been read.
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_bd_costaccount", "id,calorg", costAccountFilter.toArray(), null)) {
            for (Row row : ds) {
                Long costAccountId = row.getLong("id");
                Long calorgId = row.getLong("calorg");
                Set<Long> costaccountIds = calOrg2CostAccountMap.computeIfAbsent(calorgId, k -> new HashSet<>(4));
                costaccountIds.add(costAccountId);
                allCostaccountIds.add(costAccountId);
            }
        }

        //查询每个成本账户的当前期间
        Map<Long, DynamicObject>  currentPeriodMap = PeriodHelper.getCurrentPeriods(allCostaccountIds);
        // Every selected account gets an entry. Accounts without a current period map to 0L, and
        // the period filter at 377 and the join in getAccGroupDataSet then use that value.
        Map<Long, Long> currentPeriodIdMap =  new HashMap<>(16);
        for(Long allCostaccountId : allCostaccountIds){
            DynamicObject periodDyn = currentPeriodMap.get(allCostaccountId);
            Long periodid = 0L;
            if (periodDyn != null) {
                periodid = periodDyn.getLong("id");
            }
            currentPeriodIdMap.put(allCostaccountId, periodid);
        }


        // Owners are looked up per accounting organization; the business group filters below are
        // built per owner, not per account.
        Map<Long, Set<Long>> ownersByCalorgIds = AccountingSysHelper.getOwnersByCalorgIds(calOrg2CostAccountMap
                .keySet());

        Map<Long, Date> owner2StartBookdate = new HashMap<>(16);
        Map<Long, Date> owner2EndBookdate = new HashMap<>(16);
        Map<Long, Set<Object>> owner2MaterialIdsMap = new HashMap<>(16);
        // For each organization, this collapses its accounts into one bookdate window and one
        // material set, then merges the result into every owner of that organization.
        for(Entry<Long, Set<Long>> longSetEntry : calOrg2CostAccountMap.entrySet()){
            Long calorgId =  longSetEntry.getKey();
            Set<Long> costAccountIds = longSetEntry.getValue();

            //需要获取当前期间，最大和最小的值
            Date minBookdate = null;
            // The window runs from the earliest current-period begin date to the latest end date.
            // For example, accounts with January and February as current periods give Jan 1 to Feb
            // 28.
            Date maxBookdate = null;
            for(Long costAccountId : costAccountIds){
                DynamicObject currentPeriod = currentPeriodMap.get(costAccountId);
                // If any account has no current period, the lower bound becomes null (no bound)
                // and the scan stops. maxBookdate keeps only what the accounts scanned before it
                // produced.
                if (currentPeriod == null) {
                    minBookdate = null;
                    break;
                }
                Date startDate = currentPeriod.getDate("begindate");
                if(minBookdate == null || minBookdate.after(startDate)) {
                    minBookdate = startDate;
                }
                if (currentPeriod == null) {
                    maxBookdate = null;
                    break;
                }
                Date endDate = currentPeriod.getDate("enddate");
                if(maxBookdate == null || maxBookdate.before(endDate)) {
                    maxBookdate = endDate;
                }
            }

            //获取物料范围，如果存在某个成本账户是空的范围，则不按物料过滤
            Set<Object> materialIds = new HashSet<>(16);
            // If any account of the organization has no material range (null in the map),
            // materialIds becomes null and the organization's owners are not filtered by material.
            for(Long costAccountId : costAccountIds){
                Set<Object> curMaterialIds = costAccount2MaterialidMap.get(costAccountId);
                if(curMaterialIds == null) {
                    materialIds = null;
                    break;
                }
                    materialIds.addAll(curMaterialIds);
            }
            Set<Long> owners = ownersByCalorgIds.get(calorgId);
            // Organizations without owners contribute no business group filter.
            if(owners == null || owners.isEmpty()) {
                continue;
            }
            for(Long owner : owners){
                // An owner reached through a second organization gets the union of both windows
                // and material sets. A null bound or material set wins, because null means
                // unrestricted. For example, starts of Jan 1 and Dec 1 merge to Dec 1.
                if(owner2StartBookdate.containsKey(owner)){
                    Date curStartBookdate = owner2StartBookdate.get(owner);
                    Date curEndBookdate = owner2EndBookdate.get(owner);
                    Set<Object> curMaterialIds = owner2MaterialIdsMap.get(owner);
                    if (curStartBookdate == null || minBookdate == null) {
                        owner2StartBookdate.put(owner, null);
                    } else if(minBookdate.before(curStartBookdate)) {
                        owner2StartBookdate.put(owner,minBookdate);
                    }
                    if(curEndBookdate == null || maxBookdate == null) {
                        owner2EndBookdate.put(owner, null);
                    } else if(maxBookdate.after(curEndBookdate)) {
                        owner2EndBookdate.put(owner,maxBookdate);
                    }
                    if(curMaterialIds == null || materialIds == null) {
                        owner2MaterialIdsMap.put(owner,null);
                    } else {
                        curMaterialIds.addAll(materialIds);
                    }
                } else {
                    // On first sight, the organization's own values are stored, including its
                    // material set object, which later merges extend in place.
                    owner2StartBookdate.put(owner,minBookdate);
                    owner2EndBookdate.put(owner,maxBookdate);
                    owner2MaterialIdsMap.put(owner,materialIds);
                }
            }
        }

        //构造业务成本组的查询条件，主要按照owner进行过滤
        Set<QFilter> bgFilters = new HashSet<>(16);
        Set<QFilter> spBgFilters = new HashSet<>(16);
        Set<QFilter> accFilters = new HashSet<>(16);
        // Becomes true as soon as any cost account has a non-empty material range; the special
        // group builder receives this flag.
        boolean needQuerTwice = false;
        // Builds one business group filter per owner, using that owner's merged window and
        // material set.
        for(Entry<Long, Date> mapEntry : owner2StartBookdate.entrySet()){
            Long owner =  mapEntry.getKey();

            Date startbookdate =   mapEntry.getValue();
            Date endbookdate =  owner2EndBookdate.get(owner);
            Set<Object> materialids = owner2MaterialIdsMap.get(owner);

            QFilter bgFilter = new QFilter("entryentity.owner", "=", owner);
            // A null start date leaves the lower bookdate bound off.
            if(startbookdate != null) {
                bgFilter.and("entryentity.bookdate", ">=", startbookdate);
            }
            // The upper bound is applied only when groups are not moved forward. With
            // needAfterGroup true, entries dated after the current period are still picked up.
            if(!needAfterGroup && endbookdate != null) {
                bgFilter.and("entryentity.bookdate", "<=", endbookdate);
            }
            if(materialids != null && !materialids.isEmpty()) {
                bgFilter.and("entryentity.material", "in", materialids);
            }
            bgFilters.add(bgFilter);
        }

        // Special and saved-group filters are built per cost account and use that account's own
        // material set, not the owner-merged one.
        for(Long costaccountId : allCostaccountIds){
            QFilter spFilter = new QFilter("costaccount", "=", costaccountId);
            QFilter accFilter = new QFilter("entryentity.costaccount", "=", costaccountId);
            // With needAfterGroup, saved entries count unless they are flagged isbeforeperiod.
            // Otherwise only entries in the account's current period id count, which is 0L when
            // there is none.
            if(needAfterGroup) {
                accFilter.and("entryentity.isbeforeperiod", "=", Boolean.FALSE);
            } else {
                accFilter.and("entryentity.period", "=", currentPeriodIdMap.get(costaccountId));
            }

            DynamicObject currentPeriod = currentPeriodMap.get(costaccountId);
            // An account without a current period gets no date bound on its special group filter.
            if (currentPeriod != null) {

                spFilter.and("bookdate", ">=", currentPeriod.getDate("begindate"));
                if(!needAfterGroup) {
                    spFilter.and("bookdate", "<=", currentPeriod.getDate("enddate"));
                }
            }
            Set<Object> materialids = costAccount2MaterialidMap.get(costaccountId);
            if(materialids != null && !materialids.isEmpty()) {
                // needQuerTwice is passed on to the special group builder.
                needQuerTwice = true;
                accFilter.and("entryentity.material", "in", materialids);
                spFilter.and("entry.material", "in", materialids);
            }
            spBgFilters.add(spFilter);
            accFilters.add(accFilter);
        }

        // The account-to-period map is passed in so the inner step does not reload periods for all
        // accounts, unless the map is empty.
        DataSet dataSet = getBizGroupRecordAndSpecialRecordDataSet(bgFilters, spBgFilters, needQuerTwice, currentPeriodIdMap);

        // 已经核算成本组数据
        DataSet accGroupDataSet = getAccGroupDataSet(accFilters, currentPeriodIdMap);
        // Rows rebuilt from business and special groups are followed by the saved accounting group
        // rows.
        dataSet = dataSet.union(accGroupDataSet);

        return dataSet;


    }

    /**
     * 根据成本组记录数据集，创建成本组记录对象
     *
     * @param dataSet 成本组记录的DataSet
     * @return 成本组记录对象结合
     */
    private Set<DynamicObject> buildGroupRecordDyn(DataSet dataSet) {
        // Rows are grouped into records by the key id#groupsetting#costaccount#booktype. When the
        // book type is in-group, the account part is 0. For example, id 100, setting 7, account 55
        // and booktype 3 give "100#7#0#3" if in-group, otherwise "100#7#55#3".
        Map<String, DynamicObject> resultMap = new HashMap<>(16);
        for (Row row :dataSet){
            Long id = row.getLong("id");

            // 组方案
            Long groupsetting = row.getLong("groupsetting");
            Long bookType = row.getLong("booktype");
            Long costAccountId = row.getLong("costaccount");
            boolean isIngroup = row.getBoolean("isingroup");
            String curKey = "";
            if(isIngroup) {
                curKey = id + "#" + groupsetting + "#" + 0L + "#" + bookType;
            } else {
                curKey = id + "#" + groupsetting +"#" + costAccountId + "#"
                        + bookType;
            }
            DynamicObject record = resultMap.get(curKey);
            // Only the first row of a key creates the header, so header values from later rows
            // with the same key are ignored.
            if (record == null) {
                record = BusinessDataServiceHelper.newDynamicObject("cal_account_grouprecord");
                record.set("id", row.getLong("id"));
                record.set("costaccounttype", bookType);
                record.set("groupsetting", groupsetting);
                record.set("groupsetting_id", groupsetting);
                record.set("costaccounttype_id", bookType);
                record.set("iscompleted", row.getBoolean("iscompleted"));
                // 现阶段直接指定成本列为所有
                record.set("costfields", row.getString("costfields"));
                // costcolumn always comes from the class constant, not from the row, while
                // costfields is copied from the row.
                record.set("costcolumn", costcolumn);
                // bizgrouprecordid repeats the business group id that was also used as the record
                // id.
                record.set("bizgrouprecordid", row.getLong("id"));
                record.set("groupvalue", row.getString("groupvalue"));
                resultMap.put(curKey, record);
            }
            // Every dataset row adds exactly one entry line to its record.
            DynamicObjectCollection entry = record.getDynamicObjectCollection("entryentity");
            DynamicObject entryRow = entry.addNew();
            entryRow.set("type", row.getString("type"));
            entryRow.set("calentryid", row.getLong("calentryid"));
            entryRow.set("calbillid", row.getLong("calbillid"));
            entryRow.set("costrecordentryid", row.getLong("costrecordentryid"));
            entryRow.set("costaccount", row.getLong("costaccount"));
            entryRow.set("costaccount_id", row.getLong("costaccount"));
            entryRow.set("period", row.getLong("period"));
            entryRow.set("bookdate", row.getDate("bookdate"));
            entryRow.set("material", row.getLong("material"));
            entryRow.set("baseqty", row.getBigDecimal("baseqty"));
            entryRow.set("occupiedqty", row.getBigDecimal("occupiedqty"));
            entryRow.set("weight", row.getBigDecimal("weight"));
            entryRow.set("bizbillid", row.getBigDecimal("bizbillid"));
            entryRow.set("billno", row.getString("billno"));
            // groupno is always reset to 0 instead of being copied from the row.
            entryRow.set("groupno", 0L);
            entryRow.set("isbeforeperiod", row.getBoolean("isbeforeperiod"));

        }
        // Returns each distinct record built for a key, in no defined order.
        Set<DynamicObject> records = new HashSet<DynamicObject>(resultMap.values());
        return records;
    }

    /**
     * 获取业务单据成本组关联成本记录的DS
     * @param dataSet 业务成本组数据集
     * @return 关联成本记录后的成本组数据集
     */
    private DataSet getBizGroupJoinCostRecordDS(DataSet dataSet)
    {

        // Columns read from cost record entries. The aliases give them the names that the later
        // select, the split on booktype and the reduce function refer to.
        String costRecordSelect =  "billstatus,invscheme.isinupdate,invscheme.isoutupdate,calbilltype,entry.bizbillentryid as bizbillentryid,bookdate,period,period."
                +"enddate as periodenddate,costaccount.booktype as booktype,costaccount.booktype.isingroup as isingroup,calbillid,"
                +"entry.calentryid as calentryid, entry.id as costrecordentryid,costaccount,entry.material as material,"
                +"entry.baseqty as baseqty,entry.weight as weight,entry.accounttype as accounttype,entry.isrework as isrework";

        Set<Long> allBizBillIds = new HashSet<>(16);
        Set<Long> allOwnerids = new HashSet<>(16);
        Date minBookdate = null;
        Date maxBookdate =null;

        // Works on a copy, so the original business group dataset can still be joined afterwards.
        // Per bill and owner, it takes the min and max bookdate and widens one overall range; for
        // example, rows dated Mar 3 and Mar 20 give Mar 3 to Mar 20. Null dates do not affect the
        // range.
        for(Row row : dataSet.copy().groupBy(new String[]{"bizbillid","owner"}).min("bookdate", "minbookdate")
                .max("bookdate", "maxbookdate").finish()){
            allBizBillIds.add(row.getLong("bizbillid"));
            allOwnerids.add(row.getLong("owner"));

            Date curMinBookdate = row.getDate("minbookdate");
            Date curMaxBookdate = row.getDate("maxbookdate");
            if(curMinBookdate != null && (minBookdate == null  || minBookdate.after(curMinBookdate))) {
                minBookdate = curMinBookdate;
            }
            if(curMaxBookdate != null && (maxBookdate == null || maxBookdate.before(curMaxBookdate))) {
                maxBookdate = curMaxBookdate;
            }
        }

        // Cost accounts of all owners found. The dataset is read through a copy here because it is
        // joined again at 546.
        DataSet costAccountDs = AccountingSysHelper.getAccountingSysCostaccountDataSetByOwners(allOwnerids);
        Set<Long> allCostAccountIds = new HashSet<>(4);
        for(Row row : costAccountDs.copy()){
            allCostAccountIds.add(row.getLong("costaccount"));
        }
        DataSet costRecordSet = null;
        // Only records not created by splitting are used, limited to the owners' cost accounts and
        // to the overall bookdate range from above.
        QFilter filter = new QFilter("issplitcreate","=", false);
        filter.and("costaccount", "in",allCostAccountIds);
        filter.and("bookdate", ">=", minBookdate);
        filter.and("bookdate", "<=", maxBookdate);
        // From BATCH_IN_SIZE bill ids upward, one OrmInput per chunk of ids is merged by Algo;
        // below that, a single query with one IN list is used.
        if(allBizBillIds.size() >= BATCH_IN_SIZE){
            List<Input> crInputs = new ArrayList<>(16);
            Lists.partition(new ArrayList<Long>(allBizBillIds), BATCH_IN_SIZE).forEach(list ->
            {
                QFilter crFilter1 = new QFilter("bizbillid", "in", list);
                // Each chunk filter gets the same group-account condition as the single-query
                // branch.
                new CalGroupAccountHelper()
                        .addNotGroupAcctFilterByAcctFieldIf("costaccount",crFilter1, filterGroupAcct);
                Input crInput = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", costRecordSelect,
                        new QFilter[]{crFilter1,filter});
                crInputs.add(crInput);
            });
            costRecordSet = Algo.create(this.getClass().getName()).createDataSet(crInputs.toArray(new Input[crInputs.size()]));//跨库
        }else {
            QFilter crFilter = new QFilter("bizbillid","in",allBizBillIds);
            new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("costaccount", crFilter, filterGroupAcct);
            costRecordSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",costRecordSelect,
                    new QFilter[] {crFilter,filter}, null);
        }

        // Left join from business group entry to cost record entry on the business entry id.
        // bgsetting is renamed groupsetting, and all cost record columns are appended.
        DataSet groupRecord =   dataSet.join( costRecordSet,JoinType.LEFT)
                .on("bizentryid", "bizbillentryid")
                .select(new String[]{"id","bgsetting as groupsetting","iscompleted","type","bizbillid","bgsetting.grouptype","groupvalue",
                                "billno","owner","bizentityobject"},
                        costRecordSet.getRowMeta().getFieldNames()).finish();
        // Index 0 holds rows with no matching cost record (booktype null); index 1 holds every
        // other row, because the extra result set was requested.
        DataSet[] groupRecords = groupRecord.splitByFilter(new String[]{"booktype == null"}, true);

        // The unmatched rows drop their empty account columns, so the join below can fill
        // costaccount, booktype and isingroup from the owner's cost accounts.
        Set<String> fieldNames = new HashSet<>(Arrays.asList(groupRecord.getRowMeta().getFieldNames()));
        Set<String> noTypeFields = new HashSet<>(fieldNames);
        noTypeFields.remove("costaccount");
        noTypeFields.remove("booktype");
        noTypeFields.remove("isingroup");
        // Each unmatched row is repeated once per cost account of its owner; an owner with 2
        // accounts yields 2 rows, and an owner with none keeps 1 row with nulls.
        groupRecords[0] = groupRecords[0].join(costAccountDs,JoinType.LEFT).on("owner", "owner")
                .select(noTypeFields.toArray(new String[0]), new String[]{"costaccount","booktype","isingroup"}).finish();
        // Brings unmatched rows to the same column layout as matched rows, with placeholder
        // values: billstatus 'A', calbilltype 'OUT', zero ids and quantities, null dates. Null
        // booktype, isingroup and costaccount become 0L, false and 0L.
        groupRecords[0] = groupRecords[0].select("id,groupsetting,iscompleted,type,bizbillid,bgsetting.grouptype,groupvalue,"
                +"billno,owner,bizentityobject,'A' as billstatus,true as invscheme.isinupdate,true as invscheme.isoutupdate,'OUT' calbilltype,"
                +"0L as bizbillentryid,null as bookdate,0L as period,null as periodenddate,"
                +"case when booktype = null then 0L else booktype end as booktype,case when isingroup = null then false else isingroup end as isingroup,"
                +"0L as calbillid,0L as calentryid,0L as costrecordentryid,case when costaccount = null then 0L else costaccount end as costaccount,"
                +"0L as material,0 as baseqty,0 as weight,' ' as accounttype,False as isrework");
        // Matched rows come first, followed by the padded unmatched rows.
        groupRecord = groupRecords[1].union(groupRecords[0]);
        return  groupRecord;
    }


    /**
     * Lazily loads the ids of cost sub-elements whose syncflag is '1', joins them with commas and
     * keeps the result in the field. If nothing is found the string stays empty, so the next call
     * queries again. The order of the ids is not defined.
     */
    private String getCostFields() {
        if(StringUtils.isEmpty(costfields)) {
            try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cad_subelement", "id",
                    new QFilter("syncflag", "=", "1").toArray(),
                    null)) {
                Set<String> set = new HashSet<>(16);
                for(Row row : ds) {
                    set.add(row.getString("id"));
                }
                costfields = String.join(",", set);
            }
        }
        return costfields;
    }


    /**
     * 获取核算成本组的记录的数据集
     *
     * @param accFilters 核算成本组的过滤条件
     * @param currentPeriodIdMap 成本账户对应的当前期间
     * @return 核算成本组记录数据集
     */
    private DataSet getAccGroupDataSet(Set<QFilter> accFilters, Map<Long, Long> currentPeriodIdMap) {
        // Works in two phases: first it collects the ids of records that have a matching entry,
        // then it loads those records with ACCOUNT_GROUP_SELECT. Every entry of a matched record
        // is returned, not only the entries that matched, and the id set removes duplicates.
        Set<Long> accIds = new HashSet<>(16);
        // One filter is queried directly, while several filters are merged as OrmInputs. In both
        // branches the group-account condition is added to the caller's QFilter objects in place.
        // A null or empty set leaves accIds empty.
        if (accFilters != null && accFilters.size() == 1) {
            QFilter accFilter = accFilters.iterator().next();
            new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("entryentity.costaccount", accFilter, filterGroupAcct);
            DataSet accIdDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_account_grouprecord",
                    "id", accFilter.toArray(), null);
            for (Row row : accIdDS) {
                accIds.add(row.getLong("id"));
            }
        } else if (accFilters != null && accFilters.size() > 1) {
            List<Input> accidInputs = new ArrayList<>(16);
            for (QFilter accFilter : accFilters) {
                new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("entryentity.costaccount", accFilter, filterGroupAcct);
                Input accinput = new OrmInput(this.getClass().getName(), "cal_account_grouprecord",
                        "id", accFilter.toArray());
                accidInputs.add(accinput);
            }
            DataSet accIdDS = Algo.create(this.getClass().getName()).createDataSet(accidInputs.toArray(new OrmInput[0]));
            for (Row row : accIdDS) {
                accIds.add(row.getLong("id"));

            }
        }
        DataSet accReocrdDS = null;
        // groupid and billstatus are expressions in ACCOUNT_GROUP_SELECT, so their types are set
        // to string explicitly in the row meta used below.
        RowMeta rowMeta = ORM.create().createRowMeta("cal_account_grouprecord", ACCOUNT_GROUP_SELECT);
        rowMeta.getField("groupid").setDataType(DataType.StringType);
        rowMeta.getField("billstatus").setDataType(DataType.StringType);
        // With no ids, an empty dataset with the same columns is returned so that callers can
        // still union it.
        if (accIds.isEmpty()) {
            DataSet emptyDs = Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(16),
                    rowMeta);
            return emptyDs;
        }
        // Up to BATCH_IN_SIZE ids use one IN query; more ids are loaded in chunks that share the
        // adjusted row meta.
        if (accIds.size() <= BATCH_IN_SIZE) {
            QFilter accFilter = new QFilter("id", "in", accIds);
            accReocrdDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_account_grouprecord",
                    ACCOUNT_GROUP_SELECT, accFilter.toArray(), null);
        } else {
            List<Input> accReocrdInputs = new ArrayList<>(16);
            Lists.partition(new ArrayList<Long>(accIds), BATCH_IN_SIZE).forEach(list ->
            {
                QFilter accFilter = new QFilter("id", "in", list);
                Input accinput = new OrmInput(this.getClass().getName(), "cal_account_grouprecord",
                        ACCOUNT_GROUP_SELECT, accFilter.toArray(), rowMeta);
                accReocrdInputs.add(accinput);
            });
            accReocrdDS = Algo.create(this.getClass().getName()).createDataSet(accReocrdInputs.toArray(new OrmInput[0]));
        }
        // When groups are not moved forward and periods are known, an inner join keeps only rows
        // whose (costaccount, period) pair equals that account's current period, and only the
        // left-side columns are kept.
        if(!needAfterGroup && currentPeriodIdMap != null) {
            //需要过滤下，数据的期间，和成本账户的当前期间一致
            DataSet costAccountPeriodDS = getResolveCostAccountCurPeriodDS(currentPeriodIdMap);
            accReocrdDS = accReocrdDS.join(costAccountPeriodDS, JoinType.INNER)
                    .on("costaccount", "costaccount")
                    .on("period", "period").select(accReocrdDS.getRowMeta().getFieldNames(), null).finish();
        }

        return accReocrdDS;
    }

    /**
     * 获取成本账户当前期间的DS
     * @param currentPeriodIdMap 成本账户对应的当前期间
     * @return 成本账户与当前期间的数据集
     */
    private DataSet getResolveCostAccountCurPeriodDS(Map<Long, Long> currentPeriodIdMap){
        // Builds an in-memory dataset of (costaccount, period) pairs, one per map entry, including
        // accounts mapped to 0L.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("costaccount", DataType.LongType),
                new Field("period", DataType.LongType)});
        DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);

        for(Entry<Long, Long> entry : currentPeriodIdMap.entrySet()){
            Long costAccountid =entry.getKey();
            Long period  = entry.getValue();
            builder.append(new Object[]{costAccountid, period});
        }

        return builder.build();

    }

    /**
     * 获取业务成本组的数据集
     * @param bgFilters 业务成本组的过滤条件
     * @param spBgFilters 特殊业务成本组的过滤条件
     * @param needQuerTwice 是否需要查询成本记录两次
     * @param currentPeriodMap 成本账户对应的当前期间
     * @return 成本组记录数据集
     */
    private DataSet getBizGroupRecordAndSpecialRecordDataSet(Set<QFilter> bgFilters, Set<QFilter> spBgFilters, boolean needQuerTwice,
            Map<Long, Long> currentPeriodMap){
        //从业务成本组取数
        DataSet  bgRecordDS = getBizGrouopRecordDataSet(bgFilters);
        // Removes duplicate rows that the union of chunk inputs can produce before the cost record
        // join.
        bgRecordDS = bgRecordDS.distinct();

        //获取业务成本组关联流水的DS
        DataSet groupRecordDS = getBizGroupJoinCostRecordDS(bgRecordDS);

        // 根据业务单据获取特殊业务的成本组的数据集
        DataSet specialGroupRecordDS = specialGroupRecordBuilder.getSpecialGroupRecord(spBgFilters,needQuerTwice);
        // 真正对应关联业务的成本组的数据集
        groupRecordDS = groupRecordDS.union(specialGroupRecordDS);

        // Without a period map, the current periods of all cost accounts are loaded.
        if(currentPeriodMap == null  || currentPeriodMap.isEmpty()){
            currentPeriodMap = getCurrentPeriodMap();
        }
        // Business and special rows are grouped by id, groupsetting and booktype, and each group
        // is reduced into group record rows. getCostFields is evaluated here and may run a query
        // on first use.
        groupRecordDS = groupRecordDS.groupBy(new String[] { "id","groupsetting","booktype" })
                .reduceGroup(new BizGroupRecordBuilderFunction(currentPeriodMap, costcolumn, getCostFields(), needAfterGroup));//成本列在此处生成
        return groupRecordDS;
    }

    /**
     * 获取所有成本账户的当前期间
     * @return 成本账户对应的当前期间ID，无当前期间时为0
     */
    private Map<Long, Long> getCurrentPeriodMap(){
        // Queries every cost account with no filter; accounts without a current period map to 0L.
        Set<Long> allCostaccountIds = new HashSet<>(16);
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_bd_costaccount", "id", null, null)) {
            for (Row row : ds) {
                Long costAccountId = row.getLong("id");
                allCostaccountIds.add(costAccountId);
            }
        }


        Map<Long, DynamicObject>  currentPeriodDynMap = PeriodHelper.getCurrentPeriods(allCostaccountIds);
        Map<Long, Long> currentPeriodMap =  new HashMap<>(16);
        for(Long allCostaccountId : allCostaccountIds){
            DynamicObject periodDyn = currentPeriodDynMap.get(allCostaccountId);
            Long periodid = 0L;
            if (periodDyn != null) {
                periodid = periodDyn.getLong("id");
            }
            currentPeriodMap.put(allCostaccountId, periodid);
        }
        return  currentPeriodMap;
    }


    /**
     * 根据业务成本组的条件过滤，获取到业务成本组的主键，从业务成本组实体构建业务成本组的DataSet
     * @param bgFilters 业务成本组的过滤条件
     * @return 业务成本组数据集
     */
    private DataSet getBizGrouopRecordDataSet(Set<QFilter> bgFilters){
        // Same two-phase pattern as getAccGroupDataSet: collect matching im_bgrecord ids, then
        // load full rows by id. Null or empty filters give an empty dataset with the
        // IM_BGGROUP_SELECT columns.
        Set<Long> bgIds = new HashSet<>(16);
        if (bgFilters != null && bgFilters.size() == 1) {
            DataSet bgIdDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_bgrecord",
                    "id", bgFilters.iterator().next().toArray(), null);
            for (Row row : bgIdDS) {
                bgIds.add(row.getLong("id"));
            }
        } else if (bgFilters != null && bgFilters.size() > 1) {
            List<Input> idInputs = new ArrayList<>(16);
            for (QFilter filter : bgFilters) {
                Input input = new OrmInput(this.getClass().getName(), "im_bgrecord", "id",filter.toArray());
                idInputs.add(input);
            }
            DataSet bgIdDS = Algo.create(this.getClass().getName()).createDataSet(idInputs.toArray(new OrmInput[0]));
            for (Row row : bgIdDS) {
                bgIds.add(row.getLong("id"));

            }
        }
        DataSet bgRecordDS = null;
        if (bgIds.isEmpty()) {
            RowMeta rowMeta = ORM.create().createRowMeta("im_bgrecord", IM_BGGROUP_SELECT);
            bgRecordDS = Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(16),
                    rowMeta);
        } else if (bgIds.size() <= BATCH_IN_SIZE) {
            QFilter filter = new QFilter("id", "in", bgIds);
            bgRecordDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_bgrecord",IM_BGGROUP_SELECT,
                    filter.toArray(), null);
        } else {
            List<Input> bgReocrdInputs = new ArrayList<>(16);
            Lists.partition(new ArrayList<Long>(bgIds), BATCH_IN_SIZE).forEach(list ->
            {
                QFilter filter = new QFilter("id", "in", list);
                Input input = new OrmInput(this.getClass().getName(), "im_bgrecord", IM_BGGROUP_SELECT,
                        filter.toArray());
                bgReocrdInputs.add(input);
            });
            bgRecordDS = Algo.create(this.getClass().getName()).createDataSet(bgReocrdInputs.toArray(new OrmInput[0]));
        }
        return bgRecordDS;

    }

    /**
     * 过滤辅助核算
     */
    public void setFilterGroupAcct(boolean filterGroupAcct) {
        // Every later query reads the flag through the CalGroupAccountHelper calls, so it must be
        // set before those methods are called.
        this.filterGroupAcct = filterGroupAcct;
    }
}
