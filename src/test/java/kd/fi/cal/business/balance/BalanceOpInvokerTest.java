/*
 * Posts cost records to cal_bal through BalanceOpInvoker and reads back single figures by period
 * and sub-element. The first test posts 601 and 602 and then reverses 602. The second turns on the
 * save_bal_record parameter and posts 601 twice as a fee divide. It checks that the balance is not
 * doubled and that an update record is stored.
 */
package kd.fi.cal.business.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 核算成本记录过账到新余额表 cal_bal（操作 updatebal / updatebal_reverse）
 */
public class BalanceOpInvokerTest {

    @BeforeAll
    public static void seed() throws Exception {
        Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/balance/bal.json")), StandardCharsets.UTF_8));
    }

    /**
     * Selects and reads the same field name.
     */
    static double bal(int period, long subElement, String field) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_bal", field, new QFilter[]{
                new QFilter("period", "=", period), new QFilter("costsubelement", "=", subElement)});
        return row.getBigDecimal(field).doubleValue();
    }

    @Test
    public void postingCarriesTheBalanceAndReverseTakesBackWhatTheBillAdded() {
        new BalanceOpInvoker().invokeCostRecordUpdateBalOp(new HashSet<>(Arrays.asList(601L, 602L)), BalanceSourceEnum.COSTRECORD_CREATE);
        // After posting, 202402 for sub-element 81 holds quantity 10, out-quantity 4 and cost 48,
        // and sub-element 82 holds cost 12.
        assertEquals(10, bal(202402, 81, "baseqty"));
        assertEquals(4, bal(202402, 81, "baseqty_out"));
        assertEquals(48, bal(202402, 81, "actualcost_bal"));
        assertEquals(12, bal(202402, 82, "actualcost_bal"));

        // Reverses only bill 602, as a delete.
        new BalanceOpInvoker().invokeCostRecordUpdateBalReverseOp(Collections.singleton(602L), BalanceSourceEnum.COSTRECORD_DELETE);
        assertEquals(0, bal(202402, 81, "baseqty_out"));
        // The cost goes from 48 to 80, so the 32 that 602 took out is restored, and the
        // out-quantity returns to 0.
        assertEquals(80, bal(202402, 81, "actualcost_bal"));
        // 202401 still holds quantity 10.
        assertEquals(10, bal(202401, 81, "baseqty_bal"));
    }

    @Test
    public void postingAgainReplacesWhatTheBillAddedAndRecordsItWhenAsked() {
        CalDbParamServiceHelper.updateParam("save_bal_record", "true", null);
        new BalanceOpInvoker().invokeCostRecordUpdateBalOp(Collections.singleton(601L), BalanceSourceEnum.FEE_DIVIDE);
        // The same bill is posted twice.
        new BalanceOpInvoker().invokeCostRecordUpdateBalOp(Collections.singleton(601L), BalanceSourceEnum.FEE_DIVIDE);
        // The quantity is still 10, not 20, so the second post replaced the first.
        assertEquals(10, bal(202401, 81, "baseqty_bal"));

        DynamicObject record = QueryServiceHelper.queryOne("cal_balance_updaterecord", "actualcost,baseqty,source,inorout",
                new QFilter("billid", "=", 601L).toArray());
        // The stored record holds the bill's cost of 100, with source "D" for FEE_DIVIDE.
        assertEquals(100, record.getBigDecimal("actualcost").doubleValue());
        assertEquals("D", record.getString("source"));
    }
}
