/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.mq;

/** Told by a consumer that it is done with a message. */
public interface MessageAcker {

    void ack(String messageId);
}
