/*
 * Consumes queue messages published by BalUpdateTask. Each message carries a taskid that names a
 * cal_recal_msg record, and the record's content decides the work. A record with a bal value
 * updates balances for its cost account under a sharding hint on t_cal_bal. A record with a rule
 * re-runs that rule over the bills matched by its saved filter. Status, error text, success count
 * and elapsed time are written back to the same record, and a task already flagged as running in
 * CalBalReCalCache is skipped.
 */
package kd.fi.cal.business.balance.recal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.helper.WriteLogHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <strong>队列消费者</strong>
 */
public class CalReCalConsumer implements MessageConsumer {
    private static Log logger = LogFactory.getLog(CalReCalConsumer.class);

    /**
     * 消费重算消息
     * @param param MQ消息参数
     * @param messageId MQ消息ID
     * @param resend 是否重发
     * @param acker 消息确认服务
     */
    @Override
    public void onMessage(Object param, String messageId, boolean resend, MessageAcker acker) {
        if (resend) {
            // 重发消息直接ack结束
            acker.ack(messageId);
            return;
        }

        JSONObject p = null;
        DynamicObject task = null;
        DataSet idData = null;
        Date now = new Date();
        Long taskId = null;
        boolean started = false;

        try {
            p = JSON.parseObject((String) param);
            taskId = p.getLong("taskid");
            // A task already flagged as running is acknowledged and dropped; started stays false,
            // so the finally block leaves that flag alone.
            if (CalBalReCalCache.isRunning(taskId)) {
                acker.ack(messageId);
                return;
            }
            CalBalReCalCache.setRunning(taskId);
            started = true;

            task = BusinessDataServiceHelper.loadSingle(taskId, "cal_recal_msg");
            if (task == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("taskid=%s，不存在", "CalReCalConsumer_0", "fi-cal-business", new Object[0]), taskId));
            }

            // 余额分组更新
            // 1. cal_recal_msg.bal  按核算组织更新余额
            // 2. cal_recal_msg.rule 按规则及单据ID范围更新
            AbstractReCalComsumer cal = null;
            String bal = task.getString("bal");
            String ruleId = task.getString("rule");
            // bal is checked first, so a record with both bal and rule takes the cost-account
            // path.
            if (StringUtils.isNotBlank(bal)) {
                Date start = task.getDate("start");
                Long costAccountId = task.getDynamicObject("costaccount").getLong("id");

                // A sharding hint on fcostaccountid for t_cal_bal is set before the update runs
                // inside this block.
                ShardingHintContext.ShardingHintCondition c =
                        new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.in_range, costAccountId);
                try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_bal", new ShardingHintContext.ShardingHintCondition[] {c})) {
                    ctx.set();
                    cal = new UpdateByCostAccount(taskId, start, bal, costAccountId);
                    cal.doUpdate();
                }
            } else if (StringUtils.isNotBlank(ruleId)) {
                String billName = task.getString("billname");
                String fsStr = task.getString("billfs");
                // billfs is the serialized filter written by BalUpdateTask.addLogs, covering one
                // id range of one rule.
                cal = new UpdateByBatchId(taskId, billName, ruleId, fsStr);
                cal.doUpdate();
            } else {
                throw new KDBizException(ResManager.loadKDString("任务消息本身记录有误：余额表和规则同时为空", "CalReCalConsumer_1", "fi-cal-business", new Object[0]));
            }

            task.set("msgid", messageId);
            StringBuilder errorMsg = cal.getErrorMsg();
            // Any collected error text marks the task B with that text; otherwise it is marked A
            // and an earlier error is cleared.
            if (errorMsg.length() > 0) {
                task.set("status", "B");
                task.set("errormsg_tag", errorMsg.toString());
            } else {
                task.set("status", "A");
                task.set("errormsg_tag", null);
            }
            task.set("truecount", cal.getSuccesCount());
            task.set("msgstart", now);
            // Elapsed milliseconds, measured from when this message began processing.
            task.set("msgusertime", System.currentTimeMillis() - now.getTime());
            SaveServiceHelper.save(new DynamicObject[] {task});
            acker.ack(messageId);
        } catch (Exception e) {
            try {
                // If the failure came before the record was loaded, a new record with taskno
                // "error" is saved so the failure is still recorded.
                if (task == null) {
                    task = BusinessDataServiceHelper.newDynamicObject("cal_recal_msg");
                    task.set("taskno", "error");
                }
                task.set("status", "B");
                task.set("errormsg_tag", ExceptionUtil.parseMsg(e, 1600));
                task.set("msgid", messageId);
                task.set("msgstart", now);
                task.set("msgusertime", System.currentTimeMillis() - now.getTime());
                SaveServiceHelper.save(new DynamicObject[] {task});
            } catch (Exception ev) {
                ReCalMonitorLog.error(ResManager.loadKDString("插入失败消息异常", "CalReCalConsumer_2", "fi-cal-business", new Object[0]), e);
                WriteLogHelper.writeErrorLog(logger, "DataCheckItemSavePlugin-onAddValidators2", e);
            }
        } finally {
            if (idData != null) {
                idData.close();
            }
            // Only the call that set the running flag clears it, together with the task's progress
            // entry.
            if (started) {
                CalBalReCalCache.removeRunning(taskId);
                CalBalReCalCache.clearTaskPercent(taskId);
            }
            // Acknowledging in finally covers every path, so failed tasks are acknowledged too,
            // and their outcome is kept in the cal_recal_msg record.
            acker.ack(messageId);
        }
    }

}
