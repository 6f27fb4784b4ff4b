/*
 * Runs three CalMoveInvoker entry points in order on one seeded store. It reads the moving-average
 * balance of each material from cal_recentcost after the stages, so each stage starts from the
 * balance the one before it left.
 */
package kd.fi.cal.business.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.CalcTestData;

/**
 * 成本调整单、初始核算单与物料核销的移动加权计算：调整 +20 使结存 10 件 60 元变为 80 元；期初 5 件 40 元建立新结存；
 * 核销后计算的出库 10 件按 8 出 80 元，结存清零
 */
public class CalMoveInvokerTest {

    /**
     * Formats one material's recent quantity and cost as "qty/cost"; queryOne is given only the
     * material filter.
     */
    static String recent(long material) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_recentcost", "recentqty,recentcost", new QFilter("material", "=", material).toArray());
        return CalcTestData.plain(row.getBigDecimal("recentqty")) + "/" + CalcTestData.plain(row.getBigDecimal("recentcost"));
    }

    @Test
    public void adjustOpeningAndWriteOffMoveTheBalance() throws Exception {
        CalcTestData.seed("base.json", "calmove.json", "moveavg.json");
        CalMoveInvoker invoker = new CalMoveInvoker();
        // Adjustment bill 3001 with flag "1" adds 20, taking material 500 from 10 units at 60 to
        // 10 units at 80.
        invoker.doCalAdjBill(new Long[]{3001L}, "cal_costadjustbill", "1");
        // Opening bill 3101 for id 400 creates material 501's balance of 5 units at 40.
        invoker.doCalInitBill(new Long[]{3101L}, "cal_initbill", "1", 400L);
        assertEquals("10/80", recent(500L));
        assertEquals("5/40", recent(501L));

        // Loads the first entry of cost record 1003 and passes it in a map keyed by 1103, with
        // record id 1003 and id 400.
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(1003L, "cal_costrecord").getDynamicObjectCollection("entry").get(0);
        invoker.doCalMoveAndFifoByMatWf(Collections.singletonMap(1103L, entry), Collections.singleton(1003L),
                Collections.emptyMap(), Collections.singleton(400L));
        // The issue of 10 takes the adjusted average of 80 / 10 = 8, so it costs 80 and leaves
        // 0/0. Without the adjustment before it, it would cost 60 at 6.
        assertEquals("80@8", CalcTestData.cost(1103L));
        assertEquals("0/0", recent(500L));
    }
}
