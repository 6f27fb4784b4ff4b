/*
 * Shrinks balance source data before the balance update by dropping rows that carry no cost.
 * doTransform walks the source rows, copies each into a new array through createNewRow, and
 * appends it unchanged when its cost subelement equals the default material subelement for its
 * cost account. Any other row survives only if isCostNotZero finds a nonzero cost field, and
 * dealQtyZero then clears its quantity fields. Kept rows go into a builder that uses the source
 * row meta, so the output has the same columns as the input.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.biz.balance.model.UpdateRule;
import kd.fi.cal.common.helper.CostElementHelper;

/**
 * 余额数据压缩方法
 * */
public class CalBalDataCompressionTransform implements IDataTransform {

	private final UpdateRule rule;

    /**
     * Cost columns checked for a nonzero value; a name missing from the row meta is skipped, so
     * the list may name more columns than a given balance has.
     */
    private static final List<String> BAL_COST_FIELDS = Arrays.asList(
            "costdiff_in", "standardcost_in", "actualcost_in", "actualcost_out", "standardcost_out", "costdiff_out", "actualcost", "standardcost", "costdiff");
    /**
     * Quantity columns reset to zero on kept non-default rows, so those rows add cost but no
     * quantity to the balance.
     */
    private static final List<String> BAL_QTY_FIELDS = Arrays.asList("baseqty_in", "baseqty_out", "baseqty");
    public CalBalDataCompressionTransform(UpdateRule rule) {
        this.rule = rule;
    }

    public DataSet doTransform(DataSet srcData) {
    	
    	// Both lookups run once per call, before the loop, not once per row.
    	Long defaultMatSubElementId = CostElementHelper.getDefaultMatSubElementId();
        RowMeta rowMeta = srcData.getRowMeta();
        Set<Long> enableCalByEleCostAccountIds = CostElementHelper.getEnableCalByEleCostAcctIds();
        DataSetBuilder dataBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);

        for (Row row : srcData) {

            Long subEleId = row.getLong("costsubelement");
            Long costAccountId = row.getLong("costaccount");
            Object[] newRow = this.createNewRow(row, rowMeta);

            // Accounts in the enabled set use the looked-up default subelement; every other
            // account is compared against the fixed id below.
            Long curDefMatSubEleId =  defaultMatSubElementId;
            // 未启用按要素核算的成本账簿使用固定的默认材料子要素
            if(!enableCalByEleCostAccountIds.contains(costAccountId)){
            	curDefMatSubEleId = 773175233367685120L;
            }
            // 默认子要素的数据原样保留
            if(curDefMatSubEleId.equals(subEleId)){
            	 dataBuilder.append(newRow);
            	 continue;
            }
            
            // 除默认子要素外过滤余额
            // 任一成本非零才保留计算余额
            boolean costNotZero = isCostNotZero(row, rowMeta);

            // 保留的数据数量字段置为0
            if (costNotZero) {
                // Example: a non-default row with actualcost_in 5 and baseqty_in 3 is kept, and
                // baseqty_in, baseqty_out and baseqty, where present, become 0.
                dealQtyZero(newRow, rowMeta);
                // 返回新的数据行到缓冲区
                dataBuilder.append(newRow);
            }
        }
        srcData = dataBuilder.build();
        return srcData;
    }

    /**
     * Copies each value by field name in field order, giving an array aligned with the row meta
     * indices that dealQtyZero later edits by position.
     */
    private Object[] createNewRow(Row row,RowMeta rowMeta) {
    	
    	RowMeta resultRowMeta = rowMeta;
        int resultFieldCount = resultRowMeta.getFieldCount();
        Object[] newValues = new Object[resultFieldCount];
        Field[] srcFields = rowMeta.getFields();

        for (int i = 0; i < rowMeta.getFieldCount(); i ++){
            newValues[i] = row.get(srcFields[i].getName());
        }
        return newValues;
    }

    /**
     * 只要成本中任意一字段存在非零则判定成本非零
     * */
    private boolean isCostNotZero(Row row,RowMeta rowMeta) {

        // Stops at the first field that is non-null and compares unequal to zero; compareTo
        // ignores scale, so 0.00 counts as zero, and null counts as zero too, so a row whose costs
        // are all null or zero is dropped.
        boolean costNotZero = false;
        for (String costField : BAL_COST_FIELDS) {

            int fieldIndex = rowMeta.getFieldIndex(costField, false);
            if (fieldIndex <= -1) {
                continue;
            }
            BigDecimal cost = row.getBigDecimal(costField);
            if (cost != null && (BigDecimal.ZERO.compareTo(cost) != 0)) {
                costNotZero = true;
                break;
            }
        }
        return costNotZero;
    }

    private void dealQtyZero(Object[] newRow, RowMeta rowMeta) {

        for (String qtyField : BAL_QTY_FIELDS) {

            int fieldIndex = rowMeta.getFieldIndex(qtyField, false);
            if (fieldIndex > -1) {
                newRow[fieldIndex] = BigDecimal.ZERO;
            }
        }
    }
}
