/*
 * Runs the balance-table check items against one seeded data set and checks the result entry each
 * one returns. It checks the entry status, the flagged messages and the flagged object ids.
 * Seeding happens once before all tests, so every test reads the same rows. Each test calls run
 * with a check item id and the shared organisation and cost account parameter. Messages are
 * compared as exact text or by prefix, so any change to a check item's wording breaks these tests.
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
 * 余额表（新余额模型 cal_bal）上的检查项：账簿 ZB01 当前期间 202402，核算范围 R01 按仓库核算；
 * M01 的余额、流水、成本记录、最近结转成本一致，M02 的收入成本 80 与流水 70、最近结转成本 70 不一致且无成本记录；
 * 当期结存 M03 单价为 0（上期 -50 的结存已结束）、M04 单价为负、M05 数量为负
 */
public class BalanceChecksTest {

    /**
     * JSON check parameter: one accounting organisation id and one cost account id, each given as
     * an array.
     */
    private static final String PARAM = "{\"calorg\":[100],\"costAccount\":[400]}";

    @BeforeAll
    public static void seed() throws Exception {
        // Seeds the shared "base" rows and then the "balance" rows; every test here relies on
        // both.
        DataCheckRun.seed("base", "balance");
    }

    @Test
    public void recentCostDifferingFromBalanceEndCostIsFlagged() throws Exception {
        DynamicObject entry = run(801, PARAM);
        // The entry of this item must carry status "B" and name only M02, since M01's balance and
        // latest carried-forward cost agree.
        assertEquals("B", entry.getString("entrystatus"));
        assertEquals(List.of("核算组织【ORG01】成本账簿【ZB01】下存在余额表结存金额与最近及时结转成本不一致的物料【M02】"), flagged(entry));
    }

    @Test
    public void zeroEndUnitCostIsFlagged() throws Exception {
        assertEquals(List.of("成本账簿“ZB01”核算范围“R01”下存在期末结存单位实际成本“0”等于0的物料“M03”。"), flagged(run(803, PARAM)));
    }

    @Test
    public void negativeEndUnitCostIsFlaggedWithItsDimension() throws Exception {
        assertEquals(List.of("成本账簿“ZB01”核算范围“R01”核算维度“仓库:W01;”下存在期末结存单位实际成本“-2”小于0的物料“M04。”"),
                flagged(run(804, PARAM)));
    }

    @Test
    public void negativeEndQuantityIsFlagged() throws Exception {
        List<String> flagged = flagged(run(805, PARAM));
        assertEquals(1, flagged.size());
        // Only the message prefix up to the quantity is compared, so the wording after "-2" may
        // change without failing the test.
        assertTrue(flagged.get(0).startsWith("成本账簿“ZB01”核算范围“R01”下存在期末结存数量“-2"));
    }

    @Test
    public void balanceDifferingFromItsUpdateRecordsIsFlagged() throws Exception {
        DynamicObject entry = run(806, PARAM);
        // Only balance row 12 is flagged; the message shows matching receipt quantities of 8 but
        // receipt cost 80 against 70 in the journal.
        assertEquals(List.of(12L), flaggedIds(entry));
        assertTrue(flagged(entry).get(0).contains("物料：M02+物料二；, 余额表收入数量：8 流水收入数量：8  余额表发出数量：0  流水发出数量：0  余额表收入成本：80  流水收入成本：70"));
    }

    @Test
    public void summaryDifferingFromTheBillDetailIsFlagged() throws Exception {
        assertEquals(List.of("成本账簿：ZB01+主账簿；期间：202402；物料：M02+物料二；, 存货收发汇总表的收入数量：8；存货收发明细表的收入数量：0；"
                + "存货收发汇总表的收入实际成本：80；存货收发明细表的收入实际成本：0；"), flagged(run(807, PARAM)));
    }
}
