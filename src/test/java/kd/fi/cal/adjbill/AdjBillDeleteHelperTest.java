/*
 * Tests AdjBillDeleteHelper.delete on data seeded from base.json and adjdel.json, using one
 * charge-off filter. The first test checks which bills disappear and which remain with a given
 * status. The second marks bill 2201 as having a voucher and expects the whole call to fail, with
 * that bill left audited.
 */
package kd.fi.cal.adjbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelperTest;

/**
 * 删除冲销调整单：成本调整单与标准成本差异单先反审核再删除；缓冲池中待反审核的单据只反审核不删除；已生成凭证的不允许删除
 */
public class AdjBillDeleteHelperTest {

    /**
     * Picks charge-off adjustment bills that have an entry pointing at inventory bill 881. Both
     * tests use this filter.
     */
    private static final QFilter CHARGE_OFF = QFilter.of("entryentity.invbillid in (881) and ischargeoff = true");

    @Test
    public void chargeOffAdjustBillsAreUnauditedAndDeleted() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "adjdel.json");
        new AdjBillDeleteHelper().delete(CHARGE_OFF);

        // Bills 2201 and 2211 must be gone after the call.
        assertFalse(QueryServiceHelper.exists("cal_costadjustbill", new QFilter("id", "=", 2201L).toArray()));
        assertFalse(QueryServiceHelper.exists("cal_stdcostdiffbill", new QFilter("id", "=", 2211L).toArray()));
        // Bill 2202 still exists with status C, and bill 2203 still exists with status A.
        assertEquals("C", QueryServiceHelper.queryOne("cal_costadjustbill", "billstatus", new QFilter("id", "=", 2202L).toArray()).getString("billstatus"));
        assertEquals("A", QueryServiceHelper.queryOne("cal_costadjustbill", "billstatus", new QFilter("id", "=", 2203L).toArray()).getString("billstatus"));
    }

    @Test
    public void billWithVoucherIsRefused() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "adjdel.json");
        // The flag is set through the subentity form of bill 2201 and saved before the delete
        // runs.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(2201L, "cal_costadjust_subentity");
        bill.set("isvoucher", true);
        SaveServiceHelper.save(new DynamicObject[] {bill});

        // The exception message must name the bill number TZ-2201. The second argument prints the
        // actual message if the check fails.
        KDBizException e = assertThrows(KDBizException.class, () -> new AdjBillDeleteHelper().delete(CHARGE_OFF));
        assertTrue(e.getMessage().contains("TZ-2201"), e.getMessage());
        // Bill 2201 is still C, so the refusal leaves its status unchanged.
        assertEquals("C", QueryServiceHelper.queryOne("cal_costadjustbill", "billstatus", new QFilter("id", "=", 2201L).toArray()).getString("billstatus"));
    }
}
