/*
 * Publishes recalculation task messages on fi.cal.recal_queue and then checks two things: the
 * cal_recal_msg task row and the cal_bal balances of cost sub-element 81. The publish helper reads
 * the task row straight after sending, so the tests depend on the message being consumed by then.
 * The tests cover a full run followed by a run that continues from the recorded point, a message
 * for a task already marked running in CalBalReCalCache, and tasks that fail.
 */
package kd.fi.cal.business.balance.recal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;

/**
 * 余额重算消息（队列 fi.cal.recal_queue）：按成本账簿逐期、逐规则重算余额，记录重算节点，下次从节点之后继续
 */
public class CalReCalConsumerTest {

    @BeforeAll
    public static void seed() throws Exception {
        // Seeds the bal, diff and recal fixtures in that order, read as UTF-8 text.
        for (String seed : new String[]{"bal", "diff", "recal"}) {
            Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/balance/" + seed + ".json")), StandardCharsets.UTF_8));
        }
    }

    /**
     * Sends the JSON body with the given taskid through a simple publisher, which
     * try-with-resources closes. It then returns taskno, status, truecount and errormsg_tag of the
     * task row with that id, or null when there is no such row.
     */
    static DynamicObject publish(long taskId) {
        try (MessagePublisher publisher = MQFactory.get().createSimplePublisher("fi", "fi.cal.recal_queue")) {
            publisher.publish("{\"taskid\":" + taskId + "}");
        }
        return QueryServiceHelper.queryOne("cal_recal_msg", "taskno,status,truecount,errormsg_tag", new QFilter("id", "=", taskId).toArray());
    }

    /**
     * Reads one numeric field of the cal_bal row for the period and sub-element 81 as a double. A
     * missing row ends in a NullPointerException.
     */
    static double bal(int period, String field) {
        return QueryServiceHelper.queryOne("cal_bal", field, new QFilter[]{new QFilter("period", "=", period),
                new QFilter("costsubelement", "=", 81L)}).getBigDecimal(field).doubleValue();
    }

    @Test
    public void recalculatesTheCostAccountAndGoesOnAfterItsPoint() throws Exception {
        // Task 801 ends with status A and truecount 5. The 202402 balance then holds quantity 6
        // and actual cost 51.
        DynamicObject task = publish(801L);
        assertEquals("A", task.getString("status"));
        assertEquals(5, task.getInt("truecount"));
        assertEquals(6, bal(202402, "baseqty_bal"));
        assertEquals(51, bal(202402, "actualcost_bal"));

        // Adds inbound cost record 603 for period 202402, with billstatus C, quantity 1 and cost 7
        // on sub-element 81.
        Runner.seed("{\"cal_costrecord_subentity\": [{\"id\": 603, \"billstatus\": \"C\", \"calbilltype\": \"IN\", \"costaccount\": 400,"
                + " \"storageorgunit\": 100, \"period\": 202402, \"entry\": [{\"material\": 900, \"baseqty\": 1,"
                + " \"subentrycostelement\": [{\"costelement\": 71, \"costsubelement\": 81, \"sub_actualcost\": 7}]}]}]}");
        // The second run counts only that new record. Quantity moves from 6 to 7 and cost from 51
        // to 51 + 7 = 58, so the work went on after the saved point.
        assertEquals(1, publish(802L).getInt("truecount"));
        assertEquals(7, bal(202402, "baseqty_bal"));
        assertEquals(58, bal(202402, "actualcost_bal"));
    }

    @Test
    public void aSecondMessageForARunningTaskLeavesItRunningWithItsProgress() {
        // Task 804 is marked running with progress 40 before its message arrives.
        Runner.seed("{\"cal_recal_msg\": [{\"id\": 804, \"taskno\": \"T4\", \"bal\": \"cal_bal\", \"costaccount\": 400, \"start\": \"2024-03-04 10:00:00\"}]}");
        CalBalReCalCache.setRunning(804L);
        CalBalReCalCache.setTaskPercent(804L, 40, "cal_bal 202401");

        // The message leaves the running flag and the cached progress text as they were, and
        // truecount stays 0.
        DynamicObject task = publish(804L);
        assertTrue(CalBalReCalCache.isRunning(804L));
        assertEquals("40%\r\ncal_bal 202401", CalBalReCalCache.getCalAppCache().get("cal_recal_taskpercent_804", String.class));
        assertEquals(0, task.getInt("truecount"));
    }

    @Test
    public void aTaskWithoutBalanceOrRuleAndAMissingTaskFail() {
        // Task 803 has neither a balance nor a rule, so it ends with status B and an error text.
        DynamicObject task = publish(803L);
        assertEquals("B", task.getString("status"));
        assertTrue(task.getString("errormsg_tag").contains("任务消息本身记录有误"));

        // No task 899 exists, so the error is recorded on a row whose taskno is "error".
        publish(899L);
        DynamicObject error = QueryServiceHelper.queryOne("cal_recal_msg", "status,errormsg_tag", new QFilter("taskno", "=", "error").toArray());
        assertTrue(error.getString("errormsg_tag").contains("taskid=899，不存在"));
    }
}
