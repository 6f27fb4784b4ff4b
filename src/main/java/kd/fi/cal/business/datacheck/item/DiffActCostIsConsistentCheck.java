/*
 * Checks, for each cost account, that the differences posted on standard cost difference bills for
 * outbound entries match a weighted-average rate over opening and inbound quantities and
 * differences. collectExceptionObj builds one dataset each for opening balances, current inbound
 * and outbound quantities, and inbound and outbound difference amounts. It unions them into six
 * measures per allocation-dimension key, recomputes the expected outbound and closing differences,
 * and compares both to a configured tolerance. Failing keys are traced back to difference bill
 * entries and returned as ExceptionObj rows. getCommonFilter supplies the period or date window
 * that every query shares, and getGroupDataSet lets keys whose outbound entries all belong to
 * business groups be skipped.
 */
package kd.fi.cal.business.datacheck.item;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.funtion.DealAlgoNoUpdateCalFields;
import kd.fi.cal.business.datacheck.funtion.DiffActCostIsAllGroupFunction;
import kd.fi.cal.business.datacheck.helper.DiffAllocationCheckHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;

public class DiffActCostIsConsistentCheck implements IDataCheck {

    private static Log logger = LogFactory.getLog(DiffActCostIsConsistentCheck.class);

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        if (param.getCostAccount() == null || param.getCostAccount().isEmpty()) {
            // An empty or missing cost account list is replaced with every valid cost account, so
            // the loop below always has accounts to check.
            param.setCostAccount(DiffAllocationCheckHelper.getAllValidCostAccount());
        }
        List<ExceptionObj> result = new ArrayList<>();
        // Tolerance for both comparisons; a difference exactly equal to it is not reported.
        BigDecimal range = CalDbParamServiceHelper.getBigDecimal("alloc_diff_range");
        // These four collections are shared by all cost accounts and are only written to the log
        // after the loop.
        Set<String> logTotalInComeDiffTotalInComeQtyZeroKeys = new HashSet<>(16);
        List<List<Object>> logCheckInfos = new ArrayList<>(16);
        Set<Long> logOrgIds = new HashSet<>(16);
        Set<Long> logEntryIdSet = new HashSet<>(500);
        //对成本账簿循环，方便精度取值
        for (Long costAccount : param.getCostAccount()) {
            long calOrg = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg", new QFilter[]{new QFilter("id", "=", costAccount)}).getLong("calorg");
            // A non-empty calorg list in the parameter skips any cost account whose accounting org
            // is not in it.
            if (param.getCalorg() != null && param.getCalorg().size() > 0 && !param.getCalorg().contains(calOrg)) {
                continue;
            }

            // An org with no allocation dimensions cannot be grouped, so its ID is kept for the
            // log and the account is skipped.
            if (ParamsHelper.getAppParam(calOrg, "diffalloccols") == null) {
                //核算组织未设置分摊维度
                logOrgIds.add(calOrg);
                continue;
            }
            // A null precision means the cost account row was not found, and the account is then
            // skipped.
            Integer amtPrecision = getCurrencyByCostAccountId(costAccount);
            if (amtPrecision == null) {
                continue;
            }
            List<Long> invBillIdList = new ArrayList<>(50000);
            Set<Object> materials = new HashSet<>(1000);
            //获取分摊维度
            String diffAllocDims = (ParamsHelper.getAppParam(calOrg, "diffalloccols").toString() + "costaccount,material").substring(1);
            DataSet costRecordDs = getCostRecordDataSet(param, costAccount, diffAllocDims);
            // Queue type 0 is counted as inbound and 1 as outbound; each branch projects the same
            // six measure columns in the same order so the later unions line up.
            DataSet currentInQtyDs = costRecordDs.filter("queuetype = '0'")
                    .groupBy(diffAllocDims.split(",")).sum("baseqty").finish()
                    .select(diffAllocDims + ",0 as periodBeginQty,baseqty as inQty,0 as outQty,0 as periodBeginDiff,0 as inDiff,0 as outDiff");
            DataSet currentOutQtyDs = costRecordDs.filter("queuetype = '1'")
                    .groupBy(diffAllocDims.split(",")).sum("baseqty").finish()
                    .select(diffAllocDims + ",0 as periodBeginQty,0 as inQty,baseqty as outQty,0 as periodBeginDiff,0 as inDiff,0 as outDiff");
            //入库和出库的差异金额
            DataSet stdCostDiffDs = getStdCostDiffBillDataSet(param, costAccount, diffAllocDims);
            // Only outbound difference bill entries are used to map dimension keys to entry IDs
            // and to collect inventory bill entries for the business-group lookup.
            DataSet checkGroupDs = stdCostDiffDs.copy().filter("queuetype =\'1\'");
            Map<String, Long> allocDimsIdMap = new HashMap<>(500);
            for (Row row : checkGroupDs.copy()) {
                // The key joins the dimension values with "@" and drops the trailing separator, so
                // values 1 and 2 give "1@2"; it must be built the same way as in the result loop
                // so lookups match.
                StringBuilder key = new StringBuilder();
                for (String group : diffAllocDims.split(",")) {
                    key.append(row.getString(group)).append("@");
                }
                // When several entries share a key, the last one read wins.
                allocDimsIdMap.put(key.substring(0, key.toString().length() - 1), row.getLong("entryid"));
                // Only entries with create type W contribute inventory bill entry IDs and
                // materials to the group query.
                if ("W".equals(row.getString("createtype"))) {
                    invBillIdList.add(row.getLong("invbillentryid"));
                    materials.add(row.getLong("material"));
                }
            }
            Set<String> allGroupDims = new HashSet<>(100);
            // In the non-model path an empty ID list yields null here, which skips the group
            // check.
            DataSet groupDs = getGroupDataSet(invBillIdList, costAccount, materials);
            if (groupDs != null) {
                // The left join keeps every outbound entry and leaves groupid null where no group
                // record matches.
                DataSet calcAmtDs = checkGroupDs.leftJoin(groupDs).on("invbillentryid", "costrecordentryid")
                        .select(stdCostDiffDs.getRowMeta().getFieldNames(), new String[]{"groupid"}).finish();
                calcAmtDs = calcAmtDs.groupBy(diffAllocDims.split(",")).reduceGroup(
                        new DiffActCostIsAllGroupFunction(diffAllocDims, calcAmtDs.getRowMeta(), allGroupDims));
                // The returned count is discarded; the call drives the grouped rows through
                // DiffActCostIsAllGroupFunction, which was handed allGroupDims, before that set is
                // read in the loop below.
                calcAmtDs.count("groupid", false);
            }

            DataSet inAdjustAmtDs = stdCostDiffDs.filter("queuetype = '0'")
                    .groupBy(diffAllocDims.split(",")).sum("adjustamt").finish()
                    .select(diffAllocDims + ",0 as periodBeginQty,0 as inQty,0 as outQty,0 as periodBeginDiff,adjustamt as inDiff,0 as outDiff");
            DataSet outAdjustAmtDs = stdCostDiffDs.filter("queuetype = '1'")
                    .groupBy(diffAllocDims.split(",")).sum("adjustamt").finish()
                    .select(diffAllocDims + ",0 as periodBeginQty,0 as inQty,0 as outQty,0 as periodBeginDiff,0 as inDiff,adjustamt as outDiff");
            //期初金额
            DataSet qtyCalBalDs = getCalBalDataSet(param, costAccount, diffAllocDims, true);
            DataSet diffCalBalDs = getCalBalDataSet(param, costAccount, diffAllocDims, false);
            // Opening quantity and opening difference come from two separate balance queries, so
            // each key can appear in up to six unioned rows before the grouping sums them.
            DataSet resultDS = qtyCalBalDs.union(diffCalBalDs)
                    .union(currentInQtyDs)
                    .union(currentOutQtyDs)
                    .union(inAdjustAmtDs)
                    .union(outAdjustAmtDs);
            //分组
            resultDS = resultDS.groupBy(diffAllocDims.split(",")).sum("periodBeginQty")
                    .sum("inQty").sum("outQty").sum("periodBeginDiff").sum("inDiff").sum("outDiff").finish();
            Set<Long> entryIdList = new HashSet<>(500);
            Map<Long, BigDecimal> outDiffMap = new HashMap<>(16);
            Map<Long, BigDecimal> balanceDiffMap = new HashMap<>(16);
            for (Row row : resultDS) {
                StringBuilder key = new StringBuilder();
                for (String group : diffAllocDims.split(",")) {
                    key.append(row.getString(group)).append("@");
                }
                String dimsKey = key.substring(0, key.toString().length() - 1);
                // 全部属于业务组的维度跳过
                if (allGroupDims.contains(dimsKey)) {
                    continue;
                }
                BigDecimal currentInDiff = getZeroValue(row, "inDiff");
                BigDecimal calcDiff = getZeroValue(row, "outDiff");
                BigDecimal beginQtyDiff = getZeroValue(row, "periodBeginQty");
                BigDecimal beginCostDiff = getZeroValue(row, "periodBeginDiff");
                BigDecimal currentInQty = getZeroValue(row, "inQty");
                BigDecimal currentOutQty = getZeroValue(row, "outQty");
                BigDecimal totalInComeDiff = beginCostDiff.add(currentInDiff);
                BigDecimal totalInComeQty = beginQtyDiff.add(currentInQty);
                // Either total being zero would make the rate zero or the division fail, so such
                // keys are only logged.
                if (totalInComeDiff.compareTo(BigDecimal.ZERO) == 0 || totalInComeQty.compareTo(BigDecimal.ZERO) == 0) {
                    logTotalInComeDiffTotalInComeQtyZeroKeys.add(dimsKey);
                    continue;
                }
                // Example: opening qty 10 and diff 30, inbound qty 20 and diff 60 give a rate of
                // 90/30 = 3; outbound qty 12 gives an expected outbound diff of 36 and a closing
                // diff of 18*3 = 54.
                BigDecimal diffRate = totalInComeDiff.divide(totalInComeQty, 10, RoundingMode.HALF_UP);
                BigDecimal resultDiffAmt = diffRate.multiply(currentOutQty).setScale(amtPrecision, RoundingMode.HALF_UP);
                BigDecimal balanceDiffAmt = diffRate.multiply(beginQtyDiff.add(currentInQty).subtract(currentOutQty)).setScale(amtPrecision, RoundingMode.HALF_UP);
                // Continuing the example with a posted outbound diff of 40, the system closing
                // diff is 90-40 = 50, so both gaps are 4 and the key is reported when the
                // tolerance is below 4.
                BigDecimal sysBalanceDiffAmt = totalInComeDiff.subtract(calcDiff).setScale(amtPrecision, RoundingMode.HALF_UP);
                BigDecimal diff = calcDiff.subtract(resultDiffAmt).abs();
                BigDecimal balDiff = balanceDiffAmt.subtract(sysBalanceDiffAmt).abs();
                if (diff.compareTo(range) > 0 || balDiff.compareTo(range) > 0) {
                    // Every flagged key is logged, even when no bill entry can be attached to it.
                    Object[] infos = {diffAllocDims, dimsKey, calcDiff, resultDiffAmt, beginQtyDiff, beginCostDiff, currentInQty, currentOutQty, currentInDiff};
                    logCheckInfos.add(Arrays.asList(infos));
                    // A key found only in cost records or balances has no outbound bill entry, so
                    // it is logged but produces no ExceptionObj.
                    Long entryId = allocDimsIdMap.get(dimsKey);
                    if (entryId != null) {
                        entryIdList.add(entryId);
                        // Stored signed: posted minus expected for outbound (40-36 = 4) and system
                        // minus expected for the balance (50-54 = -4).
                        outDiffMap.put(entryId, calcDiff.subtract(resultDiffAmt).setScale(amtPrecision, RoundingMode.HALF_UP));
                        balanceDiffMap.put(entryId, sysBalanceDiffAmt.subtract(balanceDiffAmt).setScale(amtPrecision, RoundingMode.HALF_UP));
                    }
                }
            }

            // 根据分录id集合，获得差异单关联的期间，物料，库存组织，跟踪号，配置号
            if (!entryIdList.isEmpty()) {
                // Requeries the flagged bill entries to get readable numbers for the message; the
                // entry ID links each row back to the two difference maps.
                QFilter filter = new QFilter("entryentity.id", "in", entryIdList);
                logEntryIdSet.addAll(entryIdList);
                DataSet dataSet = QueryServiceHelper.queryDataSet("DiffActCostIsConsistentCheck_errorMsg",
                        "cal_stdcostdiffbill",
                        "id,calorg.number calorg,costaccount.number costaccount,period.number periodnumber,entryentity.id entryid,entryentity.material.number material,entryentity.storageorgunit.number storageorgunit,entryentity.tracknumber.number tracknumber,entryentity.configuredcode.number configuredcode,entryentity.noupdatecalfields noupdatecalfields",
                        new QFilter[]{filter}, null);
                dataSet = dataSet.groupBy(new String[]{"material"})
                        .reduceGroup(new DealAlgoNoUpdateCalFields(dataSet.getRowMeta()));
                for (Row row : dataSet) {
                    ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_stdcostdiffbill");
                    exceptionObj.setDescription(String.format(ResManager.loadKDString("核算组织：%1$s，成本账簿：%2$s，期间：%3$s，物料：%4$s，库存组织：%5$s，跟踪号：%6$s，配置号：%7$s，发出差异差额：%8$s，结存差异差额：%9$s。", "DiffActCostIsConsistentCheck_1", "fi-cal-business"),
                            row.getString("calorg"), row.getString("costaccount"), row.getString("periodnumber"),
                            row.getString("material"), row.getString("storageorgunit"),
                            row.getString("tracknumber") == null ? ResManager.loadKDString("空", "DiffActCostIsConsistentCheck_2", "fi-cal-business") : row.getString("tracknumber"),
                            row.getString("configuredcode") == null ? ResManager.loadKDString("空", "DiffActCostIsConsistentCheck_2", "fi-cal-business") : row.getString("configuredcode"),
                            outDiffMap.get(row.getLong("entryid")), balanceDiffMap.get(row.getLong("entryid"))));
                    result.add(exceptionObj);
                }
            }
        }
        // Written once after all cost accounts, so each line covers the whole check.
        logger.info("DiffActCostIsConsistentCheck_核算组织未设置分摊维度==>{}", logOrgIds);
        logger.info("总收入差异或总收入数量为0，维度key==>{}", logTotalInComeDiffTotalInComeQtyZeroKeys);
        logger.info("实际成本不一致的差异单分录ID==>{}", logEntryIdSet);
        logger.info("DiffActCostIsConsistentCheck_差异分摊维度,维度key,差异单出库差异汇总,计算出来的差异,期初数量,期初收入差异,本期收入数量,本期发出数量,本期收入差异==>{}", logCheckInfos);
        return result;

    }

    /**
     * Returns opening balances for the current period as either quantity or difference rows, in
     * the same six-column layout as the current-period datasets.
     */
    private DataSet getCalBalDataSet(DataCheckParam param, Long costAccount, String diffAllocDims, boolean isQty) {
        QFilter filter = getCommonFilter("cal_bal", param, costAccount);
        if (isQty) {
            // The quantity query is restricted to one cost subelement, while the difference query
            // sums across all subelements.
            filter.and("costsubelement.id", "=", Long.valueOf(773175233367685120L));
        }
        String selectFieldsStr = DiffAllocationCheckHelper.getSelectFieldsStr("cal_bal", diffAllocDims, "", 1);
        DataSet dataSet = QueryServiceHelper.queryDataSet("DiffActCostIsConsistentCheck_getCostRecordDataSet", "cal_bal", selectFieldsStr + ",baseqty_bal as baseqty,costdiff_bal as costdiff", new QFilter[]{filter}, null);
        // The first grouping sums both measures; the second keeps only the one this call needs
        // before it is projected into its column.
        dataSet = dataSet.groupBy(diffAllocDims.split(",")).sum("baseqty").sum("costdiff").finish();
        if (isQty) {
            dataSet = dataSet.groupBy(diffAllocDims.split(",")).sum("baseqty").finish().select(diffAllocDims + ",baseqty as periodBeginQty,0 as inQty,0 as outQty,0 as periodBeginDiff,0 as inDiff,0 as outDiff");
        } else {
            dataSet = dataSet.groupBy(diffAllocDims.split(",")).sum("costdiff").finish().select(diffAllocDims + ",0 as periodBeginQty,0 as inQty,0 as outQty," + "costdiff periodBeginDiff,0 as inDiff,0 as outDiff");
        }
        return dataSet;
    }

    /**
     * Returns current-period cost record quantities per dimension key and queue type, excluding
     * initial bills, split-created records and records not in status C.
     */
    private DataSet getCostRecordDataSet(DataCheckParam param, Long costAccount, String diffAllocDims) {
        QFilter filter = getCommonFilter("cal_costrecord_subentity", param, costAccount);
        filter.and("isinitbill", "=", false);
        filter.and("issplitcreate", "=", false);
        filter.and("entry.accounttype", "=", "D");
        filter.and("billstatus", "=", "C");
        String selectFieldsStr = DiffAllocationCheckHelper.getSelectFieldsStr("cal_costrecord_subentity", diffAllocDims, "", 1);
        DataSet dataSet = QueryServiceHelper.queryDataSet("DiffActCostIsConsistentCheck_getCostRecordDataSet", "cal_costrecord_subentity",
                selectFieldsStr + ",entry.noupdatecalfields noupdatecalfields,entry.queuetype as queuetype,"
                        + "entry.baseqty * entry.signnum  as baseqty", new QFilter[]{filter}, null);
        dataSet = dataSet.groupBy(new String[]{"material"}).reduceGroup(new DealAlgoNoUpdateCalFields(dataSet.getRowMeta()));
        // Queue type stays in the grouping so the caller can split inbound from outbound.
        dataSet = dataSet.groupBy((diffAllocDims + ",queuetype").split(",")).sum("baseqty").finish();
        return dataSet;
    }

    /**
     * Returns entry-level difference bill rows, not grouped, because the caller needs entry IDs
     * and inventory bill entry IDs for each row.
     */
    private DataSet getStdCostDiffBillDataSet(DataCheckParam param, Long costAccount, String diffAllocDims) {
        QFilter filter = getCommonFilter("cal_stdcostdiffbill", param, costAccount);
        filter.and("billstatus", "=", "C");
        filter.and("isupdatecost", "=", true);
        // Only audited bills that update cost are read, and create type G is excluded.
        filter.and("createtype", "!=", "G");
        String selectFieldsStr = DiffAllocationCheckHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDims, "", 1);
        DataSet dataSet = QueryServiceHelper.queryDataSet("DiffActCostIsConsistentCheck_getStdCostDiffBillDataSet", "cal_stdcostdiffbill",
                selectFieldsStr + ",createtype,biztype,entryentity.noupdatecalfields noupdatecalfields," +
                        "entryentity.invbillentryid invbillentryid,entryentity.queuetype queuetype,entryentity.id entryid,entryentity.adjustamt*entryentity.signnum adjustamt", new QFilter[]{filter}, null);
        dataSet = dataSet.groupBy(new String[]{"material"}).reduceGroup(new DealAlgoNoUpdateCalFields(dataSet.getRowMeta()));
        return dataSet;
    }


    /**
     * Extends the shared filter with a period window: balance rows by period range, other entities
     * by bookdate.
     */
    private QFilter getCommonFilter(String entityNum, DataCheckParam param, Long costAccount) {
        QFilter filter = DiffAllocationCheckHelper.getCommonFilter(entityNum, param, costAccount);

        if ("cal_bal".equals(entityNum)) {
            DynamicObject currentPeriod = null;
            if  (param.getStartDate() != null && param.getEndDate() != null){
                // A date range in the parameter must map to exactly one period, otherwise the
                // lookup throws and the whole check stops.
                currentPeriod = getPeriodByAccountAndDate(costAccount, param.getStartDate(), param.getEndDate());
            }else{
                currentPeriod =PeriodHelper.getCurrentPeriod(costAccount);
            }

            if (currentPeriod != null) {
                // Periods are compared as year times 100 plus period number, so period 7 of a year
                // Y becomes Y07.
                int period = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
                // A balance row whose period is before the current one and whose end period
                // reaches it is the balance carried into the current period, which serves as the
                // opening figure.
                filter.and("period", "<", period);
                filter.and("endperiod", ">=", period);
            } else {
                // With no period found, the filter is narrowed to id -1 rather than left without a
                // period limit.
                filter.and("id", "=", -1);
            }
        } else {
            if  (param.getStartDate() != null && param.getEndDate() != null) {
                filter.and("bookdate", ">=", param.getStartDate());
                filter.and("bookdate", "<=", param.getEndDate());
            }else{
                // When neither a date range nor a current period exists, no bookdate limit is
                // added.
                DynamicObject period =PeriodHelper.getCurrentPeriod(costAccount);
                if (period!= null) {
                    filter.and("bookdate", ">=", period.getDate("begindate"));
                    filter.and("bookdate", "<=", period.getDate("enddate"));
                }
            }
        }

        return filter;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> param) {
        // The list form returns null; callers must use the single-parameter form.
        return null;
    }

    //需要用到amtprecision
    public Integer getCurrencyByCostAccountId(long costAccountId) {
        // Amount precision comes from the currency of the account's calculation policy and sets
        // the scale of every compared amount.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency.amtprecision as amtprecision",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        if (dynamicObject == null) return null;
        return dynamicObject.getInt("amtprecision");
    }

    /*
     * 查询出库分录对应的业务组记录（type为1）
     * */
    private DataSet getGroupDataSet(List<Long> invBillIdList, Long costAccount, Set<Object> materials) {

        // In business-group model mode the group records come from BizGroupRecordBuilder for this
        // account's materials; otherwise they are queried from group records by inventory bill
        // entry ID.
        if (AcctGroupModelHelper.isBizGroupModel()) {
            Map<Long, Set<Object>> paramMap = new HashMap<>(16);
            paramMap.put(costAccount, materials);
            BizGroupRecordBuilder groupHelper = new BizGroupRecordBuilder();
            DataSet ds = groupHelper.getAllGroupRecordDataSetByCostAccount(paramMap);

            return ds.filter("type == '1'");
        } else {
            DataSet result = null;
            // IDs are queried in batches of 450000 and the results unioned; the first batch starts
            // the result.
            for (List<Long> recordIds : Lists.partition(invBillIdList, 450000)) {
                QFilter grpFilter = new QFilter("entryentity.costrecordentryid", "in", recordIds);
                grpFilter.and("entryentity.type", "=", "1");
                DataSet dataSet = QueryServiceHelper.queryDataSet(
                        "DiffActCostIsConsistentCheck_getGroupDataSet",
                        "cal_account_grouprecord",
                        "entryentity.costrecordentryid costrecordentryid,id groupid",
                        new QFilter[] {grpFilter}, null);
                if (result == null) {
                    result = dataSet;
                } else {
                    result = result.union(dataSet);
                }
            }
            return result;
        }
    }


    //空值按0处理
    private BigDecimal getZeroValue(Row row, String field) {
        // Treats null as zero, because the six-column layout fills missing sides with constants
        // and sums can still be null.
        BigDecimal bigDecimal = row.getBigDecimal(field);
        if (bigDecimal == null) return BigDecimal.ZERO;
        return bigDecimal;
    }

    /**
     * 根据成本账簿和日期范围获取唯一的会计期间
     *
     * @param costAccount 成本账簿id
     */
    private DynamicObject getPeriodByAccountAndDate(Long costAccount, Date startDate, Date endDate) {
        // Finds the single non-adjustment period of the account's policy period type that covers
        // the whole date range.
        DynamicObject dyo = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy,calpolicy.periodtype",
                new QFilter[]{new QFilter("id", "=", costAccount)});
        QFilter qFilter = new QFilter("beginDate", "<=", startDate);
        qFilter.and("enddate", ">=", endDate);
        qFilter.and("periodtype", "=", dyo.getLong("calpolicy.periodtype"));
        qFilter.and("isadjustperiod", "=", '0');
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_period", "id",
                new QFilter[]{qFilter});
        // Zero or several matching periods both end in a KDBizException that asks for a different
        // date range.
        if (dynamicObjects.size() == 1) {
            long id = dynamicObjects.get(0).getLong("id");
            return BusinessDataServiceHelper.loadSingle(id, "bd_period");
        } else {
            throw new KDBizException(ResManager.loadKDString("根据日期范围未找到唯一的会计期间，请调整日期范围。", "DiffActCostIsConsistentCheck-1", "fi-cal-business"));
        }
    }
}
