/*
 * Maps each row so that division fields and calculation-dimension fields are reset to type
 * defaults where the calculation range or the row's dimension string says they do not apply. In
 * bak mode it keeps the original values and writes the adjusted ones into appended "bak" columns,
 * plus a calrangedeal column. The bak flag, key names and exclusions must be set before mapping
 * starts, because both map and getResultRowMeta read them. While mapping, it also gathers every
 * name listed in each row's dividebasis and caldimension columns into a set that callers read
 * afterwards through getRealGroupCols.
 */
package kd.fi.cal.business.fallprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;

public class DealCalRangeFunction extends MapFunction {
    private static final long serialVersionUID = 1276172570166864321L;

    /**
     * IDs of calculation ranges whose rows keep their division-field values; rows from these
     * ranges also get 0 in calrangedeal.
     */
    private final Set<Long> emptyEntryRangeIds;
    private final String divStr;
    private final Set<String> calDims;
    /**
     * Ordered dimension names, where the order fixes the position of each dimension's bak column;
     * calDims holds the same names as a set for lookups.
     */
    private final List<String> calDimArr;

    /**
     * Switches the output layout: false overwrites fields in place, true appends bak columns; it
     * must be set before the result layout is first requested.
     */
    private boolean bakDivDimField = false;

    // 计算维度串和计算范围的字段key，可通过setter修改
    private String calDimensionStrKey = "caldimensionstr";
    private String calRangeKey = "calrange";
    /**
     * Field names that are never reset to a default; the set only grows, through setExclusion.
     */
    private Set<String> exclusion;

    /**
     * Shared across all map calls on this instance, so it holds the union over every row
     * processed.
     */
    private Set<String> realGroupCols;

    public DealCalRangeFunction(Set<Long> emptyEntryRangeIds, String divStr, String calDimStr, RowMeta sourceRowMeta) {
        this.emptyEntryRangeIds = emptyEntryRangeIds;
        this.divStr = divStr;
        // An empty or null string yields no dimensions, so no dimension columns are added or
        // processed.
        if (!StringUtils.isEmpty(calDimStr)) {
            this.calDimArr = Arrays.asList(CommonUtils.trimComma(calDimStr).split(","));
        } else {
            this.calDimArr = new ArrayList<>();
        }
        this.calDims = new HashSet<>(calDimArr);
        this.sourceRowMeta = sourceRowMeta;
        this.exclusion = new HashSet<>();
        this.realGroupCols = new HashSet<>();
    }

    @Override
    public Object[] map(Row row) {
        RowMeta resultRowMeta = getResultRowMeta();
        Object[] newRow = new Object[resultRowMeta.getFieldCount()];
        // Copies by name rather than by position, so the same code works whether or not bak
        // columns follow the source fields.
        for (String fieldName : sourceRowMeta.getFieldNames()) {
            int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
            newRow[fieldIndex] = row.get(fieldName);
        }
        Long calRangeId = row.getLong(calRangeKey);
        String[] divFields = divStr.split(",");
        // The two-argument lookup returns -1 for an absent column, so sources without dividebasis
        // skip this step; empty pieces from doubled or trailing commas are filtered out.
        if (resultRowMeta.getFieldIndex("dividebasis", false) != -1) {
            String dividebasis = (String) row.get(resultRowMeta.getFieldIndex("dividebasis"));
            if (!StringUtils.isEmpty(dividebasis)) {
                List<String> curList = Stream.of(dividebasis.split(","))
                        .filter(s -> !s.isEmpty())
                        .collect(Collectors.toList());
                realGroupCols.addAll(curList);
            }
        }
        if (resultRowMeta.getFieldIndex("caldimension", false) != -1) {
            String caldimension = (String) row.get(resultRowMeta.getFieldIndex("caldimension"));
            if (!StringUtils.isEmpty(caldimension)) {
                List<String> curList = Stream.of(caldimension.split(","))
                        .filter(s -> !s.isEmpty())
                        .collect(Collectors.toList());
                realGroupCols.addAll(curList);
            }
        }
        for (int i = 0; i < divFields.length; i++) {
            String div = divFields[i];
            int fieldIndex = resultRowMeta.getFieldIndex(div);
            Object defaultValue = row.get(fieldIndex);
            // Example: for calRangeId 7, which is not in emptyEntryRangeIds, a non-excluded Long
            // division field becomes 0L, while a range listed as empty keeps the row's value.
            if (!emptyEntryRangeIds.contains(calRangeId) && !exclusion.contains(div)) {
                // 非空条目的计算范围，划分字段置为默认值
                defaultValue = getDeFaultValue(resultRowMeta, div);
            }
            // In bak mode the original column keeps its value and the adjusted one goes to the
            // i-th appended column, which getResultRowMeta places right after the source fields in
            // divStr order.
            if (isBakDivDimField()) {
                fieldIndex = sourceRowMeta.getFieldCount() + i;
            }
            newRow[fieldIndex] = defaultValue;
        }
        for (int i = 0; i < calDimArr.size(); i++) {
            String calDimField = calDimArr.get(i);
            int fieldIndex = resultRowMeta.getFieldIndex(calDimField);
            Object defaultValue = row.get(fieldIndex);
            // A missing dimension string is treated as empty, so every non-excluded dimension is
            // then reset to its default.
            String curBillCalDimStr = row.getString(calDimensionStrKey);
            curBillCalDimStr = StringUtils.isEmpty(curBillCalDimStr) ? "" : curBillCalDimStr;
            // Presence is a substring test, so a dimension counts as present if its name appears
            // anywhere in the row's dimension string.
            if (calDims.contains(calDimField) && !curBillCalDimStr.contains(calDimField) && !exclusion.contains(calDimField)) {
                // 计算维度不存在
                defaultValue = getDeFaultValue(resultRowMeta, calDimField);
            }
            if (isBakDivDimField()) {
                // Dimension bak columns follow the division bak columns, hence the offset by
                // divFields.length.
                fieldIndex = sourceRowMeta.getFieldCount() + divFields.length + i;
            }
            newRow[fieldIndex] = defaultValue;
        }
        // Writes 0 for ranges with empty entries and the range ID otherwise; the column exists
        // only when the source has it or bak mode appends it.
        long bakCalRangeId = emptyEntryRangeIds.contains(calRangeId) ? 0L : calRangeId;
        int calRangeDealIndex = resultRowMeta.getFieldIndex("calrangedeal", false);
        if (calRangeDealIndex >= 0) {
            newRow[calRangeDealIndex] = bakCalRangeId;
        }
        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // A new layout is built on every call, and map calls this once per row.
        RowMeta sourceRowMeta = this.sourceRowMeta;
        if (isBakDivDimField()) {
            Field[] fields = sourceRowMeta.getFields();
            String[] divField = divStr.split(",");
            Field[] bakFields = new Field[divField.length];
            // Example: source fields a, calrange, wh with divStr "wh" and no dimensions give a,
            // calrange, wh, whbak, calrangedeal, so whbak sits at index 3, the source field count
            // plus 0. Every division and dimension name must exist in the source layout.
            for (int i = 0; i < divField.length; i++) {
                Field field = sourceRowMeta.getField(divField[i]);
                bakFields[i] = new Field(field.getName() + "bak", field.getDataType());
            }
            Field[] bakDimFields = new Field[calDimArr.size()];
            for (int i = 0; i < calDimArr.size(); i++) {
                Field field = sourceRowMeta.getField(calDimArr.get(i));
                bakDimFields[i] = new Field(field.getName() + "bak", field.getDataType());
            }
            Field[] bakCalrangeFields = new Field[]{new Field("calrangedeal", DataType.LongType)};
            return new RowMeta(ArrayUtils.concatAll(fields, bakFields, bakDimFields, bakCalrangeFields));
        }
        return sourceRowMeta;
    }

    public boolean isBakDivDimField() {
        return bakDivDimField;
    }

    public void setBakDivDimField(boolean bakDivDimField) {
        this.bakDivDimField = bakDivDimField;
    }

    /**
     * 根据字段名获取默认值
     *
     * @param resultRowMeta 行元数据
     * @param field         字段名
     * @return Object 默认值
     **/
    private Object getDeFaultValue(RowMeta resultRowMeta, String field) {
        // Types other than the five listed give null; the Boolean default is true, not false.
        DataType dataType = resultRowMeta.getField(field).getDataType();
        Object defaultValue = null;
        if (dataType instanceof LongType) {
            defaultValue = 0L;
        } else if (dataType instanceof StringType) {
            defaultValue = "";
        } else if (dataType instanceof IntegerType) {
            defaultValue = 0;
        } else if (dataType instanceof BigDecimalType) {
            defaultValue = BigDecimal.ZERO;
        } else if (dataType instanceof BooleanType) {
            defaultValue = Boolean.TRUE;
        }
        return defaultValue;
    }

    // 处理范围排斥的已按照维度计算的维度字段
    public void setExclusion(Set<String> exclusion) {
        this.exclusion.addAll(exclusion);
    }

    // 获取实际分组的维度（已按照维度计算过的范围）
    public Set<String> getRealGroupCols() {
        return realGroupCols;
    }

    /**
     * Names the column holding each row's dimension string; change it before mapping starts.
     */
    public void setCalDimensionStrKey(String calDimensionStrKey) {
        this.calDimensionStrKey = calDimensionStrKey;
    }

    public void setCalRangeKey(String calRangeKey) {
        this.calRangeKey = calRangeKey;
    }
}
