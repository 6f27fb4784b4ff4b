/*
 * Checks each cost-record entry row whose bill status is "C" by comparing its cost amounts. The
 * base class builds the range filters, runs the query and hands the DataSet to
 * collectExceptionObj, which collapses subentry rows into one row per entry with the subentry
 * actual and standard costs summed. getResults then tests each row. Every row must have material,
 * fee, process, manufacture and resource cost adding up to actual cost. Rows from split-created
 * purchase-type bills need only that test; all other rows must also match both subentry sums. Each
 * failing row becomes an ExceptionObj keyed by entry id, with a formatted description.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.util.CommonUtils;

/**
 * @Description: 核算成本记录，数据校验项
 * @see DataEntityDataCheck
 */
public class CostReocrdDataCheck extends DataEntityDataCheck implements IDataRepair {

    /** 处理异常数据 */
    @Override
    public void dealExceptionObj(List<ExceptionObj> expObjList) {
        // An empty list returns at once, before any database call.
        if (expObjList.isEmpty()) {
            return;
        }
        List<Object[]> updateActuaCostList = new ArrayList<Object[]>();
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), getUpdateCostRecordSql(), updateActuaCostList);
    }

    /**
     * Parameterized update keyed by fentryid: each batch row must supply the new factualcost first
     * and the entry id second.
     */
    private String getUpdateCostRecordSql() {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cal_calcostrecordentry set factualcost =  ? " + "  where fentryid = ? ");
        return sql.toString();
    }

    @Override
    protected String getDataEntityType() {
        // Must stay a constant, because the base class field initializer calls this during
        // construction, before any subclass field is set.
        return "cal_costrecord_subentity";
    }

    @Override
    protected Set<String> getSelectedFields() {
        // Must name every field that collectExceptionObj groups or sums and that getResults reads;
        // names are split on bare commas, so no spaces may appear around them.
        String selectFields = "id,billno,issplitcreate,bizentityobject,calorg.number,costaccount.number,"
            + "entry.id,entry.Seq,entry.materialcost,entry.fee," + "entry.processcost,entry.manufacturecost,"
            + "entry.resource,entry.actualcost,entry.subentrycostelement.sub_actualcost,"
            + "entry.standardcost,entry.subentrycostelement.sub_standardcost";
        // The HashSet drops duplicates and loses order, which does no harm because fields are
        // later read by name.
        return new HashSet<String>(Arrays.asList(selectFields.split(",")));
    }

    @Override
    protected void addDataCheckFilter(List<QFilter> fList) {
        // Keeps whatever the base hook adds, then narrows the query to rows whose billstatus
        // equals "C".
        super.addDataCheckFilter(fList);
        QFilter billStatus = new QFilter("billstatus", "=", "C");
        fList.add(billStatus);
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        // The query returns one row per subentry, and each repeats its entry's fields. Grouping on
        // all entry fields yields one row per entry with the subentry costs summed; for example,
        // subentries with actual costs 30 and 70 give one row with sub_actualcost 100.
        dataSet = dataSet
            .groupBy(("id,billno,issplitcreate,bizentityobject,calorg.number,costaccount.number,entry.id,entry.Seq,"
                + "entry.materialcost,entry.fee,entry.processcost,entry.manufacturecost,"
                + "entry.resource,entry.actualcost,entry.standardcost").split(","))
            .sum("entry.subentrycostelement.sub_actualcost").sum("entry.subentrycostelement.sub_standardcost")
            .finish();
        return getResults(dataSet);
    }

    private List<ExceptionObj> getResults(DataSet dataSet) {
        List<ExceptionObj> resultObj = new ArrayList<ExceptionObj>();
        // Declared outside the loop and overwritten for every row.
        BigDecimal materialCost = null;
        BigDecimal fee = null;
        BigDecimal processCost = null;
        BigDecimal manufactureCost = null;
        BigDecimal resource = null;
        BigDecimal actualCost = null;
        BigDecimal subActualcost = null;
        BigDecimal standardCost = null;
        BigDecimal subStandardcost = null;

        for (Row row : dataSet) {
            // 取值
            materialCost = row.getBigDecimal("entry.materialcost");
            // A null amount becomes zero, so a missing value counts as 0 and the add and compareTo
            // calls below cannot hit null.
            materialCost = materialCost == null ? BigDecimal.ZERO : materialCost;
            fee = row.getBigDecimal("entry.fee");
            fee = fee == null ? BigDecimal.ZERO : fee;
            processCost = row.getBigDecimal("entry.processcost");
            processCost = processCost == null ? BigDecimal.ZERO : processCost;
            manufactureCost = row.getBigDecimal("entry.manufacturecost");
            manufactureCost = manufactureCost == null ? BigDecimal.ZERO : manufactureCost;
            resource = row.getBigDecimal("entry.resource");
            resource = resource == null ? BigDecimal.ZERO : resource;
            actualCost = row.getBigDecimal("entry.actualcost");
            actualCost = actualCost == null ? BigDecimal.ZERO : actualCost;
            subActualcost = row.getBigDecimal("entry.subentrycostelement.sub_actualcost");
            subActualcost = subActualcost == null ? BigDecimal.ZERO : subActualcost;

            // compareTo ignores scale, so 100.0 and 100.00 are equal. Example: 40 + 10 + 20 + 20 +
            // 10 = 100 passes against an actual cost of 100.
            boolean isEntryCondition =
                materialCost.add(fee).add(processCost).add(manufactureCost).add(resource).compareTo(actualCost) == 0;

            // Compares the row's actual cost with the summed subentry actual costs from the
            // grouping step.
            boolean isDetailEntryCondition = actualCost.compareTo(subActualcost) == 0;

            // True only for split-created rows from the three purchase-type bills; these skip both
            // subentry comparisons.
            boolean isPruinBill = getPurinBillCondition(row);

            // 子明细分录实际成本合计与行汇总实际成本相等的情况
            // 采购入库单生成的成本记录不传子明细分录情况
            // 标准成本 与 子分录标准成本合计值相等
            standardCost = row.getBigDecimal("entry.standardcost");
            standardCost = standardCost == null ? BigDecimal.ZERO : standardCost;
            subStandardcost = row.getBigDecimal("entry.subentrycostelement.sub_standardcost");
            subStandardcost = subStandardcost == null ? BigDecimal.ZERO : subStandardcost;
            boolean isDetailEntryStandardCondition = standardCost.compareTo(subStandardcost) == 0;

            // 单据不符合,收集出来
            if (!(isPruinBill && isEntryCondition
                || !isPruinBill && isEntryCondition && isDetailEntryCondition && isDetailEntryStandardCondition)) {
                // Reached when the row fails its tests. Example: a row that is not split-created,
                // with actual cost 100 but subentry actual sum 90, is reported even though its
                // five parts add up to 100.
                ExceptionObj exceptionObj = new ExceptionObj(row.getLong("entry.id"), getDataEntityType());
                String errorMsg =
                    String.format(ResManager.loadKDString(
                        "核算组织：%1$s，成本账簿：%2$s，核算成本记录：单据编号(%3$s)，行序号(%4$s),材料成本(%5$s),加工费(%6$s),费用(%7$s),资源(%8$s),制造费(%9$s),实际成本(%10$s),标准成本(%11$s)",
                        "CostReocrdDataCheck_9", "fi-cal-business", new Object[0]),
                        row.getString("calorg.number"), row.getString("costaccount.number"), row.getString("billno"),
                        row.getString("entry.Seq"), materialCost.stripTrailingZeros().toPlainString(),
                        processCost.stripTrailingZeros().toPlainString(), fee.stripTrailingZeros().toPlainString(),
                        resource.stripTrailingZeros().toPlainString(),
                        manufactureCost.stripTrailingZeros().toPlainString(),
                        actualCost.stripTrailingZeros().toPlainString(), standardCost.stripTrailingZeros().toPlainString());
                // Tags the exception with this check's name.
                exceptionObj.setExtralInfo("CostReocrdDataCheck");
                // Rows that also went through the subentry tests get the longer message, which
                // adds both subentry sums.
                if (false == isPruinBill) {
                    errorMsg =
                        String.format(
                            ResManager.loadKDString(
                                "核算组织：%1$s，成本账簿：%2$s，核算成本记录：单据编号(%3$s)，行序号(%4$s),材料成本(%5$s),加工费(%6$s),费用(%7$s),资源(%8$s),制造费(%9$s),实际成本(%10$s),标准成本(%11$s),成本子要素实际成本之和(%12$s)，成本子要素标准成本之和(%13$s)",
                                "CostReocrdDataCheck_8", "fi-cal-business", new Object[0]),
                            row.getString("calorg.number"), row.getString("costaccount.number"),
                            row.getString("billno"), row.getString("entry.Seq"),
                            materialCost.stripTrailingZeros().toPlainString(),
                            processCost.stripTrailingZeros().toPlainString(), fee.stripTrailingZeros().toPlainString(),
                            resource.stripTrailingZeros().toPlainString(),
                            manufactureCost.stripTrailingZeros().toPlainString(),
                            actualCost.stripTrailingZeros().toPlainString(),
                            standardCost.stripTrailingZeros().toPlainString(),
                            subActualcost.stripTrailingZeros().toPlainString(),
                            subStandardcost.stripTrailingZeros().toPlainString());
                }
                exceptionObj.setDescription(errorMsg);
                resultObj.add(exceptionObj);
            }
        }
        return resultObj;
    }

    /**
     * Combines the split flag with the source entity key; both must hold.
     */
    private boolean getPurinBillCondition(Row row) {
        boolean issplitcreate = row.getBoolean("issplitcreate");
        String bizentityobject = row.getString("bizentityobject");

        return issplitcreate && ("im_purinbill".equals(bizentityobject) || "im_mdc_ominbill".equals(bizentityobject)
            || "im_ospurinbill".equals(bizentityobject));
    }
}
