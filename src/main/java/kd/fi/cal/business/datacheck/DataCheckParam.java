/*
 * A mutable bag of filters and settings for one data check run, filled through setters and read
 * back through getters. The ID sets narrow the run to chosen accounts, organisations, materials
 * and so on, while the scalar fields carry plan, item, range, period, date and message settings.
 * Nothing here validates or copies values, so every field holds exactly what was last set, or
 * null/false if nothing was.
 */
package kd.fi.cal.business.datacheck;

import java.util.Date;
import java.util.Set;

public class DataCheckParam {

	private Long planId;
	/**
	 * Each filter set stays null when never set; DataCheckParamParser sets one only when the plan
	 * has at least one row for it, so readers must test for null rather than for an empty set.
	 */
	private Set<Long> costaccount;
	private Set<Long> calorg;
	private Set<Long> storageOrgUnit;
	private Set<Long> material;
	private Set<Long> warehouse;
	private Set<Long> location;
	private Set<Long> invtype;
	private Set<Long> invstatus;
	private Set<Long> project;
	private Set<Long> mversion;
	/**
	 * DataCheckParamParser does not fill planId, currentItemId, calRangeId, periodId, period,
	 * isAllMaterial, needCalculatedLater or voucherDutWeighteDavgat, so they keep their defaults
	 * unless a caller sets them.
	 */
	private Long currentItemId;
	private Long calRangeId;
	private Long periodId;
	/**
	 * Boxed and null by default, so "no period given" is told apart from any number; it is stored
	 * apart from periodId and neither field is derived from the other.
	 */
	private Integer period = null;
	/**
	 * The accessors are isAllMaterial/setAllMaterial, so bean tools see the property as
	 * "allMaterial", not as the field name.
	 */
	private boolean isAllMaterial = false;
	private boolean needCalculatedLater;
	
	/**
	 * Filled from the plan's "startDate" and "endDate" fields with no check, so either may be null
	 * and their order is not enforced.
	 */
	private Date startDate;
	private Date endDate;
	
	private boolean voucherDutWeighteDavgat;

	/**
	 * Kept as the raw string from the plan's "msgstatus" field; no allowed values are checked
	 * here.
	 */
	private String msgStatus;
	private Set<Long> msgReceiver;

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public boolean isNeedCalculatedLater() {
		return needCalculatedLater;
	}

	public void setNeedCalculatedLater(boolean needCalculatedLater) {
		this.needCalculatedLater = needCalculatedLater;
	}

	public Long getCalRangeId() {
		return calRangeId;
	}

	public void setCalRangeId(Long calRangeId) {
		this.calRangeId = calRangeId;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public Integer getPeriod() {
		return period;
	}

	public void setPeriod(Integer period) {
		this.period = period;
	}

	public boolean isAllMaterial() {
		return isAllMaterial;
	}

	public void setAllMaterial(boolean isAllMaterial) {
		this.isAllMaterial = isAllMaterial;
	}

	public Long getCurrentItemId() {
		return currentItemId;
	}

	public void setCurrentItemId(Long currentItemId) {
		this.currentItemId = currentItemId;
	}

	/**
	 * The accessor is spelled getCostAccount while the field is costaccount; the set itself is
	 * returned, so changes made by a caller show up in this object.
	 */
	public Set<Long> getCostAccount() {
		return costaccount;
	}

	public void setCostAccount(Set<Long> costaccount) {
		this.costaccount = costaccount;
	}

	public Set<Long> getCalorg() {
		return calorg;
	}

	public void setCalorg(Set<Long> calorg) {
		this.calorg = calorg;
	}

	public Set<Long> getStorageOrgUnit() {
		return storageOrgUnit;
	}

	public void setStorageOrgUnit(Set<Long> storageOrgUnit) {
		this.storageOrgUnit = storageOrgUnit;
	}

	public Set<Long> getMaterial() {
		return material;
	}

	public void setMaterial(Set<Long> material) {
		this.material = material;
	}

	public Set<Long> getWarehouse() {
		return warehouse;
	}

	public void setWarehouse(Set<Long> warehouse) {
		this.warehouse = warehouse;
	}

	public Set<Long> getLocation() {
		return location;
	}

	public void setLocation(Set<Long> location) {
		this.location = location;
	}

	public Set<Long> getInvtype() {
		return invtype;
	}

	public void setInvtype(Set<Long> invtype) {
		this.invtype = invtype;
	}

	public Set<Long> getInvstatus() {
		return invstatus;
	}

	public void setInvstatus(Set<Long> invstatus) {
		this.invstatus = invstatus;
	}

	public Set<Long> getProject() {
		return project;
	}

	public void setProject(Set<Long> project) {
		this.project = project;
	}

	public Set<Long> getMversion() {
		return mversion;
	}

	public void setMversion(Set<Long> mversion) {
		this.mversion = mversion;
	}

	public Long getPlanId() {
		return planId;
	}

	public void setPlanId(Long planId) {
		this.planId = planId;
	}
	
	/**
	 * Keeps the name as declared; like the other primitives it defaults to false.
	 */
	public boolean isVoucherDutWeighteDavgat() {
		return voucherDutWeighteDavgat;
	}

	public void setVoucherDutWeighteDavgat(boolean voucherDutWeighteDavgat) {
		this.voucherDutWeighteDavgat = voucherDutWeighteDavgat;
	}

	public String getMsgStatus() {
		return msgStatus;
	}

	public void setMsgStatus(String msgStatus) {
		this.msgStatus = msgStatus;
	}

	/**
	 * Returns the stored set, null unless the plan listed at least one receiver.
	 */
	public Set<Long> getMsgReceiver() {
		return msgReceiver;
	}

	public void setMsgReceiver(Set<Long> msgReceiver) {
		this.msgReceiver = msgReceiver;
	}
	
	

}
