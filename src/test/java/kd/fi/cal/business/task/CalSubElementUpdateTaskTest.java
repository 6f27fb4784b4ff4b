/*
 * Runs the sub-element sync task through the job client under the old and then the new balance
 * model, and checks its effects on cost record details, cost adjustments, init bills, recent cost,
 * standard cost difference bills, the sub-element's syncflag and the stop-sync setting. Both tests
 * work on the same data, loaded once in seed() and never reset, and the Order annotations fix the
 * sequence. The second test therefore starts from the state the first one leaves. run() dispatches
 * the task and hands back the text of the last sent message, which each assertion searches for the
 * task's result line.
 */
package kd.fi.cal.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.standin.Runner;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 子要素同步定时任务：按默认材料子要素的行为新增子要素补零值行；旧余额模型回写已同步并恢复同步，新余额模型保留锁，再次执行被拒
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CalSubElementUpdateTaskTest {

    /**
     * Loads the shared JSON once for the whole class. Nothing reloads it between tests, so what
     * the first test writes is still there when the second one runs.
     */
    @BeforeAll
    public static void seed() throws Exception {
        // Paths.get with a relative path resolves against the process working directory, so the
        // tests must run from the project root for this file to be found.
        Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/task/subelement.json")), StandardCharsets.UTF_8));
    }

    /**
     * Dispatches a job that names the task class. It returns the string form of the newest sent
     * message so callers can look for the task's result line in it.
     */
    static String run() {
        JobInfo job = new JobInfo();
        job.setTaskClassname(CalSubElementUpdateTask.class.getName());
        JobClient.dispatch(job);
        // Reads only the last entry, so each call checks the message of its own dispatch even
        // after earlier runs have sent messages. With no message sent, get(-1) throws
        // IndexOutOfBoundsException.
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        return sent.get(sent.size() - 1).toString();
    }

    /**
     * True when any row of the entity has the sub-element id in the field. The field may be a
     * nested entry path, as the init bill check shows.
     */
    static boolean hasSubElement(String entity, String field, long sub) {
        return QueryServiceHelper.exists(entity, new QFilter(field, "=", sub).toArray());
    }

    @Test
    @Order(1)
    public void oldModelAddsZeroRowsOfTheNewSubElementAndMarksItSynced() {
        // The balance-model parameter is set before each run. It decides whether the task writes
        // syncflag back and clears the stop setting, as the two tests' final assertions show.
        CalDbParamServiceHelper.updateParam("cal_balance_newmodel", "false", null);
        assertTrue(run().contains("| 子要素同步执行成功。 |"));
        // The detail row for sub-element 84 keeps a base quantity of 3 but has zero actual cost.
        // The added row is zero in value, not in quantity.
        DynamicObject detail = QueryServiceHelper.queryOne("cal_costrecord_detail", "baseqty,actualcost", new QFilter("costsubelement", "=", 84L).toArray());
        assertEquals(3, detail.getBigDecimal("baseqty").doubleValue());
        assertEquals(0, detail.getBigDecimal("actualcost").doubleValue());
        assertTrue(hasSubElement("cal_costadjust_detail", "costsubelement", 84L));
        assertTrue(hasSubElement("cal_initbill", "entryentity.subentryentity.costsubelement", 84L));
        assertEquals(0, QueryServiceHelper.queryOne("cal_recentcost", "recentcost", new QFilter("costsubelement", "=", 84L).toArray())
                .getBigDecimal("recentcost").doubleValue());
        // Checked by position: the second sub-entry of the first entry of bill 651 must reference
        // sub-element 84.
        DynamicObject diff = BusinessDataServiceHelper.loadSingle(651L, "cal_stdcostdiffbill");
        assertEquals(84L, diff.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").get(1)
                .getDynamicObject("costsubelement").getPkValue());
        // Under the old model, syncflag "1" on 84 together with isstop false shows that the task
        // both marked the element synced and lifted the stop.
        assertEquals("1", QueryServiceHelper.queryOne("cad_subelement", "syncflag", new QFilter("id", "=", 84L).toArray()).getString("syncflag"));
        assertFalse(QueryServiceHelper.queryOne("cal_stopsyncsetting", "isstop", null).getBoolean("isstop"));
    }

    @Test
    @Order(2)
    public void newModelKeepsTheLockAndTheStopSoASecondRunIsRefused() {
        // Adds sub-element 85 with syncflag "0", so the task has an unsynced element to process
        // after the first test has synced 84.
        CalDbParamServiceHelper.updateParam("cal_balance_newmodel", "true", null);
        Runner.seed("{\"cad_subelement\": [{\"id\": 85, \"type\": \"002\", \"syncflag\": \"0\"}]}");
        assertTrue(run().contains("| 子要素同步执行成功。 |"));
        assertTrue(hasSubElement("cal_costrecord_detail", "costsubelement", 85L));
        // Under the new model, rows for 85 are added, yet syncflag stays "0" and isstop stays
        // true. That kept stop is why the next dispatch reports that a sync is still running.
        assertEquals("0", QueryServiceHelper.queryOne("cad_subelement", "syncflag", new QFilter("id", "=", 85L).toArray()).getString("syncflag"));
        assertTrue(QueryServiceHelper.queryOne("cal_stopsyncsetting", "isstop", null).getBoolean("isstop"));
        assertTrue(run().contains("| 正在执行子要素同步，请稍后再试。 |"));
        // After the refused second run, no detail row exists for sub-element 86.
        assertNull(QueryServiceHelper.queryOne("cal_costrecord_detail", "id", new QFilter("costsubelement", "=", 86L).toArray()));
    }
}
