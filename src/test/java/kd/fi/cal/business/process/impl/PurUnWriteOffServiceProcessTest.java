/*
 * Runs PUR_UN_WRITEOFF twice on payable verify record 4101 over write-off data. The first call
 * must be refused and leave the split records. After the split's voucher row is deleted directly
 * from the cal database, the second call must remove them. split reports whether receipt 1001
 * still has any cost record created by a split.
 */
package kd.fi.cal.business.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.service.CalBizService;

/**
 * 采购入库反核销（PUR_UN_WRITEOFF）：删除应付核销拆出的 A、B 单，入库单的核算成本记录回到未核销；A 单已生成凭证时不反核销
 */
public class PurUnWriteOffServiceProcessTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "purwriteoff");
    }

    static boolean split() {
        return QueryServiceHelper.exists("cal_costrecord", new QFilter[]{new QFilter("bizbillid", "=", 1001L), new QFilter("issplitcreate", "=", true)});
    }

    @Test
    public void unWriteOffIsRefusedForAVoucheredSplitThenTakesTheSplitBack() {
        new CalBizService().doService("PUR_UN_WRITEOFF", new HashMap<>(), BillSync.bills("ap_verifyrecord", 4101L));
        // The refusal log names the A split record CGRK-0001-A-202401-001, which still has a
        // voucher.
        assertEquals("核销拆单生成的成本记录已生成凭证。单据编号为：[CGRK-0001-A-202401-001]", BillSync.log(4101L, "PUR_UN_WRITEOFF").getString("log"));
        assertTrue(split());

        // Deleting the voucher row of cost record 6110 directly is what lets the second call go
        // through; without it, the refusal would repeat.
        DB.execute(DBRoute.of("cal"), "delete from t_cal_voucher where fcostrecordid = 6110");
        new CalBizService().doService("PUR_UN_WRITEOFF", new HashMap<>(), BillSync.bills("ap_verifyrecord", 4101L));
        assertFalse(split());
        assertEquals("B", BillSync.record(1001L, "writeoffstatus").getString("writeoffstatus"));
        // With the split gone, the receipt's record shows status B and its full quantity of 10
        // again.
        assertEquals(10, BillSync.record(1001L, "entry.baseqty").getBigDecimal("entry.baseqty").intValue());
    }
}
