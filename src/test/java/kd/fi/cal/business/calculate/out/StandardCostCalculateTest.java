/*
 * Each test reseeds the group data and runs StandardCostCalculate for id 9102, then checks cost
 * record entry 2102. The second test first forces the entry's base quantity to 0 with direct SQL
 * to cover the case of no quantity.
 */
package kd.fi.cal.business.calculate.out;


import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.CalcTestData;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 标准成本分录取成组成本：组装耗用 10 件 100 元，成品 2 件（标准成本 90）实际成本 100，单位 50
 */
public class StandardCostCalculateTest {

    @Test
    public void standardEntryTakesTheGroupCost() throws Exception {
        CalcTestData.seed("base.json", "group.json");
        new StandardCostCalculate(Collections.singleton(9102L)).calculate();

        // The group's actual cost of 100 over 2 units gives 50; the standard cost of 90 does not
        // enter the result.
        assertEquals("100@50", CalcTestData.cost(2102L));
    }

    @Test
    public void standardEntryWithoutQuantityIsCalculatedWithoutUnitCost() throws Exception {
        CalcTestData.seed("base.json", "group.json");
        // Writes straight to the entry table on the cal database route, bypassing the business
        // objects.
        DB.execute(CommonUtils.getCalDBRouteKey(), "update t_cal_calcostrecordentry set fbaseqty = 0 where fentryid = 2102");
        new StandardCostCalculate(Collections.singleton(9102L)).calculate();

        // The entry is still flagged as calculated even though there is no quantity to divide by.
        assertTrue(QueryServiceHelper.queryOne("cal_costrecord", "entry.iscalculated as done",
                new QFilter("entry.id", "=", 2102L).toArray()).getBoolean("done"));
        // With quantity 0, both the cost and the unit cost stay 0.
        assertEquals("0@0", CalcTestData.cost(2102L));
    }
}
