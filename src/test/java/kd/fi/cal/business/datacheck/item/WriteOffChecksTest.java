/*
 * Runs the write-off and voucher check items over seeded sales and purchase verify records and
 * cost records. The parameter includes a date range. Two tests omit the cost account, and the
 * purchase and sales verify checks then still flag the same record as with the account selected.
 */
package kd.fi.cal.business.datacheck.item;

import static kd.fi.cal.business.datacheck.DataCheckRun.flagged;
import static kd.fi.cal.business.datacheck.DataCheckRun.flaggedIds;
import static kd.fi.cal.business.datacheck.DataCheckRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.business.datacheck.DataCheckRun;

/**
 * 核销与凭证相关的检查项：销售出库单 XS-1 核销了收入确认单 RC-1（已生成凭证）和 RC-2（未生成），核销记录 85 没有核销成本记录；
 * 采购入库单 CG-1 的成本记录 CR-P 第二行材料成本 40 而入库单为 50，核销记录 96 (CG-2) 没有核销成本记录；
 * 单到冲回的采购记录 CR-V1 没有冲回凭证，CR-V2 有
 */
public class WriteOffChecksTest {

    /**
     * Adds the start and end dates to the organisation and cost account.
     */
    private static final String PARAM = "{\"calorg\":[100],\"costAccount\":[400],\"startDate\":\"2024-02-01\",\"endDate\":\"2024-02-29\"}";

    /**
     * The same parameter without any cost account.
     */
    private static final String PARAM_WITHOUT_COST_ACCOUNT = "{\"calorg\":[100],\"startDate\":\"2024-02-01\",\"endDate\":\"2024-02-29\"}";

    @BeforeAll
    public static void seed() throws Exception {
        DataCheckRun.seed("base", "writeoff");
    }

    @Test
    public void voucheredRevenueRecognitionBillIsFlagged() throws Exception {
        DynamicObject entry = run(851, PARAM);
        // RC-1 has a voucher and is flagged as id 83; RC-2 has none and is absent.
        assertEquals(List.of(83L), flaggedIds(entry));
        assertEquals(List.of("应收单据检查异常，单据“RC-1”的收入确认单已经生成凭证。"), flagged(entry));
    }

    @Test
    public void costRecordMaterialCostDifferingFromThePurchaseInBillIsFlagged() throws Exception {
        // The second line of CR-P has material cost 40 against 50 on the purchase inbound bill.
        assertEquals(List.of("成本账簿：ZB01；单据编号：CR-P；物料：M02；未核销的采购入库单核算成本记录材料成本“40”入库核算单材料成本“50”。"),
                flagged(run(852, PARAM)));
    }

    @Test
    public void purchaseVerifyRecordWithoutWriteOffCostRecordIsFlagged() throws Exception {
        DynamicObject entry = run(853, PARAM);
        assertEquals(List.of(96L), flaggedIds(entry));
        // Verify record 96 for CG-2 has no write-off cost record; the message asks for the run to
        // be executed again.
        assertEquals(List.of("核算组织“ORG01”，核销记录主方单据“CG-2”，辅方单据“AP-F1”，核销序号“2”，核算未自动拆单，请重新执行。"), flagged(entry));
    }

    @Test
    public void purchaseVerifyRecordsAreCheckedAgainstEnabledCostAccountsWhenNoneIsSelected() throws Exception {
        assertEquals(List.of(96L), flaggedIds(run(853, PARAM_WITHOUT_COST_ACCOUNT)));
    }

    @Test
    public void salesVerifyRecordWithoutWriteOffCostRecordIsFlagged() throws Exception {
        assertEquals(List.of(85L), flaggedIds(run(854, PARAM)));
    }

    @Test
    public void salesVerifyRecordsAreCheckedAgainstEnabledCostAccountsWhenNoneIsSelected() throws Exception {
        assertEquals(List.of(85L), flaggedIds(run(854, PARAM_WITHOUT_COST_ACCOUNT)));
    }

    @Test
    public void clearedPurchaseRecordWithoutDischargeVoucherIsFlagged() throws Exception {
        // This parameter carries no dates, and a single id, 101, is flagged because CR-V2 already
        // has its reversal voucher.
        assertEquals(List.of(101L), flaggedIds(run(855, "{\"calorg\":[100],\"costAccount\":[400]}")));
    }
}
