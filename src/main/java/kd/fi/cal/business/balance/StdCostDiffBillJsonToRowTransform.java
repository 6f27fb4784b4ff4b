/*
 * Expands standard-cost-difference bill rows, whose sub-entries are stored as JSON, into one
 * output row per sub-entry. A database parameter, read in its own transaction, picks the path: "A"
 * expands each row here, and any other value groups rows by billid and hands each group to
 * StdCostDiffBillJsonReduceFunction. The constructor fixes a field suffix, "_in" or "_out", that
 * selects the direction-specific columns. Each expanded row copies the source row, blanks the JSON
 * columns, resets the fields listed under "setnull", and then fills columns from the JSON values.
 */
package kd.fi.cal.business.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 *   标准成本差异单JSON分录数据还原为行数据
 */
public class StdCostDiffBillJsonToRowTransform implements IDataTransform {
    /**
     * Stays "_in" only when the constructor gets "2"; any other argument, null included, switches
     * it to "_out".
     */
    private String perQtyType = "_in";
    public StdCostDiffBillJsonToRowTransform(String perQtyType){
        if(!"2".equals(perQtyType)){
            // 非"2"按出方向字段处理
            this.perQtyType = "_out";
        }
    }
    @Override
    public DataSet doTransform(DataSet srcData) {
        if(srcData != null){
            RowMeta rowMeta = srcData.getRowMeta();
            // Field names kept in a set so the later checks can tell whether a plain or suffixed
            // column exists.
            Set<String> srcFields = new HashSet<>(16);
            for (String field : rowMeta.getFieldNames()) {
                srcFields.add(field);
            }
            // Changes the declared type on the row meta that both branches go on to use: the
            // builder in mode A and the reduce function in mode B.
            if(srcFields.contains("costsubelement")){
                rowMeta.getField("costsubelement").setDataType(DataType.LongType);
            }
            if(srcFields.contains("costelement")){
                rowMeta.getField("costelement").setDataType(DataType.LongType);
            }
            String jsonDealModel = null;
            // Read in a new transaction so it does not join any caller transaction; an unset
            // parameter yields null and falls through to mode B.
            try (TXHandle handler = TX.requiresNew()) {
                // 处理模式参数  非A都按B处理
                jsonDealModel = CalDbParamServiceHelper.getString(CalDbParamConstant.STDCOSTDIFF_JSON_DEALMODEL, null);
            }

            if ("A".equals(jsonDealModel)) {
                // A、流式还原模式，不使用分组，逐行还原
                DataSetBuilder dataBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
                // 遍历源数据，依次还原数据
                for (Row row : srcData) {
                    String jsonData = row.getString("subentryentityjson");

                    // "index" lists sub-entry field names, and "data" holds one value array per
                    // sub-entry in the same order, so values.get(i) belongs to index i.
                    JSONObject jsonObject = JSON.parseObject(jsonData);
                    JSONArray valuesData = jsonObject.getJSONArray("data");
                    JSONArray indexData = jsonObject.getJSONArray("index");

                    String noUpdateCalStr = row.getString("noupdatecalfields");
                    JSONObject noUpdateCalJsonObject = JSON.parseObject(noUpdateCalStr);
                    JSONArray noupdateFields = null;
                    if(noUpdateCalJsonObject != null){
                        // The "setnull" list is optional; without it no field is reset.
                        noupdateFields = noUpdateCalJsonObject.getJSONArray("setnull");
                    }
                    // Each sub-entry adds one output row, so a source row with an empty data array
                    // adds none.
                    for (int index = 0; index < valuesData.size(); index++) {
                        JSONArray values = valuesData.getJSONArray(index);
                        // A fresh copy for each sub-entry keeps values from one sub-entry out of
                        // the next.
                        Object[] copyRowVals = copyRow(row, rowMeta);
                        if (noupdateFields != null) {
                            for (Object noUpdataFiel : noupdateFields) {
                                // Names that are not in the row meta are skipped instead of being
                                // looked up strictly.
                                if(rowMeta.getFieldIndex(noUpdataFiel.toString(),false) >= 0){
                                    copyRowVals[rowMeta.getFieldIndex(noUpdataFiel.toString())] = getDefaultVal(row, rowMeta, noUpdataFiel.toString());
                                }
                            }
                        }
                        // 单据头调整金额 = 分录调整金额累加合计
                        BigDecimal totalAdjAmt = BigDecimal.ZERO;
                        for (int i = 0; i < indexData.size(); i++){
                            // Element fields are skipped, so they keep the values copied from the
                            // source row.
                            String subEntryField = indexData.get(i).toString().replace("ddiff", "diff");
                            if("costelement".equals(subEntryField) || "costsubelement".equals(subEntryField)){
                                continue;
                            }
                            // 2	ddiff_central_id	成本中心
                            subEntryField = subEntryField.replace("_id","");
                            // Both spellings land in the same branch, e.g. "sub_adjustamt" and
                            // "adjustamt".
                            subEntryField = subEntryField.replace("sub_adjustamt","adjustamt");
                            Object value = values.get(i);
                            if("id".equals(subEntryField)){
                                // 分录ID
                                copyRowVals[rowMeta.getFieldIndex("entryid")] = value == null ? 0L : value;
                            }else if("adjustamt".equals(subEntryField)){
                                // 人工调整金额
                                if(srcFields.contains("costdiff" + perQtyType)){
                                    // The same adjustment value goes into the suffixed costdiff,
                                    // actualcost and standardcost columns, with null becoming
                                    // zero.
                                    copyRowVals[rowMeta.getFieldIndex("costdiff" + perQtyType)] = value == null ? BigDecimal.ZERO : value;
                                }
                                if(srcFields.contains("actualcost" + perQtyType)){
                                    copyRowVals[rowMeta.getFieldIndex("actualcost" + perQtyType)] = value == null ? BigDecimal.ZERO : value;
                                }
                                if(srcFields.contains("standardcost" + perQtyType)){
                                    copyRowVals[rowMeta.getFieldIndex("standardcost" + perQtyType)] = value == null ? BigDecimal.ZERO : value;
                                }
                                // Sums every adjustamt value within this one sub-entry: if index
                                // holds both "sub_adjustamt" = 5 and "adjustamt" = 3, the total is
                                // 8.
                                totalAdjAmt = value == null ? totalAdjAmt : totalAdjAmt.add(new BigDecimal(value.toString()));
                            }else{
                                if(srcFields.contains(subEntryField)){
                                    // An exact column match takes the value, with null becoming
                                    // 0L; otherwise the suffixed column takes it, with null
                                    // becoming zero; names matching neither are dropped.
                                    copyRowVals[rowMeta.getFieldIndex(subEntryField)] = value == null ? 0L : value;
                                }else if(srcFields.contains(subEntryField + perQtyType)){
                                    copyRowVals[rowMeta.getFieldIndex(subEntryField + perQtyType)] = value == null ? BigDecimal.ZERO : value;
                                }
                            }
                        }
                        if(srcFields.contains("costdiff" + perQtyType)){
                            // Overwrites the costdiff written in the loop with the sum, so in the
                            // example above costdiff becomes 8 while actualcost and standardcost
                            // keep the last value, 3.
                            copyRowVals[rowMeta.getFieldIndex("costdiff" + perQtyType)] = totalAdjAmt;
                        }
                        dataBuilder.append(copyRowVals);
                    }
                }
                srcData = dataBuilder.build();
            }else{
                // B、模式，按单据ID分组，分组后还原数据
                srcData = srcData.groupBy(new String[] { "billid" }).reduceGroup(new StdCostDiffBillJsonReduceFunction(srcData.getRowMeta(),perQtyType));
            }
        }
        return srcData;
    }

    /**
     * Copies every column by position but puts a single space in the two JSON columns, so expanded
     * rows do not carry the payload.
     */
    private Object[] copyRow(Row row, RowMeta rowMeta) {
        Object[] currRowVals = new Object[rowMeta.getFieldCount()];
        for (int index = 0; index < rowMeta.getFieldCount(); index++){
            if("noupdatecalfields".equals(rowMeta.getFieldName(index))){
                currRowVals[index] = " ";
            }else if("subentryentityjson".equals(rowMeta.getFieldName(index))){
                currRowVals[index] = " ";
            }else{
                currRowVals[index] = row.get(index);
            }
        }
        return currRowVals;
    }

    /**
     * Picks a zero or blank by column type: BigDecimal ZERO, " ", 0L, 0 or false. Columns of any
     * other type keep the source row's value.
     */
    private Object getDefaultVal(Row row, RowMeta rowMeta, String fieldAlias){
        int index = rowMeta.getFieldIndex(fieldAlias);
        Object value = row.get(index);
        if (rowMeta.getDataType(index).equals(DataType.BigDecimalType)) {
            value = BigDecimal.ZERO;
        }
        if (rowMeta.getDataType(index).equals(DataType.StringType)) {
            value = " ";
        }
        if (rowMeta.getDataType(index).equals(DataType.LongType)) {
            value = 0L;
        }
        if (rowMeta.getDataType(index).equals(DataType.IntegerType)) {
            value = 0;
        }
        if (rowMeta.getDataType(index).equals(DataType.BooleanType)) {
            value = false;
        }
        return value;
    }
}
