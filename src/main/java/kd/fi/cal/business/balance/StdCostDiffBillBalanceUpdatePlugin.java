/*
 * Collects the data transforms for a balance update rule according to the rule's entity number.
 * Standard cost difference bills get a JSON-to-row transform, while initial bills, cost record
 * subentries and cost adjustment subentries get DealNoUpdataCalFieldTransform. After that an
 * optional compression step and then an optional period filter are appended, each controlled by a
 * database parameter.
 */
package kd.fi.cal.business.balance;

import java.util.List;

import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class StdCostDiffBillBalanceUpdatePlugin implements IBalanceUpdatePlugin {

    @Override
    public void addTransform(List<IDataTransform> transformCollector, UpdateRule rule) {

        if ("cal_stdcostdiffbill".equals(rule.getEntityNumber())) {

            StdCostDiffBillJsonToRowTransform transform = new StdCostDiffBillJsonToRowTransform(rule.getPerQtyType());
            transformCollector.add(transform);
        }else if ("cal_initbill".equals(rule.getEntityNumber()) || "cal_costrecord_subentity".equals(rule.getEntityNumber()) || "cal_costadjust_subentity".equals(rule.getEntityNumber())){

            DealNoUpdataCalFieldTransform transform = new DealNoUpdataCalFieldTransform(rule.getEntityNumber(),rule.getBalanceNo());
            transformCollector.add(transform);
        }
        // 是否开启余额数据压缩
        calBalComPress(transformCollector,rule);
        
        // 库存余额及期初单据不做过期数据过滤
		if (!"cal_inventorybalance".equals(rule.getEntityNumber())
				&& !"cal_initbill".equals(rule.getEntityNumber())) {
			// 按期间过滤过期数据
			calBalPeriodFilter(transformCollector);
		}
    }
    
    private void calBalPeriodFilter(List<IDataTransform> transformCollector) {
    	
    	// A null parameter adds no filter; the value is compared against per_year*100 + per_month.
    	Integer period = CalDbParamServiceHelper.getInteger("PrePeriodImBillSyncPeriod");
        if(period != null){
        	
        	transformCollector.add(new CalBalPeriodFilterTransform(period));
        }
	}

	private void calBalComPress(List<IDataTransform> transformCollector, UpdateRule rule) {

        Boolean balCompress = Boolean.FALSE;
        // 在新事务中读取参数
        try (TXHandle tx = TX.requiresNew()){

            // 读取是否启用余额数据压缩参数
            balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        }
        // 开启时添加余额数据压缩转换
        if (balCompress){

            CalBalDataCompressionTransform dcTransform = new CalBalDataCompressionTransform(rule);
            transformCollector.add(dcTransform);
        }
    }
}
