/*
 * Maps each joined area inventory balance row into the result layout and applies the row's signnum
 * to its quantity and cost columns. Cumulative in/out columns present in the layout are multiplied
 * by the sign; fixed-point in/out columns are multiplied only when the row passes the queue,
 * voucher, rework and grouping checks, and are set to zero otherwise. The row must already hold
 * signnum, queuetype, visvoucher, isrework and gbizbillid, which the caller joins in beforehand.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 区域存货余额处理成本队列类型数量金额正负字段
 * */
public class DealDomainBalFunction extends MapFunction {
	
	private final RowMeta resultRowMeta;
	
	public DealDomainBalFunction(RowMeta rowMeta) {
		
		this.resultRowMeta = rowMeta;
	}

	@Override
	public Object[] map(Row row) {
		
		// signnum must be non-null; a sign of -1 turns a quantity of 4 into -4, while a sign of 1
		// leaves it as is.
		Integer signNum = row.getInteger("signnum");
		BigDecimal signBigDec = new BigDecimal(signNum.intValue());
		// 转换数据行
		Object[] newRow = createNewRow(row,resultRowMeta);
		
		// The two steps write different columns of the same copied row, so their order does not
		// change the result.
		dealSumQtyAndCost(row, signBigDec, newRow);
		dealFixedQtyAndCost(row, signBigDec, newRow);
		return newRow;
	}

	private Object[] createNewRow(Row row,RowMeta resultRowMeta) {
		
        // Each result field is looked up in the source row by name, so the source must carry every
        // result field name.
        Object[] newRow = new Object[resultRowMeta.getFieldCount()];

        for (String fieldName : resultRowMeta.getFieldNames()){
            int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
            newRow[fieldIndex] = row.get(fieldName);
        }
        return newRow;
    }
	
	public RowMeta getResultRowMeta() {
        return this.resultRowMeta;
    }

	/**
	 * 处理累计正负数量成本
	 * */
	private void dealSumQtyAndCost(Row row, BigDecimal signBigDec,
			Object[] newRow) {
		
		int sumInQtyIndex = resultRowMeta.getFieldIndex("suminqty", false);
		int sumInCostIndex = resultRowMeta.getFieldIndex("sumincost", false);
		int sumOutQtyIndex = resultRowMeta.getFieldIndex("sumoutqty", false);
		int sumOutCostIndex = resultRowMeta.getFieldIndex("sumoutcost", false);
		
		if(sumInQtyIndex > -1){
		    
			// A present column must hold a non-null value, since multiply is called on it
			// directly.
			newRow[sumInQtyIndex] = row.getBigDecimal("suminqty").multiply(signBigDec);

		}
		if(sumInCostIndex > -1){
		    
			newRow[sumInCostIndex] = row.getBigDecimal("sumincost").multiply(signBigDec);

		}
		if(sumOutQtyIndex > -1){
		    
			newRow[sumOutQtyIndex] = row.getBigDecimal("sumoutqty").multiply(signBigDec);

		}
		if(sumOutCostIndex > -1){
		    
			newRow[sumOutCostIndex] = row.getBigDecimal("sumoutcost").multiply(signBigDec);

		}
	}
	
	/**
	 * 处理固定时点队列正负数量成本
	 * */
	private void dealFixedQtyAndCost(Row row, BigDecimal signBigDec,
			Object[] newRow) {
		
        Boolean isVoucher = row.getBoolean("visvoucher");
        String queueType = row.getString("queuetype");
        Boolean isReWork = row.getBoolean("isrework");
        Long gBillId = row.getLong("gbizbillid");
        // queuetype "0" counts as an in queue; "1" counts only when visvoucher is true, and both
        // visvoucher and isrework must be non-null to unbox.
        boolean isInQueue = "0".equals(queueType);
        boolean isOutVou = "1".equals(queueType) && isVoucher;
        // A group bill id of null or 0 means no group record matched, which is what the caller's
        // left join or the adjustment path's 0L default produces.
        boolean isNotGroup = gBillId == null || gBillId.equals(0L);
        // Example: queuetype "1", visvoucher false, isrework false gives zeros in the fixed
        // columns; the same row with isrework true and gbizbillid 0 gets its fixed columns
        // multiplied by the sign.
        boolean isUpdateFixed = (isInQueue || isOutVou || isReWork) && isNotGroup;
		int inQtyIndex = resultRowMeta.getFieldIndex("inqty", false);
		int inCostIndex = resultRowMeta.getFieldIndex("incost", false);
		int outQtyIndex = resultRowMeta.getFieldIndex("outqty", false);
		int outCostIndex = resultRowMeta.getFieldIndex("outcost", false);

		if(isUpdateFixed){
		    
		    if(inQtyIndex > -1){
		        
		        newRow[inQtyIndex] = row.getBigDecimal("inqty").multiply(signBigDec);
		    }
		    if(inCostIndex > -1){
		        
		        newRow[inCostIndex] = row.getBigDecimal("incost").multiply(signBigDec);
		    }
		    if(outQtyIndex > -1){
		        
		        newRow[outQtyIndex] = row.getBigDecimal("outqty").multiply(signBigDec);
		    }
		    if(outCostIndex > -1){
		        
		        newRow[outCostIndex] = row.getBigDecimal("outcost").multiply(signBigDec);
		    }
		}else{
		    
		    // 固定队列非上述情况的都存入0
		    if(inQtyIndex > -1){
		        
		        newRow[inQtyIndex] = BigDecimal.ZERO;
		    }
		    if(inCostIndex > -1){
		        
		        newRow[inCostIndex] = BigDecimal.ZERO;
		    }
		    if(outQtyIndex > -1){

		        newRow[outQtyIndex] = BigDecimal.ZERO;
		    }
		    if(outCostIndex > -1){
		        
		        newRow[outCostIndex] = BigDecimal.ZERO;
		    }
		}
	}

}
