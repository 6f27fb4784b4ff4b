/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.param;

/** Which parameters of an application to read: the application, the organisation and its view. */
public class AppParam {

    private final String appId;
    private String viewType;
    private final Long orgId;
    private final Long actBookId;

    public AppParam(String appId, Long orgId) {
        this(appId, null, orgId, 0L);
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getActBookId() {
        return actBookId;
    }
}
