/*
 * seed turns each name into a /datacheck/ resource and passes its UTF-8 text to Runner.seed.
 * result runs a task through Runner.run and unwraps the DataCheckResult. run and the two flagged
 * helpers read the first result entry and its detail rows.
 */
package kd.fi.cal.business.datacheck;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Runner;

/**
 * 巡检测试的启动：装入 datacheck/ 下的种子数据，按检查任务运行巡检（DataCheckTaskFactory + DataCheckTaskExecutor.commitSync）
 */
public final class DataCheckRun {

    /**
     * Names are given without ".json". A missing resource makes getResourceAsStream return null,
     * and readAllBytes then throws.
     */
    public static void seed(String... names) throws IOException {
        for (String name : names) {
            try (InputStream in = DataCheckRun.class.getResourceAsStream("/datacheck/" + name + ".json")) {
                Runner.seed(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    /** 运行检查任务，返回检查结果 */
    public static DynamicObject result(long taskId, String param) throws Exception {
        // Runner.run is called with "datacheck", the task id as text, and the parameter JSON, and
        // its result is cast to DataCheckResult.
        return ((DataCheckResult) Runner.run("datacheck", String.valueOf(taskId), param)).getResult();
    }

    /** 运行只有一个检查项的检查任务，返回该检查项的结果分录 */
    public static DynamicObject run(long taskId, String param) throws Exception {
        // Takes entry 0 only, so it suits tasks with a single check item.
        return result(taskId, param).getDynamicObjectCollection("entryentity").get(0);
    }

    /** 结果分录标出的异常数据的描述 */
    public static List<String> flagged(DynamicObject entry) {
        // Descriptions keep the order of the detail rows.
        List<String> descs = new ArrayList<>();
        for (DynamicObject detail : entry.getDynamicObjectCollection("subentryentity")) {
            descs.add(detail.getString("objdes"));
        }
        return descs;
    }

    /** 结果分录标出的异常数据的 id */
    public static List<Long> flaggedIds(DynamicObject entry) {
        // Ids keep the order of the detail rows, matching flagged().
        List<Long> ids = new ArrayList<>();
        for (DynamicObject detail : entry.getDynamicObjectCollection("subentryentity")) {
            ids.add(detail.getLong("objid"));
        }
        return ids;
    }
}
