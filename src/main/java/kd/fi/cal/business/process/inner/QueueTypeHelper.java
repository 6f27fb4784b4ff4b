/*
 * Sets each cost record entry's queue type and quantity sign, both in memory and in one batched
 * database update. Entries of outbound records go to the outbound queue with sign 1. When their
 * base quantity is negative and a plugin for the bill type returns true, they go to the inbound
 * queue with sign -1 instead. Entries of all other records go to the inbound queue with sign 1,
 * and the plugin check runs at most once per cost record.
 */
package kd.fi.cal.business.process.inner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.business.costprice.AbstractCostPriceHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.plugin.IBizPlugin;

/**
 * 核算成本记录分录的序列类型（queuetype：0 入库序列，1 出库序列）及数量符号（signnum）。
 * 入库单进入库序列、出库单进出库序列；红字出库单默认留在出库序列按负数冲回，
 * 队列拦截插件返回 true 时（无源单、源单跨期等）改为入库序列，符号为 -1。
 */
public class QueueTypeHelper {

    private static final Log logger = LogFactory.getLog(QueueTypeHelper.class);

    private static final String IN_QUEUE = "0";
    private static final String OUT_QUEUE = "1";
    private static final String PLUGIN_PACKAGE = "kd.fi.cal.plugin.impl.queuesetting.";
    /**
     * Plugins tried for bill types not listed in BILL_PLUGINS.
     */
    private static final String[] DEFAULT_PLUGINS = {"NoSrcBill4QueuePlugin"};
    /**
     * Maps a business entity number to the plugins consulted for it, in order; filled once in the
     * static block and only read afterwards.
     */
    private static final Map<String, String[]> BILL_PLUGINS = new HashMap<>(4);

    static {
        BILL_PLUGINS.put("im_materialreqoutbill", new String[]{"NoSrcLLCKBill4QueuePlugin", "SrcLLCKBill4QueuePlugin"});
        BILL_PLUGINS.put("im_otheroutbill", new String[]{"NoSrcQTCKBill4QueuePlugin", "SrcQTCKBill4QueuePlugin"});
    }

    /**
     * 给已保存的核算成本记录分录赋序列类型及数量符号，并写入数据库
     */
    public static void assignQueueType4CostRecord(DynamicObject[] costRecords) {
        List<Object[]> params = new ArrayList<>(16);
        for (DynamicObject costRecord : costRecords) {
            boolean isOut = "OUT".equals(costRecord.getString("calbilltype"));
            // Null means the plugins have not been asked yet; the answer is computed on the first
            // negative entry and reused for the rest of this record's entries.
            Boolean redOutToInQueue = null;
            for (DynamicObject entry : costRecord.getDynamicObjectCollection("entry")) {
                String queueType = isOut ? OUT_QUEUE : IN_QUEUE;
                int signNum = 1;
                BigDecimal qty = entry.getBigDecimal("baseqty");
                // A null, zero or positive quantity keeps the default queue and sign.
                if (isOut && qty != null && qty.signum() < 0) {
                    if (redOutToInQueue == null) {
                        redOutToInQueue = isRedOutToInQueue(costRecord);
                    }
                    if (redOutToInQueue) {
                        queueType = IN_QUEUE;
                        signNum = -1;
                    }
                }
                entry.set("queuetype", queueType);
                entry.set("signnum", signNum);
                // Order must match the SQL placeholders: queue type, sign, entry id.
                params.add(new Object[]{queueType, signNum, entry.getLong("id")});
            }
        }
        // No entries means no database call.
        if (!params.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                    "update t_cal_calcostrecordentry set fqueuetype = ?, fsignnum = ? where fentryid = ?", params);
        }
    }

    /**
     * 红字出库单是否按入库处理：询问该业务单据类型的队列拦截插件，任一返回 true 即是
     */
    private static boolean isRedOutToInQueue(DynamicObject costRecord) {
        DynamicObject bizEntity = costRecord.getDynamicObject("bizentityobject");
        // The business entity's primary key serves as its number for choosing plugins; with no
        // entity, the empty number falls through to the default plugins.
        String bizEntityNumber = bizEntity == null ? "" : bizEntity.getPkValue().toString();
        Map<String, Object> params = new HashMap<>(4);
        params.put("billid", costRecord.get("bizbillid"));
        params.put("bizentitynumber", bizEntityNumber);
        // Example: a material requisition outbound bill tries NoSrcLLCKBill4QueuePlugin, then
        // SrcLLCKBill4QueuePlugin, and the first one that returns true ends the loop.
        for (String plugin : BILL_PLUGINS.getOrDefault(bizEntityNumber, DEFAULT_PLUGINS)) {
            IBizPlugin bizPlugin = AbstractCostPriceHelper.getProcessByName(PLUGIN_PACKAGE + plugin);
            // Only Boolean.TRUE counts; null or any other result is treated as false.
            if (Boolean.TRUE.equals(bizPlugin.doPlugin(params, new DynamicObject[]{costRecord}))) {
                logger.info("QueueTypeHelper red out bill to in queue: " + costRecord.get("bizbillid") + "," + plugin);
                return true;
            }
        }
        return false;
    }
}
