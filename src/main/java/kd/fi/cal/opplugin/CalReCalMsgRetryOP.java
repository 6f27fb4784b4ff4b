/*
 * After the retry operation commits, queues one recalculation message for each selected record on
 * the shared recalculation queue.
 */
package kd.fi.cal.opplugin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 余额重算消息重试（cal_recal_msg 的操作 retry）：任务重新发到重算队列，由 CalReCalConsumer 执行
 */
public class CalReCalMsgRetryOP extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        MessagePublisher pub = MQFactory.get().createSimplePublisher("fi", "fi.cal.recal_queue");
        try {
            for (DynamicObject task : e.getDataEntities()) {
                // Each message carries only the record's primary key, e.g. {"taskid":123}.
                JSONObject p = new JSONObject(1);
                p.put("taskid", task.getPkValue());
                pub.publish(p.toJSONString());
            }
        } finally {
            // Closing in finally releases the publisher even when a publish throws partway through
            // the loop.
            pub.close();
        }
    }
}
