/*
 * Runs reopen and close for org 100 in a fixed order, and each test relies on the state the
 * previous one left. Test 1 seeds close records and reopens, leaving one close row. Test 2 closes
 * again, giving two rows and moving saved bills into 2024-02. Test 3 repeats the close and expects
 * nothing to change. The read helper is shared with the other test classes of this package.
 */
package kd.fi.cal.business.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;
import kd.fi.cal.common.model.CloseAccountParam;
import kd.fi.cal.common.util.DateUtils;

/**
 * 关账（PE1）与反关账（PE2）
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CloseAccountFacadeTest {

    /**
     * Seeds the three fixtures once, shared by all ordered tests.
     */
    @BeforeAll
    public static void seed() throws Exception {
        for (String f : new String[]{"settle.json", "audited.json", "savedbill.json"}) {
            Runner.seed(read(f));
        }
    }

    /**
     * The path is relative to the working directory, so tests must run from the project root.
     * Files are decoded as UTF-8.
     */
    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/test/resources/periodend/" + name)), StandardCharsets.UTF_8);
    }

    /**
     * The close date is the start of the day on which period 202401 ends. updateSaveBill true
     * makes the close move saved bills, which test 2 checks.
     */
    static CloseAccountParam[] param() {
        CloseAccountParam p = new CloseAccountParam();
        p.setOwner(BusinessDataServiceHelper.loadSingle(100L, "bos_org"));
        p.setCloseDate(DateUtils.getDayStartTime(QueryServiceHelper.queryOne("bd_period", "enddate",
                new QFilter("id", "=", 202401L).toArray()).getDate("enddate")));
        p.setCheckItems(Collections.singletonMap("C", Collections.singletonMap(701L, "B")));
        p.setUpdateSaveBill(true);
        return new CloseAccountParam[]{p};
    }

    /**
     * Counts close rows for every owner, since there is no filter.
     */
    static int closes() {
        return QueryServiceHelper.query("cal_closeaccounttable", "id", null).size();
    }

    @Test
    @Order(1)
    public void reopenMakesThePreviousCloseTheLastOne() throws Exception {
        // Close records appear only from this point on.
        Runner.seed(read("closed.json"));
        CloseAccountParam[] params = param();
        // The last close date is taken from close record 381.
        params[0].setLastCloseDate(DateUtils.getDayStartTime(QueryServiceHelper.queryOne("cal_closeaccounttable", "closedate",
                new QFilter("id", "=", 381L).toArray()).getDate("closedate")));
        // An empty result from the facade means the reopen reported nothing.
        assertTrue(new CloseAccountFacade().doUnCloseAccount(params).isEmpty());
        // After the reopen, 381 is the row flagged isleaf.
        assertEquals(381L, QueryServiceHelper.queryOne("cal_closeaccounttable", "id", new QFilter("isleaf", "=", true).toArray()).getLong("id"));
        // Only one close row remains.
        assertEquals(1, closes());
    }

    @Test
    @Order(2)
    public void closeMovesTheOwnersSavedBillsToTheNextPeriod() {
        // This close adds one row, bringing the count from 1 to 2.
        assertTrue(new CloseAccountFacade().doCloseAccount(param()).isEmpty());
        assertEquals(2, closes());
        DynamicObject record = QueryServiceHelper.queryOne("cal_costrecord", "bookdate,period", new QFilter("id", "=", 903L).toArray());
        // %tF prints yyyy-MM-dd. Cost record 903 must now carry bookdate 2024-02-01 and period
        // 202402.
        assertEquals("2024-02-01", String.format("%tF", record.getDate("bookdate")));
        assertEquals(202402L, record.getLong("period"));
        assertEquals("2024-02-01", String.format("%tF", QueryServiceHelper.queryOne("cal_incalbill", "bookdate", null).getDate("bookdate")));
    }

    @Test
    @Order(3)
    public void anOwnerClosedToTheDateIsSkipped() {
        // Closing again with the same date returns no result and adds no row, so the count stays
        // 2.
        assertTrue(new CloseAccountFacade().doCloseAccount(param()).isEmpty());
        assertEquals(2, closes());
    }
}
