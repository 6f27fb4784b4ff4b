/*
 * Seeds the base and discharge data, then settles periods 202401 to 202402 once for the whole
 * class. The test unsettles period 202402 and queries the stored data to check three things: the
 * period's general ledger vouchers are gone, the type C cost vouchers are gone, and cost record
 * 901 is back to only a temporary estimate voucher.
 */
package kd.fi.cal.business.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 反结账（UNSETTLEACCOUNT）：删除期间的冲回凭证及其核算凭证关系，成本记录回到只有暂估凭证
 */
public class DeleteDischargeVoucherProcessTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "discharge");
        BillSync.settle("SETTLEACCOUNT", 202401L, 202402L);
    }

    @Test
    public void unSettleDeletesTheDischargeVoucher() {
        // Unlike the seeding call, the start period is null here, so only 202402 is passed.
        BillSync.settle("UNSETTLEACCOUNT", null, 202402L);
        assertFalse(QueryServiceHelper.exists("gl_voucher", new QFilter("period", "=", 202402L).toArray()));
        assertFalse(QueryServiceHelper.exists("cal_voucher", new QFilter("vouchertype", "=", "C").toArray()));
        DynamicObject record = QueryServiceHelper.queryOne("cal_costrecord", "isdischargevoucher,istempvoucher,dischargevoucherid", new QFilter("id", "=", 901L).toArray());
        assertFalse(record.getBoolean("isdischargevoucher"));
        assertTrue(record.getBoolean("istempvoucher"));
        // A discharge voucher id of 0 shows that the record's link to the deleted voucher was
        // cleared.
        assertEquals(0L, record.getLong("dischargevoucherid"));
    }
}
