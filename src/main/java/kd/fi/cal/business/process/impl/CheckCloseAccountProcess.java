/*
 * Rejects unaudit of inventory accounting bills whose date falls on or before an owner's
 * accounting close date. It reads the owner id set and the date from the params map. It then
 * queries the leaf close-account rows for those owners whose close date is not earlier than that
 * date, and adds one error message per matching row. The bills array is not read.
 */
package kd.fi.cal.business.process.impl;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * 核算关账是否允许反审核：只校验反审核单据的日期是否小于等于核算关账日期
 *
 */
public class CheckCloseAccountProcess extends AbstractBizProcessor {

	@Override
	public void doProcessor(Map params, DynamicObject[] bizBills) {
		Set ownerIds = (Set)params.get("ownerIdSet");
		Date date = (Date)params.get("date");
		QFilter filter = new QFilter("owner", "in", ownerIds);
		// Only rows flagged isleaf are considered.
		filter.and("isleaf", "=", true);
		// The >= comparison also blocks a bill dated on the close date itself, not only earlier
		// ones.
		filter.and("closedate", ">=", date);
		DynamicObjectCollection closeAccountInfos = QueryServiceHelper.query("cal_closeaccounttable", "owner,owner.name,owner.number,closedate", new QFilter[]{filter});
		for(DynamicObject closeInfo:closeAccountInfos){
			String msg = String.format(ResManager.loadKDString("日期“%1$s”小于等于货主编码“%2$s”名称“%3$s”的核算关账日期“%4$s”。", "CheckCloseAccountProcess_0", "fi-cal-business", new Object[0]),
            		DateFormatUtils.format(date, "yyyy-MM-dd"),
            		closeInfo.getString("owner.number"),
            		closeInfo.getString("owner.name"),
            		DateFormatUtils.format(closeInfo.getDate("closedate"), "yyyy-MM-dd"));
            // Each matching row adds its own message, so several owners can each be reported in
            // one pass.
            addErrorMsg(msg);
        }
	}

}
