/*
 * Expands compressed cost-balance rows back into one row per period and cost sub-element, as a
 * reduce step over one group of rows. reduce copies rows of cost accounts outside the enabled set
 * straight through. For the other rows it collects quantity rows (those on the default material
 * sub-element) and all amount rows into in-memory datasets. It then crosses every quantity period
 * with every configured element pair and left-joins the compressed amount records on sub-element.
 * calculateDataSet copies, carries forward or zeroes the amounts and sums rows that share a key.
 * The five-argument getObjects then lays each row out in rowMeta order, filling dimensions and
 * quantities from maps kept during the scan.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The withStdData flag passed to the constructor fixes which column layouts an instance uses for
 * its whole life.
 */
public class BalanceUncompressFunction extends ReduceGroupFunctionWithCollector {
    private static Log log = LogFactory.getLog(BalanceUncompressFunction.class);

    /**
     * Rows whose costsubelement equals this id carry the quantities and decide which periods are
     * produced. compareTo is called on it, so it must be non-null.
     */
    private Long defaultMatSubElementId;
    /**
     * Each array is appended as one row of subEleRowMeta, so it is read by position as
     * {costelement, costsubelement}.
     */
    private List<Long[]> elementIds;
    /**
     * Only rows whose costaccount is in this set are expanded; any other row is emitted unchanged.
     */
    private Set<Long> enableCalByElementCostAccountIds;
    /**
     * The layout of rows copied through and of every expanded output row; getResultRowMeta also
     * returns it.
     */
    private RowMeta rowMeta;
    /**
     * Values of these fields are taken from the first expanded row of a group and repeated on
     * every expanded output row.
     */
    private Set<String> dimFields;
    private boolean withStdData;

    // 补充的字段
    private RowMeta oriDataRowMeta;
    /**
     * Source column names read from each input row. They match oriDataRowMeta by position, so
     * period, endperiod and costsubelement are stored as curperiod, curendperiod and
     * curcostsubelement and do not clash with the quantity columns in the later join.
     */
    private String[] oriDataField;
    private RowMeta calRowMeta;

    /**
     * Per-period quantity rows, one for each default sub-element input row; they drive which
     * periods appear in the output.
     */
    private final static RowMeta periodWithQtyRowMeta = new RowMeta(
            new Field[] {
                    new Field("period", DataType.IntegerType),
                    new Field("endperiod", DataType.IntegerType),
                    new Field("baseqty", DataType.BigDecimalType),
                    new Field("baseqty_in", DataType.BigDecimalType),
                    new Field("baseqty_out", DataType.BigDecimalType),
                    new Field("baseqty_bal", DataType.BigDecimalType),
            }
    );

    private final static RowMeta oriDataNoStdRowMeta = new RowMeta(
            new Field[] {
                    new Field("id", DataType.LongType),
                    new Field("curperiod", DataType.IntegerType),
                    new Field("curendperiod", DataType.IntegerType),
                    new Field("curcostsubelement", DataType.LongType),
                    new Field("actualcost", DataType.BigDecimalType),
                    new Field("actualcost_in", DataType.BigDecimalType),
                    new Field("actualcost_out", DataType.BigDecimalType),
                    new Field("actualcost_bal", DataType.BigDecimalType),
            }
    );

    private final static String[] oriDataNoStdFields =
            {"id", "period", "endperiod", "costsubelement", "actualcost", "actualcost_in", "actualcost_out", "actualcost_bal"};

    /**
     * Column order must match the Object arrays appended in calculateDataSet, which are built by
     * position: five key columns, then the four actual-cost amounts.
     */
    private final static RowMeta calNoStdRowMeta = new RowMeta(
            new Field[] {
                    new Field("id", DataType.LongType),
                    new Field("period", DataType.IntegerType),
                    new Field("endperiod", DataType.IntegerType),
                    new Field("costelement", DataType.LongType),
                    new Field("costsubelement", DataType.LongType),
                    new Field("actualcost", DataType.BigDecimalType),
                    new Field("actualcost_in", DataType.BigDecimalType),
                    new Field("actualcost_out", DataType.BigDecimalType),
                    new Field("actualcost_bal", DataType.BigDecimalType),
            }
    );

    private final static RowMeta oriDataWithStdRowMeta = new RowMeta(
            new Field[] {
                    new Field("id", DataType.LongType),
                    new Field("curperiod", DataType.IntegerType),
                    new Field("curendperiod", DataType.IntegerType),
                    new Field("curcostsubelement", DataType.LongType),
                    new Field("actualcost", DataType.BigDecimalType),
                    new Field("standardcost", DataType.BigDecimalType),
                    new Field("costdiff", DataType.BigDecimalType),
                    new Field("actualcost_in", DataType.BigDecimalType),
                    new Field("standardcost_in", DataType.BigDecimalType),
                    new Field("costdiff_in", DataType.BigDecimalType),
                    new Field("actualcost_out", DataType.BigDecimalType),
                    new Field("standardcost_out", DataType.BigDecimalType),
                    new Field("costdiff_out", DataType.BigDecimalType),
                    new Field("actualcost_bal", DataType.BigDecimalType),
                    new Field("standardcost_bal", DataType.BigDecimalType),
                    new Field("costdiff_bal", DataType.BigDecimalType),
            }
    );

    private final static String[] oriDataWithStdFields =
            {"id", "period", "endperiod", "costsubelement", "actualcost", "standardcost", "costdiff",
                    "actualcost_in", "standardcost_in", "costdiff_in", "actualcost_out", "standardcost_out", "costdiff_out", "actualcost_bal", "standardcost_bal",
                    "costdiff_bal"};

    /**
     * Same five key columns, then twelve amounts in the order actual, standard, difference for
     * opening, in, out and balance, matching the appended arrays.
     */
    private final static RowMeta calWithStdRowMeta = new RowMeta(
            new Field[] {
                    new Field("id", DataType.LongType),
                    new Field("period", DataType.IntegerType),
                    new Field("endperiod", DataType.IntegerType),
                    new Field("costelement", DataType.LongType),
                    new Field("costsubelement", DataType.LongType),
                    new Field("actualcost", DataType.BigDecimalType),
                    new Field("standardcost", DataType.BigDecimalType),
                    new Field("costdiff", DataType.BigDecimalType),
                    new Field("actualcost_in", DataType.BigDecimalType),
                    new Field("standardcost_in", DataType.BigDecimalType),
                    new Field("costdiff_in", DataType.BigDecimalType),
                    new Field("actualcost_out", DataType.BigDecimalType),
                    new Field("standardcost_out", DataType.BigDecimalType),
                    new Field("costdiff_out", DataType.BigDecimalType),
                    new Field("actualcost_bal", DataType.BigDecimalType),
                    new Field("standardcost_bal", DataType.BigDecimalType),
                    new Field("costdiff_bal", DataType.BigDecimalType),
            }
    );

    /**
     * Layout of the element pairs that are crossed with every quantity period.
     */
    private final static RowMeta subEleRowMeta = new RowMeta(
            new Field[] {
                    new Field("costelement", DataType.LongType),
                    new Field("costsubelement", DataType.LongType),
            }
    );

    /**
     * Stores the configuration and picks the standard-cost or actual-only layouts once, so the
     * later code reads its column sets from fields instead of branching on their shape.
     */
    public BalanceUncompressFunction(Long defaultMatSubElementId, List<Long[]> elementIds, Set<Long> enableCalByElementCostAccountIds, RowMeta rowMeta, Set<String> dimFields, boolean withStdData) {
        this.defaultMatSubElementId = defaultMatSubElementId;
        this.elementIds = elementIds;
        this.enableCalByElementCostAccountIds = enableCalByElementCostAccountIds;
        this.rowMeta = rowMeta;
        this.dimFields = dimFields;
        this.withStdData = withStdData;

        if (withStdData) {
            oriDataRowMeta = oriDataWithStdRowMeta;
            oriDataField = oriDataWithStdFields;
            calRowMeta = calWithStdRowMeta;
        } else {
            oriDataRowMeta = oriDataNoStdRowMeta;
            oriDataField = oriDataNoStdFields;
            calRowMeta = calNoStdRowMeta;
        }
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {

        // Each builder holds one group's rows in memory; it is created on each call, so groups
        // never share data.
        DataSetBuilder periodWithQtyBuilder = Algo.create(getClass().getName()).createDataSetBuilder(periodWithQtyRowMeta);
        DataSetBuilder oriDataBuilder = Algo.create(getClass().getName()).createDataSetBuilder(oriDataRowMeta);
        DataSetBuilder subEleBuilder = Algo.create(getClass().getName()).createDataSetBuilder(subEleRowMeta);

        // notHandle turns true once any row is copied through; firstIt makes dimension values come
        // from the first expanded row only.
        boolean notHandle = false;
        boolean firstIt = true;

        Map<String, Object> dimValueMap = new HashMap<>(16);

        // period-value 数量结果
        Map<String, BigDecimal> period2qtyMap = new HashMap<>(16);
        // period - id 物料余额表 ID
        Map<Integer, Long> period2matBalIdMap = new HashMap<>(16);

        while (iterator.hasNext()) {
            Row row = iterator.next();

            Long costAccountid = row.getLong("costaccount");

            // Rows of cost accounts not enabled for element calculation are copied to the output
            // as they are, in rowMeta order.
            if(!enableCalByElementCostAccountIds.contains(costAccountid)) {
                collector.collect(getObjects(row, rowMeta.getFieldNames()));
                notHandle = true;
                continue;
            }

            if(firstIt) {
                // 记录 dim value
                for(String dimField : dimFields) {
                    // Dimension values of later rows are not read; every expanded output row
                    // repeats these.
                    dimValueMap.put(dimField, row.get(dimField));
                }
                firstIt = false;
            }

            Long costsubelement = row.getLong("costsubelement");
            // The period must be present, because it is unboxed to int here.
            int period = row.getInteger("period");

            // Only default sub-element rows define periods. They record the material balance id
            // per period and the four quantities keyed by period plus field name, e.g. period 3
            // gives the key "3baseqty". A second such row for the same period overwrites the map
            // entries but still adds another quantity row.
            if (defaultMatSubElementId.compareTo(costsubelement) == 0) {
                // 记录数量
                period2matBalIdMap.put(period, row.getLong("id"));
                periodWithQtyBuilder.append(getObjects(row, periodWithQtyRowMeta.getFieldNames()));
                period2qtyMap.put(period + "baseqty", row.getBigDecimal("baseqty"));
                period2qtyMap.put(period + "baseqty_in", row.getBigDecimal("baseqty_in"));
                period2qtyMap.put(period + "baseqty_out", row.getBigDecimal("baseqty_out"));
                period2qtyMap.put(period + "baseqty_bal", row.getBigDecimal("baseqty_bal"));
            }

            // Every expanded row, quantity rows included, also becomes a compressed amount record
            // for the join.
            oriDataBuilder.append(getObjects(row, oriDataField));
        }

        // Once any row of the group has been copied through, the group stops here and no expanded
        // rows are emitted for it.
        if (notHandle) {
            return;
        }

        for(Long[] elementId : elementIds) {
            subEleBuilder.append(elementId);
        }

        DataSet periodWithDataset = periodWithQtyBuilder.build();
        DataSet oriDataDataset = oriDataBuilder.build();
        DataSet subEleDataset = subEleBuilder.build();
        // Cross join: 4 quantity periods and 3 element pairs yield 12 rows, each holding one
        // period with its quantities and one (costelement, costsubelement).
        DataSet dataSet = periodWithDataset.join(subEleDataset, JoinType.CROSS)
                .select(
                        periodWithQtyRowMeta.getFieldNames(),
                        subEleRowMeta.getFieldNames()
                )
                .finish()
        ;
        // The left join attaches every amount record of the same sub-element. A period/sub-element
        // row therefore repeats once per matching record, or appears once with null cur* fields
        // when none match. calculateDataSet decides which record covers the period.
        dataSet = dataSet.join(oriDataDataset, JoinType.LEFT)
                .on("costsubelement", "curcostsubelement")
                .select(
                        dataSet.getRowMeta().getFieldNames(),
                        oriDataDataset.getRowMeta().getFieldNames()
                )
                .finish()
        ;

        dataSet = calculateDataSet(dataSet, period2matBalIdMap);

        // This local is the grouped layout returned by calculateDataSet, not the field of the same
        // name; getObjects uses it to tell which output fields can be read from the row.
        RowMeta calRowMeta = dataSet.getRowMeta();
        for (Row row : dataSet) {
            collector.collect(getObjects(row, rowMeta.getFieldNames(), period2qtyMap, dimValueMap, calRowMeta));
        }
    }

    /**
     * Fills each rowMeta field in order. Dimension fields come first, then the quantity fields
     * looked up by period, then any field the calculated row has. Anything else is logged and left
     * null.
     */
    private Object[] getObjects(Row row, String[] fieldNames, Map<String, BigDecimal> period2qtyMap, Map<String, Object> dimValueMap, RowMeta calRowMeta) {
        List<Object> values = new ArrayList<>(16);

        int period = row.getInteger("period");
        for(String fieldName : fieldNames) {
            if(dimValueMap.containsKey(fieldName)) {
                values.add(dimValueMap.get(fieldName));
            } else if("baseqty".equals(fieldName) ||
                    "baseqty_in".equals(fieldName) ||
                    "baseqty_out".equals(fieldName) ||
                    "baseqty_bal".equals(fieldName)) {
                // For example, period 3 and baseqty_in read the key "3baseqty_in", which reduce
                // stored during its scan.
                values.add(period2qtyMap.get(period + fieldName));
            } else if(calRowMeta.getFieldIndex(fieldName, false) > -1) {
                values.add(row.get(fieldName));
            } else {
               log.error("数据压缩未获取到值" + fieldName);
               values.add(null);
            }
        }

        return values.toArray();
    }

    /**
     * 计算
     * @return dataSet 返回需要还原需要groupby的明细 DataSet
     */
    private DataSet calculateDataSet(DataSet dataSet, Map<Integer, Long> period2matBalIdMap) {
        // Rebuilds each joined row in calRowMeta layout according to where the quantity period
        // falls against the attached record's range [curperiod, curendperiod]. It then sums the
        // rows that share id, period, endperiod and element pair.
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(calRowMeta);
        for(Row row : dataSet) {

            Long id = row.getLong("id");
            int period = row.getInteger("period");
            int endperiod = row.getInteger("endperiod");
            Integer curperiod = row.getInteger("curperiod");
            Integer curendperiod = row.getInteger("curendperiod");
            Long costelement = row.getLong("costelement");
            Long costsubelement = row.getLong("costsubelement");

            // This branch covers rows out of range: no matching record, or the period starts
            // before the record or ends after its end period. For example, with a record covering
            // 1 to 3, period 4 with endperiod 4 gets zeros.
            if(curperiod == null ||
                    curendperiod == null ||
                    period < curperiod ||
                    endperiod > curendperiod) {
                // 不在压缩的期间范围之内,补 0
                if(id == null || curperiod != null) {
                    // 如果是左连接没有匹配到的数据或匹配到其他期间的压缩记录, 则根据物料余额补充ID
                    id = period2matBalIdMap.get(period);
                }
                // After the five key columns, the standard layout takes twelve zeros and the
                // actual-only layout takes four, matching calWithStdRowMeta and calNoStdRowMeta.
                if(withStdData) {
                    // 先补全，计算时 0 数据 和没有值的数据都不影响最终差异量
                    builder.append(new Object[]{
                            id, period, endperiod, costelement, costsubelement,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO,BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO,BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO,BigDecimal.ZERO, BigDecimal.ZERO,
                    });
                } else {
                    // 先补全，计算时 0 数据 和没有值的数据都不影响最终差异量
                    builder.append(new Object[]{
                            id, period, endperiod, costelement, costsubelement,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                    });
                }
            } else {
                // For example, a record covering 1 to 3 at period 1 has its opening, in, out and
                // balance amounts copied unchanged.
                if(period == curperiod.intValue()) {
                    if(withStdData) {
                        // 当前期间,直接记录
                        builder.append(new Object[]{
                                id, period, endperiod, costelement, costsubelement,
                                row.getBigDecimal("actualcost"),
                                row.getBigDecimal("standardcost"),
                                row.getBigDecimal("costdiff"),
                                row.getBigDecimal("actualcost_in"),
                                row.getBigDecimal("standardcost_in"),
                                row.getBigDecimal("costdiff_in"),
                                row.getBigDecimal("actualcost_out"),
                                row.getBigDecimal("standardcost_out"),
                                row.getBigDecimal("costdiff_out"),
                                row.getBigDecimal("actualcost_bal"),
                                row.getBigDecimal("standardcost_bal"),
                                row.getBigDecimal("costdiff_bal"),
                        });
                    } else {
                        // 当前期间,直接记录
                        builder.append(new Object[]{
                                id, period, endperiod, costelement, costsubelement,
                                row.getBigDecimal("actualcost"),
                                row.getBigDecimal("actualcost_in"),
                                row.getBigDecimal("actualcost_out"),
                                row.getBigDecimal("actualcost_bal"),
                        });
                    }
                } else if(period > curperiod.intValue()) {

                    // 大于压缩记录的起始期间, 按照期初 = 结余的逻辑计算

                    if(withStdData) {
                        // Inside the range but after the start, opening and balance both take the
                        // record's balances and in/out are zero. For example, a record covering 1
                        // to 3 with actualcost_bal 100 gives period 2 actualcost 100, in 0, out 0,
                        // bal 100.
                        builder.append(new Object[]{
                                id, period, endperiod, costelement, costsubelement,
                                row.getBigDecimal("actualcost_bal"),
                                row.getBigDecimal("standardcost_bal"),
                                row.getBigDecimal("costdiff_bal"),
                                BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                                BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                                row.getBigDecimal("actualcost_bal"),
                                row.getBigDecimal("standardcost_bal"),
                                row.getBigDecimal("costdiff_bal"),
                        });
                    } else {
                        // The same carry-forward in the actual-only layout: actualcost and
                        // actualcost_bal take the balance, and in and out are zero.
                        builder.append(new Object[]{
                                id, period, endperiod, costelement, costsubelement,
                                row.getBigDecimal("actualcost_bal"),
                                BigDecimal.ZERO,BigDecimal.ZERO,
                                row.getBigDecimal("actualcost_bal"),
                        });
                    }

                }
            }
        }

        // Rows with the same key arise when one period/sub-element matched several records.
        // Summing merges them, and zero-filled rows add nothing to any sum they join.
        dataSet = builder.build();

        // Every amount column of calRowMeta is summed, so the grouped layout still has each field
        // that getObjects looks for.
        if(withStdData) {
            dataSet = dataSet.groupBy(
                            new String[]{"id", "period", "endperiod", "costelement", "costsubelement"})
                    .sum("actualcost")
                    .sum("standardcost")
                    .sum("costdiff")
                    .sum("actualcost_in")
                    .sum("standardcost_in")
                    .sum("costdiff_in")
                    .sum("actualcost_out")
                    .sum("standardcost_out")
                    .sum("costdiff_out")
                    .sum("actualcost_bal")
                    .sum("standardcost_bal")
                    .sum("costdiff_bal")
                    .finish();
        } else {
            dataSet = dataSet.groupBy(
                            new String[]{"id", "period", "endperiod", "costelement", "costsubelement"})
                    .sum("actualcost")
                    .sum("actualcost_in")
                    .sum("actualcost_out")
                    .sum("actualcost_bal")
                    .finish();
        }

        return dataSet;
    }

    /**
     * Copies values in the order of fieldNames. It is used to copy rows through and to feed
     * builders whose layouts match the given names by position.
     */
    private Object[] getObjects(Row row, String[] fieldNames) {

        List<Object> values = new ArrayList<>(16);
        for(String fieldName : fieldNames) {
            values.add(row.get(fieldName));
        }

        return values.toArray();
    }

    /**
     * Copied-through rows and expanded rows both use rowMeta, so the result layout is the
     * constructor's rowMeta.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
