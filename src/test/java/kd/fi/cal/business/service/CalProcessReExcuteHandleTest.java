/*
 * Runs SALE_WRITEOFF on receivable verify record 4001 before sales out bill 2001 is submitted,
 * which leaves success code 3 in its log. After the bill is audited,
 * CalProcessReExcuteHandle.handle is given the bill's entity and id. The write-off must then
 * succeed, and the bill's cost record must carry write-off id 4001.
 */
package kd.fi.cal.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.process.impl.BillSync;

/**
 * 单据审核后自动重新执行：销售出库审核后，之前因未审核而失败的应收核销重新核销
 */
public class CalProcessReExcuteHandleTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "purin", "salout", "writeoff");
        BillSync.act("SUBMIT", "im_purinbill", 1001L, 1002L);
        BillSync.act("AUDIT", "im_purinbill", 1001L, 1002L);
    }

    @Test
    public void writeOffRefusedBeforeTheAuditRunsAgainAfterIt() {
        // Bill 2001 is not yet submitted at this point, which is what makes this first write-off
        // fail.
        new CalBizService().doService("SALE_WRITEOFF", null, BillSync.bills("ar_verifyrecord", 4001L));
        assertEquals("3", BillSync.log(4001L, "SALE_WRITEOFF").getString("success"));

        BillSync.act("SUBMIT", "im_saloutbill", 2001L);
        BillSync.act("AUDIT", "im_saloutbill", 2001L);
        // The map key is the audited bill's entity name, and its value lists the ids to run again.
        new CalProcessReExcuteHandle().handle(Collections.singletonMap("im_saloutbill", Arrays.asList(2001L)));
        assertEquals("1", BillSync.log(4001L, "SALE_WRITEOFF").getString("success"));
        // A cost record of bill 2001 carrying write-off id 4001 proves the rerun really did the
        // write-off.
        assertTrue(QueryServiceHelper.exists("cal_costrecord", new QFilter[]{new QFilter("bizbillid", "=", 2001L),
                new QFilter("entry.writeoffid", "=", 4001L)}));
    }
}
