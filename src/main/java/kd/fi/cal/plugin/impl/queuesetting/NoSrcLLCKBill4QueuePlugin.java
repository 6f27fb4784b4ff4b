/*
 * Marks the queue entry normal (true) unless the bill's main-account cost record has
 * im_materialreqoutbill as its source entity. It also returns false when no such record exists, so
 * only material-requisition chains and missing records go on to normal queue generation.
 */
package kd.fi.cal.plugin.impl.queuesetting;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.plugin.IBizPlugin;

/**
 * @Description:无源单领料出库单生成队列的拦截插件
 */
public class NoSrcLLCKBill4QueuePlugin implements IBizPlugin {

    @Override
    public Object doPlugin(Map params, DynamicObject[] bizBills) {
        Object billId = params.get("billid");
        QFilter q = new QFilter("bizbillid","=",billId);
        q.and("costaccount.ismainaccount","=",true);
        DynamicObject cur = QueryServiceHelper.queryOne("cal_costrecord",
                "id,period,entry.srcbillentity,entry.srcbillid", q.toArray());
        if(cur==null){
            return false;//数据不存在，继续生成队列数据
        }
        String srcMainEntity = cur.getString("entry.srcbillentity");
        if(StringUtils.isEmpty(srcMainEntity)){
            return true;//无源单，直接设置为正常状态
        }

        // A requisition outbound bill sourced from another requisition outbound bill is the only
        // sourced case that returns false.
        if(!"im_materialreqoutbill".equals(srcMainEntity)){
            return true;//源单不是领料出库单，设置为正常状态
        }
        return false;
    }

}
