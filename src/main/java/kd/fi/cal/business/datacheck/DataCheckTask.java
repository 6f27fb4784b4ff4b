/*
 * Plain holder for one check task: plan and task ids, organization, cost account, owner, purpose
 * code, and the check entries to run. Entries keep the order in which addDataCheckTaskEntry is
 * called. getCheckTaskEntry returns the same live list, so adding through either path changes one
 * list.
 */
package kd.fi.cal.business.datacheck;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 检查任务：巡检计划（或核算任务）运行的一组检查项
 */
public class DataCheckTask {

    /**
     * planId is read together with planType, which says which entity the id belongs to.
     */
    private Long planId;
    /** 计划的实体标识，如 cal_datacheck_task、cal_task */
    private String planType;
    private Long taskId;
    /**
     * calorg and costaccount are kept as strings and are not parsed here.
     */
    private String calorg;
    private String costaccount;
    private String owner;
    /** 用途：B 结账检查，C 关账检查，D 出库核算前，E 出库核算后 */
    private String purpose;
    /**
     * Starts empty and is never reassigned, so it is never null.
     */
    private List<DataCheckTaskEntry> checkTaskEntry = new ArrayList<>(16);

    public void addDataCheckTaskEntry(DataCheckTaskEntry entry) {
        checkTaskEntry.add(entry);
    }

    public List<DataCheckTaskEntry> getCheckTaskEntry() {
        return checkTaskEntry;
    }

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public String getPlanType() {
        return planType;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getCalorg() {
        return calorg;
    }

    public void setCalorg(String calorg) {
        this.calorg = calorg;
    }

    public String getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(String costaccount) {
        this.costaccount = costaccount;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }
}
