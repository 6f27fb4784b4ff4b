/*
 * Drives the close-account task and checks its parsed result and the close rows it writes. The
 * tests run in a fixed order because each step builds on the rows left by the previous one. First
 * the close check fails on the settle data alone. Next, audited data and a second owner are
 * seeded, and both owners are closed. Last, a further run is refused because the owner is already
 * closed.
 */
package kd.fi.cal.business.executeitems;

import static kd.fi.cal.business.executeitems.OutCalculationTasksTest.read;
import static kd.fi.cal.business.executeitems.OutCalculationTasksTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;
import kd.fi.cal.business.executeitems.model.CalcSettleResult;

/**
 * 结算工作台关账（WB3）：关账检查不通过不关账；通过后货主（两个）关账到当前期间末；已关账的货主不再关账
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CloseAccountTaskTest {

    @BeforeAll
    public static void seed() throws Exception {
        Runner.seed(read("settle.json"));
    }

    /**
     * Reads every row of the close-account table; the tests count these rows and read their close
     * dates.
     */
    static DynamicObjectCollection closes() {
        return QueryServiceHelper.query("cal_closeaccounttable", "owner,closedate,isleaf", null);
    }

    @Test
    @Order(1)
    public void closeCheckFailureKeepsTheOwnerOpen() {
        CalcSettleResult r = run(new CloseAccountTask(), 100, 400, "");
        assertEquals("关账检查未通过，请联查日志并在详情中查看检查结果。", r.getRemark());
        // A failed close check writes no close rows.
        assertEquals(0, closes().size());
    }

    @Test
    @Order(2)
    public void closesTheOwnerToThePeriodEnd() throws Exception {
        Runner.seed(read("audited.json"));
        // Adds owner org 102 and lists both 100 and 102 as business orgs of org 100 in accounting
        // system 300, giving two owners to close.
        Runner.seed("{\"bos_org\":[{\"id\":102,\"name\":\"货主二\"}],\"bd_accountingsys\":[{\"id\":300,"
                + "\"bizorgentry\":[{\"bizacctorg\":100,\"bizorg\":100},{\"bizacctorg\":100,\"bizorg\":102}]}]}");
        // The preemptive timeout aborts the run after 30 seconds, so a hanging close fails this
        // test instead of blocking the suite.
        CalcSettleResult r = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run(new CloseAccountTask(), 100, 400, ""));
        assertEquals("40", r.getStatus());
        // The second close row is dated at the end of period 202401.
        assertEquals("2024-01-31", String.format("%tF", closes().get(1).getDate("closedate")));
        // Two successful close-log rows, one per owner.
        assertEquals(2, QueryServiceHelper.query("cal_closeaccountlog", "success", new QFilter("success", "=", true).toArray()).size());
    }

    @Test
    @Order(3)
    public void anOwnerClosedToTheDateIsRefused() {
        assertEquals("货主【核算组织一】已关账", run(new CloseAccountTask(), 100, 400, "").getRemark());
        // The refused run adds no rows, so the count stays at two.
        assertEquals(2, closes().size());
    }
}
