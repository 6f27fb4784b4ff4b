/*
 * Runs MoveAddAverageCalculate with flag "1" over two receipts and an issue, then checks the issue
 * cost and the single cal_recentcost row.
 */
package kd.fi.cal.business.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.CalcTestData;

/**
 * 移动加权平均：10@5、10@7 入库后出库 10，按 6 出库，结存 10 件 60 元
 */
public class MoveAddAverageCalculateTest {

    @Test
    public void issuesAtTheMovingAverage() throws Exception {
        CalcTestData.seed("base.json", "moveavg.json");
        new MoveAddAverageCalculate(new Long[]{1001L, 1002L, 1003L}, "cal_costrecord", "1").calculate();

        // After 10@5 and 10@7 the average is (50 + 70) / 20 = 6, so issuing 10 costs 60.
        assertEquals("60@6", CalcTestData.cost(1103L));
        // No filter: the seed is expected to hold one balance row.
        DynamicObject recent = QueryServiceHelper.queryOne("cal_recentcost", "recentqty,recentcost", null);
        assertEquals("10 60", CalcTestData.plain(recent.getBigDecimal("recentqty")) + " " + CalcTestData.plain(recent.getBigDecimal("recentcost")));
    }
}
