/*
 * Each test runs CalMoveInvoker.doCalThrowExp on one cost record with flag "1" and null as the
 * last argument. It then reads the entry cost and the material's cal_recentcost row, starting from
 * 10 units at 60.
 */
package kd.fi.cal.business.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.CalcTestData;

/**
 * 即时移动加权（CalMoveInvoker 调用的 MoveAddAverageCalculate4Sync）的规则：结存均为 10 件 60 元（单价 6），
 * 每种情形用自己的物料
 */
public class MoveAddAverageCalculate4SyncTest {

    @BeforeAll
    public static void seed() throws Exception {
        // One seed serves all three tests; each test works on its own material, so their balances
        // do not mix.
        CalcTestData.seed("base.json", "moverules.json");
    }

    /**
     * Formats one material's recent quantity and cost as "qty/cost".
     */
    static String recent(long material) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_recentcost", "recentqty,recentcost", new QFilter("material", "=", material).toArray());
        return CalcTestData.plain(row.getBigDecimal("recentqty")) + "/" + CalcTestData.plain(row.getBigDecimal("recentcost"));
    }

    /** 红字销售出库（-2）按结存单价退回：-12，结存 12 件 72 元 */
    @Test
    public void redIssueReturnsAtTheAverage() {
        new CalMoveInvoker().doCalThrowExp(new Long[]{8001L}, "cal_costrecord", "1", null);
        // −2 × 6 = −12, and the balance goes from 10/60 to 12/72 because a red issue adds back.
        assertEquals("-12@6", CalcTestData.cost(8101L));
        assertEquals("12/72", recent(500L));
    }

    /** 超结存出库 15 件：按结存单价 6 出 90 元，结存为负 -5 件 -30 元 */
    @Test
    public void issueBeyondStockGoesNegativeAtTheAverage() {
        new CalMoveInvoker().doCalThrowExp(new Long[]{8002L}, "cal_costrecord", "1", null);
        // 15 × 6 = 90; the balance goes to 10 − 15 = −5 units and 60 − 90 = −30.
        assertEquals("90@6", CalcTestData.cost(8102L));
        assertEquals("-5/-30", recent(501L));
    }

    /** 无结存、无单据成本、无取价的出库：核算中止并提示物料，不回写 */
    @Test
    public void issueWithoutAnyPriceIsRefused() {
        // With no balance, no bill cost and no price, the unit cost is not above zero, so the call
        // throws instead of writing.
        KDBizException e = assertThrows(KDBizException.class,
                () -> new CalMoveInvoker().doCalThrowExp(new Long[]{8003L}, "cal_costrecord", "1", null));
        assertTrue(e.getMessage().startsWith("单位成本小于等于0"), e.getMessage());
        // The message names the material by number and name.
        assertTrue(e.getMessage().contains("物料【M003（物料三）】"), e.getMessage());
        // Entry 8103 stays at 0@0, so nothing was written back before the throw.
        assertEquals("0@0", CalcTestData.cost(8103L));
    }
}
