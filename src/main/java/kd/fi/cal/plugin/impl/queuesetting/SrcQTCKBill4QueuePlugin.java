/*
 * Applies only to other-outbound bills (im_otheroutbill) that have a source recorded on their
 * main-account cost record. When that source is also an other-outbound bill, the source's cost
 * record is loaded and the two accounting periods are compared. A period mismatch returns true,
 * which sets the entry to normal. Every other path returns false and leaves the bill to normal
 * queue generation.
 */
package kd.fi.cal.plugin.impl.queuesetting;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.plugin.IBizPlugin;

/**
 * @Description:有源单其他出库单生成队列的拦截插件
 */
public class SrcQTCKBill4QueuePlugin implements IBizPlugin {

    @Override
    public Object doPlugin(Map params, DynamicObject[] bizBills) {
        Object billId = params.get("billid");
        String bizEntityNumber = (String)params.get("bizentitynumber");
        if(!"im_otheroutbill".equals(bizEntityNumber)){
            return false;//只考虑其他出库单
        }
        QFilter q = new QFilter("bizbillid","=",billId);
        q.and("costaccount.ismainaccount","=",true);
        DynamicObject cur = QueryServiceHelper.queryOne("cal_costrecord",
                "id,period,entry.srcbillentity,entry.srcbillid", q.toArray());
        if(cur==null){
            return false;//数据不存在，继续生成队列数据
        }
        String srcMainEntity = cur.getString("entry.srcbillentity");
        if(StringUtils.isEmpty(srcMainEntity)){
            return false;//无源单，不在此处理
        }

        // Periods are compared as ids, so only exact equality counts as the same period.
        long period = cur.getLong("period");
        long srcBillId = cur.getLong("entry.srcbillid");
        DynamicObject src = null;
        // A source of any other bill type falls through to the final false without a second query.
        if(bizEntityNumber.equals(srcMainEntity)){
            //业务单据为其他出库单且其上游单据也是其他出库单，需要看它上游单据业务期间是否一致来决定
            // 否则统一返回false
            q = new QFilter("bizbillid","=",srcBillId);
            q.and("costaccount.ismainaccount","=",true);
            src = QueryServiceHelper.queryOne("cal_costrecord",
                    "id,period,entry.srcbillentity,entry.srcbillid", q.toArray());
            if(src==null){
                return false;//数据不存在，继续生成队列数据
            }
            long srcPeriod = src.getLong("period");
            // For example, period ids 10 and 11 give true, and 10 and 10 give false.
            if(period!=srcPeriod) {
                return true;
            }//两个单据的业务期间一样，则走正常的生成队列逻辑
        }
        return false;
    }

}
