/*
 * Runs the month-end settle task in a fixed order. First it must refuse a caller without
 * permission and fail its settle check without moving the current period. Then closed and audited
 * data are seeded, and settling moves cost account 400 to period 202402.
 */
package kd.fi.cal.business.executeitems;

import static kd.fi.cal.business.executeitems.OutCalculationTasksTest.read;
import static kd.fi.cal.business.executeitems.OutCalculationTasksTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.standin.Runner;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 结算工作台月末结账（WB4）：经后台任务结账，按结账日志（不是同时写的关账日志）给出结果
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SettleAccountsTaskTest {

    @BeforeAll
    public static void seed() throws Exception {
        Runner.seed(read("settle.json"));
    }

    @Test
    @Order(1)
    public void refusedWithoutPermissionOrWhileTheSettleCheckFails() {
        assertEquals("当前用户无结账权限", run(new SettleAccountsTask(), 101, 400, "").getRemark());
        assertEquals("50", run(new SettleAccountsTask(), 100, 400, "").getStatus());
        // The failed attempt leaves the current period at 202401.
        assertEquals(202401L, PeriodHelper.getCurrentPeriod(400L).getLong("id"));
    }

    @Test
    @Order(2)
    public void settlesToTheNextPeriod() throws Exception {
        // Closed-account rows are seeded before the audited bills; the settle check needs both
        // before it passes.
        Runner.seed(read("closed.json"));
        Runner.seed(read("audited.json"));
        assertEquals("40", run(new SettleAccountsTask(), 100, 400, "").getStatus());
        assertEquals(202402L, PeriodHelper.getCurrentPeriod(400L).getLong("id"));
    }
}
