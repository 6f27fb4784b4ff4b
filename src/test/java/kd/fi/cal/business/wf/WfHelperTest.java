/*
 * Loads base, purchase-in, sale-out and write-off data plus the batch file. It submits and audits
 * the purchase-ins and only sale-out 2001, then runs SALE_WRITEOFF for records 4001 and 4002 in
 * one batch call. The business log must show success "1" for 4001 and "3" for 4002, and bill 2001
 * must end with two split-created cost records.
 */
package kd.fi.cal.business.wf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;
import kd.fi.cal.business.process.impl.BillSync;

/**
 * 按主单据分批核销（每批一张主单据）：已审核销售出库的应收核销拆单成功，未审核的一批单独失败
 */
public class WfHelperTest {

    @Test
    public void writeOffRunsPerMainBillBatch() throws Exception {
        BillSync.seed("base", "purin", "salout", "writeoff"); // 应收核销记录 4001（出库 2001）、4002（出库 2002 未审核）
        Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/wfplug/wfbatch.json")), "UTF-8"));
        // Purchase-ins are audited before sale-out 2001. Sale-out 2002 stays unaudited, so only
        // its batch fails while 4001 still succeeds.
        BillSync.act("SUBMIT", "im_purinbill", 1001L, 1002L);
        BillSync.act("AUDIT", "im_purinbill", 1001L, 1002L);
        BillSync.act("SUBMIT", "im_saloutbill", 2001L);
        BillSync.act("AUDIT", "im_saloutbill", 2001L);
        new WfHelper().invokeBatchWfByIds("SALE_WRITEOFF", "ar_verifyrecord", new HashSet<>(Arrays.asList(4001L, 4002L)));

        assertEquals("1", BillSync.log(4001L, "SALE_WRITEOFF").getString("success"));
        assertEquals("3", BillSync.log(4002L, "SALE_WRITEOFF").getString("success"));
        // Two cost records of bill 2001 flagged issplitcreate show that the write-off split the
        // out record.
        assertEquals(2, QueryServiceHelper.query("cal_costrecord", "id",
                new QFilter[] {new QFilter("bizbillid", "=", 2001L), new QFilter("issplitcreate", "=", true)}).size());
    }
}
