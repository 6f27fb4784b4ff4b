/*
 * Copies each source row unchanged except for the "caldimensionstr" column, whose comma-separated
 * list of dimension names is rewritten as "name:value" pairs joined by commas. The value for the
 * "assist" dimension is looked up in auxValueNameMap by the row's assist id. Any other dimension
 * takes its value from a "<name>number" field when one exists, or else from the field named by the
 * dimension itself. Empty values are written as nullstr. The result row meta is the source meta,
 * so every field keeps its position.
 */
package kd.fi.cal.business.datacheck.funtion;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.util.StringUtils;

/**
 *
 * 把核算维度放置到一个字段
 */
public class DealCaldimensionCheckFuncion extends MapFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Text written in place of a dimension value that is null or empty.
     */
    private String nullstr;

    /**
     * Maps an assist id, read as a Long from the row's "assist" field, to the text shown for it.
     */
    private Map<Long, String> auxValueNameMap;

    public DealCaldimensionCheckFuncion(RowMeta sourceRowMeta, String nullstr, Map<Long, String> auxValueNameMap){
        this.sourceRowMeta = sourceRowMeta;
        this.nullstr = nullstr;
        this.auxValueNameMap = auxValueNameMap;
    }

    @Override
    public RowMeta getResultRowMeta(){
        return this.sourceRowMeta;
    }

    @Override
    public Object[] map(Row row){

        // Non-empty field names of the source meta, used to test whether a dimension or its
        // "number" field exists in the row.
        Set<String> fieldNamesSet = new HashSet<>(16);
        String[] fieldNames = this.sourceRowMeta.getFieldNames();
        for (String fieldName : fieldNames) {
        	if(StringUtils.isNotEmpty(fieldName)) {
        		fieldNamesSet.add(fieldName);
        	}
        }
        RowMeta resultRowMeta = this.getResultRowMeta();
        Object[] newRow = new Object[resultRowMeta.getFieldCount()];
        // Fields are copied by name. The result meta is the source meta, so each value lands at
        // the index it had.
        for (String fieldName : this.sourceRowMeta.getFieldNames()) {
        	int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
        	newRow[fieldIndex] = row.get(fieldName);
        }

        int caldimensionstrIndex = resultRowMeta.getFieldIndex("caldimensionstr");
        String caldimensionstr = row.getString(caldimensionstrIndex);
        // Defaults to "0". This value stays when the column is empty or every listed dimension is
        // blank, because the builder is then never filled.
        newRow[caldimensionstrIndex] = "0";

        if(StringUtils.isNotEmpty(caldimensionstr)){
        	String[] caldimensionstrs = caldimensionstr.split(",");
        	if(caldimensionstrs != null && caldimensionstrs.length > 0) {
        		StringBuilder caldimensionsSb = new StringBuilder();
        		for (String caldimension : caldimensionstrs) {
        			if (StringUtils.isNotEmpty(caldimension)) {
        				// 核算维度为辅助属性
        				if (fieldNamesSet.contains(caldimension) && "assist".equals(caldimension)) {
        					int assistIndex = resultRowMeta.getFieldIndex("assist");
        					Long assistId = row.getLong(assistIndex);

        					caldimensionsSb.append(caldimension);
        					caldimensionsSb.append(":");
        					String valueStr = auxValueNameMap.get(assistId);
        					if (StringUtils.isNotEmpty(valueStr)) {
        						caldimensionsSb.append(valueStr);
        						caldimensionsSb.append(",");
        					} else {
        						caldimensionsSb.append(nullstr);
        						caldimensionsSb.append(",");
        					}
        				} else {
        					// For a dimension "x", the field "xnumber" is preferred over "x" when
        					// the row has it.
        					String caldimensionNumber = caldimension + "number";
        					Object value;
        					if (fieldNamesSet.contains(caldimensionNumber)) {
        						int fieldIndex = resultRowMeta.getFieldIndex(caldimensionNumber);
        						value = row.get(fieldIndex);
        						String valueStr = value == null ? null : String.valueOf(value);
            					caldimensionsSb.append(caldimension);
            					caldimensionsSb.append(":");
        						if (StringUtils.isNotEmpty(valueStr)) {
        							caldimensionsSb.append(valueStr);
        							caldimensionsSb.append(",");
        						} else {
        							caldimensionsSb.append(nullstr);
        							caldimensionsSb.append(",");
        						}
        					} else {
        						// Used when there is no "number" variant, so the dimension's own
        						// field value is written as is.
        						int fieldIndex = resultRowMeta.getFieldIndex(caldimension);
        						value = row.get(fieldIndex);
        						String valueStr = value == null ? null : String.valueOf(value);
            					caldimensionsSb.append(caldimension);
            					caldimensionsSb.append(":");
        						if (StringUtils.isNotEmpty(valueStr)) {
        							caldimensionsSb.append(valueStr);
        							caldimensionsSb.append(",");
        						} else {
        							caldimensionsSb.append(nullstr);
        							caldimensionsSb.append(",");
        						}
        					}
        				}
        			}
        		}
        		// Removes the trailing comma. For example, "assist,x" with assist text A and an
        		// empty x gives "assist:A,x:" followed by nullstr.
        		if (caldimensionsSb.length() > 0) {
        			newRow[caldimensionstrIndex] = caldimensionsSb.substring(0, caldimensionsSb.length() - 1);
        		}
        	}
        }
        return newRow;
    }
}
