/*
 * Filters each group of rows in a reduce-group pass down to the rows used to update cost-price
 * data. Rows of type "0" only decide whether the group is fully calculated; other rows marked
 * rework and not voucher are buffered with their ids, period and base quantity. The buffer is
 * emitted only when every type "0" row is calculated and some row's cost account is in the
 * constructor's set. getResultRowMeta gives the six output columns in the order reduce builds
 * them.
 */
package kd.fi.cal.business.costprice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * @Description: 成组成本重算回写成本记录时更新成本价格数据集分组函数
 **/
public class GroupCostUpdate4CostPriceFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = -5578387378793620970L;

    public static final String SRC_TYPE = "0";

    private Set<Long> costAccountIds;

    public GroupCostUpdate4CostPriceFunction(Set<Long> costAccountIds) {
        this.costAccountIds = costAccountIds;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        // Starts true, so a group with no type "0" rows counts as fully calculated.
        boolean allSrcIsCalculated = true;
        boolean containsCostAccount = false;
        List<Object[]> res = new ArrayList<>(4);
        while (iterator.hasNext()) {
            Row row = iterator.next();
            String type = row.getString("type");
            // Checked on every row, type "0" rows included, so any member can qualify the whole
            // group.
            containsCostAccount = containsCostAccount || costAccountIds.contains(row.getLong("costaccount"));
            if (SRC_TYPE.equals(type)) {
                boolean iscalculated = row.getBoolean("iscalculated");
                allSrcIsCalculated = allSrcIsCalculated && iscalculated ;
                continue;
            }
            boolean isrework = row.getBoolean("isrework");
            boolean isvoucher = row.getBoolean("isvoucher");
            if (isrework && !isvoucher) {
                res.add(new Object[]{
                        row.getLong("costrecordid"),
                        row.getLong("costaccount"),
                        row.getLong("period"),
                        row.getLong("calentryid"),
                        row.getLong("costrecordentryid"),
                        row.getBigDecimal("baseqty")
                });
            }
        }

        // Rows wait in res until the group is fully read, because a later type "0" row can still
        // block them.
        if (allSrcIsCalculated && containsCostAccount) {
            for (Object[] item : res) {
                collector.collect(item);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Field order and types must match the Object[] layout built in reduce.
        return new RowMeta(new Field[] {
                new Field("costrecordid", DataType.LongType),
                new Field("costaccount", DataType.LongType),
                new Field("period", DataType.LongType),
                new Field("calentryid", DataType.LongType),
                new Field("costrecordentryid", DataType.LongType),
                new Field("baseqty", DataType.BigDecimalType)
        });
    }
}
