/*
 * Keeps the inventory cost balance tables in step with cost records, cost adjustment bills and
 * opening balances. Header rows live in t_cal_balance and per-cost-element lines in
 * t_cal_balance_detail. The constructor fixes the dimension field list and the alias select lists
 * once, and every query, grouping and composite key built later reads them. Entry points query
 * source rows, join them to existing balances in getBalanceJoinData and pass the result to an
 * updateBalance method, which inserts missing rows and adds deltas through batched SQL. Snapshots
 * in cal_balance_snapshoot hold the values last applied per detail line, so some paths apply only
 * the difference and then refresh the snapshot.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.balance.BalanceServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Each instance loads the update rules and the balance dimension fields once, in its constructor,
 * and keeps them in fields that every method reads. A rule or model change reaches an instance
 * only if a new instance is built.
 */
public class BalanceCalculator {

    private static final Log logger = LogFactory.getLog(BalanceCalculator.class);

    /**
     * Adds 16 amounts to one header row. The order is in qty, standard, actual and diff, then
     * issue qty, standard, actual and diff, then period begin four, then period end four, with the
     * header id as parameter 17. Every Object[] bound to it holds 17 values in that order, with
     * the id at index 16. Each column is incremented rather than set, so running the same array
     * twice doubles its effect.
     */
    private String updateSql = "update t_cal_balance set " + "fperiodinqty = fperiodinqty + ?,"
            + "fperiodinstandardcost = fperiodinstandardcost + ?,"
            + "fperiodinactualcost = fperiodinactualcost + ?,"
            + "fperiodincostdiff = fperiodincostdiff + ?,"
            + "fperiodissueqty = fperiodissueqty + ?,"
            + "fperiodissuestandardcost = fperiodissuestandardcost + ?,"
            + "fperiodissueactualcost = fperiodissueactualcost + ?,"
            + "fperiodissuecostdiff = fperiodissuecostdiff + ?, "
            + "fperiodbeginqty = fperiodbeginqty + ?," + "fbeginstandardcost = fbeginstandardcost + ?,"
            + "fperiodbeginactualcost = fperiodbeginactualcost + ?,"
            + "fperiodbegincostdiff = fperiodbegincostdiff + ?,"
            + "fperiodendqty = fperiodendqty + ?," + "fperiodendstandardcost = fperiodendstandardcost + ?,"
            + "fperiodendactualcost = fperiodendactualcost + ?,"
            + "fperiodendcostdiff = fperiodendcostdiff + ?" + " where fid = ?";
    /**
     * Uses the same 17-parameter layout as updateSql, but adds to one detail line selected by
     * fdetailid. Callers therefore put the detail id at index 16 instead of the header id.
     */
    private String detailUpdateSql = "update t_cal_balance_detail set " + "fperiodinqty = fperiodinqty + ?,"
            + "fperiodinstandardcost = fperiodinstandardcost + ?,"
            + "fperiodinactualcost = fperiodinactualcost + ?,"
            + "fperiodincostdiff = fperiodincostdiff + ?,"
            + "fperiodissueqty = fperiodissueqty + ?,"
            + "fperiodissuestandardcost = fperiodissuestandardcost + ?,"
            + "fperiodissueactualcost = fperiodissueactualcost + ?,"
            + "fperiodissuecostdiff = fperiodissuecostdiff + ?, "
            + "fperiodbeginqty = fperiodbeginqty + ?," + "fbeginstandardcost = fbeginstandardcost + ?,"
            + "fperiodbeginactualcost = fperiodbeginactualcost + ?,"
            + "fperiodbegincostdiff = fperiodbegincostdiff + ?,"
            + "fperiodendqty = fperiodendqty + ?," + "fperiodendstandardcost = fperiodendstandardcost + ?,"
            + "fperiodendactualcost = fperiodendactualcost + ?,"
            + "fperiodendcostdiff = fperiodendcostdiff + ?" + " where fdetailid = ?";
    /**
     * Overwrites the range, dimension and account type of a header rather than adding to them. The
     * parameters are range id, dimension id, account type string and header id, matching the
     * four-element arrays queued in updateBalance.
     */
    private String calRagUpdateSql = "update t_cal_balance_a set fcalrangeid = ?,fcaldimensionid = ?,faccounttype = ? where fid = ?";
    /**
     * Sets the end period of one header. In updateBalance it is bound with an Integer period in
     * year*100+month form and a Long header id.
     */
    private String endPeriodUpdateSql = "update t_cal_balance set fendperiod = ? where fid = ?";
    /**
     * Written as endperiod of every header that updateBalance inserts. The end-period batch in the
     * same call may replace it with a later balance period.
     */
    private int defaultEndPeriod = 999999;
    /**
     * Separator placed after each value in composite keys, so dimension values 1001 and 2002 give
     * the key "1001_2002_". A null value contributes "null_", because StringBuilder appends null
     * as that text.
     */
    private String keysplit = "_";

    /**
     * Stays null when the rule query throws or finds no row. init then skips the rule mapping and
     * uses the fixed alias list.
     */
    private DynamicObject costRecordBalRule; // 核算成本记录余额更新规则
    private DynamicObject costAdjustBalRule; // 成本调整单余额更新规则

    private List<String> mainFieldSet = new ArrayList<String>(); // 主字段
    /**
     * After init this holds the DIM fields followed by the MAIN fields, or the fixed fallback
     * list. Its iteration order fixes the order of composite keys, select lists and group-by
     * columns everywhere in the class.
     */
    private List<String> dimFieldSet = new ArrayList<String>(); // 维度字段

    /**
     * Comma-terminated join of dimFieldSet, for example "material,lot,". Query strings paste it
     * directly before the next field name, so the trailing comma is required.
     */
    private String dimFields = "";
    /**
     * Cost element key fields, with no trailing comma. The string is split on commas for keys and
     * group-by, and pasted before a leading comma in select strings.
     */
    private String costElementFields = "costelement,costsubelement";

    /**
     * Fragments of the form "source as target,", each ending in a comma. They are pasted into the
     * cost record and cost adjustment header queries so that source fields come out under balance
     * field names.
     */
    private StringBuilder costRecordAliasSelectsFields = new StringBuilder();
    private StringBuilder costAdjustAliasSelectsFields = new StringBuilder();

    /**
     * Building an instance queries the rule table and the balance model metadata, so it needs a
     * live request context and data access.
     */
    public BalanceCalculator() {
        init();
    }

    /**
     * Order matters here. Rules are read first, then the model fields, and main fields are merged
     * into the dimension list. Alias fragments are built from the rules, and fallbacks fill
     * whatever is still empty. Only then is dimFields joined, so it reflects any fallback list.
     */
    private void init() {
        // Picks the rule whose source entity is cal_costrecord and whose balance table is
        // cal_balancemodel, with custstatus "1".
        QFilter q = new QFilter("sourceentitynumber", "=", "cal_costrecord");
        q.and("balancetablenumber", "=", "cal_balancemodel");
        q.and("custstatus", "=", "1");
        // A failed query is only logged. The rule field then stays null and the fallback alias
        // list is used.
        try {
            costRecordBalRule = QueryServiceHelper.queryOne("bal_balanceupdaterule", "id,number",
                    new QFilter[] { q });
        } catch (Exception ex) {
            logger.info("获取核算余额表更新规则失败：", ex);
        }
        // Same lookup for cost adjustment bills, kept in costAdjustBalRule.
        q = new QFilter("sourceentitynumber", "=", "cal_costadjustbill");
        q.and("balancetablenumber", "=", "cal_balancemodel");
        q.and("custstatus", "=", "1");
        try {
            costAdjustBalRule = QueryServiceHelper.queryOne("bal_balanceupdaterule", "id,number",
                    new QFilter[] { q });
        } catch (Exception ex) {
            logger.info("获取核算余额表更新规则失败：", ex);
        }

        Set<BizDataType> bizDataTypeSet = new HashSet<BizDataType>();
        bizDataTypeSet.add(BizDataType.MAIN);
        bizDataTypeSet.add(BizDataType.DIM);
        // Asks the balance model for its MAIN and DIM field names. Either key may be absent from
        // the returned map, hence the null checks.
        Map<BizDataType, Set<String>> fieldMap = BalanceServiceHelper.loadBizData("cal_balancemodel",
                bizDataTypeSet);
        if (fieldMap.get(BizDataType.MAIN) != null) {
            mainFieldSet.addAll(fieldMap.get(BizDataType.MAIN));
        }
        if (fieldMap.get(BizDataType.DIM) != null) {
            dimFieldSet.addAll(fieldMap.get(BizDataType.DIM));
        }
        // Main fields are appended after dimension fields, so dimFieldSet becomes the complete key
        // for matching source rows to balance rows.
        dimFieldSet.addAll(mainFieldSet);
        // 成本记录转余额行映射规则
        if (costRecordBalRule != null) {
            initBalanceFields(costRecordBalRule, "cal_costrecord", costRecordAliasSelectsFields);
        }
        // 成本调整单转余额行映射规则
        if (costAdjustBalRule != null) {
            initBalanceFields(costAdjustBalRule, "cal_costadjustbill", costAdjustAliasSelectsFields);
        }
        // Fallback when the model supplied no fields. These fifteen names are the targets used in
        // the fallback alias lists below, so the aliased source columns and the key fields line
        // up.
        if (dimFieldSet.isEmpty()) {
            dimFieldSet.add("costaccount");
            dimFieldSet.add("storageorgunit");
            dimFieldSet.add("ownertype");
            dimFieldSet.add("owner");
            dimFieldSet.add("material");
            dimFieldSet.add("assist");
            dimFieldSet.add("lot");
            dimFieldSet.add("warehouse");
            dimFieldSet.add("location");
            dimFieldSet.add("invtype");
            dimFieldSet.add("invstatus");
            dimFieldSet.add("project");
            dimFieldSet.add("mversion");
            dimFieldSet.add("configuredcode");
            dimFieldSet.add("tracknumber");
        }
        // Used when no cost record rule exists or its mapping produced nothing. costaccount and
        // storageorgunit come from the bill header; the rest come from the entry.
        if (costRecordAliasSelectsFields.length() == 0) {
            costRecordAliasSelectsFields.append(
                    "costaccount as costaccount,storageorgunit as storageorgunit,entry.ownertype as ownertype,entry.owner as owner,entry.material as material,entry.assist as assist,entry.lot as lot,entry.warehouse as warehouse,entry.location as location,entry.invtype as invtype,entry.invstatus as invstatus,entry.project as project,entry.mversion as mversion,entry.configuredcode as configuredcode,entry.tracknumber as tracknumber,");
        }
        // Cost adjustment fallback. Unlike cost records, storageorgunit is read from the entry
        // here.
        if (costAdjustAliasSelectsFields.length() == 0) {
            costAdjustAliasSelectsFields.append(
                    "costaccount as costaccount,entryentity.storageorgunit as storageorgunit,entryentity.ownertype as ownertype,entryentity.owner as owner,entryentity.material as material,entryentity.assist as assist,entryentity.lot as lot,entryentity.warehouse as warehouse,entryentity.location as location,entryentity.invtype as invtype,entryentity.invstatus as invstatus,entryentity.project as project,entryentity.mversion as mversion,entryentity.configuredcode as configuredcode,entryentity.tracknumber as tracknumber,");
        }
        // Joins the final dimension list; for example [material, lot] gives "material,lot,".
        for (String dimField : dimFieldSet) {
            dimFields += dimField + ",";
        }
    }

    /**
     * Turns a balance update rule into alias select fragments. Only mapping items with convert
     * type "0" and a non-null source field are used. A source property whose parent is an entry is
     * prefixed with that entry's name so the query can reach it. For example, material on entry
     * "entry" appends "entry.material as material,", while a header field such as costaccount
     * appends "costaccount as costaccount,".
     */
    private void initBalanceFields(DynamicObject balRule, String entityName, StringBuilder aliasFields) {
        BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();

        // 组装别名查询字段，例如：costaccount as costaccount,entry.material as material,
        MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType(entityName);

        // 获取余额更新规则id
        String balUpdateRuleId = balRule.getString("id");

        BalanceUpdateRuleMetadata ruleMetadata = reader.loadMeta(balUpdateRuleId, false);

        BalanceFieldMapPolicy fieldMapPolicy = ruleMetadata.getRuleElement().getFieldMapPolicy();

        for (BalanceFieldMapItem fieldMapItem : fieldMapPolicy.getBalanceFieldMapItems()) {
            String convertType = fieldMapItem.getConvertType();
            String targetField = fieldMapItem.getTargetField();
            if ("0".equals(convertType)) {
                String sourceField = fieldMapItem.getSourceField();
                if (sourceField != null) {
                    if (bizEntityType.findProperty(sourceField).getParent() instanceof EntryType) {
                        sourceField = bizEntityType.findProperty(sourceField).getParent().getName() + "."
                                + sourceField;
                    }
                    // Each fragment ends in a comma because the callers paste the whole builder
                    // directly before the next select field.
                    aliasFields.append(sourceField).append(" as ").append(targetField).append(',');
                }
            }
        }
    }

    /**
     * Recalculation path for cost records. Snapshots are added for the entries first. Then the
     * detailed and header-level source rows are each joined to balances and applied by
     * updateBalance. Unlike updateBalance4CostRecord, it neither splits entries by period nor
     * writes flow records, and it sets no sharding hint.
     */
    public void updateBalance4CostRecordReCal(Set<Long> entryIdSet) {
        addSnapShootBalance(entryIdSet);
        try (DataSet detailRecordSet = getCostRecords(entryIdSet, true);
                DataSet copyDetailRecordSet = detailRecordSet.copy();
                DataSet detailDataSet = getBalanceJoinData(detailRecordSet, true, false);
                DataSet recordset = getCostRecords(entryIdSet, false);
                DataSet dataSet = getBalanceJoinData(recordset, false, false);) {

            // The detailed join is passed first and the header-level join second, matching
            // updateBalance's parameter order.
            updateBalance(detailDataSet, dataSet);
        }
    }

    /**
     * Same as the one-argument version, except that the snapshot step and each cost record query
     * run under a sharding hint for the bill ids in ids.
     */
    public void updateBalance4CostRecordReCal(Set<Long> entryIdSet, Set<Long> ids) {
        addSnapShootBalance(entryIdSet, ids);
        try (DataSet detailRecordSet = getCostRecords(entryIdSet, true, ids);
                DataSet copyDetailRecordSet = detailRecordSet.copy();
                DataSet detailDataSet = getBalanceJoinData(detailRecordSet, true, false);
                DataSet recordset = getCostRecords(entryIdSet, false, ids);
                DataSet dataSet = getBalanceJoinData(recordset, false, false);) {

            updateBalance(detailDataSet, dataSet);
        }
    }

    /**
     * Recalculation path for adjustments. It takes no snapshot, writes no flow records, and
     * handles all entries in one batch whatever their period.
     */
    public void updateBalance4CostAdjustReCal(Object[] entryIds) {
        try (DataSet detailAdjustSet = getCostAdjusts(entryIds, true);
                DataSet detailDataSet = getBalanceJoinData(detailAdjustSet, true, false);
                DataSet adjustSet = getCostAdjusts(entryIds, false);
                DataSet dataSet = getBalanceJoinData(adjustSet, false, false);) {

            updateBalance(detailDataSet, dataSet);
        }
    }

    /**
     * Collects every entry id under the "entry" collection of each record; duplicate ids collapse
     * in the set. ids is passed through unchanged to the sharding-hinted queries.
     */
    public void updateBalance4CostRecord(DynamicObject[] records, Set<Long> ids) {
        Set<Long> entryIdSet = new HashSet<>();
        for (DynamicObject record : records) {
            DynamicObjectCollection entryCol = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryCol) {
                entryIdSet.add(entry.getLong("id"));
            }
        }
        updateBalance4CostRecord(entryIdSet, ids);
    }

    /**
     * Works through the entries one period at a time. For each period it snapshots the current
     * values, opens an Algo context, queries detailed and header-level rows, writes one flow
     * record per entry, and applies the amounts with updateBalance. Entries that
     * entryIdGroupByPeriod does not return, such as those on split-created bills, are never
     * processed.
     */
    public void updateBalance4CostRecord(Set<Long> entryIdSet, Set<Long> ids) {
        String entity = "cal_costrecord";
        String entryIdProp = "entry.id";
        String period = "period";
        Map<Long, Set<Long>> periodEntryIdsMap = entryIdGroupByPeriod(entryIdSet, entity, entryIdProp,
                period);

        for (Map.Entry<Long, Set<Long>> curPeriodEntryIdsEntry : periodEntryIdsMap.entrySet()) {
            Set<Long> curPeriodEntryIds = curPeriodEntryIdsEntry.getValue();
            addSnapShootBalance(curPeriodEntryIds, ids);
            // Each period gets its own Algo context, which closes after that period's DataSets are
            // closed.
            try (AlgoContext context = Algo.newContext();) {

                try (DataSet detailRecordSet = getCostRecords(curPeriodEntryIds, true, ids);
                        DataSet detailRecordSetCopy = detailRecordSet.copy();
                        DataSet detailDataSet = getBalanceJoinData(detailRecordSet, true, false);
                        DataSet recordset = getCostRecords(curPeriodEntryIds, false, ids);
                        DataSet dataSet = getBalanceJoinData(recordset, false, false);) {

                    // The copy feeds the flow records because detailRecordSet itself is handed to
                    // getBalanceJoinData; both see the same rows.
                    createBalanceRecord4CostRecord(detailRecordSetCopy, BalanceSourceEnum.COSTRECORD_CREATE,
                            true);
                    updateBalance(detailDataSet, dataSet);
                }
            }
        }
    }

    /**
     * Groups entry ids by the period id of their bill. One query returns entry id and period, and
     * each row adds its entry to that period's set. For cost record entities, entries of bills
     * with issplitcreate set are left out. Example: entries 11 and 12 in period 500 and entry 13
     * in period 501 give {500=[11,12], 501=[13]}. An id with no matching row appears in no group,
     * so callers skip it.
     */
    private Map<Long, Set<Long>> entryIdGroupByPeriod(Set<Long> entryIdSet, String entity,
            String entryIdProp, String period) {

        Map<Long, Set<Long>> periodEntryIdsMap = new HashMap<>(16);

        // 按期间分组
        String selectFields = entryIdProp + "," + period;
        QFilter entryIdF = new QFilter(entryIdProp, "in", entryIdSet);
        if ("cal_costrecord".equals(entity) || "cal_costrecord_subentity".equals(entity)) {
            QFilter isSpliltF = new QFilter("issplitcreate", "=", Boolean.FALSE);
            entryIdF.and(isSpliltF);
        }
        DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, selectFields, entryIdF.toArray(), null);
        for (Row row : billDs) {
            // computeIfAbsent opens a new set the first time a period is seen.
            Set<Long> periodEntrys = periodEntryIdsMap.computeIfAbsent(row.getLong(period), k -> new HashSet<>(16));
            periodEntrys.add(row.getLong(entryIdProp));
        }
        return periodEntryIdsMap;
    }

    /**
     * Reverses cost record entries one period at a time. Their snapshots are deleted, flow records
     * are written with negated quantities and costs, and updateBalance with isNegate subtracts the
     * amounts from balances that already exist. No balance row is created on this path, and rows
     * that join no balance are skipped.
     */
    public void updateBalance4CostRecordDel(Set<Long> entryIds, Set<Long> ids) {

        String entity = "cal_costrecord";
        String entryIdProp = "entry.id";
        String period = "period";
        Map<Long, Set<Long>> periodEntryIdsMap = entryIdGroupByPeriod(entryIds, entity, entryIdProp,
                period);

        for (Map.Entry<Long, Set<Long>> curPeriodEntryIdsEntry : periodEntryIdsMap.entrySet()) {
            Set<Long> curPeriodEntryIds = curPeriodEntryIdsEntry.getValue();
            // Snapshots are removed before the reversal. A later snapshot-based update of these
            // entries therefore finds nothing to compare with, and their rows drop out of its
            // inner join.
            deleteSnapShootBalance(curPeriodEntryIds, ids);
            try (AlgoContext context = Algo.newContext();) {
                try (DataSet recordset = getCostRecords(curPeriodEntryIds, true, ids);
                        DataSet recordsetCopy = recordset.copy();
                        DataSet dataSet = getBalanceJoinData(recordset, true, false);) {

                    // isCreate false makes every quantity and cost in the flow record negative.
                    createBalanceRecord4CostRecord(recordsetCopy, BalanceSourceEnum.COSTRECORD_DELETE,
                            false);
                    // isNegate true flips the same in, out and net values that a create would have
                    // added.
                    updateBalance(dataSet, true);
                }
            }
        }
    }

    /**
     * <li>核算更新余额 记录流水业务单据图
     */
    private void createBalanceRecord4CostRecord(DataSet recordset, BalanceSourceEnum source,
            boolean isCreate) {
        // Writes flow records from detailed cost record rows, which must arrive with the rows of
        // one entry next to each other. A new record starts whenever entryid differs from the
        // previous row's. Header fields and quantity come from the entry's first row; each row
        // then adds a sub-entry per cost sub-element and adds its cost to actualcost. Example:
        // entry 7, IN, inbaseqty 5, with rows carrying inactualcost 30 and 20, gives one record
        // with baseqty 5, actualcost 50 and two sub-entries. With isCreate false these become -5,
        // -50, -30 and -20.
        logger.info("createBalanceRecord4CostRecord" + System.currentTimeMillis());
        Long entryid = null;
        DynamicObject updateRecord = null;
        List<DynamicObject> recordList = new LinkedList<>();
        String userId = RequestContext.get().getUserId();
        Date date = new Date();
        while (recordset.hasNext()) {
            Row row = recordset.next();
            // entryid starts as null, so the first row always opens a record.
            if (!row.getLong("entryid").equals(entryid)) {
                entryid = row.getLong("entryid");
                updateRecord = BusinessDataServiceHelper.newDynamicObject("cal_balance_updaterecord");
                recordList.add(updateRecord);
                updateRecord.set("billno", row.get("billno"));
                updateRecord.set("billentity", "cal_costrecord_subentity");
                updateRecord.set("period", row.get("periodid"));
                updateRecord.set("inorout", row.get("calbilltype"));
                updateRecord.set("billid", row.get("id"));
                updateRecord.set("billentryid", row.get("entryid"));
                updateRecord.set("user", userId);
                updateRecord.set("actualcost", BigDecimal.ZERO);
                BigDecimal baseqty = null;
                // Rows whose calbilltype is not "IN" take the out columns.
                if ("IN".equals(updateRecord.getString("inorout"))) {
                    baseqty = row.getBigDecimal("inbaseqty");
                } else {
                    baseqty = row.getBigDecimal("outbaseqty");
                }
                if (!isCreate) {
                    baseqty = baseqty.negate();
                }
                updateRecord.set("baseqty", baseqty);
                updateRecord.set("source", source.getValue());
                updateRecord.set("updatetime", date);
                // The source DataSet must carry every dimension field, as the detailed selects of
                // getCostRecords and getCostRecordsWithSnapShoot do.
                for (String field : dimFieldSet) {
                    updateRecord.set(field, row.get(field));
                }
            }
            if (updateRecord != null) {
                // One sub-entry is added per source row, so an entry with three detail lines gets
                // three sub-entries.
                DynamicObject entry = updateRecord.getDynamicObjectCollection("entryentity").addNew();
                entry.set("costsubelement", row.getLong("costsubelement"));
                BigDecimal subactualcost = null;
                if ("IN".equals(updateRecord.getString("inorout"))) {
                    subactualcost = row.getBigDecimal("inactualcost");
                } else {
                    subactualcost = row.getBigDecimal("outactualcost");
                }
                if (!isCreate) {
                    subactualcost = subactualcost.negate();
                }
                entry.set("subactualcost", subactualcost);
                // Running total across the entry's rows, starting from the zero set when the
                // record was opened.
                updateRecord.set("actualcost",
                        updateRecord.getBigDecimal("actualcost").add(subactualcost));
            }
        }
        // All records are saved in one call at the end; an empty source saves an empty array.
        SaveServiceHelper.save(recordList.toArray(new DynamicObject[recordList.size()]));
    }

    /**
     * Applies audited adjustment entries one period at a time. Detailed and header-level
     * adjustment rows are joined to balances, flow records are written, and updateBalance adds the
     * amounts. Each element of entryIds must be a Long, or the cast fails. Adjustments take no
     * snapshot.
     */
    public void updateBalance4CostAdjust(Object[] entryIds) {

        Set<Long> entryIdSet = new HashSet<>(16);
        for (Object item : entryIds) {
            entryIdSet.add((Long) item);
        }
        String entity = "cal_costadjustbill";
        // No issplitcreate filter applies to this entity in entryIdGroupByPeriod.
        String entryIdProp = "entryentity.id";
        String period = "period";
        Map<Long, Set<Long>> periodEntryIdsMap = entryIdGroupByPeriod(entryIdSet, entity, entryIdProp,
                period);

        for (Map.Entry<Long, Set<Long>> curPeriodEntryIdsEntry : periodEntryIdsMap.entrySet()) {
            Set<Long> curPeriodEntryIds = curPeriodEntryIdsEntry.getValue();
            try (AlgoContext context = Algo.newContext();) {
                try (DataSet detailAdjustSet = getCostAdjusts(curPeriodEntryIds.toArray(), true);
                        DataSet detailAdjustSetCopy = detailAdjustSet.copy();
                        DataSet detailDataSet = getBalanceJoinData(detailAdjustSet, true, false);
                        DataSet adjustSet = getCostAdjusts(curPeriodEntryIds.toArray(), false);
                        DataSet dataSet = getBalanceJoinData(adjustSet, false, false);) {

                    // Flow records on this path carry COSTADJUST_AUDIT as their source.
                    createBalanceRecord4CostAdjust(detailAdjustSetCopy, BalanceSourceEnum.COSTADJUST_AUDIT,
                            true);
                    updateBalance(detailDataSet, dataSet);
                }
            }
        }
    }

    /**
     * <li>核算更新余额 记录流水业务单据图
     */
    private void createBalanceRecord4CostAdjust(DataSet recordset, BalanceSourceEnum source,
            boolean isCreate) {
        // Adjustment counterpart of createBalanceRecord4CostRecord, using the same grouping by
        // consecutive entryid. No quantity is written, since adjustment rows carry only amounts,
        // and billentity is the adjustment sub-entity. inorout comes from calbilltype, which
        // getCostAdjusts sets to "IN" for biztype 'A' and to "OUT" otherwise.
        Long entryid = null;
        DynamicObject updateRecord = null;
        List<DynamicObject> recordList = new LinkedList<>();
        String userId = RequestContext.get().getUserId();
        Date date = new Date();
        while (recordset.hasNext()) {
            Row row = recordset.next();
            if (!row.getLong("entryid").equals(entryid)) {
                entryid = row.getLong("entryid");
                updateRecord = BusinessDataServiceHelper.newDynamicObject("cal_balance_updaterecord");
                recordList.add(updateRecord);
                updateRecord.set("billno", row.get("billno"));
                updateRecord.set("billentity", "cal_costadjust_subentity");
                updateRecord.set("period", row.get("periodid"));
                updateRecord.set("inorout", row.get("calbilltype"));
                updateRecord.set("billid", row.get("id"));
                updateRecord.set("billentryid", row.get("entryid"));
                updateRecord.set("user", userId);
                updateRecord.set("actualcost", BigDecimal.ZERO);
                updateRecord.set("source", source.getValue());
                updateRecord.set("updatetime", date);
                for (String field : dimFieldSet) {
                    updateRecord.set(field, row.get(field));
                }
            }
            if (updateRecord != null) {
                DynamicObject entry = updateRecord.getDynamicObjectCollection("entryentity").addNew();
                entry.set("costsubelement", row.getLong("costsubelement"));
                BigDecimal subactualcost = null;
                // Amounts come from the in or out columns that getCostAdjusts filled for the
                // bill's direction; for example, an OUT bill with outactualcost 12 adds 12 to
                // actualcost.
                if ("IN".equals(updateRecord.getString("inorout"))) {
                    subactualcost = row.getBigDecimal("inactualcost");
                } else {
                    subactualcost = row.getBigDecimal("outactualcost");
                }
                if (!isCreate) {
                    subactualcost = subactualcost.negate();
                }
                entry.set("subactualcost", subactualcost);
                updateRecord.set("actualcost",
                        updateRecord.getBigDecimal("actualcost").add(subactualcost));
            }
        }
        SaveServiceHelper.save(recordList.toArray(new DynamicObject[recordList.size()]));
    }

    /**
     * Reverses unaudited adjustments one period at a time. Flow records are written with negated
     * amounts, then updateBalance with isNegate subtracts the amounts from existing balances
     * without creating any rows.
     */
    public void updateBalance4CostAdjustDel(Object[] entryIds) {
        Set<Long> entryIdSet = new HashSet<>(16);
        for (Object item : entryIds) {
            entryIdSet.add((Long) item);
        }
        String entity = "cal_costadjustbill";
        String entryIdProp = "entryentity.id";
        String period = "period";
        Map<Long, Set<Long>> periodEntryIdsMap = entryIdGroupByPeriod(entryIdSet, entity, entryIdProp,
                period);
        for (Map.Entry<Long, Set<Long>> curPeriodEntryIdsEntry : periodEntryIdsMap.entrySet()) {
            Set<Long> curPeriodEntryIds = curPeriodEntryIdsEntry.getValue();
            try (AlgoContext context = Algo.newContext();) {
                try (DataSet adjustSet = getCostAdjusts(curPeriodEntryIds.toArray(), true);
                        DataSet adjustSetCopy = adjustSet.copy();
                        DataSet dataSet = getBalanceJoinData(adjustSet, true, false);) {

                    createBalanceRecord4CostAdjust(adjustSetCopy, BalanceSourceEnum.COSTADJUST_UNAUDIT,
                            false);
                    updateBalance(dataSet, true);
                }
            }
        }
    }

    /**
     * 非核算单据流水
     */
    public void updateBalance4Others(Object[] entryIds, BalanceSourceEnum source) {
        // Applies changes made to cost records after their snapshot was taken.
        // getCostRecordsWithSnapShoot yields current values minus snapshot values, and flow
        // records are written from those differences. updateBalance adds the differences to
        // existing balances only. The snapshots are then reset to the current values, so repeating
        // the call with no new change applies zero. Example: snapshot qty 10 and current qty 12 on
        // an IN entry add 2 to the period's in and end quantities.
        Set<Long> entryIdSet = new HashSet<>(1024);
        for (Object id : entryIds) {
            // Ids are parsed from their string form, so Long, Integer or numeric String elements
            // all work.
            entryIdSet.add(Long.valueOf(id.toString()));
        }
        try (AlgoContext context = Algo.newContext();
                DataSet snapSet = getCostRecordsWithSnapShoot(entryIdSet);) {
            // Tests a copy so that snapSet itself stays available for the copy and join below.
            // With no snapshot-backed rows, nothing is written.
            if (snapSet.copy().isEmpty()) {
                return;
            }
            DataSet snapSetCopy = snapSet.copy();
            // isUpdate4Other limits balance rows to periods from the earliest cost period onward.
            DataSet dataSet = getBalanceJoinData(snapSet, true, true);
            // 创建流水记录
            createBalanceRecord4CostRecord(snapSetCopy, source, true);
            // Only rows that join an existing balance are applied; differences whose balance is
            // missing are logged and dropped.
            updateBalance(dataSet, false);
            // 更新快照
            updateSnapShootBalance(entryIds);

            logger.info("updateBalance4Others完成" + System.currentTimeMillis());
        }

    }

    /**
     * 非核算单据流水
     */
    public void updateBalance4Others(Object[] entryIds, BalanceSourceEnum source, Set<Long> ids) {
        // Same flow as the two-argument version, with the snapshot query and the snapshot refresh
        // run under the sharding hint for ids.
        Set<Long> entryIdSet = new HashSet<>(1024);
        for (Object id : entryIds) {
            entryIdSet.add(Long.valueOf(id.toString()));
        }
        try (AlgoContext context = Algo.newContext();
                DataSet snapSet = getCostRecordsWithSnapShoot(entryIdSet,ids);) {
            if (snapSet.copy().isEmpty()) {
                return;
            }
            DataSet snapSetCopy = snapSet.copy();
            DataSet dataSet = getBalanceJoinData(snapSet, true, true);
            // 创建流水记录
            createBalanceRecord4CostRecord(snapSetCopy, source, true);
            updateBalance(dataSet, false);
            // 更新快照
            updateSnapShootBalance(entryIds,ids);

            logger.info("updateBalance4Others完成" + System.currentTimeMillis());
        }
    }

    // 期初余额新增或修改时更新余额
    public void updateBalance4InitBal(Object[] ids) {
        // Splits the given opening balance ids by whether a snapshot already has them as headid.
        // Ids without one get snapshots first and then have their full opening values added. Ids
        // with one have the difference between the current opening values and the snapshot added,
        // and their snapshots are then reset. Example: an opening qty edited from the snapshotted
        // 100 to 120 adds 20 to the begin and end quantities of the matching balance lines.
        Set<Object> needAddSnapshootSet = new HashSet<>(1024);
        for (Object id : ids) {
            needAddSnapshootSet.add(id);
        }
        Set<Object> notNeedAddSnapshootSet = new HashSet<>();
        // Opening-balance snapshots store the balance id as headid, so a hit means this balance
        // was snapshotted earlier.
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_balance_snapshoot", "headid",
                new QFilter[] { new QFilter("headid", "in", ids) });
        for (DynamicObject info : coll) {
            notNeedAddSnapshootSet.add(info.get("headid"));
            // A head with several snapshot rows, one per detail line, is moved only once; the sets
            // absorb duplicates.
            needAddSnapshootSet.remove(info.get("headid"));
        }
        if (needAddSnapshootSet.size() > 0) {
            // 补录没有创建快照的期初余额
            addSnapShootBalance4InitBal(needAddSnapshootSet.toArray());
            try (DataSet dataSet = getInitBalance(needAddSnapshootSet.toArray());) {
                updateBalance4InitBal(dataSet, false);
            }
        }
        if (notNeedAddSnapshootSet.size() > 0) {
            try (DataSet dataSet = getInitBalanceWithSnapShoot(notNeedAddSnapshootSet.toArray());) {
                updateBalance4InitBal(dataSet, false);
                // Snapshots are reset after the difference is applied, so a second call with no
                // new edit adds zero.
                updateSnapShootBalance4InitBal(notNeedAddSnapshootSet.toArray());
            }
        }
    }

    // 期初余额删除时更新余额
    public void updateBalance4InitBalDel(Object[] ids) {
        // Removes the snapshots of every detail line of these balances, then subtracts their full
        // opening values from the matching balance lines.
        deleteSnapShootBalance4InitBal(ids);
        try (AlgoContext context = Algo.newContext();
                DataSet dataSet = getInitBalance(ids);) {
            updateBalance4InitBal(dataSet, true);
        }
    }

    /**
     * Maps the balance ids to their detail line ids, then deletes the snapshots whose mainid is
     * one of those lines.
     */
    private void deleteSnapShootBalance4InitBal(Object[] ids) {
        Set<Long> detailIdSet = new HashSet<>();
        try (DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_detail",
                "id", new QFilter[] { new QFilter("balid", "in", ids) }, null);) {
            for (Row row : detailDataSet) {
                detailIdSet.add(row.getLong("id"));
            }
        }
        QFilter q = new QFilter("mainid", "in", detailIdSet);
        DeleteServiceHelper.delete("cal_balance_snapshoot", new QFilter[] { q });
    }

    /**
     * Creates one snapshot per detail line of each opening balance. headid is the balance id and
     * mainid the detail id; unit is the header's base unit; qty, standard cost and actual cost are
     * the detail's opening values. The inner join leaves balances without detail lines without a
     * snapshot.
     */
    private void addSnapShootBalance4InitBal(Object[] ids) {
        Set<DynamicObject> set = new HashSet<>();
        try (AlgoContext context = Algo.newContext();
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance",
                        "id,baseunit,periodbeginqty,beginstandardcost,periodbeginactualcost",
                        new QFilter[] { new QFilter("id", "in", ids) }, null);
                DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "cal_balance_detail",
                        "id,balid,periodbeginqty,beginstandardcost,periodbeginactualcost",
                        new QFilter[] { new QFilter("balid", "in", ids) }, null);
                DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "balid")
                        .select(new String[] { "id as balid", "baseunit" }, new String[] { "id as detailid",
                                "periodbeginqty", "beginstandardcost", "periodbeginactualcost" })
                        .finish();) {
            for (Row row : joinDataSet) {
                DynamicObject snapShoot = BusinessDataServiceHelper.newDynamicObject("cal_balance_snapshoot");
                snapShoot.set("headid", row.get("balid"));
                snapShoot.set("mainid", row.get("detailid"));
                snapShoot.set("unit", row.get("baseunit"));
                snapShoot.set("qty", row.get("periodbeginqty"));
                snapShoot.set("standardcost", row.get("beginstandardcost"));
                snapShoot.set("actualcost", row.get("periodbeginactualcost"));
                set.add(snapShoot);
            }
        }
        SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
    }

    /**
     * Runs the delegate with a sharding hint on t_cal_calcostrecord that restricts fid to ids; the
     * try-with-resources closes the hint context when done.
     */
    private void updateSnapShootBalance(Object[] entryIds,Set<Long> ids) {
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids)); ){
            ctx.set();
            updateSnapShootBalance(entryIds);
        }
    }
    /**
     * 按成本记录当前数量和成本更新余额快照
     */
    private void updateSnapShootBalance(Object[] entryIds) {
        // Overwrites existing snapshots of the given entries' detail lines with the records'
        // current quantity and costs, following the same rules as addSnapShootBalance. For the
        // standard-cost account type, standard cost is also used as actual cost. Otherwise
        // standard cost is kept only when the cost account enables it, and is zero otherwise.
        // Detail lines without a snapshot get none, and unit is not changed.
        logger.info("updateSnapShootBalance" + System.currentTimeMillis());
        Map<Long, BigDecimal> qtyMap = new HashMap<>(16);
        Map<Long, BigDecimal> actualCostMap = new HashMap<>(16);
        Map<Long, BigDecimal> standardCostMap = new HashMap<>(16);
        Set<Long> detailIds = new HashSet<>(16);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,entry.id,entry.baseunit,entry.baseqty,entry.accounttype,costaccount.enablestandardcost as enablestd",
                new QFilter("entry.id", "in", entryIds).toArray(), null);
                DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "cal_costrecord_detail", "id,entryid,standardcost,actualcost",
                        new QFilter("entryid", "in", entryIds).toArray(), null);
                DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("entry.id", "entryid")
                        .select(new String[] { "id as billid", "entry.baseunit", "entry.baseqty",
                                "entry.accounttype", "enablestd" }, new String[] { "id as detailid",
                                        "standardcost", "actualcost" })
                        .finish();) {
            for (Row row : joinDataSet) {

                Long detailId = row.getLong("detailid");
                // The entry quantity is repeated on every detail line of that entry.
                BigDecimal qty = row.getBigDecimal("entry.baseqty");
                BigDecimal standardCost = BigDecimal.ZERO;
                BigDecimal actualCost = null;
                // For the standard-cost account type, both costs come from the detail's standard
                // cost.
                if (AccountTypeEnum.STANDARDCOST.getValue().equals(row.getString("entry.accounttype"))) {
                    actualCost = row.getBigDecimal("standardcost");
                    standardCost = row.getBigDecimal("standardcost");
                } else {
                    actualCost = row.getBigDecimal("actualcost");
                }

                if (row.getBoolean("enablestd")) {
                    standardCost = row.getBigDecimal("standardcost");
                }
                detailIds.add(detailId);
                qtyMap.put(detailId, qty);
                actualCostMap.put(detailId, actualCost);
                standardCostMap.put(detailId, standardCost);
            }
        }
        Set<DynamicObject> set = new HashSet<>(entryIds.length);
        DynamicObject[] snapShoots = BusinessDataServiceHelper.load("cal_balance_snapshoot",
                "mainid,unit,qty,standardcost,actualcost",
                new QFilter[] { new QFilter("mainid", "in", detailIds) });
        for (DynamicObject snapShoot : snapShoots) {
            Long mainid = snapShoot.getLong("mainid");
            snapShoot.set("qty", qtyMap.get(mainid));
            // Every mainid loaded here is present in all three maps, because detailIds only holds
            // ids that were added together with them.
            snapShoot.set("standardcost", standardCostMap.get(mainid));
            snapShoot.set("actualcost", actualCostMap.get(mainid));
            set.add(snapShoot);
        }
        if (!set.isEmpty()) {
            SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Resets the snapshots of these balances' detail lines to the current opening qty, standard
     * cost and actual cost, after updateBalance4InitBal has applied the difference.
     */
    private void updateSnapShootBalance4InitBal(Object[] ids) {
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_balance_detail",
                "id,periodbeginqty,beginstandardcost,periodbeginactualcost",
                new QFilter[] { new QFilter("balid", "in", ids) });
        Map<Long, DynamicObject> detailMap = new HashMap<>(ids.length);
        for (DynamicObject info : coll) {
            detailMap.put(info.getLong("id"), info);
        }
        Set<DynamicObject> set = new HashSet<>(ids.length);
        DynamicObject[] snapShoots = BusinessDataServiceHelper.load("cal_balance_snapshoot",
                "mainid,unit,qty,standardcost,actualcost",
                new QFilter[] { new QFilter("mainid", "in", detailMap.keySet()) });
        for (DynamicObject snapShoot : snapShoots) {
            DynamicObject info = detailMap.get(snapShoot.getLong("mainid"));
            snapShoot.set("qty", info.get("periodbeginqty"));
            snapShoot.set("standardcost", info.get("beginstandardcost"));
            snapShoot.set("actualcost", info.get("periodbeginactualcost"));
            set.add(snapShoot);
        }
        SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
    }

    /**
     * Sharding-hinted wrapper, built like the one for updateSnapShootBalance.
     */
    private void deleteSnapShootBalance(Set<Long> entryIds,Set<Long> ids) {
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids)); ){
            ctx.set();
            deleteSnapShootBalance(entryIds);
        }
    }
    /**
     * Finds the detail lines of the given cost record entries and deletes their snapshots.
     * updateBalance4CostRecordDel calls it before the amounts are reversed.
     */
    private void deleteSnapShootBalance(Set<Long> entryIds) {
        Set<Long> detailSet = new HashSet<>(entryIds.size());
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord_detail", "id,entryid", new QFilter("entryid", "in", entryIds).toArray(),
                null);){
            for(Row row : dataSet){
                detailSet.add(row.getLong("id"));
            }
        }
        QFilter q = new QFilter("mainid","in",detailSet);
        DeleteServiceHelper.delete("cal_balance_snapshoot", new QFilter[]{q});
    }

    /**
     * Applies detailed and header-level join rows in one pass. First, every header-level row gets
     * a balance id: missing headers are created for the cost period, existing ones are recorded,
     * and a changed range, dimension or account type is queued. Then every detailed row is matched
     * against balance lines of its dimension and cost element key across all periods. Each match
     * either creates a line, adds to the current line, or carries the net change into later
     * periods. Finally, rows are inserted and the queued increments and end periods run as SQL
     * batches.
     */
    private void updateBalance(DataSet detailDataSet, DataSet dataSet) {
        List<Object[]> detailUpateList = new ArrayList<>();
        List<Object[]> updateList = new ArrayList<>();

        List<Object[]> updateBalanceCalRagList = new ArrayList<>();

        List<DynamicObject> insertList = new ArrayList<>();
        List<DynamicObject> detailInsertList = new ArrayList<>();
        // 要处理endPeriod的余额
        List<Object[]> endPeriodUpdateObjList = new ArrayList<>();

        // Pending detail line for the cost period, keyed by dimension plus cost element. It is
        // built from an earlier-period line and inserted only if no current-period line shows up.
        Map<String, DynamicObject> detailInsertObjMap = new HashMap<>();
        // Marks keys that already have a current or earlier-period line (true), or a line created
        // here for a key that had none (false). Absence means nothing has been seen yet for the
        // key.
        Map<String, Boolean> hasBeforeCurrencData = new HashMap<>();
        // Header deltas keyed by balance detail id. When a later row for the same key takes over,
        // the previous entry for that key is removed.
        Map<Long, Object[]> updateBalanceMap = new HashMap<>();
        Map<Long, Object[]> updateBalanceCalRagMap = new HashMap<>();
        // The last detail id used as the updateBalanceMap key for each composite key, so it can be
        // removed when replaced.
        Map<String, Long> beforeDetailMap = new HashMap<>();
        // 本期的后期余额表ID需要修改endPeriod
        Map<String, Object[]> beforePeriodUpdateObjMap = new HashMap<>();

        logger.info("BalanceCalculatorNew-开始循环链表结果：" + System.currentTimeMillis());
        int count = 0;
        // The year-to-date totals, bizDate and isStandardCost are never changed below. New details
        // therefore get zero year columns, and new headers get a null bizdate and isstandardcost
        // false.
        BigDecimal yearinqty = BigDecimal.ZERO;
        BigDecimal yearinstandradcost = BigDecimal.ZERO;
        BigDecimal yearinactualcost = BigDecimal.ZERO;
        BigDecimal yearincostdiff = BigDecimal.ZERO;
        BigDecimal yearissueqty = BigDecimal.ZERO;
        BigDecimal yearissuestandradcost = BigDecimal.ZERO;
        BigDecimal yearissueactualcost = BigDecimal.ZERO;
        BigDecimal yearissuecostdiff = BigDecimal.ZERO;

        Date bizDate = null;
        boolean isStandardCost = false;
        // Maps dimension key to header id for both new and existing headers. The detail loop looks
        // up every row's key here.
        Map<String, Long> balMap = new HashMap<>();
        // 1.表头
        for (Row row : dataSet) {
            Long balanceid = row.getLong("balanceid");
            StringBuilder dimKey = new StringBuilder();
            for (String field : dimFieldSet) {
                dimKey.append(row.get(field)).append(keysplit);
            }
            // A header-level row with no joined balance means there is no header for its cost
            // period. A new id is allocated and the period is stored as year*100+month; for
            // example, 2024 and 3 give 202403.
            if (balanceid == null || balanceid == 0) {
                long costperiodid = row.getLong("costperiodid");
                long calsystemid = row.getLong("calsystem");
                long calorgid = row.getLong("calorg");
                long calpolicyid = row.getLong("calpolicy");
                long baseunitid = row.getLong("baseunit");
                long stocktypeId = row.getLong("stocktype");
                int costyear = row.getInteger("costyear");
                int costmonth = row.getInteger("costmonth");
                Integer costperiod = costyear * 100 + costmonth;

                DynamicObject balanceInfo = BusinessDataServiceHelper.newDynamicObject("cal_balance");
                long balId = DBServiceHelper.genLongIds("t_cal_balance", 1)[0];
                balanceInfo.set("id", balId);
                balanceInfo.set("accsys", calsystemid);
                balanceInfo.set("calorg", calorgid);
                balanceInfo.set("calpolicy", calpolicyid);
                balanceInfo.set("periodid", costperiodid);
                balanceInfo.set("period", costperiod);
                balanceInfo.set("endperiod", defaultEndPeriod);
                balanceInfo.set("year", costyear);
                balanceInfo.set("month", costmonth);
                balanceInfo.set("bizdate", bizDate);
                balanceInfo.set("isstandardcost", isStandardCost);
                balanceInfo.set("baseunit", baseunitid);
                balanceInfo.set("stocktype", stocktypeId);
                for (String field : dimFieldSet) {
                    balanceInfo.set(field, row.get(field));
                }
                // For new headers, range, dimension and account type come from the source row; for
                // existing headers they are compared below.
                balanceInfo.set("calrange", row.getLong("calrange"));
                balanceInfo.set("caldimension", row.getLong("caldimension"));
                balanceInfo.set("accounttype", row.getString("acctype"));
                balMap.put(dimKey.toString(), balId);
                insertList.add(balanceInfo);
            } else {
                balMap.put(dimKey.toString(), balanceid);
                // An existing header is left alone when its account type, range and dimension
                // equal the source row's. Otherwise the new values are queued by header id, so the
                // last row for a header wins.
                if (row.getString("relaacctp") != null && row.getString("relaacctp").equals(row.getString("acctype")) && row.getString("relacalrange").equals(row.getString("calrange")) && row.getString("relacaldimension").equals(row.getString("caldimension"))) {
                    continue;
                } else {
                    updateBalanceCalRagMap.put(balanceid, new Object[] { row.getLong("calrange"), row.getLong("caldimension"), row
                            .getString("acctype"), balanceid });
                }
            }
        }
        // Headers are saved before any detail line or increment that refers to their ids is
        // written.
        if (insertList.size() > 0) {
            SaveServiceHelper.save(insertList.toArray(new DynamicObject[0]));
        }

        // 2.明细
        for (Row row : detailDataSet) {
            Long detailid = row.getLong("detailid");
            Long balanceid = row.getLong("balanceid");
            StringBuilder dimKey = new StringBuilder();
            for (String field : dimFieldSet) {
                dimKey.append(row.get(field)).append(keysplit);
            }
            // Unboxing fails if the header-level rows did not cover this dimension key, so both
            // DataSets must be built from the same source rows.
            long balId = balMap.get(dimKey.toString());
            // The detail key extends the dimension key with costelement and costsubelement.
            StringBuilder keySb = new StringBuilder(dimKey);
            for (String field : costElementFields.split(",")) {
                keySb.append(row.get(field)).append(keysplit);
            }
            String key = keySb.toString();

            BigDecimal inBaseQty = row.getBigDecimal("inbaseqty");
            BigDecimal inStandardCost = row.getBigDecimal("instandardcost");
            BigDecimal inActualCost = row.getBigDecimal("inactualcost");
            BigDecimal incostdiff = row.getBigDecimal("incostdiff");
            BigDecimal outBaseQty = row.getBigDecimal("outbaseqty");
            BigDecimal outStandardCost = row.getBigDecimal("outstandardcost");
            BigDecimal outActualCost = row.getBigDecimal("outactualcost");
            BigDecimal outcostdiff = row.getBigDecimal("outcostdiff");
            // Net change of this source group; for example, in 5 and out 2 give baseQty 3.
            BigDecimal baseQty = inBaseQty.subtract(outBaseQty);
            BigDecimal standardCost = inStandardCost.subtract(outStandardCost);
            BigDecimal actualCost = inActualCost.subtract(outActualCost);
            BigDecimal costdiff = incostdiff.subtract(outcostdiff);

            // The joined line's period-end values become the begin values of a line created for
            // the cost period. When no line joined, zero is used.
            BigDecimal beginqty = row.getBigDecimal("endqty");
            beginqty = (beginqty == null) ? BigDecimal.ZERO : beginqty;
            BigDecimal beginstandardcost = row.getBigDecimal("endstandardcost");
            beginstandardcost = (beginstandardcost == null) ? BigDecimal.ZERO : beginstandardcost;
            BigDecimal beginactualcost = row.getBigDecimal("endactualcost");
            beginactualcost = (beginactualcost == null) ? BigDecimal.ZERO : beginactualcost;

            BigDecimal begincostdiff = row.getBigDecimal("endcostdiff");
            begincostdiff = (begincostdiff == null) ? BigDecimal.ZERO : begincostdiff;

            // Example: joined end qty 10, in 5 and out 2 give end qty 13.
            BigDecimal endqty = beginqty.add(inBaseQty).subtract(outBaseQty);
            BigDecimal endstandardcost = beginstandardcost.add(inStandardCost).subtract(outStandardCost);
            BigDecimal endactualcost = beginactualcost.add(inActualCost).subtract(outActualCost);
            BigDecimal endcostdiff = begincostdiff.add(costdiff);

            int costyear = row.getInteger("costyear");
            int costmonth = row.getInteger("costmonth");
            Integer costperiod = costyear * 100 + costmonth;

            // No balance line exists for this key in any period. The header gets the full in, out,
            // begin and end delta, and a new line is created with zero begin and an end equal to
            // in minus out.
            if (detailid == null) {
                updateList.add(new Object[] { inBaseQty, inStandardCost, inActualCost, incostdiff,
                        outBaseQty, outStandardCost, outActualCost, outcostdiff, beginqty, beginstandardcost,
                        beginactualcost, begincostdiff, endqty, endstandardcost, endactualcost, endcostdiff,
                        balId });
                // 新增明细行
                DynamicObject detailBalInfo = BusinessDataServiceHelper.newDynamicObject("cal_balance_detail");
                // The new line belongs to balId from balMap, which may be a header created in the
                // header loop.
                detailBalInfo.set("balid", balId);
                detailBalInfo.set("periodbeginqty", beginqty);
                detailBalInfo.set("beginstandardcost", beginstandardcost);
                detailBalInfo.set("periodbegincostdiff", begincostdiff);
                detailBalInfo.set("periodbeginactualcost", beginactualcost);
                detailBalInfo.set("periodinqty", inBaseQty);
                detailBalInfo.set("periodinstandardcost", inStandardCost);
                detailBalInfo.set("periodincostdiff", incostdiff);
                detailBalInfo.set("periodinactualcost", inActualCost);
                detailBalInfo.set("periodissueqty", outBaseQty);
                detailBalInfo.set("periodissuestandardcost", outStandardCost);
                detailBalInfo.set("periodissuecostdiff", outcostdiff);
                detailBalInfo.set("periodissueactualcost", outActualCost);
                detailBalInfo.set("periodendqty", endqty);
                detailBalInfo.set("periodendstandardcost", endstandardcost);
                detailBalInfo.set("periodendcostdiff", endcostdiff);
                detailBalInfo.set("periodendactualcost", endactualcost);
                detailBalInfo.set("yearinqty", yearinqty);
                detailBalInfo.set("yearinstandradcost", yearinstandradcost);
                detailBalInfo.set("yearincostdiff", yearincostdiff);
                detailBalInfo.set("yearinactualcost", yearinactualcost);
                detailBalInfo.set("yearissueqty", yearissueqty);
                detailBalInfo.set("yearissuestandradcost", yearissuestandradcost);
                detailBalInfo.set("yearissuecostdiff", yearissuecostdiff);
                detailBalInfo.set("yearissueactualcost", yearissueactualcost);
                for (String field : costElementFields.split(",")) {
                    detailBalInfo.set(field, row.get(field));
                }
                detailInsertList.add(detailBalInfo);
                continue;
            }
            Integer balanceperiod = row.getInteger("balanceperiod");
            // Rows arrive ordered by balance period, so earlier periods for a key come first.
            // Example: lines exist in 202401 (end qty 10) and 202403, with an IN of 5 in 202402.
            // The 202401 row prepares a 202402 line with begin 10 and end 15. The 202403 row then
            // inserts it, sets the 202402 header's end period to 202403 and the 202401 header's to
            // 202402, and adds 5 to begin and end of the 202403 line and header.
            if (balanceperiod.intValue() < costperiod.intValue()) {
                // 在质期间<单据期间
                DynamicObject detailBalanceInfo = detailInsertObjMap.get(key);
                // First earlier-period row for the key, so the line and the header delta are
                // prepared here.
                if (detailBalanceInfo == null) {
                    updateBalanceMap.put(detailid, new Object[] { inBaseQty, inStandardCost, inActualCost,
                            incostdiff, outBaseQty, outStandardCost, outActualCost, outcostdiff, beginqty,
                            beginstandardcost, beginactualcost, begincostdiff, endqty, endstandardcost,
                            endactualcost, endcostdiff, balId });
                    beforeDetailMap.put(key, detailid);
                    // 新增明细行
                    detailBalanceInfo = BusinessDataServiceHelper.newDynamicObject("cal_balance_detail");
                    detailBalanceInfo.set("balid", balId);
                    detailBalanceInfo.set("periodbeginqty", beginqty);
                    detailBalanceInfo.set("beginstandardcost", beginstandardcost);
                    detailBalanceInfo.set("periodbegincostdiff", begincostdiff);
                    detailBalanceInfo.set("periodbeginactualcost", beginactualcost);
                    detailBalanceInfo.set("periodinqty", inBaseQty);
                    detailBalanceInfo.set("periodinstandardcost", inStandardCost);
                    detailBalanceInfo.set("periodincostdiff", incostdiff);
                    detailBalanceInfo.set("periodinactualcost", inActualCost);
                    detailBalanceInfo.set("periodissueqty", outBaseQty);
                    detailBalanceInfo.set("periodissuestandardcost", outStandardCost);
                    detailBalanceInfo.set("periodissuecostdiff", outcostdiff);
                    detailBalanceInfo.set("periodissueactualcost", outActualCost);
                    detailBalanceInfo.set("periodendqty", endqty);
                    detailBalanceInfo.set("periodendstandardcost", endstandardcost);
                    detailBalanceInfo.set("periodendcostdiff", endcostdiff);
                    detailBalanceInfo.set("periodendactualcost", endactualcost);
                    detailBalanceInfo.set("yearinqty", yearinqty);
                    detailBalanceInfo.set("yearinstandradcost", yearinstandradcost);
                    detailBalanceInfo.set("yearincostdiff", yearincostdiff);
                    detailBalanceInfo.set("yearinactualcost", yearinactualcost);
                    detailBalanceInfo.set("yearissueqty", yearissueqty);
                    detailBalanceInfo.set("yearissuestandradcost", yearissuestandradcost);
                    detailBalanceInfo.set("yearissuecostdiff", yearissuecostdiff);
                    detailBalanceInfo.set("yearissueactualcost", yearissueactualcost);
                    for (String field : costElementFields.split(",")) {
                        detailBalanceInfo.set(field, row.get(field));
                    }
                    // Not inserted yet. It waits for a later-period row or for the leftovers step,
                    // and it is dropped if a current-period line appears.
                    detailInsertObjMap.put(key, detailBalanceInfo);
                } else {
                    // A later earlier-period row replaces begin and end with its own end values,
                    // so the latest period before the cost period supplies the opening balance.
                    detailBalanceInfo.set("periodbeginqty", beginqty);
                    detailBalanceInfo.set("beginstandardcost", beginstandardcost);
                    detailBalanceInfo.set("periodbeginactualcost", beginactualcost);
                    detailBalanceInfo.set("periodendqty", endqty);
                    detailBalanceInfo.set("periodendstandardcost", endstandardcost);
                    detailBalanceInfo.set("periodendactualcost", endactualcost);
                    detailBalanceInfo.set("periodbegincostdiff", begincostdiff);
                    detailBalanceInfo.set("periodendcostdiff", endcostdiff);
                    // Only one header delta per key is kept; the one from the superseded earlier
                    // row is dropped.
                    Long id = beforeDetailMap.get(key);
                    if (id != null) {
                        updateBalanceMap.remove(id);
                    }
                    updateBalanceMap.put(detailid, new Object[] { inBaseQty, inStandardCost, inActualCost,
                            incostdiff, outBaseQty, outStandardCost, outActualCost, outcostdiff, beginqty,
                            beginstandardcost, beginactualcost, begincostdiff, endqty, endstandardcost,
                            endactualcost, endcostdiff, balId });
                    beforeDetailMap.put(key, detailid);
                }
                // Remembers that the earlier header's end period should move to the cost period.
                // The entry is cleared if a current-period line turns up.
                beforePeriodUpdateObjMap.put(key, new Object[] { costperiod, balanceid });
                hasBeforeCurrencData.put(key, true);
            } else if (costperiod.equals(balanceperiod)) {
                // 单据期间=在质期间
                detailInsertObjMap.remove(key);
                beforePeriodUpdateObjMap.remove(key);

                detailUpateList.add(new Object[] { inBaseQty, inStandardCost, inActualCost, incostdiff,
                        outBaseQty, outStandardCost, outActualCost, outcostdiff, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, baseQty, standardCost, actualCost, costdiff, detailid });

                Long id = beforeDetailMap.get(key);
                if (id != null) {
                    updateBalanceMap.remove(id);
                }
                updateBalanceMap.put(detailid, new Object[] { inBaseQty, inStandardCost, inActualCost,
                        incostdiff, outBaseQty, outStandardCost, outActualCost, outcostdiff, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, baseQty, standardCost, actualCost,
                        costdiff, balId });
                hasBeforeCurrencData.put(key, true);
            } else {
                // 在质期间>单据期间(要处理补回来的数据，同时更新历史往后的数据)
                DynamicObject insertObj = detailInsertObjMap.get(key);
                // A line prepared from an earlier period is inserted now, and the cost-period
                // header's end period becomes this later balance period.
                if (insertObj != null) {
                    endPeriodUpdateObjList.add(new Object[] { balanceperiod, balId });
                    detailInsertObjMap.remove(key);
                    detailInsertList.add(insertObj);
                } else {
                    Boolean hasData = hasBeforeCurrencData.get(key);
                    if (hasData == null){ // 没查到对应余额表数据
                        // No line for the key existed before or in the cost period, so a line
                        // starting from zero is created and its header delta queued. Marking the
                        // key false stops later-period rows for it from creating another line.
                        beginqty = BigDecimal.ZERO;
                        beginstandardcost = BigDecimal.ZERO;
                        beginactualcost = BigDecimal.ZERO;
                        begincostdiff = BigDecimal.ZERO;
                        endqty = inBaseQty.subtract(outBaseQty);
                        endstandardcost = inStandardCost.subtract(outStandardCost);
                        endactualcost = inActualCost.subtract(outActualCost);
                        endcostdiff = incostdiff.subtract(outcostdiff);
                        // 新增明细行
                        DynamicObject detailBalanceInfo = BusinessDataServiceHelper.newDynamicObject("cal_balance_detail");
                        detailBalanceInfo.set("balid", balId);
                        detailBalanceInfo.set("periodbeginqty", beginqty);
                        detailBalanceInfo.set("beginstandardcost", beginstandardcost);
                        detailBalanceInfo.set("periodbegincostdiff", begincostdiff);
                        detailBalanceInfo.set("periodbeginactualcost", beginactualcost);
                        detailBalanceInfo.set("periodinqty", inBaseQty);
                        detailBalanceInfo.set("periodinstandardcost", inStandardCost);
                        detailBalanceInfo.set("periodincostdiff", incostdiff);
                        detailBalanceInfo.set("periodinactualcost", inActualCost);
                        detailBalanceInfo.set("periodissueqty", outBaseQty);
                        detailBalanceInfo.set("periodissuestandardcost", outStandardCost);
                        detailBalanceInfo.set("periodissuecostdiff", outcostdiff);
                        detailBalanceInfo.set("periodissueactualcost", outActualCost);
                        detailBalanceInfo.set("periodendqty", endqty);
                        detailBalanceInfo.set("periodendstandardcost", endstandardcost);
                        detailBalanceInfo.set("periodendcostdiff", endcostdiff);
                        detailBalanceInfo.set("periodendactualcost", endactualcost);
                        detailBalanceInfo.set("yearinqty", yearinqty);
                        detailBalanceInfo.set("yearinstandradcost", yearinstandradcost);
                        detailBalanceInfo.set("yearincostdiff", yearincostdiff);
                        detailBalanceInfo.set("yearinactualcost", yearinactualcost);
                        detailBalanceInfo.set("yearissueqty", yearissueqty);
                        detailBalanceInfo.set("yearissuestandradcost", yearissuestandradcost);
                        detailBalanceInfo.set("yearissuecostdiff", yearissuecostdiff);
                        detailBalanceInfo.set("yearissueactualcost", yearissueactualcost);
                        for (String field : costElementFields.split(",")) {
                            detailBalanceInfo.set(field, row.get(field));
                        }
                        detailInsertList.add(detailBalanceInfo);
                        updateBalanceMap.put(detailid, new Object[] { inBaseQty, inStandardCost, inActualCost,
                                incostdiff, outBaseQty, outStandardCost, outActualCost, outcostdiff, beginqty,
                                beginstandardcost, beginactualcost, begincostdiff, endqty, endstandardcost,
                                endactualcost, endcostdiff, balId });
                        hasBeforeCurrencData.put(key, false);
                        // The cost-period header ends where this later balance period, the next
                        // one that holds the key, starts.
                        endPeriodUpdateObjList.add(new Object[] { balanceperiod, balId });
                    }
                }
                // The earlier header's end period is queued only once, on the first later-period
                // row for the key.
                Object[] beforePeriodUpdateObj = beforePeriodUpdateObjMap.get(key);
                if (beforePeriodUpdateObj != null) {
                    beforePeriodUpdateObjMap.remove(key);
                    endPeriodUpdateObjList.add(beforePeriodUpdateObj);
                }
                // Every later-period line of the key gets the net change added to begin and end,
                // carrying it forward while in and out stay untouched. For example, net 3 adds 3
                // to both begin and end.
                detailUpateList.add(
                        new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                                BigDecimal.ZERO, BigDecimal.ZERO, baseQty, standardCost, actualCost, costdiff, baseQty, standardCost,
                                actualCost, costdiff, detailid });

                // The later header gets the same carry-forward, keyed by its own id.
                updateList.add(new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, baseQty, standardCost, actualCost, costdiff, baseQty, standardCost,
                        actualCost, costdiff, balanceid });
            }
            count++;
        }
        // Leftovers are handled here. Prepared lines with no later period are inserted, pending
        // end-period changes are queued, and the surviving header deltas join the header batch.
        detailInsertList.addAll(detailInsertObjMap.values());
        endPeriodUpdateObjList.addAll(beforePeriodUpdateObjMap.values());
        updateList.addAll(updateBalanceMap.values());
        Map<Object, Object[]> mainBalMap = new HashMap<>();
        // Arrays that share a header id at index 16 are folded into the first one. The listed
        // positions are added together, and the other positions keep the first array's values.
        // Example: two arrays for header 9 with actual in 30 and 20 leave one array with 50.
        for (Object[] o : updateList) {
            Object balid = o[16];
            Object[] o1 = mainBalMap.get(balid);
            if (o1 != null) {
                addAmount(o, o1, new int[] { 1, 2, 3, 5, 6, 7, 9, 10, 11, 13, 14, 15 });
            } else {
                mainBalMap.put(balid, o);
            }
        }
        updateList.clear();
        updateList.addAll(mainBalMap.values());
        logger.info("BalanceCalculatorNew-循环结束：" + System.currentTimeMillis() + "供循环" + count + "次");
        logger.info("BalanceCalculatorNew-开始插入余额：" + System.currentTimeMillis() + "共" + detailInsertList.size() + "条");

        // New detail lines are saved before the increment batches run.
        if (detailInsertList.size() > 0) {
            SaveServiceHelper.save(detailInsertList.toArray(new DynamicObject[0]));
        }
        logger.info("BalanceCalculatorNew-开始更新余额：" + System.currentTimeMillis() + "共" + detailUpateList.size() + "条");

        if (detailUpateList.size() > 0) {
            // Each batch logs its target ids, binds the 17 values of every array in updateSql
            // order, and runs once. On any error it logs the exception and rethrows the message as
            // KDBizException. The statement is closed in finally whatever happens.
            PreparedStatement ps = DB.prepareStatement(CommonUtils.getCalDBRouteKey(), this.detailUpdateSql);
            try {
                StringBuilder log = new StringBuilder();
                log.append("updatebill:t_cal_balance_detail:");
                for (Object[] values : detailUpateList) {
                    log.append(String.valueOf((Long) values[16])).append("\n");
                }
                logger.info(log.toString());
                // Index 16 holds the detail id in detailUpateList and the header id in updateList.
                for (Object[] values : detailUpateList) {
                    ps.setBigDecimal(1, (BigDecimal) values[0]);
                    ps.setBigDecimal(2, (BigDecimal) values[1]);
                    ps.setBigDecimal(3, (BigDecimal) values[2]);
                    ps.setBigDecimal(4, (BigDecimal) values[3]);
                    ps.setBigDecimal(5, (BigDecimal) values[4]);
                    ps.setBigDecimal(6, (BigDecimal) values[5]);
                    ps.setBigDecimal(7, (BigDecimal) values[6]);
                    ps.setBigDecimal(8, (BigDecimal) values[7]);

                    ps.setBigDecimal(9, (BigDecimal) values[8]);
                    ps.setBigDecimal(10, (BigDecimal) values[9]);
                    ps.setBigDecimal(11, (BigDecimal) values[10]);
                    ps.setBigDecimal(12, (BigDecimal) values[11]);

                    ps.setBigDecimal(13, (BigDecimal) values[12]);
                    ps.setBigDecimal(14, (BigDecimal) values[13]);
                    ps.setBigDecimal(15, (BigDecimal) values[14]);
                    ps.setBigDecimal(16, (BigDecimal) values[15]);
                    ps.setLong(17, (Long) values[16]);
                    ps.addBatch();
                }
                ps.executeBatch();
            } catch (Exception ex) {
                logger.error("BalanceCalculator detailUpateList", ex);
                throw new KDBizException(ex.getMessage());
            } finally {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    logger.error("BalanceCalculator detailUpateList", ex);
                }
            }
        }
        if (updateList.size() > 0) {
            // Header increments run after detail increments, with the same binding and error
            // handling.
            PreparedStatement ps = DB.prepareStatement(CommonUtils.getCalDBRouteKey(), this.updateSql);
            try {
                StringBuilder log = new StringBuilder();
                log.append("updatebill:t_cal_balance:");
                for (Object[] values : updateList) {
                    log.append(String.valueOf((Long) values[16])).append("\n");
                }
                logger.info(log.toString());
                for (Object[] values : updateList) {
                    ps.setBigDecimal(1, (BigDecimal) values[0]);
                    ps.setBigDecimal(2, (BigDecimal) values[1]);
                    ps.setBigDecimal(3, (BigDecimal) values[2]);
                    ps.setBigDecimal(4, (BigDecimal) values[3]);
                    ps.setBigDecimal(5, (BigDecimal) values[4]);
                    ps.setBigDecimal(6, (BigDecimal) values[5]);
                    ps.setBigDecimal(7, (BigDecimal) values[6]);
                    ps.setBigDecimal(8, (BigDecimal) values[7]);

                    ps.setBigDecimal(9, (BigDecimal) values[8]);
                    ps.setBigDecimal(10, (BigDecimal) values[9]);
                    ps.setBigDecimal(11, (BigDecimal) values[10]);
                    ps.setBigDecimal(12, (BigDecimal) values[11]);

                    ps.setBigDecimal(13, (BigDecimal) values[12]);
                    ps.setBigDecimal(14, (BigDecimal) values[13]);
                    ps.setBigDecimal(15, (BigDecimal) values[14]);
                    ps.setBigDecimal(16, (BigDecimal) values[15]);
                    ps.setLong(17, (Long) values[16]);
                    ps.addBatch();
                }
                ps.executeBatch();
            } catch (Exception ex) {
                logger.error("BalanceCalculator updateList", ex);
                throw new KDBizException(ex.getMessage());
            } finally {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    logger.error("BalanceCalculator updateList", ex);
                }
            }
        }

        updateBalanceCalRagList.clear();
        // There is one range update per header id, because the map kept only the last values
        // queued for each.
        updateBalanceCalRagList.addAll(updateBalanceCalRagMap.values());
        if (updateBalanceCalRagList.size() > 0) {
            PreparedStatement ps = DB.prepareStatement(CommonUtils.getCalDBRouteKey(), this.calRagUpdateSql);
            try {
                StringBuilder log = new StringBuilder();
                log.append("updatebill:t_cal_balance_a:");
                for (Object[] values : updateBalanceCalRagList) {
                    log.append(String.valueOf((Long) values[3])).append("\n");
                }
                logger.info(log.toString());
                for (Object[] values : updateBalanceCalRagList) {
                    ps.setLong(1, (Long) values[0]);
                    ps.setLong(2, (Long) values[1]);
                    ps.setString(3, (String) values[2]);
                    ps.setLong(4, (Long) values[3]);
                    ps.addBatch();
                }
                ps.executeBatch();
            } catch (Exception ex) {
                logger.error("BalanceCalculator updateBalanceCalRagList", ex);
                throw new KDBizException(ex.getMessage());
            } finally {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    logger.error("BalanceCalculator updateBalanceCalRagList", ex);
                }
            }
        }

        logger.info("BalanceCalculatorNew-开始更新余额结束期间："
                + System.currentTimeMillis() + "共" + endPeriodUpdateObjList.size() + "条");
        if (endPeriodUpdateObjList.size() > 0) {
            // End-period changes run last, after every amount update.
            PreparedStatement ps = DB.prepareStatement(CommonUtils.getCalDBRouteKey(), this.endPeriodUpdateSql);
            try {
                StringBuilder log = new StringBuilder();
                log.append("updatebill-endperiod:t_cal_balance:");
                for (Object[] values : endPeriodUpdateObjList) {
                    log.append(String.valueOf((Long) values[1])).append("\n");
                }
                logger.info(log.toString());
                for (Object[] values : endPeriodUpdateObjList) {
                    ps.setInt(1, (Integer) values[0]);
                    ps.setLong(2, (Long) values[1]);
                    ps.addBatch();
                }
                ps.executeBatch();
            } catch (Exception ex) {
                logger.error("BalanceCalculator endPeriodUpdateObjList", ex);
                throw new KDBizException(ex.getMessage());
            } finally {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    logger.error("BalanceCalculator endPeriodUpdateObjList", ex);
                }
            }
        }

    }

    /**
     * Adds o's BigDecimal at each listed index into o1, changing o1 in place and leaving o as it
     * was. Both arrays must hold non-null BigDecimal values at those positions.
     */
    private void addAmount(Object[] o, Object[] o1, int[] indexs) {
        for (int i : indexs) {
            o1[i] = ((BigDecimal) o1[i]).add((BigDecimal) o[i]);
        }
    }

    /**
     * Applies detailed join rows to balances that already exist, optionally negated, and never
     * creates rows. When the balance period equals the cost period, in, out and net end are added
     * to that line and its header. When the balance period is later, the net change is added to
     * begin and end, carrying it forward. Rows for earlier balance periods are ignored. Example:
     * reversing an OUT of 4 turns outbaseqty 4 into -4 and net -4 into 4, so issue drops by 4 and
     * end rises by 4.
     */
    private void updateBalance(DataSet dataSet, boolean isNegate) {
        logger.info("updateBalance" + System.currentTimeMillis());
        List<Object[]> updateList = new ArrayList<>();
        List<Object[]> detailUpdateList = new ArrayList<>();
        for (Row row : dataSet) {
            Long balanceid = row.getLong("balanceid");
            Long detailid = row.getLong("detailid");
            // Rows whose source found no balance are logged and skipped.
            if (balanceid == null) {
                logger.info("未关联到余额数据");
                continue;
            }
            BigDecimal inBaseQty = row.getBigDecimal("inbaseqty");
            BigDecimal inStandardCost = row.getBigDecimal("instandardcost");
            BigDecimal inActualCost = row.getBigDecimal("inactualcost");
            BigDecimal incostdiff = row.getBigDecimal("incostdiff");
            BigDecimal outBaseQty = row.getBigDecimal("outbaseqty");
            BigDecimal outStandardCost = row.getBigDecimal("outstandardcost");
            BigDecimal outActualCost = row.getBigDecimal("outactualcost");
            BigDecimal outcostdiff = row.getBigDecimal("outcostdiff");
            BigDecimal baseQty = inBaseQty.subtract(outBaseQty);
            BigDecimal standardCost = inStandardCost.subtract(outStandardCost);
            BigDecimal actualCost = inActualCost.subtract(outActualCost);
            BigDecimal costdiff = incostdiff.subtract(outcostdiff);

            BigDecimal beginqty = row.getBigDecimal("endqty");
            beginqty = (beginqty == null) ? BigDecimal.ZERO : beginqty;
            BigDecimal beginstandardcost = row.getBigDecimal("endstandardcost");
            beginstandardcost = (beginstandardcost == null) ? BigDecimal.ZERO : beginstandardcost;
            BigDecimal beginactualcost = row.getBigDecimal("endactualcost");
            beginactualcost = (beginactualcost == null) ? BigDecimal.ZERO : beginactualcost;
            BigDecimal begincostdiff = row.getBigDecimal("endcostdiff");
            begincostdiff = (begincostdiff == null) ? BigDecimal.ZERO : begincostdiff;
            // Negation flips the in, out and net values, so the same arrays subtract what a create
            // had added.
            if (isNegate) {
                inBaseQty = inBaseQty.negate();
                inStandardCost = inStandardCost.negate();
                inActualCost = inActualCost.negate();
                incostdiff = incostdiff.negate();
                outBaseQty = outBaseQty.negate();
                outStandardCost = outStandardCost.negate();
                outActualCost = outActualCost.negate();
                outcostdiff = outcostdiff.negate();
                baseQty = baseQty.negate();
                standardCost = standardCost.negate();
                actualCost = actualCost.negate();
                costdiff = costdiff.negate();
            }

            int costyear = row.getInteger("costyear");
            int costmonth = row.getInteger("costmonth");
            Integer costperiod = costyear * 100 + costmonth;
            Integer balanceperiod = row.getInteger("balanceperiod");

            if (costperiod.equals(balanceperiod)) {
                // 单据期间=在质期间
                updateList.add(new Object[] { inBaseQty, inStandardCost, inActualCost, incostdiff,
                        outBaseQty, outStandardCost, outActualCost, outcostdiff, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, baseQty, standardCost, actualCost, costdiff, balanceid });
                detailUpdateList.add(
                        new Object[] { inBaseQty, inStandardCost, inActualCost, incostdiff, outBaseQty, outStandardCost, outActualCost,
                                outcostdiff, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, baseQty, standardCost,
                                actualCost, costdiff, detailid });
            } else if (costperiod.intValue() < balanceperiod.intValue()) {
                // 在质期间>单据期间
                updateList.add(new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, baseQty, standardCost, actualCost, costdiff, baseQty, standardCost, actualCost,
                        costdiff, balanceid });
                detailUpdateList.add(
                        new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                                BigDecimal.ZERO, BigDecimal.ZERO, baseQty, standardCost, actualCost, costdiff, baseQty, standardCost, actualCost,
                                costdiff, detailid });
            }
        }

        // Folded per header id in the same way as in the two-DataSet updateBalance.
        Map<Object, Object[]> mainBalMap = new HashMap<>();
        for (Object[] o : updateList) {
            Object balid = o[16];
            Object[] o1 = mainBalMap.get(balid);
            if (o1 != null) {
                addAmount(o, o1, new int[] { 1, 2, 3, 5, 6, 7, 9, 10, 11, 13, 14, 15 });
            } else {
                mainBalMap.put(balid, o);
            }
        }
        updateList.clear();
        updateList.addAll(mainBalMap.values());
        if (!detailUpdateList.isEmpty()) {
            StringBuilder log = new StringBuilder();
            log.append("others:t_cal_balance_detail:");
            for (Object[] values : detailUpdateList) {
                log.append(String.valueOf((Long) values[16])).append("\n");
            }
            logger.warn(log.toString());

            // Detail increments run before header increments, through DB.executeBatch on the cal
            // route key.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), detailUpdateSql, detailUpdateList);
        }
        if (updateList.size() > 0) {
            StringBuilder log = new StringBuilder();
            log.append("others:t_cal_balance:");
            for (Object[] values : updateList) {
                log.append(String.valueOf((Long) values[16])).append("\n");
            }
            logger.warn(log.toString());
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql, updateList);
        }
    }

    /**
     * Spreads opening balance amounts onto balance lines. For each opening detail row, it finds
     * every header with the same dimension values and a period at or after the opening period. It
     * then finds those headers' lines with the same cost element and sub-element, and adds the
     * opening qty, standard cost and actual cost to both begin and end of each, negated on delete.
     * Two queries run per input row. The earliest matching period becomes the end period written
     * for the opening balance header.
     */
    private void updateBalance4InitBal(DataSet dataSet, boolean isNegate) {
        List<Object[]> updateList = new ArrayList<>();
        List<Object[]> detailUpdateList = new ArrayList<>();
        List<Object[]> endPeriodUpdateList = new ArrayList<>();
        Set<Long> balIdSet = new HashSet<>(16);
        for (Row row : dataSet) {
            // balIdSet is reused for each row and emptied first.
            balIdSet.clear();
            long balId = row.getLong("balid");
            int year = row.getInteger("year");
            int month = row.getInteger("month");

            BigDecimal beginQty = row.getBigDecimal("periodbeginqty");
            BigDecimal beginStandardcost = row.getBigDecimal("beginstandardcost");
            BigDecimal beginActualcost = row.getBigDecimal("periodbeginactualcost");
            if (isNegate) {
                beginQty = beginQty.negate();
                beginStandardcost = beginStandardcost.negate();
                beginActualcost = beginActualcost.negate();
            }
            // "1 = 1" gives a base filter that the dimension conditions can be chained onto.
            QFilter q = QFilter.of("1 = 1");
            for (String field : dimFieldSet) {
                q.and(field, "=", row.get(field));
            }
            long costelement = row.getLong("costelement");
            long costsubelement = row.getLong("costsubelement");

            // Example: year 2024 and month 1 give 202401, so headers from 202401 onward match.
            int periodNumber = year * 100 + month;

            QFilter q1 = new QFilter("period", ">=", periodNumber);

            DataSet balDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance",
                    "id,period", new QFilter[] { q, q1 }, null);

            // Iterates a copy so that balDataSet is still available for the join.
            for (Row row1 : balDataSet.copy()) {
                balIdSet.add(row1.getLong("id"));
            }
            // No header exists in or after the period, so there is nothing to update for this row.
            if (balIdSet.isEmpty()) {
                continue;
            }

            QFilter q2 = new QFilter("costelement", "=", costelement);
            q2.and("costsubelement", "=", costsubelement);
            q2.and("balid", "in", balIdSet);

            DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_balance_detail", "id,balid", q2.toArray(), null);
            // Ordered by period ascending, so the first joined row is the earliest matching
            // period.
            DataSet joinDataSet = balDataSet.join(detailDataSet, JoinType.INNER).on("id", "balid")
                    .select(new String[] { "id as balid", "period" },
                            new String[] { "id as detailid" })
                    .finish().orderBy(new String[] { "period asc" });

            if (!joinDataSet.isEmpty()) {
                int i = 0;
                for (Row row1 : joinDataSet) {

                    // Index 16 holds "headerId,openingBalanceId", so contributions are merged per
                    // header and opening balance. It is cut back to the header id before the
                    // batch.
                    updateList.add(new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            beginQty, beginStandardcost, beginActualcost, BigDecimal.ZERO, beginQty,
                            beginStandardcost, beginActualcost, BigDecimal.ZERO,
                            row1.get("balid") + "," + balId });
                    detailUpdateList.add(new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            beginQty, beginStandardcost, beginActualcost, 0, beginQty, beginStandardcost,
                            beginActualcost, 0, row1.get("detailid") });
                    // Only the first, earliest row sets the end period.
                    if (i == 0) {
                        endPeriodUpdateList.add(new Object[] { row1.get("period"), balId });
                    }
                    i++;
                }
            }
        }

        Map<Object, Object[]> mainBalMap = new HashMap<>();
        for (Object[] o : updateList) {
            Object balid = o[16];
            // The composite key is kept for the lookup, while the stored array gets the plain
            // header id for the fid parameter.
            o[16] = balid.toString().split(",")[0];
            Object[] o1 = mainBalMap.get(balid);
            if (o1 != null) {
                addAmount(o, o1, new int[] { 1, 2, 3, 5, 6, 7, 9, 10, 11, 13, 14, 15 });
            } else {
                mainBalMap.put(balid, o);
            }
        }
        updateList.clear();
        updateList.addAll(mainBalMap.values());
        if (updateList.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql, updateList);
        }
        if (!detailUpdateList.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), detailUpdateSql, detailUpdateList);
        }
        if (endPeriodUpdateList.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), endPeriodUpdateSql, endPeriodUpdateList);
        }
    }

    /**
     * Wrapper that runs addSnapShootBalance under the t_cal_calcostrecord sharding hint for ids.
     */
    private void addSnapShootBalance(Set<Long> entryIdSet, Set<Long> ids) {
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids)); ){
            ctx.set();
            addSnapShootBalance(entryIdSet);
        }
    }
    /**
     * Inserts a snapshot for each cost record detail line of the entries. headid is the bill id,
     * mainid the detail id, and qty the entry base quantity. Standard cost is kept when the cost
     * account enables it or the account type is the standard-cost type, and is 0 otherwise. Actual
     * cost is the standard cost for that type and the detail's actual cost otherwise. It does not
     * check for an existing snapshot.
     */
    private void addSnapShootBalance(Set<Long> entryIdSet) {
        List<DynamicObject> snapShootList = new LinkedList<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,entry.id,entry.baseunit,entry.baseqty,entry.accounttype,costaccount.enablestandardcost",
                new QFilter("entry.id", "in", entryIdSet).toArray(), null);) {
            try (DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_costrecord_detail", "id,entryid,standardcost,actualcost",
                    new QFilter("entryid", "in", entryIdSet).toArray(), null);
                    DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("entry.id", "entryid")
                            .select(new String[] { "id as billid", "entry.baseunit", "entry.baseqty",
                                    "costaccount.enablestandardcost", "entry.accounttype" },
                                    new String[] { "id as detailid", "standardcost", "actualcost" })
                            .finish();) {
                for (Row row : joinDataSet) {

                    DynamicObject snapShoot = BusinessDataServiceHelper.newDynamicObject("cal_balance_snapshoot");
                    snapShoot.set("headid", row.get("billid"));
                    snapShoot.set("mainid", row.get("detailid"));
                    snapShoot.set("unit", row.get("entry.baseunit"));
                    snapShoot.set("qty", row.get("entry.baseqty"));
                    if (row.getBoolean("costaccount.enablestandardcost")
                            || AccountTypeEnum.STANDARDCOST.getValue().equals(row.getString("entry.accounttype"))) {
                        snapShoot.set("standardcost", row.get("standardcost"));
                    } else {
                        snapShoot.set("standardcost", 0);
                    }
                    if (AccountTypeEnum.STANDARDCOST.getValue().equals(row.getString("entry.accounttype"))) {
                        snapShoot.set("actualcost", row.get("standardcost"));
                    } else {
                        snapShoot.set("actualcost", row.get("actualcost"));
                    }
                    snapShootList.add(snapShoot);
                }
            }
        }
        SaveServiceHelper.save(snapShootList.toArray(new DynamicObject[snapShootList.size()]));
    }

    /**
     * @param hasDetail true-返回包含明细的dataset false-仅返回表头表体
     */
    private DataSet getCostRecords(Set<Long> entryIds, boolean hasDetail,Set<Long> ids) {
        // Sets the sharding hint for ids around building the cost record query.
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids)); ){
            ctx.set();
            return getCostRecords(entryIds, hasDetail);
        }
    }

    /**
     * @param hasDetail true-返回包含明细的dataset false-仅返回表头表体
     */
    private DataSet getCostRecords(Set<Long> entryIds, boolean hasDetail) {
        // Reads cost record entries with aliased dimension fields. When hasDetail is set, it joins
        // each entry to its detail lines and converts them into in and out columns. Entries
        // without detail lines drop out of the inner join. Cost records carry no cost differences,
        // so both diff columns are 0.
        logger.info("BalanceCalculatorNew-开始查询成本记录：" + System.currentTimeMillis());
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,billno,bizdate,period as periodid,period.periodyear as year,period.periodnumber as month,calbilltype,costaccount.calsystem as calsystem,costaccount.calorg as calorg,costaccount.calpolicy as calpolicy,entry.id as entryid,"
                        + costRecordAliasSelectsFields
                        + "costaccount.enablestandardcost as enablestd,entry.accounttype as acctype,entry.baseunit as baseunit,entry.baseqty as baseqty,entry.stocktype as stocktype,entry.calrange as calrange,entry.caldimension caldimension,invscheme.isforwardamount as isinvschecal,entry.invtype.isforwardamount as isinvtypecal",
                new QFilter("entry.id", "in", entryIds).toArray(), null);
        if (hasDetail) {
            DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_costrecord_detail", "id,entryid,costelement,costsubelement,standardcost,actualcost",
                    new QFilter("entryid", "in", entryIds).toArray(), null);
            // The join output carries every dimension field, so the alias fragments must cover
            // dimFieldSet.
            DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("entryid", "entryid")
                    .select(ArrayUtils
                                    .concatAll(new String[] { "id", "billno", "bizdate", "periodid", "year", "month",
                                            "calbilltype", "calsystem", "calorg", "calpolicy", "entryid",
                                                    "baseunit", "baseqty", "acctype", "enablestd",
                                                    "stocktype", "calrange", "caldimension", "isinvschecal", "isinvtypecal" },
                                            new String[][] { dimFieldSet.toArray(new String[0]) }),
                                    new String[] { "id as detailid", "costelement", "costsubelement",
                                            "standardcost", "actualcost" })
                    .finish();

            // acctype 'D' is handled separately. Standard cost counts when enablestd is true or
            // acctype is 'D'. Actual cost counts for other account types, and for 'D' only when
            // both forward flags are true, in which case it takes the standard cost. Example: IN,
            // acctype not 'D', enablestd false, qty 5, standard 80, actual 100 gives in 5, 0, 100;
            // the same row as OUT gives out 5, 0, 100. outactualcost needs calbilltype 'OUT'
            // itself, while the other out columns take any row that is not 'IN'.
            joinDataSet = joinDataSet.select("id,billno,bizdate,periodid,year,month,calbilltype"
                    + ",calsystem,calorg,calpolicy,entryid,baseunit,baseqty"
                    + ",detailid,acctype,enablestd,stocktype,calrange,caldimension," + dimFields
                    + costElementFields
                    + ",standardcost as standardcost,actualcost as actualcost"
                    + ",case when calbilltype = 'IN' then baseqty else 0 end as inbaseqty"
                    + ",case when calbilltype = 'IN' and (enablestd = TRUE or acctype = 'D') then standardcost else 0 end as instandardcost"
                    + ",case when (calbilltype = 'IN' and acctype <> 'D') then actualcost when (calbilltype = 'IN' and (acctype = 'D' and isinvschecal and isinvtypecal)) then standardcost else 0 end as inactualcost"
                    + ",case when calbilltype = 'IN' then 0 else baseqty end as outbaseqty"
                    + ",case when calbilltype = 'IN' or (enablestd = FALSE and acctype <> 'D') then 0 else standardcost end as outstandardcost"
                    + ",case when calbilltype = 'IN' then 0 when (calbilltype = 'OUT' and acctype <> 'D') then actualcost when (calbilltype = 'OUT' and (acctype = 'D' and isinvschecal and isinvtypecal)) then standardcost else 0 end as outactualcost"
                    + ",0 as incostdiff,0 as outcostdiff");
            return joinDataSet;
        }
        return dataSet;
    }

    /**
     * Reads adjustment entries of bills with isupdatecost true; calbilltype is 'IN' for biztype
     * 'A' and 'OUT' otherwise. With hasDetail, each entry is joined to its detail amounts. The
     * detail query is not filtered by isupdatecost, so the inner join is what drops lines of other
     * bills.
     */
    private DataSet getCostAdjusts(Object[] entryIds, boolean hasDetail) {
        logger.info("BalanceCalculatorNew-开始查询成本调整单：" + System.currentTimeMillis());
        QFilter qFilter = new QFilter("entryentity.id", "in", entryIds);
        qFilter.and("isupdatecost", "=", Boolean.TRUE);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill",
                "id,billno,bizdate,period as periodid,period.periodyear as year,period.periodnumber as month,case when biztype = 'A' then 'IN' else 'OUT' end as calbilltype,createtype,difftype,billsrctype,costaccount.calsystem as calsystem,costaccount.calorg as calorg,costaccount.calpolicy as calpolicy,entryentity.id as entryid,entryentity.accounttype as acctype,entryentity.stocktype as stocktype,entryentity.calrange as calrange,entryentity.caldimension caldimension,"
                        + costAdjustAliasSelectsFields + "entryentity.baseunit as baseunit",
                qFilter.toArray(), null);
        if (hasDetail) {
            DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_costadjust_detail", "id,entryid,costelement,costsubelement,adjustamt",
                    new QFilter("entryid", "in", entryIds).toArray(), null);
            DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("entryid", "entryid")
                    .select(ArrayUtils
                                    .concatAll(new String[] {
                                                    "id", "billno", "bizdate", "periodid", "year", "month",
                                                    "calbilltype", "createtype", "calsystem", "calorg",
                                                    "calpolicy", "entryid", "baseunit", "difftype", "billsrctype", "acctype"
                                                    , "stocktype", "calrange", "caldimension" },
                                            new String[][] { dimFieldSet.toArray(new String[0]) }),
                                    new String[] { "id as detailid", "costelement", "costsubelement",
                                            "adjustamt" })
                    .finish();

            // Adjustments move no quantity. Example: an IN line with createtype 'C1', difftype
            // 'M', acctype 'D' and adjustamt 30 gives instandardcost -30, inactualcost 0 and
            // incostdiff 30. An IN line with difftype 'B', acctype not 'D' and adjustamt 30 gives
            // inactualcost 30 and no cost difference.
            joinDataSet = joinDataSet
                    .select("id,billno,bizdate,periodid,year,month,calbilltype"
                            + ",createtype,calsystem,calorg,calpolicy,entryid,baseunit"
                            + ",detailid,acctype,stocktype,calrange,caldimension," + dimFields
                            + costElementFields
                            + ",0 as inbaseqty"
                            + ",case when createtype= 'C1' and difftype ='M' and calbilltype = 'IN' then 0-adjustamt else 0 end as instandardcost"
                            + ",case when calbilltype = 'IN' and ((acctype = 'D' and difftype <> 'B' and createtype <> 'C1') or (acctype <> 'D' and difftype = 'B') ) then adjustamt else 0 end as inactualcost"
                            + ",0 as outbaseqty"
                            + ",case when createtype ='C1' and difftype ='M' and calbilltype = 'OUT' then 0-adjustamt else 0 end as outstandardcost"
                            + ",case when calbilltype = 'OUT' and ((acctype = 'D' and difftype <> 'B' and createtype <> 'C1') or (acctype <> 'D' and difftype = 'B') ) then adjustamt else 0 end as outactualcost"
                            + ",case when calbilltype = 'IN' and difftype <> 'B'  then adjustamt else 0 end as incostdiff"
                            + ",case when calbilltype = 'OUT' and difftype <> 'B' then adjustamt else 0 end as outcostdiff");
            return joinDataSet;
        }
        return dataSet;
    }

    /**
     * Sharding-hinted wrapper for getCostRecordsWithSnapShoot.
     */
    private DataSet getCostRecordsWithSnapShoot(Set<Long> entryIds,Set<Long> ids) {
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids)); ){
            ctx.set();
            return getCostRecordsWithSnapShoot(entryIds);
        }
    }

    /**
     * Turns current cost record values into differences from the snapshot of each detail line. For
     * IN rows, in is current minus snapshot and out is 0; for other rows it is the reverse. Detail
     * lines without a snapshot drop out of the inner join. Example: an IN line snapshotted at qty
     * 10 and actual 100 that now reads 12 and 130 yields inbaseqty 2 and inactualcost 30.
     */
    private DataSet getCostRecordsWithSnapShoot(Set<Long> entryIds) {
        logger.info("getCostRecordsWithSnapShoot" + System.currentTimeMillis());
        DataSet dataSet = getCostRecords(entryIds, true);
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord_detail", "id", new QFilter("entryid", "in", entryIds).toArray(), null);
        Set<Long> detailIdSet = new HashSet<>(1024);
        for (Row row : detailDataSet) {
            detailIdSet.add(row.getLong("id"));
        }
        DataSet snapShootDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_balance_snapshoot",
                "mainid,unit,qty as snapshootqty,standardcost as snapshootstandardcost,actualcost as snapshootactualcost",
                new QFilter("mainid", "in", detailIdSet).toArray(), null);

        dataSet =
                dataSet.join(snapShootDataSet, JoinType.INNER).on("detailid", "mainid")
                        .select(
                                ArrayUtils.concatAll(
                                        ArrayUtils
                                                .concatAll(
                                                        new String[] { "id", "billno", "bizdate", "periodid",
                                                                "year", "month", "calbilltype", "calsystem",
                                                                "calorg", "calpolicy", "entryid", "baseunit",
                                                                "detailid", "acctype", "stocktype", "calrange",
                                                                "caldimension",
                                                                "case when calbilltype = 'IN' then inbaseqty - snapshootqty else 0 end as inbaseqty",
                                                                "case when calbilltype = 'IN' then instandardcost - snapshootstandardcost else 0 end as instandardcost",
                                                                "case when calbilltype = 'IN' then inactualcost - snapshootactualcost else 0 end as inactualcost",
                                                                "case when calbilltype = 'IN' then 0 else outbaseqty - snapshootqty end as outbaseqty",
                                                                "case when calbilltype = 'IN' then 0 else outstandardcost - snapshootstandardcost end as outstandardcost",
                                                                "case when calbilltype = 'IN' then 0 else outactualcost - snapshootactualcost end as outactualcost",
                                                                "0 as incostdiff", "0 as outcostdiff" },
                                                        new String[][] { dimFieldSet.toArray(new String[0]) }),
                                        costElementFields.split(",")))
                        .finish();
        return dataSet;
    }

    /**
     * Joins source rows to balances. With hasDetailBal, rows are summed per period, organisation,
     * account type, dimension and cost element key. They are then left-joined to balance lines of
     * any period on dimension and cost element fields, and ordered by balance period, header and
     * line, which updateBalance relies on. Without it, rows are reduced to distinct period and
     * dimension combinations and left-joined to headers of the same period id. Balance queries are
     * narrowed by IN lists of the values present in the source.
     */
    private DataSet getBalanceJoinData(DataSet dataSet, boolean hasDetailBal, boolean isUpdate4Other) {
        logger.info("getBalanceJoinData" + System.currentTimeMillis());
        if (hasDetailBal) {
            dataSet = dataSet.groupBy(ArrayUtils.concatAll(ArrayUtils.concatAll(
                            new String[] { "periodid", "calsystem", "calorg", "calpolicy", "year", "month",
                                    "baseunit", "acctype", "stocktype", "calrange", "caldimension" },
                            new String[][] { dimFieldSet.toArray(new String[0]) }),
                    costElementFields.split(",")))
                    .sum("inbaseqty").sum("instandardcost").sum("inactualcost").sum("outbaseqty")
                    .sum("outstandardcost").sum("outactualcost").sum("incostdiff").sum("outcostdiff").finish();

            Map<String, Set<Object>> dimFieldFilterMap = new HashMap<>(16);

            MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType("cal_balance");
            Map<String, Boolean> fieldProMap = new HashMap<>(16);

            // The copy is scanned for filter values so that dataSet itself stays available for the
            // join.
            DataSet copyDataSet = dataSet.copy();
            // 找到最小期间
            int minPeriod = 0;
            for (Row row : copyDataSet) {
                if (isUpdate4Other) {
                    // Example: year 2024 and month 3 give 202403; the smallest such value becomes
                    // the lower period bound.
                    int periodNum = row.getInteger("year") * 100 + row.getInteger("month");
                    if (minPeriod == 0 || periodNum < minPeriod) {
                        minPeriod = periodNum;
                    }
                }
                for (String field : dimFieldSet) {
                    Set<Object> set = dimFieldFilterMap.get(field);
                    if (set == null) {
                        set = new HashSet<>(32);
                        dimFieldFilterMap.put(field, set);
                    }
                    Boolean isBaseData = fieldProMap.get(field);
                    if (isBaseData == null) {
                        // Basedata fields are collected as Long ids and other fields as strings,
                        // so each IN filter compares values of the field's own type. The property
                        // lookup is cached per field.
                        isBaseData = balEntityType.findProperty(field) instanceof BasedataProp;
                        fieldProMap.put(field, isBaseData);
                    }
                    if (isBaseData) {
                        set.add(row.getLong(field));
                    } else {
                        set.add(row.getString(field));
                    }
                }
            }
            // Without isUpdate4Other, balance lines of every period are joined.
            QFilter q = QFilter.of("1 = 1");
            if (isUpdate4Other) {
                q = new QFilter("period", ">=", minPeriod);
            }
            for (Map.Entry<String, Set<Object>> entry : dimFieldFilterMap.entrySet()) {
                q.and(entry.getKey(), "in", entry.getValue());
            }

            DataSet balanceSet =
                    QueryServiceHelper
                            .queryDataSet(this.getClass().getName(), "cal_balance_subentity",
                                    dimFields
                                            + "id as balanceid,periodid,period,year,month,stocktype,calrange as relacalrange,caldimension as relacaldimension,accounttype as relaacctp,entryentity.id as detailid,entryentity.costelement as costelement,entryentity.costsubelement as costsubelement,"
                                            + "entryentity.sub_periodendqty as periodendqty,entryentity.sub_periodendstandardcost as periodendstandardcost,entryentity.sub_periodendcostdiff as periodendcostdiff,entryentity.sub_periodendactualcost as periodendactualcost,"
                                            + "entryentity.sub_yearinqty as yearinqty,entryentity.sub_yearinstandradcost as yearinstandradcost,entryentity.sub_yearincostdiff as yearincostdiff,entryentity.sub_yearinactualcost as yearinactualcost,"
                                            + "entryentity.sub_yearissueqty as yearissueqty,entryentity.sub_yearissuestandradcost as yearissuestandradcost,entryentity.sub_yearissuecostdiff as yearissuecostdiff,entryentity.sub_yearissueactualcost as yearissueactualcost,"
                                            + "entryentity.sub_periodbeginqty as beginqty,entryentity.sub_beginstandardcost as beginstandardcost,entryentity.sub_periodbeginactualcost as beginactualcost,"
                                            + "entryentity.sub_periodendqty as endqty,entryentity.sub_periodendstandardcost as endstandardcost,entryentity.sub_periodendactualcost as endactualcost,entryentity.sub_periodendcostdiff as endcostdiff",
                                    q.toArray(), null);
            // The join has no period condition, so one source group can match lines in several
            // periods. A miss leaves the balance columns null.
            JoinDataSet joinDataSet = dataSet.join(balanceSet, JoinType.LEFT);
            for (String field : dimFieldSet) {
                joinDataSet = joinDataSet.on(field, field);
            }
            for (String field : costElementFields.split(",")) {
                joinDataSet = joinDataSet.on(field, field);
            }
            // Source period fields are renamed cost*, and balance period fields balance*. The
            // balance line's end values come through as endqty and its companions, which
            // updateBalance uses as begin values for new lines.
            dataSet = joinDataSet
                    .select(ArrayUtils.concatAll(ArrayUtils
                                    .concatAll(
                                            new String[] { "periodid as costperiodid", "year as costyear", "month as costmonth", "calsystem",
                                                    "calorg", "calpolicy", "baseunit", "acctype", "stocktype",
                                                    "calrange", "caldimension", "inbaseqty", "instandardcost", "inactualcost",
                                                    "outbaseqty", "outstandardcost", "outactualcost", "incostdiff", "outcostdiff" },
                                            new String[][] { dimFieldSet.toArray(new String[0]) }),
                                    costElementFields.split(",")),
                            new String[] { "balanceid", "year as balanceyear", "month as balancemonth",
                                    "periodid as balanceperiodid", "period as balanceperiod", "detailid", "beginqty",
                                    "beginstandardcost", "beginactualcost", "endqty", "endstandardcost", "endactualcost", "endcostdiff", "relacalrange", "relacaldimension",
                                    "relaacctp" })
                    .finish().orderBy(new String[] { "balanceperiod", "balanceid", "detailid" });

        } else {
            // groupBy without aggregates keeps one row per distinct combination; header matching
            // needs no amounts.
            dataSet = dataSet.groupBy(ArrayUtils.concatAll(
                            new String[] { "periodid", "calsystem", "calorg", "calpolicy", "year", "month", "baseunit", "acctype", "stocktype", "calrange", "caldimension" },
                            new String[][] { dimFieldSet.toArray(new String[0]) }))
                    .finish();

            DataSet copyDataSet = dataSet.copy();
            Set<Long> periodIdSet = new HashSet<>(32);
            Map<String, Set<Object>> dimFieldFilterMap = new HashMap<>(16);
            MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType("cal_balance");
            Map<String, Boolean> fieldProMap = new HashMap<>(16);
            for (Row row : copyDataSet) {
                periodIdSet.add(row.getLong("periodid"));
                for (String field : dimFieldSet) {
                    Set<Object> set = dimFieldFilterMap.get(field);
                    if (set == null) {
                        set = new HashSet<>(32);
                        dimFieldFilterMap.put(field, set);
                    }
                    Boolean isBaseData = fieldProMap.get(field);
                    if (isBaseData == null) {
                        isBaseData = balEntityType.findProperty(field) instanceof BasedataProp;
                        fieldProMap.put(field, isBaseData);
                    }
                    if (isBaseData) {
                        set.add(row.getLong(field));
                    } else {
                        set.add(row.getString(field));
                    }
                }
            }
            // Headers with period 0 are excluded, and only headers of the source period ids are
            // read.
            QFilter q = new QFilter("period", "<>", 0);
            q.and("periodid", "in", periodIdSet);
            for (Map.Entry<String, Set<Object>> entry : dimFieldFilterMap.entrySet()) {
                q.and(entry.getKey(), "in", entry.getValue());
            }

            DataSet balanceSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance",
                    dimFields
                            + "id as balanceid,periodid,period,calrange as relacalrange,caldimension as relacaldimension,accounttype as relaacctp",
                    q.toArray(), null);
            JoinDataSet joinDataSet = dataSet.join(balanceSet, JoinType.LEFT);
            for (String field : dimFieldSet) {
                joinDataSet = joinDataSet.on(field, field);
            }
            // Joining on periodid as well limits a match to the header of the same period.
            joinDataSet = joinDataSet.on("periodid", "periodid");
            dataSet = joinDataSet.select(ArrayUtils.concatAll(
                            new String[] { "periodid as costperiodid", "year as costyear", "month as costmonth", "calsystem", "calorg", "calpolicy", "baseunit", "acctype", "stocktype", "calrange", "caldimension" },
                            new String[][] { dimFieldSet.toArray(new String[0]) }),
                    new String[] { "balanceid", "year as balanceyear", "month as balancemonth", "periodid as balanceperiodid", "period as balanceperiod", "relacalrange",
                            "relacaldimension", "relaacctp" }).finish();
        }
        return dataSet;
    }

    /**
     * Returns one row per detail line of the given opening balances. Each row carries the header
     * dimensions, year, month and base unit, plus the line's cost element key, opening values and
     * year totals. Balances without lines give no row.
     */
    private DataSet getInitBalance(Object[] ids) {
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance",
                "id as balid,bizdate,accsys as calsystem,calorg,calpolicy,year,month," + dimFields + "baseunit",
                new QFilter[] { new QFilter("id", "in", ids) }, null);
        DataSet detailSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_detail",
                "id as detailid,balid," + costElementFields
                        + ",periodbeginqty,beginstandardcost,periodbeginactualcost,yearinqty,yearinstandradcost,yearinactualcost,yearissueqty,yearissuestandradcost,yearissueactualcost",
                new QFilter[] { new QFilter("balid", "in", ids) }, null);
        DataSet joinDataSet = dataSet.join(detailSet, JoinType.INNER).on("balid", "balid").select(
                        ArrayUtils.concatAll(
                                        new String[] { "balid", "bizdate", "calsystem", "calorg",
                                                "calpolicy", "year", "month", "baseunit" },
                                        new String[][] { dimFieldSet.toArray(new String[0]) }),
                        ArrayUtils.concatAll(new String[] { "detailid", "periodbeginqty", "beginstandardcost", "periodbeginactualcost", "yearinqty", "yearinstandradcost", "yearinactualcost", "yearissueqty", "yearissuestandradcost", "yearissueactualcost"}, new String[][]{costElementFields.split(",")}))
                .finish();
        return joinDataSet;
    }
    /**
     * Returns the same rows as getInitBalance, but with the opening qty, standard cost and actual
     * cost reduced by the line's snapshot values. Example: opening qty 120 over a snapshot of 100
     * gives 20. The left join keeps lines that have no snapshot.
     */
    private DataSet getInitBalanceWithSnapShoot(Object[] ids) {
        DataSet dataSet = getInitBalance(ids);
        DataSet copyDataSet = dataSet.copy();
        Set<Long> detailIdSet = new HashSet<>(1024);
        for (Row row : copyDataSet) {
            detailIdSet.add(row.getLong("detailid"));
        }
        QFilter q = new QFilter("mainid","in",detailIdSet);
        DataSet snapShootDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_snapshoot",
                "mainid,unit,qty as snapshootqty,standardcost as snapshootstandardcost,actualcost as snapshootactualcost",
                q.toArray(), null);
        dataSet = dataSet.join(snapShootDataSet, JoinType.LEFT).on("detailid","mainid").select(
                ArrayUtils.concatAll(new String[]{"balid",  "bizdate", "calsystem", "calorg", "calpolicy"
                        , "baseunit", "year", "month","periodbeginqty - snapshootqty as periodbeginqty"
                        ,"beginstandardcost - snapshootstandardcost as beginstandardcost"
                        ,"periodbeginactualcost - snapshootactualcost as periodbeginactualcost"}
                        , new String[][] {dimFieldSet.toArray(new String[0]), costElementFields.split(",") })).finish();

        return dataSet;
    }

    /**
     * For whole adjustment bills, lists each entry with its adjustment amount and the id of the
     * balance header matching its dimension values and period, or null when none matches. Balance
     * headers are narrowed by IN lists of the entries' own dimension values. The filter-value map
     * stays empty when no bill row is found, and the method then throws a business exception.
     */
    public DataSet getCostAdjustsBalance(Object[] billIds) {
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill",
                "id,billno,period as periodid," + costAdjustAliasSelectsFields
                        + "entryentity.id as entryid,entryentity.adjustamt as adjustamt",
                new QFilter("id", "in", billIds).toArray(), null);

        Map<String, Set<Object>> dimFieldFilterMap = new HashMap<>(16);
        MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType("cal_balance");
        Map<String, Boolean> fieldProMap = new HashMap<>(16);

        DataSet copyDataSet = dataSet.copy();
        for (Row row : copyDataSet) {
            for (String field : dimFieldSet) {
                Set<Object> set = dimFieldFilterMap.get(field);
                if (set == null) {
                    set = new HashSet<>(32);
                    dimFieldFilterMap.put(field, set);
                }
                Boolean isBaseData = fieldProMap.get(field);
                if (isBaseData == null) {
                    isBaseData = balEntityType.findProperty(field) instanceof BasedataProp;
                    fieldProMap.put(field, isBaseData);
                }
                if (isBaseData) {
                    set.add(row.getLong(field));
                } else {
                    set.add(row.getString(field));
                }
            }
        }
        QFilter q = new QFilter("period", "<>", 0);
        if (dimFieldFilterMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString(
                    "成本调整单未获取到余额维度字段信息或未取到成本调整单，出单失败。", "BalanceCalculator_1", "fi-cal-business"));
        }
        for (Map.Entry<String, Set<Object>> entry : dimFieldFilterMap.entrySet()) {
            q.and(entry.getKey(), "in", entry.getValue());
        }
        DataSet balanceSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance",
                dimFields + "id as balanceid,periodid,period", q.toArray(), null);
        JoinDataSet joinDataSet = dataSet.join(balanceSet, JoinType.LEFT);
        for (String field : dimFieldSet) {
            joinDataSet = joinDataSet.on(field, field);
        }
        // Matching on periodid as well means only the header of the bill's own period is returned.
        joinDataSet = joinDataSet.on("periodid", "periodid");
        dataSet = joinDataSet
                .select(new String[] { "id as costadjustbillid", "entryid", "billno as costadjustbillno", "adjustamt" },
                        new String[] { "balanceid" })
                .finish();
        return dataSet;
    }

    /**
     * Returns the comma-terminated dimension list, ready to paste before another field in a select
     * string.
     */
    public String getDimFields() {
        return dimFields;
    }

    /**
     * Returns the instance's own list, so changes made by a caller alter the keys and selects this
     * instance uses.
     */
    public List<String> getDimFieldSet() {
        return dimFieldSet;
    }
}
