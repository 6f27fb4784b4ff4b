/*
 * Runs moving weighted average costing for synced bills in two calls. beforeCalculate fills
 * billGroupMap with group costs gathered per cost account and period. doCalculate then hands that
 * map to the parent through putGroupCost and runs calculate, turning a KDBizException into error
 * rows instead of letting it propagate. For cost records that belong to several business bills,
 * each bill's records are costed again on their own inside a rolled-back transaction, to find
 * which bill fails. The price result maps and entry id sets are held only for callers, which read
 * or replace them through the accessors.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.common.model.CostPriceResultInfo;

/**
 * 单据同步时的即时移动加权平均核算：计算交给 MoveAddAverageCalculate，
 * 拆成准备（beforeCalculate，取成组成本供扩展调整）和计算（doCalculate，核算失败时按业务单据返回错误而不抛出）。
 * 预核算（setPreCal(true)）不写数据，只返回空的错误和价格结果。
 */
public class MoveAddAverageCalculate4Sync extends MoveAddAverageCalculate {

    private static final Log logger = LogFactory.getLog(MoveAddAverageCalculate4Sync.class);

    private Long[] billIds;
    private Long[] billEntryIds;
    private String entityName;
    private String opType;
    private Long costAccId;
    private String bizBillEntity;
    private boolean preCal;
    private Map<String, BigDecimal> billGroupMap = new HashMap<>(16);
    private Map<Long, CostPriceResultInfo> billCostPriceMap4ZeroPrice = new HashMap<>(16);
    private Map<Long, CostPriceResultInfo> billCostPriceMap4NegativePrice = new HashMap<>(16);
    private Map<Long, CostPriceResultInfo> billCostPriceMap4NegativeQty = new HashMap<>(16);
    private Set<Long> hasGetZeroPriceEntryIds = new HashSet<>(16);
    private Set<Long> hasGetNegPriceEntryIds = new HashSet<>(16);

    /**
     * @param auditType 审核类型（同步动作），仅记录
     */
    public MoveAddAverageCalculate4Sync(Long[] billIds, String entityName, String opType, String auditType) {
        // With this constructor costAccId and billEntryIds stay null, so tryCalculate builds
        // trials with the entry-id constructor and a null entry array.
        super(billIds, entityName, opType);
        this.billIds = billIds;
        this.entityName = entityName;
        this.opType = opType;
    }

    public MoveAddAverageCalculate4Sync(Long[] billIds, String entityName, String opType, long costAccId) {
        // costAccId is boxed here and is non-null afterwards, so trials are built with the
        // cost-account constructor.
        super(billIds, entityName, opType, costAccId);
        this.billIds = billIds;
        this.entityName = entityName;
        this.opType = opType;
        this.costAccId = costAccId;
    }

    public MoveAddAverageCalculate4Sync(Long[] billIds, Long[] billEntryIds, String entityName, String opType) {
        // costAccId stays null, so every trial passes this whole billEntryIds array together with
        // its own bill ids.
        super(billIds, billEntryIds, entityName, opType);
        this.billIds = billIds;
        this.billEntryIds = billEntryIds;
        this.entityName = entityName;
        this.opType = opType;
    }

    /**
     * 计算前准备：成本记录的成组成本（账簿|成组分录|成本项 -> 金额），返回核算单据的账簿、期间及核算分录
     */
    public DataSet beforeCalculate() {
        // For any other entity no group cost is gathered and null is returned, so doCalculate
        // passes an empty billGroupMap.
        if (!"cal_costrecord".equals(entityName)) {
            return null;
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                "costaccount,period,entry.calentryid as calentryid", new QFilter("id", "in", billIds).toArray(), null);
        Map<String, Set<Long>> accountPeriodCalEntryIds = new HashMap<>(16);
        // The loop iterates a copy, which leaves the returned DataSet unread for the caller.
        for (Row row : dataSet.copy()) {
            // Rows are grouped by account and period; for example, rows (account 10, period 7,
            // entry 5) and (10, 7, 6) give the key "10|7" mapped to {5, 6}.
            accountPeriodCalEntryIds.computeIfAbsent(row.getLong("costaccount") + "|" + row.getLong("period"),
                    k -> new HashSet<>(16)).add(row.getLong("calentryid"));
        }
        for (Map.Entry<String, Set<Long>> entry : accountPeriodCalEntryIds.entrySet()) {
            // split takes a regex, so the pipe must be escaped. keys[0] is passed on as the
            // account id string and keys[1] is parsed back to a long period id. putAll merges the
            // results of all pairs, and a later duplicate key overwrites an earlier one.
            String[] keys = entry.getKey().split("\\|");
            billGroupMap.putAll(GroupRelationCostCalculator.calculateCost(keys[0], Long.parseLong(keys[1]), entry.getValue()));
        }
        return dataSet;
    }

    /**
     * 执行计算，核算失败时返回错误（业务单据id, 错误信息）
     */
    public Collection<Object[]> doCalculate(DataSet dataSet) {
        List<Object[]> errors = new ArrayList<>(4);
        // Pre-calculation returns before putGroupCost and calculate, so nothing is costed or
        // written.
        if (preCal) {
            return errors;
        }
        // Group costs must be handed over before calculate runs. Changes a caller made to
        // getBillGroupMap after beforeCalculate are included here.
        putGroupCost(billGroupMap);
        try {
            calculate();
        } catch (KDBizException e) {
            logger.warn("MoveAddAverageCalculate4Sync calculate failed: " + e.getMessage());
            // For cost records the failure is resolved per business bill, with details. For other
            // entities, every id from getBizBillIds gets the same message.
            if ("cal_costrecord".equals(entityName)) {
                return getBillErrors(e.getMessage());
            }
            for (Long bizBillId : getBizBillIds()) {
                errors.add(new Object[]{bizBillId, e.getMessage()});
            }
        }
        // An empty list means the calculation succeeded.
        return errors;
    }

    /**
     * 核算失败的业务单据，每张一行（业务单据id, 错误信息, 单据编号, 物料编码, 成本账簿, 核算单据id, 分录id, 物料id）：
     * 多张单据时逐张试算（回滚）找出失败的单据，都能单独核算时错误记到每张单据上
     */
    private List<Object[]> getBillErrors(String message) {
        // The query returns one row per entry, so a business bill can have several rows. The
        // LinkedHashMap keeps query order, and error rows come out in that order.
        Map<Long, List<DynamicObject>> bizBillRecords = new LinkedHashMap<>(16);
        for (DynamicObject record : QueryServiceHelper.query("cal_costrecord",
                "id,bizbillid,billno,costaccount,entry.id,entry.material,entry.material.number", new QFilter("id", "in", billIds).toArray())) {
            bizBillRecords.computeIfAbsent(record.getLong("bizbillid"), k -> new ArrayList<>(4)).add(record);
        }
        List<Object[]> errors = new ArrayList<>(4);
        for (List<DynamicObject> records : bizBillRecords.values()) {
            // With a single business bill the original message is used without re-running.
            // Otherwise each bill is trial-costed; for example, with bills A and B where only B's
            // trial throws, one row is written for B with B's own message.
            String error = bizBillRecords.size() == 1 ? message : tryCalculate(records);
            if (error != null) {
                // Only the first row's entry and material are reported for the bill.
                errors.add(errorRow(records.get(0), error));
            }
        }
        // If every bill costs fine on its own, the failure comes only from costing them together,
        // so each bill gets the original message.
        if (errors.isEmpty()) {
            for (List<DynamicObject> records : bizBillRecords.values()) {
                errors.add(errorRow(records.get(0), message));
            }
        }
        return errors;
    }

    /**
     * Reads fields by the names and aliases selected in getBillErrors, so that query must keep
     * selecting all of them.
     */
    private static Object[] errorRow(DynamicObject r, String error) {
        return new Object[]{r.getLong("bizbillid"), error, r.getString("billno"), r.getString("entry.material.number"),
                r.getLong("costaccount"), r.getLong("id"), r.getLong("entry.id"), r.getLong("entry.material")};
    }

    /**
     * 单张业务单据的核算单据单独试算，不保留结果，返回核算失败的信息
     */
    private String tryCalculate(List<DynamicObject> records) {
        // The set removes duplicate cost record ids, since the query returned one row per entry.
        Set<Long> ids = new HashSet<>(4);
        for (DynamicObject record : records) {
            ids.add(record.getLong("id"));
        }
        Long[] trialIds = ids.toArray(new Long[0]);
        // Uses the same constructor form as this instance, chosen by whether costAccId was given.
        MoveAddAverageCalculate trial = costAccId != null ? new MoveAddAverageCalculate(trialIds, entityName, opType, costAccId)
                : new MoveAddAverageCalculate(trialIds, billEntryIds, entityName, opType);
        // The trial uses the same group costs as the main run.
        trial.putGroupCost(billGroupMap);
        // requiresNew opens a separate transaction, and markRollback makes it roll back when the
        // try block closes, so the trial's writes are discarded. A trial that completes returns
        // null.
        try (TXHandle tx = TX.requiresNew()) {
            tx.markRollback();
            trial.calculate();
        } catch (KDBizException e) {
            return e.getMessage();
        }
        return null;
    }

    private Set<Long> getBizBillIds() {
        // For entities other than cost records, billIds themselves are treated as the business
        // bill ids.
        Set<Long> bizBillIds = new HashSet<>(billIds.length);
        if (!"cal_costrecord".equals(entityName)) {
            for (Long id : billIds) {
                bizBillIds.add(id);
            }
            return bizBillIds;
        }
        // For cost records, each record id is mapped to its business bill id, and the set removes
        // repeats.
        for (DynamicObject record : QueryServiceHelper.query("cal_costrecord", "bizbillid", new QFilter("id", "in", billIds).toArray())) {
            bizBillIds.add(record.getLong("bizbillid"));
        }
        return bizBillIds;
    }

    public void setBizBillEntity(String bizBillEntity) {
        this.bizBillEntity = bizBillEntity;
    }

    /**
     * Must be set before doCalculate to take effect.
     */
    public void setPreCal(boolean preCal) {
        this.preCal = preCal;
    }

    /**
     * Returns the live map, so edits made by the caller are what doCalculate and the trials use.
     */
    public Map<String, BigDecimal> getBillGroupMap() {
        return billGroupMap;
    }

    public Map<Long, CostPriceResultInfo> getBillCostPriceMap4ZeroPrice() {
        return billCostPriceMap4ZeroPrice;
    }

    /**
     * The setters below replace the held object outright, and the getters return it live without
     * copying.
     */
    public void setBillCostPriceMap4ZeroPrice(Map<Long, CostPriceResultInfo> map) {
        this.billCostPriceMap4ZeroPrice = map;
    }

    public Map<Long, CostPriceResultInfo> getBillCostPriceMap4NegativePrice() {
        return billCostPriceMap4NegativePrice;
    }

    public void setBillCostPriceMap4NegativePrice(Map<Long, CostPriceResultInfo> map) {
        this.billCostPriceMap4NegativePrice = map;
    }

    public Map<Long, CostPriceResultInfo> getBillCostPriceMap4NegativeQty() {
        return billCostPriceMap4NegativeQty;
    }

    public void setBillCostPriceMap4NegativeQty(Map<Long, CostPriceResultInfo> map) {
        this.billCostPriceMap4NegativeQty = map;
    }

    public Set<Long> getHasGetZeroPriceEntryIds() {
        return hasGetZeroPriceEntryIds;
    }

    public void setHasGetZeroPriceEntryIds(Set<Long> ids) {
        this.hasGetZeroPriceEntryIds = ids;
    }

    public Set<Long> getHasGetNegPriceEntryIds() {
        return hasGetNegPriceEntryIds;
    }

    public void setHasGetNegPriceEntryIds(Set<Long> ids) {
        this.hasGetNegPriceEntryIds = ids;
    }
}
