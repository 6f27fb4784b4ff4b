/*
 * Runs the inherited range and valuation-method matching on the entryentity of each initial
 * costing bill. Each bill that has at least one entry without a range gets an error entry under
 * its bizbillid. The message names the bill's cost account as number followed by the name in
 * brackets.
 */
package kd.fi.cal.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 初始核算单（分录 entryentity）的成本计算范围、计算维度与计价方法，匹配规则同 AccountTypeHelperNew。
 */
public class AccountType4CostAdjustHelper extends AccountTypeHelperNew {

    public AccountType4CostAdjustHelper(DynamicObject[] infos) {
        super(infos);
    }

    /**
     * 处理初始核算单分录的计算范围与计价方法；找不到计算范围的单据按业务单据ID记入 errMap
     */
    public void handleCalRangeAccType4InitBill(Map<Long, SynBillErrInfo> errMap) {
        for (DynamicObject bill : handle("entryentity")) {
            // The account is looked up once for each failing bill. If the account is not found,
            // the name part of the message is empty.
            DynamicObject acct = QueryServiceHelper.queryOne("cal_bd_costaccount", "number,name",
                    new QFilter("id", "=", getBaseId(bill, "costaccount")).toArray());
            String acctName = acct == null ? "" : acct.getString("number") + "（" + acct.getString("name") + "）";
            String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”没有找到可用的核算范围。",
                    "AccountType4CostAdjustHelper_0", "fi-cal-business", new Object[0]), acctName);
            // Bills that share a bizbillid overwrite each other, so only the last bill's message
            // is kept.
            errMap.put(bill.getLong("bizbillid"), new SynBillErrInfo("3", msg));
        }
    }
}
