/*
 * Seeds the base and discharge fixtures once and settles into the new period twice with the same
 * periods. It then reads that period's vouchers and cost record 901. After the second run there
 * must be exactly one voucher, with the debit negated to -100, and the record must be flagged as
 * discharged with that voucher's number.
 */
package kd.fi.cal.business.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结账（SETTLEACCOUNT）：上期的暂估凭证在新期间生成冲回凭证（金额取反），已冲回的不再生成
 */
public class CreateDischargeVoucherProcessTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "discharge");
    }

    @Test
    public void settleDischargesTheTemporaryVoucherOnce() {
        BillSync.settle("SETTLEACCOUNT", 202401L, 202402L);
        // The repeated settle is the point of the test: the flag set on the record by the first
        // run has to stop a second voucher.
        BillSync.settle("SETTLEACCOUNT", 202401L, 202402L);
        DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "billno,billstatus,entries.debitlocal",
                new QFilter("period", "=", 202402L).toArray());
        assertEquals(1, vouchers.size());
        // Number, status and debit are joined into one string, so a mismatch shows all three at
        // once.
        assertEquals("JZ-0001 C -100", vouchers.get(0).getString("billno") + " " + vouchers.get(0).getString("billstatus") + " "
                + vouchers.get(0).getBigDecimal("entries.debitlocal").intValue());
        DynamicObject record = QueryServiceHelper.queryOne("cal_costrecord", "isdischargevoucher,dischargevouchernum", new QFilter("id", "=", 901L).toArray());
        assertTrue(record.getBoolean("isdischargevoucher"));
        assertEquals("JZ-0001", record.getString("dischargevouchernum"));
    }
}
