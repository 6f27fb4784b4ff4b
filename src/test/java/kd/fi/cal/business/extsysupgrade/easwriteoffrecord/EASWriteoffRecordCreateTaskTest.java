/*
 * Converts EAS write-off records into receivable write-off records through dispatched jobs and
 * checks what they produce. The tests run in a fixed order. First the sub task runs twice with the
 * same batch and begin date; one converted record must remain, and its id change must be recorded.
 * Then the temporary write-off group table is emptied and the main task runs, which only records
 * success.
 */
package kd.fi.cal.business.extsysupgrade.easwriteoffrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * EAS升级：EAS的核销记录（销售出库与收入确认）按ID对照转为应收核销记录，记录ID变更，已转换的不再转换
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class EASWriteoffRecordCreateTaskTest {

    @BeforeAll
    public static void seed() throws Exception {
        Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/extsysupgrade/easwriteoff.json")), StandardCharsets.UTF_8));
    }

    /**
     * Wraps the parameters in a JobInfo that names the task class, and dispatches it; callers read
     * the outcome afterwards from the cache, the tables or the db params.
     */
    static void dispatch(Class<?> task, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setTaskClassname(task.getName());
        job.setParams(params);
        JobClient.dispatch(job);
    }

    @Test
    @Order(1)
    public void easRecordsBecomeReceivableWriteOffRecordsOnce() {
        Map<String, Object> params = new HashMap<>();
        params.put("taskKey", "WF");
        params.put("BATCHSTR", "WF-[1/1]");
        // Begin date given in epoch milliseconds, as a string.
        params.put("begindate", "1701360000000");
        dispatch(EASWriteoffRecordCreateSubTask.class, params);
        // The second dispatch with the same batch must not convert the record again.
        dispatch(EASWriteoffRecordCreateSubTask.class, params);
        // The sub task reports its batch outcome in the "cal" app cache under the batch string.
        assertEquals("success", AppCache.get("cal").get("WF-[1/1]", String.class));

        DynamicObject record = QueryServiceHelper.queryOne("cal_salwfrecord", "id,verifyrelation,writeofftypeid,verifybaseqty,"
                + "entry.e_billid as revcfm,entry.e_baseactualcost as unitcost", new QFilter("wfnumber", "=", "EASWF-2").toArray());
        // The converted record links a sales outbound with a receivable, has the sales-outbound
        // write-off type, points its entry at revenue confirmation 4004 and carries base actual
        // cost 15.
        assertEquals("arsalout", record.getString("verifyrelation"));
        assertEquals(EASWriteoffRecordConstant.WFTYPE_SALOUT.longValue(), record.getLong("writeofftypeid"));
        assertEquals(4004L, record.getLong("revcfm"));
        assertEquals(15, record.getBigDecimal("unitcost").doubleValue());
        // Only one record exists despite the two runs.
        assertEquals(1, QueryServiceHelper.query("cal_salwfrecord", "id", null).size());

        // The id-change row uses the new record id and keeps the EAS id and the source form id.
        DynamicObject change = QueryServiceHelper.queryOne("cal_writeoffrecord_idchange", "easid,formid",
                new QFilter("id", "=", record.getLong("id")).toArray());
        assertEquals("EASWF-2", change.getString("easid"));
        assertEquals("ar_verifyrecord", change.getString("formid"));
    }

    @Test
    @Order(2)
    public void theMainTaskWithoutEasRecordsRecordsSuccessOnly() {
        Map<String, Object> params = new HashMap<>();
        params.put("taskKey", "WFMAIN");
        // Empties the temporary write-off group table on the "cal" route, so the main task finds
        // no EAS records and only writes success.
        DB.execute(DBRoute.of("cal"), "delete from t_cl_writeoffgroup_caltemp");
        dispatch(EASWriteoffRecordCreateMainTask.class, params);
        assertEquals("success", CalDbParamServiceHelper.getString("WFMAIN", null));
    }
}
