/*
 * Message consumer that picks the sort mode from the message shape: by account ids, by a
 * collection of ids, or a full sort. Each message is acknowledged whatever the outcome.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 排序队列（fi.cal.sortService）的消费者：消息为 {sortacctids: 账簿id} 时按账簿重建排序，
 * 为核算域id集合时按核算域排序，为空时全量排序
 */
public class AutoSortConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(AutoSortConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        try {
            AutoSortServic sortServic = new AutoSortServic();
            // A Map needs the sortacctids key. A non-empty Collection is treated as ids, and
            // anything else, including an empty collection or a map without the key, triggers the
            // full sort.
            if (message instanceof Map && ((Map<?, ?>) message).containsKey("sortacctids")) {
                sortServic.sortByAcctIds(toIds(((Map<?, ?>) message).get("sortacctids")));
            } else if (message instanceof Collection && !((Collection<?>) message).isEmpty()) {
                sortServic.sort(toIds(message));
            } else {
                sortServic.sort();
            }
        } catch (Exception e) {
            logger.error("AutoSortConsumer onMessage " + messageId, e);
        } finally {
            acker.ack(messageId);
        }
    }

    private Set<Long> toIds(Object ids) {
        Set<Long> result = new HashSet<>(16);
        if (ids instanceof Collection) {
            for (Object id : (Collection<?>) ids) {
                // Ids pass through toString, so numbers and numeric strings both work. A
                // non-numeric id throws and ends up in the catch above. A value that is not a
                // collection yields an empty set.
                result.add(Long.valueOf(id.toString()));
            }
        }
        return result;
    }
}
