/*
 * Maps each row of an algo data set to a copy with one extra string column that holds the cost
 * domain key. The constructor fills in default names for null field arguments and builds the
 * result meta as the source fields plus the key field at the end. map copies the values by
 * position, fills a CostDomainKeyHelper from the account, range, material and dimension values,
 * and stores the key it produces in the last slot. The dimension field lists are read from the row
 * itself, so each row names the fields that build its own key.
 */
package kd.fi.cal.common.helper;

import java.util.Arrays;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 给数据行追加成本域key字段（规则同 CostDomainKeyHelper）：行上需有成本账簿、成本计算范围、物料、
 * 划分依据字段串、计算维度字段串及其中各维度字段。
 */
public class AddDomainKeyFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final Set<Long> emptyRangeIds;
    private final RowMeta sourceRowMeta;
    private final RowMeta resultRowMeta;
    private final String costAccountField;
    private final String calRangeField;
    private final String divideBasisField;
    private final String calDimensionField;

    /**
     * @param emptyRangeIds     无明细分录的计算范围（划分依据值参与成本域）
     * @param costAccountField  成本账簿字段，null 为 costaccount
     * @param calRangeField     计算范围字段，null 为 calrange
     * @param divideBasisField  划分依据字段串的字段，null 为 dividebasisstr
     * @param calDimensionField 计算维度字段串的字段，null 为 caldimensionstr
     * @param keyField          追加的成本域key字段
     */
    public AddDomainKeyFunction(Set<Long> emptyRangeIds, RowMeta sourceRowMeta, String costAccountField, String calRangeField,
            String divideBasisField, String calDimensionField, String keyField) {
        this.emptyRangeIds = emptyRangeIds;
        this.sourceRowMeta = sourceRowMeta;
        this.costAccountField = costAccountField == null ? "costaccount" : costAccountField;
        this.calRangeField = calRangeField == null ? "calrange" : calRangeField;
        this.divideBasisField = divideBasisField == null ? "dividebasisstr" : divideBasisField;
        this.calDimensionField = calDimensionField == null ? "caldimensionstr" : calDimensionField;
        // copyOf pads the array with one null slot, which is replaced next, so the key column
        // index equals the source field count.
        Field[] fields = Arrays.copyOf(sourceRowMeta.getFields(), sourceRowMeta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(keyField, DataType.StringType);
        this.resultRowMeta = new RowMeta(fields);
    }

    @Override
    public Object[] map(Row row) {
        // Values are copied by position, so incoming rows must follow the field order of
        // sourceRowMeta.
        int count = sourceRowMeta.getFieldCount();
        Object[] values = new Object[count + 1];
        for (int i = 0; i < count; i++) {
            values[i] = row.get(i);
        }
        Long calRange = row.getLong(calRangeField);
        CostDomainKeyHelper keyHelper = new CostDomainKeyHelper();
        keyHelper.setCostaccount(row.getLong(costAccountField));
        keyHelper.setCalrange(calRange);
        keyHelper.setMaterial(row.getLong("material"));
        // Divide basis values enter the key only for ranges in emptyRangeIds. Other ranges get an
        // empty string, so rows that differ only in divide basis share one key.
        keyHelper.setDivideBasisValue(emptyRangeIds.contains(calRange) ? getValueStr(row, row.getString(divideBasisField)) : "");
        keyHelper.setCalDimensionValue(getValueStr(row, row.getString(calDimensionField)));
        values[count] = keyHelper.getCostDomainDimsionKey();
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    /**
     * Joins the values of the comma-separated fields, each followed by '_', and writes "#" for a
     * null or empty value. Blank names and fields absent from the source meta are skipped. For
     * "lot, project" with lot L1 and project null, the result is "L1_#_". A null field list gives
     * "".
     */
    private String getValueStr(Row row, String fields) {
        StringBuilder sb = new StringBuilder();
        if (fields == null) {
            return "";
        }
        for (String field : fields.split(",")) {
            if (field.trim().isEmpty() || sourceRowMeta.getFieldIndex(field.trim(), false) < 0) {
                continue;
            }
            Object value = row.get(field.trim());
            sb.append(value == null || "".equals(value) ? "#" : value).append('_');
        }
        return sb.toString();
    }
}
