/*
 * Runs PUR_WRITEOFF on payable verify record 4101 against audited purchase receipt 1001 and checks
 * that the receipt's cost record is split and a cost adjustment is made. It then runs
 * PUR_UN_WRITEOFF and checks that the records match the snapshot taken before and that the
 * adjustment is gone. records builds that snapshot as one string ordered by bill number, so a
 * single equality compares every record at once. A second test runs the write-off on verify record
 * 4102 and expects a refusal.
 */
package kd.fi.cal.business.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.service.CalBizService;

/**
 * 采购入库核销（PUR_WRITEOFF）：按应付核销记录把采购入库的核算成本记录拆成已核销的 A 单和未核销的 B 单，应付金额与入库成本的差额
 * 生成核销成本调整单；反核销（PUR_UN_WRITEOFF）后数据回到核销前。启动见 README（种子 billsync/base、purin、apverify）
 */
public class PurWriteOffServiceProcessTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "purin", "apverify");
        BillSync.act("SUBMIT", "im_purinbill", 1001L);
        BillSync.act("AUDIT", "im_purinbill", 1001L);
    }

    /** 入库单 CGRK-0001 的核算成本记录：单号 核销状态 已拆单 子单已发票核销 数量 实际成本 核销记录 */
    static String records() {
        // Each record becomes one "; "-terminated group of space-separated fields.
        StringBuilder text = new StringBuilder();
        for (DynamicObject r : QueryServiceHelper.query("cal_costrecord", "billno,writeoffstatus,issplit,issubbillinvoiceverify,"
                + "entry.baseqty,entry.actualcost,entry.writeoffid", new QFilter("bizbillid", "=", 1001L).toArray(), "billno")) {
            // writeoffstatus is trimmed, so a blank status prints as an empty field; that is why
            // the split parent row shows two spaces after its bill number. Quantity and cost are
            // cut to whole numbers with intValue.
            text.append(r.getString("billno")).append(' ').append(r.getString("writeoffstatus").trim()).append(' ')
                    .append(r.getBoolean("issplit")).append(' ').append(r.getBoolean("issubbillinvoiceverify")).append(' ')
                    .append(r.getBigDecimal("entry.baseqty").intValue()).append(' ').append(r.getBigDecimal("entry.actualcost").intValue())
                    .append(' ').append(r.getLong("entry.writeoffid")).append("; ");
        }
        return text.toString();
    }

    @Test
    public void writeOffSplitsThePurchaseAndAdjustsToTheInvoiceThenUnWriteOffBringsItBack() {
        String before = records();
        // Before the write-off there is one record: status B, not split, quantity 10, cost 50 and
        // write-off id 0.
        assertEquals("CGRK-0001 B false false 10 50 0; ", before);

        new CalBizService().doService("PUR_WRITEOFF", null, BillSync.bills("ap_verifyrecord", 4101L));
        // Worked split: 10 units costing 50 become an A part of 4 units costing 20, tied to record
        // 4101, and a B part of 6 units costing 30. The parts add up to 10 units and 50 cost, and
        // the parent keeps its totals with a blank status.
        assertEquals("CGRK-0001  true true 10 50 0; CGRK-0001-A-202401-001 A false false 4 20 4101; CGRK-0001-B-202401 B false false 6 30 0; ",
                records());
        // No filter is passed, so this relies on the adjustment being the only row of that entity.
        DynamicObject adjust = QueryServiceHelper.queryOne("cal_costadjust_subentity",
                "billstatus,createtype,bookdate,entryentity.adjustamt,entryentity.invbillnum,entryentity.srcbillid", null);
        // Expects status C, create type B and amount 4, booked against the A split record with
        // source bill 5101.
        assertEquals("C B 4 CGRK-0001-A-202401-001 5101", adjust.getString("billstatus") + " " + adjust.getString("createtype") + " "
                + adjust.getBigDecimal("entryentity.adjustamt").intValue() + " " + adjust.getString("entryentity.invbillnum") + " "
                + adjust.getLong("entryentity.srcbillid"));

        new CalBizService().doService("PUR_UN_WRITEOFF", new HashMap<>(), BillSync.bills("ap_verifyrecord", 4101L));
        // Matching the earlier snapshot proves that the parent is unsplit again and both parts
        // were removed.
        assertEquals(before, records());
        assertFalse(QueryServiceHelper.exists("cal_costadjust_subentity", null));
    }

    @Test
    public void writeOffOfAnUnauditedPurchaseIsRefused() {
        // For verify record 4102 no audited cost record is found, and the log message ends with
        // its number YFHX-0002.
        new CalBizService().doService("PUR_WRITEOFF", null, BillSync.bills("ap_verifyrecord", 4102L));
        assertEquals("未找到已审核的核算成本记录，请查看核算业务处理日志或稍后重新执行。：YFHX-0002",
                BillSync.log(4102L, "PUR_WRITEOFF").getString("log"));
    }
}
