package kd.fi.cal.business.balance.recal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;

/**
 * 余额重算管理：按单据条件发布按规则重算的消息、不指定成本账簿时按启用的成本账簿发布期间重算消息、按单据同步重算、余额归零、清空余额，已切换期间余额后自动更新任务停用
 */
public class CalBalRecalHandleTest {

    /**
     * Every handle method takes balance entity numbers as an array. These tests only ever pass
     * cal_bal.
     */
    private static final String[] BAL = {"cal_bal"};

    @BeforeAll
    public static void seed() throws Exception {
        // Seeds load once for the whole class, so all tests read the same rows. A test that clears
        // cal_bal changes what any later test finds.
        Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/balance/bal.json")), StandardCharsets.UTF_8));
        // Schedule 901 starts at status "1" and cal_period_updated is already "1". This is the
        // state autoUpdatePeriod is expected to act on.
        Runner.seed("{\"sch_schedule\": [{\"id\": 901, \"number\": \"CalBalAutoUpdateTask\", \"status\": \"1\"}],"
                + " \"im_invdbparam\": [{\"key\": \"cal_period_updated\", \"value\": \"1\"}]}");
    }

    /**
     * Reads the cost sub-element 81 balance row of one period. queryOne gives null once the row is
     * gone, which the clear check relies on.
     */
    static DynamicObject bal(int period) {
        return QueryServiceHelper.queryOne("cal_bal", "baseqty_bal,actualcost_bal", new QFilter[]{
                new QFilter("period", "=", period), new QFilter("costsubelement", "=", 81L)});
    }

    @Test
    public void reCalByBillFilterPublishesARuleTaskForTheFilteredBillsOnly() {
        // Only bills with billno CR-IN pass the filter. The published message is expected under
        // rule 1001 with a truecount of 1.
        CalBalRecalHandle.reCalByBillFs(new Date(), BAL, new QFilter("billno", "=", "CR-IN"), "cal_costrecord_subentity");
        DynamicObject task = QueryServiceHelper.queryOne("cal_recal_msg", "rule,status,truecount", new QFilter("rule", "=", "1001").toArray());
        assertEquals("A", task.getString("status"));
        assertEquals(1, task.getInt("truecount"));
        // Publishing leaves the 202401 quantity at 10.
        assertEquals(10, bal(202401).getBigDecimal("baseqty_bal").doubleValue());
    }

    @Test
    public void periodReCalOfNoCostAccountPublishesOneTaskPerEnabledCostAccount() {
        // No cost account is given, so tasks go to the enabled cost accounts. Account 400's task
        // is expected as task number 1000001.
        CalBalRecalHandle.periodReCalByBalFs(new Date(), BAL, new ArrayList<>(), 0);
        DynamicObject task = QueryServiceHelper.queryOne("cal_recal_msg", "costaccount,status", new QFilter("taskno", "=", "1000001").toArray());
        assertEquals(400L, task.getLong("costaccount"));
        assertEquals("A", task.getString("status"));
    }

    @Test
    public void set0KeepsTheRowsWithZeroAmountsAndClearRemovesThem() {
        // Bills 601 and 602 are recalculated synchronously, which brings the 202402 actual cost to
        // 48.
        CalBalRecalHandle.reCalByBillIds("cal_costrecord_subentity", BAL, new HashSet<>(Arrays.asList(601L, 602L)));
        assertEquals(48, bal(202402).getBigDecimal("actualcost_bal").doubleValue());

        // set0 zeroes the amounts but keeps the balance rows. It also leaves no snapshot rows.
        CalBalRecalHandle.set0(BAL);
        assertEquals(0, bal(202402).getBigDecimal("actualcost_bal").doubleValue());
        assertFalse(QueryServiceHelper.exists("cal_bal_snapshot", null));

        // clearBals deletes the rows themselves, so bal() returns null and cal_bal ends up empty.
        CalBalRecalHandle.clearBals(BAL);
        assertNull(bal(202402));
        assertFalse(QueryServiceHelper.exists("cal_bal", null));
    }

    @Test
    public void autoUpdateStopsItsTaskOnceThePeriodBalanceIsOn() {
        CalBalRecalHandle.autoUpdatePeriod();
        assertEquals("0", QueryServiceHelper.queryOne("sch_schedule", "status", new QFilter("id", "=", 901L).toArray()).getString("status"));
    }
}
