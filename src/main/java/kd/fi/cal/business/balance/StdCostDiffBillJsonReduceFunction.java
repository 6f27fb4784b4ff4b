/*
 * Expands each standard cost difference bill row into one row per subentry, reading the subentries
 * from a JSON column with parallel "index" (column names) and "data" (value arrays). Each output
 * row starts as a copy of the source row with both JSON columns blanked. Fields listed under
 * "setnull" in noupdatecalfields are then reset to type defaults, and the subentry values are
 * written into matching columns, using perQtyType as the suffix for in/out columns. Adjustment
 * amounts are summed into the cost difference column, and the output layout equals the input
 * layout.
 */
package kd.fi.cal.business.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class StdCostDiffBillJsonReduceFunction extends ReduceGroupFunctionWithCollector {

    protected RowMeta rowMeta;

    /**
     * Suffix appended to column stems, e.g. "costdiff" + "_in" gives costdiff_in; the constructor
     * replaces this default.
     */
    private String perQtyType = "_in";

    public StdCostDiffBillJsonReduceFunction(RowMeta rowMeta, String perQtyType) {

        this.rowMeta = rowMeta;
        this.perQtyType = perQtyType;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {

        // Name set built once per group, used for membership checks on every value.
        Set<String> srcFields = new HashSet<String>(16);
        for (String field : rowMeta.getFieldNames()) {
            srcFields.add(field);
        }
        Row row;
        while (iterator.hasNext()) {
            row = iterator.next();
            String jsonData = row.getString("subentryentityjson");
            // subentryentityjson must hold an object with data and index arrays; when
            // noupdatecalfields parses to null, no field is reset.
            JSONObject jsonObject = JSON.parseObject(jsonData);
            JSONArray valuesData = jsonObject.getJSONArray("data");
            JSONArray indexData = jsonObject.getJSONArray("index");
            String noUpdateCalStr = row.getString("noupdatecalfields");
            JSONObject noUpdateCalJsonObject = JSON.parseObject(noUpdateCalStr);
            JSONArray noupdateFields = null;
            if (noUpdateCalJsonObject != null){

                noupdateFields = noUpdateCalJsonObject.getJSONArray("setnull");
            }

            for (int index = 0; index < valuesData.size(); index++) {
                JSONArray values = valuesData.getJSONArray(index);
                // 从源数据行复制
                Object[] copyRowVals = copyRow(row,rowMeta);
                // 预先处理下noupdatecalfields里面的key,全部设置为默认值,不参与余额计算
                if (noupdateFields != null){

                    for (Object noUpdataFiel : noupdateFields) {

                        if (rowMeta.getFieldIndex(noUpdataFiel.toString(),false) >= 0){

                            // Only names present in the layout are reset; unknown names in setnull
                            // are ignored.
                            copyRowVals[rowMeta.getFieldIndex(noUpdataFiel.toString())] = getDefaultVal(row,rowMeta,noUpdataFiel.toString());
                        }
                    }
                }
                // 累计调整金额
                BigDecimal totalAdjAmt = BigDecimal.ZERO;
                for (int i = 0; i < indexData.size(); i++) {
                    // Index names are normalised: "ddiff" becomes "diff", element columns are
                    // skipped, "_id" is stripped and "sub_adjustamt" becomes "adjustamt", so
                    // "unit_id" is matched as "unit".
                    String subEntryField = indexData.get(i).toString().replace("ddiff", "diff");
                    if ("costelement".equals(subEntryField) || "costsubelement".equals(subEntryField)){

                        continue;
                    }
                    subEntryField = subEntryField.replace("_id", "");
                    subEntryField = subEntryField.replace("sub_adjustamt","adjustamt");
                    Object value = values.get(i);
                    // The subentry id goes to entryid, with null stored as 0L.
                    if ("id".equals(subEntryField)) {
                        copyRowVals[rowMeta.getFieldIndex("entryid")] = (value == null) ?
                                0L : value;
                        continue;
                    }

                    // An adjustment amount fills costdiff, actualcost and standardcost with the
                    // suffix, each where present, and is added to the running total; the costdiff
                    // cell is overwritten by that total after the loop.
                    if ("adjustamt".equals(subEntryField)){

                        if (srcFields.contains("costdiff" + perQtyType)) {

                            copyRowVals[rowMeta.getFieldIndex("costdiff" + perQtyType)] = (value == null) ?
                                    BigDecimal.ZERO : value;
                        }

                        if (srcFields.contains("actualcost" + perQtyType)) {

                            copyRowVals[rowMeta.getFieldIndex("actualcost" + perQtyType)] = (value == null) ?
                                    BigDecimal.ZERO : value;
                        }
                        if (srcFields.contains("standardcost" + perQtyType)) {
                            copyRowVals[rowMeta.getFieldIndex("standardcost" + perQtyType)] = (value == null) ?
                                    BigDecimal.ZERO : value;
                        }

                        if (value != null){

                            // Example: index entries "sub_adjustamt" with 3 and "adjustamt" with 4
                            // both map here, so the total becomes 7 and costdiff_in ends as 7.
                            totalAdjAmt = totalAdjAmt.add(new BigDecimal(value.toString()));
                        }
                        continue;
                    }

                    // An exact name match wins first; a null here becomes 0L whatever the column
                    // type.
                    if (srcFields.contains(subEntryField)) {
                            copyRowVals[rowMeta.getFieldIndex(subEntryField)] = (value == null) ?
                                    0L : value;
                        continue;
                    }

                    // Otherwise the suffixed column is tried, with null as zero; names matching
                    // neither form are ignored.
                    if (srcFields.contains(subEntryField + perQtyType)) {

                        copyRowVals[rowMeta.getFieldIndex(subEntryField + perQtyType)] = (value == null) ?
                                BigDecimal.ZERO : value;
                    }
                }

                // 累计调整金额写入成本差异
                if (srcFields.contains("costdiff" + perQtyType)) {

                    // Written whenever the column exists, so a subentry with no adjustment entry
                    // ends with costdiff 0.
                    copyRowVals[rowMeta.getFieldIndex("costdiff" + perQtyType)] = totalAdjAmt;
                }
                collector.collect(copyRowVals);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Both JSON columns are set to a single space, so the JSON text is not repeated on every
     * expanded row.
     */
    private Object[] copyRow(Row row,RowMeta rowMeta){
        Object[] currRowVals = new Object[rowMeta.getFieldCount()];
        for (int index = 0; index < rowMeta.getFieldCount(); index++) {
            // 处理noupdatecalfields和subentryentityjson这两个字段，不参与计算
            if ("noupdatecalfields".equals(rowMeta.getFieldName(index))){

                currRowVals[index] = " ";
            }else if ("subentryentityjson".equals(rowMeta.getFieldName(index))){

                currRowVals[index] = " ";
            }else {

                currRowVals[index] = row.get(index);
            }
        }
        return currRowVals;
    }

    /**
     * Returns the zero value for the column type: zero for BigDecimal, Long and Integer, a space
     * for strings, false for booleans; any other type keeps the row's current value.
     */
    private Object getDefaultVal(Row row,RowMeta rowMeta,String fieldAlias){

        int index = rowMeta.getFieldIndex(fieldAlias);
        Object value = row.get(index);
        if (rowMeta.getDataType(index).equals(DataType.BigDecimalType)){
            value = BigDecimal.ZERO;
        }
        if (rowMeta.getDataType(index).equals(DataType.StringType)){
            value = " ";
        }
        if (rowMeta.getDataType(index).equals(DataType.LongType)){
            value = 0L;
        }
        if (rowMeta.getDataType(index).equals(DataType.IntegerType)){
            value = 0;
        }
        if (rowMeta.getDataType(index).equals(DataType.BooleanType)){
            value = Boolean.FALSE;
        }
        return value;
    }
}
