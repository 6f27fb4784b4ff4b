/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

/** A job handed to the scheduler: the task class to run and its parameters. */
public class JobInfo {

    private String name;
    /**
     * Only set, never read here: JobClient.dispatch ignores the define id, job type, app id and
     * language, and runs every job at once in the caller's thread.
     */
    private String taskDefineId;
    private JobType jobType;
    private Map<String, Object> params = new HashMap<>();
    private String appId;
    private Lang runByLang;
    private String taskClassname;
    private long runByUserId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTaskDefineId(String taskDefineId) {
        this.taskDefineId = taskDefineId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }
}
