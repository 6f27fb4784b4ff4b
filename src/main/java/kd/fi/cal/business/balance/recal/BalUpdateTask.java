/*
 * Turns one cost account's recalculation into queued work. Rules are grouped by bill entity and by
 * the bill column that holds the cost account. Each group's bill ids are read in ascending order,
 * and every run of batchCount ids becomes one cal_recal_msg log per rule. Logs are saved under
 * fresh global ids, and each id is published to fi.cal.recal_queue for CalReCalConsumer. In
 * following mode, ids returned by CalBalRecalHandle.queryLastIds narrow the scan, and the last id
 * read is stored as a cal_recal_point for each rule.
 */
package kd.fi.cal.business.balance.recal;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BalUpdateTask implements Callable<TaskResult> {
    private QFilter msgFs;
    private List<UpdateRule> rules;
    private Date start;
    private boolean following;
    /**
     * Default batch size, replaced by the cached value in the constructor.
     */
    private int batchCount = 3000;
    /**
     * Shared by all groups of this task; addAndGet(1) makes the first task number suffix 1000001,
     * then 1000002, and so on.
     */
    private AtomicInteger taskNo = new AtomicInteger(1000000);
    /**
     * Counts published messages; call() reports it whether the run ends normally or with an error.
     */
    private AtomicInteger msgCount = new AtomicInteger(0);
    private String parentTaskId;
    private Long costAccountId;

    public BalUpdateTask(List<UpdateRule> rules, Long costAccountId, QFilter msgFs) {
        this.msgFs = msgFs;
        this.rules = rules;
        this.costAccountId = costAccountId;
        // The batch size serves twice: it is the number of bill ids per range and the number of
        // pending logs that triggers a save and publish.
        this.batchCount = CalBalReCalCache.getBatchCount();
    }

    public void setfollowing(boolean following) {
        this.following = following;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    /**
     * Stored as the int plus a dash, e.g. 7 becomes "7-", and prefixed to every task number built
     * in addLogs, so it must be set before call().
     */
    public void setParentTaskId(int parentTaskId) {
        this.parentTaskId = parentTaskId + "-";
    }

    private Map<String, Long> getRuleStartId() {
        // Outside following mode no saved ids are looked up, so the empty map makes every group
        // scan its bills from the start.
        if (!this.isFollowing()) {
            return new HashMap<>();
        }
        List<String> ids = new ArrayList<>(rules.size());
        for (UpdateRule rule : rules) {
            ids.add(rule.getId());
        }
        QFilter fs = new QFilter("rule", "in", ids).and("status", "=", "A");
        return CalBalRecalHandle.queryLastIds(fs);
    }

    /**
     * A group shares one bill query, so it starts from the smallest saved id of its rules; e.g.
     * {r1=500, r2=200} gives 200, while one rule with no saved id forces 0.
     */
    private long getMinStartId(Map<String, Long> ruleStartId, List<UpdateRule> groupRules) {
        long minId = Long.MAX_VALUE;
        for (UpdateRule rule : groupRules) {
            Long id = ruleStartId.get(rule.getId());
            if (id == null) {
                return 0L;// 全程未重算，从头开始
            }
            minId = (id < minId) ? id : minId;
        }
        return minId;
    }

    private void updateRuleGroup(MessagePublisher pub, Map<String, Long> startIds, String costAccounCol, List<UpdateRule> groupRules) {
        QFilter fs = new QFilter(costAccounCol, "=", costAccountId);
        Long fromId = getMinStartId(startIds, groupRules);
        // 0 means no lower bound; a positive id keeps only later bills, e.g. fromId 200 reads ids
        // 201 and up.
        if (fromId > 0L) {
            fs.and("id", ">", fromId);
        }
        fs.and(msgFs);
        // All rules in a group share one entity number, because groupRules keys the outer map by
        // it.
        String billName = groupRules.get(0).getEntityNumber();

        try (DataSet billIds = QueryServiceHelper
                .queryDataSet("kd.fi.cal.business.balance.recal.BalUpdateTask.updateRuleGroup", billName, "id", fs.toArray(), "id asc");) {
            long startId = -1;
            long endId = -1;
            List<DynamicObject> logs = new ArrayList<>(batchCount);
            int index = 0;
            // Each run of batchCount rows becomes one id range; with batchCount 3000 and 7000 ids,
            // the 1st–3000th and 3001st–6000th ids form ranges here and the last 1000 are handled
            // after the loop.
            for (Row row : billIds) {
                if (index == 0) {
                    startId = row.getLong("id");
                    endId = startId;
                } else {
                    endId = row.getLong("id");
                }
                index++;
                if (index >= batchCount) {
                    addLogs(startId, endId, logs, startIds, groupRules);
                    index = 0;
                }
                // Logs from several ranges accumulate, one per rule per range, until they reach
                // batchCount, and are then saved and published together.
                if (logs.size() >= batchCount) {
                    batchPublish(logs, pub);
                    logs.clear();
                }
            }
            if (index != 0) {
                addLogs(startId, endId, logs, startIds, groupRules);
            }
            if (!logs.isEmpty()) {
                batchPublish(logs, pub);
            }
            // 保存重算节点
            saveReCalpoint(endId, groupRules);
        }
    }

    /**
     * Builds bill entity → cost-account column → rules, where the column is the full source name
     * of the field mapped to the target costaccount, so rules that read the same bill through the
     * same column share one query.
     */
    private Map<String, Map<String, List<UpdateRule>>> groupRules() {
        Map<String, Map<String, List<UpdateRule>>> groups = new HashMap<>(rules.size());
        String orgCol = null;
        for (UpdateRule rule : rules) {
            String bill = rule.getEntityNumber();
            Map<String, List<UpdateRule>> orgGroups = groups.get(bill);
            if (orgGroups == null) {
                orgGroups = new HashMap<>(4);
                groups.put(bill, orgGroups);
            }
            orgCol = (String) rule.getSrcColFullNameMap().get(rule.getTargetSrcColMap().get("costaccount"));
            List<UpdateRule> rs = orgGroups.get(orgCol);
            if (rs == null) {
                rs = new ArrayList<>(rules.size());
                orgGroups.put(orgCol, rs);
            }
            rs.add(rule);
        }
        return groups;
    }

    /**
     * <b>生成消息保存【重算消息日志】</b><br>
     *
     * @return TaskResult
     */
    @Override
    public TaskResult call() throws Exception {
        // One publisher serves every group and is closed in finally, whether or not a group fails.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("fi", "fi.cal.recal_queue");
        DataSet billIds = null;
        try {
            Map<String, Long> startIds = getRuleStartId();
            Map<String, Map<String, List<UpdateRule>>> groupRules = groupRules();
            Map<String, List<UpdateRule>> orgRules = null;
            for (Map.Entry<String, Map<String, List<UpdateRule>>> billRules : groupRules.entrySet()) {
                orgRules = billRules.getValue();
                for (Map.Entry<String, List<UpdateRule>> entry : orgRules.entrySet()) {
                    updateRuleGroup(pub, startIds, entry.getKey(), entry.getValue());
                }
            }
            return new TaskResult(costAccountId, msgCount.get());
        } catch (Exception e) {
            TaskResult result = new TaskResult(costAccountId, msgCount.get());
            result.setError(ExceptionUtil.parseMsg(e, 2000));
            return result;
        } finally {
            pub.close();
            if (billIds != null) {
                billIds.close();
            }
        }
    }

    private void saveReCalpoint(long endId, List<UpdateRule> groupRules) {
        // Nothing is saved outside following mode or when the group query returned no rows, since
        // endId then stays -1.
        if (endId > 0 && isFollowing()) {
            try {
                int size = groupRules.size();
                DynamicObject point = null;
                DynamicObject[] points = new DynamicObject[size];
                for (int i = 0; i < size; i++) {
                    // Each rule in the group gets its own point recording the group's last bill
                    // id.
                    point = BusinessDataServiceHelper.newDynamicObject("cal_recal_point");
                    point.set("createtime", start);
                    point.set("rule", groupRules.get(i).getId());
                    point.set("costaccount", costAccountId);
                    point.set("endid", endId);
                    point.set("status", "B");// 未重算
                    points[i] = point;
                }
                SaveServiceHelper.save(points);
            } catch (Exception e) {
                ReCalMonitorLog.error(ResManager.loadKDString("保存重算节点", "BalUpdateTask_0", "fi-cal-business", new Object[0]), e);
            }
        }
    }

    /**
     * Each rule starts from the later of its saved id and the range start; e.g. saved 4500 in
     * range 3001–6000 gives 4500–6000, and saved 7000 skips the rule for that range.
     */
    private void addLogs(long startId, long endId, List<DynamicObject> logs, Map<String, Long> startIds, List<UpdateRule> groupRules) {
        Long fixedStartId = null;
        DynamicObject log = null;
        for (UpdateRule rule : groupRules) {
            fixedStartId = startIds.get(rule.getId());
            fixedStartId = fixedStartId == null ? 0L : fixedStartId;
            long ruleFromId = fixedStartId <= startId ? startId : fixedStartId;// 保存点的ID

            if (ruleFromId > endId) {// 无增量更新数据
                continue;
            }

            QFilter fs = new QFilter("id", ">=", ruleFromId)
                    .and("id", "<=", endId).and(msgFs);
            // The cost-account condition uses this rule's own column, resolved the same way as in
            // groupRules.
            fs.and((String) rule.getSrcColFullNameMap().get(rule.getTargetSrcColMap().get("costaccount")), "=", costAccountId);
            log = BusinessDataServiceHelper.newDynamicObject("cal_recal_msg");
            logs.add(log);
            // With prefix "7-", the first log gets task number "7-1000001".
            log.set("taskno", parentTaskId + taskNo.addAndGet(1));
            // startid keeps the rule's saved id (0 if none), not the range start.
            log.set("startid", fixedStartId);
            log.set("status", "C");// 排队中
            log.set("rule", rule.getId());
            log.set("start", start);
            log.set("billname", rule.getEntityNumber());
            // billfs is the form CalReCalConsumer reads back for UpdateByBatchId; billfs_view
            // holds a readable version.
            log.set("billfs", fs.toSerializedString());
            log.set("billfs_view", fs.toString());
        }
    }

    /**
     * Logs get global ids and are all saved before anything is published, because each message
     * carries only the taskid that the consumer loads the log by.
     */
    private void batchPublish(List<DynamicObject> logs, MessagePublisher pub) {
        int size = logs.size();
        long[] ids = DB.genGlobalLongIds(size);

        DynamicObject[] logArrr = new DynamicObject[size];
        List<JSONObject> pubs = new ArrayList<>(size);
        JSONObject p = null;
        for (int i = 0; i < size; i++) {
            logs.get(i).set("id", ids[i]);
            logArrr[i] = logs.get(i);
            p = new JSONObject(1);
            p.put("taskid", ids[i]);
            pubs.add(p);
        }
        SaveServiceHelper.save(logArrr);

        for (JSONObject msg : pubs) {
            // msgCount grows per message sent, so a failure part-way through leaves it equal to
            // the messages actually published.
            pub.publish(msg.toJSONString());
            msgCount.incrementAndGet();
        }
    }

}
