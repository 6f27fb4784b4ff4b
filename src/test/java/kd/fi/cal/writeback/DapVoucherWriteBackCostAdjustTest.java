/*
 * Drives DapVoucherWriteBackCostAdjust through validate and then writeBack. First it creates
 * vouchers for cost adjustments 701 and 702, then deletes them for 701 and 703. validate returns
 * null when nothing is refused, and otherwise a map from voucher id to message. The refused bill
 * is removed from the map before writeBack, so only accepted bills are written back.
 */
package kd.fi.cal.writeback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Runner;

/**
 * 成本调整单凭证回写：生成时记凭证，删除时清空；已冲销的调整单不允许删除凭证
 */
public class DapVoucherWriteBackCostAdjustTest {

    @Test
    public void writesBackAndRefusesDeleteOfChargedOff() throws Exception {
        for (String f : new String[] {"base.json", "adjvoucher.json"}) {
            Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/wfplug/" + f)), "UTF-8"));
        }
        DapVoucherWriteBackCostAdjust plugin = new DapVoucherWriteBackCostAdjust();
        // Keys are cost adjustment ids and values are vouchers. Two bills can share one voucher,
        // here 5001.
        Map<Long, Voucher> created = new HashMap<>();
        created.put(701L, new Voucher(5001L, "记-1"));
        created.put(702L, new Voucher(5001L, "记-1"));
        // null from validate means no bill is refused for the create.
        assertEquals(null, plugin.validate(VoucherOperation.Create, "cal_costadjust_subentity", created));
        plugin.writeBack(VoucherOperation.Create, "cal_costadjust_subentity", created);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(702L, "cal_costadjust_subentity");
        assertTrue(bill.getBoolean("isvoucher"));
        assertEquals("记-1", bill.getString("vouchernum"));

        Map<Long, Voucher> deleted = new HashMap<>();
        deleted.put(701L, new Voucher(5001L, "记-1"));
        deleted.put(703L, new Voucher(5002L, "记-2"));
        // The refusal is keyed by voucher id 5002, not by bill id 703. Its message names the
        // adjustment bill number CBTZ-3.
        Map<Long, String> refused = plugin.validate(VoucherOperation.Delete, "cal_costadjust_subentity", deleted);
        assertEquals("[5002]", refused.keySet().toString());
        assertTrue(refused.get(5002L).contains("CBTZ-3"));
        deleted.remove(703L);
        // Only 701 remains in the map at this point.
        plugin.writeBack(VoucherOperation.Delete, "cal_costadjust_subentity", deleted);
        bill = BusinessDataServiceHelper.loadSingle(701L, "cal_costadjust_subentity");
        assertFalse(bill.getBoolean("isvoucher"));
        // After the delete write-back, bill 701 has isvoucher false and voucherid 0.
        assertEquals(0L, bill.getLong("voucherid"));
    }
}
