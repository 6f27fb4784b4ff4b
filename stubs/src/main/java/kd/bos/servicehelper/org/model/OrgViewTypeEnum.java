/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.servicehelper.org.model;

/**
 * The views of the organisation structure, by number. An organisation belongs to a view when the
 * view's flag field of its bos_org row is set.
 */
public enum OrgViewTypeEnum {
    IS_ACCOUNTING("10", "isaccounting");

    private final String viewType;
    private final String field;

    OrgViewTypeEnum(String viewType, String field) {
        this.viewType = viewType;
        this.field = field;
    }

    public String getViewType() {
        return viewType;
    }

    /** The bos_org field that says an organisation belongs to the view. */
    public String getField() {
        return field;
    }

    public static OrgViewTypeEnum of(String viewType) {
        for (OrgViewTypeEnum view : values()) {
            if (view.viewType.equals(viewType)) {
                return view;
            }
        }
        throw new IllegalArgumentException("Unknown organisation view " + viewType);
    }
}
