/*
 * Runs AutoCostEstimateHandler on payable bill 2010 and estimate bill 2020, then reloads the
 * estimate to check its status and result rows. The second test saves bill 2010 with a source bill
 * number that has no cost record and expects the handler to throw. Each test seeds its data afresh
 * first.
 */
package kd.fi.cal.business.sharemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelperTest;

/**
 * 自动暂估：应付暂估单的 100 元费用与 13 元税额按入库数量 10:30 分摊到采购入库的两行成本记录，暂估单提交
 */
public class AutoCostEstimateHandlerTest {

    @Test
    public void expenseIsSharedByQuantityAndTheEstimateSubmitted() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "estimate.json");
        DynamicObject est = BusinessDataServiceHelper.loadSingle(2020L, "cal_costestimatebill");
        new AutoCostEstimateHandler(BusinessDataServiceHelper.loadSingle(2010L, "ap_busbill"), est).handle();

        // Reloading from storage makes the checks see what the handler saved, not the object that
        // was passed in.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(2020L, "cal_costestimatebill");
        assertEquals("B", saved.getString("billstatus"));
        DynamicObjectCollection results = saved.getDynamicObjectCollection("resultentity");
        // The first result row must belong to cost entry 200010.
        assertEquals(200010L, results.get(0).getLong("calentryid"));
        // Worked share: 100 split 10 to 30 gives 100 × 10/40 = 25 for the first row.
        assertEquals(0, new BigDecimal("25").compareTo(results.get(0).getBigDecimal("shareamt")));
        // The second row gets 100 × 30/40 = 75.
        assertEquals(0, new BigDecimal("75").compareTo(results.get(1).getBigDecimal("shareamt")));
        // Tax 13 × 30/40 = 9.75 goes to the second row.
        assertEquals(0, new BigDecimal("9.75").compareTo(results.get(1).getBigDecimal("sharetaxamt")));
    }

    @Test
    public void estimateWithoutCostRecordIsRefused() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "estimate.json");
        DynamicObject bus = BusinessDataServiceHelper.loadSingle(2010L, "ap_busbill");
        bus.set("sourcebillno", "CGRK-9999");
        // The change is saved before the handler is built, so the lookup by source bill number
        // CGRK-9999 finds no cost record.
        SaveServiceHelper.save(new DynamicObject[] {bus});
        AutoCostEstimateHandler handler = new AutoCostEstimateHandler(bus, BusinessDataServiceHelper.loadSingle(2020L, "cal_costestimatebill"));

        // A KDBizException is expected, carrying the missing bill number in its message.
        KDBizException e = assertThrows(KDBizException.class, handler::handle);
        assertEquals("找不到对应的核算成本记录CGRK-9999，自动暂估失败。", e.getMessage());
    }
}
