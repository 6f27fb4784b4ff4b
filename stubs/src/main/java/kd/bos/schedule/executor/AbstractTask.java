/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A task the scheduler runs: it gets the request context of the job and the job's parameters. */
public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
