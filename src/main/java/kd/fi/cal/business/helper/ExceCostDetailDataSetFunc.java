/*
 * Collapses each group of cost-detail rows into a single output row. The last row's field values
 * are kept, period-end actual cost is summed, and the group's distinct ids are joined into an
 * extra trailing balanceids string column, which getResultRowMeta adds.
 */
package kd.fi.cal.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;

public class ExceCostDetailDataSetFunc extends ReduceGroupFunction {
    /**
     * Meta of the incoming rows; each output row has these columns plus one more at the end.
     */
    private RowMeta rowMeta;

    public ExceCostDetailDataSetFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
        List<Object[]> dataList = new ArrayList<>(16);
        BigDecimal amt = BigDecimal.ZERO;
        BigDecimal qty = BigDecimal.ZERO;
        Object[] cur = null;
        StringBuilder balanceIdsBuilder = new StringBuilder();
        Object id;
        Set<String> balanceids = new HashSet<>();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Field[] fields = getResultRowMeta().getFields();
            Object[] values = new Object[fields.length];
            // Stops before the last result field because balanceids has no input column; it is
            // filled after the loop.
            for (int i = 0; i < fields.length - 1; i++) {
                values[i] = row.get(rowMeta.getFieldIndex(fields[i].getName()));
            }
            cur = values;
            id = row.get(rowMeta.getFieldIndex("id"));
            balanceids.add(id.toString());
            // Missing quantity or cost counts as zero. Quantity is overwritten on each row, so it
            // ends as the last row's value, while cost accumulates.
            BigDecimal cur_qty = row.getBigDecimal("periodendqty") == null ? BigDecimal.ZERO : row.getBigDecimal("periodendqty");
            qty = cur_qty;
            BigDecimal cur_amt = row.getBigDecimal("periodendactualcost") == null ? BigDecimal.ZERO : row.getBigDecimal("periodendactualcost");
            amt = amt.add(cur_amt);

        }
        // An empty group leaves cur null and is reported as an export error instead of yielding a
        // row.
        if (cur ==  null) {
            throw new KDBizException("export group error");
        }
        dataList.add(cur);
        for (Object[] objects : dataList) {
            // The merged row stands for several balances, so its own id becomes 0 and the source
            // ids go into balanceids.
            objects[rowMeta.getFieldIndex("id")] = 0L;
            for (String balanceid : balanceids) {
                balanceIdsBuilder.append(",").append(balanceid);
            }
            // Index getFieldCount() of the input meta is the extra last slot of the result. For
            // ids 5 and 7 with costs 10 and 2.5, the row gets balanceids ",5,7" (in HashSet order)
            // and cost 12.5.
            objects[rowMeta.getFieldCount()] = balanceIdsBuilder.toString();
            objects[rowMeta.getFieldIndex("periodendqty")] = qty;
            objects[rowMeta.getFieldIndex("periodendactualcost")] = amt;
            // Cost element and sub-element are cleared, so the merged row carries neither.
            objects[rowMeta.getFieldIndex("costelement")] = null;
            objects[rowMeta.getFieldIndex("costsubelement")] = null;
        }
        return dataList.iterator();
    }

    @Override
    public RowMeta getResultRowMeta() {
       Field[] fields = rowMeta.getFields();
        Field[] resultFields = new Field[fields.length + 1];
        System.arraycopy(fields, 0, resultFields, 0, fields.length);
        resultFields[resultFields.length - 1] = new Field("balanceids", DataType.StringType);
        return new RowMeta(resultFields);
    }
}
