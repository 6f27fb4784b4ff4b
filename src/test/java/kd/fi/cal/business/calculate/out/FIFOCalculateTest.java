/*
 * Processes two receipts and one issue in a single FIFOCalculate call, then checks the issue cost
 * and reads every FIFO layer ordered by billentryid.
 */
package kd.fi.cal.business.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.CalcTestData;

/**
 * 先进先出：10@5、10@7 入库后出库 15，成本 50+35=85，剩余批次 5 件 35 元
 */
public class FIFOCalculateTest {

    @Test
    public void issueTakesTheOldestLayersFirst() throws Exception {
        CalcTestData.seed("base.json", "fifo.json");
        new FIFOCalculate(new Long[]{1001L, 1002L, 1003L}, "cal_costrecord", "1", 400L).calculate();

        // 15 units take 10 at 5 and 5 at 7: 50 + 35 = 85, and 85 / 15 = 5.6666666667 to ten
        // places.
        assertEquals("85@5.6666666667", CalcTestData.cost(1103L));
        // No filter is given, and ordering by billentryid puts the first receipt's layer at index
        // 0 and the second receipt's layer (1102) at index 1.
        DynamicObjectCollection layers = QueryServiceHelper.query("cal_balance_fifo", "billentryid,endqty,endcost", null, "billentryid");
        DynamicObject last = layers.get(1);
        assertEquals("1102 5 35", last.getLong("billentryid") + " " + CalcTestData.plain(last.getBigDecimal("endqty")) + " "
                + CalcTestData.plain(last.getBigDecimal("endcost")));
        // The oldest layer is fully used, so its end quantity is 0.
        assertEquals("0", CalcTestData.plain(layers.get(0).getBigDecimal("endqty")));
    }
}
