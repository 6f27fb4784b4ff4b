/*
 * Runs check task 811 once before all tests and indexes the result entries by check item id. Each
 * test then checks one rule against that shared result or against the messages sent during the
 * run.
 */
package kd.fi.cal.business.datacheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 巡检计划运行的规则：任务 T11 有插件不存在的检查项（失败级）、发现异常的警告级检查项和一条停用的分录，
 * 检查结果为“异常”时通知用户 1
 */
public class DataCheckPlanRunTest {

    /**
     * Both fields are filled once in run() and read by every test, so no test may change them.
     */
    private static DynamicObject result;
    private static final Map<Long, DynamicObject> entries = new HashMap<>();

    @BeforeAll
    public static void run() throws Exception {
        DataCheckRun.seed("base", "balance", "framework");
        // Receiver 1 is the user the notification test expects.
        result = DataCheckRun.result(811, "{\"calorg\":[100],\"costAccount\":[400],\"msgReceiver\":[1],\"msgStatus\":\"C\"}");
        for (DynamicObject entry : result.getDynamicObjectCollection("entryentity")) {
            entries.put(entry.getLong("checkitem_id"), entry);
        }
    }

    @Test
    public void itemWhosePluginIsMissingIsReportedAsException() {
        // The item whose plugin is missing gets entry status "C" and the fixed description.
        assertEquals("C", entries.get(711L).getString("entrystatus"));
        assertEquals("巡检计划的检查任务中的检查项配置的插件不存在。", entries.get(711L).getString("description"));
        // That failure sets the whole result's status to "B".
        assertEquals("B", result.getString("status"));
    }

    @Test
    public void findingsOfAWarningLevelItemAreAWarning() {
        assertEquals("A", entries.get(701L).getString("entrystatus"));
    }

    @Test
    public void disabledEntryIsSkipped() {
        // Two indexed entries mean the disabled entry produced no result entry.
        assertEquals(2, entries.size());
    }

    @Test
    public void receiverIsNotifiedOfTheSubscribedStatus() {
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        assertEquals(1, sent.size());
        // The message's string form is checked for receiver 1, the notice text and a reference to
        // this result's id.
        assertTrue(sent.get(0).toString().startsWith("#1 to [1] via mc: "));
        assertTrue(sent.get(0).toString().contains("巡检“计划任务”发现有“异常”数据，请处理。"));
        assertTrue(sent.get(0).toString().contains("cal_datacheck_result " + result.getLong("id")));
    }
}
