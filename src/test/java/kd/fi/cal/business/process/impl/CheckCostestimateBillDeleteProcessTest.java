/*
 * Seeds the base, purchase-in and link fixtures once and runs the DELETE pre-check of
 * CalCheckService on two purchase-in bills, passing billentry as the entry key. Only 1001 is
 * refused; 1002 is missing from the result map.
 */
package kd.fi.cal.business.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 删除前的校验（CalCheckService DELETE）：下游有已确认的费用暂估单的业务单据不能删除
 */
public class CheckCostestimateBillDeleteProcessTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "purin", "botp");
    }

    @Test
    public void billWithAConfirmedDownstreamEstimateIsRefused() {
        Map<Long, String> refused = BillSync.check("DELETE", Collections.singletonMap("entrykey", "billentry"), "im_purinbill", 1001L, 1002L);
        assertEquals(Collections.singletonMap(1001L, "下游存在已确认暂估的费用暂估单，单据编号：FYZG-0001"), refused);
    }
}
