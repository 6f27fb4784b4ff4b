/*
 * Runs the cost-record check items against seeded records and checks the flagged ids or messages.
 * Most tests pass the plain organisation and cost account object. One test instead passes a JSON
 * array holding period, start and end dates, and a material scope, the shape an out-calculation
 * run uses. In that form the check covers only the materials it is given.
 */
package kd.fi.cal.business.datacheck.item;

import static kd.fi.cal.business.datacheck.DataCheckRun.flagged;
import static kd.fi.cal.business.datacheck.DataCheckRun.flaggedIds;
import static kd.fi.cal.business.datacheck.DataCheckRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.business.datacheck.DataCheckRun;

/**
 * 核算成本记录上的检查项：当前期间 202402 的记录 CR-A 暂存、CR-B 提交、CR-C 已审核出库且已生成凭证、
 * CR-D 已审核但成本构成不平，CR-E/CR-F 是都已提交的冲销单与被冲销单
 */
public class CostRecordChecksTest {

    private static final String PARAM = "{\"calorg\":[100],\"costAccount\":[400]}";

    @BeforeAll
    public static void seed() throws Exception {
        DataCheckRun.seed("base", "costrecord");
    }

    @Test
    public void savedAndSubmittedRecordsAreFlaggedButNotASubmittedChargeOffPair() throws Exception {
        // CR-E and CR-F are also submitted but form a charge-off pair, so only the two ids 601 and
        // 602 may appear.
        assertEquals(List.of(601L, 602L), flaggedIds(run(831, PARAM)));
    }

    @Test
    public void outCalculationRunChecksOnlyItsMaterials() throws Exception {
        // This JSON prefix is left open so that each call can add its own material scope and then
        // close the object and the array.
        String list = "[{\"calorg\":[100],\"costAccount\":[400],\"periodId\":202402,\"startDate\":\"2024-02-01\",\"endDate\":\"2024-02-29\",";
        // With every material in scope, the flagged ids equal those of the plain-parameter run.
        assertEquals(List.of(601L, 602L), flaggedIds(run(831, list + "\"allMaterial\":true}]")));
        // With the scope limited to material 301, the entry ends in status "D" instead of listing
        // the records flagged above.
        assertEquals("D", run(831, list + "\"material\":[301]}]").getString("entrystatus"));
    }

    @Test
    public void voucheredOutRecordIsFlagged() throws Exception {
        assertEquals(List.of(603L), flaggedIds(run(832, PARAM)));
    }

    @Test
    public void entryWhoseCostComponentsDoNotAddUpIsFlagged() throws Exception {
        DynamicObject entry = run(833, PARAM);
        assertEquals(List.of(6041L), flaggedIds(entry));
        // The cost components do not add up: the message must show material cost 15 and actual
        // cost 20 for entry 6041.
        assertTrue(flagged(entry).get(0).contains("材料成本(15)") && flagged(entry).get(0).contains("实际成本(20)"));
    }

    @Test
    public void settlementOrgWhoseApIsNotClosedIsFlagged() throws Exception {
        assertEquals(List.of("核算组织【核算组织一】记账范围下结算组织【结算组织二】应付未关账，成本账簿【主账簿】当前期间第一天【2024-02-01】，应付关账日期【2024-02-01】。"),
                flagged(run(834, PARAM)));
    }
}
