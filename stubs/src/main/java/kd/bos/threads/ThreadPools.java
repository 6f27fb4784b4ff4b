/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

/**
 * Thread pools whose threads run with a copy of the request context of the thread that handed the
 * work in, as the platform's pools do. {@link #awaitIdle()} lets the start wait for work still running.
 */
public class ThreadPools {

    private static final ThreadPoolExecutor ONCE = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L,
            TimeUnit.SECONDS, new java.util.concurrent.SynchronousQueue<>(), daemon("once"));

    public static ExecutorService newExecutorService(String name, int threads) {
        return new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                daemon(name)) {
            @Override
            public void execute(Runnable command) {
                super.execute(withContext(command));
            }
        };
    }

    public static void executeOnce(String name, Runnable task) {
        ONCE.execute(withContext(task));
    }

    /** Waits until no task handed to {@link #executeOnce} is running (at most the given seconds). */
    public static void awaitIdle(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (ONCE.getActiveCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20L);
        }
    }

    private static Runnable withContext(Runnable task) {
        RequestContext rc = RequestContext.get().copy();
        return () -> {
            RequestContext.set(rc);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        };
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        java.util.concurrent.ThreadFactory base = Executors.defaultThreadFactory();
        return r -> {
            Thread t = base.newThread(r);
            t.setName(name + "-" + t.getName());
            t.setDaemon(true);
            return t;
        };
    }
}
