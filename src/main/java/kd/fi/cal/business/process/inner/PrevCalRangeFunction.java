/*
 * Widens each row of an Algo data set with a trailing string column, dimstr, that holds a
 * dimension key for the row's calculation range. map copies every source field by name into the
 * widened row. It then asks PreDimBuilder, built from the empty-range set and the two per-range
 * field lists, for the key. getResultRowMeta defines the widened layout from the row meta given to
 * the constructor.
 */
package kd.fi.cal.business.process.inner;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.cal.common.util.ArrayUtils;

public class PrevCalRangeFunction extends MapFunction {

    private final Set<Long> emptyRanges;
    private final Map<Long, String> rangeAndDivideStr;
    private final Map<Long, String> rangeAndDimenSionStr;
    private static final String DIMSTR = "dimstr";

    public PrevCalRangeFunction(Set<Long> emptyRanges
            , Map<Long, String> rangeAndDivideStr
            , Map<Long, String> rangeAndDimenSionStr
            , RowMeta rowMeta) {
        this.emptyRanges = emptyRanges;
        this.rangeAndDivideStr = rangeAndDivideStr;
        this.rangeAndDimenSionStr = rangeAndDimenSionStr;
        // sourceRowMeta is inherited from MapFunction and must be set here, because
        // getResultRowMeta builds the output layout from it.
        sourceRowMeta = rowMeta;
    }


    @Override
    public Object[] map(Row row) {
        // A new PreDimBuilder is created for every row.
        PreDimBuilder preDimBuilder = new PreDimBuilder(emptyRanges, rangeAndDivideStr, rangeAndDimenSionStr);
        StringBuilder key = preDimBuilder.getDimKey(row);
        Object[] newRow = new Object[getResultRowMeta().getFieldCount()];
        String[] fieldNames = getSourceRowMeta().getFieldNames();
        for (String fieldName : fieldNames) {
            int fieldIndex = getResultRowMeta().getFieldIndex(fieldName);
            newRow[fieldIndex] = row.get(fieldName);
        }
        // dimstr is always the last column, after all source fields.
        int fieldIndex = getResultRowMeta().getFieldIndex(DIMSTR);
        newRow[fieldIndex] = key.toString();
        return newRow;
    }


    /**
     * The key is material@calrange@ followed by each listed field value and @, with null written
     * as 0. For example, material 8, range 3 and one dimension field holding null give 8@3@0@.
     * Detail fields are added only for ranges in emptyRanges.
     */
    private StringBuilder getDimKey(Row row) {
        StringBuilder key = new StringBuilder();
        Long calrangeId = row.getLong("calrangeid");
        Long materialId = row.getLong("material");
        key.append(materialId).append("@");
        key.append(calrangeId).append("@");
        //构造动态明细列的key
        if (emptyRanges.contains(calrangeId)) {
            for (String filed : rangeAndDivideStr.get(calrangeId).split(",")) {
                String value = row.getString(filed);
                key.append(value == null ? "0" : value).append("@");
            }
        }
        //构造维度的key
        String dimenSionStr = rangeAndDimenSionStr.get(calrangeId);
        if (dimenSionStr != null) {
            for (String filed : dimenSionStr.split(",")) {
                String value = row.getString(filed);
                key.append(value == null ? "0" : value).append("@");
            }
        }
        return key;
    }

    @Override
    public RowMeta getResultRowMeta() {
        RowMeta sourceRowMeta = this.sourceRowMeta;
        Field[] fields = sourceRowMeta.getFields();
        return new RowMeta(
                (Field[]) ArrayUtils.concatAll(fields, new Field[][]{
                        {new Field(DIMSTR, DataType.StringType)}
                }));

    }

}
