/*
 * Reduce-group function that copies every row of a group by field index and then resets the fields
 * listed in that row's noupdatecalfields JSON under "setnull" to a type default. Decimals, longs
 * and integers become zero, strings become a single space, and booleans become false. Other data
 * types keep their values. The result meta is the input meta, so output rows keep the same layout
 * and come back in input order.
 */
package kd.fi.cal.common.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataType;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 不参与核算重算的字段处理：按行的 noupdatecalfields（{"setnull":[字段...]}）把所列字段置为默认值（0、空格、false），
 * 使其不参与差异分摊、余额等的维度汇总；结果行结构同源数据集
 */
public class DealNoUpdateCalFieldsFunction extends ReduceGroupFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    public DealNoUpdateCalFieldsFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
        List<Object[]> rows = new ArrayList<>(16);
        int count = rowMeta.getFieldCount();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            // The copy is by position and depends on each row following rowMeta's field order.
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                values[i] = row.get(i);
            }
            for (String field : getNoUpdateFields(row)) {
                // A listed name that is not in the meta gives a negative index and is skipped.
                int index = rowMeta.getFieldIndex(field, false);
                if (index >= 0) {
                    values[index] = getDefaultVal(rowMeta.getDataType(index), values[index]);
                }
            }
            rows.add(values);
        }
        return rows.iterator();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    private List<String> getNoUpdateFields(Row row) {
        List<String> fields = new ArrayList<>(4);
        // If the dataset has no noupdatecalfields column, no fields are reset on any row.
        if (rowMeta.getFieldIndex("noupdatecalfields", false) < 0) {
            return fields;
        }
        String noUpdateStr = row.getString("noupdatecalfields");
        if (noUpdateStr == null || noUpdateStr.trim().isEmpty()) {
            return fields;
        }
        // Example: {"setnull":["lot","project"]} resets lot and project. An object with no
        // "setnull" key resets nothing.
        JSONObject json = JSON.parseObject(noUpdateStr);
        JSONArray setNull = json == null ? null : json.getJSONArray("setnull");
        if (setNull != null) {
            for (Object field : setNull) {
                fields.add(field.toString());
            }
        }
        return fields;
    }

    private Object getDefaultVal(DataType dataType, Object value) {
        if (DataType.BigDecimalType.equals(dataType)) {
            return BigDecimal.ZERO;
        } else if (DataType.StringType.equals(dataType)) {
            return " ";
        } else if (DataType.LongType.equals(dataType)) {
            return 0L;
        } else if (DataType.IntegerType.equals(dataType)) {
            return 0;
        } else if (DataType.BooleanType.equals(dataType)) {
            return Boolean.FALSE;
        }
        // Types not handled above, such as dates, are returned unchanged.
        return value;
    }
}
