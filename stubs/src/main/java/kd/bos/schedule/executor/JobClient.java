/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.standin.host.Host;

/**
 * The scheduler's client. {@link #dispatch} runs the job at once, in the calling thread, as the
 * scheduler's worker would: it creates the task class named in the job, sets a request context
 * for the job's user (the caller's when none is given) and calls
 * {@code execute(RequestContext, Map)} with the job's parameters. A failing job does not fail the
 * caller: the failure is logged and written to the host journal, as the job's state would be.
 */
public class JobClient {

    private static final Log logger = LogFactory.getLog(JobClient.class);

    private static final AtomicLong SEQ = new AtomicLong();

    /**
     * Unlike the platform's scheduler, which runs the job later elsewhere, this stub runs it in
     * the calling thread before returning.
     */
    public static String dispatch(JobInfo job) {
        String jobId = "job-" + SEQ.incrementAndGet();
        RequestContext caller = RequestContext.get();
        RequestContext rc = caller.copy();
        if (job.getRunByUserId() != 0L) {
            rc.setUserId(String.valueOf(job.getRunByUserId()));
        }
        String what = jobId + " " + job.getTaskClassname() + " \"" + job.getName() + "\"";
        RequestContext.set(rc);
        try {
            AbstractTask task = Host.create(job.getTaskClassname(), AbstractTask.class);
            task.execute(rc, job.getParams() == null ? new HashMap<>() : job.getParams());
            Host.record("job", what + ": done");
        } catch (RuntimeException | Error e) {
            logger.error("Job " + what + " failed", e);
            Host.record("job", what + ": failed: " + e);
        } finally {
            RequestContext.set(caller);
        }
        return jobId;
    }
}
