/*
 * Submits and audits purchase receipt 1001, then reads the cal_bal row for cost account 400,
 * material 700 and period 202401. It checks that the receipt's 10 units and cost 50 were posted
 * and that the record reached status C.
 */
package kd.fi.cal.business.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 审核（AUDIT）第三步：核算成本记录完成，过账到核算余额
 */
public class SyncBizBill4AfterAuditNewServiceProcessTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "purin");
    }

    @Test
    public void auditedRecordIsPostedToTheBalance() {
        BillSync.act("SUBMIT", "im_purinbill", 1001L);
        BillSync.act("AUDIT", "im_purinbill", 1001L);
        // The three filters pick the balance row by cost account, material and period together.
        DynamicObject bal = QueryServiceHelper.queryOne("cal_bal", "baseqty_bal,actualcost_bal,baseqty_in",
                new QFilter[]{new QFilter("costaccount", "=", 400L), new QFilter("material", "=", 700L), new QFilter("period", "=", 202401)});
        // Balance quantity equals inbound quantity here, both being the 10 units of this one
        // receipt.
        assertEquals(10, bal.getBigDecimal("baseqty_in").intValue());
        assertEquals(10, bal.getBigDecimal("baseqty_bal").intValue());
        assertEquals(50, bal.getBigDecimal("actualcost_bal").intValue());
        assertEquals("C", BillSync.record(1001L, "billstatus").getString("billstatus"));
    }
}
