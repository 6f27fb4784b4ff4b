/*
 * Seeds the base, purchase-in and standard-cost fixtures once and runs the AUDIT pre-check on two
 * bills with an empty parameter map. The result must hold 1006 alone, so 1001 passes the check.
 */
package kd.fi.cal.business.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 审核前的标准成本检查（CalCheckService AUDIT）：启用标准成本的账簿下，物料要有成本类型的物料成本信息
 */
public class CheckStdCostProcessTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "purin", "stdcost");
    }

    @Test
    public void materialWithoutStandardCostIsRefused() {
        assertEquals(Collections.singletonMap(1006L, "物料“【M002】”，没有维护成本类型为“CT01 [标准成本]”的物料成本信息。"),
                BillSync.check("AUDIT", new HashMap<>(), "im_purinbill", 1001L, 1006L));
    }
}
