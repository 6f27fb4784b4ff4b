/*
 * Copies newly added cost sub-elements (rows of cad_subelement whose syncflag is "0") into costing
 * data that already exists. execute first loads the new sub-elements with their parent element and
 * the cost accounts that calculate by cost element. It then runs the handle methods in one new
 * transaction: each takes rows that carry a fixed sub-element id and writes a copy for every new
 * sub-element, keeping quantities and zeroing amounts. A distributed lock plus an app-cache key
 * stop a second run from starting, writeBackSubElement marks the sub-elements as synced, and the
 * outer finally block sends a message with the outcome to the current user.
 */
package kd.fi.cal.business.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DynamicObjectUtils;

/**
 * 子要素更新任务
 */
public class CalSubElementUpdateTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(CalSubElementUpdateTask.class);
    /**
     * Filled only by handleCostRecord: fmainid is the new cost record detail id, fheadid is the
     * cost record id, and both cost columns are inserted as zero.
     */
    private String insertBalSpSql = "insert into t_cal_snapshootbalance(fid,fmainid,fheadid,funitid,fqty,fstandardcost,factualcost) values(?,?,?,?,?,?,?)";
    // 业务数据子要素产生明细表
    private String insertCostRecordDetailSql = "insert into t_cal_costrecord_detail(fdetailid,fentryid,fcostelementid," +
            "fcostsubelementid,fmaterialid,fbaseunitid,fbaseqty,funitstandardcost,fstandardcost,funitactualcost," +
            "factualcost,fcurrencyid) values(?,?,?,?,?,?,?,?,?,?,?,?)";
    // 成本调整单子要素明细表
    private String insertCostAdjustDetailSql = "insert into t_cal_costadjust_detail(fdetailid,fentryid,fcostelementid," +
            "fcostsubelementid,fmaterialid,fadjustamt,fcurrencyid) values(?,?,?,?,?,?,?)";
    // 初始化批次单子要素表
    private String insertInitCalDetailSql = "insert into t_cal_initbill_detail(fdetailid,fentryid,fcostelementid," +
            "fcostsubelementid,fmaterialid,fbaseunitid,fbaseqty,funitprice,famount,fcostdiff,fsubyearinqty," +
            "fsubyearincost,fsubyearincostdiff,fsubyearissueqty,fsubyearissuecost,fsubyearissuecostdiff) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    // 批次库存期初明细表
    private String insertBalanceDetailSql = "insert into t_cal_balance_detail(fdetailid,fid,fcostelementid," +
            "fcostsubelementid,fperiodbeginqty,fbeginstandardcost,fperiodbegincostdiff,fperiodbeginactualcost," +
            "fperiodinqty,fperiodinstandardcost,fperiodincostdiff,fperiodinactualcost,fperiodissueqty," +
            "fperiodissuestandardcost,fperiodissuecostdiff,fperiodissueactualcost,fperiodendqty," +
            "fperiodendstandardcost,fperiodendcostdiff,fperiodendactualcost,fyearinqty,fyearinstandradcost," +
            "fyearincostdiff,fyearinactualcost,fyearissueqty,fyearissuestandradcost,fyearissuecostdiff,fyearissueactualcost)" +
            " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    // 采购差异记录子要素明细表
    private String insertDiffBalDetailSql = "insert into t_cal_purdiff_detail(fid,fbalid,fcostelementid,fcostsubelementid) values(?,?,?,?)";
    // 标准成本差异单子要素明细表
    private String updateStdCostDiffSql = "update t_cal_stdcostdiffentry set fsubentryentity = ? where fentryid = ?";

    /**
     * Read once when the task is built. When false (old balance model), execute also fills the
     * balance and purchase-difference detail tables and releases its cache key at the end. When
     * true, those steps are skipped and the key is left in place.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    /**
     * Serves two purposes: prefixed with the account id it names the distributed lock, and on its
     * own it is the app-cache key that marks a run in progress.
     */
    private static final String lockKey = "lock_calelementupdate";
    /**
     * Used only by handleCostRecord to flush its batches early. The other handle methods collect
     * every row first and then split the list through CommonUtils.getSplitList.
     */
    private int batchNum = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COMMON_SPLITBATCHNUM);

    /**
     * Control passes through three stages: a locked check-and-set of the cache key, a discovery
     * stage that may end early, and a transactional stage that changes data. Each early return and
     * each failure before the transactional stage removes the cache key, except the busy case,
     * where another run owns the key.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 消息通知
        MessageInfo msgInfo = new MessageInfo();
        // The recipient is the user in the current request context, so the result goes to whoever
        // started the task.
        List<Long> userList = new ArrayList<>();
        userList.add(RequestContext.get().getCurrUserId());
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        // Success is the default text. The busy, nothing-to-sync and failure branches overwrite it
        // before the outer finally sends the message.
        msgInfo.setContent(ResManager.loadKDString("子要素同步执行成功。", "CalSubElementUpdateTask_0", "fi-cal-business"));
        msgInfo.setTitle(ResManager.loadKDString("子要素同步任务", "CalSubElementUpdateTask_1", "fi-cal-business"));
        msgInfo.setMessageTag(new LocaleString(ResManager.loadKDString("子要素同步任务", "CalSubElementUpdateTask_1", "fi-cal-business")));
        try {
            IAppCache appCache = AppCache.get("cal");
            // The lock covers only the read and put of the cache key, so two runs cannot both see
            // it absent. The lock is released when this block closes; from then on, the cache key
            // alone keeps other runs out.
            try (DLock dLock = DLock.create(CacheKeyUtil.getAcctId() + lockKey, lockKey)) {
                dLock.lock();
                String isUpdate = appCache.get(lockKey, String.class);
                // Another run holds the key. Returning here leaves the key untouched, and the
                // outer finally still sends the busy message.
                if (isUpdate != null) {
                    String str = ResManager.loadKDString("正在执行子要素同步，请稍后再试。", "CalSubElementUpdateTask_2", "fi-cal-business");
                    msgInfo.setContent(str);
                    return;
                } else {
                    // The marker value is irrelevant; only its presence is checked at the line
                    // above.
                    appCache.put(lockKey, "1");
                }
            }
            // 新增子要素 key:子要素id value:父要素id
            Map<Long, Long> elementMap = new HashMap(16);
            // 受影响的成本账户、核算组织
            Set<Long> costAccountIds = new HashSet<>(16);
            Set<Long> calOrgIds = new HashSet<>(16);
            try {
                // A syncflag of "0" selects sub-elements not yet pushed into costing data.
                // writeBackSubElement later sets it to "1".
                QFilter q = new QFilter("syncflag", "=", "0");
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(CalSubElementUpdateTask.class.getName(), "cad_subelement", "id", q.toArray(), null);
                     DataSet detailDataSet = QueryServiceHelper.queryDataSet(CalSubElementUpdateTask.class.getName(), "cad_elementdetail", "id,element,subelement", null, null)) {
                    // The inner join keeps only sub-elements that appear in cad_elementdetail,
                    // mapping each one to its parent element. If a sub-element has several detail
                    // rows, the last row read wins the map entry.
                    try (DataSet joinDataSet = dataSet
                            .join(detailDataSet, JoinType.INNER)
                            .on("id", "subelement")
                            .select(new String[]{"id as subelement"}, new String[]{"element"})
                            .finish()) {
                        for (Row row : joinDataSet) {
                            elementMap.put(row.getLong("subelement"), row.getLong("element"));
                        }
                    }
                }

                // 未发现需要同步的子要素
                if (elementMap.isEmpty()) {
                    // With nothing to sync, the cache key is released so a later run can start,
                    // and the message explains why no work was done.
                    String str = ResManager.loadKDString("未发现需要同步（“同步存货余额表”标识为“否”）的子要素。", "CalSubElementUpdateTask_3", "fi-cal-business");
                    msgInfo.setContent(str);
                    appCache.remove(lockKey);
                    return;
                }

                // 启用了要素核算的成本账户
                q = new QFilter("calpolicy.calbycostelement", "=", "1");
                // Only accounts whose policy has calbycostelement "1" carry sub-element data.
                // Their calculation organisations feed the stop-sync setting below.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id,calorg", q.toArray(), null)) {
                    for (Row row : dataSet) {
                        costAccountIds.add(row.getLong("id"));
                        calOrgIds.add(row.getLong("calorg"));
                    }
                }
                // 没有受影响的成本账户，表明新增子要素对成本计算未造成影响
                if (costAccountIds.isEmpty()) {
                    // No account calculates by element, so no costing rows need copies. The
                    // sub-elements are simply marked as synced.
                    writeBackSubElement(elementMap);
                    appCache.remove(lockKey);
                    return;
                }
                // 存货余额表已经有新增子要素的数据，只回写同步标识
                q = new QFilter("costaccount", "in", costAccountIds);
                // If the balance table already holds rows for any of the new sub-elements, the
                // sync is treated as done and only the flag is written back. A single matching row
                // is enough to skip all copying.
                if (isNewBalance) {
                    q.and("costsubelement", "in", elementMap.keySet());
                    if (QueryServiceHelper.exists("cal_bal", q.toArray())) {
                        writeBackSubElement(elementMap);
                        appCache.remove(lockKey);
                        return;
                    }
                } else {
                    q.and("entryentity.costsubelement", "in", elementMap.keySet());
                    if (QueryServiceHelper.exists("cal_balance_subentity", q.toArray())) {
                        writeBackSubElement(elementMap);
                        appCache.remove(lockKey);
                        return;
                    }
                }
            } catch (Exception ex) {
                // On a failure during discovery, the message gets the exception text from
                // getLogMessage with a 1000 limit, the key is freed, and the exception propagates.
                msgInfo.setContent(CommonUtils.getLogMessage(ex, 1000));
                appCache.remove(lockKey);
                throw ex;
            }
            try {
                // Every handle method runs inside this transaction. A throwable marks it for
                // rollback, so the inserts are undone together. writeBackSubElement opens its own
                // TX.requiresNew handle for the flag update.
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        // The stop-sync setting is switched on (true) for the affected
                        // organisations before any data changes. In the old balance model the
                        // finally block switches it off again.
                        new StopSyncSettingModifyHelper().modifySetting(calOrgIds, null, null, null, new HashSet<>(), true, TimeServiceHelper.now());
                        // 初始化成本计算单
                        handleInitCalBill(costAccountIds, elementMap);
                        // 成本调整单
                        handleCostAdjust(costAccountIds, elementMap);
                        // 标准成本差异单
                        handleStdCostDiffBill(costAccountIds, elementMap);
                        // 业务数据处理表
                        handleCostRecord(costAccountIds, elementMap);
                        // 同步近期最新价格表
                        handleByCopyDynamic(costAccountIds, elementMap, "cal_recentcost", "recentcost", "price");
                        // 同步批次库存
                        handleByCopyDynamic(costAccountIds, elementMap, "cal_balance_fifo", "endcost", "endunitcost");
                        // 同步批次库存期初
                        handleByCopyDynamic(costAccountIds, elementMap, "cal_balance_fifo_period", "begincost", "beginunitcost",
                                "endcost", "endunitcost");
                        // In the old model, balance details and purchase-difference details are
                        // filled next, and then the sub-elements are flagged. In the new model,
                        // the calelementupdate_isend cache entry is set instead. The sub-elements
                        // stay unflagged and the lock key stays set.
                        if (!isNewBalance) {
                            // 同步批次库存期初明细
                            handleBalance(costAccountIds, elementMap);
                            // 同步采购差异记录明细
                            handleDiffBalance(costAccountIds, elementMap);
                            // 回写子要素已同步标识（同步余额表已执行完成）
                            writeBackSubElement(elementMap);
                        } else {
                            // 标识同步余额表已完成
                            appCache.put("calelementupdate_isend", "1");
                        }
                        // 新余额表模式，先不更新子要素
                    } catch (Throwable t) {
                        // The rollback is marked before the rethrow, so the finally blocks still
                        // run: the key is released (old model) and the error message is sent.
                        txHandle.markRollback();
                        msgInfo.setContent(CommonUtils.getLogMessage(t, 1000));
                        throw t;
                    }
                }
            } finally {
                // Runs on success and on failure alike. In the old model it frees the key and
                // turns stop-sync off. In the new model both are left as set.
                if (!isNewBalance) {
                    appCache.remove(lockKey);
                    new StopSyncSettingModifyHelper().modifySetting(calOrgIds, null, null, null, new HashSet<>(), false, TimeServiceHelper.now());
                }
            }
        } finally {
            // Reached on every exit from the outer try, including the busy and early-return paths,
            // so the user always gets one message from a run that got this far.
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
    }

    /**
     * 新增子要素更新标准成本差异单子要素分录
     */
    private void handleStdCostDiffBill(Set<Long> costAccountIds, Map<Long, Long> elementMap) {
        // A standard cost difference entry stores its sub-entries as JSON: an "index" array names
        // the columns and a "data" array holds the rows in that column order. One row is appended
        // per new sub-element, copying material and currency from the last existing row. For
        // example, with last seq 3 and two new sub-elements, the rows get seq 4 and 5.
        List<Object[]> stdCostDiffParamList = new ArrayList<>(1024);
        QFilter q = new QFilter("costaccount", "in", costAccountIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stdcostdiffbill",
                "entryentity.id,entryentity.subentryentity_json", q.toArray(), null)) {
            for (Row row : dataSet) {
                Long entryId = row.getLong("entryentity.id");
                String json = row.getString("entryentity.subentryentity_json");
                // Entries without JSON get no update row.
                if (StringUtils.isEmpty(json)) {
                    continue;
                }
                JSONObject valueJson = null;
                // Malformed JSON is logged with the entry id and skipped, so one bad entry does
                // not abort the whole transaction.
                try {
                    valueJson = JSON.parseObject(json);
                } catch (Exception o_O) {
                    logger.error("存在错误的标准成本差异单，分录id：" + entryId);
                    WriteLogHelper.writeErrorLog(logger, "CalSubElementUpdateTask-handleStdCostDiffBill", o_O);
                    continue;
                }
                JSONArray datas = valueJson.getJSONArray("data");
                // An empty data array is skipped because there is no last row to copy material and
                // currency from.
                if (datas == null || datas.isEmpty()) {
                    continue;
                }
                Object[] indexes = valueJson.getJSONArray("index").toArray();
                Object[] lastJson = datas.getJSONArray(datas.size() - 1).toArray();
                // seq is optional. If it is missing from the index, no seq is written. If the last
                // row's value is null, numbering restarts from 1.
                int seqIndex = ArrayUtils.indexOf(indexes, "seq");
                int seq = 0;
                if (seqIndex >= 0 && lastJson[seqIndex] != null) {
                    seq = Integer.parseInt(lastJson[seqIndex].toString());
                }

                // These lookups expect "sub_material" and "sub_currency" to appear in the index.
                Object sub_material = lastJson[ArrayUtils.indexOf(indexes, "sub_material")];
                Object sub_currency = lastJson[ArrayUtils.indexOf(indexes, "sub_currency")];
                for (Map.Entry<Long, Long> entry : elementMap.entrySet()) {
                    // Values are placed by the positions found in the index, so the new row
                    // follows the entry's own column order; every listed column must map to a
                    // position below 24.
                    Object[] detail = new Object[24];
                    // Each appended row gets a fresh id from DBServiceHelper.genLongIds.
                    detail[ArrayUtils.indexOf(indexes, "id")] = DBServiceHelper.genLongIds("t_cal_costadjust_detail", 1)[0];
                    if (seqIndex >= 0) {
                        detail[ArrayUtils.indexOf(indexes, "seq")] = ++seq;
                    }
                    detail[ArrayUtils.indexOf(indexes, "sub_material")] = sub_material;
                    detail[ArrayUtils.indexOf(indexes, "costelement")] = entry.getValue();
                    detail[ArrayUtils.indexOf(indexes, "costsubelement")] = entry.getKey();
                    detail[ArrayUtils.indexOf(indexes, "sub_currency")] = sub_currency;
                    // The new sub-element starts with no adjustment amount and no differences, so
                    // every amount column is zero.
                    detail[ArrayUtils.indexOf(indexes, "sub_adjustamt")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_g")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_h")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_k")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_p")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_q")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_r")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_m")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_s")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_t")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_c")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_x")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_w")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_y")] = BigDecimal.ZERO;
                    // The *_id columns repeat the same material, element, sub-element and currency
                    // values as their base-data counterparts.
                    detail[ArrayUtils.indexOf(indexes, "sub_material_id")] = sub_material;
                    detail[ArrayUtils.indexOf(indexes, "costelement_id")] = entry.getValue();
                    detail[ArrayUtils.indexOf(indexes, "costsubelement_id")] = entry.getKey();
                    detail[ArrayUtils.indexOf(indexes, "sub_currency_id")] = sub_currency;
                    datas.add(detail);
                }
                // Each entry's JSON is rewritten in full, with the entry id as the key for
                // updateStdCostDiffSql.
                stdCostDiffParamList.add(new Object[]{valueJson.toJSONString(), entryId});
            }
        }
        if (!stdCostDiffParamList.isEmpty()) {
            // The updates are split into chunks and sent as one batch per chunk.
            List<List<Object[]>> costDetailList = CommonUtils.getSplitList(stdCostDiffParamList);
            for (List<Object[]> list : costDetailList) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateStdCostDiffSql, list);
            }
        }
    }

    /**
     * 新增子要素更新初始化计算单子要素明细
     */
    private void handleInitCalBill(Set<Long> costAccountIds, Map<Long, Long> elementMap) {
        // Takes the initial bill sub-entries that carry the fixed sub-element id as templates. For
        // each template row and each new sub-element it inserts one detail, for example 3 rows × 2
        // sub-elements = 6 inserts. The entry, material, unit, base quantity and yearly in and
        // issue quantities are copied; prices, amounts and differences are zero.
        List<Object[]> initCalDetailParamList = new ArrayList<>(1024);
        // The generator hands out sequential detail ids for t_cal_initbill_detail.
        IDGenerator costDetailIdGen = new IDGenerator("t_cal_initbill_detail");
        QFilter q = new QFilter("costaccount", "in", costAccountIds);
        // Only rows with this fixed sub-element id serve as templates. Entries without such a row
        // get no detail for the new sub-elements.
        q.and("entryentity.subentryentity.costsubelement", "=", Long.valueOf(773175233367685120L));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill",
                "entryentity.id,entryentity.subentryentity.costelement,entryentity.subentryentity.costsubelement," +
                        "entryentity.subentryentity.sub_material,entryentity.subentryentity.sub_baseunit," +
                        "entryentity.subentryentity.sub_baseqty,entryentity.subentryentity.sub_yearinqty," +
                        "entryentity.subentryentity.sub_yearissueqty", q.toArray(), null)) {
            for (Row row : dataSet) {
                for (Map.Entry<Long, Long> entry : elementMap.entrySet()) {
                    Long detailId = costDetailIdGen.getId();
                    // The values follow the column order of insertInitCalDetailSql. The map value
                    // is the parent element and the map key is the new sub-element.
                    initCalDetailParamList.add(new Object[]{detailId, row.getLong("entryentity.id"), entry.getValue(), entry.getKey(),
                            row.getLong("entryentity.subentryentity.sub_material"), row.getLong("entryentity.subentryentity.sub_baseunit"), row.getBigDecimal("entryentity.subentryentity.sub_baseqty"),
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            row.getBigDecimal("entryentity.subentryentity.sub_yearinqty"), BigDecimal.ZERO, BigDecimal.ZERO,
                            row.getBigDecimal("entryentity.subentryentity.sub_yearissueqty"), BigDecimal.ZERO, BigDecimal.ZERO});
                }
            }
        }
        if (!initCalDetailParamList.isEmpty()) {
            List<List<Object[]>> costDetailList = CommonUtils.getSplitList(initCalDetailParamList);
            for (List<Object[]> list : costDetailList) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), insertInitCalDetailSql, list);
            }
        }
    }

    /**
     * 新增子要素更新成本调整单子要素明细
     */
    private void handleCostAdjust(Set<Long> costAccountIds, Map<Long, Long> elementMap) {
        // Works like handleInitCalBill for cost adjustment entries: the entry, material and
        // currency come from the template row, and the adjustment amount is zero.
        List<Object[]> costAdjustDetailParamList = new ArrayList<>(1024);
        IDGenerator costDetailIdGen = new IDGenerator("t_cal_costadjust_detail");
        QFilter q = new QFilter("costaccount", "in", costAccountIds);
        q.and("entryentity.subentryentity.costsubelement", "=", Long.valueOf(773175233367685120L));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity",
                "entryentity.id,entryentity.subentryentity.costelement,entryentity.subentryentity.costsubelement," +
                        "entryentity.subentryentity.sub_material,entryentity.subentryentity.sub_currency",
                q.toArray(), null)) {
            for (Row row : dataSet) {
                for (Map.Entry<Long, Long> entry : elementMap.entrySet()) {
                    Long detailId = costDetailIdGen.getId();
                    // The order matches insertCostAdjustDetailSql: detail id, entry id, element,
                    // sub-element, material, amount, currency.
                    costAdjustDetailParamList.add(new Object[]{detailId, row.getLong("entryentity.id"), entry.getValue(), entry.getKey(),
                            row.getLong("entryentity.subentryentity.sub_material"), BigDecimal.ZERO,
                            row.getLong("entryentity.subentryentity.sub_currency")});
                }
            }
        }
        if (!costAdjustDetailParamList.isEmpty()) {
            List<List<Object[]>> costDetailList = CommonUtils.getSplitList(costAdjustDetailParamList);
            for (List<Object[]> list : costDetailList) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), insertCostAdjustDetailSql, list);
            }
        }
    }

    /**
     * 新增子要素更新业务数据子要素产生明细
     */
    private void handleCostRecord(Set<Long> costAccountIds, Map<Long, Long> elementMap) {
        // Unlike the other handle methods, this one flushes each list to the database once it
        // reaches batchNum rows, so large cost record sets are never held in memory in full.
        IDGenerator costDetailIdGen = new IDGenerator("t_cal_costrecord_detail");
        IDGenerator balSpIdGen = new IDGenerator("t_cal_snapshootbalance");
        List<Object[]> costRecordDetailParamList = new ArrayList<>(1024);
        List<Object[]> balSpParamList = new ArrayList<>(1024);
        Set<Long> bizTypeIdSet = CommonSettingHelper.getNotUpdBalBizType();
        QFilter q = new QFilter("costaccount", "in", costAccountIds);
        // Cost record sub-entries with the fixed sub-element id act as templates, one new detail
        // per template row per new sub-element.
        q.and("entry.subentrycostelement.costsubelement", "=", Long.valueOf(773175233367685120L));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
                "id,isinitbill,biztype,issplitcreate,entry.id,entry.subentrycostelement.costelement," +
                        "entry.subentrycostelement.costsubelement,entry.subentrycostelement.sub_material," +
                        "entry.subentrycostelement.sub_baseunit,entry.subentrycostelement.sub_baseqty," +
                        "entry.subentrycostelement.sub_currency", q.toArray(), null)) {
            for (Row row : dataSet) {
                for (Map.Entry<Long, Long> entry : elementMap.entrySet()) {
                    Long detailId = costDetailIdGen.getId();
                    // The material, unit, base quantity and currency are copied. The unit and
                    // total standard and actual costs are zero.
                    costRecordDetailParamList.add(new Object[]{detailId, row.getLong("entry.id"), entry.getValue(),
                            entry.getKey(), row.getLong("entry.subentrycostelement.sub_material"),
                            row.getLong("entry.subentrycostelement.sub_baseunit"), row.getBigDecimal("entry.subentrycostelement.sub_baseqty"),
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, row.getLong("entry.subentrycostelement.sub_currency")});
                    if (costRecordDetailParamList.size() >= batchNum) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), insertCostRecordDetailSql, costRecordDetailParamList);
                        // A new list replaces the one just sent, so executed rows are not inserted
                        // twice.
                        costRecordDetailParamList = new ArrayList<>(batchNum);
                    }
                    // Balance snapshots are written only in the old balance model, and only for
                    // records that are not initial bills, whose biz type is not in the no-update
                    // set, and that were not created by a split.
                    if (!isNewBalance) {
                        if (!row.getBoolean("isinitbill")
                                && !bizTypeIdSet.contains(row.getLong("biztype")) && !row.getBoolean("issplitcreate")) {
                            // The snapshot points at the detail just created and at the cost
                            // record header, and keeps the base quantity with zero costs.
                            balSpParamList.add(new Object[]{balSpIdGen.getId(), detailId, row.getLong("id"),
                                    row.getLong("entry.subentrycostelement.sub_baseunit"),
                                    row.getBigDecimal("entry.subentrycostelement.sub_baseqty"), BigDecimal.ZERO, BigDecimal.ZERO});
                            if (balSpParamList.size() >= batchNum) {
                                DB.executeBatch(CommonUtils.getCalDBRouteKey(), insertBalSpSql, balSpParamList);
                                balSpParamList = new ArrayList<>(batchNum);
                            }
                        }
                    }
                }
            }
        }
        // Sends whatever is left below batchNum after the loop.
        if (!costRecordDetailParamList.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), insertCostRecordDetailSql, costRecordDetailParamList);
        }
        if (!balSpParamList.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), insertBalSpSql, balSpParamList);
        }
    }

    /**
     * 新增子要素更新单据数据
     */
    private void handleByCopyDynamic(Set<Long> costAccountIds, Map<Long, Long> elementMap, String entityName, String... zeroDecimalFields) {
        // Loads full objects of the given entity with the fixed sub-element id and copies each one
        // once per new sub-element. The copies are re-pointed to the new sub-element and its
        // element, and the named amount fields are zeroed. For example, a cal_balance_fifo copy
        // keeps its other fields but gets endcost and endunitcost of zero.
        Set<DynamicObject> saveInfos = new HashSet<>(1024);
        QFilter q = new QFilter("costaccount", "in", costAccountIds);
        q.and("costsubelement", "=", Long.valueOf(773175233367685120L));
        // All fields are loaded so that DynamicObjectUtils.copy has the complete source data.
        DynamicObject[] infos = BusinessDataServiceHelper.load(entityName, CommonUtils.getAllFields(entityName), q.toArray(), null);
        for (DynamicObject info : infos) {
            for (Map.Entry<Long, Long> entry : elementMap.entrySet()) {
                DynamicObject newInfo = BusinessDataServiceHelper.newDynamicObject(entityName);
                DynamicObjectUtils.copy(info, newInfo);
                // The element and sub-element are set after the copy so they override the
                // template's values.
                newInfo.set("costsubelement_id", entry.getKey());
                newInfo.set("costelement_id", entry.getValue());
                // 指定的成本、单价字段归零
                for (String decimalField : zeroDecimalFields) {
                    newInfo.set(decimalField, BigDecimal.ZERO);
                }
                saveInfos.add(newInfo);
            }
        }
        if (!saveInfos.isEmpty()) {
            // The new objects are saved in split sets rather than with one save call.
            List<Set<DynamicObject>> list = CommonUtils.getSplitDynList(saveInfos);
            for (Set<DynamicObject> set : list) {
                SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 新增子要素更新批次库存期初明细
     */
    private void handleBalance(Set<Long> costAccountIds, Map<Long, Long> elementMap) {
        // One balance detail is inserted per template balance row per new sub-element. Each
        // quantity (period begin, in, issue and end, plus year in and issue) is copied and
        // followed by its standard cost, cost difference and actual cost, all zero. That gives 4 +
        // 6 × 4 = 28 parameters.
        List<Object[]> balanceDetailParamList = new ArrayList<>(1024);
        IDGenerator balanceDetailIdGen = new IDGenerator("t_cal_balance_detail");
        QFilter q = new QFilter("costaccount", "in", costAccountIds);
        q.and("entryentity.costsubelement", "=", Long.valueOf(773175233367685120L));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_subentity",
                "id,entryentity.costelement,entryentity.costsubelement," +
                        "entryentity.sub_periodbeginqty,entryentity.sub_periodinqty,entryentity.sub_periodissueqty,entryentity.sub_periodendqty," +
                        "entryentity.sub_yearinqty,entryentity.sub_yearissueqty", q.toArray(), null)) {
            for (Row row : dataSet) {
                for (Map.Entry<Long, Long> entry : elementMap.entrySet()) {
                    Long detailId = balanceDetailIdGen.getId();
                    // fid is the balance header id, so the detail hangs off the same balance as
                    // its template.
                    balanceDetailParamList.add(new Object[]{detailId, row.getLong("id"), entry.getValue(), entry.getKey(),
                            row.getBigDecimal("entryentity.sub_periodbeginqty"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            row.getBigDecimal("entryentity.sub_periodinqty"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            row.getBigDecimal("entryentity.sub_periodissueqty"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            row.getBigDecimal("entryentity.sub_periodendqty"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            row.getBigDecimal("entryentity.sub_yearinqty"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            row.getBigDecimal("entryentity.sub_yearissueqty"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
                }
            }
        }
        if (!balanceDetailParamList.isEmpty()) {
            List<List<Object[]>> costDetailList = CommonUtils.getSplitList(balanceDetailParamList);
            for (List<Object[]> list : costDetailList) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), insertBalanceDetailSql, list);
            }
        }
    }

    /**
     * 新增子要素更新采购差异记录子要素明细
     */
    private void handleDiffBalance(Set<Long> costAccountIds, Map<Long, Long> elementMap) {
        // Filters only by the fixed sub-element id, not by cost account. Each matching
        // purchase-difference row gets one detail per new sub-element, holding only the balance
        // id, element and sub-element.
        List<Object[]> diffBalanceDetailParamList = new ArrayList<>(1024);
        IDGenerator balanceDetailIdGen = new IDGenerator("t_cal_purdiff_detail");
        QFilter q = new QFilter("costsubelement", "=", Long.valueOf(773175233367685120L));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_purpricediff_detail",
                "balid,costelement,costsubelement", q.toArray(), null)) {
            for (Row row : dataSet) {
                for (Map.Entry<Long, Long> entry : elementMap.entrySet()) {
                    Long detailId = balanceDetailIdGen.getId();
                    diffBalanceDetailParamList.add(new Object[]{detailId, row.getLong("balid"), entry.getValue(), entry.getKey()});
                }
            }
        }
        if (!diffBalanceDetailParamList.isEmpty()) {
            List<List<Object[]>> costDetailList = CommonUtils.getSplitList(diffBalanceDetailParamList);
            for (List<Object[]> list : costDetailList) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), insertDiffBalDetailSql, list);
            }
        }
    }

    /**
     * 标识子要素已经完成数据同步
     */
    private void writeBackSubElement(Map<Long, Long> elementMap) {
        // Callers reach this only after the emptiness check in execute, so the IN list always has
        // at least one id. It runs on the "sys" route in its own TX.requiresNew handle.
        try (TXHandle tx = TX.requiresNew()) {
            // The Long keys are joined into the SQL text as a comma-separated IN list, for example
            // "1,2".
            String updateSql = "update t_cad_subelement set fsyncflag = '1' where fid in ("
                    + StringUtils.join(elementMap.keySet().toArray(), ',') + ")";
            DB.execute(new DBRoute("sys"), updateSql);
        }
    }

}
