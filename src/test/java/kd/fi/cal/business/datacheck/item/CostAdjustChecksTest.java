/*
 * Runs the cost-adjustment and fee-share check items over one seeded data set and checks which
 * bill or row ids each one flags. The last test does more than check: it stores a full check
 * result, runs the repair executor on that result's id, and reloads the result. It then reads each
 * entry's status by check item id. The tests share the seeded rows, but the repair test works only
 * on the result it creates itself.
 */
package kd.fi.cal.business.datacheck.item;

import static kd.fi.cal.business.datacheck.DataCheckRun.flagged;
import static kd.fi.cal.business.datacheck.DataCheckRun.flaggedIds;
import static kd.fi.cal.business.datacheck.DataCheckRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckRun;
import kd.fi.cal.business.datacheck.DataRepairExecutor;

/**
 * 成本调整单与费用分摊记录上的检查项：当前期间 202402 的调整单 CA-A 暂存、CA-B 提交（但为不检查的创建类型 G）、
 * CA-C 已审核的前期出库调整且已生成凭证、CA-D 分录调整金额 10 而明细之和 6，CA-D/CA-E 分摊同一单据行；
 * 分摊记录 FT-1、FT-2 的主单据行相同
 */
public class CostAdjustChecksTest {

    private static final String PARAM = "{\"calorg\":[100],\"costAccount\":[400]}";

    @BeforeAll
    public static void seed() throws Exception {
        DataCheckRun.seed("base", "costadjust");
    }

    @Test
    public void savedBillOfTheCurrentPeriodIsFlagged() throws Exception {
        // Exactly one id is expected, so the submitted bill of the skipped creation type must not
        // appear alongside the saved one.
        assertEquals(List.of(651L), flaggedIds(run(821, PARAM)));
    }

    @Test
    public void voucheredPriorPeriodAdjustBillIsFlagged() throws Exception {
        assertEquals(List.of(653L), flaggedIds(run(822, PARAM)));
    }

    @Test
    public void entryAmountDifferingFromItsDetailIsFlagged() throws Exception {
        DynamicObject entry = run(823, PARAM);
        assertEquals(List.of(654L), flaggedIds(entry));
        // The message starts with the entry's adjustment amount 10; the class data gives its
        // detail sum as 6.
        assertTrue(flagged(entry).get(0).startsWith("核算组织：ORG01，成本账簿：ZB01，单据编号：CA-D 的调整金额：10"));
    }

    @Test
    public void billRowSharedTwiceIsFlagged() throws Exception {
        DynamicObject entry = run(824, PARAM);
        // The flagged id is the shared bill row, 900, not a bill id.
        assertEquals(List.of(900L), flaggedIds(entry));
        // Only CA-E is named, although CA-D shares the same row.
        assertEquals(List.of("CA-E"), flagged(entry));
    }

    @Test
    public void feeShareRecordsSharingOneMainBillRowAreFlaggedOnce() throws Exception {
        DynamicObject entry = run(825, PARAM);
        // The two fee-share records share one main bill row, yet only one id, 32, is flagged and
        // only FT-2 is named.
        assertEquals(List.of(32L), flaggedIds(entry));
        assertEquals(List.of("FT-2"), flagged(entry));
    }

    @Test
    public void repairMarksOnlyTheErrorEntryRepaired() throws Exception {
        // DataCheckRun.result returns the whole stored check result rather than one entry, because
        // repairErrorData works on the result id.
        Long resultId = DataCheckRun.result(826, PARAM).getLong("id");
        new DataRepairExecutor().repairErrorData(resultId);
        Map<Long, DynamicObject> entries = new HashMap<>();
        // Entries are keyed by check item id so the assertions can find each one in any order; a
        // repeated item id would overwrite the earlier entry.
        for (DynamicObject e : BusinessDataServiceHelper.loadSingle(resultId, "cal_datacheck_result").getDynamicObjectCollection("entryentity")) {
            entries.put(e.getLong("checkitem_id"), e);
        }
        // After the repair, the entry of item 723 reads "F" and its first sub-entry is marked
        // repaired.
        assertEquals("F", entries.get(723L).getString("entrystatus"));
        assertTrue(entries.get(723L).getDynamicObjectCollection("subentryentity").get(0).getBoolean("isrepaired"));
        // The entry of item 721 keeps status "A", which shows the repair touched only the entry
        // that had an error.
        assertEquals("A", entries.get(721L).getString("entrystatus"));
    }
}
