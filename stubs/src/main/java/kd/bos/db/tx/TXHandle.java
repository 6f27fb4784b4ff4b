/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.db.Database;

/**
 * A handle on a transaction of this thread, closed in a try-with-resources. required joins the
 * current transaction or begins one; requiresNew begins one of its own on a connection of its own
 * (the outer one waits, as with a real database); notSupported runs without a transaction (inside
 * one, on a connection of its own). The handle that began a transaction commits it on close, or
 * rolls it back when a handle in it was marked; then the commit listeners added in it run.
 */
public class TXHandle implements AutoCloseable {

    final TXHandle outer;
    /** Began the transaction (or the plain, transaction-less scope) it runs in. */
    final boolean owner;
    /** Runs without a transaction (notSupported). */
    final boolean plain;
    private final Connection conn;
    /** The connection was opened for this handle and is closed with it. */
    private final boolean ownConnection;
    boolean rollback;
    private boolean closed;
    final List<CommitListener> listeners = new ArrayList<>();

    TXHandle(TXHandle outer, boolean requiresNew, boolean notSupported) {
        this.outer = outer;
        boolean inTx = outer != null && !outer.plain;
        try {
            if (notSupported) {
                this.plain = true;
                this.owner = !(outer != null && outer.plain);
                this.ownConnection = inTx;
                this.conn = inTx ? Database.newConnection() : Database.connection();
            } else if (inTx && !requiresNew) {
                this.plain = false;
                this.owner = false;
                this.ownConnection = false;
                this.conn = outer.conn;
            } else {
                this.plain = false;
                this.owner = true;
                this.ownConnection = inTx;
                this.conn = inTx ? Database.newConnection() : Database.connection();
                conn.setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw Database.error(e, "cannot begin a transaction");
        }
        Database.push(conn);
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

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        Database.pop();
        if (!owner) {
            return;
        }
        try {
            if (!plain) {
                if (rollback) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.setAutoCommit(true);
            }
            if (ownConnection) {
                conn.close();
            }
        } catch (SQLException e) {
            throw Database.error(e, "cannot end a transaction");
        } finally {
            for (CommitListener l : listeners) {
                if (rollback) {
                    l.onRollbacked();
                } else {
                    l.onCommitted();
                }
                l.onEnded(rollback);
            }
        }
    }
}
