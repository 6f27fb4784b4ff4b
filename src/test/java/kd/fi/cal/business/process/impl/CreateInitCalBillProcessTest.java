/*
 * Seeds the base and opening fixtures once and audits opening inventory bills through BillSync,
 * reading the resulting init calc bill by business bill id. The second test switches the control
 * rows to an enabled state with a current period, audits, and resets the rows in finally, so the
 * change does not outlast the test.
 */
package kd.fi.cal.business.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期初库存单审核（AUDIT）：为货主的每个未结束初始化的成本账簿生成初始核算单
 */
public class CreateInitCalBillProcessTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "init");
    }

    /**
     * Returns null when no init calc bill was generated for the business bill.
     */
    static DynamicObject initBill(long bizBillId) {
        return QueryServiceHelper.queryOne("cal_initbill", "billno,billstatus,costaccount,period,entryentity.baseqty,entryentity.amount,entryentity.accounttype",
                new QFilter("bizbillid", "=", bizBillId).toArray());
    }

    @Test
    public void auditedOpeningBillGivesTheInitCalcBillOfTheAccount() {
        // Opening bills are audited directly, with no SUBMIT step before.
        BillSync.act("AUDIT", "im_initbill", 3001L);
        DynamicObject init = initBill(3001L);
        assertEquals("QCKC-0001", init.getString("billno"));
        assertEquals(400L, init.getLong("costaccount"));
        assertEquals(202401L, init.getLong("period"));
        assertEquals(8, init.getBigDecimal("entryentity.baseqty").intValue());
        // 8 units at 32 give a unit cost of 32 / 8 = 4.
        assertEquals(32, init.getBigDecimal("entryentity.amount").intValue());
        assertEquals("C", init.getString("entryentity.accounttype"));
    }

    @Test
    public void accountThatEndedItsInitialisationRefusesOpeningBills() {
        // The update has no where clause, so it changes every control row, not only that of
        // account 400.
        DB.execute(DBRoute.of("cal"), "update t_cal_systemctrlentry set fisenabled = '1', fcurrentperiodid = 202401");
        try {
            BillSync.act("AUDIT", "im_initbill", 3002L);
        } finally {
            // Restoring in finally also runs if act throws, so the control rows go back to their
            // seeded state.
            DB.execute(DBRoute.of("cal"), "update t_cal_systemctrlentry set fisenabled = '0', fcurrentperiodid = 0");
        }
        // The refusal is logged rather than thrown, which is why these checks can run after the
        // finally block.
        assertEquals("成本账簿“主账簿”已结束初始化，不能同步初始单。", BillSync.log(3002L, "AUDIT").getString("log"));
        assertNull(initBill(3002L));
    }
}
