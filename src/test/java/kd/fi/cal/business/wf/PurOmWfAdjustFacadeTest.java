/*
 * Loads price, group and adjustment data, runs a material write-off on record 940, then applies an
 * add adjustment and a delete adjustment through PurOmWfAdjustFacade. It checks the adjustment
 * record, the requisition's verified quantities, the business log, the group record entries and
 * the write-off record's entry count. Finally another thread takes the material write-off lock on
 * record 940, and a further adjustment must fail with the lock message. adjust() builds the
 * one-line request that every facade call receives.
 */
package kd.fi.cal.business.wf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;
import kd.fi.cal.business.service.CalBizService;
import kd.fi.cal.business.service.SyncLockHelper;
import kd.fi.cal.common.model.PurOmWfAdjustInfo;
import kd.fi.cal.common.model.PurOmWfReqOutBillInfo;

/**
 * 委外领料核销调整：增行写入核销记录、调整记录与领料单核销数量并成组，删行删除核销分录及其成组分录；
 * 调整内的材料核销是调整自身的嵌套动作，照常执行；别的调用方持有材料核销锁时调整被拒绝
 */
public class PurOmWfAdjustFacadeTest {

    /**
     * Builds an adjustment of write-off record 940 for material 1002 with a single requisition
     * line. The single qty argument fills all three quantity fields. The list is a mutable
     * ArrayList copy of the singleton list, which itself cannot be changed.
     */
    static PurOmWfAdjustInfo adjust(String type, Long reqBillId, Long reqEntryId, Long recordEntryId, int qty) {
        PurOmWfReqOutBillInfo req = new PurOmWfReqOutBillInfo();
        req.setAdjustType(type);
        req.setReqBillId(reqBillId);
        req.setReqBillEntryId(reqEntryId);
        req.setRecordId(940L);
        req.setRecordEntryId(recordEntryId);
        req.setMatId(1002L);
        req.setCrtWfBaseQty(new BigDecimal(qty));
        req.setCrtAdjustWfQty(new BigDecimal(qty));
        req.setCrtAdjustWfBaseQty(new BigDecimal(qty));
        PurOmWfAdjustInfo info = new PurOmWfAdjustInfo();
        info.setOmWfRecordId(940L);
        info.setInBillNo("WWRK-1");
        info.setReqBillList(new java.util.ArrayList<>(Collections.singletonList(req)));
        return info;
    }

    /**
     * Returns the cost record entry ids of all group record entries, sorted ascending by the
     * order-by argument. The string comparisons below rely on that order.
     */
    static List<Long> groupEntries() {
        return QueryServiceHelper.query("cal_account_grouprecord", "entryentity.costrecordentryid e", null, "entryentity.costrecordentryid")
                .stream().map(r -> r.getLong("e")).collect(Collectors.toList());
    }

    static void materialWriteOff() {
        new CalBizService().doService("MATERIALWRITEOFF", null, new DynamicObject[] {BusinessDataServiceHelper.loadSingle(940L, "im_oswfrecord")});
    }

    @Test
    public void addAndDeleteRequisitionLines() throws Exception {
        for (String f : new String[] {"prices/base.json", "prices/wfgroup.json", "wfplug/omwfadjust.json"}) {
            Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/" + f)), "UTF-8"));
        }
        // The write-off of record 940 runs before any adjustment, so the adjustments act on a
        // record that has already been written off.
        materialWriteOff();
        // Type "A" adds requisition entry 9331 with quantity 2. The record entry is null because a
        // new one is written. The returned id locates the adjustment record.
        Long id = new PurOmWfAdjustFacade().executeWfAdjust(adjust("A", 933L, 9331L, null, 2));

        assertEquals("WWRK-1", QueryServiceHelper.queryOne("cal_omwfadjustrecord", "inbillno", new QFilter("id", "=", id).toArray()).getString("inbillno"));
        DynamicObject req = QueryServiceHelper.queryOne("im_osmaterialreqoutbill", "billentry.osverifybaseqty v, billentry.osunverifybaseqty u", null);
        // Verified 2 and unverified 0 mean the whole added quantity of 2 was written off. The null
        // filter reads the first requisition row.
        assertEquals("2 0", req.getInt("v") + " " + req.getInt("u"));
        assertEquals("1", QueryServiceHelper.queryOne("cal_businesslog", "success", null).getString("success"));
        // After the add, the group holds three cost record entries.
        assertEquals("[8311, 8321, 8331]", groupEntries().toString());

        // Looks up the write-off entry that came from requisition entry 9311. The type "B" call
        // with -5 deletes it, which drops 8311 from the group and leaves record 940 with 2
        // entries.
        Long entryId = QueryServiceHelper.queryOne("im_oswfrecord", "entry.id e", new QFilter("entry.billentryid", "=", 9311L).toArray()).getLong("e");
        new PurOmWfAdjustFacade().executeWfAdjust(adjust("B", 931L, 9311L, entryId, -5));
        assertEquals("[8321, 8331]", groupEntries().toString());
        assertEquals(2, BusinessDataServiceHelper.loadSingle(940L, "im_oswfrecord").getDynamicObjectCollection("entry").size());

        // The lock is taken in a separate thread and joined before the next call. The facade
        // therefore meets a lock held by another caller and throws KDBizException with the message
        // below.
        Thread other = new Thread(() -> new SyncLockHelper("MATERIALWRITEOFF", new DynamicObject[] {BusinessDataServiceHelper.loadSingle(940L, "im_oswfrecord")}).lock());
        other.start();
        other.join();
        assertEquals("正在执行委外材料核销操作，请稍后重试。", assertThrows(KDBizException.class,
                () -> new PurOmWfAdjustFacade().executeWfAdjust(adjust("A", 933L, 9331L, null, 1))).getMessage());
    }
}
