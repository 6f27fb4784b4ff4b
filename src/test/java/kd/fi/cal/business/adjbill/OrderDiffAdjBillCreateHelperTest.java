/*
 * Creates the difference bill for purchase cost record 2400 and checks the single resulting row:
 * number CY-0001, status and create type C, entry 24001, amount 20 (120 actual minus 100
 * standard).
 */
package kd.fi.cal.business.adjbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelperTest;

/**
 * 订单价差：标准成本 100、实际成本 120 的采购入库在同步时生成并审核一张 20 元的标准成本差异单
 */
public class OrderDiffAdjBillCreateHelperTest {

    @Test
    public void purchaseReceiptAboveStandardGetsADiffBill() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "orderdiff.json");
        DynamicObject record = BusinessDataServiceHelper.loadSingle(2400L, "cal_costrecord");
        // Only record 2400 is passed.
        new OrderDiffAdjBillCreateHelper(true, new DynamicObject[] {record}).createCostAdjustBill(null, null);

        DynamicObject bill = QueryServiceHelper.queryOne("cal_stdcostdiffbill",
                "billno, billstatus, createtype, biztype, entryentity.adjustamt, entryentity.invbillentryid", null);
        assertEquals("CY-0001", bill.getString("billno"));
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("C", bill.getString("createtype"));
        assertEquals(24001L, bill.getLong("entryentity.invbillentryid"));
        // compareTo ignores scale, so an amount stored as 20.00 also passes.
        assertEquals(0, new BigDecimal("20").compareTo(bill.getBigDecimal("entryentity.adjustamt")));
    }
}
