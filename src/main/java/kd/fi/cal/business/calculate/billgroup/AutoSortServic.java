/*
 * Rebuilds cost-domain sort results from the cost domain group relations, each of which links a
 * source dimension to a target dimension and carries a transfer count. The queued entry points
 * only publish a request to the sort queue; sort(Set) re-sorts incrementally, sort() re-sorts
 * everything, and sortByAcctIds re-sorts everything within a set of accounts. Rows flow through
 * doSort, which splits them by material, then into doSortByBatch or doSortByNoBatch, which build
 * dimension graphs. doSortDetail then locks, groups the graph, saves cal_sortresult records and
 * writes each dimension key's sort list id back onto T_CAL_COSTDOMAINGROUP. acctIds and calOrgIds,
 * once set by setAcctIds, scope every later query and delete on the instance.
 */
package kd.fi.cal.business.calculate.billgroup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.autosort.graphmodel.GraphNodeManager;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.lock.RedisBatchLock;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 计算结果自动排序引擎
 *
 */
public class AutoSortServic
{

  private static final Log logger = LogFactory.getLog(AutoSortServic.class);

  /**
   * Prefix for the names of the queries this class runs; each query appends its method name.
   */
  private static final String ALGOX_KEY = "kd.fi.cal.business.calculate.billgroup.AutoSortServic";

  /**
   * Both updates take the same parameter pair (sort list id, dimension key), so one batch of
   * parameters stamps a sort id on rows matching by source key and on rows matching by target key.
   */
  private static final String UPDATE_SQL_BY_SRCKEY =
      "UPDATE T_CAL_COSTDOMAINGROUP SET FSORTID = ? WHERE FSDIMENSIONKEY = ?";
  private static final String UPDATE_SQL_BY_TARKEY =
      "UPDATE T_CAL_COSTDOMAINGROUP SET FSORTID = ? WHERE FTDIMENSIONKEY = ?";
  /**
   * Fixed cal_costdomain fields always queried; getCostDmFieldsStr appends the configurable
   * divideBasis and calDimension fields after them.
   */
  private static final String[] CONSTANT_DMS = new String[] { "id", "dimensionkey", "costaccount", "calrange", // 固定维度
                                                             "dividebasis", "caldimension", // 固定维度
                                                             "dividebasisval", "caldimensionval", "period", "material",
                                                             "accounttype" };

  /**
   * Replaced in the constructor by getBatchSize, so it holds the same value that doSortByBatch
   * uses as its material count per flush.
   */
  private int BATCH_SIZE = 5000; // 默认5000,可配置

  /**
   * groupseq given to every record of a group whose records all share one head key; such records
   * also get groupno -1.
   */
  private static final long DEFUALT_GROUP_SEQ = 99999999L;
  /**
   * Lock expiry passed to every RedisBatchLock this class creates.
   */
  private int expire_time = 30;// 缓存时长
  /**
   * Maximum number of cost domain group ids handled under one lock in sort(Set).
   */
  private int autosort_batchsize = 300;// 配置-一次调用的成本域最大数量

  private static final String REDIS_KEY = "cal_auto_sort";
  /**
   * Single lock key used for a tenant-wide full sort, so two full sorts cannot run at once;
   * account-scoped rebuilds lock on the account ids instead.
   */
  private static final String ALL_DMKEY = "all_dm_key";

  public static final String FI_REGION = "fi";
  public static final String SORT_QUEUE = "fi.cal.sortService";

  /**
   * Supplies the groupno shared by all records produced from one sorted group.
   */
  private IDGenerator idGenerator = new IDGenerator("t_cal_sortresult");

  // 可配置维度
  private String[] divideBasis;
  /**
   * Configurable dimension fields, together with divideBasis; both are read from common settings
   * and are queried and copied into every sort entry.
   */
  private String[] calDimension;

  /**
   * Non-null only after setAcctIds; isRebuildByAcctId tests it to switch queries and deletes into
   * account scope.
   */
  private Set<Long> acctIds = null;
  private Set<Long> calOrgIds = null;

  /**
   * Reads the configurable dimensions and the batch, expiry and chunk settings once, so later
   * setting changes need a new instance.
   */
  public AutoSortServic()
  {
    this.divideBasis = CommonSettingHelper.getDivideBasis();
    this.calDimension = CommonSettingHelper.getCalDimension();
    this.BATCH_SIZE = this.getBatchSize();
    this.expire_time = CalDbParamServiceHelper.getInteger(CalDbParamConstant.AUTOSORT_REDIS_EXPIRE_TIME);
    this.autosort_batchsize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.AUTOSORT_BATCHSIZE);
  }

  /**
   * Publishes the ids to the sort queue instead of sorting in the caller's thread; a null set is
   * passed as a full-sort request by sortByAsyncByAccountId.
   */
  public void sortByAsync(Set<Long> costDomainGroupIds)
  {
    this.pushSortRequest(costDomainGroupIds);
  }

  /**
   * Account-scoped request sent through the queue as a map under "sortacctids", unlike
   * sortByAsync, which sends the raw id set.
   */
  public void sortByAsyncByAccountId(Set<Long> acctIds)
  {
    logger.info("按账簿重建成本域和排序结果->{}", acctIds);

    Set<Long> allEnableAcctIds = AccountingSysHelper.getAllEnableAcctIds();
    // With at most one enabled account, an account rebuild would cover the same data as a full
    // one, so a full-sort request (null ids) is queued instead.
    if (allEnableAcctIds.size() <= 1) {
      logger.info("按账簿重建排序结果且只有一个可用账簿，走全量排序->{}", acctIds);
      this.sortByAsync(null);
      return;
    }

    logger.info("AutoSortServic-开始push队列-sortByAccountIdAsync");
    MessagePublisher pub = MQFactory.get()
          .createSimplePublisher(FI_REGION, SORT_QUEUE);
    // Publishing inside a required transaction ties the message to the caller's database
    // transaction; failures are logged and rethrown, and the publisher is closed in every case.
    try(TXHandle txHandle = TX.required()) {
      pub.publishInDbTranscation("cal", Collections.singletonMap("sortacctids", acctIds));
    } catch (Exception e) {
      logger.info("AutoSortServic-push队列-sortByAccountIdAsync出现异常：" + e.getClass().getName());
      logger.error("AutoSortServic pushSortRequest", e);
      throw e;
    } finally {
      logger.info("AutoSortServic-结束push队列-sortByAccountIdAsync");
      pub.close();
    }
  }

  /**
   * 排序入口方法
   *
   * @param costDomainGroupIds :核算域id
   */
  public void sort(Set<Long> costDomainGroupIds)
  {

    logger.info("AutoSortServic_sort_costDomainGroupIds.size:" + costDomainGroupIds);
    // Splits the ids into chunks of autosort_batchsize, and each chunk runs under its own lock,
    // which is closed at the end of that chunk. For example, 700 ids with a chunk size of 300 make
    // three runs of 300, 300 and 100.
    Lists.partition(new ArrayList<>(costDomainGroupIds), autosort_batchsize).forEach(list -> {

      try (RedisBatchLock batchLock = new RedisBatchLock(REDIS_KEY, this.expire_time, REDIS_KEY)) {
        // 1. 找到涉及到的原排序记录ID
        Set<Long> affectSortListIds = getAffectSortListIds(new HashSet<>(list));
        // 2. 涉及到的原有排序记录的相关成本域 +
        // 当前传入的成本域
        DataSet reSortCostDms = getReSortCostDms(affectSortListIds);
        // Old relations from every sort list touched by these groups are merged with the new ones,
        // so each affected graph is rebuilt whole rather than having part of it overwritten.
        reSortCostDms = reSortCostDms.union(getCurrSortCostDms(new HashSet<>(list)));
        // 3. 排序
        this.doSort(reSortCostDms, Boolean.FALSE, batchLock);
      } catch (KDBizException kde) {
        logger.error("AutoSortServic.sort(java.util.Set<java.lang.Long>)", kde);
        throw kde;
      }
    });
  }

  /**
   * Full sort of every cost domain group; with isAllSort true, doSort takes the tenant-wide lock
   * or the account lock and afterwards deletes the older results.
   */
  public void sort()
  {
    try (RedisBatchLock batchLock = new RedisBatchLock(REDIS_KEY, this.expire_time, REDIS_KEY)) {
      // 1. 找到全部成本域信息
      DataSet reSortCostDms = getCurrSortCostDms(null);
      // 2. 排序
      this.doSort(reSortCostDms, Boolean.TRUE, batchLock);

    }
    catch (KDBizException kde) {
      logger.error("AutoSortServic sort()", kde);
      throw kde;
    }
  }

  /**
   * setAcctIds must run first: it fills acctIds and calOrgIds, which getCurrSortCostDms and doSort
   * read to restrict the rebuild.
   */
  public void sortByAcctIds(Set<Long> acctIds)
  {
    this.setAcctIds(acctIds);
    try (RedisBatchLock batchLock = new RedisBatchLock(REDIS_KEY, this.expire_time, REDIS_KEY)) {
      // 1. 找到账簿下全部成本域信息
      DataSet reSortCostDms = getCurrSortCostDms(null);
      // 2. 排序
      this.doSort(reSortCostDms, Boolean.TRUE, batchLock);

    }
    catch (KDBizException kde) {
      logger.error("AutoSortServic sortByAcctIds()", kde);
      throw kde;
    }
  }

  /**
   * 找到涉及到的排序记录ID
   *
   * @param costDomainGroupIds
   *
   * @return
   */
  private Set<Long> getAffectSortListIds(Set<Long> costDomainGroupIds)
  {
    logger.info("getAffectSortListIds-begin");
    Long starTime = System.currentTimeMillis();
    Set<Long> affectSortListIds = new HashSet<>(16);
    if (costDomainGroupIds == null || costDomainGroupIds.isEmpty()) {
      return affectSortListIds;
    }
    QFilter filter = new QFilter("id", "in", costDomainGroupIds);
    DataSet costDmData = QueryServiceHelper.queryDataSet(ALGOX_KEY + ".getAffectSortListIds",
        "cal_costdomaingroup", "id,sdimension,tdimension", filter.toArray(), null);
    Set<Long> dmKeys = new HashSet<>(16);
    // The set starts with 1L, so the IN filter below never receives an empty list.
    dmKeys.add(1L);
    for (Row costDmInfo : costDmData) {
      dmKeys.add(costDmInfo.getLong("sdimension"));
      dmKeys.add(costDmInfo.getLong("tdimension"));
    }
    // 根据成本域ID在排序结果表中找到排序结果ID
    QFilter tarFilter = new QFilter("entryentity.dimension", "in", dmKeys);
    DataSet tarSortData = QueryServiceHelper.queryDataSet(ALGOX_KEY + ".getAffectSortListIds", "cal_sortresult",
        "sortlistid",
        tarFilter.toArray(), null);
    for (Row tarSortInfo : tarSortData) {
      affectSortListIds.add(tarSortInfo.getLong("sortlistid"));
    }
    logger.info("getAffectSortListIds-end");
    Long endTime = System.currentTimeMillis();
    logger.info("getAffectSortListIds-time:" + (endTime - starTime) / 1000 + "s");
    return affectSortListIds;
  }

  /**
   * 根据受影响的排序记录ID找到需重新排序的成本域关系
   *
   * @param affectSortListIds
   *
   * @return
   */
  private DataSet getReSortCostDms(Set<Long> affectSortListIds)
  {
    Long starTime = System.currentTimeMillis();
    logger.info("getReSortCostDms-begin");
    // Loads all cost domain groups whose sort field points at one of the affected sort lists, with
    // the same columns as getCurrSortCostDms so that the two DataSets can be unioned.
    QFilter filter = new QFilter("sort", "in", affectSortListIds);
    DataSet tarSortData = QueryServiceHelper.queryDataSet(ALGOX_KEY + ".getReSortCostDms",
        "cal_costdomaingroup",
        "id,sdimension, tdimension,sdimensionkey, tdimensionkey,count,smaterial,tmaterial,issamematerial",
        filter.toArray(), null);
    logger.info("getReSortCostDms-end");
    Long endTime = System.currentTimeMillis();
    logger.info("getReSortCostDms-time:" + (endTime - starTime) / 1000 + "s");
    return tarSortData;
  }

  /**
   * 查询当前需排序的成本域关系
   *
   * @param costDomainGroupIds
   *
   * @return
   */
  private DataSet getCurrSortCostDms(Set<Long> costDomainGroupIds)
  {
    logger.info("getCurrSortCostDms-begin");
    Long starTime = System.currentTimeMillis();
    QFilter filter = null;
    // A null or empty id set means no id filter, which selects all groups, or all groups of the
    // scoped accounts when acctIds is set.
    if (!(costDomainGroupIds ==null ||costDomainGroupIds.isEmpty())){
      filter = new QFilter("id", "in", costDomainGroupIds);
    }
    if (isRebuildByAcctId()) {
      QFilter groupDomainAcctFilter = new QFilter("sdimension.costaccount", "in", acctIds);
      filter = filter == null ? groupDomainAcctFilter : filter.and(groupDomainAcctFilter);
    }
    DataSet tarSortData = QueryServiceHelper.queryDataSet(ALGOX_KEY + ".getReSortCostDms",
        "cal_costdomaingroup",
        "id,sdimension, tdimension,sdimensionkey,tdimensionkey,count,smaterial,tmaterial,issamematerial",
        filter == null ? null : filter.toArray(), null);
    logger.info("getCurrSortCostDms-end");
    Long endTime = System.currentTimeMillis();
    logger.info("getCurrSortCostDms-time:" + (endTime - starTime) / 1000 + "s");
    return tarSortData;
  }

  /**
   * In a full sort, records the highest existing result id first, writes the new results, and only
   * then deletes results up to that id, so old results stay in place until the new ones are saved.
   */
  private void doSort(DataSet reSortCostDms, Boolean isAllSort, RedisBatchLock batchLock)
  {
    logger.info("doSort-begin");
    Long starTime = System.currentTimeMillis();
    Long maxId = 0L;
    if (isAllSort) {
      QFilter sortF = null;
      if (isRebuildByAcctId()) {
        sortF = new QFilter("headcalorg", "in", calOrgIds);
        sortF.and("costaccount", "in", acctIds);
      }
      DynamicObject maxSort = QueryServiceHelper.queryOne("cal_sortresult",
          "max(id) as id", new QFilter[] { sortF });
      // Captured before any new record is saved, so the later delete by id <= maxId covers only
      // results that existed before this run.
      maxId = maxSort.getLong("id");
    }
    // Collects every material that takes part in a relation between two different materials; 1L is
    // seeded so the IN and NOT IN filters below never see an empty list.
    DataSet sameMatDataCopy = reSortCostDms.copy().filter("issamematerial = false");
    Set<Long> diffMatIds = new HashSet<>(16);
    diffMatIds.add(1L);
    for (Row row : sameMatDataCopy) {
      diffMatIds.add(row.getLong("smaterial"));
      diffMatIds.add(row.getLong("tmaterial"));
    }
    // Rows whose source and target materials both stay outside diffMatIds go to the batched path,
    // ordered by material so that each material's rows are contiguous. For example, with rows A→A
    // and B→C, only A→A is batched, while B→C and any B→B row go to the unbatched path.
    QFilter sameMatFilter = new QFilter("smaterial", "not in", diffMatIds);
    sameMatFilter.and("tmaterial", "not in", diffMatIds);
    DataSet sameMatData = reSortCostDms.filter(sameMatFilter.toString())
        .orderBy(new String[] { "smaterial", "id" });
    // The complement of sameMatFilter: any row touching a cross-linked material goes to one
    // unbatched graph so that links across materials are sorted together.
    QFilter differentMatFilter = new QFilter("smaterial", "in", diffMatIds);
    differentMatFilter.or("tmaterial", "in", diffMatIds);
    DataSet differentMatData = reSortCostDms.filter(differentMatFilter.toString())
        .orderBy(new String[] { "id" });
    // A full sort locks once for the whole run, before any detail step; the incremental path locks
    // per detail call on dimension keys instead.
    if (isAllSort) {
      // 重建，按账簿或租户级加锁 ALL_DMKEY
      Set<String> allSortDMKey = new HashSet<>(1);
      if (isRebuildByAcctId()) {
        for (Long acctId : acctIds) {
          allSortDMKey.add(String.valueOf(acctId));
        }
      }
      else {
        allSortDMKey.add(ALL_DMKEY);
      }
      // The lock keys are the account ids for an account rebuild, or ALL_DMKEY otherwise.
      batchLock.setLockKeys(allSortDMKey);
      batchLock.lock();
      Map<Object, String> lockFailIdMsgMap = batchLock.getLockFailIdMsgMap();
      // Any key that fails to lock aborts the run with the "runingSort" business error before any
      // data is written.
      if (lockFailIdMsgMap.isEmpty()) {
        // 加锁成功,全量排序
      }
      else {
        // 加锁失败
        // 当前排序维度在执行排序
        String erroMsg = ResManager.loadKDString("正在执行排序维度，同当前排序维度冲突，请稍后。", "AutoSortServic_1",
            "fi-cal-business", new Object[0]);
        ErrorCode errorCode = new ErrorCode("runingSort", erroMsg);
        throw new KDBizException(errorCode, new Object[0]);
      }
    }
    // 1. 处理相同物料的结果
    this.doSortByBatch(sameMatData, isAllSort, batchLock);
    // 2. 处理不同物料的结果
    this.doSortByNoBatch(differentMatData, isAllSort, batchLock);
    // Runs in its own transaction after both paths have saved their results.
    if (isAllSort) {
      try (TXHandle tx = TX.requiresNew()) {
        QFilter filter2 = new QFilter("id", "<=", maxId);
        if (isRebuildByAcctId()) {
          filter2.and("headcalorg", "in", calOrgIds);
          filter2.and("costaccount", "in", acctIds);
        }
        DeleteServiceHelper.delete("cal_sortresult", new QFilter[] { filter2 });
      }
    }
    logger.info("doSort-end");
    Long endTime = System.currentTimeMillis();
    logger.info("doSort-time:" + (endTime - starTime) / 1000 + "s");
  }

  /**
   * Depends on the input being ordered by smaterial and then id: the graph is flushed only when
   * the material changes, so a material's relations are never split across two flushes.
   */
  private void doSortByBatch(DataSet reSortCostDms, Boolean isAllSort, RedisBatchLock batchLock)
  {
    logger.info("doSortByBatch-begin");
    Long starTime = System.currentTimeMillis();
    Set<String> sortDimensionKeys = new HashSet<>(16);
    Set<Long> sortDimensionIds = new HashSet<>(16);
    GraphNodeManager<String> outManager = new GraphNodeManager<>();
    int sortSize = 0;
    Long lastMatId = 0L;
    // Read from the database again here, separately from BATCH_SIZE.
    int sorMatSize = getBatchSize();
    // 注意:同物料的已按照物料以及ID进行排序，故此方法不可更改
    // 待排序成本域生成图关系
    for (Row costDmInfo : reSortCostDms) {
      // Counts distinct materials as the ordered rows switch between them; lastMatId starts at 0.
      if (lastMatId.compareTo(costDmInfo.getLong("smaterial")) != 0) {
        sortSize++;
        lastMatId = costDmInfo.getLong("smaterial");
        // 累计超过sorMatSize个物料进行排序,随着物料的切换在doSortDetail中进行块状提交数据。
        if (sortSize > sorMatSize) {
          this.doSortDetail(outManager, sortDimensionIds, sortDimensionKeys, isAllSort, batchLock);
          outManager = new GraphNodeManager<>();
          // Reset to 1, not 0, because the current row's material already starts the new batch;
          // the dimension sets need no reset because doSortDetail clears them.
          sortSize = 1;// 重置
        }

      }
      // Only relations with a positive count become graph edges; the others still add their
      // dimensions below, so those dimensions get sort entries even without an edge.
      if (costDmInfo.getLong("count") > 0) {// 说明起始成本域成本流转到终止成本域上,否则则为关联关系
        outManager.addVector(costDmInfo.getString("sdimension"),
            costDmInfo.getString("tdimension"));
      }
      sortDimensionKeys.add(costDmInfo.getString("sdimensionkey"));
      sortDimensionKeys.add(costDmInfo.getString("tdimensionkey"));
      sortDimensionIds.add(costDmInfo.getLong("sdimension"));
      sortDimensionIds.add(costDmInfo.getLong("tdimension"));
    }
    // Flushes the last, partly filled batch; sortSize stays 0 only when there were no rows.
    if (sortSize > 0) {
      this.doSortDetail(outManager, sortDimensionIds, sortDimensionKeys, isAllSort, batchLock);
    }

    logger.info("doSortByBatch-end");
    Long endTime = System.currentTimeMillis();
    logger.info("doSortByBatch-time:" + (endTime - starTime) / 1000 + "s");
  }

  /**
   * Builds one graph from all rows and sorts it in a single doSortDetail call.
   */
  private void doSortByNoBatch(DataSet reSortCostDms, Boolean isAllSort, RedisBatchLock batchLock)
  {
    Set<String> sortDimensionKeys = new HashSet<>(16);
    Set<Long> sortDimensionIds = new HashSet<>(16);
    GraphNodeManager<String> outManager = new GraphNodeManager<>();
    for (Row costDmInfo : reSortCostDms) {
      String sdimension = costDmInfo.getString("sdimension");
      String tdimension = costDmInfo.getString("tdimension");
      // Same-dimension links are kept out of this graph, so a dimension never gets an edge to
      // itself here.
      if (costDmInfo.getLong("count") > 0 && !sdimension.equals(tdimension)) {
        outManager.addVector(sdimension, tdimension);
      }
      sortDimensionKeys.add(costDmInfo.getString("sdimensionkey"));
      sortDimensionKeys.add(costDmInfo.getString("tdimensionkey"));
      sortDimensionIds.add(costDmInfo.getLong("sdimension"));
      sortDimensionIds.add(costDmInfo.getLong("tdimension"));
    }
    this.doSortDetail(outManager, sortDimensionIds, sortDimensionKeys, isAllSort, batchLock);
  }

  /**
   * Shared final step for both graph builders. The dimension sets passed in are cleared at the
   * end, because doSortByBatch keeps reusing the same set objects across flushes.
   */
  private void doSortDetail(GraphNodeManager<String> outManager, Set<Long> sortDimensionIds,
      Set<String> sortDimensionKeys, Boolean isAllSort, RedisBatchLock batchLock)
  {
    // Nothing to sort; this happens when a builder received no rows.
    if (sortDimensionIds == null || sortDimensionIds.isEmpty()) {
      return;
    }
    logger.info("doSortDetail-begin");
    Long starTime = System.currentTimeMillis();
    // In incremental mode, the lock keys are the dimension keys of this batch, so concurrent
    // incremental sorts conflict only when they share a dimension.
    if (!isAllSort) {
      batchLock.setLockKeys(sortDimensionKeys);
      // 增量场景下，需要以相关维度加锁
      batchLock.lock();
      Map<Object, String> lockFailIdMsgMap = batchLock.getLockFailIdMsgMap();
      if (lockFailIdMsgMap.isEmpty()) {
        // 加锁成功
      }
      else {
        // 加锁失败
        // 当前排序维度在执行排序
        String erroMsg = ResManager.loadKDString("正在执行排序维度，同当前排序维度冲突，请稍后。", "AutoSortServic_1",
            "fi-cal-business", new Object[0]);
        ErrorCode errorCode = new ErrorCode("runingSort", erroMsg);
        throw new KDBizException(errorCode, new Object[0]);
      }
    }
    // 3. 多个物料执行排序
    Map<Integer, List<String>> sortResultMap = outManager.groupSort();
    // 5. 保存排序结果，先删除原排序记录，再新增排序记录；[分批保存]
    Map<String, Long> dmKeyAndSortListId = this.saveSort2DB(sortResultMap, isAllSort, sortDimensionIds);
    // 6. 更新排序ID字段 [分批更新]
    this.updateDmKey(dmKeyAndSortListId);
    // Cleared so that the next batch in doSortByBatch starts empty.
    sortDimensionIds.clear();
    sortDimensionKeys.clear();
    logger.info("doSortDetail-end");
    Long endTime = System.currentTimeMillis();
    logger.info("doSortDetail-time:" + (endTime - starTime) / 1000 + "s");
  }

  /**
   * 5. 保存排序结果 1. 先根据排序明细所有的id 获取相应的信息 2. 构建排序信息 3. 原排序存在时，进行删除！ 4. 保存新排序信息
   *
   * @param sortResultMap
   * @param isAllSort
   * @param sortDimensionIds
   *
   * @return
   */
  @SuppressWarnings("unchecked")
  private Map<String, Long> saveSort2DB(Map<Integer, List<String>> sortResultMap,
      Boolean isAllSort, Set<Long> sortDimensionIds)
  {
    // Maps each dimension key to the sort list id it was placed in; updateDmKey consumes it.
    Map<String, Long> dmKeyAndSortListId = new HashMap<>(16);
    // An empty grouping still removes the old results that reference these dimensions, so they are
    // not left pointing at stale sort lists.
    if (sortResultMap == null || sortResultMap.isEmpty()) {
      deleteSortResult(sortDimensionIds, "entryentity.dimension");
      return dmKeyAndSortListId;
    }
    Set<Long> sortKeys = new HashSet<>(16);
    for (Map.Entry<Integer, List<String>> sortList : sortResultMap.entrySet()) {
      for (String sortKey : sortList.getValue()) {
        // Graph node names are dimension ids in string form, parsed back here to query
        // cal_costdomain.
        sortKeys.add(Long.valueOf(sortKey));
      }
    }
    Map<String, Map<String, Object>> costDmInfoMap = getCostDmInfoMap(sortKeys);
    // 一次性生成全部排序记录ID
    long[] sortListIds = DBServiceHelper.genLongIds("cal_sortresult", sortResultMap.size());
    int index = 0;
    Set<DynamicObject> saveSorts = new HashSet<>(16);
    for (Map.Entry<Integer, List<String>> sortList : sortResultMap.entrySet()) {
      List<DynamicObject> sortInfoList = new ArrayList<>(4);
      String lastHeadKey = null;
      DynamicObject lastSortInfo = null;
      // Every record created from this group shares this groupno, and groupseq counts the records
      // from 1.
      Long groupno = idGenerator.getId();
      int groupseq = 1;
      Long sortId = sortListIds[index++];
      // 记录分步中的排序关系
      Map<Long, Set<String>> sortIdToKeys = new HashMap<>(16);
      for (String sortKey : sortList.getValue()) {
        // 当前成本域key对应的基础信息
        Map<String, Object> currCostDmInfo = costDmInfoMap.get(sortKey);
        // Head key of costaccount, calorg, calrange, material, accounttype and period. Consecutive
        // dimensions with equal keys join one record as entries, while a key change starts a new
        // record, so a key that reappears later opens another record.
        String headKey = getSortInfoKey(currCostDmInfo);
        // 同排序头相同,则构建排序明细行
        if ((lastHeadKey != null) && lastHeadKey.equals(headKey)) {
          this.addSortEntry(lastSortInfo, currCostDmInfo, dmKeyAndSortListId);
        }
        else {
          // 否则创建新的排序信息
          DynamicObject sortInfo = BusinessDataServiceHelper.newDynamicObject("cal_sortresult");
          sortInfoList.add(sortInfo);
          lastSortInfo = sortInfo;
          lastHeadKey = headKey;
          sortInfo.set("groupno", groupno);
          sortInfo.set("groupseq", groupseq++);
          sortInfo.set("headcalorg_id", currCostDmInfo.get("calorg"));
          sortInfo.set("costaccount_id", currCostDmInfo.get("costaccount"));
          sortInfo.set("calrange_id", currCostDmInfo.get("calrange"));
          sortInfo.set("material_id", currCostDmInfo.get("material"));
          sortInfo.set("period_id", currCostDmInfo.get("period"));
          sortInfo.set("accounttype", currCostDmInfo.get("accounttype"));
          sortInfo.set("sortlistid", sortId);
          // Every record is saved with isloop set to '0'.
          sortInfo.set("isloop", '0');// 默认0 不是有环
          this.addSortEntry(sortInfo, currCostDmInfo, dmKeyAndSortListId);
        }
        // Only this group's sortId is ever a key here, so the set ends up holding the distinct
        // head keys of the group.
        if (sortIdToKeys.containsKey(sortId)) {
          sortIdToKeys.get(sortId).add(headKey);
        }
        else {
          Set<String> headKeys = new HashSet<>();
          headKeys.add(headKey);
          sortIdToKeys.put(sortId, headKeys);
        }
      }
      // 只有一个排序头的排序记录,重置分组号及分组序号
      for (DynamicObject sortInfo : sortInfoList) {
        if (sortIdToKeys.get(sortInfo.getLong("sortlistid")).size() == 1) {
          sortInfo.set("groupno", -1);
          sortInfo.set("groupseq", DEFUALT_GROUP_SEQ);
        }
      }
      saveSorts.addAll(sortInfoList);
    }
    // Deleting and saving share one new transaction, so the old results of these dimensions are
    // replaced together with the save.
    if (saveSorts.size() > 0) {
      try (TXHandle tx = TX.requiresNew()) {
        // 5.1 删除原排序记录 - 存在成本域排序改变 - 先删除后新增
        deleteOldSortResult(saveSorts, isAllSort, sortDimensionIds);
        // 5.2 新增排序记录
        Lists.partition(Arrays.asList(saveSorts.toArray(new DynamicObject[]{})), BATCH_SIZE)
            .forEach(list -> {
              SaveServiceHelper.save(list.toArray(new DynamicObject[]{}));
            });
      }

      saveSorts.clear();
    }
    else {
      // Records were built but none remained, so only the old results of these dimensions are
      // removed.
      if (!sortDimensionIds.isEmpty()) {
        deleteSortResult(sortDimensionIds, "entryentity.dimension");
      }
    }
    return dmKeyAndSortListId;
  }

  /**
   * 删除原排序数据
   *
   * @param saveSorts
   * @param isAllSort
   * @param sortDimensionIds
   */
  private void deleteOldSortResult(Set<DynamicObject> saveSorts, Boolean isAllSort,
      Set<Long> sortDimensionIds)
  {
    Set<Long> delDimIds = new HashSet<>(16);
    for (DynamicObject saveSort : saveSorts) {
      DynamicObjectCollection entryDycs = saveSort.getDynamicObjectCollection("entryentity");
      for (DynamicObject entryDyc : entryDycs) {
        Long dimId = entryDyc.getLong("dimension");
        delDimIds.add(dimId);
      }
    }
    // Also covers dimensions that got no new entry, so none of them keeps an old result.
    delDimIds.addAll(sortDimensionIds);
    deleteSortResult(delDimIds, "entryentity.dimension");
  }

  /**
   * Keys rows by id as a string, to match the graph's node names; for a repeated id, the first row
   * wins.
   */
  private Map<String, Map<String, Object>> getCostDmInfoMap(Set<Long> sortKeys)
  {
    Map<String, Map<String, Object>> costDmInfoMap = new HashMap<>(16);
    QFilter srcFilter = new QFilter("id", "in", sortKeys);
    DataSet costDmData = QueryServiceHelper.queryDataSet(ALGOX_KEY + ".saveSort2DB",
        "cal_costdomain", getCostDmFieldsStr(), srcFilter.toArray(), null);
    for (Row row : costDmData) {
      if (!costDmInfoMap.containsKey(row.getString("id"))) {
        Map<String, Object> costDomainGroupInfo = new HashMap<>(16);
        for (String field : getCostDmFields()) {
          costDomainGroupInfo.put(field, row.get(field));
        }
        costDmInfoMap.put(row.getString("id"), costDomainGroupInfo);
      }
    }
    return costDmInfoMap;
  }

  /**
   * 根据当前成本域的信息确定排序单头
   *
   * @param currCostDmInfo: 当前成本域基础信息
   *
   * @return
   */
  private String getSortInfoKey(Map<String, Object> currCostDmInfo)
  {
    // Joins the six header fields with '@'; null values are appended as the text "null".
    StringBuilder sortInfoKey = new StringBuilder();
    sortInfoKey.append(currCostDmInfo.get("costaccount")).append("@");
    sortInfoKey.append(currCostDmInfo.get("calorg")).append("@");
    sortInfoKey.append(currCostDmInfo.get("calrange")).append("@");
    sortInfoKey.append(currCostDmInfo.get("material")).append("@");
    sortInfoKey.append(currCostDmInfo.get("accounttype")).append("@");
    sortInfoKey.append(currCostDmInfo.get("period"));
    return sortInfoKey.toString();
  }

  /**
   * Appends one entry with seq one past the current entry count, and registers the dimension key's
   * sort list id only if the key has none yet.
   */
  private void addSortEntry(DynamicObject sortInfo, Map<String, Object> currCostDmInfo,
      Map<String, Long> dmKeyAndSortListId)
  {
    DynamicObjectCollection entrys = sortInfo.getDynamicObjectCollection("entryentity");
    int seq = entrys.size() + 1;
    DynamicObject entry = entrys.addNew();
    for (int index = 0; index < this.divideBasis.length; index++) {
      String dmField = this.divideBasis[index];
      entry.set(dmField, currCostDmInfo.get(dmField));
    }
    for (int index = 0; index < this.calDimension.length; index++) {
      String dmField = this.calDimension[index];
      entry.set(dmField, currCostDmInfo.get(dmField));
    }
    // 分摊基数
    entry.set("dividebasis", currCostDmInfo.get("dividebasis"));
    entry.set("caldimension", currCostDmInfo.get("caldimension"));
    entry.set("dividebasisvalue", currCostDmInfo.get("dividebasisval"));
    entry.set("caldimensionvalue", currCostDmInfo.get("caldimensionval"));
    entry.set("dimension", currCostDmInfo.get("id"));
    entry.set("seq", seq);
    // The first sort list a dimension key lands in is the one written back by updateDmKey.
    if (!dmKeyAndSortListId.containsKey(currCostDmInfo.get("dimensionkey"))) {
      dmKeyAndSortListId.put(currCostDmInfo.get("dimensionkey").toString(),
          sortInfo.getLong("sortlistid"));
    }
  }

  /**
   * 6. 更新成本域关系上的排序ID
   *
   * @param dmKeyAndSortListId
   */
  private void updateDmKey(Map<String, Long> dmKeyAndSortListId)
  {
    // 更新排序字段
    List<Object[]> updateParams = new ArrayList<>(16);
    // Parameter order is value first, then key, matching the two UPDATE statements.
    for (Map.Entry<String, Long> dmKeyAndSortIdInfo : dmKeyAndSortListId.entrySet()) {
      updateParams.add(new Object[] { dmKeyAndSortIdInfo.getValue(), dmKeyAndSortIdInfo.getKey() });
    }
    if (updateParams.size() > 0) {
      Lists.partition(updateParams, BATCH_SIZE).forEach(list -> {
        // 按维度key排序后批量更新
        list.sort(new Comparator<Object[]>() {

          public int compare(Object[] row1, Object[] row2)
          {
            return ((String) row1[1]).compareTo((String) row2[1]);
          }

        });
        // The same parameter list runs against both statements, so a key's sort id is written
        // whether the key is the source or the target of a group relation.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), UPDATE_SQL_BY_SRCKEY, list);
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), UPDATE_SQL_BY_TARKEY, list);
      });

    }
  }

  /**
   * 7. 删除排序结果
   *
   * @param sortDimensionIds
   */
  private void deleteSortResult(Set<Long> sortDimensionIds, String conditionField)
  {
    // Deletes whenever more than BATCH_SIZE ids are pending, then empties the caller's set at the
    // end.
    Set<Long> tempSortDmIds = new HashSet<>(16);
    for (Long dmId : sortDimensionIds) {
      tempSortDmIds.add(dmId);
      if (tempSortDmIds.size() > BATCH_SIZE) {
        QFilter filter = new QFilter(conditionField, "in", tempSortDmIds);
        DeleteServiceHelper.delete("cal_sortresult",
            filter.toArray());
        tempSortDmIds.clear();
      }
    }
    // The last remaining ids are deleted here.
    if (!tempSortDmIds.isEmpty()) {
      QFilter filter = new QFilter(conditionField, "in", sortDimensionIds);
      DeleteServiceHelper.delete("cal_sortresult", filter.toArray());
      sortDimensionIds.clear();
    }
  }

  /**
   * Comma-joined list of the fixed fields, then divideBasis, then calDimension, with the trailing
   * comma removed; getCostDmFields splits this same string.
   */
  private String getCostDmFieldsStr()
  {
    StringBuilder costDmFieldsStr = new StringBuilder();
    for (int index = 0; index < CONSTANT_DMS.length; index++) {
      costDmFieldsStr.append(CONSTANT_DMS[index]).append(",");
    }
    for (int index = 0; index < this.divideBasis.length; index++) {
      costDmFieldsStr.append(this.divideBasis[index]).append(",");
    }
    for (int index = 0; index < this.calDimension.length; index++) {
      costDmFieldsStr.append(this.calDimension[index]).append(",");
    }
    if (costDmFieldsStr.toString().endsWith(",")) {
      return costDmFieldsStr.substring(0, costDmFieldsStr.length() - 1);
    }
    else {
      return costDmFieldsStr.toString();
    }
  }

  private String[] getCostDmFields()
  {
    return getCostDmFieldsStr().split(",");
  }

  /**
   * Sends the id set, which may be null, through the queue inside a required transaction, and
   * always closes the publisher.
   */
  private void pushSortRequest(Set<Long> costDomainGroupIds)
  {
    logger.info("AutoSortServic-开始push队列");
    MessagePublisher pub = MQFactory.get()
        .createSimplePublisher(FI_REGION, SORT_QUEUE);
    try(TXHandle txHandle = TX.required()) {
      pub.publishInDbTranscation("cal", costDomainGroupIds);
    } catch (Exception e) {
      logger.info("AutoSortServic-push队列出现异常：" + e.getClass().getName());
      logger.error("AutoSortServic pushSortRequest", e);
      throw e;
    } finally {
      logger.info("AutoSortServic-结束push队列");
      pub.close();
    }
  }

  /**
   * 获取单次查询的物料数量
   *
   * @return
   */
  private int getBatchSize()
  {
    // Reads sortMatSize from the scm database parameter table and falls back to 5000 when there is
    // no row.
    DBRoute dbRoute = new DBRoute("scm");
    int defaultSize = 5000;
    String strSql =
        "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FID = 987514040806803560 AND FKEY = 'sortMatSize'";
    DataSet batSizeData = DB.queryDataSet(
        "kd.fi.calx.mservice.DiffAllocServiceImpl.getBatchSize", dbRoute, strSql);
    Iterator<Row> it = batSizeData.iterator();
    // A non-numeric FVALUE makes parseInt throw, which propagates to the caller.
    if (batSizeData != null && it.hasNext()) {
      defaultSize = Integer.parseInt(it.next().get("FVALUE").toString());
    }
    return defaultSize;
  }

  /**
   * Widens the given accounts to the keys of the associated-account map and stores their calorg
   * values, which doSort uses when filtering sort results.
   */
  public void setAcctIds(Set<Long> acctIds)
  {
    // 获取关联账簿
    Map<Long, String> associationCostAccountNameMap = AccountingSysHelper
        .getAssociationCostAccountNameMap(acctIds);
    // Replaces the argument, so only accounts present in the association map are rebuilt.
    acctIds = associationCostAccountNameMap.keySet();

    this.acctIds = acctIds;
    QFilter acctIdsF = new QFilter("id", "in", acctIds);
    DataSet acctDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
        "cal_bd_costaccount", "calorg", acctIdsF.toArray(), null);
    calOrgIds = new HashSet<>(16);
    for (Row row : acctDs) {
      calOrgIds.add(row.getLong("calorg"));
    }
  }

  /**
   * Stays true for the rest of the instance's life once setAcctIds has run.
   */
  private boolean isRebuildByAcctId() {
    return acctIds != null;
  }

}
