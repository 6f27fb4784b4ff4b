/*
 * Seeds from a JSON file read by a relative path, creates task 801 through DataCheckTaskFactory,
 * and runs it with DataCheckTaskExecutor.commitSync. It queries the flagged detail rows of the
 * result; a second test checks that an unknown task id is refused.
 */
package kd.fi.cal.business.datacheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;

/**
 * 巡检计划运行：检查项 CalOutEstimateStatusCheck 只标出当期未审核的费用暂估单
 */
public class DataCheckTaskExecutorTest {

    @BeforeAll
    public static void seed() throws Exception {
        // Paths.get resolves against the working directory, so the run depends on stubs/example
        // being reachable from there.
        Runner.seed(new String(Files.readAllBytes(Paths.get("stubs/example/datacheck.json")), StandardCharsets.UTF_8));
    }

    @Test
    public void planRunFlagsTheUnauditedEstimateBillOnly() {
        DataCheckTask task = DataCheckTaskFactory.createDataCheckTask(801L);
        DataCheckParam param = new DataCheckParam();
        param.setCalorg(Collections.singleton(100L));
        param.setCostAccount(Collections.singleton(400L));
        param.setPeriodId(202401L);
        // commitSync runs the task with one parameter for organisation 100, account 400 and period
        // 202401.
        new DataCheckTaskExecutor().commitSync(task, Collections.singletonList(param));

        // Querying through the sub-entry fields returns one row per flagged detail.
        DynamicObjectCollection flagged = QueryServiceHelper.query("cal_datacheck_result",
                "entryentity.subentryentity.objid, entryentity.subentryentity.objtype",
                new QFilter[]{new QFilter("checktask", "=", 801L)});
        // Only one detail is expected: estimate bill 602.
        assertEquals(1, flagged.size());
        assertEquals(602L, flagged.get(0).getLong("entryentity.subentryentity.objid"));
        assertEquals("cal_costestimatebill", flagged.get(0).getString("entryentity.subentryentity.objtype"));
    }

    @Test
    public void unknownTaskIsRefused() {
        // An id with no task throws when the task is created, before anything runs.
        KDBizException e = assertThrows(KDBizException.class, () -> DataCheckTaskFactory.createDataCheckTask(999L));
        assertEquals("巡检计划运行失败，请先选择检查任务。", e.getMessage());
    }
}
