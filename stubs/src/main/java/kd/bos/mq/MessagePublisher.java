/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.mq;

/** Publishes messages to one queue. */
public interface MessagePublisher extends AutoCloseable {

    void publish(Object message);

    /** Publishes the message when the current database transaction commits (at once when none is open). */
    void publishInDbTranscation(String route, Object message);

    @Override
    void close();
}
