/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * Named locks shared by the whole process (the stand-in of the platform's distributed lock). While
 * one holder has a name, every other holder is refused: {@link #tryLock()} answers false and
 * {@link #lock()} waits, then fails after {@code kd.dlock.timeout} ms (default 10000). A lock made
 * with {@code createReentrant} is held by its thread, which may take it again; one made with
 * {@code create} is held by the DLock object alone. {@link #close()} gives back what this object took.
 */
public class DLock implements AutoCloseable {

    private static final Map<String, Holder> HOLDERS = new HashMap<>();

    private static final long TIMEOUT = Long.getLong("kd.dlock.timeout", 10000L);

    private final String name;
    private final String description;
    private final boolean reentrant;
    private int held;

    private static final class Holder {
        final Object owner;
        final String description;
        int count;

        Holder(Object owner, String description) {
            this.owner = owner;
            this.description = description;
        }
    }

    private DLock(String name, String description, boolean reentrant) {
        this.name = name;
        this.description = description;
        this.reentrant = reentrant;
    }

    public static DLock create(String name) {
        return new DLock(name, null, false);
    }

    public static DLock create(String name, String description) {
        return new DLock(name, description, false);
    }

    public static DLock createReentrant(String name) {
        return new DLock(name, null, true);
    }

    public static DLock createReentrant(String name, String description) {
        return new DLock(name, description, true);
    }

    public boolean tryLock() {
        synchronized (HOLDERS) {
            Holder holder = HOLDERS.get(name);
            if (holder == null) {
                holder = new Holder(reentrant ? Thread.currentThread() : this, description);
                HOLDERS.put(name, holder);
            } else if (!reentrant || holder.owner != Thread.currentThread()) {
                return false;
            }
            holder.count++;
            held++;
            return true;
        }
    }

    private boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        synchronized (HOLDERS) {
            while (!tryLock()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HOLDERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    public void lock() {
        if (!tryLock(TIMEOUT)) {
            Holder holder;
            synchronized (HOLDERS) {
                holder = HOLDERS.get(name);
            }
            throw new KDBizException("Lock \"" + name + "\" is held"
                    + (holder != null && holder.description != null ? " by " + holder.description : "")
                    + "; waited " + TIMEOUT + " ms.");
        }
    }

    public void unlock() {
        synchronized (HOLDERS) {
            if (held == 0) {
                return;
            }
            held--;
            Holder holder = HOLDERS.get(name);
            if (holder != null && --holder.count <= 0) {
                HOLDERS.remove(name);
                HOLDERS.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        synchronized (HOLDERS) {
            while (held > 0) {
                unlock();
            }
        }
    }
}
