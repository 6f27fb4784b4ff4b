/*
 * Drives one CalInTimeAfterHandle twice through a shared CalInTimeContext, reading cal_bal after
 * each call. First the ids go in the first set; then, after they are marked for deletion on the
 * context, they go in the second set.
 */
package kd.fi.cal.business.calculate.out.calintime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.CalcTestData;

/**
 * 即时核算后处理：成本调整单正向核算后入余额（入 20、出 5），重算冲回后余额归零，并删除要删除的调整单中非手工的（尾差单）
 */
public class CalInTimeAfterHandleTest {

    /**
     * Reads actualcost_bal of the cal_bal row, with no filter.
     */
    static String bal() {
        return CalcTestData.plain(QueryServiceHelper.queryOne("cal_bal", "actualcost_bal", null).getBigDecimal("actualcost_bal"));
    }

    @Test
    public void adjustBillsPostReverseAndLoseTheAutomaticOnes() throws Exception {
        CalcTestData.seed("base.json", "calmove.json");
        CalInTimeContext context = new CalInTimeContext("cal_costadjustbill");
        CalInTimeAfterHandle handle = new CalInTimeAfterHandle(context);
        Set<Long> ids = new HashSet<>(Arrays.asList(3001L, 3002L));
        // The forward call posts both adjustment bills: 20 in minus 5 out gives 15.
        handle.afterCalInTime(ids, Collections.emptySet());
        assertEquals("15", bal());

        // The bills are marked for deletion on the context before the reversing call that uses it.
        context.getNeedDelCostAdjustIds().addAll(ids);
        // Reversing both bills returns the balance to 0.
        handle.afterCalInTime(Collections.emptySet(), ids);
        assertEquals("0", bal());
        // Only 3001 survives, so the deletion removed 3002 and left the manual bill.
        assertEquals(1, QueryServiceHelper.query("cal_costadjustbill", "id", new QFilter("id", "in", ids).toArray()).size());
        assertEquals(3001L, QueryServiceHelper.queryOne("cal_costadjustbill", "id", null).getLong("id"));
    }
}
