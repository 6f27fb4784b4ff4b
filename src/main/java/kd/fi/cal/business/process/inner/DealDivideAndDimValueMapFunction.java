/*
 * Copies each cost row and fills in its calculation range, its division dimension value key and
 * its calculation dimension value key. map copies every source field and falls back to the cost
 * account's range when calrange is null or 0. It then reads that range's comma-separated division
 * and calculation field lists from the maps given to the constructor. Division fields are reset to
 * type defaults unless the range is in emptyEntryRangeIds, in which case their values are joined
 * into dividevalue. Calculation field values form caldimvalue, which a special dimension found on
 * the row's CostAccount replaces when that gives a non-empty key.
 */
package kd.fi.cal.business.process.inner;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.cal.common.model.CostAccount;
import kd.fi.cal.common.util.CommonUtils;

public class DealDivideAndDimValueMapFunction extends MapFunction {
    private static  final long serialVersionUID =1276172570166864321L;
    /**
     * Ranges whose division field values are kept and joined into dividevalue; for any other range
     * the division fields are overwritten with defaults and dividevalue stays empty.
     */
    private final  Set<Long> emptyEntryRangeIds;
    /**
     * Cost account id to the range used when a row's calrange is null or 0.
     */
    Map<Long, Long> accountAndEmptyRangeMap = new HashMap<>(16);
    /**
     * Range id to comma-separated division field names, such as "a,b"; a missing or empty entry
     * means the range has no division fields.
     */
    Map<Long, String> rangeAndDivideStr = new HashMap<>(16);
    /**
     * Range id to comma-separated calculation dimension field names; a missing or empty entry
     * leaves caldimvalue empty unless a special dimension applies.
     */
    Map<Long, String> rangeAndDimenSionStr = new HashMap<>(16);
    /**
     * Cost account id to CostAccount, used only to look up special calculation dimensions.
     */
    Map<Long,CostAccount> costAccountMap = new HashMap<>(16);
    public  DealDivideAndDimValueMapFunction(Map<Long,CostAccount> costAccountMap,Set<Long> emptyEntryRangeIds, Map<Long, Long> accountAndEmptyRangeMap,
                                             Map<Long, String> rangeAndDivideStr,Map<Long, String> rangeAndDimenSionStr,RowMeta sourceRowMeta){
        this.costAccountMap = costAccountMap;
        this.emptyEntryRangeIds = emptyEntryRangeIds;
        this.accountAndEmptyRangeMap = accountAndEmptyRangeMap;
        this.rangeAndDivideStr = rangeAndDivideStr;
        this.rangeAndDimenSionStr = rangeAndDimenSionStr;
        this.sourceRowMeta  =  sourceRowMeta;
    }
    @Override
    public Object[] map(Row row) {
        RowMeta resultRowMeta = this.getResultRowMeta();
        // The result meta is the source meta, so every source field has a slot and the indexes
        // match.
        Object[] newRow = new Object[resultRowMeta.getFieldCount()];
        //赋值之前的字段值
        for (String fieldName : sourceRowMeta.getFieldNames()) {
            int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
            newRow[fieldIndex] = row.get(fieldName);
        }
        Long costaccountId = row.getLong("costaccount");
        Long calRangeId = row.getLong("calrange");
        //如果计算范围为空则取成本账簿对应的范围
        if (calRangeId == null || calRangeId.compareTo(0L) == 0) {
            calRangeId =accountAndEmptyRangeMap.get(costaccountId);
            newRow[resultRowMeta.getFieldIndex("calrange")] = calRangeId;
        }
        // The lookups below need a non-null key, so 0 is used here; this 0 is not written back
        // into the row.
        if(calRangeId==null){
            calRangeId =0L;
        }
        //处理范围下划分维度和计算维度
        String divideStr = rangeAndDivideStr.get(calRangeId);
        String calDimStr = rangeAndDimenSionStr.get(calRangeId);
        String divideValueKey ="";
        String calDimValueKey ="";
        if(divideStr!=null &&!"".equals(divideStr)){
            String[] divFields = divideStr.split(",");
            // Example: divideStr "a,b" for a range outside emptyEntryRangeIds sets a and b to
            // defaults such as 0L or "" and leaves divideValueKey empty.
            if(!emptyEntryRangeIds.contains(calRangeId)){
                //将划分维度赋值默认值
                for (int i = 0; i < divFields.length; i++) {
                    String div = divFields[i];
                    int fieldIndex = resultRowMeta.getFieldIndex(div);
                    Object defaultValue = getDeFaultValue(resultRowMeta, div);
                    newRow[fieldIndex] = defaultValue;
                }
            }else{
                //空分录取维度字段值
                divideValueKey = getDivAndDimKeyStr(divFields, row);
            }

        }
        if(calDimStr!=null &&!"".equals(calDimStr)){
            String[] calDims = calDimStr.split(",");
            calDimValueKey = getDivAndDimKeyStr(calDims, row);

        }
        //收集源数据中的非空字段名
        Set<String> fieldNamesSet = new HashSet<>(16);
        for (String fieldName : sourceRowMeta.getFieldNames()) {
            if(!StringUtils.isBlank(fieldName)){
                fieldNamesSet.add(fieldName);
            }
        }
     //计算维度取值
        String  matCalDimValue = getMatCalDimValue(costaccountId, calRangeId, row,fieldNamesSet);
        // A non-empty special dimension key wins over the range's own calculation dimensions,
        // while null or empty keeps calDimValueKey.
        if(!StringUtils.isEmpty(matCalDimValue)){
            calDimValueKey = matCalDimValue;
        }
        newRow[resultRowMeta.getFieldIndex("dividevalue")] = divideValueKey;
        newRow[resultRowMeta.getFieldIndex("caldimvalue")] = calDimValueKey;
        return  newRow;

    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    /**
     * The default depends on the field's type: 0L, "", 0, BigDecimal.ZERO or Boolean.TRUE; any
     * other type gives null.
     */
    private Object getDeFaultValue(RowMeta resultRowMeta, String div) {
        DataType dataType = resultRowMeta.getField(div).getDataType();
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

    /**
     * 生成分录划分/计算维度字段值串
     */
    private String getDivAndDimKeyStr(String[]fields, Row row) {

     // Each non-null value with a non-empty string form is appended with a trailing comma, so
     // values 5, null and "x" give "5,x," before CommonUtils.trimComma; skipped values leave no
     // empty slot.
     StringBuilder valueKeyBuild = new StringBuilder();
    valueKeyBuild.append("");
    for (int i = 0; i < fields.length; i++) {
        String div = fields[i];
        Object value = row.get(div);
        if (value != null) {
            String valueStr = String.valueOf(value);
            if(!StringUtils.isEmpty(valueStr)){
                valueKeyBuild.append(valueStr);
                valueKeyBuild.append(",");
            }

        }
    }
    return CommonUtils.trimComma(valueKeyBuild.toString());
    }
    private  String getMatCalDimValue(Long costaccountId,Long calRangeId,Row row, Set<String> fieldNamesSet){
        StringBuilder caldimensionSb = new StringBuilder();
        caldimensionSb.append("");
        // With no CostAccount for the row's account there is no special dimension, and returning
        // null keeps the range's own key.
        CostAccount costAccount = costAccountMap.get(costaccountId);
        if(costAccount==null){
            return  null;
        }
        Long material = row.getLong("material");
        String malGrouplongNumber = row.getString("materialgrouplnum");
        //根据计算范围、物料、物料分组找到对应的特殊计算维度
        String spCaldimension =  costAccount.getSpCaldimension(calRangeId.toString(), material.toString(), malGrouplongNumber);
        if(spCaldimension==null){
            return  null;
        }
        String caldimensionStr=null;
          // The second "@"-separated part is used as the comma-separated list of dimension field
          // names.
          String[] spArr = spCaldimension.split("@");
            caldimensionStr = spArr[1];

        if( !StringUtils.isEmpty(caldimensionStr)){
            String[] caldimensions = caldimensionStr.split(",");
            for(String caldimension:caldimensions){
                // Names that are not source fields are skipped; values are read by their index in
                // the source meta, turned into strings with String.valueOf and joined the same way
                // as in getDivAndDimKeyStr.
                if(fieldNamesSet.contains(caldimension)){
                    int fieldIndex = sourceRowMeta.getFieldIndex(caldimension);
                    Object value = row.get(fieldIndex);
                    String valueStr = String.valueOf(value);
                    if (!StringUtils.isEmpty(valueStr)) {
                        caldimensionSb.append(valueStr);
                        caldimensionSb.append(",");
                    }
                }
            }
        }

        return  CommonUtils.trimComma(caldimensionSb.toString());
    }
}
