/*
 * Seeds write-off data from JSON files and calls OverWfAutoUnWfHelper.autoUnWf twice on receipt
 * 1001's records. While verify record 4101 exists, nothing changes. After that record is deleted
 * from the fi database, the split records are removed and the receipt returns to status B.
 */
package kd.fi.cal.business.process.inner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;

/**
 * 批量同步自动反核销：核销记录已不存在的 A 子单经 CalCheckService 反核销，入库单回到未核销；核销记录仍在的不动
 */
public class OverWfAutoUnWfHelperTest {

    static boolean split() {
        return QueryServiceHelper.exists("cal_costrecord", new QFilter[] {new QFilter("bizbillid", "=", 1001L), new QFilter("issplitcreate", "=", true)});
    }

    @Test
    public void unWritesOffSplitsOfDeletedWriteOffRecords() throws Exception {
        for (String f : new String[] {"base.json", "purwriteoff.json"}) { // 采购入库 1001 被应付核销记录 4101 拆出 A、B 子单
            // Files are read from a path relative to the working directory and seeded in order,
            // base first.
            Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/billsync/" + f)), "UTF-8"));
        }
        // All voucher rows are deleted first, so a voucher on the split cannot be what keeps it in
        // place.
        DB.execute(DBRoute.of("cal"), "delete from t_cal_voucher");
        new OverWfAutoUnWfHelper().autoUnWf(QFilter.of("bizbillid = 1001"));
        // The verify record still exists, so the split is kept.
        assertTrue(split());

        // Only the write-off record is removed; the cost records are left untouched for the helper
        // to find.
        DB.execute(DBRoute.of("fi"), "delete from t_ap_verifyrecord where fid = 4101");
        new OverWfAutoUnWfHelper().autoUnWf(QFilter.of("bizbillid = 1001"));
        assertFalse(split());
        assertEquals("B", QueryServiceHelper.queryOne("cal_costrecord", "writeoffstatus", new QFilter("bizbillid", "=", 1001L).toArray())
                .getString("writeoffstatus"));
    }
}
