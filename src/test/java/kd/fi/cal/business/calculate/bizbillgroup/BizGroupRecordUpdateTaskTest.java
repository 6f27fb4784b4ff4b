/*
 * Dispatches BizGroupRecordUpdateTask as a scheduled job over calculate/bizgroup.json and checks
 * what it leaves. Account group record 701 and bill group record 801 are deleted, while record 702
 * stays. A cal_dblog row with trace id bizgroupupdate logs bill 1002 for regrouping. Both group
 * model flags read true, and the stop-sync setting reads false afterwards.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;
import kd.fi.cal.common.helper.AcctGroupModelHelper;

/**
 * 业务成组关系升级定时任务：删除本期未完成的账簿成组记录（前期已完成的保留），记下要重建的业务单据，切换到业务成组模式并恢复同步
 */
public class BizGroupRecordUpdateTaskTest {

    @Test
    public void unfinishedGroupsOfThePeriodAreDroppedAndTheirBillsLoggedForRegrouping() throws Exception {
        Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/calculate/bizgroup.json")), StandardCharsets.UTF_8));
        // A JobInfo that names only the task class is enough for the dispatch to run it here.
        JobInfo job = new JobInfo();
        job.setTaskClassname(BizGroupRecordUpdateTask.class.getName());
        JobClient.dispatch(job);

        assertFalse(QueryServiceHelper.exists("cal_account_grouprecord", new QFilter("id", "=", 701L).toArray()));
        assertFalse(QueryServiceHelper.exists("cal_groupbillrecord", new QFilter("id", "=", 801L).toArray()));
        // Record 702 is kept, unlike 701.
        assertTrue(QueryServiceHelper.exists("cal_account_grouprecord", new QFilter("id", "=", 702L).toArray()));
        // The bill ids to regroup are stored in log_tag of the row with this trace id.
        assertEquals("1002", QueryServiceHelper.queryOne("cal_dblog", "log_tag", new QFilter("traceid", "=", "bizgroupupdate").toArray())
                .getString("log_tag"));
        assertTrue(AcctGroupModelHelper.isNewGroupModel());
        assertTrue(AcctGroupModelHelper.isBizGroupModel());
        assertFalse(QueryServiceHelper.queryOne("cal_stopsyncsetting", "isstop", null).getBoolean("isstop"));
    }
}
