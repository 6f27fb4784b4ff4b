/*
 * Reports accounts payable that has not been closed: for each cost-accounting organization and
 * each settlement organization in its accounting scope, it compares the first day of a cost
 * account's current period with the AP close date in ap_closeaccount, and raises an exception when
 * the period does not start before that date. When cost accounts are passed in, it checks those
 * accounts' current periods. Otherwise it checks main-account current periods from
 * cal_sysctrlentity, for the given organizations or for all organizations with an enabled main
 * account. initCalOrgOwnerMap must run first, because it fills the shared fields that
 * getApOrgCloseDate, getMainAccountCrtPeriod and the message text read. Nothing in this class
 * clears those fields, so entries build up across calls on one instance.
 */
package kd.fi.cal.business.datacheck.item;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 应付关账检查：核算组织及其记账范围内结算组织的成本账簿当前期间第一天不早于应付关账日期时，提示应付未关账。
 */
public class ApCloseAccountDataCheck extends DataEntityDataCheck {
    /**
     * Set on each call from whether any cost account was passed in, and used to choose between the
     * account path and the main-account path.
     */
    private boolean isEmptyAccount = false;
    /**
     * Maps organization id to display name and is used only in exception messages. It is filled by
     * initCalOrgOwnerMap, where a later row for the same id overwrites the earlier name.
     */
    private Map<Long,String> orgNameMap = new HashMap<>(16);
    /**
     * Holds every owner and cost-accounting organization id seen in the accounting scope. It is
     * the organization filter for both the AP close date query and the main-account period query.
     */
    private Set<Long> allOwnerIds = new HashSet<>(16);
    /**
     * Maps each cost-accounting organization to its owner organizations. initCalOrgOwnerMap always
     * adds the cost-accounting organization to its own set.
     */
    Map<Long,Set<Long>> calOrgAndOwnerMap = new HashMap<>(16);
    /**
     * Formats both compared dates as year-month-day in exception messages.
     */
    private java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected String getDataEntityType() {
        return "cal_costrecord_subentity";
    }

    /**
     * null表示查询全部字段
     * */
    @Override
    protected Set<String> getSelectedFields() {
        return null;
    }
    /**
     * Builds the exception list in two ways. One branch uses explicitly selected cost accounts,
     * each checked against every owner in its organization's scope. The other uses main accounts,
     * where each owner and cost-accounting organization pair is checked against both main-account
     * periods. An empty list is returned whenever a lookup yields nothing to compare.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        List<ExceptionObj> exceptiodObjList = new ArrayList<>(16);
        Set<Long> orgIds = param.getCalorg();
        Set<Long> accountIds = param.getCostAccount();
        List<Long> orgIdList = new ArrayList<>(16);
        // A null or empty account set both take the main-account path below.
        isEmptyAccount = accountIds == null || accountIds.isEmpty();
        if(!isEmptyAccount){
            //指定账簿情况检测
            Map<Long,Set<Long>> orgAndAccountMap = new HashMap<>(16);
            Map<Long,String> accountNameMap = new HashMap<>(16);
            Set<Long> accountIdSet = new HashSet<>(16);
            // Only the selected accounts are read. An id with no account record adds no row and so
            // is never checked.
            DataSet accountDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_bd_costaccount",
                    "calorg,calorg.name as calorgname,id,name as accountname",new QFilter("id","in",accountIds).toArray(),null);
            for(Row row:accountDs.copy()){
                // An organization with several selected accounts is added once per account.
                // Duplicates are harmless because initCalOrgOwnerMap merges into sets.
                orgIdList.add(row.getLong("calorg"));
                accountIdSet.add(row.getLong("id"));
                // Groups the selected account ids by their cost-accounting organization, so each
                // organization later loops over only its own accounts.
                orgAndAccountMap.computeIfAbsent(row.getLong("calorg"), k -> new HashSet<>(16)).add(row.getLong("id"));
                accountNameMap.put(row.getLong("id"),row.getString("accountname"));

            }
            //获取各核算组织下的拥有进销存组织的明细
            initCalOrgOwnerMap(orgIdList);
            // When no accounting scope is found for the organizations, there is nothing to
            // compare, so no exceptions are reported.
            if(calOrgAndOwnerMap.isEmpty()){
                return exceptiodObjList;
            }
            //获取账簿当前期间
            Map<Long,DynamicObject> accountPeriodMap = PeriodHelper.getCurrentPeriods(accountIdSet);
            // Needs allOwnerIds from initCalOrgOwnerMap, so it must follow that call.
            Map<Long,Date> aporgCloseDateMap = getApOrgCloseDate();

            for(Map.Entry<Long,Set<Long>> calOrgAndOwnerEntry:calOrgAndOwnerMap.entrySet()) {
                Long accountOrgId = calOrgAndOwnerEntry.getKey();
                Set<Long> owners = calOrgAndOwnerEntry.getValue();
                // calOrgAndOwnerMap can hold organizations reached only through the owner lookup,
                // which have no selected account. getOrDefault gives them an empty set, so they
                // are skipped.
                for (Long accountId : orgAndAccountMap.getOrDefault(accountOrgId, new HashSet<>(16))) {
                for (Long owner : owners) {
                    DynamicObject crtPeriod = accountPeriodMap.get(accountId);
                    // If the owner has no AP close record, the cost-accounting organization's own
                    // AP close date is used instead.
                    Date apCloseDate = aporgCloseDateMap.get(owner);
                    if(apCloseDate == null){
                        apCloseDate = aporgCloseDateMap.get(accountOrgId);
                    }
                    if(crtPeriod != null && apCloseDate != null){
                        Date calCrtDate = crtPeriod.getDate("begindate");
                        //比较核算组织的当前期间开始日期和应付关账截止日期
                        if(! calCrtDate.before(apCloseDate)){
                            ExceptionObj exceptionObj = new ExceptionObj(0L, "");
                            String errorMsg = String.format(ResManager.loadKDString(
                                    "核算组织【%1$s】记账范围下结算组织【%2$s】应付未关账，成本账簿【%3$s】当前期间第一天【%4$s】，应付关账日期【%5$s】。",
                                    "ApCloseAccountDataCheck_1","fi-cal-business"),
                                    orgNameMap.get(accountOrgId),orgNameMap.get(owner), accountNameMap.get(accountId),
                                    sdf.format(calCrtDate),sdf.format(apCloseDate));
                            exceptionObj.setDescription(errorMsg);
                            exceptiodObjList.add(exceptionObj);
                        }
                    }
                }
                }
            }
        }else{
            //未指定账簿情况，核算组织为入参或者全部设置了主账簿的核算组织
            if (orgIds != null && !orgIds.isEmpty()) {
                // The caller's organizations are used as given, and the enabled-account query
                // below still filters them.
                orgIdList.addAll(orgIds);
            }else{
                // Without given organizations, every organization with an enabled main cost
                // account is checked.
                orgIdList = getAllOrgs();
            }
            if(orgIdList == null || orgIdList.isEmpty()){
                return exceptiodObjList;
            }
            //过滤需要进行操作的核算组织
            QFilter accountQ = new QFilter("calorg","in",orgIdList);
            // Organizations with no enabled cost account drop out here, because the list is
            // rebuilt only from the query rows.
            accountQ.and("enable","=",true);
            DataSet enableAccountDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_bd_costaccount",
                    "calorg",accountQ.toArray(),null);
            orgIdList = new ArrayList<>(16);
            for(Row row:enableAccountDs){
                orgIdList.add(row.getLong("calorg"));
            }
            if(orgIdList == null || orgIdList.isEmpty()){
                return exceptiodObjList;
            }
            //获取各核算组织下的拥有进销存组织的明细
            initCalOrgOwnerMap(orgIdList);
            if(calOrgAndOwnerMap.isEmpty()){
                return exceptiodObjList;
            }
            //获取各组织的主账簿当前期间
            Map<Long,Date> ownerCloseDateMap = new HashMap<>(16);
            Map<Long,String> ownerAccountNameMap = new HashMap<>(16);
            // Main-account period start dates and account names are keyed by organization for
            // every owner in scope. Organizations without a main account get no entry, and
            // comparisons that need them are skipped.
            getMainAccountCrtPeriod(allOwnerIds,ownerCloseDateMap,ownerAccountNameMap);
            if(ownerCloseDateMap.isEmpty()){
                return exceptiodObjList;
            }
            Map<Long,Date> aporgCloseDateMap = getApOrgCloseDate();
            //对核算组织的当前期间和进销存组织进行比较
            for(Map.Entry<Long,Set<Long>> calOrgAndOwnerEntry:calOrgAndOwnerMap.entrySet()) {
                Long accountOrgId = calOrgAndOwnerEntry.getKey();
                Set<Long> owners = calOrgAndOwnerEntry.getValue();
                for (Long owner : owners) {
                    // When the owner is the cost-accounting organization itself, only one
                    // comparison is made, using that organization's own period and AP close date.
                    if (owner.compareTo(accountOrgId) == 0) {
                        //结算组织和核算组织相同
                        Date calCloseDate = ownerCloseDateMap.get(owner);
                        Date apCloseDate = aporgCloseDateMap.get(owner);
                        if(apCloseDate != null && calCloseDate != null && ! calCloseDate.before(apCloseDate)){
                            ExceptionObj exceptionObj = new ExceptionObj(0L, "");
                            String errorMsg = String.format(
                                    ResManager.loadKDString("核算组织【%1$s】记账范围下结算组织【%2$s】应付未关账，核算主账簿当前期间第一天【%3$s】，应付关账日期【%4$s】。",
                                            "ApCloseAccountDataCheck_0","fi-cal-business"),
                                    orgNameMap.get(owner),orgNameMap.get(owner),sdf.format(calCloseDate),sdf.format(apCloseDate));
                            exceptionObj.setDescription(errorMsg);
                            exceptiodObjList.add(exceptionObj);
                        }
                    } else {
                        // For a different owner, two checks run against the same AP close date.
                        // The first uses the cost-accounting organization's main-account period
                        // and the second uses the owner's own, so one pair can produce two
                        // exceptions.
                        Date calCloseDate = ownerCloseDateMap.get(accountOrgId);
                        Date ownerCloseDate = ownerCloseDateMap.get(owner);
                        Date apCloseDate = aporgCloseDateMap.get(owner);
                        // Same fallback as the account path: the owner's AP close date if present,
                        // otherwise the cost-accounting organization's.
                        if(apCloseDate == null){
                            apCloseDate = aporgCloseDateMap.get(accountOrgId);
                        }
                        if(apCloseDate != null && calCloseDate != null && !calCloseDate.before(apCloseDate)){
                            ExceptionObj exceptionObj = new ExceptionObj(0L, "");
                            String errorMsg = String.format(
                                    ResManager.loadKDString("核算组织【%1$s】记账范围下结算组织【%2$s】应付未关账，成本账簿【%3$s】当前期间第一天【%4$s】，应付关账日期【%5$s】。",
                                            "ApCloseAccountDataCheck_1","fi-cal-business"),
                                    orgNameMap.get(accountOrgId),orgNameMap.get(owner), ownerAccountNameMap.get(accountOrgId),
                                    sdf.format(calCloseDate),sdf.format(apCloseDate));
                            exceptionObj.setDescription(errorMsg);
                            exceptiodObjList.add(exceptionObj);
                        }
                        if(apCloseDate != null && ownerCloseDate != null && !ownerCloseDate.before(apCloseDate)){
                            ExceptionObj exceptionObj = new ExceptionObj(0L, "");
                            String errorMsg = String.format(
                                    ResManager.loadKDString("核算组织【%1$s】记账范围下结算组织【%2$s】应付未关账，成本账簿【%3$s】当前期间第一天【%4$s】，应付关账日期【%5$s】。",
                                            "ApCloseAccountDataCheck_1","fi-cal-business"),
                                    orgNameMap.get(accountOrgId),orgNameMap.get(owner), ownerAccountNameMap.get(owner),
                                    sdf.format(ownerCloseDate),sdf.format(apCloseDate));
                            exceptionObj.setDescription(errorMsg);
                            exceptiodObjList.add(exceptionObj);
                        }
                    }
                }
            }
        }
        return exceptiodObjList;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        return null;
    }
    /**
     * Reads AP close dates only for organizations in allOwnerIds whose AP initialization is
     * finished. Organizations that have not finished initialization have no entry, so they never
     * trigger an exception. If several rows share an organization, the last one read wins.
     */
    private Map<Long,Date> getApOrgCloseDate(){
        Map<Long,Date> aporgCloseDateMap = new HashMap<>(16);
        QFilter apQFilter = new QFilter("isfinishinit","=",true);
        apQFilter.and("org","in",allOwnerIds);
        DataSet apCloseTableDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"ap_closeaccount",
                "org.id as orgid,org.name as orgname,currentdate",apQFilter.toArray(),null);
        for(Row row:apCloseTableDs){
            aporgCloseDateMap.put(row.getLong("orgid"),row.getDate("currentdate"));
        }
        return aporgCloseDateMap;
    }

    /**
     * Merges two lookups into calOrgAndOwnerMap, allOwnerIds and orgNameMap. The first is the
     * accounting-scope records of the given cost-accounting organizations. The second is the
     * records in which the given ids appear as owners, which can add other cost-accounting
     * organizations as keys.
     */
    private void initCalOrgOwnerMap(List<Long> orgIdList){
        //获取各核算组织下的拥有进销存组织的明细，进销存组织和核算组织自身也算一种。
        DynamicObjectCollection accSysColl = AccountingSysHelper.getAccountingSysColls(orgIdList,null);
        DataSet ownerAccountDs = AccountingSysHelper.getAccountingSysDataSetByOwners(orgIdList);
        for(DynamicObject accSysInfo:accSysColl){
            Long ownerId = accSysInfo.getLong("ownerid");
            Long calorgId = accSysInfo.getLong("calorgid");
            String ownerName = accSysInfo.getString("ownername");
            String calorgName = accSysInfo.getString("calorgname");
            // Reuses an existing set so that owners from both loops, and from earlier rows, build
            // up under the same cost-accounting organization.
            Set<Long> ownerIdSet = calOrgAndOwnerMap.get(calorgId);
            if(ownerIdSet == null){
                ownerIdSet = new HashSet<>(16);
            }
            allOwnerIds.add(ownerId);
            allOwnerIds.add(calorgId);
            ownerIdSet.add(ownerId);
            // Adding the cost-accounting organization to its own set is what produces the
            // same-organization branch in collectExceptionObj.
            ownerIdSet.add(calorgId);
            calOrgAndOwnerMap.put(calorgId,ownerIdSet);
            orgNameMap.put(ownerId,ownerName);
            orgNameMap.put(calorgId,calorgName);
        }
        // The second loop applies the same merge to the owner-based records, where the owner id is
        // read from the "owner" column.
        for(Row row:ownerAccountDs){
            Long ownerId = row.getLong("owner");
            Long calorgId = row.getLong("calorgid");
            String ownerName = row.getString("ownername");
            String calorgName = row.getString("calorgname");
            Set<Long> ownerIdSet = calOrgAndOwnerMap.get(calorgId);
            if(ownerIdSet == null){
                ownerIdSet = new HashSet<>(16);
            }
            allOwnerIds.add(ownerId);
            allOwnerIds.add(calorgId);
            ownerIdSet.add(ownerId);
            ownerIdSet.add(calorgId);
            calOrgAndOwnerMap.put(calorgId,ownerIdSet);
            orgNameMap.put(ownerId,ownerName);
            orgNameMap.put(calorgId,calorgName);
        }

    }
    /**
     * Fills the two caller-supplied maps, keyed by organization, with the begin date of the main
     * account's current period and that account's name. If an organization returns more than one
     * main-account row, the last row overwrites the earlier ones.
     */
    private void getMainAccountCrtPeriod(Set<Long> orgIds,Map<Long,Date> calorgCloseDateMap,Map<Long,String> ownerAccountNameMap){
        QFilter filter = new QFilter("org","in",orgIds);
        filter.and("entry.costaccount.ismainaccount","=",true);
        String fields = "org,entry.currentperiod.begindate,entry.costaccount.name";
        DataSet sysPeriod = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_sysctrlentity",fields,new QFilter[]{filter},null);
        for(Row row:sysPeriod){
            Long orgId = row.getLong("org");
            calorgCloseDateMap.put(orgId,row.getDate("entry.currentperiod.begindate"));
            ownerAccountNameMap.put(orgId,row.getString("entry.costaccount.name"));
        }
    }
    private List<Long> getAllOrgs(){
        List<Long> orgIds = new ArrayList<>(16);
        QFilter q = new QFilter("ismainaccount","=",true);
        q.and("enable","=",true);
        DataSet accountDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_bd_costaccount","calorg",q.toArray(),null);
        // Grouping by calorg leaves one row per organization, so an organization with several
        // enabled main accounts is listed only once.
        accountDs = accountDs.groupBy(new String[]{"calorg"}).finish();
        for(Row row:accountDs){
            orgIds.add(row.getLong("calorg"));
        }
        return orgIds;
    }
}
