/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.mq;

/** The consumer of a queue: gets each message with its id, whether it is sent again, and the acker. */
public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
