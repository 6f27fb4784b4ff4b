/*
 * Reduces one group of rows and checks that completed source rows (type "0") and completed target
 * rows carry adjustment totals of equal absolute value. Each completed row is passed to the
 * collector, projected onto the result row meta. Rows that are not completed are not summed, not
 * described and not emitted. While the rows are read, the function builds a description of the
 * source and target bills. When the totals differ, it adds one ExceptionObj for
 * "cal_stdcostdiffbill" to the shared result list that the caller passed in.
 */
package kd.fi.cal.business.datacheck.funtion;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.business.datacheck.ExceptionObj;

public class DiffGroupBillDiffFunction extends ReduceGroupFunctionWithCollector {
    /**
     * Serves as the output schema and also sets which fields getRowx copies.
     */
    private RowMeta rowMeta;
    /**
     * Shared list filled across groups. It gets at most one entry per group.
     */
    List<ExceptionObj> result;

    public DiffGroupBillDiffFunction(RowMeta rowMeta, List<ExceptionObj> result) {
        this.rowMeta = rowMeta;
        this.result = result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Reads each output field from the row by name, so the column order of the input does not
     * matter.
     */
    private RowX getRowx(Row row) {
        Field[] fields = getResultRowMeta().getFields();
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = row.get(fields[i].getName());
        }
        return new RowX(values);
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        BigDecimal sourceAdjustAmt = BigDecimal.ZERO;
        BigDecimal targetAdjustAmt = BigDecimal.ZERO;
        StringBuilder errorMsg = new StringBuilder();
        StringBuilder sourceMsg = new StringBuilder();
        // Only the first completed source row writes the org, cost account and period prefix.
        // Later source rows add only the bill, material and amount.
        boolean isFirst = true;
        while (iterator.hasNext()) {
            Row row = iterator.next();
            String type = row.getString("type");
            Boolean isCompleted = row.getBoolean("iscompleted");
            // A row that is not completed is skipped entirely.
            if (isCompleted) {
                BigDecimal adjustAmt = row.getBigDecimal("adjustamt");
                // Any type other than "0" is counted as a target.
                if ("0".equals(type)) { // 源单
                    sourceAdjustAmt = sourceAdjustAmt.add(adjustAmt);

                    if (isFirst) {
                        // 1 核算组织：{0}，成本账簿：{1}，期间：{2}，源单【{3}】源物料【{4}】源单差异【{5}】
                        String msg = String.format(ResManager.loadKDString("核算组织：%1$s，成本账簿：%2$s，期间：%3$s，源单【%4$s】源物料【%5$s】源单差异【%6$s】", "DiffGroupBillDiffFunction_1", "fi-cal-business", new Object[0]), row.getString("calorg"), row.getString("costaccount"), row.getString("periodnumber"), row.getString("billno"), row.getString("material"), adjustAmt);
                        sourceMsg.append(msg);
                        isFirst = false;
                    } else {
                        // 源单【{3}】源物料【{4}】源单差异【{5}】
                        String msg = String.format(ResManager.loadKDString("源单【%1$s】源物料【%2$s】源单差异【%3$s】", "DiffGroupBillDiffFunction_22", "fi-cal-business", new Object[0]), row.getString("billno"), row.getString("material"), adjustAmt);
                        sourceMsg.append(msg);
                    }
                } else {
                    // Target rows add no amount to the text. The signed target total appears only
                    // in the final mismatch message.
                    targetAdjustAmt = targetAdjustAmt.add(adjustAmt);
                    // 目标单【{0}】目标物料【{1}】
                    String msg = String.format(ResManager.loadKDString("目标单【%1$s】目标物料【%2$s】", "DiffGroupBillDiffFunction_3", "fi-cal-business", new Object[0]), row.getString("billno"), row.getString("material"));
                    sourceMsg.append(msg);
                }
                RowX rowX = this.getRowx(row);
                collector.collect(rowX.values());
            }
        }
        // Keeps the signed target total before abs(), for use in the message.
        BigDecimal sourceTargetAdjustAmt = targetAdjustAmt;
        // Comparing absolute values means, for example, a source total of -100 and a target total
        // of 100 match, and no exception is raised.
        sourceAdjustAmt = sourceAdjustAmt.abs();
        targetAdjustAmt = targetAdjustAmt.abs();
        // When no completed row added text, the description is reset to a loaded connector text.
        if (sourceMsg.length() < 5) {
            sourceMsg.setLength(0); // 清空
            String msg = ResManager.loadKDString("源单与", "DiffGroupBillDiffFunction_5", "fi-cal-business", new Object[0]);
            sourceMsg.append(msg);
        }

        // errorMsg is not written before this point, so it is always empty here and is always
        // replaced by the loaded text.
        if (errorMsg.length() < 5) {
            errorMsg.setLength(0); // 清空
            String msg = ResManager.loadKDString("目标单", "DiffGroupBillDiffFunction_6", "fi-cal-business", new Object[0]);
            errorMsg.append(msg);
        }
        // Example: source 100 and target -80 compare as 100 against 80, so an exception is
        // produced.
        if (sourceAdjustAmt.subtract(targetAdjustAmt).compareTo(BigDecimal.ZERO) != 0) {
            String msg;
            // The branch depends on the length of the text loaded above. A length of exactly 3
            // picks the message without the amount; any other length embeds the signed target
            // total.
            if (errorMsg.length() == 3) {
                msg = ResManager.loadKDString("目标成本不一致。", "DiffGroupBillDiffFunction_7", "fi-cal-business", new Object[0]);
            } else {
                msg = String.format(ResManager.loadKDString("目标成本“%1$s”不一致。", "DiffGroupBillDiffFunction_8", "fi-cal-business", new Object[0]), sourceTargetAdjustAmt);
            }
            errorMsg.append(msg);
            // The description is the source and target text followed by errorMsg.
            ExceptionObj exceptionObj = new ExceptionObj(0L, "cal_stdcostdiffbill");
            exceptionObj.setDescription(sourceMsg.append(errorMsg).toString());
            result.add(exceptionObj);
        }
    }
}
