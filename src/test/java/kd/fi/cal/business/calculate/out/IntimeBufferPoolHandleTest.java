/*
 * Feeds audited bills into the real-time calculation buffer pool through
 * IntimeBufferPoolHandle.insertIntoPool, then reads back the pool rows and bill statuses. It
 * covers three sources: a cost adjustment bill, a standard cost difference bill, and cost record
 * rows from a query. The cost-record case checks that an entry in an assembly group is flagged as
 * a material transform.
 */
package kd.fi.cal.business.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.CalcTestData;

/**
 * 即时核算缓冲池：审核的成本调整单分录进池一次，分录与单据置为核算中；成组中物料不同（组装）的成本记录标为物料转换
 */
public class IntimeBufferPoolHandleTest {

    /**
     * Runs once for the whole class, so every test shares one database and earlier pool rows stay
     * in place.
     */
    @BeforeAll
    public static void seed() throws Exception {
        CalcTestData.seed("base.json", "calmove.json", "group.json");
    }

    @Test
    public void auditedAdjustEntryEntersThePoolOnce() {
        DynamicObject[] bills = {BusinessDataServiceHelper.loadSingle(3001L, "cal_costadjust_subentity")};
        new IntimeBufferPoolHandle(bills, "cal_costadjust_subentity", "AUDIT", false).insertIntoPool();
        // Repeating the same audit must not add a second pool row for the entry, so queryOne still
        // sees one.
        new IntimeBufferPoolHandle(bills, "cal_costadjust_subentity", "AUDIT", false).insertIntoPool();

        DynamicObject pool = QueryServiceHelper.queryOne("cal_bufferpool", "billid,material,queuetype",
                new QFilter("billid", "=", 3001L).toArray());
        // Billid 3001, material 500 and queue type "0" are joined into one string so a single
        // assertion checks all three.
        assertEquals("3001 500 0", pool.getLong("billid") + " " + pool.getLong("material") + " " + pool.getString("queuetype"));
        DynamicObject bill = QueryServiceHelper.queryOne("cal_costadjustbill", "billstatus,calstatus,entryentity.entrystatus as es",
                new QFilter("id", "=", 3001L).toArray());
        // Status B, calculation status C and entry status B together mean the bill and its entry
        // are marked as in calculation.
        assertEquals("B C B", bill.getString("billstatus") + " " + bill.getString("calstatus") + " " + bill.getString("es"));
    }

    @Test
    public void auditedStdCostDiffBillEntersThePoolAndItsStatusesAreSet() {
        DynamicObject[] bills = {BusinessDataServiceHelper.loadSingle(3201L, "cal_stdcostdiffbill")};
        new IntimeBufferPoolHandle(bills, "cal_stdcostdiffbill", "AUDIT", false).insertIntoPool();

        assertEquals(500L, QueryServiceHelper.queryOne("cal_bufferpool", "material", new QFilter("billid", "=", 3201L).toArray()).getLong("material"));
        DynamicObject bill = QueryServiceHelper.queryOne("cal_stdcostdiffbill", "billstatus,calstatus,entryentity.entrystatus as es",
                new QFilter("id", "=", 3201L).toArray());
        assertEquals("B C B", bill.getString("billstatus") + " " + bill.getString("calstatus") + " " + bill.getString("es"));
    }

    @Test
    public void costRecordOfAMaterialTransformIsMarked() {
        // Passes flat query rows, with entry fields given aliases, rather than loaded bills. The
        // handler is also built from a DynamicObjectCollection.
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_costrecord", "id,bizbillid,auditdate,bookdate,entry.material as material,"
                + "entry.id as entryid,entry.bizbillentryid as bizbillentryid,entry.queuetype as queuetype", new QFilter("id", "=", 2002L).toArray());
        new IntimeBufferPoolHandle(rows, "cal_costrecord_subentity", "AUDIT", false).insertIntoPool();

        DynamicObject pool = QueryServiceHelper.queryOne("cal_bufferpool", "entryid,ismaterialtrans",
                new QFilter("billid", "=", 2002L).toArray());
        // Entry 2102 of record 2002 enters the pool with ismaterialtrans true.
        assertEquals("2102 true", pool.getLong("entryid") + " " + pool.getBoolean("ismaterialtrans"));
        DynamicObject record = QueryServiceHelper.queryOne("cal_costrecord", "billstatus,calstatus", new QFilter("id", "=", 2002L).toArray());
        // Both the bill status and the calculation status must read C after pooling.
        assertEquals("C C", record.getString("billstatus") + " " + record.getString("calstatus"));
    }
}
