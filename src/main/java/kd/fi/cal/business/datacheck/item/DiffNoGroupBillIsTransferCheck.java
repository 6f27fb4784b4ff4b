/*
 * Finds cost-record entries whose allocation dimensions still carry a non-zero standard cost
 * difference but have neither a group record nor a type-W standard cost difference bill, and
 * reports each as an exception. For each cost account, collectExceptionObj builds a dimension
 * field list from the organization's diffalloccols setting. getCurreyDiffMap then sums differences
 * from difference bills, and getPeriodBeginDiffMap sums balances from the balance table.
 * mergeDiffMap adds both maps per key and keeps the dimension keys with a non-zero total, and
 * getRecordsDataSet matches cost records against that set in batches. All of them use the same
 * dimension list and getCommonFilter, so their "@"-joined keys line up.
 */
package kd.fi.cal.business.datacheck.item;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.funtion.DealAlgoNoUpdateCalFields;
import kd.fi.cal.business.datacheck.helper.DiffAllocationCheckHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 检查：分摊维度存在差异的核算成本记录未生成差异单
 */
public class DiffNoGroupBillIsTransferCheck implements IDataCheck {

    private static Log logger = LogFactory.getLog(DiffNoGroupBillIsTransferCheck.class);

    /**
     * Aliases of the ten difference columns; both map builders read each one from the summed row
     * and append it to the map key after "@@".
     */
    private static String[] diffTypes = {"diff_g", "diff_h", "diff_k", "diff_m", "diff_p", "diff_q", "diff_r", "diff_s", "diff_t", "diff_c"};

    /**
     * Maximum number of entry ids passed to one "in" filter in getRecordsDataSet; 450,000 ids give
     * batches of 200,000, 200,000 and 50,000.
     */
    private static final Integer batchSize = 200_000;

    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> param) {
        return null;
    }

    /**
     * Returns one ExceptionObj per row found by getRecordsDataSet, across every selected cost
     * account, or an empty list when nothing is found.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        // An absent or empty cost account list means every valid cost account from the helper is
        // checked, and that list is written back into param.
        if(param.getCostAccount() == null || param.getCostAccount().isEmpty()) {
            param.setCostAccount(DiffAllocationCheckHelper.getAllValidCostAccount());
        }
        List<ExceptionObj> result = new ArrayList<>();
        Set<Long> logOrgIds = new HashSet<>(16);
        for (Long costAccount : param.getCostAccount()) {
            // Each cost account is looked up alone to get its accounting organization, which
            // drives both the organization filter and the parameter lookup.
            DynamicObject costAccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg", new QFilter[]{new QFilter("id", "=", costAccount)});
            long calOrg = costAccountDy.getLong("calorg");
            // 核算组织
            if (param.getCalorg() != null && param.getCalorg().size() > 0 && !param.getCalorg().contains(calOrg)) {
                // An absent or empty organization list means no organization filter; otherwise
                // accounts of other organizations are skipped.
                continue;
            }
            // Organizations without the diffalloccols setting are collected for the log and
            // skipped. Otherwise the setting, minus its first character and with costaccount and
            // material appended, forms the comma-separated field list used for grouping and keys.
            if(ParamsHelper.getAppParam(calOrg, "diffalloccols") == null) {
                logOrgIds.add(calOrg);
                continue;
            }

            // 获取系统参数中配置的差异字段
            String diffAllocDims = (ParamsHelper.getAppParam(calOrg, "diffalloccols").toString()+"costaccount,material").substring(1);
            // 获取从标准成本差异单中汇总的结果
            Map<String, BigDecimal> curreyDiffMap = getCurreyDiffMap(diffAllocDims, costAccount, param);
            // 获取从标准成本余额表中汇总的结果
            Map<String, BigDecimal> periodBeginDiffMap = getPeriodBeginDiffMap(diffAllocDims, costAccount, param);
            // 合并两个map，得到最终分摊维度
            Set<String> dimsSet = mergeDiffMap(curreyDiffMap, periodBeginDiffMap);
            // 查询分摊维度存在差异但未生成差异单的核算成本记录
            DataSet resultDataSet = getRecordsDataSet(diffAllocDims, costAccount, param, dimsSet);
            // getRecordsDataSet returns null when no batch yields a row, hence the null check
            // before iterating.
            if(resultDataSet != null && !resultDataSet.isEmpty()) {
                for (Row row : resultDataSet) {
                    // The exception points at the cost record id, and the message fields come from
                    // the number columns selected in getRecordsDataSet.
                    ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_costrecord_subentity");
                    String msg = String.format(ResManager.loadKDString("核算组织“%1$s”，成本账簿“%2$s”，期间“%3$s”，物料“%4$s”，核算成本记录单号“%5$s”未生成差异单。",
                            "DiffNoGroupBillIsTransferCheck_4", "fi-cal-business", new Object[0]),
                            row.getString("calorg"), row.getString("costaccount"), row.getString("periodnumber"), row.getString("material"), row.getString("billno"));

                    exceptionObj.setDescription(msg);
                    result.add(exceptionObj);
                }
            }
        }
        // Organizations skipped for lacking the diffalloccols setting are logged once, after all
        // accounts.
        logger.info("DiffNoGroupBillIsTransferCheck_核算组织未设置分摊维度==>{}", logOrgIds);

        return result;
    }

    /**
     * Keeps in-scope cost records whose entries have no type-1 group record and whose dimension
     * key is in dimsSet, then drops those already referenced by a type-W difference bill. Batch
     * results are unioned, and null is returned when no batch yields a row.
     */
    private DataSet getRecordsDataSet(String diffAllocDims, Long costAccount, DataCheckParam param, Set<String> dimsSet) {
        QFilter filter = getCommonFilter("cal_costrecord_subentity", param, costAccount);

        // Only records with billstatus C that are neither initial nor split-created, with entry
        // account type D and queue type 1, are candidates.
        filter.and("isinitbill", "=", false);
        filter.and("issplitcreate", "=", false);
        filter.and("entry.accounttype", "=", "D");
        filter.and("entry.queuetype", "=", "1");
        filter.and("billstatus","=","C");

        // 先查出符合条件的分录id，再分批查询
        DataSet ds = QueryServiceHelper.queryDataSet("DiffNoGroupBillIsTransferCheck_getRecordsDataSet", "cal_costrecord_subentity",
                "entry.id entryid", new QFilter[]{filter}, null);
        // Entry ids are read first so the wider detail query below can run as "in" filters of at
        // most batchSize ids.
        List<Long> entryIdList = new ArrayList<>(50_000);
        for (Row row : ds) {
            entryIdList.add(row.getLong("entryid"));
        }

        DataSet result = null;
        List<List<Long>> partition = Lists.partition(entryIdList, batchSize);
        for (List<Long> entryIds : partition) {
            // Selects the dimension fields of the cost record entity under the same names read
            // when the key is built below.
            String selectFieldsStr = DiffAllocationCheckHelper.getSelectFieldsStr("cal_costrecord_subentity", diffAllocDims, "", 1);
            DataSet recordDataSet = QueryServiceHelper.queryDataSet("DiffNoGroupBillIsTransferCheck_getRecordsDataSet", "cal_costrecord_subentity",
                    selectFieldsStr + ",id,entry.noupdatecalfields noupdatecalfields,entry.id entryid", new QFilter[]{new QFilter("entry.id", "in", entryIds)}, null);
            Set<Long> recordEntryIds = new HashSet<>(16);
            // A copy is iterated so the original recordDataSet stays available for the join with
            // the group records.
            for (Row row : recordDataSet.copy()) {
                recordEntryIds.add(row.getLong("entryid"));
            }
            // 查询关联的分组记录
            QFilter groupFilter = new QFilter("entryentity.costrecordentryid", "in", recordEntryIds);
            // Only group records of type 1 count; an entry linked to one gets a non-null bizbillid
            // after the join and is removed by the filter.
            groupFilter.and("entryentity.type", "=", "1");
            DataSet groupDataDet = QueryServiceHelper.queryDataSet("DiffNoGroupBillIsTransferCheck_getRecordsDataSet_2", "cal_account_grouprecord",
                    "entryentity.costrecordentryid recordid,entryentity.bizbillid bizbillid", new QFilter[]{groupFilter}, null);

            // 与分组记录左连接
            recordDataSet = recordDataSet.leftJoin(groupDataDet).on("entryid", "recordid")
                    .select(recordDataSet.getRowMeta().getFieldNames(), new String[]{"bizbillid"}).finish();
            // 从总数据中筛选出分组表无数据的记录
            recordDataSet = recordDataSet.filter("bizbillid is null");
            // Rows pass per material through DealAlgoNoUpdateCalFields, the same step
            // getCurreyDiffMap applies to difference bills, before keys are built.
            recordDataSet = recordDataSet.groupBy(new String[]{"material"}).reduceGroup(
                    new DealAlgoNoUpdateCalFields(recordDataSet.getRowMeta()));
            // 保留分摊维度存在差异的记录
            List<Long> recordInfoIds = new ArrayList<>(16);
            for (Row row : recordDataSet) {
                StringBuilder key = new StringBuilder();
                // Builds the same key that mergeDiffMap keeps: dimension values 1, 2 and 3 give
                // "1@2@3@", and the trailing "@" is cut to "1@2@3".
                for (String field : diffAllocDims.split(",")) {
                    key.append(row.getString(field)).append("@");
                }
                if (dimsSet.contains(key.substring(0, key.toString().length()-1))) {
                    recordInfoIds.add(row.getLong("id"));
                }
            }

            // 如果还有记录，则去筛选
            if(!recordInfoIds.isEmpty()) {
                // 查询记录单信息
                QFilter recordFilter = new QFilter("id", "in", recordInfoIds);
                recordFilter.and("entry.accounttype", "=", "D");
                recordFilter.and("billstatus","=","C");
                logger.info("DiffNoGroupBillIsTransferCheck_getRecordsDataSet recordInfoIds==>{}", recordInfoIds);
                // Re-reads the kept records with the number fields shown in the exception message.
                DataSet recordDs = QueryServiceHelper.queryDataSet("DiffNoGroupBillIsTransferCheck_getRecordsDataSet_3", "cal_costrecord_subentity",
                        "id,billno,calorg.number calorg,costaccount.number costaccount,period.number periodnumber,entry.material.number material", new QFilter[]{recordFilter}, null);
                // 找不到对应差异单（生成方式W）的才是结果
                QFilter stdFilter = new QFilter("entryentity.invbillid", "in", recordInfoIds);
                // A record is reported only if no type-W bill with account type D and billstatus C
                // lists it as invbillid; after the left join such rows have a null invbillnum.
                stdFilter.and("createtype", "=", "W");
                stdFilter.and("entryentity.accounttype", "=", "D");
                stdFilter.and("billstatus","=","C");
                DataSet stdDs = QueryServiceHelper.queryDataSet("DiffNoGroupBillIsTransferCheck_getRecordsDataSet_4", "cal_stdcostdiffbill",
                        "entryentity.invbillid invbillid,entryentity.invbillnum invbillnum", new QFilter[]{stdFilter}, null);
                DataSet resultDs = recordDs.leftJoin(stdDs).on("id", "invbillid").select(recordDs.getRowMeta().getFieldNames(),
                        new String[]{"invbillnum"}).finish();
                DataSet stdBillDs = resultDs.filter("invbillnum == null");
                if(!stdBillDs.isEmpty()) {
                    // The first non-empty batch starts the result and later ones are unioned, so
                    // result stays null if every batch is empty.
                    if(result == null) {
                        result = stdBillDs;
                    } else {
                        result = result.union(stdBillDs);
                    }
                }
            }
        }  // for end
        return result;
    }

    /**
     * Sums the two maps per key and keeps the dimension part of every key whose total is non-zero;
     * a key found in only one map counts with its own value.
     */
    private Set<String> mergeDiffMap(Map<String, BigDecimal> curreyDiffMap, Map<String, BigDecimal> periodBeginDiffMap) {
        Set<String> dimsSet = new HashSet<>(16);
        for (Map.Entry<String, BigDecimal> entry : curreyDiffMap.entrySet()) {
            String key = entry.getKey();
            BigDecimal value = entry.getValue();
            BigDecimal periodBegin = periodBeginDiffMap.get(key);
            if(periodBegin != null) {
                value = value.add(periodBegin);
            }
            // 合并后不为0就需要分摊
            if(value.compareTo(BigDecimal.ZERO) != 0) {
                // Keys end with "@@" plus the difference type, so cutting two characters before
                // "diff" leaves the dimension key: "1@2@3@@diff_g" becomes "1@2@3". Current 5 and
                // balance -5 for diff_g add nothing, though another difference type of the same
                // dimensions can still add the key.
                dimsSet.add(key.substring(0, key.indexOf("diff")-2));
            }
        }
        // 遍历余额表
        for (Map.Entry<String, BigDecimal> entry : periodBeginDiffMap.entrySet()) {
            String key = entry.getKey();
            BigDecimal value = entry.getValue();
            BigDecimal current = curreyDiffMap.get(key);
            if(current != null) {
                value = value.add(current);
            }
            // 合并后不为0就需要分摊
            if(value.compareTo(BigDecimal.ZERO) != 0) {
                dimsSet.add(key.substring(0, key.indexOf("diff")-2));
            }
        }
        logger.info("DiffNoGroupBillIsTransferCheck getPeriodBeginDiffMap dimsSet ==>{}", dimsSet);
        return dimsSet;
    }

    /**
     * Sums difference balances per dimension key from balance rows whose period is before the
     * current period and whose endperiod reaches it.
     */
    private Map<String, BigDecimal> getPeriodBeginDiffMap(String diffAllocDims, Long costAccount, DataCheckParam param) {
        Map<String, BigDecimal> periodBeginDiffMap = new HashMap<>(16);
        QFilter filter = getCommonFilter("cal_standcost_bal", param, costAccount);

        String selectFieldsStr = DiffAllocationCheckHelper.getSelectFieldsStr("cal_standcost_bal", diffAllocDims, "", 1);
        // The _bal columns are aliased to the plain difference names, so the grouping, the filter
        // and the diffTypes loop share column names with getCurreyDiffMap.
        selectFieldsStr = selectFieldsStr + ",diff_g_bal diff_g,diff_h_bal diff_h,diff_k_bal diff_k,diff_p_bal diff_p," +
                "diff_q_bal diff_q,diff_r_bal diff_r,diff_m_bal diff_m,diff_s_bal diff_s,diff_t_bal diff_t,diff_c_bal diff_c";
        DataSet dataSet = QueryServiceHelper.queryDataSet("DiffNoGroupBillIsTransferCheck_getCurreyDiffMap", "cal_standcost_bal",
                selectFieldsStr, new QFilter[]{filter}, null);
        DataSet resultDs = dataSet.groupBy(diffAllocDims.split(",")).sum("diff_g").sum("diff_h").sum("diff_k")
                .sum("diff_p").sum("diff_q").sum("diff_r").sum("diff_m").sum("diff_s").sum("diff_t").sum("diff_c").finish();
        // Drops dimension groups whose ten sums are all zero; single zero types are skipped again
        // in the loop below.
        resultDs = resultDs.filter("diff_g <> 0 or diff_h <> 0 or diff_k <> 0 or diff_p <> 0 or diff_q <> 0 or diff_r <> 0 " +
                "or diff_m <> 0 or diff_s <> 0 or diff_t <> 0 or diff_c <> 0");
        for (Row row : resultDs) {
            StringBuilder key = new StringBuilder();
            // 记录维度字段值
            for (String field : diffAllocDims.split(",")) {
                key.append(row.getString(field)).append("@");
            }
            for (String diffType : diffTypes) {
                if(row.getBigDecimal(diffType) != null && row.getBigDecimal(diffType).compareTo(BigDecimal.ZERO) != 0) {
                    // Dimension values A and B with a diff_h sum of 3 store 3 under "A@B@@diff_h".
                    periodBeginDiffMap.put(key.toString() + "@" + diffType, row.getBigDecimal(diffType));
                }
            }
        }
        logger.info("DiffNoGroupBillIsTransferCheck getPeriodBeginDiffMap map ==>{}", periodBeginDiffMap);
        return periodBeginDiffMap;
    }

    /**
     * Sums, per dimension key and difference type, the entries of difference bills with billstatus
     * C and queue type 0 in the date range, leaving out bills of create type W and G.
     */
    private Map<String, BigDecimal> getCurreyDiffMap(String diffAllocDims, Long costAccount, DataCheckParam param) {
        Map<String, BigDecimal> curreyDiffMap = new HashMap<>(16);
        QFilter filter = getCommonFilter("cal_stdcostdiffbill", param, costAccount);
        filter.and("entryentity.queuetype", "=", "0");
        filter.and("createtype", "not in", Sets.newHashSet("W", "G"));
        filter.and("billstatus", "=", "C");

        String selectFieldsStr = DiffAllocationCheckHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDims, "", 1);
        selectFieldsStr = selectFieldsStr + ",entryentity.noupdatecalfields noupdatecalfields,entryentity.diff_g diff_g,entryentity.diff_h diff_h,entryentity.diff_k diff_k,entryentity.diff_p diff_p," +
                "entryentity.diff_q diff_q,entryentity.diff_r diff_r,entryentity.diff_m diff_m,entryentity.diff_s diff_s,entryentity.diff_t diff_t,entryentity.diff_c diff_c";

        DataSet dataSet = QueryServiceHelper.queryDataSet("DiffNoGroupBillIsTransferCheck_getCurreyDiffMap", "cal_stdcostdiffbill",
                selectFieldsStr, new QFilter[]{filter}, null);
        // 按物料处理不更新核算字段的数据
        dataSet = dataSet.groupBy(new String[]{"material"}).reduceGroup(
                new DealAlgoNoUpdateCalFields(dataSet.getRowMeta()));
        // After the per-material pass, entries are grouped by the full dimension list, so each row
        // holds ten sums for one dimension key.
        DataSet resultDs = dataSet.groupBy(diffAllocDims.split(",")).sum("diff_g").sum("diff_h").sum("diff_k")
                .sum("diff_p").sum("diff_q").sum("diff_r").sum("diff_m").sum("diff_s").sum("diff_t").sum("diff_c").finish();
        // 获取差异字段不为零的数据
        resultDs = resultDs.filter("diff_g <> 0 or diff_h <> 0 or diff_k <> 0 or diff_p <> 0 or diff_q <> 0 or diff_r <> 0 " +
                "or diff_m <> 0 or diff_s <> 0 or diff_t <> 0 or diff_c <> 0");
        for (Row row : resultDs) {
            StringBuilder key = new StringBuilder();
            // 记录维度字段值
            for (String field : diffAllocDims.split(",")) {
                key.append(row.getString(field)).append("@");
            }
            for (String diffType : diffTypes) {
                if(row.getBigDecimal(diffType).compareTo(BigDecimal.ZERO) != 0) {
                    curreyDiffMap.put(key.toString() + "@" + diffType, row.getBigDecimal(diffType));
                }
            }
        }
        logger.info("DiffNoGroupBillIsTransferCheck getCurreyDiffMap map ==>{}", curreyDiffMap);
        return curreyDiffMap;
    }

    /**
     * Extends the helper's common filter: balance rows are limited by period number, and every
     * other entity by bookdate.
     */
    private QFilter getCommonFilter(String entityNum, DataCheckParam param, Long costAccount) {
        QFilter filter = DiffAllocationCheckHelper.getCommonFilter(entityNum, param, costAccount);

        if("cal_standcost_bal".equals(entityNum)) {
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccount);
            if (currentPeriod != null) {
                // Periods are compared as year times 100 plus period number, so year 10 and period
                // 3 give 1003; balance rows with period below it and endperiod at or above it are
                // kept.
                int period = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
                filter.and("period", "<", period);
                filter.and("endperiod", ">=", period);
            }else {
                // Without a current period, the filter is restricted to id -1 instead of leaving
                // the balance query without a period bound.
                filter.and("id", "=", -1);
            }
        }else {
            // The check's own range applies only when both dates are set; otherwise the cost
            // account's current period bounds bookdate.
            if (param.getStartDate() != null && param.getEndDate() != null) {
                filter.and("bookdate", ">=", param.getStartDate());
                filter.and("bookdate", "<=", param.getEndDate());
            }

            else {
                DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount);
                // If the current period is also missing, no date condition is added.
                if (period != null) {
                    filter.and("bookdate", ">=", period.getDate("begindate"));
                    filter.and("bookdate", "<=", period.getDate("enddate"));
                }
            }
        }
        return filter;
    }
}
