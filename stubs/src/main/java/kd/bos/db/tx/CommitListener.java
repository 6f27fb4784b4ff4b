/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.db.tx;

/**
 * Told when the transaction it was added in has ended: onCommitted or onRollbacked, then
 * onEnded with whether it was rolled back. Implement the ones needed.
 */
public interface CommitListener {

    default void onCommitted() {
    }

    default void onRollbacked() {
    }

    default void onEnded(boolean rollbacked) {
    }
}
