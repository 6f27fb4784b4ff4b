/*
 * Checks the settle dispatcher built from a settle form, with the first entry row selected. For
 * form 550 it submits a SettleAccountTask job, which shows in the host journal, and account 400
 * ends in period 202402. A form whose account 401 has no start period is refused with an
 * exception. Fixtures and an inline account 401 are seeded once.
 */
package kd.fi.cal.business.account;

import static kd.fi.cal.business.account.CloseAccountFacadeTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Runner;
import kd.bos.standin.host.Host;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 结账界面派发结账任务（PE5）：每个选中的成本账簿一个后台任务 SettleAccountTask
 */
public class SettleAccountTaskDispatcherTest {

    @BeforeAll
    public static void seed() throws Exception {
        Runner.seed(read("settle.json"));
        Runner.seed(read("audited.json"));
        // Account 401 is seeded inline without a start period, for the refusal test.
        Runner.seed("{\"cal_bd_costaccount\": [{\"id\": 401, \"number\": \"ZB02\", \"name\": \"副账簿\", \"calorg\": 100}]}");
    }

    /**
     * Selects only row 0, so only that row's account is dispatched.
     */
    static SettleAccountTaskDispatcher dispatcher(DynamicObject form) {
        SettleAccountTaskDispatcher d = new SettleAccountTaskDispatcher(form);
        d.setSelectedRowIndexs(new int[]{0});
        return d;
    }

    @Test
    public void dispatchesTheSettleJobOfTheSelectedAccount() {
        dispatcher(BusinessDataServiceHelper.loadSingle(550L, "cal_settleaccount")).dispatch();
        // The job class name must appear in the host journal.
        assertTrue(Host.journal().toString().contains("kd.fi.cal.formplugin.account.SettleAccountTask"));
        // After dispatch, account 400's current period is 202402.
        assertEquals(202402L, PeriodHelper.getCurrentPeriod(400L).getLong("id"));
    }

    @Test
    public void anAccountWithoutStartPeriodIsRefused() {
        // An unsaved form with a single entry row for account 401.
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("cal_settleaccount");
        form.getDynamicObjectCollection("entryentity").addNew().set("costaccount", BusinessDataServiceHelper.loadSingle(401L, "cal_bd_costaccount"));
        KDBizException e = assertThrows(KDBizException.class, () -> dispatcher(form).dispatch());
        // The message quotes the account's name.
        assertEquals("成本账簿“副账簿”未设置启用期间。", e.getMessage());
    }
}
