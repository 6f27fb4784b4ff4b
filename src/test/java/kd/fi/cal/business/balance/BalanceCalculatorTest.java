/*
 * Exercises BalanceCalculator on the old balance tables, reading sub-element 81 figures per
 * period. The class seed posts cost records 601 and 602, with entries 6011 and 6021, once. The
 * first test changes entry 6011's cost directly, reposts it, and then deletes 602, checking the
 * figures after each step. The second test seeds stdout.json and posts records 603 and 604 for
 * sub-element 83. A third test checks that an adjustment id with no bill is refused.
 */
package kd.fi.cal.business.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;

/**
 * 旧余额模型（cal_balance 及子要素明细）：成本记录入账、补录前期单据、删除冲回、按快照差额更新成本
 */
public class BalanceCalculatorTest {

    @BeforeAll
    public static void seed() throws Exception {
        Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/balance/bal.json")), StandardCharsets.UTF_8));
        // The first set holds entry ids and the second holds bill ids, as the later SQL on
        // fentryid 6011 shows.
        new BalanceCalculator().updateBalance4CostRecord(new HashSet<>(Arrays.asList(6011L, 6021L)), new HashSet<>(Arrays.asList(601L, 602L)));
    }

    /**
     * Returns one field of sub-element 81 for a period, as a double so it can be compared with
     * plain numbers.
     */
    static double detail(int period, String field) {
        return QueryServiceHelper.queryOne("cal_balance_subentity", "entryentity." + field + " as v", new QFilter[]{
                new QFilter("period", "=", period), new QFilter("entryentity.costsubelement", "=", 81L)}).getBigDecimal("v").doubleValue();
    }

    @Test
    public void aCostChangeAddsOnlyItsDifferenceAndADeleteTakesTheBillBack() {
        assertEquals(80, detail(202402, "sub_periodbeginactualcost"));
        assertEquals(48, detail(202402, "sub_periodendactualcost"));
        // The 202401 balance row records 202402 as its end period.
        assertEquals(202402, QueryServiceHelper.queryOne("cal_balance", "endperiod", new QFilter("period", "=", 202401).toArray()).getInt("endperiod"));

        // Plain SQL changes sub-element 81's actual cost of entry 6011 to 90, outside the ORM.
        DB.execute(DBRoute.of("cal"), "update t_cal_costrecord_detail set factualcost = 90 where fcostsubelementid = 81 and fentryid = 6011");
        // Reposts the entry as a cost update for bill 601.
        new BalanceCalculator().updateBalance4Others(new Object[]{6011L}, BalanceSourceEnum.COST_UPDATE_REWORK, Collections.singleton(601L));
        assertEquals(90, detail(202401, "sub_periodinactualcost"));
        // The end cost rises by 10, from 48 to 58.
        assertEquals(58, detail(202402, "sub_periodendactualcost"));

        // Deleting entry 6021 of bill 602 reverses its issue.
        new BalanceCalculator().updateBalance4CostRecordDel(Collections.singleton(6021L), Collections.singleton(602L));
        assertEquals(0, detail(202402, "sub_periodissueqty"));
        // The end cost goes from 58 back to 90, equal to the 202401 in-cost, and the issue
        // quantity drops to 0.
        assertEquals(90, detail(202402, "sub_periodendactualcost"));
    }

    @Test
    public void aStandardCostIssueOfASchemeThatDoesNotForwardAmountsLeavesTheActualCost() throws Exception {
        Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/balance/stdout.json")), StandardCharsets.UTF_8));
        new BalanceCalculator().updateBalance4CostRecord(new HashSet<>(Arrays.asList(6031L, 6041L)), new HashSet<>(Arrays.asList(603L, 604L)));

        QFilter[] std = new QFilter[]{new QFilter("period", "=", 202402), new QFilter("entryentity.costsubelement", "=", 83L)};
        DynamicObject bal = QueryServiceHelper.queryOne("cal_balance_subentity", "entryentity.sub_periodissueqty as qty,"
                + "entryentity.sub_periodissueactualcost as issue,entryentity.sub_periodendactualcost as endcost", std);
        // Quantity 4 is issued at zero cost, so the end cost stays 50.
        assertEquals(4, bal.getBigDecimal("qty").doubleValue());
        assertEquals(0, bal.getBigDecimal("issue").doubleValue());
        assertEquals(50, bal.getBigDecimal("endcost").doubleValue());
    }

    @Test
    public void aCostAdjustBalanceWithoutBillsIsRefused() {
        // Id 1 has no adjustment bill, so the balance lookup throws.
        KDBizException e = assertThrows(KDBizException.class, () -> new BalanceCalculator().getCostAdjustsBalance(new Object[]{1L}));
        assertEquals("成本调整单未获取到余额维度字段信息或未取到成本调整单，出单失败。", e.getMessage());
    }
}
