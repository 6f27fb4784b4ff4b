package kd.fi.cal.business.datacheck.funtion;

import java.math.BigDecimal;
import java.util.Iterator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * @Description: 不更新核算维度的字段（noupdatecalfields 的 setnull 列表）置为默认值，使其不参与按维度汇总
 */
public class DealAlgoNoUpdateCalFields extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public DealAlgoNoUpdateCalFields(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        int count = rowMeta.getFieldCount();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                values[i] = row.get(i);
            }
            JSONArray setNullFields = getSetNullFields(row.getString("noupdatecalfields"));
            if (setNullFields != null) {
                for (Object field : setNullFields) {
                    int index = rowMeta.getFieldIndex(field.toString(), false);
                    if (index >= 0) {
                        values[index] = getDefaultVal(rowMeta.getDataType(index));
                    }
                }
            }
            collector.collect(values);
        }
    }

    private JSONArray getSetNullFields(String noUpdateCalFields) {
        if (noUpdateCalFields == null || !noUpdateCalFields.trim().startsWith("{")) {
            return null;
        }
        JSONObject json = JSON.parseObject(noUpdateCalFields);
        return json == null ? null : json.getJSONArray("setnull");
    }

    private Object getDefaultVal(DataType dataType) {
        if (DataType.BigDecimalType.equals(dataType)) {
            return BigDecimal.ZERO;
        } else if (DataType.LongType.equals(dataType)) {
            return 0L;
        } else if (DataType.IntegerType.equals(dataType)) {
            return 0;
        } else if (DataType.BooleanType.equals(dataType)) {
            return Boolean.FALSE;
        }
        return " ";
    }
}
