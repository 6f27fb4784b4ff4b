/*
 * Computes a day-average unit cost for each cost accounting org and material, covering the span
 * from the start of the org's current period through the valuation date. Each org is mapped to one
 * cost account, and accounts are grouped by their current period. For each group, the opening
 * balance, posted cost records and cost adjustment entries are read into one shared seven-column
 * layout. The rows are combined, summed per account, org and material, and cost is then divided by
 * quantity. getDayAvgPrice moves the stored valuation date forward one day, and the record and
 * adjustment filters later read that date as their exclusive upper bound.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * <li>取期初成本和入库成本之和 [入库成本包括：入库执行&调整单入库]  的分录调整金额 sum(变动成本)
 * <li>取期初数量+入库数量之和 sum[批次]
 * <li>例： (期初成本+入库成本+调整成本)/(期初数量+入库数量) --> (该成本核算组织的从期间开始日到估值日期当天)
 *
 */
public class DayAvgPriceHelper {

    private static Log log = LogFactory.getLog(DayAvgPriceHelper.class);
    /**
     * Dimension condition as given by the caller, using balance-table property names;
     * buildBalFilter applies it unchanged.
     */
    private final QFilter dimFilter;
    /**
     * Copy of dimFilter with every property renamed to its path under the cost record entry, built
     * once in the constructor.
     */
    private QFilter costRecDimFilter = null;
    /**
     * Copy of dimFilter with every property renamed to its path under the cost adjustment entry.
     */
    private QFilter adjDimFilter = null;


    private Set<Long> calOrgIds; //成本核算组织
    /**
     * Valuation date. getDayAvgPrice replaces it with the following day, and the date filters then
     * use it with "<".
     */
    private Date calDate; //估值日期
    private Set<Long> matIds; //物料IDs
    /**
     * Read once per instance and decides the opening-balance source: cal_bal through getNewBalDs,
     * or cal_balance through addOldBalInput.
     */
    private final boolean isNewBalance = CalBalanceModelHelper.isNewBalance(); //是否新余额模型
    /**
     * Business types whose cost records are left out of the receipt totals; when it is null or
     * empty, no such condition is added.
     */
    private final Set<Long> notUpdateBalBizTypeIds = CommonSettingHelper.getNotUpdBalBizType();
    /**
     * Final grouping key, so each account, org and material ends up with exactly one row before
     * the division.
     */
    private final String[] groupDim = new String[]{"costaccount", "calorg", "material"};
    /**
     * Adjustment create types that are excluded from the adjusted cost.
     */
    private static final String[] DIFF_BILLTYPE = new String[]{"G", "H", "K"};

    public DayAvgPriceHelper(Set<Long> calOrgIds, Date calDate, Set<Long> matIds, QFilter dimFilter) {
        this.calOrgIds = calOrgIds;
        this.calDate = calDate;
        this.matIds = matIds;
        this.dimFilter = dimFilter;
        this.costRecDimFilter = getCostRecDimFilter(dimFilter);
        // Both renamed filters are built here, before any query runs, so every later query of this
        // instance shares them.
        this.adjDimFilter = getAdjDimFilter(dimFilter);
    }

    public Map<String, BigDecimal> getDayAvgPrice() {
        //记录区间：期间开始日~估值日期（含当天），故取估值日期后一天作为上限
        calDate = DateUtils.addDateTime(calDate, Calendar.DATE, 1);
        //获取 成本核算组织 -> 成本账簿ID
        Map<Long, Long> calOrgIdAcctIdMap = getAcctIdByCalOrgId(calOrgIds);
        //获取 成本账簿ID -> 当前执行期间
        Map<Long, DynamicObject> acctIdPeriodDycMap = PeriodHelper.getCurrentPeriods(new HashSet<Long>(calOrgIdAcctIdMap.values()));
        // 获取期间 -> 账簿ID，一个期间可能对应多个账簿ID
        Map<Long, Set<Long>> periodIdAcctIdsMap = getPeriodIdAcctIdsMap(acctIdPeriodDycMap);
        // Rows from the opening balance, receipts and adjustments arrive as separate rows with
        // zeros in the columns they do not fill.
        DataSet allDs = getAllDs(acctIdPeriodDycMap, periodIdAcctIdsMap);
        // Summing merges those rows. For example, a balance row (qty 100, cost 1000) plus a record
        // row (qty 50, cost 500) gives qty 100/50 and cost 1000/500 on a single row.
        allDs = allDs.groupBy(groupDim).sum("periodendactualcost").sum("reccost").sum("periodendqty").sum("recqty").finish();
        //记录区间计算日均单价
        Map<String, BigDecimal> calOrgMatAvgPriceMap = getCalOrgMatAvgPriceMap(allDs);
        return calOrgMatAvgPriceMap;
    }

    //根据入参dimFilter，获取调整单维度过滤
    private QFilter getAdjDimFilter(QFilter dimFilter) {
        if (dimFilter == null) return null;
        // Properties are renamed on the object returned by copy(); the original dimFilter is still
        // applied unrenamed to the balance tables.
        QFilter adjDimF = dimFilter.copy();
        String property = adjDimF.getProperty();
        String fieldPath = CommonUtils.getFieldPath("cal_costadjust_subentity", property);
        adjDimF.__setProperty(fieldPath);
        // Nested conditions get the same renaming, so compound conditions are rewritten in full
        // and not only at the root.
        List<QFilter.QFilterNest> nests = adjDimF.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter curFilter = nest.getFilter();
            String curProperty = curFilter.getProperty();
            String curFieldPath = CommonUtils.getFieldPath("cal_costadjust_subentity", curProperty);
            curFilter.__setProperty(curFieldPath);
        }
        return adjDimF;
    }

    //根据入参dimFilter，获取成本记录维度过滤
    private QFilter getCostRecDimFilter(QFilter dimFilter) {
        if (dimFilter == null) return null;
        // Same rewriting as the adjustment filter, but it maps property names onto the cost record
        // entry.
        QFilter costRecDimF = dimFilter.copy();
        String property = costRecDimF.getProperty();
        String fieldPath = CommonUtils.getFieldPath("cal_costrecord_subentity", property);
        costRecDimF.__setProperty(fieldPath);
        List<QFilter.QFilterNest> nests = costRecDimF.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter curFilter = nest.getFilter();
            String curProperty = curFilter.getProperty();
            String curFieldPath = CommonUtils.getFieldPath("cal_costrecord_subentity", curProperty);
            curFilter.__setProperty(curFieldPath);
        }
        return costRecDimF;
    }

    //周期期初成本 + 成本记录 + 成本调整
    private DataSet getAllDs(Map<Long, DynamicObject> acctIdPeriodDycMap, Map<Long, Set<Long>> periodIdAcctIdsMap) {
        List<OrmInput> inputs = new ArrayList<OrmInput>(16);
        //记录区间计算
        for (Set<Long> acctIds : periodIdAcctIdsMap.values()) {
            // Every account in this set shares the same current period pk, so the period of the
            // first account holds for the whole set.
            DynamicObject periodDyc = acctIdPeriodDycMap.get(acctIds.iterator().next());
            Date periodFirstDate = periodDyc.getDate("begindate");
            // Adds nothing under the new balance model; in that case getNewBalDs supplies the
            // opening balances instead.
            addOldBalInput(inputs, acctIds, periodDyc);
            addCostRecInput(inputs, acctIds, periodFirstDate);
            addAdjInput(inputs, acctIds, periodFirstDate);
        }
        // All inputs use the same column names and BigDecimal types, so they can be read into a
        // single dataset.
        DataSet allDs = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
        DataSet newBalDs = getNewBalDs(acctIdPeriodDycMap, periodIdAcctIdsMap);
        if (newBalDs != null) {
            // Projects the cal_bal rows onto the exact column list of allDs so that the union sees
            // matching columns.
            newBalDs = newBalDs.select(allDs.getRowMeta().getFieldNames());
            allDs = allDs.union(newBalDs);
        }
        return allDs;
    }

    //如果是新余额模型，则需获取 cal_bal
    private DataSet getNewBalDs(Map<Long, DynamicObject> acctIdPeriodDycMap, Map<Long, Set<Long>> periodIdAcctIdsMap) {
        // A null return tells getAllDs to skip the union step.
        if (!isNewBalance) return null;

        DataSet newBalDs = null;
        List<OrmInput> newBalInputs = new ArrayList<OrmInput>(16);
        String dimFields = CalBalanceModelHelper.getDimFields(false);
        StringBuilder selSB = new StringBuilder();
        selSB.append(dimFields).append(",calorg,baseqty_bal periodendqty,actualcost_bal periodendactualcost,"
                + "0.0 recqty, 0.0 reccost");
        RowMeta newBalRowMeta = ORM.create().createRowMeta("cal_bal", selSB.toString());
        // The literal and balance columns are set to BigDecimal so that they match the other
        // inputs during union and summing.
        newBalRowMeta.getField("recqty").setDataType(DataType.BigDecimalType);
        newBalRowMeta.getField("reccost").setDataType(DataType.BigDecimalType);
        newBalRowMeta.getField("periodendqty").setDataType(DataType.BigDecimalType);
        newBalRowMeta.getField("periodendactualcost").setDataType(DataType.BigDecimalType);

        //新余额 cal_bal: 按当前期间查询余额
        for (Set<Long> acctIds : periodIdAcctIdsMap.values()) {
            DynamicObject periodDyc = acctIdPeriodDycMap.get(acctIds.iterator().next());
            int periodYear = periodDyc.getInt("periodyear");
            int periodNum = periodDyc.getInt("periodnumber");
            // Encodes the period as year*100+number; year Y with number 5 gives Y*100+5, so every
            // period of year Y sorts below every period of year Y+1.
            int period = periodYear * 100 + periodNum;
            QFilter balF = buildBalFilter(period, acctIds);

            OrmInput newBalInput = new OrmInput(this.getClass().getName(), "cal_bal",
                    selSB.toString(), balF.toArray(), newBalRowMeta);
            newBalInputs.add(newBalInput);
        }

        newBalDs = Algo.create(this.getClass().getName()).createDataSet(newBalInputs.toArray(new OrmInput[0]));
        String[] split = (dimFields + ",calorg").split(",");
        // Collapses the cal_bal rows per dimension combination and org, taking the maximum of the
        // quantity and summing the amounts.
        newBalDs = newBalDs.groupBy(split).max("periodendqty").sum("periodendactualcost").sum("recqty").sum("reccost").finish();
        return newBalDs;
    }

    //获取 期间 -> 账簿ID，一个期间可能对应多个账簿ID
    private Map<Long, Set<Long>> getPeriodIdAcctIdsMap(Map<Long, DynamicObject> acctIdPeriodDycMap) {
        Map<Long, Set<Long>> periodIdAcctIdsMap = new HashMap<Long, Set<Long>>(16);
        for (Map.Entry<Long, DynamicObject> acctIdPeriodDycEnt : acctIdPeriodDycMap.entrySet()) {
            DynamicObject periodDyc = acctIdPeriodDycEnt.getValue();
            // Accounts whose current period has the same pk share one set, so each distinct period
            // is queried only once.
            Set<Long> acctIds = periodIdAcctIdsMap.computeIfAbsent((Long) periodDyc.getPkValue(), k -> new HashSet<Long>(16));
            acctIds.add(acctIdPeriodDycEnt.getKey());
        }
        return periodIdAcctIdsMap;
    }

    // 获取 成本核算组织 -> 成本账簿ID
    private Map<Long, Long> getAcctIdByCalOrgId(Set<Long> calOrgIds) {
        Map<Long, Long> calOrgIdAcctIdMap = new HashMap<Long, Long>(16);
        QFilter calOrgF = new QFilter("calorg", "in", calOrgIds);
        calOrgF.and(new QFilter("enable", "=", Boolean.TRUE));
        DataSet costAcctDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                "id,calorg,ismainaccount", calOrgF.toArray(), "ismainaccount desc");
        for (Row row : costAcctDs) {
            Long calOrgId = row.getLong("calorg");
            Long acctId = row.getLong("id");
            Boolean isMainAcct = row.getBoolean("ismainaccount");
            boolean isNotAdded = !calOrgIdAcctIdMap.containsKey(calOrgId);
            // A main account always takes the slot for its org. Otherwise the first account seen
            // is kept, so an org with no main account gets its first returned account.
            if (isMainAcct || isNotAdded) {
                calOrgIdAcctIdMap.put(calOrgId, acctId);
            }
        }
        log.info("DayAvgPriceHelper-acctIdCalOrdIdMap==>{}", calOrgIdAcctIdMap);
        return calOrgIdAcctIdMap;
    }

    // 余额查询过滤
    private QFilter buildBalFilter(Integer periodNum, Set<Long> acctIds) {
        QFilter balF = new QFilter("costaccount", "in", acctIds);
        // Matches balance rows that began in an earlier period and are still valid in the current
        // one, which gives the balance carried into the current period.
        QFilter periodF = new QFilter("period", "<", periodNum);
        periodF.and("endperiod", ">=", periodNum);
        balF.and(periodF);
        QFilter matIdF = new QFilter("material", "in", this.matIds);//材料过滤
        balF.and(matIdF);
        balF.and(dimFilter);//维度过滤
        return balF;
    }

    //cal_balance
    private void addOldBalInput(List<OrmInput> inputs, Set<Long> acctIds, DynamicObject periodDyc) {
        if (isNewBalance) return;

        int periodYear = periodDyc.getInt("periodyear");
        int periodNum = periodDyc.getInt("periodnumber");
        // Same Y*100+number period encoding that getNewBalDs uses.
        int period = periodYear * 100 + periodNum;
        QFilter balF = buildBalFilter(period, acctIds);

        String sels = "costaccount,calorg,material,periodendqty,periodendactualcost,"
                + "0.0 recqty, 0.0 reccost";
        RowMeta rowMeta = ORM.create().createRowMeta("cal_balance", sels);
        rowMeta.getField("recqty").setDataType(DataType.BigDecimalType);
        rowMeta.getField("reccost").setDataType(DataType.BigDecimalType);
        rowMeta.getField("periodendqty").setDataType(DataType.BigDecimalType);
        rowMeta.getField("periodendactualcost").setDataType(DataType.BigDecimalType);
        OrmInput balInput = new OrmInput(this.getClass().getName(), "cal_balance", sels, balF.toArray(), rowMeta);
        inputs.add(balInput);
    }

    //cal_costrecord  1.账簿 2.业务日期 3.物料是计算物料
    // 4.分录.队列类型
    private void addCostRecInput(List<OrmInput> inputs, Set<Long> acctIds, Date periodFirstDate) {
        QFilter costRecF = new QFilter("bookdate", ">=", periodFirstDate);
        // The upper bound is the shifted calDate, so records booked on the valuation day itself
        // are included.
        costRecF.and(new QFilter("bookdate", "<", calDate));
        costRecF.and("costaccount", "in", acctIds);
        // Opening-entry bills and split-created records are excluded, along with the listed
        // business types, so that they are not added on top of the balance.
        costRecF.and("isinitbill", "=", Boolean.FALSE);
        costRecF.and("issplitcreate", "=", Boolean.FALSE);
        if (notUpdateBalBizTypeIds != null && !notUpdateBalBizTypeIds.isEmpty()) {
            costRecF.and("biztype", "not in", notUpdateBalBizTypeIds);
        }
        // Only records with bill status "C" and entry queue type "0" are counted.
        costRecF.and(new QFilter("billstatus", "=", "C"));
        costRecF.and(new QFilter("entry.material", "in", this.matIds));
        costRecF.and(costRecDimFilter);
        costRecF.and(new QFilter("entry.queuetype", "=", "0"));

        String costRecSel = "costaccount,calorg,entry.material material,0.0 periodendqty,"
                + "0.0 periodendactualcost,entry.baseqty*entry.signnum recqty, entry.actualcost*entry.signnum reccost";
        RowMeta costRecRowMeta = ORM.create().createRowMeta("cal_costrecord", costRecSel);
        costRecRowMeta.getField("recqty").setDataType(DataType.BigDecimalType);
        costRecRowMeta.getField("reccost").setDataType(DataType.BigDecimalType);
        costRecRowMeta.getField("periodendqty").setDataType(DataType.BigDecimalType);
        costRecRowMeta.getField("periodendactualcost").setDataType(DataType.BigDecimalType);
        OrmInput recInput = new OrmInput(this.getClass().getName(), "cal_costrecord", costRecSel, costRecF.toArray(),
                costRecRowMeta);
        inputs.add(recInput);
        log.info("DayAvgPriceHelper-filter-addCostRecInput==>{}", costRecF);
    }

    //cal_costadjustbill  1.账簿 2.业务日期 3.物料是计算物料
    // 4.差异类型  5.生成类型 6.分录.队列类型
    private void addAdjInput(List<OrmInput> inputs, Set<Long> acctIds, Date periodFirstDate) {
        QFilter adjF = new QFilter("bookdate", ">=", periodFirstDate);
        // Uses the same half-open date range as the cost records.
        adjF.and(new QFilter("bookdate", "<", calDate));
        adjF.and("costaccount", "in", acctIds);
        adjF.and("createtype", "not in", DIFF_BILLTYPE);
        // Only adjustments with difftype "B" that update cost are taken.
        adjF.and("difftype", "=", "B");
        adjF.and("isupdatecost", "=", Boolean.TRUE);
        adjF.and(new QFilter("entryentity.material", "in", this.matIds));

        adjF.and(adjDimFilter);
        adjF.and(new QFilter("entryentity.queuetype", "=", "0"));
        String adjSel = "costaccount,calorg,entryentity.material material,0.0 periodendqty,"
                + "0.0 periodendactualcost,0.0 recqty, entryentity.adjustamt*entryentity.signnum reccost";
        RowMeta adjRowMeta = ORM.create().createRowMeta("cal_costadjustbill", adjSel);
        adjRowMeta.getField("recqty").setDataType(DataType.BigDecimalType);
        adjRowMeta.getField("reccost").setDataType(DataType.BigDecimalType);
        adjRowMeta.getField("periodendqty").setDataType(DataType.BigDecimalType);
        adjRowMeta.getField("periodendactualcost").setDataType(DataType.BigDecimalType);
        OrmInput adjInput = new OrmInput(this.getClass().getName(), "cal_costadjustbill", adjSel, adjF.toArray(),
                adjRowMeta);
        inputs.add(adjInput);
        log.info("DayAvgPriceHelper-filter-addAdjInput==>{}", adjF);
    }

    //计算记录区间日均单价
    private Map<String, BigDecimal> getCalOrgMatAvgPriceMap(DataSet allDs) {
        Map<String, BigDecimal> calOrgMatAvgPriceMap = new HashMap<String, BigDecimal>(16);
        for (Row row : allDs) {
            Long calOrgId = row.getLong("calorg");
            Long matId = row.getLong("material");
            // The key leaves out the account; because each org was mapped to a single account, it
            // identifies one org and material pair.
            String key = calOrgId + "," + matId;
            BigDecimal beginCost = row.getBigDecimal("periodendactualcost");
            BigDecimal recCost = row.getBigDecimal("reccost");
            BigDecimal beginQty = row.getBigDecimal("periodendqty");
            BigDecimal recQty = row.getBigDecimal("recqty");
            BigDecimal beginAndRecCost = beginCost.add(recCost);
            BigDecimal beginAndRecQty = beginQty.add(recQty);
            // A zero total quantity returns zero instead of dividing. For example, cost 1000+500
            // over qty 100+50 gives 10.0000000000 at scale 10, using HALF_UP rounding.
            BigDecimal avgPrice = beginAndRecQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                    beginAndRecCost.divide(beginAndRecQty, 10, RoundingMode.HALF_UP);
            // Materials that have no balance, record or adjustment row get no key at all.
            calOrgMatAvgPriceMap.put(key, avgPrice);
        }
        return calOrgMatAvgPriceMap;
    }

}
