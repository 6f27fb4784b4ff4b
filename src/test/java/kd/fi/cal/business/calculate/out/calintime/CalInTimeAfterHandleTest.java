package kd.fi.cal.business.calculate.out.calintime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.CalcTestData;

/**
 * 即时核算后处理：成本调整单正向核算后入余额（+20），重算冲回后余额归零
 */
public class CalInTimeAfterHandleTest {

    static String bal() {
        return CalcTestData.plain(QueryServiceHelper.queryOne("cal_bal", "actualcost_bal", null).getBigDecimal("actualcost_bal"));
    }

    @Test
    public void adjustBillPostsAndReversesTheBalance() throws Exception {
        CalcTestData.seed("base.json", "calmove.json");
        CalInTimeAfterHandle handle = new CalInTimeAfterHandle(new CalInTimeContext("cal_costadjustbill"));
        handle.afterCalInTime(Collections.singleton(3001L), Collections.emptySet());
        assertEquals("20", bal());

        handle.afterCalInTime(Collections.emptySet(), Collections.singleton(3001L));
        assertEquals("0", bal());
    }
}
