/*
 * Seeds receipts 1001 and 1002 and sales out bill 2001, and audits them in the shared setup. One
 * test runs SALE_WRITEOFF on receivable verify record 4001 and reads the split-created records of
 * bill 2001, sorted by bill number. The other runs it on record 4002 and expects a refusal in its
 * log.
 */
package kd.fi.cal.business.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 销售出库核销（SALE_WRITEOFF）：按应收核销记录把销售出库的核算成本记录拆成已核销的 A 单和未核销的 B 单
 */
public class SalOutWriteOffServiceProcessTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "purin", "salout", "writeoff");
        BillSync.act("SUBMIT", "im_purinbill", 1001L, 1002L);
        BillSync.act("AUDIT", "im_purinbill", 1001L, 1002L);
        BillSync.act("SUBMIT", "im_saloutbill", 2001L);
        BillSync.act("AUDIT", "im_saloutbill", 2001L);
    }

    @Test
    public void writeOffSplitsTheOutRecordIntoWrittenOffAndOpenParts() {
        new kd.fi.cal.business.service.CalBizService().doService("SALE_WRITEOFF", null, BillSync.bills("ar_verifyrecord", 4001L));
        // Only rows with issplitcreate true are read, so the original record is left out; ordering
        // by billno puts the A part before the B part.
        DynamicObjectCollection parts = QueryServiceHelper.query("cal_costrecord", "billno,writeoffstatus,entry.baseqty,entry.actualcost,entry.writeoffid",
                new QFilter[]{new QFilter("bizbillid", "=", 2001L), new QFilter("issplitcreate", "=", true)}, "billno");
        // Exactly one A part and one B part are expected.
        assertEquals(2, parts.size());
        DynamicObject a = parts.get(0);
        // Worked split: the A part carries 3 units costing 18 and write-off id 4001. Together with
        // the B part below, the parts total 5 units and a cost of 30, at 6 per unit in each.
        assertEquals("XSCK-0001-A-202401-001 A 3 18 4001", a.getString("billno") + " " + a.getString("writeoffstatus") + " "
                + a.getBigDecimal("entry.baseqty").intValue() + " " + a.getBigDecimal("entry.actualcost").intValue() + " " + a.getLong("entry.writeoffid"));
        DynamicObject b = parts.get(1);
        // The B part's bill number is not checked, only status B, 2 units and cost 12.
        assertEquals("B 2 12", b.getString("writeoffstatus") + " " + b.getBigDecimal("entry.baseqty").intValue() + " "
                + b.getBigDecimal("entry.actualcost").intValue());
    }

    @Test
    public void writeOffOfAnUnauditedOutBillIsRefused() {
        // For verify record 4002 no audited cost record is found, so its log ends with YSHX-0002.
        new kd.fi.cal.business.service.CalBizService().doService("SALE_WRITEOFF", null, BillSync.bills("ar_verifyrecord", 4002L));
        assertEquals("未找到已审核的核算成本记录，请查看核算业务处理日志或稍后重新执行。：YSHX-0002", BillSync.log(4002L, "SALE_WRITEOFF").getString("log"));
    }
}
