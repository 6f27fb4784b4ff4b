/*
 * Checks the workbench cards that only send the user to a page. Each card's execute call must
 * answer status "70". getSourcePageParam then returns a JSON list of jump pages whose first
 * element names the page and carries its parameters. The card helper asserts the status, parses
 * that list and returns its first page, so an empty list fails the test.
 */
package kd.fi.cal.business.executeitems;

import static kd.fi.cal.business.executeitems.OutCalculationTasksTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Runner;
import kd.fi.cal.business.executeitems.itask.ICalcSettleRefTask;
import kd.fi.cal.business.executeitems.model.CalcSettleResult;
import kd.fi.cal.business.executeitems.model.SettleJumpPage;

/**
 * 结算工作台卡片：凭证处理卡片（WB5）与联查卡片（WB6）待人工确认，并给出要打开的页面
 */
public class SettleCardsTest {

    /**
     * Fixed context: org 100, cost account 400, period 202401 and currency 1.
     */
    static final String CONTEXT = "{\"orgId\":100,\"costaccountId\":400,\"periodId\":202401,\"currencyId\":1}";

    @BeforeAll
    public static void seed() throws Exception {
        Runner.seed(read("settle.json"));
    }

    static SettleJumpPage card(ICalcSettleRefTask task, String context) {
        // Every card must answer "70" before its page is read.
        assertEquals("70", JSON.parseObject(task.doExecute(context), CalcSettleResult.class).getStatus());
        List<SettleJumpPage> pages = JSON.parseArray(task.getSourcePageParam(context), SettleJumpPage.class);
        return pages.get(0);
    }

    @Test
    public void voucherCardsListTheCostRecordsOfTheirKind() {
        // The array order matters, because page types are expected as consecutive letters starting
        // from "A".
        ICalcSettleRefTask[] cards = {new PurchaseProcurementVoucherTask(), new PurchaseEstimationVoucherTask(),
            new PurchaseReversalVoucherTask(), new SalesIssuanceVoucherTask(), new SalesCarriedCostForwardTask(),
            new OtherVoucherDealTask(), new ExpenseVoucherProcessingTask()};
        for (int i = 0; i < cards.length; i++) {
            SettleJumpPage page = card(cards[i], CONTEXT);
            assertEquals("cal_costrecord_subentity", page.getSourcepage());
            // Card i must carry page type 'A'+i; for example the third card,
            // PurchaseReversalVoucherTask, gives "C".
            assertEquals(String.valueOf((char) ('A' + i)), page.getParam().get("pagetype"));
            // Every voucher card uses the same filter on cost account and period.
            assertEquals("(costaccount = 400) and (period = 202401)", page.getParam().get("voucherFilter"));
        }
    }

    @Test
    public void navigationCardsOpenTheirPages() {
        assertEquals("ai_reconciliation_index", card(new BusinessReconciliationDealTask(), CONTEXT).getSourcepage());
        // After JSON parsing the period id is only known to be a Number, so it is compared as a
        // long.
        assertEquals(202401L, ((Number) card(new CollectAndDetailCompareTask(), CONTEXT).getParam().get("cus_periodid")).longValue());
        assertEquals("cal_in_expbillcost", card(new ExceptionCostDealTask(), CONTEXT).getSourcepage());
        assertEquals("cal_in_calculate", card(new InStorageSummaryCalcTask(), CONTEXT).getSourcepage());
        assertEquals("cal_invaccount_newrpt", card(new InvAndAccountLogarithmTask(), CONTEXT).getSourcepage());
    }

    @Test
    public void reconciliationCardRefusedWithoutPermission() {
        KDBizException e = assertThrows(KDBizException.class,
                () -> new BusinessReconciliationDealTask().getSourcePageParam(CONTEXT.replace("100", "101")));
        assertEquals("当前用户无对账权限", e.getMessage());
    }
}
