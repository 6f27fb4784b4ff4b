/*
 * Publishes three accounting events to a message queue as JSON of the form {"event": name, "data":
 * payload}; null or empty payloads are not sent. Each publish opens its own publisher and closes
 * it in finally. Failures are logged instead of rethrown, so queue errors never reach the caller.
 */
package kd.fi.cal.common.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.fi.cal.common.model.SimpleSettleAccountParam;

/**
 * 存货核算的自定义事件：即时核算完成、销售拆单（核销）完成、结账完成后，把事件发布到事件队列，
 * 由订阅方（二开插件、集成）消费。发布失败只记日志，不影响业务本身。
 */
public class CalCustomEventCallHelper {

    private static final Log logger = LogFactory.getLog(CalCustomEventCallHelper.class);

    private static final String REGION = "fi";

    private static final String EVENT_QUEUE = "fi.cal.customevent_queue";

    /**
     * 即时核算事件：参与即时核算的单据ID
     */
    public static void calImmediateAccountingEventCall(Collection<Long> ids) {
        if (ids != null && !ids.isEmpty()) {
            publish("cal_immediateaccounting", ids);
        }
    }

    /**
     * 销售出库核销拆单事件：拆单生成并审核的成本记录ID
     */
    public static void calSalesSplitOrderEventCall(Collection<Long> costRecordIds) {
        if (costRecordIds != null && !costRecordIds.isEmpty()) {
            publish("cal_salessplitorder", costRecordIds);
        }
    }

    /**
     * 结账事件：结账参数
     */
    public static void calCheckoutEventCall(SimpleSettleAccountParam param) {
        if (param != null) {
            // Serializing and parsing turns the param into a JSONObject, so the message carries
            // its serialized properties rather than the Java object.
            publish("cal_checkout", JSON.parseObject(JSON.toJSONString(param)));
        }
    }

    private static void publish(String event, Object data) {
        Map<String, Object> msg = new HashMap<>(4);
        msg.put("event", event);
        msg.put("data", data);
        // Declared outside the try so finally can close it; it stays null if creation throws, and
        // then close is skipped.
        MessagePublisher pub = null;
        try {
            pub = MQFactory.get().createSimplePublisher(REGION, EVENT_QUEUE);
            pub.publish(JSON.toJSONString(msg));
        } catch (Exception e) {
            logger.error("CalCustomEventCallHelper-publish " + event, e);
        } finally {
            if (pub != null) {
                pub.close();
            }
        }
    }
}
