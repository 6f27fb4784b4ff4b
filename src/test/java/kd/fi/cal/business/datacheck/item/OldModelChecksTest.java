/*
 * Checks items that work on the old balance model and the old grouping model. The second test also
 * checks a side effect of running the check: the stale account-level group relation is deleted. A
 * later repair over the same result then marks the entry fixed. The second test relies on the
 * check and the repair running in that sequence within one method.
 */
package kd.fi.cal.business.datacheck.item;

import static kd.fi.cal.business.datacheck.DataCheckRun.flagged;
import static kd.fi.cal.business.datacheck.DataCheckRun.flaggedIds;
import static kd.fi.cal.business.datacheck.DataCheckRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckRun;
import kd.fi.cal.business.datacheck.DataRepairExecutor;

/**
 * 旧余额模型（cal_balance）与旧成组模型上的检查项：余额 52 的结存成本 80 而明细之和 70，余额 51 与明细一致；
 * 成组记录 60 的已审核成本记录没有账簿级成组关系，61 有；账簿级成组关系 72 指向不存在的成本记录分录
 */
public class OldModelChecksTest {

    private static final String PARAM = "{\"calorg\":[100],\"costAccount\":[400]}";

    @BeforeAll
    public static void seed() throws Exception {
        DataCheckRun.seed("base", "oldmodel");
    }

    @Test
    public void balanceDifferingFromItsDetailIsFlagged() throws Exception {
        DynamicObject entry = run(841, PARAM);
        // Balance 52 stores 80 against a detail sum of 70; balance 51 agrees and is not flagged.
        assertEquals(List.of(52L), flaggedIds(entry));
        assertTrue(flagged(entry).get(0).contains("单号：52的核算余额单实际成本是：80.0000000000，结转明细之和为：70.0000000000"));
    }

    @Test
    public void groupRecordWithoutAccountRecordIsCountedStaleOneRemovedThenRepaired() throws Exception {
        DynamicObject result = DataCheckRun.result(842, PARAM);
        // The message counts one faulty account-level group relation rather than listing ids.
        assertEquals(List.of("存在1条账簿级成组关系有问题，请联系研发人员进行修复。"), flagged(result.getDynamicObjectCollection("entryentity").get(0)));
        List<Long> kept = new ArrayList<>();
        // Reads every remaining account-level group relation after the check has run.
        for (DynamicObject record : QueryServiceHelper.query("cal_account_grouprecord", "id", null)) {
            kept.add(record.getLong("id"));
        }
        // Only relation 71 remains, so relation 72, which pointed at a missing cost-record entry,
        // was removed by the check run itself.
        assertEquals(List.of(71L), kept);
        // 修复：刷新账簿级成组关系后检查项标记为已修复
        new DataRepairExecutor().repairErrorData(result.getLong("id"));
        // The result is reloaded from storage so the status read is the one the repair saved.
        assertEquals("F", BusinessDataServiceHelper.loadSingle(result.getLong("id"), "cal_datacheck_result")
                .getDynamicObjectCollection("entryentity").get(0).getString("entrystatus"));
    }
}
