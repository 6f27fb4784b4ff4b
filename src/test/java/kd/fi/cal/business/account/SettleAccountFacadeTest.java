/*
 * Runs settle and unsettle for cost account 400 in a fixed order on one shared data set. Test 1
 * triggers refusals without moving the period. Test 2 seeds audited bills, settles 202401 into
 * 202402, and checks the discharge voucher and the carried balance. Test 3 unsettles back to
 * 202401. Results are read through the account's current period, the newest settle log of a type,
 * and the facade's error list.
 */
package kd.fi.cal.business.account;

import static kd.fi.cal.business.account.CloseAccountFacadeTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.SimpleSettleAccountParam;

/**
 * 结账（PE3）与反结账（PE4）：期间前移并结转余额、生成冲回凭证；反结账退回并删除冲回凭证
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SettleAccountFacadeTest {

    @BeforeAll
    public static void seed() throws Exception {
        Runner.seed(read("settle.json"));
    }

    /**
     * previous and next are boxed, so null can be passed. Test 1 passes a null next period to
     * provoke a refusal.
     */
    static SimpleSettleAccountParam[] param(Long previous, long current, Long next) {
        SimpleSettleAccountParam p = new SimpleSettleAccountParam();
        p.setCostAccountId(400L);
        p.setPreviousPeriodId(previous);
        p.setCurrentPeriodId(current);
        p.setNextPeriodId(next);
        p.setCheckItems(Collections.singletonMap("B", Collections.singletonMap(701L, "B")));
        return new SimpleSettleAccountParam[]{p};
    }

    /**
     * Reads the current period id of cost account 400.
     */
    static long period() {
        return PeriodHelper.getCurrentPeriod(400L).getLong("id");
    }

    /**
     * Returns the newest log of the given settle type, ordered by id descending. If no such log
     * exists, get(0) throws.
     */
    static String lastLog(String type) {
        return QueryServiceHelper.query("cal_settleaccountlog", "log", new QFilter("settletype", "=", type).toArray(), "id desc")
                .get(0).getString("log");
    }

    @Test
    @Order(1)
    public void refusedAtTheStartPeriodWhileACheckFailsOrWithoutANextPeriod() {
        // Unsettling at the start period writes a refusal log under type B. The expected text
        // includes the trailing ";\r\n".
        new SettleAccountFacade().doUnSettleAccount(param(202312L, 202401L, 202402L));
        assertEquals("成本账簿当前期间等于启用期间，不需要反结账。;\r\n", lastLog("B"));
        SettleAccountFacade facade = new SettleAccountFacade();
        // With check items set, settling is refused with the check message.
        facade.doSettleAccount(param(202312L, 202401L, 202402L));
        assertEquals("结账检查未通过，请在详情中查看检查结果。", facade.settleAccountErrorMsgs.get(0));
        // Clearing the check items and passing no next period leaves only the missing-next-period
        // refusal.
        SimpleSettleAccountParam[] last = param(202312L, 202401L, null);
        last[0].setCheckItems(null);
        facade.doSettleAccount(last);
        assertEquals("没有获取到下一期间或者已到最后期间，不允许结账。", facade.settleAccountErrorMsgs.get(0));
        // None of the refusals moved the period.
        assertEquals(202401L, period());
    }

    @Test
    @Order(2)
    public void settleMovesToTheNextPeriodWithDischargeVouchersAndBalances() throws Exception {
        // audited.json is seeded only in this test, and after it the same check items let the
        // settle pass.
        Runner.seed(read("audited.json"));
        SettleAccountFacade facade = new SettleAccountFacade();
        facade.doSettleAccount(param(202312L, 202401L, 202402L));
        assertTrue(facade.settleAccountErrorMsgs.isEmpty());
        assertEquals(202402L, period());
        // Reads the voucher of period 202402, which is the discharge voucher made by the settle.
        DynamicObject discharge = QueryServiceHelper.queryOne("gl_voucher", "billno,billstatus,entries.debitlocal debit",
                new QFilter("period", "=", 202402L).toArray());
        assertEquals("JZ-0001", discharge.getString("billno"));
        assertEquals("C", discharge.getString("billstatus"));
        // compareTo ignores scale, so a debit of -100.00 also matches -100.
        assertEquals(0, new BigDecimal(-100).compareTo(discharge.getBigDecimal("debit")));
        // The cost record now carries the discharge voucher number JZ-0001.
        assertEquals("JZ-0001", QueryServiceHelper.queryOne("cal_costrecord", "dischargevouchernum", null).getString("dischargevouchernum"));
        // The FIFO balance of 202402 begins with quantity 10.
        assertEquals(0, BigDecimal.TEN.compareTo(QueryServiceHelper.queryOne("cal_balance_fifo_period", "beginqty",
                new QFilter("period", "=", 202402L).toArray()).getBigDecimal("beginqty")));
    }

    @Test
    @Order(3)
    public void undoReturnsToThePeriodAndDeletesTheDischargeVouchers() {
        // Unsettles from current period 202402 back toward previous period 202401.
        new SettleAccountFacade().doUnSettleAccount(param(202401L, 202402L, null));
        assertEquals(202401L, period());
        // Only one voucher remains, because the discharge voucher was deleted.
        assertEquals(1, QueryServiceHelper.query("gl_voucher", "id", null).size());
        DynamicObject record = QueryServiceHelper.queryOne("cal_costrecord", "isdischargevoucher,dischargevoucherid", null);
        // The cost record's discharge flag and voucher id are reset, to false and 0.
        assertEquals(false, record.getBoolean("isdischargevoucher"));
        assertEquals(0L, record.getLong("dischargevoucherid"));
    }
}
