/*
 * Loads base and charge-off data once and calls CalChargeOffHelper on written-off records. For
 * 3001 it charges off and rolls back. For 3004 and 3005 it expects refusals. For 3006 it charges
 * off against an existing follow-up record. records() keys the cost records of business bill 910
 * by bill number, so the first test can compare the set before and after rollback. The data is
 * shared across tests and no test order is set.
 */
package kd.fi.cal.chargeoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;

/**
 * 核销记录冲销：A 子单生成红字冲销子单、续后子单 B 和红字成本调整单；回滚后恢复；费用分摊过或未拆单的拒绝
 */
public class CalChargeOffHelperTest {

    @BeforeAll
    static void seed() throws Exception {
        for (String f : new String[] {"base.json", "chargeoff.json"}) {
            Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/wfplug/" + f)), "UTF-8"));
        }
    }

    /**
     * Maps bill number to row for every cost record of business bill 910. Because entry fields are
     * selected, a record with several entries yields several rows, and HashMap.put keeps the last
     * one read.
     */
    private static Map<String, DynamicObject> records() {
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "billno, ischargeoffed, writeoffstatus, entry.baseqty qty",
                new QFilter("bizbillid", "=", 910L).toArray())) {
            map.put(row.getString("billno"), row);
        }
        return map;
    }

    @Test
    public void chargesOffWrittenOffRecordAndRollsBack() {
        Date day = java.sql.Date.valueOf("2024-02-25");
        // The collection returned for this successful charge-off of 3001 must be empty.
        assertEquals(0, new CalChargeOffHelper().chargeOffWriteRecord(new HashSet<>(Collections.singleton(3001L)), day, day, day, "退票").size());
        Map<String, DynamicObject> recs = records();
        // Four records result: RK-1, sub record A now flagged charged off, a red record of -10,
        // and a follow-up B record of +10 with writeoffstatus "B".
        assertEquals(4, recs.size());
        assertTrue(recs.get("RK-1-A").getBoolean("ischargeoffed"));
        assertEquals(-10, recs.get("HC-202402-RK-1-A").getInt("qty"));
        assertEquals("B", recs.get("RK-1-B-202402").getString("writeoffstatus"));
        assertEquals(10, recs.get("RK-1-B-202402").getInt("qty"));
        // The red cost adjustment must be audited (status "C") with amount -5.
        DynamicObject redAdj = QueryServiceHelper.queryOne("cal_costadjust_subentity", "billstatus, entryentity.adjustamt amt",
                new QFilter("billno", "=", "HC-202402-CBTZ-11").toArray());
        assertEquals("C", redAdj.getString("billstatus"));
        assertEquals(-5, redAdj.getInt("amt"));
        // 冲销应付单的凭证回写到核销子单
        assertEquals("记-9", QueryServiceHelper.queryOne("cal_costrecord", "fivouchernum", new QFilter("id", "=", 612L).toArray()).getString("fivouchernum"));

        // Rollback gets an empty map. Afterwards only RK-1 and RK-1-A remain, and TreeSet sorts
        // the keys so the string check does not depend on HashMap order.
        new CalChargeOffHelper().chargeOffWriteRecord4RollBack(new HashSet<>(Collections.singleton(3001L)), new HashMap<>());
        recs = records();
        assertEquals("[RK-1, RK-1-A]", new java.util.TreeSet<>(recs.keySet()).toString());
        assertFalse(recs.get("RK-1-A").getBoolean("ischargeoffed"));
        assertFalse(QueryServiceHelper.exists("cal_costadjust_subentity", new QFilter("ischargeoff", "=", true).toArray()));
    }

    @Test
    public void refusesFeeSharedOrUnsplitRecords() {
        Date day = java.sql.Date.valueOf("2024-02-25");
        // Record 3004 is refused with a message naming bill RK-2. Record 3005 is refused because
        // no cost record sub bill is found.
        KDBizException e = assertThrows(KDBizException.class, () -> new CalChargeOffHelper()
                .chargeOffWriteRecord(new HashSet<>(Collections.singleton(3004L)), day, day, day, ""));
        assertTrue(e.getMessage().contains("RK-2"));
        e = assertThrows(KDBizException.class, () -> new CalChargeOffHelper()
                .chargeOffWriteRecord(new HashSet<>(Collections.singleton(3005L)), day, day, day, ""));
        assertTrue(e.getMessage().contains("未找到对应的核算成本记录子单"));
    }

    @Test
    public void chargeOffGivesManufactureCostAndResourceBackToExistingFollowUpRecord() {
        Date day = java.sql.Date.valueOf("2024-02-25");
        // Only the follow-up record XSCK-4-B is read back after charging off 3006.
        new CalChargeOffHelper().chargeOffWriteRecord(new HashSet<>(Collections.singleton(3006L)), day, day, day, "退票");
        DynamicObject b = QueryServiceHelper.queryOne("cal_costrecord", "entry.baseqty qty, entry.actualcost actualcost, "
                + "entry.materialcost materialcost, entry.manufacturecost manufacturecost, entry.resource resource",
                new QFilter("billno", "=", "XSCK-4-B-202402").toArray());
        // 红字子单 -4 冲回已有的续后子单 B：6 件 60 回到 10 件 100，各成本项同向回写
        assertEquals(10, b.getInt("qty"));
        assertEquals(100, b.getInt("actualcost"));
        // Material 60 plus manufacture 30 plus resource 10 equals the actual cost of 100, so the
        // cost items still add up after the write-back.
        assertEquals(60, b.getInt("materialcost"));
        assertEquals(30, b.getInt("manufacturecost"));
        assertEquals(10, b.getInt("resource"));
    }
}
