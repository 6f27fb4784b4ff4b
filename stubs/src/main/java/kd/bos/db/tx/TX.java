/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.db.tx;

/** Transactions of this thread, given as handles (see TXHandle). */
public class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    /** Joins the current transaction or begins one. */
    public static TXHandle required() {
        return push(new TXHandle(CURRENT.get(), false, false));
    }

    public static TXHandle required(String name) {
        return required();
    }

    /** Begins a transaction of its own, apart from the current one. */
    public static TXHandle requiresNew() {
        return push(new TXHandle(CURRENT.get(), true, false));
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    /** Work outside any transaction (each statement commits at once). */
    public static TXHandle notSupported() {
        return push(new TXHandle(CURRENT.get(), false, true));
    }

    public static TXHandle notSupported(String name) {
        return notSupported();
    }

    public static boolean isActive() {
        return CURRENT.get() != null;
    }

    /** Runs the listener when the current transaction ends; with none, at once. */
    public static void addCommitListener(CommitListener listener) {
        TXHandle h = CURRENT.get();
        if (h == null) {
            listener.onCommitted();
            listener.onEnded(false);
        } else {
            h.ownerHandle().listeners.add(listener);
        }
    }

    private static TXHandle push(TXHandle h) {
        CURRENT.set(h);
        return h;
    }

    static void pop(TXHandle h) {
        if (CURRENT.get() == h) {
            CURRENT.set(h.outer);
        }
    }
}
