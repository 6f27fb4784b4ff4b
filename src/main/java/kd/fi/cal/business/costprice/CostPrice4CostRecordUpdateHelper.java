/*
 * Prices rework cost-record entries booked in each cost account's current period and writes the
 * prices back. getPriceAndUpdate loads the enabled price scheme for the given entity and price
 * object, then reads the target entries. When the scheme prices by group, each entry is tagged
 * with a group type: group entries go to GroupCostUpdate4CostPrice and the rest run through the
 * scheme rows in getCostPrice. getDestCostRecordDS fills the instance maps (bill ids, booking
 * dates, precision, base quantity, header ids) that the later pricing and update steps read, so
 * init and then getDestCostRecordDS must run first. Entries that no row priced are gathered per
 * cost account into the message built by getResultMap.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Keeps per-call state in instance fields that are never cleared, so one instance serves one
 * getPriceAndUpdate call; a second call would add to the sets and maps left by the first.
 */
public class CostPrice4CostRecordUpdateHelper extends AbstractCostPriceHelper {


    private static Log log = LogFactory.getLog(CostPrice4CostRecordUpdateHelper.class);

    /**
     * Cost account ids taken from the paramMap keys in init; used for the period lookup and passed
     * to every group update.
     */
    private Set<Long> costAccountIds = new HashSet<>(16);
    /**
     * Cost account id to the material ids to price; a null or empty set means every rework
     * material of that account.
     */
    private Map<Long, Set<Long>> paramMap=null;
    /**
     * Current period per cost account; accounts without one are left out of the target query.
     */
    private Map<Long,DynamicObject> currentPeriods= null;
    /**
     * Results of all scheme rows keyed by cost-record entry id; its keys drive the calculated-flag
     * update, updateBalance and the final failure filter.
     */
    private Map<Long, CostPriceResultInfo> costPriceResultInfoMap = new HashMap<>(16);
    /**
     * Base quantity and local-currency amount precision per entry id, filled from the target rows
     * and handed to updateCostRecordCost.
     */
    private Map<Long,BigDecimal> entryBaseQtyMap = new HashMap<>(16);
    private Map<Long,Integer> entryAmtPrecision = new HashMap<>(16);

    /**
     * Entry id to cost-record header id for every target row; updateBalance maps priced entries to
     * headers through it.
     */
    private Map<Long,Long> entryId2IdMap = new HashMap<>(16);
    /**
     * Filled only after all scheme rows have run; any entry left here makes getResultMap report
     * failure.
     */
    private Map<Long, Set<Long>> failMap = new HashMap<>(16); //成本账簿 - 物料集合


    /**
     * Also feeds the sharding hint in updateCostRecordCostIsCalculated and is passed to
     * getSrcDataSet.
     */
    private Set<Long> bizBillIds = new HashSet<>(16); //业务单据id集合
    /**
     * Latest booking date among the target rows, passed to getSrcDataSet.
     */
    private Date maxBookdate = null;
    private Date minBookdate = null;

    // 成本账簿ID#期间ID - 核算单据分录ID集合
    private Map<String,Set<Long>> costaccountPeriod2CalentryIdMap = new HashMap<>(16);
    // 业务单据实体 - 业务单据ID集合
    private Map<String,Set<Long>> entity2BizbillidMap = new HashMap<>(16);

    /**
     * Returns a map with success "1" or "0" and, on failure, msg. Returns null when no cost
     * account has a current period, because no target dataset is built then. Any exception,
     * including a missing scheme, is caught and turned into success "0" with the exception text.
     */
    public Map<String, Object> getPriceAndUpdate(Map<Long, Set<Long>> paramMap,Map<String, Object> schemeFilterMap) {
        this.paramMap = paramMap;

        try (AlgoContext context = Algo.newContext()) {
            // Must precede getDestCostRecordDS, which reads currentPeriods.
            init();
            log.info("CostPrice4CostRecordUpdateHelper-取价开始!");
            DynamicObject priceScheme = getPriceScheme(schemeFilterMap);
            if (priceScheme == null)
                throw new KDBizException(ResManager.loadKDString("未找到可用的返工取价配置，出库核算结果可能不准确，请检查“存货核算>核算配置>成本取价配置”。", "CostPrice4CostRecordUpdateHelper_1", "fi-cal-business", new Object[0]));
            String schemeNum = priceScheme.getString("number");

            log.info("CostPrice4CostRecordUpdateHelper-通过取价配置:【" + schemeNum + "】进行取价开始!");
            // 取价配置是否包含按组收发
            boolean groupCost = priceScheme.getBoolean("groupcost");
            // Also fills the instance maps used by later steps; with groupCost the rows carry a
            // type column, 1 for group entries and 0 otherwise.
            DataSet destCostRecordDS = getDestCostRecordDS(groupCost);
            if (destCostRecordDS == null) {
                log.info("CostPrice4CostRecordUpdateHelper-待取价数据为空");
                return null;
            }
            if (groupCost) { //取价配置里包含了按组收发
                // 金额为0的无源单据不参加组取价
                DataSet[] splitDS = destCostRecordDS.splitByFilter(new String[] { "type = 0 and invscheme.zerocost = FALSE", "type = 1 and ischargeoff = TRUE", "type = 1 and ischargeoff = FALSE" }, false);
                // Non-group rows whose scheme does not mark zero cost are priced through the
                // scheme rows, as in the non-group branch; group rows are split by the charge-off
                // flag and updated in two separate calls, ordinary ones first.
                DataSet notGroupAndSrcDS = splitDS[0];
                DataSet destChargeOffDS = splitDS[1];
                DataSet destNotChargeOffDS = splitDS[2];
                getCostPrice(priceScheme, notGroupAndSrcDS);
                // Group results are not added to costPriceResultInfoMap or failMap, so they do not
                // affect the returned message; the returned string is only logged.
                String destNotChargeHasPrice = getGroupPrice(destNotChargeOffDS);
                log.info("CostPrice4CostRecordUpdateHelper-普通目标单"+destNotChargeHasPrice);
                String destChargeHasPrice = getGroupPrice(destChargeOffDS);
                log.info("CostPrice4CostRecordUpdateHelper-冲销目标单"+destChargeHasPrice);
            } else {
                // 金额为0的无源单据不参加取价
                destCostRecordDS = destCostRecordDS.where("invscheme.zerocost = FALSE");
                getCostPrice(priceScheme, destCostRecordDS);
            }
            // By now getCostPrice has written its results; the map reports only entries that no
            // scheme row priced.
            return getResultMap();
        } catch (Exception e) {
            log.error("CostPrice4CostRecordUpdateHelper-返工取价异常", e);
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("success", "0");
            resultMap.put("msg", CommonUtils.getLogMessage(e));
            return resultMap;
        }
    }

    /**
     * Collects costaccount#period to cost-record entry ids and bill entity to bill ids for the
     * given group rows, then hands them, with all cost account ids, to
     * GroupCostUpdate4CostPrice.update. Local maps keep the charge-off and ordinary rows in
     * separate calls.
     */
    private String getGroupPrice(DataSet destDS) {
        Map<String,Set<Long>> dest_costaccountPeriod2CalentryIdMap = new HashMap<>(16);
        Map<String,Set<Long>> dest_entity2BizbillidMap = new HashMap<>(16);
        for (Row row : destDS) {
            Long bizbillid = row.getLong("bizbillid");
            String bizentityobject = row.getString("bizentityobject");
            Long costAccountid = row.getLong("costaccount");
            Long period = row.getLong("period");
            Long calentryid = row.getLong("calentryid");
            Set<Long> calentryids = dest_costaccountPeriod2CalentryIdMap.computeIfAbsent(costAccountid+"#"+period, k -> new HashSet<>(4));
            calentryids.add(calentryid);
            Set<Long> ids = dest_entity2BizbillidMap.computeIfAbsent(bizentityobject, k -> new HashSet<>(6));
            ids.add(bizbillid);
        }
        return GroupCostUpdate4CostPrice.update(dest_entity2BizbillidMap, dest_costaccountPeriod2CalentryIdMap,costAccountIds);
    }

    /**
     * 将取价成功的分录计算标识置为已计算，并设置成本价格来源
     *
     * @param bizBillIds 业务单据id集合，用于分片路由
     * @param costPriceResultInfos 取价结果
     */
    private void updateCostRecordCostIsCalculated(Set<Long> bizBillIds,ArrayList<CostPriceResultInfo> costPriceResultInfos) {
        // One single-value parameter row per successful entry for the batch update.
        List<Object[]> paramsList = new ArrayList<>(16);
        for (CostPriceResultInfo costPriceResultInfo : costPriceResultInfos) {
            boolean isSuccess = costPriceResultInfo.isSuccess();
            long entryId = costPriceResultInfo.getEntryId();
            // 失败的材料成本均为计算,只更新计算成功的分录
            if (isSuccess) {
                paramsList.add(new Object[]{entryId});
            }
        }
        // The hint limits routing of t_cal_calcostrecord to the given business bill ids; it is set
        // only inside the try-with-resources and released when ctx closes.
        ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition(
                        "fbizbillid", FilterType.in_range, bizBillIds
                )
        );
        try (ctx) {
            ctx.set();
            // Skips the database call when no entry was priced.
            if (!paramsList.isEmpty()) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                        "update t_cal_calcostrecordentry set fiscalculated = '1',fcostpricesource = 'G',fdesignatedcost = '0' where fentryid = ?", paramsList);
            }
        }
    }

    /**
     * Rebuilds balances for the cost-record headers of priced entries. Each priced entry id maps
     * to its header through entryId2IdMap, so several entries of one record collapse into one id.
     * The new path passes only those header ids; the older calculator also gets every target entry
     * id, priced or not.
     */
    private void updateBalance() {
        Set<Long> idSet = new HashSet<>(16);
        for (Long entryid : costPriceResultInfoMap.keySet()) {
            idSet.add(entryId2IdMap.get(entryid));
        }
        if (isNewBalance) {
            new BalanceOpInvoker().invokeCostRecordUpdateBalOp(idSet,BalanceSourceEnum.COST_UPDATE_REWORK);
        } else {
            new BalanceCalculator().updateBalance4Others(entryId2IdMap.keySet().toArray(), BalanceSourceEnum.COST_UPDATE_REWORK, idSet);
        }
    }

    /**
     * Success stays "1" when failMap is empty. Otherwise it becomes "0", and msg gets one line per
     * failing cost account that names it as number(name) followed by its material names joined by
     * commas.
     */
    private Map<String, Object> getResultMap() {
        Map<String,Object> resultMap = new HashMap<>(4);
        resultMap.put("success", "1");

        if (failMap.isEmpty()) {
            return resultMap;
        }

        resultMap.put("success","0");
        Map<Long,String> costAccountNameMap = new HashMap<>(16);
        Map<Long,String> materialNameMap = new HashMap<>(16);
        Set<Long> failCostAccountIds = new HashSet<>(16);
        Set<Long> failMaterialIds = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> entry : failMap.entrySet()) {
            failCostAccountIds.add(entry.getKey());
            failMaterialIds.addAll(entry.getValue());
        }

        // Queries only the failing accounts and materials, one query each, to build the
        // number(name) labels.
        DataSet costAccountDS = QueryServiceHelper.queryDataSet(getClass().getName(),"cal_bd_costaccount","id,number,name",new QFilter("id","in",failCostAccountIds).toArray(),null);
        try (costAccountDS){
            for (Row row : costAccountDS) {
                costAccountNameMap.put(row.getLong("id"), row.getString("number") + "(" + row.getString("name") + ")");
            }
        }

        DataSet materialDS = QueryServiceHelper.queryDataSet(getClass().getName(),"bd_material","id,number,name",new QFilter("id","in",failMaterialIds).toArray(),null);
        try (materialDS){
            for (Row row : materialDS) {
                materialNameMap.put(row.getLong("id"), row.getString("number") + "(" + row.getString("name") + ")");
            }
        }

        String errMsg = ResManager.loadKDString("成本账簿“%1$s”，返工物料“%2$s”未取到返工价格。", "CostPrice4CostRecordUpdateHelper_2", "fi-cal-business", new Object[0]);
        Set<String> materialNames = new HashSet<>(16);
        StringBuilder msg = new StringBuilder();
        for (Map.Entry<Long, Set<Long>> entry : failMap.entrySet()) {
            // Cleared for each account, so a line lists only that account's materials and a
            // material repeated within it appears once; the HashSet gives no fixed order.
            materialNames.clear();
            String costAccountName = costAccountNameMap.get(entry.getKey());
            for (Long materialid : entry.getValue()) {
                materialNames.add(materialNameMap.get(materialid));
            }
            // Example: account A with materials M1 and M2 gives one line with A and "M1,M2" (in
            // either order), ending with CRLF.
            msg.append(String.format(errMsg, costAccountName, String.join(",", materialNames))).append("\r\n");
        }
        resultMap.put("msg", msg.toString());
        return resultMap;
    }

    /**
     * 取价
     */
    private void getCostPrice(DynamicObject priceScheme, DataSet destCostRecordDS) {
        // Runs the scheme rows in order. Each row sees only the entries that earlier rows left
        // unpriced, and the loop ends early once none remain. Afterwards the leftovers are
        // recorded in failMap per cost account, and costs, calculated flags and balances are
        // written for everything priced.
        String priceDimension = priceScheme.getString("pricedimension");
        String schemeNum = priceScheme.getString("number");
        Long schemeId = priceScheme.getLong("id");


        try {
            DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");
            Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap = new HashMap<>(16);
            for (DynamicObject schemeRow : entryentitys) {
                // 过滤目标单 是已有目标单 并且未取到价格 再去过滤掉本次不用取价的数据
                Set<Long> currentHasPriceEntryIds = currentSchemePriceInfoMap.keySet();
                // currentSchemePriceInfoMap is filled by the handle calls of earlier rows, so the
                // second row, for example, skips every entry the first row priced.
                if (!currentHasPriceEntryIds.isEmpty()) //目标单 - 未取到价格的数据
                    destCostRecordDS = destCostRecordDS.where(new QFilter("entryid", "not in", currentHasPriceEntryIds).toString());
                Set<Long> materialIds = new HashSet<>(16);
                // Shadows the costAccountIds field: this set holds only the accounts of
                // still-unpriced rows.
                Set<Long> costAccountIds = new HashSet<>(16);
                Set<String> divideBasisStrSet = new HashSet<>(16);
                Set<String> dimensionStrSet = new HashSet<>(16);
                Set<Long> destEntryIds = new HashSet<>(16); //分录id
                // 取得上次的目标单
                DataSet destDSCopy = destCostRecordDS.copy();
                Set<Long> needCostPriceEntryIds = new HashSet<>(4);
                Set<Long> costRecordIds = new HashSet<>(4); //取价单据id
                for (Row row : destDSCopy) {
                    costRecordIds.add(row.getLong("id"));
                    needCostPriceEntryIds.add(row.getLong("entryid"));
                    materialIds.add(row.getLong("material"));
                    costAccountIds.add(row.getLong("costaccount"));
                    divideBasisStrSet.add(row.getString("dividebasis"));
                    dimensionStrSet.add(row.getString("caldimension"));
                    destEntryIds.add(row.getLong("entryid")); //分录id
                }
                if (destEntryIds.isEmpty()) break; //全部认为无合适价格, 目标单已全部取价
                //源单处理，本期入库//如果 源单是物料清单或者和目标单同单 需要设置查询条件
                prepareSrcDataSet(schemeRow);
                // With a price plugin configured, the plugin prices this scheme row and the
                // built-in source query is skipped.
                if (StringUtils.isNotEmpty(costPricePlugin)) {
                    handleCostPricePlugin(needCostPriceEntryIds, costRecordIds.toArray(new Long[0]), currentSchemePriceInfoMap);
                    continue;
                }
                DataSet srcDataSet = getSrcDataSet(schemeRow, costAccountIds, materialIds, bizBillIds, destEntryIds, maxBookdate, schemeId);//传入账簿，物料，业务单据id，目标分录id，最大记账日期，取价配置id
                // No source data for this scheme row: its entries stay unpriced and pass to the
                // next row.
                if (srcDataSet == null) continue;
                //源单
                String costPriceType = getCostPriceType(schemeRow);
                if ("C".equals(costPriceType)) { //只有取价类型为成本价格才需要实际直接源单id是目标单id，否则应该是新的源单id
                    // Renames the source entry id to entryid so the results are keyed by the
                    // target entry it points to.
                    srcDataSet = srcDataSet.select("srcentryid as entryid,costsubelement,billno,baseunit," + currentSrcVarsStr);
                    handleCostPriceResults(srcDataSet, costPriceType, currentSchemePriceInfoMap, schemeNum);
                    continue; //不走按取价维度取价的情况
                }
                DataSet destDsCopy2 = destCostRecordDS.copy(); //使用最新的destCostRecordDS
                //srcDataSet 关键数据更改为源单id，其中源单id是目标单对应分录id
                handlePriceDimension(priceDimension, destDsCopy2, srcDataSet, divideBasisStrSet, dimensionStrSet, costPriceType, currentSchemePriceInfoMap, schemeNum);
            }
            // Moves this call's results into the instance map that the write-back steps and
            // updateBalance read.
            costPriceResultInfoMap.putAll(currentSchemePriceInfoMap);
            // 再去掉没有成功的
            if (!costPriceResultInfoMap.isEmpty()) //剩下的即为最后都没取到价的
                destCostRecordDS = destCostRecordDS.where(new QFilter("entryid", "not in", costPriceResultInfoMap.keySet()).toString());
            // 存在匹配不到的情况，需要记录再整个任务结束时一起返回出来 收集没有取到价格的分录
            for (Row row : destCostRecordDS) {
                Long costAccountId = row.getLong("costaccount");
                Long materialId = row.getLong("material");
                Set<Long> materialIds = failMap.computeIfAbsent(costAccountId, k -> new HashSet<>(16));
                materialIds.add(materialId);
            }
            log.info("CostPrice4CostRecordUpdateHelper-通过取价配置:" + priceScheme.getString("number") + "进行取价结束!");
            log.info("返工取价结果为" + costPriceResultInfoMap);
            // 回写发出成本到成本核算主表及成本核算分录表
            updateCostRecordCost(bizBillIds, entryBaseQtyMap, entryAmtPrecision, new ArrayList<>(costPriceResultInfoMap.values()));
            // 更新成本核算分录是否已匹配材料成本属性
            updateCostRecordCostIsCalculated(bizBillIds, new ArrayList<>(costPriceResultInfoMap.values()));
            // Runs last, after costs and flags are written, and works from the keys of
            // costPriceResultInfoMap.
            updateBalance();
        } catch (Exception e) {
            log.error("CostPrice4CostRecordUpdateHelper-返工取价异常", e);
            // Rethrown after logging; getPriceAndUpdate catches it and returns success "0".
            throw e;
        }
    }

    /**
     * Builds one ORM input per cost account that has a current period. Each input filters rework
     * (isrework 1), non-voucher entries booked within that period and, when given, the listed
     * materials. Returns null when no input is left.
     */
    private DataSet getDestCostRecordDS(boolean groupCost) {
        List<OrmInput> inputList = new ArrayList<>(16);
        for (Map.Entry<Long, Set<Long>> param:paramMap.entrySet()) {
            Long costAccountId = param.getKey();
            QFilter destFilter = new QFilter("costaccount", "=", costAccountId);
            Set<Long> materialIds = param.getValue();
            // A null or empty material set means no material filter.
            if(materialIds!=null&&!materialIds.isEmpty())
                destFilter.and("entry.material","in",param.getValue());
            destFilter.and("entry.isrework","=","1");

            destFilter.and("isvoucher","=", Boolean.FALSE);

            DynamicObject period = currentPeriods.get(costAccountId);
            if (period != null) {
                Date begindate = period.getDate("begindate");
                Date enddate = period.getDate("enddate");
                destFilter.and("bookdate", ">=", begindate);
                destFilter.and("bookdate", "<=", enddate);
            } else
                continue;
            inputList.add(new OrmInput(getClass().getName(), "cal_costrecord", selectFields("dest") + ",localcurrency.amtprecision,entry.baseqty", destFilter.toArray()));
        }

        if (!inputList.isEmpty()) {
            Algo algo = Algo.create(getClass().getName());
            DataSet destCostRecordDS = algo.createDataSet(inputList.toArray(new OrmInput[inputList.size()]));

            // Iterated through a copy so the original can still be joined and returned.
            DataSet copy = destCostRecordDS.copy();
            for (Row row : copy) {
                Long bizbillid = row.getLong("bizbillid");
                String bizentityobject = row.getString("bizentityobject");
                Long costAccountid = row.getLong("costaccount");
                Long period = row.getLong("period");
                Long calentryid = row.getLong("calentryid");
                Date bookdate = row.getDate("bookdate");
                if (minBookdate == null || minBookdate.after(bookdate)){
                    minBookdate = bookdate;
                }
                if (maxBookdate == null || maxBookdate.before(bookdate)) {
                    maxBookdate = bookdate;
                }
                // The key is costaccount#period, for example 1001 and 5 give "1001#5";
                // getGroupDataSet splits it on # to rebuild both filters.
                Set<Long> calentryids = costaccountPeriod2CalentryIdMap.computeIfAbsent(costAccountid+"#"+period, k -> new HashSet<>(4));
                calentryids.add(calentryid);
                Set<Long> ids = entity2BizbillidMap.computeIfAbsent(bizentityobject, k -> new HashSet<>(6));
                ids.add(bizbillid);
                bizBillIds.add(bizbillid);
                // If an entry id appears twice, these per-entry values are overwritten and keep
                // the last row's value.
                entryAmtPrecision.put(row.getLong("entryid"),row.getInteger("localcurrency.amtprecision"));
                entryBaseQtyMap.put(row.getLong("entryid"),row.getBigDecimal("entry.baseqty"));
                entryId2IdMap.put(row.getLong("entryid"),row.getLong("id"));
            }

            if (groupCost) {
                //加入type = 1是业务组，type=0非业务组
                DataSet groupDataSet = getGroupDataSet();
                // Reduces the group records to one per entry; an entry with both a type 0 and a
                // type 1 record gets type 1.
                groupDataSet = groupDataSet.groupBy(new String[]{"costrecordentryid"}).max("Int(type)","type").finish();
                String[] fieldNames = destCostRecordDS.getRowMeta().getFieldNames();
                // The left join keeps entries without a group record; their type comes back null
                // and the next select turns it into 0.
                destCostRecordDS = destCostRecordDS.join(groupDataSet, JoinType.LEFT).on("entryid", "costrecordentryid").select(fieldNames, new String[]{"type"}).finish();
                destCostRecordDS = destCostRecordDS.select(String.join(",", fieldNames) + ",case when type is null then 0 else type end as type");
            }

            return destCostRecordDS;
        }
        return null;
    }

    /**
     * 获取组收发记录
     */
    private DataSet getGroupDataSet() {
        //若是业务组
        if (AcctGroupModelHelper.isBizGroupModel()) {
            // In the business-group model the records come from BizGroupRecordBuilder, keyed by
            // bill entity and bill ids, and are trimmed to the two join columns.
            DataSet dataSet = new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(entity2BizbillidMap);
            dataSet = dataSet.select("type,costrecordentryid");
            return dataSet;
        }

        // Otherwise there is one grouprecord query per cost account and period, limited to that
        // pair's cost-record entry ids.
        List<Input> inputs = new ArrayList<>(4);
        for (Map.Entry<String, Set<Long>> entry : costaccountPeriod2CalentryIdMap.entrySet()) {
            String[] costaccountPeriod = entry.getKey().split("#");
            Set<Long> calentryids = entry.getValue();
            QFilter filter = new QFilter("entryentity.costaccount", "=", Long.valueOf(costaccountPeriod[0]));
            filter.and("entryentity.period", "=", Long.valueOf(costaccountPeriod[1]));
            filter.and("entryentity.calentryid", "in", calentryids);
            OrmInput input = new OrmInput(GroupCostUpdate4CostPrice.class.getName(), "cal_account_grouprecord",
                    "entryentity.type as type, entryentity.costrecordentryid as costrecordentryid", filter.toArray()
            );
            inputs.add(input);
        }
        if (inputs.isEmpty()) {
            // With no keys, an empty dataset with the same columns is returned so the groupBy and
            // join in getDestCostRecordDS still run.
            RowMeta rowMeta = ORM.create().createRowMeta("cal_account_grouprecord",
                    "entryentity.type as type, entryentity.costrecordentryid as costrecordentryid");
            return Algo.create(getClass().getName()).createDataSet(new ArrayList<>(16), rowMeta);
        }

        DataSet dataSet = Algo.create(GroupCostUpdate4CostPrice.class.getName()).createDataSet(inputs.toArray(new Input[0]));

        return dataSet;
    }

    /**
     * Collects the cost account ids and loads their current periods; must run before
     * getDestCostRecordDS.
     */
    private void init() {
        for (Map.Entry<Long, Set<Long>> param:paramMap.entrySet()){
            costAccountIds.add(param.getKey());
        }
        currentPeriods = PeriodHelper.getCurrentPeriods(costAccountIds);
    }

    /**
     * Loads the single enabled scheme that matches the entity and price object from the filter
     * map; returns null when none matches, which getPriceAndUpdate turns into an error.
     */
    private DynamicObject getPriceScheme(Map<String, Object> schemeFilterMap) {
        String entityobject = (String) schemeFilterMap.get("entityobject");
        String priceobject = (String) schemeFilterMap.get("priceobject");
        QFilter priceSchemeFilter = new QFilter("entityobject", "=", entityobject).and("priceobject", "=", priceobject);
        priceSchemeFilter.and("enable", "=", "1");

        return BusinessDataServiceHelper.loadSingle("cal_pricescheme", "id,name,number,groupcost,entityobject,billfilter_tag,pricedimension,entry.costprice,entry.pricedisplay,entry.srcprice,entry.destprice", priceSchemeFilter.toArray()); //获取取价配置
    }
}
