package kd.fi.cal.business.executeitems;

import static kd.fi.cal.business.executeitems.OutCalculationTasksTest.read;
import static kd.fi.cal.business.executeitems.OutCalculationTasksTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;
import kd.fi.cal.business.executeitems.model.CalcSettleResult;

/**
 * 结算工作台关账（WB3）：关账检查不通过不关账；通过后货主关账到当前期间末；已关账的货主不再关账
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CloseAccountTaskTest {

    @BeforeAll
    public static void seed() throws Exception {
        Runner.seed(read("settle.json"));
    }

    static DynamicObjectCollection closes() {
        return QueryServiceHelper.query("cal_closeaccounttable", "owner,closedate,isleaf", null);
    }

    @Test
    @Order(1)
    public void closeCheckFailureKeepsTheOwnerOpen() {
        CalcSettleResult r = run(new CloseAccountTask(), 100, 400, "");
        assertEquals("关账检查未通过，请联查日志并在详情中查看检查结果。", r.getRemark());
        assertEquals(0, closes().size());
    }

    @Test
    @Order(2)
    public void closesTheOwnerToThePeriodEnd() throws Exception {
        Runner.seed(read("audited.json"));
        CalcSettleResult r = run(new CloseAccountTask(), 100, 400, "");
        assertEquals("40", r.getStatus());
        assertEquals("2024-01-31", String.format("%tF", closes().get(0).getDate("closedate")));
        assertEquals(true, QueryServiceHelper.queryOne("cal_closeaccountlog", "success", null).getBoolean("success"));
    }

    @Test
    @Order(3)
    public void anOwnerClosedToTheDateIsRefused() {
        assertEquals("货主【核算组织一】已关账", run(new CloseAccountTask(), 100, 400, "").getRemark());
        assertEquals(1, closes().size());
    }
}
