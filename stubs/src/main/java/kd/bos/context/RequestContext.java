/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

/**
 * The context of the current request: who runs it and its trace id. One per thread; a thread with
 * none gets the stand-in's user, whose id the system property {@code kd.user.id} sets (default 1).
 */
public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId;
    private String userName;
    private long orgId;
    private String traceId;

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            rc.userId = System.getProperty("kd.user.id", "1");
            rc.userName = System.getProperty("kd.user.name", "administrator");
            rc.orgId = Long.parseLong(System.getProperty("kd.org.id", "1"));
            rc.traceId = UUID.randomUUID().toString().replace("-", "");
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = rc.copy();
        CURRENT.set(copy);
        return copy;
    }

    public RequestContext copy() {
        RequestContext copy = new RequestContext();
        copy.userId = userId;
        copy.userName = userName;
        copy.orgId = orgId;
        copy.traceId = traceId;
        return copy;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }
}
