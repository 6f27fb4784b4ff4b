/*
 * Runs two group-record check items on seeded business groups. Group 721 is consistent and yields
 * nothing, so each item reports only group 722, once for cost and once for difference.
 */
package kd.fi.cal.business.datacheck.item;

import static kd.fi.cal.business.datacheck.DataCheckRun.flagged;
import static kd.fi.cal.business.datacheck.DataCheckRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.fi.cal.business.datacheck.DataCheckRun;

/**
 * 成组记录上的检查项（业务组模型）：已完成的组 721 源单 GR-S1 与目标单 GR-T1 成本均为 30、差异 -10/10；
 * 组 722 源单 GR-S2 成本 40、差异 -8，目标单 GR-T2 成本 35、差异 5
 */
public class GroupChecksTest {

    private static final String PARAM = "{\"calorg\":[100],\"costAccount\":[400]}";

    @BeforeAll
    public static void seed() throws Exception {
        DataCheckRun.seed("base", "group");
    }

    @Test
    public void groupWhoseTargetCostDiffersFromItsSourceIsFlagged() throws Exception {
        // Group 722: source cost 40.00 against target cost 35.00.
        assertEquals(List.of("成本账簿“ZB01”，源单“GR-S2”源物料“M01”源单成本“40.00”与目标单“GR-T2”目标物料“M02”目标成本“35.00”不一致，请检查出库核算报告。"),
                flagged(run(871, PARAM)));
    }

    @Test
    public void groupWhoseTargetDiffDiffersFromItsSourceIsFlagged() throws Exception {
        // This message names bill W-1 for both source and target rather than GR-S2 and GR-T2, and
        // prints the difference with ten decimals.
        assertEquals(List.of("核算组织：ORG01，成本账簿：ZB01，期间：202402，源单【W-1】源物料【M01】源单差异【-8.0000000000】目标单【W-1】目标物料【M02】目标单目标成本不一致。"),
                flagged(run(872, PARAM)));
    }
}
