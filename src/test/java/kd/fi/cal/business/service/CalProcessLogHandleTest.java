/*
 * Runs REESTIMATE on payable bill 4201 four times while receipt 1001 is unaudited, then checks the
 * single cal_businesslog row for that bill: failure code 3, count 4, still open. A direct
 * CalProcessHandle call flagged as a retry must then throw. After the receipt is audited, a last
 * run must mark the log successful and closed with an empty message.
 */
package kd.fi.cal.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.cal.business.process.impl.BillSync;

/**
 * 核算动作的业务日志：失败记错误类型、信息并累计次数，重试超过次数限制的不再执行，成功后关闭
 */
public class CalProcessLogHandleTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "purin", "estimate");
    }

    /**
     * Reads the log row of bill 4201 fresh on each call, so each assertion sees the latest state.
     */
    static DynamicObject log() {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("cal_businesslog", "success,log,times,isclose",
                new kd.bos.orm.query.QFilter("bizbillid", "=", 4201L).toArray());
    }

    @Test
    public void failuresAreCountedRetriesStopAtTheLimitAndSuccessClosesTheLog() {
        for (int i = 0; i < 4; i++) {
            new CalBizService().doService("REESTIMATE", new HashMap<>(), BillSync.bills("ap_busbill", 4201L));
        }
        // Four failed runs give times 4, while success stays 3 and isclose stays false.
        assertEquals("3 4 false", log().getString("success") + " " + log().getInt("times") + " " + log().getBoolean("isclose"));
        assertEquals("未找到已审核的核算成本记录，请查看核算业务处理日志或稍后重新执行：CGRK-0001", log().getString("log"));

        // The retry flag is passed as the string "1"; with four failures already counted, the
        // handle refuses to run.
        KDBizException e = assertThrows(KDBizException.class, () -> new CalProcessHandle("REESTIMATE",
                new HashMap<>(Collections.singletonMap("retry", "1")), BillSync.bills("ap_busbill", 4201L)).handle());
        assertEquals("重试超过次数限制，待任务自动调度处理。", e.getMessage());

        BillSync.act("SUBMIT", "im_purinbill", 1001L);
        BillSync.act("AUDIT", "im_purinbill", 1001L);
        new CalBizService().doService("REESTIMATE", new HashMap<>(), BillSync.bills("ap_busbill", 4201L));
        assertEquals("1 true", log().getString("success") + " " + log().getBoolean("isclose"));
        // On success the earlier error message is cleared to an empty string.
        assertEquals("", log().getString("log"));
    }
}
