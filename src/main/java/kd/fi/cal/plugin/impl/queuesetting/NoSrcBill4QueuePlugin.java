/*
 * Decides whether an outbound or warehouse-transfer bill's queue entry is set straight to normal
 * (true) or left to the usual queue generation (false). It finds the bill's cost record in the
 * main cost account and reads the source-bill entity on it. If that entity type has both source
 * fields, it loads the upstream bill to see whether that bill names a source of its own. The
 * result is returned as a Boolean wrapped in Object.
 */
package kd.fi.cal.plugin.impl.queuesetting;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.plugin.IBizPlugin;

/**
 * @Description:无源单出库单以及仓库调拨单生成队列的拦截插件
 */
public class NoSrcBill4QueuePlugin implements IBizPlugin {

    @Override
    public Object doPlugin(Map params, DynamicObject[] bizBills) {
        Object billId = params.get("billid");
        String bizEntityNumber = (String)params.get("bizentitynumber");
        QFilter q = new QFilter("bizbillid","=",billId);
        q.and("costaccount.ismainaccount","=",true);
        DynamicObject info = QueryServiceHelper.queryOne("cal_costrecord",
                "id,entry.srcbillentity,entry.srcbillid", q.toArray());
        if(info==null){
            return false;//数据不存在，继续生成队列数据
        }
        String srcBillEntity = info.getString("entry.srcbillentity");
        if(StringUtils.isEmpty(srcBillEntity)){
            return true;//无源单，直接设置为正常状态
        }

        // The source entity's metadata shows whether that bill type can point further upstream, so
        // this test is on the entity type, not on the stored data.
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType(srcBillEntity);
        IDataEntityProperty srcbillentity = entitytype.findProperty("srcbillentity");
        IDataEntityProperty srcbillid = entitytype.findProperty("srcbillid");
        if(srcbillentity!=null && srcbillid!= null){
            //说明这张表单有上游单据
            long srcBillId = info.getLong("entry.srcbillid");
            q = new QFilter("id", "=", srcBillId);
            String srcbillentitySel = CommonUtils.getFieldPath(srcBillEntity,"srcbillentity")+" as srcbillentity";
            DynamicObject srcInfo = QueryServiceHelper.queryOne(srcBillEntity, "id,"+srcbillentitySel, q.toArray());
            if (srcInfo == null) {
                return true;//上游单据已被删除，直接设置为正常状态
            }
            String srcSrcBillEntity = srcInfo.getString("srcbillentity");
            // Any non-empty upstream source returns false. For example, an upstream srcbillentity
            // of "im_purinbill" gives false, while an empty one gives true.
            if (bizEntityNumber.equals(srcSrcBillEntity)||!StringUtils.isEmpty(srcSrcBillEntity)) {
                //上游单据还有自己的源单，由有源单的判断逻辑来处理
                return false;
            }else{
                return true;
            }
        } else {
            //没有上游单据，直接设置为正常状态
            return true;
        }
    }
}
