/*
 * Loads every cost record with id above 0 and assigns queue types through QueueTypeHelper. It then
 * reads each entry's queuetype and signnum back and compares them per entry id. Red out bills with
 * no source, a source with no upstream or a cross-period source must get queue "0" and sign -1.
 * The other cases keep queue "1" and sign 1.
 */
package kd.fi.cal.plugin.impl.queuesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;
import kd.fi.cal.business.process.inner.QueueTypeHelper;

/**
 * 队列拦截插件：红字出库单无源单、源单无上游或跨期时进入库序列（符号 -1），否则留在出库序列
 */
public class QueueSettingPluginsTest {

    @Test
    public void redOutBillsGoToInQueueByTheirSource() throws Exception {
        for (String f : new String[] {"base.json", "queue.json"}) {
            Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/wfplug/" + f)), "UTF-8"));
        }
        // Only these four fields are loaded for the helper's input objects.
        QueueTypeHelper.assignQueueType4CostRecord(BusinessDataServiceHelper.load("cal_costrecord",
                "calbilltype,bizbillid,bizentityobject,entry.baseqty", new QFilter("id", ">", 0).toArray()));

        Map<Long, String> queue = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "entry.id id, entry.queuetype q, entry.signnum s", null)) {
            // The key joins the queue type and the sign: "11" is queue "1" with sign 1, and "0-1"
            // is queue "0" with sign -1.
            queue.put(row.getLong("id"), row.getString("q") + row.getInt("s"));
        }
        assertEquals("11", queue.get(6011L));  // 蓝字出库
        assertEquals("0-1", queue.get(6021L)); // 领料出库源单跨期
        assertEquals("11", queue.get(6031L));  // 领料出库源单同期
        assertEquals("0-1", queue.get(6041L)); // 源单无上游
        assertEquals("11", queue.get(6051L));  // 源单另有上游
        assertEquals("0-1", queue.get(6061L)); // 其他出库无源单
        assertEquals("0-1", queue.get(6081L)); // 其他出库源单跨期
    }
}
