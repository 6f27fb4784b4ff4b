/*
 * Maintains the cal_sortresult records that fix the order of cost calculation. It derives them
 * from cal_account_grouprecord links between a source and a target cost record entry.
 * getRelationDataSet joins each group record's source entries (type 0) with its target entries
 * (type 1) through cal_costrecord, giving one row per source-target pair with src- and
 * target-prefixed fields. Pairs that differ in cost account, material, calc range or period feed
 * rebuildOutSort, which groups whole results and numbers them with groupno and groupseq; the other
 * pairs feed rebuildInnerSort, which orders dimension nodes into each result's entry rows. Both
 * steps share one map keyed by org#account#material#range#period#account type, out-sort first, and
 * flushTODB then turns that map into inserts, updates and deletes inside a required transaction
 * that is rolled back on any error.
 */
package kd.fi.cal.business.autosort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.autosort.graphmodel.GraphNodeManager;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本计算智能排序帮助类
 */
public class AutoSortHelperNew{
    private static final String CONNECTOR = "_";
    /**
     * 默认分组编号
     */
    private static final Long DEFAULT_GROUPNO = -1L;
    /**
     * 默认的分组内序号
     */
    private static final int DEFAULT_GROUPSEQ = 99999999;
    /**
     * 批量保存大小
     */
    public static final int BATCH_SIZE = 100000;
    private Map<Long, Long> currentPeriodCache = new HashMap<>(16);
    /**
     * Prefix of the per-cost-account distributed lock name; the account id is appended to it.
     */
    private static final String DLOCK_KEY = "Cal_AutoSortHelperNew#";
    private static Log log = LogFactory.getLog(AutoSortHelperNew.class);
    /**
     * Defaults to false; changed only through setFilterGroupAcct.
     */
    private boolean filterGroupAcct = false;
    /**
     * 刷新智能排序结果
     * @param deleteGroupRecordIds 将要删除的智能排序记录Id
     * @param newRecordList 将要生成的智能排序记录
     */
    public void refreshSortResult(Set<Long> deleteGroupRecordIds, List<DynamicObject> newRecordList) {
        // 如果没有更新的排序记录则直接返回
        if ((deleteGroupRecordIds == null || deleteGroupRecordIds.isEmpty())
                && (newRecordList == null || newRecordList.isEmpty())) {
            // Nothing to delete and nothing to add means no sort result can change, so no
            // transaction is opened.
            return;
        }
        // The whole refresh shares one required transaction; any Throwable below marks it for
        // rollback, is logged and is rethrown.
        try (TXHandle handle = TX.required()) {
            try {
                // Collects the source-target pairs touched by this refresh: first the pairs of the
                // records being deleted, then those of the new records.
                DataSet finalSet = null;
                if (deleteGroupRecordIds != null && !deleteGroupRecordIds.isEmpty()) {
                    QFilter deleteFilter = new QFilter("bizgrouprecordid", "in", deleteGroupRecordIds);
                    // The same filter, narrowed or not according to filterGroupAcct, drives both
                    // the relation query and the delete.
                    new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("entryentity.costaccount", deleteFilter, filterGroupAcct);
                    // The relation rows are built from the filter before the delete below runs, so
                    // the links of the removed records still count when picking which sort results
                    // to recompute.
                    finalSet = getRelationDataSet(deleteFilter,null,null);
                    DeleteServiceHelper.delete("cal_account_grouprecord", deleteFilter.toArray());
                }
                if (newRecordList != null && !newRecordList.isEmpty()) {
                    // 插入新的排序记录
                    List<DynamicObject> newObjects = null;
                    // The new records are saved in a separate requires-new transaction that ends
                    // when this block closes, before their ids are read back and queried.
                    try (TXHandle h = TX.requiresNew()) {
                        newObjects = saveObject(newRecordList);
                    }
                    // saveObject returns the same list, sorted by id; the ids are read after the
                    // save so the relation query can find the stored records.
                    Set<Long> newRecordIds = new HashSet<>(newObjects.size());
                    for (Object newObj : newObjects) {
                        newRecordIds.add(((DynamicObject) newObj).getLong("id"));
                    }
                    // 根据成本计算生成记录Id获取该次计算涉及的排序记录详情（排序记录-源单-目标单）
                    DataSet newDataSet = getRelationDataSet(new QFilter("id", "in", newRecordIds), null, null);
                    // With no deletions finalSet is still null, so the new pairs become the set;
                    // otherwise the two sets are unioned.
                    if (finalSet == null) {
                        finalSet = newDataSet;
                    } else {
                        finalSet = finalSet.union(newDataSet);
                    }
                }

                if (finalSet == null) {
                    return;
                }
                // A pair is in-book when source and target share cost account, material, calc
                // range and period; copy() keeps finalSet readable for the second filter. Both
                // sets are ordered by target book and audit date, then source dates, which fixes
                // the order in which edges enter the graphs.
                DataSet inDataSet = finalSet.copy()
                        .filter("srccostaccount = targetcostaccount "
                                + "and srcmaterial = targetmaterial "
                                + "and srccalrange = targetcalrange "
                                + "and srcperiod = targetperiod")
                        .orderBy(new String[] {"targetbookdate", "targetauditdate", "srcbookdate", "srcauditdate"});
                // Cross-book pairs: the condition is the negation of the in-book one, so a
                // difference in any single one of the four fields is enough.
                DataSet outDataSet = finalSet.filter("srccostaccount != targetcostaccount "
                        + "or srcmaterial != targetmaterial "
                        + "or srccalrange != targetcalrange "
                        + "or srcperiod != targetperiod")
                        .orderBy(new String[] {"targetbookdate", "targetauditdate", "srcbookdate", "srcauditdate"});
                // Shared by both rebuild steps and keyed org#account#material#range#period#account
                // type, so a result loaded or created by one step is reused by the other instead
                // of being loaded again.
                Map<String, DynamicObject> sortResultMap = new HashMap<>();
                boolean hasOutSort = !outDataSet.isEmpty();
                // 跨账簿排序
                if (hasOutSort) {
                    // Called with allRebuild false, so rebuildOutSort re-reads every cross-book
                    // pair itself; outDataSet here only decides whether that step runs at all.
                    rebuildOutSort(sortResultMap, outDataSet, false, null);
                }
                // Out-sort runs first so the grouped results it loads already sit in sortResultMap
                // and rebuildInnerSort writes entries onto those same objects.
                if (!inDataSet.isEmpty()) {
                    // 成本账簿内排序
                    rebuildInnerSort(sortResultMap, inDataSet, false);
                }
                // Writes every result the two steps touched; apart from the new group records
                // nothing has been saved before this point.
                flushTODB(sortResultMap);
            } catch (Throwable e) {
                handle.markRollback();
                log.error("刷新智能排序出现异常", e);
                throw e;
            }
        }
    }

    /**
     * Turns the in-memory map into database writes. A result counts as empty when its groupno is
     * still the default -1 and it has no entry rows. A new empty result is dropped, a new
     * non-empty one is inserted, a loaded empty one is deleted by id and a loaded non-empty one is
     * updated. Deletes run before the two saves.
     */
    private void flushTODB(Map<String, DynamicObject> sortResultMap) {
        List<DynamicObject> insertObj = new ArrayList<>(10);
        List<DynamicObject> updateObj = new ArrayList<>(10);
        Set<Long> deleteObj = new HashSet<>(16);
        for (DynamicObject sortResult : sortResultMap.values()) {
            boolean isEmptyInSort = DEFAULT_GROUPNO.longValue() == sortResult.getLong("groupno")
                    && sortResult.getDynamicObjectCollection("entryentity").isEmpty();
            // getFromDatabase is false for objects made by newDynamicObject and true for those
            // loaded through BusinessDataServiceHelper, which is how inserts are told apart from
            // updates.
            boolean isAddNew = !sortResult.getDataEntityState().getFromDatabase();
            if (isAddNew) {
                if (isEmptyInSort) {
                    continue;
                } else {
                    insertObj.add(sortResult);
                    continue;
                }
            } else {
                if (isEmptyInSort) {
                    // 排序结果没有任何信息,删除该行，这里有删除的，正常现象
                    deleteObj.add(sortResult.getLong("id"));
                } else {
                    updateObj.add(sortResult);
                }
            }
        }
        if (!deleteObj.isEmpty()) {
            DeleteServiceHelper.delete("cal_sortresult",
                new QFilter("id", "in", deleteObj).toArray());
        }
        saveObject(insertObj);
        saveObject(updateObj);
    }

    /**
     * Saves the list in chunks of BATCH_SIZE and returns the same list, sorted in place. Null or
     * empty input is returned as it is, without any save.
     */
    private List<DynamicObject> saveObject(List<DynamicObject> objList) {
        if (objList == null || objList.isEmpty()) {
            return objList;
        }
        // 结果排序，便于测试和比对
        objList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // Ordering is by id; when either id is null the pair is treated as equal.
                Long id1 = o1.getLong("id");
                Long id2 = o2.getLong("id");
                if (id1 != null && id2 != null) {
                    return id1.compareTo(id2);
                }
                // 存在id为null的情况，不用比较
                return 0;
            }
        });
        // Example with 250000 objects: the size check runs before each add, so saves happen when
        // 100000 and then another 100000 have gathered, and the last 50000 are saved after the
        // loop.
        List<DynamicObject> saveList = new ArrayList<>(BATCH_SIZE);
        for (Iterator<DynamicObject> it = objList.iterator(); it.hasNext();) {
            // 每10w条数据保存一次
            if (saveList.size() >= BATCH_SIZE) {
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
                saveList.clear();
            }
            saveList.add(it.next());
        }
        if (!saveList.isEmpty()) {
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
        }
        return objList;
    }

    /**
     * 重建全部智能排序结果
     */
    public void rebuildAllSortResult() {
        // Full rebuild: every stored sort result is deleted, then all results are rebuilt from all
        // relation pairs in one required transaction that is rolled back on any error.
        try (TXHandle handle = TX.required()) {
            try {
                // The null filter passes no condition, so every cal_sortresult row is removed
                // before rebuilding.
                DeleteServiceHelper.delete("cal_sortresult", null);
                // No filter beyond the default one, so all current pairs are read; dataSet is then
                // used only through copies, one per filter.
                DataSet dataSet = getRelationDataSet(null,null,null);
                DataSet outDataSet = dataSet.copy()
                        .filter("srccostaccount != targetcostaccount "
                                + "or srcmaterial != targetmaterial "
                                + "or srccalrange != targetcalrange "
                                + "or srcperiod != targetperiod")
                        .orderBy(new String[] {"targetbookdate", "targetauditdate", "srcbookdate", "srcauditdate"});
                DataSet inDataSet = dataSet.copy()
                        .filter("srccostaccount = targetcostaccount "
                                + "and srcmaterial = targetmaterial "
                                + "and srccalrange = targetcalrange "
                                + "and srcperiod = targetperiod")
                        .orderBy(new String[] {"targetbookdate", "targetauditdate", "srcbookdate", "srcauditdate"});
                // With allRebuild true both steps use the given sets directly, and with a null
                // account set rebuildOutSort loads all currently grouped results.
                Map<String, DynamicObject> sortResultMap = new HashMap<>();
                // 跨账簿智能排序
                rebuildOutSort(sortResultMap, outDataSet, true, null);
                // 成本账簿内排序
                rebuildInnerSort(sortResultMap, inDataSet, true);
                flushTODB(sortResultMap);
            } catch (Throwable e) {
                handle.markRollback();
                log.error("刷新智能排序出现异常", e);
                throw e;
            }
        }
    }

    /**
     * 重建指定成本账簿（含关联账簿）的智能排序结果
     * @param costAccountids 成本账簿ID
     * @param desc 锁描述
     */
    public void rebuildAllSortResultByCostAccounts(Set<Long> costAccountids, final String desc) {
        // Expands the given accounts to their associated accounts; locking, deleting and
        // rebuilding all use this larger key set.
        Map<Long, String> associationCostAccountNameMap = AccountingSysHelper.getAssociationCostAccountNameMap(costAccountids);
        // True when the expansion added accounts, for example 2 given ids mapping to 3 accounts;
        // it only changes the wording of the lock error.
        boolean isingroup = (null != costAccountids) && (costAccountids.size() < associationCostAccountNameMap.size());
        // Holds every lock created here, including one whose tryLock failed, so all of them are
        // closed when the transaction ends.
        final List<DLock> lockList = new ArrayList<>(16);
        try (TXHandle handle = TX.required()) {
            try {
                // 加分布式锁，避免并发重建产生脏数据
                for (Map.Entry<Long, String> costaccount : associationCostAccountNameMap.entrySet()) {
                    final Long costAccountId = costaccount.getKey();
                    final String costAccountName = costaccount.getValue();
                    // The lock name is DLOCK_KEY plus the account id, so concurrent rebuilds
                    // conflict per account; the description carries the account name and desc.
                    final DLock lock = DLock.createReentrant(DLOCK_KEY + costAccountId,
                            costAccountName + ":" + desc);
                    lockList.add(lock);
                    // tryLock does not wait: if another rebuild holds the account, the exception
                    // is raised, caught below, the transaction is marked for rollback and the
                    // exception is rethrown.
                    if (!lock.tryLock()) {
                        String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”正在重建智能排序，请稍后再试。", "AutoSortHelperNew_1", "fi-cal-business", new Object[0]),
                                costAccountName);
                        if (isingroup) {// 存在跨账簿成组
                            msg = String.format(
                                    ResManager.loadKDString("存在跨账簿成组。成本账簿“%1$s”正在重建智能排序，请稍后再试。", "AutoSortHelperNew_2", "fi-cal-business", new Object[0]),
                                    costAccountName);
                        }
                        throw new KDBizException(msg);
                    }
                }
                // Only results whose own cost account is in the set are deleted, while relation
                // pairs are read wherever a group record entry uses one of those accounts.
                DeleteServiceHelper.delete("cal_sortresult", new QFilter("costaccount", "in", associationCostAccountNameMap.keySet()).toArray());
                DataSet dataSet = getRelationDataSet(new QFilter("entryentity.costaccount", "in", associationCostAccountNameMap.keySet()),null,null);
                DataSet outDataSet = dataSet.copy()
                        .filter("srccostaccount != targetcostaccount "
                                + "or srcmaterial != targetmaterial "
                                + "or srccalrange != targetcalrange "
                                + "or srcperiod != targetperiod")
                        .orderBy(new String[] {"targetbookdate", "targetauditdate", "srcbookdate", "srcauditdate"});
                DataSet inDataSet = dataSet.copy()
                        .filter("srccostaccount = targetcostaccount "
                                + "and srcmaterial = targetmaterial "
                                + "and srccalrange = targetcalrange "
                                + "and srcperiod = targetperiod")
                        .orderBy(new String[] {"targetbookdate", "targetauditdate", "srcbookdate", "srcauditdate"});
                Map<String, DynamicObject> sortResultMap = new HashMap<>();
                // Passing the account set limits which currently grouped results rebuildOutSort
                // loads and may move back to the default group.
                rebuildOutSort(sortResultMap, outDataSet, true, associationCostAccountNameMap.keySet());
                // 成本账簿内排序
                rebuildInnerSort(sortResultMap, inDataSet, true);
                flushTODB(sortResultMap);
            } catch (Throwable e) {
                handle.markRollback();
                log.error("刷新智能排序出现异常", e);
                throw e;
            }
        } finally {
            // The locks are not released at the end of the try; a commit listener closes them when
            // the transaction ends, whether it commits or rolls back, so they cover the writes
            // until then.
            CommitListener commitListener = new CommitListener() {
                @Override
                public void onEnded(boolean rollbacked) {
                    // Closing runs under notSupported so releasing the locks takes no part in any
                    // transaction.
                    try (TXHandle handle = TX.notSupported()) {
                        for (DLock lock : lockList) {
                            lock.close();
                        }
                    }
                }
            };
            TX.addCommitListener(commitListener);
        }
    }

    /**
     * 获取排序关联数据（源成本记录-目标成本记录）
     * 
     * @param filter 排序记录过滤条件
     * @param material 物料，为空时不过滤
     * @param calrange 计价范围，为空时排除计价范围为0的记录
     */
    private DataSet getRelationDataSet(QFilter filter, Long material, Long calrange) {
        // Builds the source-target pair rows in three stages: collect group record ids, fetch
        // their cost record entries, then join the record to itself on its id. Large id sets are
        // split into queries of queryBatachSize ids; with a batch size of 1000 and 2500 ids, two
        // queries run inside the loop, the last 500 ids are queried after it, and all results are
        // unioned.
        int queryBatachSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.AUTOSORT_OLD_QUERY_BATCHSIZE);
        // Entries flagged as before the period are excluded here and again in each batched query.
        QFilter defFilter = new QFilter("entryentity.isbeforeperiod", "=", false);
        if (filter != null) {
            defFilter = defFilter.and(filter);
        }
        // 1. 获取排序记录
        DataSet groupRecord = QueryServiceHelper.queryDataSet(AutoSortHelperNew.class.getName(),
                "cal_account_grouprecord", "id", defFilter.toArray(), null);
        HashSet<Long> groupRecordIds = new HashSet<>(16);
        List<DataSet> groupRecordList = new ArrayList<>(4);
        // The first query returns only ids; the wider per-batch queries select entry type, entry
        // ids, cost account and period.
        for (Row row : groupRecord) {
            groupRecordIds.add(row.getLong("id"));
            if (groupRecordIds.size() >= queryBatachSize) {
                QFilter newfilter = new QFilter("id", "in", groupRecordIds);
                newfilter.and("entryentity.isbeforeperiod", "=", false); 
                new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("entryentity.costaccount", newfilter, filterGroupAcct);
                // Reassigning groupRecord here does not affect the loop, whose iterator was taken
                // from the id-only result.
                groupRecord = QueryServiceHelper.queryDataSet(AutoSortHelperNew.class.getName(),
                        "cal_account_grouprecord",
                        "id,entryentity.type as type,entryentity.calentryid as calentryid,entryentity.costrecordentryid as costrecordentryid,entryentity.costaccount as costaccount,entryentity.period as period",
                        newfilter.toArray(), (String) null);
                groupRecordList.add(groupRecord);
                groupRecordIds = new HashSet<>(queryBatachSize);
            }
        }
        // The remaining ids, fewer than one batch, are queried here; this query also runs when no
        // ids were found.
        QFilter newfilter = new QFilter("id", "in", groupRecordIds);
        newfilter.and("entryentity.isbeforeperiod", "=", false);
        new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("entryentity.costaccount", newfilter, filterGroupAcct);
        groupRecord = QueryServiceHelper.queryDataSet(AutoSortHelperNew.class.getName(), "cal_account_grouprecord",
                "id,entryentity.type as type,entryentity.calentryid as calentryid,entryentity.costrecordentryid as costrecordentryid,entryentity.costaccount as costaccount,entryentity.period as period",
                newfilter.toArray(), (String) null);
        if (!groupRecordList.isEmpty()) {
            // The batch results are unioned into one set and ordered by cost account.
            groupRecord = groupRecord.union(groupRecordList.toArray(new DataSet[0])).orderBy(new String[] { "costaccount" });
        }
        // 2. 获取成本记录信息
        HashSet<Long> calEntryIdSet = new HashSet<>(16);
        Set<Long> costaccountIdSet = new HashSet<>(16);
        // The copy is consumed to collect entry ids, leaving groupRecord itself for the join.
        DataSet groupRecordCopy = groupRecord.copy();
        String divideFieldsStr = CommonSettingHelper.getDivideBasisStr();
        String caldimensionFieldsStr = CommonSettingHelper.getCalDimensionStr();
        // Divide basis and calc dimension field names from the common settings form one list; they
        // become extra columns of the cost record query and of the pair rows.
        String[] allFields = (divideFieldsStr + "," + caldimensionFieldsStr).split(",");
        // Only cost records with bill status C take part.
        QFilter costRecordFilter = new QFilter("billstatus", "=", "C");
        if (material != null) {
            costRecordFilter.and("entry.material", "=", material);
        }
        // Without a calc range, records whose calc range is 0 are excluded; with one, only that
        // range is kept.
        if (calrange == null) {
            costRecordFilter.and("entry.calrange", "!=", 0L);
        } else {
            costRecordFilter.and("entry.calrange", "=", calrange);
        }
        List<DataSet> costRecordSetList = new ArrayList<>(16);
        String costRecordSelects = "entry.id as entryid,entry.calrange as calrange,entry.material as material,entry.accounttype as accounttype,entry.caldimension as caldimension,entry.caldimension.caldimension "
                + "as caldimensionstr,bookdate,auditdate,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,"
                + getCostRecordQueryStr(allFields);
        while (groupRecordCopy.hasNext()) {
            Row row = groupRecordCopy.next();
            calEntryIdSet.add(row.getLong("calentryid"));
            costaccountIdSet.add(row.getLong("costaccount"));
            // Each batch query filters by that batch's entry ids and the cost accounts seen in the
            // same batch; both sets start empty again after each query.
            if (calEntryIdSet.size() >= queryBatachSize) {
                QFilter curFilter = new QFilter("entry.calentryid", "in", calEntryIdSet);
                curFilter.and("costaccount", "in", costaccountIdSet);
                curFilter.and(costRecordFilter);
                DataSet costRecordSet = QueryServiceHelper.queryDataSet(AutoSortHelperNew.class.getName(), "cal_costrecord",
                        costRecordSelects, curFilter.toArray(), null);
                costRecordSetList.add(costRecordSet);
                calEntryIdSet = new HashSet<>(queryBatachSize);
                costaccountIdSet = new HashSet<>(16);
            }

        }
        QFilter curFilter = new QFilter("entry.calentryid", "in", calEntryIdSet);
        curFilter.and("costaccount", "in", costaccountIdSet);
        curFilter.and(costRecordFilter);
        DataSet costRecordSet = QueryServiceHelper.queryDataSet(AutoSortHelperNew.class.getName(), "cal_costrecord",
                costRecordSelects, curFilter.toArray(), null);
        if (!costRecordSetList.isEmpty()) {
            costRecordSet = costRecordSet.union(costRecordSetList.toArray(new DataSet[0]));
        }
        // join
        groupRecord = groupRecord.join(costRecordSet, JoinType.INNER).on("costrecordentryid", "entryid").select(new String[]{"id","type","costaccount","id-id as period"}, costRecordSet.getRowMeta().getFieldNames()).finish();
        // Type '0' entries are the sources and type '1' entries the targets of the same group
        // record.
        DataSet srcRecord = groupRecord.copy().filter("type = '0'");
        DataSet targetRecord = groupRecord.filter("type = '1'");
        // Fields carried for both sides; the set removes duplicates when a configured field is
        // also one of the fixed names.
        Set<String> joinSortFields = new HashSet<>(Arrays.asList(allFields));
        joinSortFields.add("costaccount");
        joinSortFields.add("period");
        joinSortFields.add("calrange");
        joinSortFields.add("accounttype");
        joinSortFields.add("material");
        joinSortFields.add("dividebasis");
        joinSortFields.add("dividebasisstr");
        joinSortFields.add("caldimension");
        joinSortFields.add("caldimensionstr");
        joinSortFields.add("bookdate");
        joinSortFields.add("auditdate");
        List<String> srcFieldList = changeFieldPrefix(joinSortFields, "src");
        List<String> targetFieldList = changeFieldPrefix(joinSortFields, "target");
        // Joining on the group record id pairs every source of a record with every target of it,
        // so a record with 2 sources and 3 targets gives 6 rows. changeFieldPrefix renames each
        // field, so bookdate appears as srcbookdate and targetbookdate.
        DataSet finalSet = srcRecord.join(targetRecord, JoinType.INNER).on("id", "id")
                .select(srcFieldList.toArray(new String[srcFieldList.size()]), targetFieldList.toArray(new String[targetFieldList.size()])).finish()
                .orderBy(new String[] {"targetbookdate", "targetauditdate", "srcbookdate", "srcauditdate"});
        return finalSet;
    }

    /**
     * 创建结果排序单详情
     * 
     * @param sortResult 排序结果单
     * @param inManager 账簿内排序图
     */
    private void createSortResultEntry(DynamicObject sortResult, GraphNodeManager<InSortNode> inManager) {
        // Replaces the result's entry rows with the linear order of the in-book graph; an empty
        // graph leaves no entries, which flushTODB treats as empty when groupno is also the
        // default.
        sortResult.getDynamicObjectCollection("entryentity").clear();
        if (inManager.isEmpty()) {
            return;
        }
        // 节点排序
        List<InSortNode> list = inManager.linearSort2List();
        // The two builders are reused for each node and for each half, and reset with setLength(0)
        // after every write.
        StringBuilder fieldSb = new StringBuilder();
        StringBuilder fieldValueSb = new StringBuilder();
        for (int j = 0; j < list.size(); j++) {
            DynamicObject resultEntry = sortResult.getDynamicObjectCollection("entryentity").addNew();
            // seq counts from 1 in the order returned by linearSort2List.
            resultEntry.set("seq", j + 1);
            InSortNode inNode = list.get(j);
            // For divide values a=5 and b=L1 in that order the entry gets dividebasis "a,b" and
            // dividebasisvalue "5_L1_"; the trailing comma is removed but the trailing underscore
            // stays.
            for (Map.Entry<String, Object> valueEntry : inNode.divideValues.entrySet()) {
                resultEntry.set(valueEntry.getKey(), valueEntry.getValue());
                fieldValueSb.append(valueEntry.getValue());
                fieldValueSb.append('_');
                fieldSb.append(valueEntry.getKey());
                fieldSb.append(',');
            }
            if (fieldSb.length() != 0 && fieldSb.toString().endsWith(",")) {
                fieldSb.deleteCharAt(fieldSb.length() - 1);
            }
            resultEntry.set("dividebasis", fieldSb.toString());
            resultEntry.set("dividebasisvalue", fieldValueSb.toString());
            fieldSb.setLength(0);
            fieldValueSb.setLength(0);

            for (Map.Entry<String, Object> valueEntry : inNode.caldimensionValues.entrySet()) {
                String key = valueEntry.getKey();
                Object value = valueEntry.getValue();
                resultEntry.set(key, value);
                // Null or empty calc dimension values are written to the entry as they are but
                // appear as # in the value string, so values null and X give "#_X_".
                if (value == null || value.equals("")) {
                    value = "#";
                }
                fieldValueSb.append(value);
                fieldValueSb.append('_');
                fieldSb.append(key);
                fieldSb.append(',');
            }
            if (fieldSb.length() != 0 && fieldSb.toString().endsWith(",")) {
                fieldSb.deleteCharAt(fieldSb.length() - 1);
            }
            resultEntry.set("caldimension", fieldSb.toString());
            resultEntry.set("caldimensionvalue", fieldValueSb.toString());
            fieldSb.setLength(0);
            fieldValueSb.setLength(0);
        }
    }

    /**
     * Builds select aliases: field bookdate with prefix src gives "bookdate as srcbookdate"; the
     * output follows the set's iteration order.
     */
    private List<String> changeFieldPrefix(Set<String> joinSortFields, String prefix) {
        List<String> fieldList = new ArrayList<>(joinSortFields.size());
        for (String field : joinSortFields) {
            fieldList.add(field + " as " + prefix + field);
        }
        return fieldList;
    }

    /**
     * 获取成本记录查询字段
     * 
     * @param allFields
     */
    private String getCostRecordQueryStr(String[] allFields) {
        // Duplicates are removed first. Each field must exist on cal_costrecord, or a
        // KDBizException names the entity and the field. Entry fields are qualified by their entry
        // name and aliased back, so a field f on entry e becomes "e.f as f", while header fields
        // appear bare; the final comma is dropped.
        Set<String> fields = new HashSet<>(Arrays.asList(allFields));
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            IDataEntityProperty property = entityType.findProperty(field);
            if (property == null) {
                String msg = String.format(ResManager.loadKDString("实体【%1$s】不存在属性%2$s", "AutoSortHelper_2", "fi-cal-business", new Object[0]),
                        entityType.getName(), field);
                throw new KDBizException(msg);
            }
            IDataEntityType parentProp = property.getParent();
            boolean isEntryProp = parentProp instanceof EntryType;
            if (isEntryProp) {
                sb.append(parentProp.getName());
                sb.append('.');
            }
            sb.append(field);
            if (isEntryProp) {
                sb.append(" as ");
                sb.append(field);
            }
            sb.append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    private String getSortResultQueryStr() {
        // Select list of every cal_sortresult field, with entry fields qualified by their entry
        // name; entryentity.seq is appended last, so the list never ends with a comma.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_sortresult");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, IDataEntityProperty> entry : entityType.getAllFields().entrySet()) {
            String field = entry.getKey();
            IDataEntityProperty property = entry.getValue();
            IDataEntityType parentProp = property.getParent();
            boolean isEntryProp = parentProp instanceof EntryType;
            if (isEntryProp) {
                sb.append(parentProp.getName());
                sb.append('.');
            }
            sb.append(field);
            sb.append(',');
        }
        sb.append("entryentity.seq");
        return sb.toString();
    }

    /**
     * 构建账簿内排序
     * 
     * @param sortResultMap 排序结果，按组织#账簿#物料#计价范围#期间#账户类型为键
     * @param inDataSet 账簿内的排序关联数据
     * @param rebuildAll 为false时按账簿、物料、计价范围重新查询关联数据
     */
    private void rebuildInnerSort(Map<String, DynamicObject> sortResultMap, DataSet inDataSet, boolean rebuildAll) {
        // Rebuilds the entry rows for every in-book combination present in inDataSet, reusing
        // results already in sortResultMap.
        if (sortResultMap == null) {
            return;
        }
        Map<String, GraphNodeManager<InSortNode>> inManageMap = new HashMap<>();
        // For a partial refresh only the distinct account, material, range and period combinations
        // of the changed pairs are taken, and each one's pairs are queried again so its graph
        // covers all of its links and not only the changed ones.
        if (!rebuildAll) {
            inDataSet = inDataSet.groupBy(new String[] {"srccostaccount", "srcmaterial", "srccalrange", "srcperiod"}).finish();
            while (inDataSet.hasNext()) {
                Row row = inDataSet.next();
                Long costaccount = row.getLong("srccostaccount");
                Long material = row.getLong("srcmaterial");
                Long calrange = row.getLong("srccalrange");
                // The query filter uses cost account and material, with calc range passed
                // separately to getRelationDataSet.
                QFilter filter = new QFilter("entryentity.costaccount", "=", costaccount);
                QFilter beforeFilter = new QFilter("entryentity.isbeforeperiod", "=", false);
                filter.and(beforeFilter);
                filter = filter.and("entryentity.material", "=", material);
                // try-with-resources closes each re-queried set once its nodes have been added.
                try (DataSet thisInSet = getRelationDataSet(filter, material, calrange).orderBy(new String[]{"targetbookdate", "targetauditdate", "srcbookdate", "srcauditdate"})) {
                    addInSortNode(thisInSet, inManageMap);
                }
            }
        } else {
            addInSortNode(inDataSet, inManageMap);
        }

        // Each key has six parts split on #: org, account, material, calc range, period and
        // account type.
        for (Map.Entry<String, GraphNodeManager<InSortNode>> entry : inManageMap.entrySet()) {
            String key = entry.getKey();
            String[] keys = key.split("#");
            DynamicObject sortResult = null;
            GraphNodeManager<InSortNode> inNodeManager = entry.getValue();
            // A result already placed by rebuildOutSort or by an earlier key is reused, so its
            // groupno and groupseq stay as they were set.
            if (sortResultMap != null && sortResultMap.containsKey(key)) {
                sortResult = sortResultMap.get(key);
            } else {

                QFilter filter = new QFilter("headcalorg", "=", Long.parseLong(keys[0]));
                filter = filter.and("costaccount", "=", Long.parseLong(keys[1]));
                filter = filter.and("material", "=", Long.parseLong(keys[2]));
                filter = filter.and("calrange", "=", Long.parseLong(keys[3]));
                filter = filter.and("period", "=", Long.parseLong(keys[4]));
                filter = filter.and("accounttype", "=", keys[5]);
                new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("costaccount", filter, filterGroupAcct);
                // Otherwise the stored result is loaded; when none exists a new one is created
                // outside any cross-book group, with groupno -1 and groupseq 99999999.
                sortResult = BusinessDataServiceHelper.loadSingle("cal_sortresult", getSortResultQueryStr(), filter.toArray());
                if (sortResult == null) {
                    sortResult = BusinessDataServiceHelper.newDynamicObject("cal_sortresult");
                    sortResult.set("groupno", DEFAULT_GROUPNO);
                    sortResult.set("groupseq", DEFAULT_GROUPSEQ);
                    sortResult.set("headcalorg", Long.parseLong(keys[0]));
                    sortResult.set("costaccount", Long.parseLong(keys[1]));
                    sortResult.set("material", Long.parseLong(keys[2]));
                    sortResult.set("calrange", Long.parseLong(keys[3]));
                    sortResult.set("period", Long.parseLong(keys[4]));
                    sortResult.set("accounttype", keys[5]);
                }
                sortResultMap.put(key, sortResult);
            }
            // Entries are rebuilt for every key in the graph map, whether the result was reused,
            // loaded or created.
            createSortResultEntry(sortResult, inNodeManager);
        }
    }

    /**
     * Sorts pair rows into one graph per org#account#material#range#period#account type of the
     * source side and adds one edge per distinct source-target node pair.
     */
    private void addInSortNode(DataSet inDataSet, Map<String, GraphNodeManager<InSortNode>> inManageMap) {
        HashSet<String> relationSet = new HashSet<>(128);
        while (inDataSet.hasNext()) {
            Row row = inDataSet.next();
            Long calorg = row.getLong("srccalorg");
            Long costaccount = row.getLong("srccostaccount");
            Long material = row.getLong("srcmaterial");
            Long calrange = row.getLong("srccalrange");
            Long period = row.getLong("srcperiod");
            String accounttype = row.getString("srcaccounttype");
            String caldimensionstr = row.getString("srccaldimensionstr");
            String dividebasisstr = row.getString("srcdividebasisstr");
            // 根据组织、账簿、物料、计价范围、期间、账户类型拆分
            String inManagerKey = calorg + "#" + costaccount + "#" + material + "#" + calrange + "#" + period + "#" + accounttype;
            GraphNodeManager<InSortNode> inManager = inManageMap.get(inManagerKey);
            if (inManager == null) {
                inManager = new GraphNodeManager<>();
                inManageMap.put(inManagerKey, inManager);
            }
            // The field lists come from the row's own divide basis and calc dimension strings
            // after trimComma; a null calc dimension string gives no dimension fields.
            String[] dividebasisField = CommonUtils.trimComma(dividebasisstr).split(",");
            String[] caldimensionField = (caldimensionstr == null) ? new String[0] : CommonUtils.trimComma(caldimensionstr).split(",");
            // Both nodes read the same field names, one with the src and one with the target
            // prefix, so they compare on identical fields.
            InSortNode srcNode = new InSortNode(dividebasisField, caldimensionField, "src", row);
            InSortNode destNode = new InSortNode(dividebasisField, caldimensionField, "target", row);
            // The edge key joins the graph key and both node keys; relationSet is local to one
            // call, so duplicates are dropped within that call.
            String relationKey = inManagerKey + "|" + srcNode.getRelationKey() + "|" + destNode.getRelationKey();
            if (relationSet.add(relationKey)) {
                inManager.addVector(srcNode, destNode);
            }
        }
    }

    /**
     * 构建跨账簿排序
     * @param sortResultMap 排序结果，按组织#账簿#物料#计价范围#期间#账户类型为键
     * @param dataSet 跨账簿的排序关联数据
     * @param allRebuild 为false时重新查询全部跨账簿关联数据
     * @param costAccountids 成本账簿ID，为空时不过滤
     */
    private void rebuildOutSort(Map<String, DynamicObject> sortResultMap, DataSet dataSet, boolean allRebuild, Set<Long> costAccountids) {
        // Groups the sort results that cross-book pairs connect and numbers them: each group
        // returned by groupSort gets a fresh groupno and each member a groupseq starting at 1.
        if (sortResultMap == null) {
            return;
        }
        // For a partial refresh the given set is replaced by every cross-book pair in the
        // database, so groups are rebuilt whole.
        if (!allRebuild) {
            dataSet = getRelationDataSet(null,null,null);
            dataSet = dataSet.filter("srccostaccount != targetcostaccount "
                    + "or srcmaterial != targetmaterial "
                    + "or srccalrange != targetcalrange "
                    + "or srcperiod != targetperiod")
                    .orderBy(new String[] {"targetbookdate", "targetauditdate", "srcbookdate", "srcauditdate"});
        }
        // Loads the results that currently belong to a group, keys them like sortResultMap and
        // puts them there; outSortResultKey tracks which of them no new group has claimed yet.
        QFilter outSortfilter = new QFilter("groupno", "!=", DEFAULT_GROUPNO);
        if (costAccountids != null) {
            outSortfilter.and("costaccount", "in", costAccountids);
        }
        new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("costaccount", outSortfilter, filterGroupAcct);
        DynamicObject[] outSortResults = BusinessDataServiceHelper.load("cal_sortresult", getSortResultQueryStr(), outSortfilter.toArray());
        Set<String> outSortResultKey = new HashSet<>(16);
        for (DynamicObject outSortResult : outSortResults) {
            String key = outSortResult.getLong("headcalorg_id") + "#" + outSortResult.getLong("costaccount_id") + "#"
                    + outSortResult.getLong("material_id") + "#" + outSortResult.getLong("calrange_id") + "#" + outSortResult.getLong("period_id") + "#"
                    + outSortResult.getString("accounttype");
            outSortResultKey.add(key);
            sortResultMap.put(key, outSortResult);
        }

        // Nodes compare on account, material, range and period, so rows that differ only in org or
        // account type map to the same node; relationSet skips repeated edges.
        GraphNodeManager<OutSortNode> outManager = new GraphNodeManager<>();
        Set<String> relationSet = new HashSet<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long srccalorg = row.getLong("srccalorg");
            Long srccostaccount = row.getLong("srccostaccount");
            Long srcmaterial = row.getLong("srcmaterial");
            Long srccalrange = row.getLong("srccalrange");
            Long srcperiod = row.getLong("srcperiod");
            String srcaccounttype = row.getString("srcaccounttype");

            Long targetcalorg = row.getLong("targetcalorg");
            Long targetcostaccount = row.getLong("targetcostaccount");
            Long targetmaterial = row.getLong("targetmaterial");
            Long targetcalrange = row.getLong("targetcalrange");
            Long targetperiod = row.getLong("targetperiod");
            String targetaccounttype = row.getString("targetaccounttype");

            OutSortNode srcNode = new OutSortNode(srccalorg, srccostaccount, srcmaterial, srccalrange, srcperiod, srcaccounttype);
            OutSortNode destNode = new OutSortNode(targetcalorg, targetcostaccount, targetmaterial, targetcalrange, targetperiod, targetaccounttype);
            String relationKey = srcNode.getRelationKey() + "|" + destNode.getRelationKey();
            if (relationSet.add(relationKey)) {
                outManager.addVector(srcNode, destNode);
            }
        }

        // Each group gets its own groupno from an IDGenerator on t_cal_sortresult; the node at
        // position i gets groupseq i+1, so the third node of a group gets 3.
        Map<Integer, List<OutSortNode>> map = outManager.groupSort();
        IDGenerator idGenerator = new IDGenerator("t_cal_sortresult");
        for (Map.Entry<Integer, List<OutSortNode>> entry : map.entrySet()) {
            Long groupno = idGenerator.getId();
            List<OutSortNode> nodeList = entry.getValue();
            for (int i = 0; i < nodeList.size(); i++) {
                OutSortNode node = nodeList.get(i);
                String key = node.calorg + "#" + node.costaccount + "#" + node.material + "#" + node.calrange + "#" + node.period + "#" + node.accounttype;
                DynamicObject sortResult = sortResultMap.get(key);
                // A node with no result in the map is loaded from the database or created new; one
                // already in the map is removed from outSortResultKey because it still belongs to
                // a group.
                if (sortResult == null) {
                    QFilter filter = new QFilter("headcalorg", "=", node.calorg);
                    filter = filter.and("accounttype", "=", node.accounttype);
                    filter = filter.and("costaccount", "=", node.costaccount);
                    filter = filter.and("material", "=", node.material);
                    filter = filter.and("calrange", "=", node.calrange);
                    filter = filter.and("period", "=", node.period);
                    new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("costaccount", filter, filterGroupAcct);
                    sortResult = BusinessDataServiceHelper.loadSingle("cal_sortresult", getSortResultQueryStr(), filter.toArray());
                    if (sortResult == null) {
                        sortResult = BusinessDataServiceHelper.newDynamicObject("cal_sortresult");
                        sortResult.set("headcalorg", node.calorg);
                        sortResult.set("accounttype", node.accounttype);
                        sortResult.set("costaccount", node.costaccount);
                        sortResult.set("material", node.material);
                        sortResult.set("calrange", node.calrange);
                        sortResult.set("period", node.period);
                        sortResult.set("accounttype", node.accounttype);
                    }
                } else {
                    outSortResultKey.remove(key);
                }
                sortResult.set("groupno", groupno);
                sortResult.set("groupseq", i + 1);
                sortResultMap.put(key, sortResult);
            }
        }
        // Results that were grouped before but are in no group now go back to the default group;
        // if they also have no entries, flushTODB deletes them.
        for (String key : outSortResultKey) {
            DynamicObject sortResult = sortResultMap.get(key);
            sortResult.set("groupno", DEFAULT_GROUPNO);
            sortResult.set("groupseq", DEFAULT_GROUPSEQ);
        }
    }

    /**
     * 跨账簿排序节点
     */
    private static class OutSortNode {
        private Long calorg;
        private Long costaccount;
        private Long material;
        private Long calrange;
        private Long period;
        private String accounttype;
        private String key;

        /**
         * key holds account#material#range#period only; org and account type are kept for building
         * result keys and new results but take no part in equals or hashCode.
         */
        private OutSortNode(Long calorg, Long costaccount, Long material, Long calrange, Long period,
                String accounttype) {
            super();
            this.calorg = calorg;
            this.costaccount = costaccount;
            this.material = material;
            this.calrange = calrange;
            this.period = period;
            this.accounttype = accounttype;
            this.key = costaccount + "#" + material + "#" + calrange + "#" + period;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof OutSortNode) {
                OutSortNode node = (OutSortNode) o;
                return key.equals(node.key);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        public String getRelationKey() {
            return key;
        }
    }

    /**
     * 账簿内排序节点
     */
    private static class InSortNode {
        /**
         * LinkedHashMaps keep entries and value strings in the order of the configured field
         * names.
         */
        private Map<String, Object> divideValues;
        private Map<String, Object> caldimensionValues;
        private String divideValuesStr;
        private String caldimensionValuesStr;

        /**
         * Reads each field as prefix plus field from the row and joins the values with
         * underscores; a null value appends "null", so values 5 and null give "5_null_".
         */
        private InSortNode(String[] divideFields, String[] caldimensionFields, String prefix, Row row) {
            this.divideValues = new LinkedHashMap<>(divideFields.length);
            StringBuilder sb = new StringBuilder();
            for (String field : divideFields) {
                Object value = row.get(prefix + field);
                this.divideValues.put(field, value);
                sb.append(value);
                sb.append('_');
            }
            this.divideValuesStr = sb.toString();
            sb.setLength(0);

            this.caldimensionValues = new LinkedHashMap<>(caldimensionFields.length);
            for (String field : caldimensionFields) {
                Object value = row.get(prefix + field);
                this.caldimensionValues.put(field, value);
                sb.append(value);
                sb.append('_');
            }
            this.caldimensionValuesStr = sb.toString();
        }

        /**
         * Two nodes are equal when both value strings match; field names are not compared.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof InSortNode) {
                InSortNode node = (InSortNode) o;
                return this.divideValuesStr.equals(node.divideValuesStr) && this.caldimensionValuesStr.equals(node.caldimensionValuesStr);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return (this.divideValuesStr + "#" + this.caldimensionValuesStr).hashCode();
        }

        public String getRelationKey() {
            return this.divideValuesStr + "#" + caldimensionValuesStr;
        }
    }

    /**
     * Set this before calling a refresh or rebuild; the flag is passed to
     * addNotGroupAcctFilterByAcctFieldIf wherever that helper is called in this class.
     */
    public void setFilterGroupAcct(boolean filterGroupAcct) {
        this.filterGroupAcct = filterGroupAcct;
    }
}
