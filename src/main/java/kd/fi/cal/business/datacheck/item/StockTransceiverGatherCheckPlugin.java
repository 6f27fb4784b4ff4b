/*
 * Checks the inventory receive-and-issue summary against bill-level detail and reports each cost
 * account, material and period whose totals disagree. collectExceptionObj gets the summary rows
 * from its caller and builds the detail side from three queries: cost records, cost adjustment
 * bills and standard cost difference bills. Each query's select and filter come from the matching
 * helper methods. Both sides are grouped by the same dimensions, full-joined on cost account,
 * material and integer period, and filtered to rows where any of six quantity or amount pairs
 * differ. getExceptionItem then writes one message per mismatching row.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.constant.DataCheckConstant;

/**
 * @description: 存货收发汇总表检查
 *
 */
public class StockTransceiverGatherCheckPlugin extends BalanceDataCheck {
    /**
     * Balance-side columns kept from the joined result: the dimension names plus the six summary
     * measures compared in the filter below.
     */
    private static final String[] balFs = "costaccountnumber,costaccountname,period,materialname,materialnumber,costaccount,material,perioddecimal,periodinqty,periodinactualcost,periodissueqty,periodissueactualcost,periodinstandardcost,periodissuestandardcost".split(",");
    /**
     * Detail-side columns kept from the join, with each dimension renamed with a "detail" prefix
     * so it does not clash with the same-named balance column; selectFileds later picks between
     * the two.
     */
    private static final String[] detailFs = "costaccountnumber as detailcostaccountnumber,costaccountname as detailcostaccountname,period as detailperiod,materialname as detailmaterialname,materialnumber as detailmaterialnumber,costaccount as detailcostaccount,material as detailmaterial,detailperiodinqty,detailperiodinactualamount,detailperiodinstandardamount,detailperiodoutqty,detailperiodoutactualamount,detailperiodoutstandardamount".split(",");

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        //取业务数据
        DataSet detailDataSet = getCostRecordDataSet(param);
        // The three detail sources are stacked with union, so their select strings list the same
        // columns in the same order after the parser-built prefix.
        detailDataSet = detailDataSet.union(getCostAdjustDataSet(param));
        detailDataSet = detailDataSet.union(getStdCostAdjustDataSet(param));

        Set<String> dimFields = new HashSet<>();
        dimFields.add("costaccount");
        dimFields.add("material");
        dimFields.add("perioddecimal");


        Set<String> detailFields = new HashSet<>();
        detailFields.add("costaccount");
        detailFields.add("costaccountnumber");
        detailFields.add("costaccountname");
        detailFields.add("material");
        detailFields.add("materialname");
        detailFields.add("materialnumber");
        detailFields.add("period");
        detailFields.add("perioddecimal");
        // Both sides are cast to INT so the perioddecimal join key has the same type on each side
        // of the full join.
        detailDataSet = detailDataSet.updateField("perioddecimal", "INT(perioddecimal)");
        dataSet = dataSet.updateField("perioddecimal", "INT(perioddecimal)");

        // Sums the detail measures per cost account, material and period, so many bill lines
        // become one row comparable with one summary row.
        detailDataSet = detailDataSet.groupBy(detailFields.toArray(new String[0])).sum("detailperiodinqty").sum("detailperiodinactualamount")
                .sum("detailperiodinstandardamount").sum("detailperiodoutqty").sum("detailperiodoutactualamount").sum("detailperiodoutstandardamount").finish();

        // The summary side is grouped too, so that several balance rows for the same dimensions
        // add up to one row before the join and do not produce duplicate matches.
        dataSet = dataSet.groupBy(new String[]{
                "costaccount","material","perioddecimal","costaccountnumber",
                "costaccountname","period","materialname","materialnumber"
        }).sum("periodinqty").sum("periodinactualcost").sum("periodissueqty").sum("periodissueactualcost")
                .sum("periodinstandardcost").sum("periodissuestandardcost").finish();

        // A full join keeps rows found on only one side, so a material with bills but no summary
        // row, or the reverse, still reaches the mismatch filter.
        JoinDataSet verifyDataSet = dataSet.fullJoin(detailDataSet);

        // Every field in dimFields is added as an equality join key. Set iteration order does not
        // matter because all the keys must match.
        for (String calDimension : dimFields) {
            verifyDataSet = verifyDataSet.on(calDimension, calDimension);
        }
        // Selecting through balFs and detailFs gives both sides' dimension columns distinct names,
        // which selectFileds relies on.
        dataSet = verifyDataSet.select(balFs, detailFs).finish();
        dataSet = dataSet.select(selectFileds());
        // NullToZero makes a side missing from the full join count as zero. For example, a row
        // with detail in-quantity 5 and no summary row compares 0 with 5 and is kept.
        dataSet = dataSet.filter("NullToZero(periodinqty) <> NullToZero(detailperiodinqty) " +
                "or NullToZero(periodinactualcost) <> NullToZero(detailperiodinactualamount)" +
                " or NullToZero(periodissueqty) <> NullToZero(detailperiodoutqty)" +
                " or NullToZero(periodissueactualcost) <> NullToZero(detailperiodoutactualamount)" +
                " or NullToZero(periodinstandardcost) <> NullToZero(detailperiodinstandardamount)" +
                " or NullToZero(periodissuestandardcost) <> NullToZero(detailperiodoutstandardamount)");

        // One ExceptionObj is produced per row that survives the filter. If every pair matches,
        // the returned list is empty.
        List<ExceptionObj> exceptionObjs = new LinkedList<>();
        for (Row row : dataSet) {
            //记录异常数据
            ExceptionObj exceptionObj = new ExceptionObj(
                    0L,
                    getDataEntityType(),
                    this.getExceptionDesc(row, getExceptionItem(row), true).toString());
            exceptionObjs.add(exceptionObj);
        }
        return exceptionObjs;
    }

    /**
     * Builds the mismatch text for one row by comparing the six summary/detail pairs in a fixed
     * order: in quantity, in actual cost, in standard cost, issue quantity, issue actual cost,
     * issue standard cost. It appends only the pairs that differ.
     */
    private StringBuilder getExceptionItem(Row row) {
        StringBuilder sb = new StringBuilder();

        // Null is read as zero here, matching the NullToZero filter, so a side absent from the
        // join shows as 0 in the message.
        BigDecimal stockData = row.getBigDecimal("periodinqty") == null ? BigDecimal.ZERO : row.getBigDecimal("periodinqty");
        BigDecimal detailData = row.getBigDecimal("detailperiodinqty") == null ? BigDecimal.ZERO : row.getBigDecimal("detailperiodinqty");
        // compareTo ignores scale, so 10.0 and 10.00 count as equal. For example, summary 10 and
        // detail 8 append the summary label with "10", the separator, the detail label with "8",
        // and the separator again.
        if (stockData.compareTo(detailData) != 0) {
            sb.append(ResManager.loadKDString("存货收发汇总表的收入数量：",
                    "StockTransceiverGatherCheckPlugin_0",
                    "fi-cal-business", new Object[0])).append(bigDecimalToDisplayStr(stockData)).append(DataCheckConstant.SEPERATOR).
                    append(ResManager.loadKDString("存货收发明细表的收入数量：",
                            "StockTransceiverGatherCheckPlugin_1",
                            "fi-cal-business", new Object[0])).append(bigDecimalToDisplayStr(detailData)).append(DataCheckConstant.SEPERATOR);
        }

        // Same pattern for in actual cost; each pair that differs adds its own label and value
        // segment to the same builder.
        stockData = row.getBigDecimal("periodinactualcost") == null ? BigDecimal.ZERO : row.getBigDecimal("periodinactualcost");
        detailData = row.getBigDecimal("detailperiodinactualamount") == null ? BigDecimal.ZERO : row.getBigDecimal("detailperiodinactualamount");
        if (stockData.compareTo(detailData) != 0) {
            sb.append(ResManager.loadKDString("存货收发汇总表的收入实际成本：",
                    "StockTransceiverGatherCheckPlugin_2",
                    "fi-cal-business", new Object[0])).append(bigDecimalToDisplayStr(stockData)).append(DataCheckConstant.SEPERATOR)
                    .append(ResManager.loadKDString("存货收发明细表的收入实际成本：",
                            "StockTransceiverGatherCheckPlugin_3",
                            "fi-cal-business", new Object[0])).append(bigDecimalToDisplayStr(detailData)).append(DataCheckConstant.SEPERATOR);
        }

        // In standard cost uses resource keys _8 and _9, so the key numbers do not follow the
        // order in which segments are appended.
        stockData = row.getBigDecimal("periodinstandardcost") == null ? BigDecimal.ZERO : row.getBigDecimal("periodinstandardcost");
        detailData = row.getBigDecimal("detailperiodinstandardamount") == null ? BigDecimal.ZERO : row.getBigDecimal("detailperiodinstandardamount");
        if (stockData.compareTo(detailData) != 0) {
            sb.append(ResManager.loadKDString("存货收发汇总表的收入标准成本：",
                    "StockTransceiverGatherCheckPlugin_8",
                    "fi-cal-business", new Object[0])).append(bigDecimalToDisplayStr(stockData)).append(DataCheckConstant.SEPERATOR)
                    .append(ResManager.loadKDString("存货收发明细表的收入标准成本：",
                            "StockTransceiverGatherCheckPlugin_9",
                            "fi-cal-business", new Object[0])).append(bigDecimalToDisplayStr(detailData)).append(DataCheckConstant.SEPERATOR);
        }

        // Issue quantity is compared with the detail out-quantity column produced from OUT cost
        // records.
        stockData = row.getBigDecimal("periodissueqty") == null ? BigDecimal.ZERO : row.getBigDecimal("periodissueqty");
        detailData = row.getBigDecimal("detailperiodoutqty") == null ? BigDecimal.ZERO : row.getBigDecimal("detailperiodoutqty");
        if (stockData.compareTo(detailData) != 0) {
            sb.append(ResManager.loadKDString("存货收发汇总表的发出数量：",
                    "StockTransceiverGatherCheckPlugin_4",
                    "fi-cal-business", new Object[0])).append(bigDecimalToDisplayStr(stockData)).append(DataCheckConstant.SEPERATOR)
                    .append(ResManager.loadKDString("存货收发明细表的发出数量：",
                            "StockTransceiverGatherCheckPlugin_5",
                            "fi-cal-business", new Object[0])).append(bigDecimalToDisplayStr(detailData)).append(DataCheckConstant.SEPERATOR);
        }

        // Issue actual cost is compared with the summed detail out actual amount from all three
        // bill sources.
        stockData = row.getBigDecimal("periodissueactualcost") == null ? BigDecimal.ZERO : row.getBigDecimal("periodissueactualcost");
        detailData = row.getBigDecimal("detailperiodoutactualamount") == null ? BigDecimal.ZERO : row.getBigDecimal("detailperiodoutactualamount");
        if (stockData.compareTo(detailData) != 0) {
            sb.append(ResManager.loadKDString("存货收发汇总表的发出实际成本：",
                    "StockTransceiverGatherCheckPlugin_6",
                    "fi-cal-business", new Object[0])).append(bigDecimalToDisplayStr(stockData)).append(DataCheckConstant.SEPERATOR)
                    .append(ResManager.loadKDString("存货收发明细表的发出实际成本：",
                            "StockTransceiverGatherCheckPlugin_7",
                            "fi-cal-business", new Object[0])).append(bigDecimalToDisplayStr(detailData)).append(DataCheckConstant.SEPERATOR);
        }

        // Issue standard cost is compared with the summed detail out standard amount. The resource
        // keys _10 and _11 continue the numbering used above.
        stockData = row.getBigDecimal("periodissuestandardcost") == null ? BigDecimal.ZERO : row.getBigDecimal("periodissuestandardcost");
        detailData = row.getBigDecimal("detailperiodoutstandardamount") == null ? BigDecimal.ZERO : row.getBigDecimal("detailperiodoutstandardamount");
        if (stockData.compareTo(detailData) != 0) {
            sb.append(ResManager.loadKDString("存货收发汇总表的发出标准成本：",
                    "StockTransceiverGatherCheckPlugin_10",
                    "fi-cal-business", new Object[0])).append(bigDecimalToDisplayStr(stockData)).append(DataCheckConstant.SEPERATOR)
                    .append(ResManager.loadKDString("存货收发明细表的发出标准成本：",
                            "StockTransceiverGatherCheckPlugin_11",
                            "fi-cal-business", new Object[0])).append(bigDecimalToDisplayStr(detailData)).append(DataCheckConstant.SEPERATOR);
        }

        // The builder is returned, not a String, and collectExceptionObj passes it to
        // getExceptionDesc.
        return sb;
    }

    /**
     * 子类拓展查询中间表必要字段，便于子类第一次过滤数据
     */
    @Override
    protected void addSelectedFields(Set<String> fields) {
        // Both branches add the same six measures and derive perioddecimal from period. They
        // differ only in the integer conversion function, chosen by isNewBalance.
        if(isNewBalance){
            String[] addFields = ("periodinqty,periodinactualcost,periodinstandardcost,periodissueqty," +
                    "periodissueactualcost,periodissuestandardcost," +
                    "INT(period * 1)" +
                    " as perioddecimal").split(",");
            fields.addAll(Arrays.asList(addFields));
        }else {
            String[] addFields = ("periodinqty,periodinactualcost,periodinstandardcost,periodissueqty," +
                    "periodissueactualcost,periodissuestandardcost,TO_INT(period * 1)" +
                    " as perioddecimal").split(",");
            fields.addAll(Arrays.asList(addFields));
        }
    }

    /**
     * Starts from the parser's balance alias set, then adds id and the six summary measures, and
     * returns them as an array of select fields.
     */
    private String[] getBalanceFileds() {
        Set<String> dimWithNameFields = parser.getBalanceAlias(true, true);
        dimWithNameFields.add("id");
        dimWithNameFields.add("periodinqty");
        dimWithNameFields.add("periodinactualcost");
        dimWithNameFields.add("periodissueqty");
        dimWithNameFields.add("periodissueactualcost");
        dimWithNameFields.add("periodinstandardcost");
        dimWithNameFields.add("periodissuestandardcost");
        return dimWithNameFields.toArray(new String[0]);
    }

    /**
     * Builds a select string in which each detail alias from the parser becomes "field as
     * detailfield,", e.g. "material as detailmaterial,". The six detail measure columns follow.
     */
    private String detailFileds() {
        StringBuilder fileds = new StringBuilder();
        Set<String> detailFields = parser.getDetailAlias(true, true);
        for (String field : detailFields) {
            fileds.append(field).append(" as detail").append(field).append(",");
        }
        return fileds.append("detailperiodinqty,detailperiodinactualamount,detailperiodinstandardamount,detailperiodoutqty,detailperiodoutactualamount,detailperiodoutstandardamount").toString();
    }

    /**
     * A null periodinqty is taken to mean no summary row matched in the full join. Each dimension
     * then falls back to its detail-prefixed column, so rows found only in the bills still carry
     * their cost account, material and period.
     */
    private String selectFileds() {
        StringBuilder fileds = new StringBuilder();
        fileds.append("case when periodinqty is null then detailcostaccount else costaccount end as costaccount,");
        fileds.append("case when periodinqty is null then detailcostaccountnumber else costaccountnumber end as costaccountnumber,");
        fileds.append("case when periodinqty is null then detailcostaccountname else costaccountname end as costaccountname,");
        fileds.append("case when periodinqty is null then detailmaterialname else materialname end as materialname,");
        fileds.append("case when periodinqty is null then detailmaterialnumber else materialnumber end as materialnumber,");
        fileds.append("case when periodinqty is null then detailperiod else period end as period,");
        fileds.append("case when periodinqty is null then detailmaterial else material end as material,");
        // Measures pass through unchanged; nulls stay null here and are turned into zero in the
        // filter and in getExceptionItem.
        fileds.append("periodinqty,");
        fileds.append("periodinactualcost,");
        fileds.append("periodissueqty,");
        fileds.append("periodissueactualcost,");
        fileds.append("periodinstandardcost,");
        fileds.append("periodissuestandardcost,");
        return fileds.append("detailperiodinqty,detailperiodinactualamount,detailperiodinstandardamount,detailperiodoutqty,detailperiodoutactualamount,detailperiodoutstandardamount").toString();
    }

    /**
     * Queries cost record lines with getCostRecordSelects as the field list and
     * getCostRecordFilter as the filter; no ordering is requested.
     */
    private DataSet getCostRecordDataSet(DataCheckParam param) {
        return QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "cal_costrecord_subentity",
                getCostRecordSelects(),
                getCostRecordFilter(param),
                null
        );
    }

    /**
     * An anonymous DataEntityDataCheck bound to the cost record entity is created only so that
     * analyseBizRangeFilter builds the business-range filters for that entity. Its other overrides
     * return null because they are not called here.
     */
    private QFilter[] getCostRecordFilter(DataCheckParam param) {
        DataEntityDataCheck recordCheck = new DataEntityDataCheck() {

            @Override
            protected String getDataEntityType() {
                return "cal_costrecord_subentity";
            }

            @Override
            protected Set<String> getSelectedFields() {
                return null;
            }

            @Override
            public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
                return null;
            }
        };
        List<QFilter> qFilters = recordCheck.analyseBizRangeFilter(param);
        // Lines marked as split-created or initial bills are excluded, so only ordinary cost
        // record lines count towards the detail totals.
        QFilter q = new QFilter("issplitcreate", "=", Boolean.FALSE);
        q.and("isinitbill", "=", Boolean.FALSE);
        qFilters.add(q);
        // Only bills with status C are included.
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        qFilters.add(billStatusf);
        return qFilters.toArray(new QFilter[0]);
    }

    /**
     * Queries cost adjustment lines; quantities are fixed at 0 in its select, so this source only
     * adds amounts.
     */
    private DataSet getCostAdjustDataSet(DataCheckParam param) {
        return QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "cal_costadjust_subentity",
                getCostAdjustSelects(),
                getCostAdjustFilter(param),
                null
        );
    }

    /**
     * Queries standard cost difference bills; like cost adjustments, it contributes amounts but no
     * quantities.
     */
    private DataSet getStdCostAdjustDataSet(DataCheckParam param) {
        return QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "cal_stdcostdiffbill",
                getStdAdjustSelects(),
                getStdAdjustFilter(param),
                null
        );
    }

    /**
     * Builds the business-range filters for the cost adjustment entity the same way as
     * getCostRecordFilter, then requires status C and isupdatecost "1".
     */
    private QFilter[] getCostAdjustFilter(DataCheckParam param) {
        DataEntityDataCheck recordCheck = new DataEntityDataCheck() {

            @Override
            protected String getDataEntityType() {
                return "cal_costadjust_subentity";
            }

            @Override
            protected Set<String> getSelectedFields() {
                return null;
            }

            @Override
            public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
                return null;
            }
        };
        List<QFilter> qFilterList = recordCheck.analyseBizRangeFilter(param);
        //成本调整单
        QFilter q = new QFilter("billstatus", "=", "C");
        q.and("isupdatecost", "=", "1");//更新成本否
        qFilterList.add(q);
        return qFilterList.toArray(new QFilter[0]);
    }

    /**
     * Each cost record line fills either the in columns (calbilltype IN) or the out columns (OUT),
     * and leaves the other side at 0. For account type D the actual amount is taken from
     * standardcost instead of actualcost. perioddecimal is periodyear*100+periodnumber, so period
     * 3 of year Y becomes Y*100+3.
     */
    private String getCostRecordSelects() {
        return parser.getDetailDimFieldsAndBaseNumberName("cal_costrecord_subentity", "entry") +
                "case when calbilltype = 'IN' then entry.baseqty else 0 end as detailperiodinqty," +
                "case when (calbilltype = 'IN' and entry.accounttype <> 'D') then entry.actualcost when (calbilltype = 'IN' and entry.accounttype = 'D') then entry.standardcost else 0 end as detailperiodinactualamount," +
                "case when calbilltype = 'IN' then entry.standardcost else 0 end as detailperiodinstandardamount," +
                "case when calbilltype = 'OUT' then entry.baseqty else 0 end as detailperiodoutqty," +
                "case when (calbilltype = 'OUT' and entry.accounttype <> 'D') then entry.actualcost when (calbilltype = 'OUT' and entry.accounttype = 'D') then entry.standardcost else 0 end as detailperiodoutactualamount," +
                "case when calbilltype = 'OUT' then entry.standardcost else 0 end as detailperiodoutstandardamount," +
                "id as billid," +
                "TO_INT(period.periodyear*100+period.periodnumber) as perioddecimal,period,calorg,calorg.number as calorgnumber,calorg.name as calorgname";
    }

    /**
     * biztype A feeds the in columns and B the out columns. Actual amount takes adjustamt for
     * non-D accounts with difftype B, or for D accounts with difftype other than B when createtype
     * is not C1. Standard amount takes the negated adjustamt only for createtype C1 with difftype
     * M.
     */
    private String getCostAdjustSelects() {
        return parser.getDetailDimFieldsAndBaseNumberName("cal_costadjust_subentity", "entryentity") +
                "0 as detailperiodinqty," +
                "case when biztype = 'A' and ((entryentity.accounttype <> 'D' and difftype = 'B') or (entryentity.accounttype = 'D' and difftype <> 'B' and createtype <> 'C1')) then entryentity.adjustamt else 0 end as detailperiodinactualamount," +
                "case when createtype ='C1' and biztype = 'A' and difftype='M' then 0-entryentity.adjustamt else 0 end as detailperiodinstandardamount," +
                "0 as detailperiodoutqty," +
                "case when biztype = 'B' and ((entryentity.accounttype <> 'D' and difftype = 'B') or (entryentity.accounttype = 'D' and difftype <> 'B' and createtype <> 'C1')) then entryentity.adjustamt else 0 end as detailperiodoutactualamount," +
                "case when createtype ='C1' and biztype = 'B' and difftype='M' then 0-entryentity.adjustamt else 0 end as detailperiodoutstandardamount," +
                "id as billid," +
                "TO_INT(period.periodyear*100+period.periodnumber) as perioddecimal,period,calorg,calorg.number as calorgnumber,calorg.name as calorgname";
    }

    /**
     * Same filter construction as for cost adjustments, but bound to the standard cost difference
     * bill entity so the business-range filters target its fields.
     */
    private QFilter[] getStdAdjustFilter(DataCheckParam param) {
        DataEntityDataCheck recordCheck = new DataEntityDataCheck() {

            @Override
            protected String getDataEntityType() {
                return "cal_stdcostdiffbill";
            }

            @Override
            protected Set<String> getSelectedFields() {
                return null;
            }

            @Override
            public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
                return null;
            }
        };
        // The same status C and isupdatecost "1" conditions are added as for cost adjustments.
        List<QFilter> qFilterList = recordCheck.analyseBizRangeFilter(param);
        //标准成本差异调整单
        QFilter q = new QFilter("billstatus", "=", "C");
        q.and("isupdatecost", "=", "1");//更新成本否
        qFilterList.add(q);
        return qFilterList.toArray(new QFilter[0]);
    }

    /**
     * For createtype C1 the standard columns take the negated diff_m, and the actual columns stay
     * 0 because they exclude C1. In the out standard CASE the C1-with-B branch is tested first, so
     * createtype G supplies adjustamt whatever its biztype. Out actual amount counts only account
     * type D.
     */
    private String getStdAdjustSelects() {
        return parser.getDetailDimFieldsAndBaseNumberName("cal_stdcostdiffbill", "entryentity") +
                "0 as detailperiodinqty," +
                "case when biztype = 'A' and createtype <> 'C1' then entryentity.adjustamt else 0 end as detailperiodinactualamount," +
                "case when createtype ='C1' and biztype = 'A'  then 0-entryentity.diff_m else 0 end as detailperiodinstandardamount," +
                "0 as detailperiodoutqty," +
                "case when biztype = 'B' and entryentity.accounttype = 'D' and createtype <> 'C1' then entryentity.adjustamt else 0 end as detailperiodoutactualamount," +
                "case when createtype ='C1' and biztype = 'B' then 0-entryentity.diff_m when createtype = 'G' then entryentity.adjustamt else 0 end as detailperiodoutstandardamount," +
                "id as billid," +
                "TO_INT(period.periodyear*100+period.periodnumber) as perioddecimal,period,calorg,calorg.number as calorgnumber,calorg.name as calorgname";
    }

    /**
     * Strips trailing zeros and avoids exponent notation, so 12.500 shows as 12.5 and 100 shows as
     * "100" rather than 1E+2. A null argument would throw, which is why callers replace null with
     * zero first.
     */
    private String bigDecimalToDisplayStr(BigDecimal decimal) {
        return decimal.stripTrailingZeros().toPlainString();
    }

}
