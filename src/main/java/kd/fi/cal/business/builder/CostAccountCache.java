/*
 * Holds the working state for one cost account: its id, discharge type, a repeat flag, the current
 * and start period records, a lookup from business date to period id, and a general string-keyed
 * cache. Callers fill it through the setters and read it back through the getters. The getters
 * return the stored maps themselves, so entries that one caller adds are seen by every holder of
 * this instance.
 */
package kd.fi.cal.business.builder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CostAccountCache {
	private long costAccountId;
	private String dischargetype;
	private boolean repeatTemp;

	private DynamicObject curPeriod;
	private DynamicObject startPeriod;
	/**
	 * Both maps start empty so that callers can add entries without a null check. A setter swaps
	 * in the caller's map object whole, and later getter calls return that map.
	 */
	private Map<Date, Long> bizDatePeriodMap = new HashMap(16);
	private Map<String, Object> cacheMap = new HashMap(16);

	public long getCostAccountId() {
		return this.costAccountId;
	}

	public void setCostAccountId(long costAccountId) {
		this.costAccountId = costAccountId;
	}

	public String getDischargetype() {
		return this.dischargetype;
	}

	public void setDischargetype(String dischargetype) {
		this.dischargetype = dischargetype;
	}

	public DynamicObject getCurPeriod() {
		return this.curPeriod;
	}

	public void setCurPeriod(DynamicObject curPeriod) {
		this.curPeriod = curPeriod;
	}

	public DynamicObject getStartPeriod() {
		return this.startPeriod;
	}

	public void setStartPeriod(DynamicObject startPeriod) {
		this.startPeriod = startPeriod;
	}

	public boolean isRepeatTemp() {
		return this.repeatTemp;
	}

	public void setRepeatTemp(boolean repeatTemp) {
		this.repeatTemp = repeatTemp;
	}

	public Map<Date, Long> getBizDatePeriodMap() {
		return this.bizDatePeriodMap;
	}

	public void setBizDatePeriodMap(Map<Date, Long> bizDatePeriodMap) {
		this.bizDatePeriodMap = bizDatePeriodMap;
	}

	public Map<String, Object> getCacheMap() {
		return this.cacheMap;
	}

	public void setCacheMap(Map<String, Object> cacheMap) {
		this.cacheMap = cacheMap;
	}
}
