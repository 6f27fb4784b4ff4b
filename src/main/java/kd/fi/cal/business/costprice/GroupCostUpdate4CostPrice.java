/*
 * Recomputes group costs for rework and writes them back to cost record entries, then refreshes
 * balances. update gets group relation rows from getGroupDataSet, loads the matching cost record
 * entries with getCostRecordDS, joins the two and reduces them per group. It keeps only rows whose
 * account#period key and calentry id were requested, then asks GroupRelationCostCalculator for
 * costs keyed by account, calentry and element. Accounts that calculate by cost element are
 * written as per-sub-element detail rows; other accounts get five element columns summed on the
 * entry. All writes run inside a required transaction, and the returned filter string excludes the
 * updated entries, or is "1=1" when nothing applies.
 */
package kd.fi.cal.business.costprice;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * @Description: 成组成本重算回写成本记录时更新成本价格
 **/
public class GroupCostUpdate4CostPrice {
    private static Log log = LogFactory.getLog(GroupCostUpdate4CostPrice.class);

    /**
     * Takes fifteen parameters: unit and total pairs for actual, material, fee, process,
     * manufacture and resource cost, then price source, designated flag and entry id. The Object[]
     * arrays built in update must keep this order.
     */
    private static final String COSTRECORD_ENTRY_UPDATESQL = "update t_cal_calcostrecordentry set funitactualcost = ?,factualcost = ?,funitmaterialcost = ?,fmaterialcost = ?,funitfee = ?,ffee = ?,"
            +"funitprocesscost = ?,fprocesscost = ?, funitmanufacturecost = ?,fmanufacturecost = ?,"
            +"funitresource = ?,fresource = ?,fcostpricesource = ?,fdesignatedcost = ?,fiscalculated = '1' where fentryid = ?";

    /**
     * Takes parameters in this order: total cost, unit cost, entry id, sub-element id.
     */
    private static final String COSTRECORD_DETAIL_UPDATESQL = "update t_cal_costrecord_detail set factualcost = ?, funitactualcost = ? where fentryid = ? and fcostsubelementid = ?";


    /**
     * costaccountPeriod2CalentryIdMap is keyed "costaccount#period" with the requested calentry
     * ids. entity2BizbillidMap is used only by the business group model branch, and costAccountIds
     * only goes to the reduce function. Returns a QFilter string.
     */
    public static String update(Map<String, Set<Long>> entity2BizbillidMap,
                              Map<String, Set<Long>> costaccountPeriod2CalentryIdMap, Set<Long> costAccountIds) {

        log.info("返工获取成组成本开始entity2BizbillidMap" + entity2BizbillidMap + "\r\ncostaccountPeriod2CalentryIdMap" + costaccountPeriod2CalentryIdMap);
        // Every early exit returns this default, which filters nothing out.
        String filterStr = "1=1";
        if (entity2BizbillidMap.isEmpty() || costaccountPeriod2CalentryIdMap.isEmpty()) {
            log.info("返工查询参数为空");
            return filterStr;
        }
        DataSet groupDs = getGroupDataSet(entity2BizbillidMap, costaccountPeriod2CalentryIdMap);
        if (null == groupDs) {
            log.info("返工查询成组关系记录为空");
            return filterStr;
        }
        // A copy is passed because getCostRecordDS iterates its input fully, while groupDs is
        // still needed for the join below.
        DataSet costRecordDs = getCostRecordDS(groupDs.copy());
        if (null == costRecordDs) {
            log.info("返工查询核算成本记录为空");
            return filterStr;
        }

        // 过滤出实际需要回算的成本记录
        DataSet dataSet = groupDs.join(costRecordDs, JoinType.INNER)
                .on("costrecordentryid", "entryid")
                .select(groupDs.getRowMeta().getFieldNames(), costRecordDs.getRowMeta().getFieldNames())
                .finish();

        // Rows are reduced once per group id, and only the rows emitted by
        // GroupCostUpdate4CostPriceFunction, built with costAccountIds, reach the loop below.
        dataSet = dataSet.groupBy(new String[] {"groupid"})
                .reduceGroup(new GroupCostUpdate4CostPriceFunction(costAccountIds));

        // needCAP2CalEIdMap holds the calentries to recompute per account#period.
        // caCalEid2CREIdMap maps account#calentry to its cost record entry, and
        // crEntryid2BaseqtyMap gives each entry's base quantity for unit prices.
        Map<String, Set<Long>> needCAP2CalEIdMap = new HashMap<>(4);
        Map<String, Long> caCalEid2CREIdMap = new HashMap<>(16);
        Map<Long, BigDecimal> crEntryid2BaseqtyMap = new HashMap<>(16);
        Set<Long> costRecordIds = new HashSet<>(4);
        Set<Long> allCostAccountIds = new HashSet<>(4);
        for (Row row : dataSet) {
            Long costrecordid = row.getLong("costrecordid");
            Long costaccountid = row.getLong("costaccount");
            Long period = row.getLong("period");
            Long calentryid = row.getLong("calentryid");
            Long costrecordentryid = row.getLong("costrecordentryid");
            BigDecimal baseqty = row.getBigDecimal("baseqty");
            // Same format as the caller's keys, e.g. account 10, period 202 gives "10#202".
            String key = costaccountid + "#" + period;
            Set<Long> needCalentryids = costaccountPeriod2CalentryIdMap.get(key);
            // Group members whose calentry was not requested are skipped, so only requested
            // entries are rewritten.
            if (needCalentryids == null || !needCalentryids.contains(calentryid)) {
                continue;
            }
            Set<Long> calentryids = needCAP2CalEIdMap.computeIfAbsent(key, k -> new HashSet<>(4));
            calentryids.add(calentryid);
            costRecordIds.add(costrecordid);
            allCostAccountIds.add(costaccountid);
            crEntryid2BaseqtyMap.put(costrecordentryid, baseqty);
            // If two rows share an account#calentry key, the last row's entry id wins.
            caCalEid2CREIdMap.put(costaccountid + "#" + calentryid, costrecordentryid);
        }

        log.info("返工需要获取成组成本needCAP2CalEIdMap："+ needCAP2CalEIdMap);

        // 获取所有需要更新成本记录的成组成本
        if (needCAP2CalEIdMap.isEmpty()) {
            return filterStr;
        }

        Map<String, BigDecimal> allGroupCost = new HashMap<>(4);

        // Makes one calculator call per account and period with only that pair's needed calentry
        // ids.
        for (Map.Entry<String, Set<Long>> entry : needCAP2CalEIdMap.entrySet()) {
            String[] costaccountPeriod = entry.getKey().split("#");
            Set<Long> calentryids = entry.getValue();
            // Result keys are "account|calentry|element", which are split apart below.
            Map<String, BigDecimal> groupCost = GroupRelationCostCalculator.calculateCost(Long.valueOf(costaccountPeriod[0]),
                    Long.parseLong(costaccountPeriod[1]), calentryids);

            allGroupCost.putAll(groupCost);
        }

        // Accounts whose policy calculates by cost element take the detail-row path below.
        QFilter filter = new QFilter("id", "in", allCostAccountIds);
        filter.and("calpolicy.calbycostelement", "=", true);

        DataSet costaccountDS = QueryServiceHelper.queryDataSet(
                GroupCostUpdate4CostPrice.class.getName(),
                "cal_bd_costaccount",
                "id",
                filter.toArray(),
                null
        );

        Set<Long> calByCostElementCostAccountIds = new HashSet<>(4);
        for (Row row : costaccountDS) {
            calByCostElementCostAccountIds.add(row.getLong("id"));
        }
        // 批量更新核算成本记录的成本信息
        List<Object[]> costRecordDetailUpdateParams = new ArrayList<>(16);
        List<Object[]> costRecordEntryUpdateParams = new ArrayList<>(16);
        Set<Long> needCalCostRecordAmtEntryIds = new HashSet<>(16);
        Set<Long> allCostRecordEntryIds = new HashSet<>(16);

        Map<Long, BigDecimal[]> costRecordEntryCostMap = new HashMap<>(16);

        for (Map.Entry<String, BigDecimal> entry : allGroupCost.entrySet()) {
            // A key such as "10|55|materialcost" gives account 10, calentry 55 and the element
            // code.
            String[] keys = entry.getKey().split("\\|");
            BigDecimal cost = entry.getValue();
            Long costAccountid = Long.valueOf(keys[0]);
            Long calentryid = Long.valueOf(keys[1]);

            Long costRecordEntryid = caCalEid2CREIdMap.get(costAccountid + "#" + calentryid);
            // Results for calentries with no matched cost record entry are dropped and never
            // written.
            if (null == costRecordEntryid)  {
                continue;
            }
            allCostRecordEntryIds.add(costRecordEntryid);
            BigDecimal baseqty = crEntryid2BaseqtyMap.get(costRecordEntryid);

            // For by-element accounts, the third key part is parsed as a sub-element id. Each
            // result becomes a detail update, and its entry is queued for the later total
            // recalculation.
            if (calByCostElementCostAccountIds.contains(costAccountid)) {
                Long costSubElementId = Long.valueOf(keys[2]);
                // For example, cost 100 with baseqty 3 gives a unit cost of 33.3333333333.
                BigDecimal unitcost = divideByQty(cost, baseqty);
                costRecordDetailUpdateParams.add(new Object[] {cost, unitcost,costRecordEntryid, costSubElementId});
                needCalCostRecordAmtEntryIds.add(costRecordEntryid);
            } else {
                // Other accounts collect costs into a five-slot array indexed by
                // getCostFieldIndex. Elements with no result stay zero, and a repeated element
                // replaces the earlier value.
                BigDecimal[] params = costRecordEntryCostMap.get(costRecordEntryid);
                if (null == params) {
                    params = new BigDecimal[]{
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO};
                    costRecordEntryCostMap.put(costRecordEntryid, params);
                }
                // Slots 0 to 4 are material, fee, process, manufacture and resource, as read in
                // the loop below.
                int i = getCostFieldIndex(keys[2]);
                params[i] = cost;
            }
        }

        for (Map.Entry<Long, BigDecimal[]> entry : costRecordEntryCostMap.entrySet()) {
            Long costrecordentryid = entry.getKey();
            BigDecimal baseqty = crEntryid2BaseqtyMap.get(costrecordentryid);
            BigDecimal[] costs = entry.getValue();
            BigDecimal materialCost = costs[0];
            BigDecimal unitMaterialCost = divideByQty(materialCost, baseqty);
            BigDecimal fee = costs[1];
            BigDecimal unitFee = divideByQty(fee, baseqty);
            BigDecimal processCost = costs[2];
            BigDecimal unitProcessCost = divideByQty(processCost, baseqty);
            BigDecimal manufactureCost = costs[3];
            BigDecimal unitManufactureCost = divideByQty(manufactureCost, baseqty);
            BigDecimal resource = costs[4];
            BigDecimal unitResource = divideByQty(resource, baseqty);
            // Actual cost is the sum of the five slots, e.g. 60+10+20+5+5=100, and each unit value
            // is that amount divided by the entry's baseqty.
            BigDecimal actualCost = materialCost.add(fee).add(processCost).add(manufactureCost).add(resource);
            BigDecimal unitActualCost = divideByQty(actualCost, baseqty);
            // 实际成本子要素
            costRecordDetailUpdateParams.add(new Object[]{actualCost, unitActualCost, costrecordentryid, Long.valueOf(773175233367685120L)});
            // Values follow the placeholder order of COSTRECORD_ENTRY_UPDATESQL.
            costRecordEntryUpdateParams.add(new Object[]{unitActualCost, actualCost,
                    unitMaterialCost, materialCost,
                    unitFee, fee,
                    unitProcessCost, processCost,
                    unitManufactureCost, manufactureCost,
                    unitResource, resource,
                    CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue(),
                    CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getDesignated(),
                    costrecordentryid});
        }

        log.info("返工获取成组成本costRecordIds："+ costRecordIds);

        // Any Throwable marks the transaction for rollback before close, and the exception is
        // rethrown.
        TXHandle tx = TX.required();

        try {
            // The sharding hint limits t_cal_calcostrecord routing to the collected record ids
            // while these updates run.
            try (ShardingHintContext ordersShardingHint = ShardingHintContext.createAndSet("t_cal_calcostrecord",
                    new HintCondition[]{new HintCondition("fid", FilterType.in_range, costRecordIds)})) {

                // Detail rows are written before calCostRecordAllCost is called for the by-element
                // entries, within the same transaction.
                if(!costRecordDetailUpdateParams.isEmpty()){
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                            COSTRECORD_DETAIL_UPDATESQL,
                            costRecordDetailUpdateParams);
                }

                if (!costRecordEntryUpdateParams.isEmpty()) {
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                            COSTRECORD_ENTRY_UPDATESQL,
                            costRecordEntryUpdateParams);
                }
                // 计算更新核算成本记录的材料费、加工费、制造费、资源费
                if (!needCalCostRecordAmtEntryIds.isEmpty()) {
                    CostElementHelper.calCostRecordAllCost(needCalCostRecordAmtEntryIds.toArray(new Long[0]));

                    // 更新核算成本记录的计算状态、成本价格来源、指定价
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    // Only by-element entries need this statement, because the other path sets
                    // these columns in COSTRECORD_ENTRY_UPDATESQL. The price source and designated
                    // values are appended as literals.
                    sqlBuilder.append("update t_cal_calcostrecordentry set fiscalculated = '1', fcostpricesource =", new Object[0]);
                    sqlBuilder.append("'" + CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue() + "'", new Object[0]);
                    sqlBuilder.append(",fdesignatedcost =", new Object[0]);
                    sqlBuilder.append(CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getDesignated(), new Object[0]);
                    sqlBuilder.append(" where ",new Object[0]);
                    Long[] inValues = needCalCostRecordAmtEntryIds.toArray(new Long[0]);
                    sqlBuilder.appendIn("fentryid",inValues);
                    DB.execute(CommonUtils.getCalDBRouteKey(), sqlBuilder);
                }
            }
        }catch (Throwable ex) {
            tx.markRollback();
            throw ex;
        } finally {
            tx.close();
        }


        log.info("返工获取成组成本调用余额更新allCostRecordEntryIds："+ allCostRecordEntryIds);


        // Balances are refreshed after the transaction closes. When the new balance model is on,
        // this goes through the balance op with the record ids; otherwise BalanceCalculator
        // receives both entry ids and record ids.
        if (CalBalanceModelHelper.isNewBalance()) {
            BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
            balanceOpInvoker.invokeCostRecordUpdateBalOp(costRecordIds, BalanceSourceEnum.COST_UPDATE_REWORK);
        } else {
            BalanceCalculator balanceCalculator = new BalanceCalculator();
            balanceCalculator.updateBalance4Others(allCostRecordEntryIds.toArray(),
                    BalanceSourceEnum.COST_UPDATE_REWORK, costRecordIds);
        }

        if (allCostRecordEntryIds.isEmpty()) {
            log.info("返工未获取成组成本");
            return filterStr;
        }
        log.info("返工获取成组成本：" + allCostRecordEntryIds);
        // The filter excludes every entry that received a group cost in this call.
        return new QFilter("entryid", "not in", allCostRecordEntryIds).toString();
    }

    /**
     * 根据成本要素的编码获取对应的字段索引，未知编码返回0
     *
     * @param key 成本要素的编码
     * @return 对应的字段索引
     */
    private static int getCostFieldIndex(String key){
        switch (key) {
            case "materialcost": return 0;
            case "fee": return 1;
            case "processcost": return 2;
            case "manufacturecost": return 3;
            case "resource": return 4;
        }
        return 0;
    }

    /**
     * Builds cal_costrecord queries from the group rows in batches. Each batch filters by account
     * and calentry, and also by business bill unless a row in that batch had bizbillid 0. Returns
     * the combined DataSet, or null when there were no rows.
     */
    private static DataSet getCostRecordDS(DataSet copy) {
        List<Input> inputs = new ArrayList<>(4);
        boolean isNewGroup = true;
        Set<Long> bizBillIds = new HashSet<>(16);
        Set<Long> costAccountIds = new HashSet<>(16);
        Set<Long> calentryIds = new HashSet<>(16);
        for (Row row : copy) {
            Long bizBillId = row.getLong("bizbillid");
            Long costAccountid = row.getLong("costaccount");
            Long calentryid = row.getLong("calentryid");

            // A zero bizbillid switches the current batch to filtering without business bills.
            if (bizBillId.compareTo(0L) == 0) {
                isNewGroup = false;
            } else {
                bizBillIds.add(bizBillId);
            }

            costAccountIds.add(costAccountid);
            calentryIds.add(calentryid);
            // The batch is flushed once it exceeds 2000 calentry ids, i.e. at the 2001st, and all
            // batch state is reset.
            if (calentryIds.size() > 2000) {
                QFilter filter = new QFilter("costaccount","in", costAccountIds);
                filter.and("entry.calentryid", "in", calentryIds);
                if (isNewGroup) {
                    filter.and("bizbillid", "in", bizBillIds);
                }
                OrmInput input = new OrmInput(GroupCostUpdate4CostPrice.class.getName(),
                        "cal_costrecord",
                        "id as costrecordid,isvoucher,entry.id as entryid,entry.isrework as isrework,entry.iscalculated as iscalculated,entry.baseqty as baseqty",
                        filter.toArray());
                inputs.add(input);

                isNewGroup = true;
                bizBillIds = new HashSet<>(16);
                costAccountIds = new HashSet<>(16);
                calentryIds = new HashSet<>(16);
            }
        }
        // Flushes the last partial batch.
        if(calentryIds.size() > 0) {
            QFilter filter = new QFilter("costaccount","in", costAccountIds);
            filter.and("entry.calentryid", "in", calentryIds);
            if (isNewGroup) {
                filter.and("bizbillid", "in", bizBillIds);
            }
            OrmInput input = new OrmInput(GroupCostUpdate4CostPrice.class.getName(),
                    "cal_costrecord",
                    "id as costrecordid,isvoucher,entry.id as entryid,entry.isrework as isrework,entry.iscalculated as iscalculated,entry.baseqty as baseqty",
                    filter.toArray());
            inputs.add(input);
        }

        if (inputs.size() > 0) {
            // Passing several inputs to createDataSet combines their rows into one DataSet.
            DataSet costrecordDS = Algo.create(GroupCostUpdate4CostPrice.class.getName()).createDataSet(inputs.toArray(new Input[0]));
            return costrecordDS;
        }

        return null;
    }

    /**
     * Returns group relation rows with the columns groupid, bizbillid, type, costrecordentryid,
     * costaccount, period and calentryid. These rows come from business bills in the business
     * group model, and otherwise from group records matching the requested account, period and
     * calentry.
     */
    private static DataSet getGroupDataSet(Map<String, Set<Long>> entity2BizbillidMap,
                                           Map<String, Set<Long>> costaccountPeriod2CalentryIdMap) {
        // 业务成组模式下按业务单据ID获取成组关系
        if (AcctGroupModelHelper.isBizGroupModel()) {
            BizGroupRecordBuilder bizGroupRecordBuilder = new BizGroupRecordBuilder();
            DataSet dataSet = bizGroupRecordBuilder.getAllGroupRecordDataSetByBizBillIds(entity2BizbillidMap);

            // Projects to the same columns as the other branch, so the join and field lists in
            // update work for both modes.
            dataSet = dataSet.select("groupid,bizbillid,type,costrecordentryid,costaccount,period,calentryid");
            return dataSet;
        }

        // 按成本账簿和期间分组，获取所有成组ID
        List<Input> inputs = new ArrayList<>(4);
        // Runs one group record query per account#period, matching entry rows by account, period
        // and calentry.
        for (Map.Entry<String, Set<Long>> entry : costaccountPeriod2CalentryIdMap.entrySet()) {
            String[] costaccountPeriod = entry.getKey().split("#");
            Set<Long> calentryids = entry.getValue();

            QFilter filter = new QFilter("entryentity.costaccount", "=", Long.valueOf(costaccountPeriod[0]));
            filter.and("entryentity.period", "=", Long.valueOf(costaccountPeriod[1]));
            filter.and("entryentity.calentryid", "in", calentryids);
            OrmInput input = new OrmInput(GroupCostUpdate4CostPrice.class.getName(), "cal_account_grouprecord", "id", filter.toArray());
            inputs.add(input);
        }

        if (inputs.isEmpty()) {
            return null;
        }
        DataSet dataSet = Algo.create(GroupCostUpdate4CostPrice.class.getName()).createDataSet(inputs.toArray(new Input[0]));
        // 根据成组ID获取所有的成组关系信息
        Set<Long> groupIds = new HashSet<>(16);
        // The set removes group ids repeated across entries or queries.
        for (Row row : dataSet) {
            groupIds.add(row.getLong("id"));
        }
        List<Input> inputList = new ArrayList<>(4);
        // groupid comes from TO_CHAR, so the row meta declares it a string, and every partition
        // below reuses that meta.
        RowMeta rowMeta = ORM.create().createRowMeta("cal_account_grouprecord",
                "TO_CHAR(id) as groupid,entryentity.bizbillid as bizbillid,entryentity.type as type,entryentity.costrecordentryid as costrecordentryid,entryentity.costaccount as costaccount,entryentity.period as period,entryentity.calentryid as calentryid");

        rowMeta.getField("groupid").setDataType(DataType.StringType);

        // Ids are queried in chunks of 1000, e.g. 2500 ids give three inputs.
        Lists.partition(Arrays.asList(groupIds.toArray(new Long[0])), 1000).forEach(list -> {
            QFilter filter = new QFilter("id", "in", list);
            OrmInput input = new OrmInput(GroupCostUpdate4CostPrice.class.getName(), "cal_account_grouprecord",
                    "TO_CHAR(id) as groupid,entryentity.bizbillid as bizbillid,entryentity.type as type,entryentity.costrecordentryid as costrecordentryid,entryentity.costaccount as costaccount,entryentity.period as period,entryentity.calentryid as calentryid",
                    filter.toArray(), rowMeta);
            inputList.add(input);
        });
        // Empty when no group records matched.
        if (inputList.isEmpty()) {
            return null;
        }
        DataSet accGroupIdDS = Algo.create(GroupCostUpdate4CostPrice.class.getName()).createDataSet(inputList.toArray(new Input[0]));

        return accGroupIdDS;
    }

    private static BigDecimal divideByQty(BigDecimal amount, BigDecimal qty) {
        // Divides to 10 decimal places with HALF_UP rounding, e.g. 10/3 gives 3.3333333333. A zero
        // quantity returns zero instead of throwing ArithmeticException.
        return qty.signum() == 0 ? BigDecimal.ZERO : amount.divide(qty, 10, RoundingMode.HALF_UP);
    }
}
