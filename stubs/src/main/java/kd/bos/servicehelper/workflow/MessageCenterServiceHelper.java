/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.standin.host.Host;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * The message centre: a sent message is kept (in process) with a new id and written to the host
 * journal; {@link #getSentMessages()} lists them for the start.
 */
public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

    private static final AtomicLong SEQ = new AtomicLong();

    public static Long sendMessage(MessageInfo message) {
        message.setId(SEQ.incrementAndGet());
        SENT.add(message);
        Host.record("message", message.toString());
        return message.getId();
    }

    /** The link that opens the form of a bill (PC and mobile form), under "data". */
    public static Map<String, Object> builMessageUrl(String formId, String mobFormId, Object pkId, Map<String, Object> params) {
        StringBuilder url = new StringBuilder("/form/").append(formId).append("?pkId=").append(pkId);
        if (mobFormId != null && !mobFormId.equals(formId)) {
            url.append("&mobFormId=").append(mobFormId);
        }
        if (params != null) {
            params.forEach((k, v) -> url.append('&').append(k).append('=').append(v));
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        result.put("data", url.toString());
        return result;
    }

    public static List<MessageInfo> getSentMessages() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }
}
