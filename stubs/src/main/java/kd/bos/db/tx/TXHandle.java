/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.db.Database;

/**
 * A handle on this thread's transaction, closed in a try-with-resources. The outermost handle
 * begins the transaction and commits it on close, or rolls it back when a handle marked it;
 * a requiresNew handle inside another runs in a savepoint that it alone can roll back. Commit
 * listeners added while a handle owns the transaction run when it closes.
 */
public class TXHandle implements AutoCloseable {

    final TXHandle outer;
    final boolean owner;
    private final Savepoint savepoint;
    /** A notSupported handle outside any transaction: no transaction at all. */
    private final boolean plain;
    boolean rollback;
    private boolean closed;
    final List<CommitListener> listeners = new ArrayList<>();

    TXHandle(TXHandle outer, boolean requiresNew, boolean joinOnly) {
        this.outer = outer;
        this.plain = joinOnly && outer == null;
        Connection c = Database.connection();
        try {
            if (plain) {
                this.owner = true;
                this.savepoint = null;
            } else if (outer == null) {
                c.setAutoCommit(false);
                this.owner = true;
                this.savepoint = null;
            } else if (requiresNew && !joinOnly) {
                this.owner = true;
                this.savepoint = c.setSavepoint();
            } else {
                this.owner = false;
                this.savepoint = null;
            }
        } catch (SQLException e) {
            throw Database.error(e, "cannot begin a transaction");
        }
    }

    /** The handle that owns the transaction this handle runs in. */
    TXHandle ownerHandle() {
        TXHandle h = this;
        while (!h.owner) {
            h = h.outer;
        }
        return h;
    }

    public void markRollback() {
        rollback = true;
        ownerHandle().rollback = true;
    }

    public void setRollback(boolean rollback) {
        if (rollback) {
            markRollback();
        }
    }

    public boolean isRollback() {
        return ownerHandle().rollback;
    }

    private void ended() {
        for (CommitListener l : listeners) {
            if (rollback) {
                l.onRollbacked();
            } else {
                l.onCommitted();
            }
            l.onEnded(rollback);
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (!owner) {
            return;
        }
        if (plain) {
            ended();
            return;
        }
        Connection c = Database.connection();
        try {
            if (savepoint != null) {
                if (rollback) {
                    c.rollback(savepoint);
                } else {
                    c.releaseSavepoint(savepoint);
                }
            } else {
                if (rollback) {
                    c.rollback();
                } else {
                    c.commit();
                }
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw Database.error(e, "cannot end a transaction");
        } finally {
            ended();
        }
    }
}
