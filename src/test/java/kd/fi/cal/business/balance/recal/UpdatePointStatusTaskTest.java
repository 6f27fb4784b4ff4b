/*
 * Checks that UpdatePointStatusTask, built with a start time, resubmits a failed recalculation
 * task so that the consumer runs it again. The isOver method is reached by reflection and called
 * directly. After it returns, task 804, seeded with status B and a timeout error, reads status A
 * and truecount 2.
 */
package kd.fi.cal.business.balance.recal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;

/**
 * 重算任务状态检测（每10分钟一次）：失败的任务（状态 B）经操作 retry 重新发到重算队列，由 CalReCalConsumer 再次执行
 */
public class UpdatePointStatusTaskTest {

    @Test
    public void aFailedTaskIsRunAgainThroughTheQueue() throws Exception {
        Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/balance/bal.json")), StandardCharsets.UTF_8));
        Runner.seed("{\"cal_recal_msg\": [{\"id\": 804, \"taskno\": \"T4\", \"bal\": \"cal_bal\", \"costaccount\": 400,"
                + " \"start\": \"2024-03-01 10:00:00\", \"status\": \"B\", \"errormsg_tag\": \"timeout\"}]}");
        // getDeclaredMethod together with setAccessible lets the test call isOver whatever access
        // it is declared with.
        Method isOver = UpdatePointStatusTask.class.getDeclaredMethod("isOver");
        isOver.setAccessible(true);
        // The time given to the constructor is the same as the seeded task's start.
        isOver.invoke(new UpdatePointStatusTask(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-01 10:00:00")));
        DynamicObject task = QueryServiceHelper.queryOne("cal_recal_msg", "status,truecount", new QFilter("id", "=", 804L).toArray());
        assertEquals("A", task.getString("status"));
        assertEquals(2, task.getInt("truecount"));
    }
}
