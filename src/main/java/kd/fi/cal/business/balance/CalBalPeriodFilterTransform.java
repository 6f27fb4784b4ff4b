/*
 * Keeps only balance rows whose year-month is at or after a given period, and returns the data as
 * is when either the data or the period is null.
 */
package kd.fi.cal.business.balance;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.biz.balance.model.IDataTransform;

public class CalBalPeriodFilterTransform implements IDataTransform {
	
	private Integer filterPeriod = null;

	public CalBalPeriodFilterTransform(Integer filterPeriod) {
		
		this.filterPeriod = filterPeriod;
	}

	@Override
	public DataSet doTransform(DataSet srcData) {
		
		
		if(srcData == null || filterPeriod == null){
			
			return srcData;
		}
		Map<String, Object> map = new HashMap<>(4);
		map.put("filterPeriod", filterPeriod);
		// Year and month fold into one number, year*100 + month, so filterPeriod must be given in
		// that same form.
		return srcData.where("(per_year*100 + per_month) >= filterPeriod", map);
	}

}
