/*
 * Immutable value object for one costing log entry, built by CalLogUtils.buildCalAppLog and read
 * back when the log line is written. All fields are set once in the constructor and exposed only
 * through getters.
 */
package kd.fi.cal.common.log;

import java.util.Date;

/**
 * 核算应用日志的一条记录：业务对象、操作描述、组织、是否失败、时间、操作人
 */
public class CalLogInfo {

    private final String formId;
    private final String opDescription;
    /**
     * orgId is a Long and may be null; in that case the log line prints it as "null".
     */
    private final Long orgId;
    private final boolean error;
    private final Date opTime;
    private final long userId;

    public CalLogInfo(String formId, String opDescription, Long orgId, boolean error, Date opTime, long userId) {
        this.formId = formId;
        this.opDescription = opDescription;
        this.orgId = orgId;
        this.error = error;
        this.opTime = opTime;
        this.userId = userId;
    }

    public String getFormId() {
        return formId;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public Long getOrgId() {
        return orgId;
    }

    public boolean isError() {
        return error;
    }

    public Date getOpTime() {
        return opTime;
    }

    public long getUserId() {
        return userId;
    }
}
