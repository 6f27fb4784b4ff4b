/*
 * Builds a data set of real-time inventory quantities grouped by the join dimensions, material,
 * warehouse group and days until expiry. setMatIds and setInvOrgIds must be called before
 * getExpiryDateDs to narrow the query; the constructor fixes the period's last day, the dimension
 * set and the period number used in the query name. The method reads im_inv_realbalance rows with
 * non-zero base quantity, copies each into a new row layout with the expiry-day offset computed,
 * then groups and sums base quantity.
 */
package kd.fi.cal.business.fallprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按保质期计提时的过期日期数据：即时库存（im_inv_realbalance）按维度、物料、仓库分组及到期天数汇总的数量。
 * 到期天数 expirydateday = 过期日期 - 当期最后一天（天），无过期日期时为空。
 */
public class FallPriceExpiryDateHelper {

    private Date curPeriodLastDay;
    private Set<String> joinDims;
    private int currentPeriodNum;
    /**
     * null means no material filter; an empty set yields an empty data set.
     */
    private Set<Long> matIds;
    /**
     * null or empty means no organization filter.
     */
    private Set<Long> invOrgIds;

    public FallPriceExpiryDateHelper(Date curPeriodLastDay, Set<String> joinDims, int currentPeriodNum) {
        this.curPeriodLastDay = curPeriodLastDay;
        this.joinDims = joinDims;
        this.currentPeriodNum = currentPeriodNum;
    }

    public void setMatIds(Set<Long> matIds) {
        this.matIds = matIds;
    }

    public void setInvOrgIds(Set<Long> invOrgIds) {
        this.invOrgIds = invOrgIds;
    }

    /**
     * 列：各维度、balmaterial、balwaregroup、expirydateday、baseqty
     */
    public DataSet getExpiryDateDs() {
        List<String> dims = new ArrayList<>(joinDims);
        StringBuilder selects = new StringBuilder("material,warehouse.group as waregroup,expirydate,baseqty");
        for (String dim : dims) {
            // The storageorgunit dimension is read from the balance's org column but aliased back
            // to storageorgunit, so every dimension keeps its own name as its column name.
            selects.append(',').append("storageorgunit".equals(dim) ? "org" : dim).append(" as ").append(dim);
        }
        QFilter filter = new QFilter("baseqty", "!=", BigDecimal.ZERO);
        if (matIds != null) {
            filter.and("material", "in", matIds);
        }
        if (invOrgIds != null && !invOrgIds.isEmpty()) {
            filter.and("org", "in", invOrgIds);
        }
        try (DataSet balDs = QueryServiceHelper.queryDataSet(getClass().getName() + currentPeriodNum, "im_inv_realbalance",
                selects.toString(), filter.toArray(), null)) {
            RowMeta balMeta = balDs.getRowMeta();
            // Field order here must match the order values are written below: dimensions, then
            // material, warehouse group, day offset and quantity.
            List<Field> fields = new ArrayList<>(dims.size() + 4);
            for (String dim : dims) {
                // Dimension columns take their type from the query result, so they match what the
                // balance entity returns.
                fields.add(new Field(dim, balMeta.getField(dim).getDataType()));
            }
            fields.add(new Field("balmaterial", DataType.LongType));
            fields.add(new Field("balwaregroup", DataType.LongType));
            fields.add(new Field("expirydateday", DataType.IntegerType));
            fields.add(new Field("baseqty", DataType.BigDecimalType));
            DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
            // The query still runs for an empty material set; this flag only makes the copy loop
            // add no rows.
            boolean noMaterial = matIds != null && matIds.isEmpty();
            for (Row row : balDs) {
                if (noMaterial) {
                    break;
                }
                Object[] values = new Object[fields.size()];
                int i = 0;
                for (String dim : dims) {
                    values[i++] = row.get(dim);
                }
                values[i++] = row.getLong("material");
                values[i++] = row.getLong("waregroup");
                Date expiryDate = row.getDate("expirydate");
                // toDays truncates the millisecond difference toward zero, so time of day matters:
                // expiry 10 days 12 hours after the period's last day gives 10, and 12 hours
                // before it gives 0, not -1; stock expired 1.5 days earlier gives -1.
                values[i++] = expiryDate == null || curPeriodLastDay == null ? null
                        : (int) TimeUnit.MILLISECONDS.toDays(expiryDate.getTime() - curPeriodLastDay.getTime());
                values[i] = row.getBigDecimal("baseqty");
                builder.append(values);
            }
            // The rows were copied into the builder, so the grouped set stays usable after balDs
            // is closed by the try block.
            return builder.build().groupBy(groupFields(dims)).sum("baseqty").finish();
        }
    }

    private String[] groupFields(List<String> dims) {
        List<String> groups = new ArrayList<>(dims);
        groups.add("balmaterial");
        groups.add("balwaregroup");
        groups.add("expirydateday");
        return groups.toArray(new String[0]);
    }
}
