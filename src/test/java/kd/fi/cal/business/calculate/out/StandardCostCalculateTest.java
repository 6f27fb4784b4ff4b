package kd.fi.cal.business.calculate.out;


import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.cal.business.calculate.CalcTestData;

/**
 * 标准成本分录取成组成本：组装耗用 10 件 100 元，成品 2 件（标准成本 90）实际成本 100，单位 50
 */
public class StandardCostCalculateTest {

    @Test
    public void standardEntryTakesTheGroupCost() throws Exception {
        CalcTestData.seed("base.json", "group.json");
        new StandardCostCalculate(Collections.singleton(9102L)).calculate();

        assertEquals("100@50", CalcTestData.cost(2102L));
    }
}
