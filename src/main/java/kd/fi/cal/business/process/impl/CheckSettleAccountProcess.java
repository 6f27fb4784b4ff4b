/*
 * Blocks unaudit when the bill date is earlier than the current period start of an owner's cost
 * account. For each owner id in params, it looks up that owner's cost accounts and queries their
 * system control entries, sorted by current period begin date descending and limited to one row.
 * It compares the date against that latest begin date. One error naming the cost account is added
 * per failing owner. Owners with no row or no current period are skipped.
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
import kd.fi.cal.common.helper.AccountingSysHelper;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * 存货核算单据反审核时校验日期：只校验反审核单据日期是否早于货主对应成本账簿的当前期间开始日期
 *
 */
public class CheckSettleAccountProcess extends AbstractBizProcessor {

    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) {
        Set ownerIds = (Set)params.get("ownerIdSet");
        Date date = (Date)params.get("date");
        //货主维度过滤启用期间和反审核校验
        for (Object ownerId : ownerIds) {
            // Owner ids arrive untyped, so each is converted to a Long through its string form.
            QFilter filter = new QFilter("entry.costaccount.id", "in", AccountingSysHelper.getCostAccounts(Long.valueOf(ownerId.toString())));
            DynamicObjectCollection beginDateColl =
                QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount.name,entry.costaccount.number,entry.currentperiod.begindate", new QFilter[] {filter}, "entry.currentperiod.begindate desc", 1);
            // With only the latest begin date kept, an owner with several cost accounts is judged
            // against the account whose current period starts last.
            if (beginDateColl.size() > 0) {//获取当前期间开始日期最大的一条数据，比较
                Date maxBeginDate = beginDateColl.get(0).getDate("entry.currentperiod.begindate");
                if (maxBeginDate == null)//没有启用期间
                    continue;
                String costAccountName = beginDateColl.get(0).getString("entry.costaccount.name");
                String costAccountNumber = beginDateColl.get(0).getString("entry.costaccount.number");
                // before is strict, so a bill dated exactly on the period start date passes.
                if (date.before(maxBeginDate)) {
                    String msg = String.format(ResManager.loadKDString("日期“%1$s”小于存货核算成本账簿编码“%2$s”名称“%3$s”的核算当前期间的开始日期“%4$s”。", "CheckSettleAccountProcess_4", "fi-cal-business",
                        new Object[0]), DateFormatUtils.format(date, "yyyy-MM-dd"), costAccountNumber, costAccountName,
                        DateFormatUtils.format(maxBeginDate, "yyyy-MM-dd"));
                    addErrorMsg(msg);
                }
            }
        }
    }

}
