/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.mq;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.standin.host.Host;

/**
 * The message queue, in process. A published message goes to the consumer configured for its queue
 * in the product's settings {@code host/mq-consumers.properties} (one line a queue:
 * {@code <queue> = <consumer class>}; a stand-in's own queues in {@code host/mq-consumers-standin.properties}).
 * The consumer runs at once in the publishing thread (for a message published in a transaction: when
 * it commits; none when it rolls back), with a copy of the publisher's request context;
 * its failure is logged and written to the host journal, not thrown at the publisher. A message to a
 * queue with no consumer stays unconsumed and is written to the journal.
 */
public class MQFactory {

    private static final Log logger = LogFactory.getLog(MQFactory.class);

    private static final MQFactory INSTANCE = new MQFactory();

    private static final AtomicLong SEQ = new AtomicLong();

    private volatile Properties consumers;

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                deliver(queue, message);
            }

            @Override
            public void publishInDbTranscation(String route, Object message) {
                TX.addCommitListener(new CommitListener() {
                    @Override
                    public void onCommitted() {
                        deliver(queue, message);
                    }
                });
            }

            @Override
            public void close() {
            }
        };
    }

    private void deliver(String queue, Object message) {
        if (consumers == null) {
            consumers = Host.settings("host/mq-consumers.properties", "host/mq-consumers-standin.properties");
        }
        String messageId = queue + "-" + SEQ.incrementAndGet();
        String consumerClass = consumers.getProperty(queue);
        if (consumerClass == null) {
            Host.record("mq", messageId + " " + message + ": no consumer configured for queue " + queue + ", kept unconsumed");
            return;
        }
        RequestContext caller = RequestContext.get();
        RequestContext.set(caller.copy());
        boolean[] acked = new boolean[1];
        try {
            MessageConsumer consumer = Host.create(consumerClass, MessageConsumer.class);
            consumer.onMessage(message, messageId, false, id -> acked[0] = true);
            Host.record("mq", messageId + " " + message + " -> " + consumerClass.trim() + (acked[0] ? ": acked" : ": not acked"));
        } catch (RuntimeException | Error e) {
            logger.error("Consumer " + consumerClass + " failed on message " + messageId, e);
            Host.record("mq", messageId + " " + message + " -> " + consumerClass.trim() + ": failed: " + e);
        } finally {
            RequestContext.set(caller);
        }
    }
}
