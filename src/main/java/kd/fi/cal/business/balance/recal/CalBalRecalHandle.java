/*
 * Clears, zeroes and recalculates balance tables, and reads and writes the flag that marks the
 * period-balance engine as switched over. Recalculation runs in one of two ways: per cost account
 * as BalUpdateTask jobs on a fixed 8-thread pool (doReCalByBatchId), or as cal_recal_msg records
 * saved in batches and announced on the fi.cal.recal_queue message queue
 * (doReCalByCostAccountGroup). Each public operation builds its own progress log and pushes it to
 * CalBalReCalCache with a percentage through addPercent; most operations catch exceptions into
 * that log instead of throwing. The cal_period_updated row in T_IM_INVDBPARAM is mirrored in the
 * application cache, so every change to the row evicts the cache entry. autoUpdatePeriod chains
 * the steps: stop sync, clear, republish recalculation, set the flag, restart sync and republish.
 */
package kd.fi.cal.business.balance.recal;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.engine.BalanceUpdateManager;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.IRuleFilter;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 更新余额表的管理类
 **/
public class CalBalRecalHandle {
    /**
     * Shared by every call in the JVM: doReCalByBatchId runs its per-account tasks here, and
     * autoUpdatePeriod submits the point-status task here, so at most 8 of these jobs run at once.
     */
    private static ExecutorService ser = ThreadPools.newExecutorService("cal_recal_handle", 8);
    /**
     * Used both as the fkey of the database row and as the application-cache key, so the two stay
     * in step only while every write to the row also removes this cache entry.
     */
    private static final String PERIOD_UPDATED = "cal_period_updated";

    private static final String F_BILLSTATUS = "billstatus";
    private static final String F_COST_ACCOUNT = "costaccount";

    /**
     * Zeroes the balance columns and clears snapshots only for the given cost accounts; the
     * progress log stays local, so the result is visible only through CalBalReCalCache.
     */
    public static void periodSet0ByBalFs(String[] balTBs, List<Long> costAccountIds) {
        StringBuilder log = new StringBuilder();
        set0ByByBalFs(log, balTBs,costAccountIds);
    }

    /**
     * Deletes balance and snapshot rows for the given accounts whose period column is at or after
     * period; with a period of zero or less, no period condition is added.
     */
    public static void periodClearByBalFs(String[] balTBs, List<Long> costAccountIds, int period) {
        StringBuilder log = new StringBuilder();
        clearBalsByBalFs(log, balTBs,costAccountIds, period);
    }

    /**
     * With true, inserts a flag row with org 0 and value '1'; with false, deletes every row with
     * that key. Only the existence of a row is read back, so repeated inserts still read as true.
     * The cache entry is removed afterwards so the next isNewPeriodBal call reads the database
     * again.
     */
    public static void periodChangeEngine(boolean isNew) {
        //记录开关和具体配置项
        String sql = null;
        if (isNew) {
            sql = new StringBuilder()
                    .append("insert into T_IM_INVDBPARAM(fid,forgid,fkey,fvalue) values (")
                    .append(DB.genGlobalLongId()).append(", 0 ,'").append(PERIOD_UPDATED).append("','1')")
                    .toString();
        } else {
            sql = "delete from T_IM_INVDBPARAM where fkey = 'cal_period_updated' ";
        }
        DB.execute(new DBRoute("scm"), sql);
        CalBalReCalCache.getCalAppCache().remove(PERIOD_UPDATED);
    }

    /**
     * Progress here is a running total of 20 per table, not scaled to the number of tables, and
     * the final call sets it to 100.
     */
    public static void clearSnapData(String[] balTBs) {
        StringBuilder log = new StringBuilder();
        try {
            addPercent(0, ResManager.loadKDString("开始清理已回滚的。。。","CalBalRecalHandle_1","fi-cal-business"), log);
            int total = 0;
            for (String tbStr : balTBs) {
                BalanceTB tb = BalanceTB.getBalanceTB(tbStr);
                total += 10;
                addPercent(total, String.format(ResManager.loadKDString("已加载余额表【%s】信息。。。","CalBalRecalHandle_2","fi-cal-business"),tbStr), log);
                // A null extra condition deletes every snapshot row whose fstatus is B, across all
                // cost accounts.
                clearSnapData(tb, null);
                total += 10;
                addPercent(total, String.format(ResManager.loadKDString("余额表【%s】信息，已回滚状态快照已清理。。。","CalBalRecalHandle_3","fi-cal-business"),tbStr), log);
            }
            addPercent(100, ResManager.loadKDString("清理完毕。。","CalBalRecalHandle_4","fi-cal-business"), log);
        } catch (Exception e) {
            log.append(parseMsg(e, 2000));
            addPercent(100, ResManager.loadKDString("执行异常。。。","CalBalRecalHandle_0","fi-cal-business"), log);
        }
    }

    /**
     * andStr is appended verbatim after the status condition, so a non-null value must begin with
     * its own connector such as AND.
     */
    public static void clearSnapData(BalanceTB tb, StringBuilder andStr) {
        String snapTb = tb.getSnapshotTb();
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(snapTb);
        sql.append(" WHERE ").append("fstatus").append("='").append("B").append("' ");
        if (andStr != null) {
            sql.append(andStr);
        }
        DB.execute(tb.getDbRoute(), sql.toString());
    }

    /**
     * Forces a reread: the cache entry is dropped, so isNewPeriodBal queries T_IM_INVDBPARAM and
     * caches the fresh answer.
     */
    public static boolean reLoadPeriodBalFlag() {
        CalBalReCalCache.getCalAppCache().remove(PERIOD_UPDATED);
        return isNewPeriodBal();
    }

    /**
     * The cache holds the answer as the string "true" or "false". On a miss, any row with the key
     * means true, and the result is cached whether it is true or false, so a later database change
     * is only seen after an eviction.
     */
    public static boolean isNewPeriodBal() {
        String tb = (String) CalBalReCalCache.getCalAppCache().get(PERIOD_UPDATED, String.class);
        boolean isNew = false;
        if (tb == null) {
            String sql = "select fid from T_IM_INVDBPARAM where fkey  = 'cal_period_updated'";
            DataSet data = DB.queryDataSet("kd.scmc.im.business.balance.BalanceUpdateHandle.isNewPeriodBal", new DBRoute("scm"), sql);
            try {
                isNew = data.hasNext();
            } finally {
                if (data != null) {
                    data.close();
                }
            }
            tb = String.valueOf(isNew);
            CalBalReCalCache.getCalAppCache().put(PERIOD_UPDATED, tb);
        } else {
            isNew = "true".equalsIgnoreCase(tb);
        }
        return isNew;
    }


    /**
     * When bill is null, every enabled rule of the listed tables is used; otherwise only enabled
     * rules whose entity number equals bill. The rules feed both the cost-account lookup and every
     * per-account task.
     */
    public static void reCalByBillFs(final Date start, String[] balTBs, QFilter fs, final String bill) {
        StringBuilder log = new StringBuilder();
        IRuleFilter filter = new IRuleFilter() {
            @Override
            public boolean filter(UpdateRule rule) {
                return bill == null ? rule.isEnable() : bill.equals(rule.getEntityNumber()) && rule.isEnable();
            }
        };

        List<UpdateRule> rules = new ArrayList<>(64);
        for (String bal : balTBs) {
            rules.addAll(UpdateRuleCache.getUpdateRuleByBal(bal, filter));
        }

        // Accounts are narrowed to those found on the bill only when both bill and fs are given;
        // otherwise every cost account in cal_bd_costaccount is recalculated.
        List<Long> accs = getCostAccounts(bill, rules, fs);

        doReCalByBatchId(log, start, accs, fs, false, rules);

    }

    /**
     * Builds one task per cost account, each with all rules and the filter billstatus = C combined
     * with fs, and with parent task ids numbered from 100 in account order. Progress is scaled to
     * twice the account count: creating the tasks fills the first half, and each collected result
     * adds one step. Example: with 5 accounts, total is 10, creation reports 50%, then 60%, 70%
     * and so on, capped at 99 until the final 100.
     */
    private static void doReCalByBatchId(StringBuilder log, final Date start, List<Long> accounts, QFilter fs, boolean isFollowing, List<UpdateRule> rules) {
        try {
            addPercent(1, String.format(ResManager.loadKDString("开始重算：已加载余额规则【%1$s】个，需计算【%2$s】个成本账簿。。。","CalBalRecalHandle_5","fi-cal-business"), rules.size(),accounts.size()), log);
            int total = accounts.size() * 2;
            // An empty account list would make total zero and break the division in addPercent, so
            // 100 is used instead.
            total = total == 0 ? 100: total;
            List<Callable<TaskResult>> tasks = new ArrayList<>(accounts.size());
            QFilter commonFs = new QFilter(F_BILLSTATUS, "=", "C");
            if (fs != null) {
                commonFs.and(fs);
                addPercent(2, String.format(ResManager.loadKDString("组装部分过滤条件：%s。。。","CalBalRecalHandle_6","fi-cal-business"), fs.toString()), log);
            }
            int i = 100;
            int count = 0;
            for (Long accId : accounts) {
                BalUpdateTask task = new BalUpdateTask(rules, accId, commonFs);
                task.setStart(start);
                task.setParentTaskId(i++);
                task.setfollowing(isFollowing);
                tasks.add(task);
                count++;
            }

            addPercent(count, total, ResManager.loadKDString("子任务创建完毕，等效消息发布。。。","CalBalRecalHandle_7","fi-cal-business"), log);

            // invokeAll blocks until every task has finished or failed; the futures come back in
            // task order, so progress lines follow account order.
            List<Future<TaskResult>> results = ser.invokeAll(tasks);

            int msgCount = 0;
            int successCount = 0;
            int faildCount = 0;
            for (Future<TaskResult> result : results) {
                count++;
                try {
                    // A task that threw surfaces here as an exception from get(); it is logged
                    // with its message and counted as failed, and the remaining results are still
                    // collected.
                    TaskResult taskResult = result.get();
                    msgCount += taskResult.getMsgCount();
                    addPercent(count, total, taskResult.toString(), log);
                    if (taskResult.isSuccess()) {
                        successCount++;
                    } else {
                        faildCount++;
                    }
                } catch (Exception e) {
                    addPercent(count, total, String.format(ResManager.loadKDString("子任务执行异常。。。日志：%1$s","CalBalRecalHandle_8","fi-cal-business"),parseMsg(e, 2000)), log);
                    faildCount ++;
                }
            }
            addPercent(100, String.format(ResManager.loadKDString("重算任务发布完毕，成功任务【%1$s】个，共发出重算消息数【%2$s】个，失败任务【%3$s】个。。。请根据开始日期查询执行详情","CalBalRecalHandle_9","fi-cal-business"), successCount, msgCount, faildCount), log);
        } catch (Exception e) {
            log.append(parseMsg(e, 2000));
            addPercent(100, ResManager.loadKDString("执行异常。。。","CalBalRecalHandle_0","fi-cal-business"), log);
        }
    }

    /**
     * Finds the bill's column that feeds each rule's costaccount target: the target name is mapped
     * to the rule's source column, then to its full field name. Distinct columns are queried from
     * the bill under billstatus = C plus fs, and every value found in any of those columns becomes
     * an account id.
     */
    private static List<Long> getCostAccounts(String bill, List<UpdateRule> rules, QFilter fs) {
        List<Long> accs = null;
        if (bill != null && fs != null) {
            Set<String> cols = new HashSet<>(2);
            for (UpdateRule rule : rules) {
                cols.add(rule.getSrcColFullNameMap().get(rule.getTargetSrcColMap().get(F_COST_ACCOUNT)));
            }

            Set<Long> accIds = new HashSet<>();
            // Rebinds the local parameter only; the caller's filter is wrapped inside the new
            // combined filter.
            fs = new QFilter(F_BILLSTATUS, "=", "C").and(fs);
            DataSet idDatas = QueryServiceHelper.queryDataSet("kd.scmc.im.business.balance.BalanceUpdateHandle.getCostAccounts",
                    bill,String.join(",", cols),fs.toArray(),null);

            for (Row row : idDatas) {
                for (String col : cols) {
                    accIds.add(row.getLong(col));
                }
            }
            accs = new ArrayList<>(accIds);
        } else {
            accs = getAllCostAccs();
        }
        return accs;
    }

    /**
     * Full clear: no account list and period -1, so balance and snapshot tables are truncated and
     * every recalculation point of these tables is deleted.
     */
    public static void clearBals(String[] balTBs) {
        clearBals(new StringBuilder(), balTBs);
    }

    private static void clearBals(StringBuilder log, String... balTBs) {
        clearBalsByBalFs(log, balTBs, null, -1);
    }
    /**
     * Zeroes the balance columns of every cost account in the listed tables and truncates their
     * snapshots.
     */
    public static void set0(String[] balTBs) {
        StringBuilder log = new StringBuilder();
        setAll0(log, balTBs);
    }
    private static void setAll0(StringBuilder log, String[] balTBs) {
        set0ByByBalFs(log, balTBs, null);
    }

    /**
     * Publishes recalculation messages for every cost account, enabled or not, with start period
     * 0.
     */
    public static void periodReCal(Date start, String[] balTBs) {
        StringBuilder log = new StringBuilder();
        List<Long> allCostAccs = getAllCostAccs();
        doReCalByCostAccountGroup(start, log, allCostAccs, 0, balTBs);
    }

    /**
     * Reads every id in cal_bd_costaccount with no filter, unlike the no-argument getCostAccounts,
     * which keeps only enabled accounts.
     */
    private static List<Long> getAllCostAccs() {
        List<Long> costAccounts = new ArrayList<>(1024);
        DataSet ids = QueryServiceHelper.queryDataSet("kd.fi.cal.business.balance.recal.CalBalRecalHandle.periodReCal", "cal_bd_costaccount", "id", null, null);
        try {
            for (Row row : ids) {
                costAccounts.add(row.getLong("id"));
            }
        } finally {
            if (ids != null) {
                ids.close();
            }
        }
        return costAccounts;
    }

    /**
     * Stores start and startPeriod in CalBalReCalCache, then creates one cal_recal_msg per table
     * and account with status C and taskno 1000000 plus a running count, so the first is 1000001.
     * Records are flushed in batches of 2048. Example: 2 tables and 1500 accounts give 3000 tasks,
     * so 2048 are sent inside the loop and 952 after it. Unlike the other operations, the
     * exception is rethrown after logging, and the publisher is closed in every case.
     */
    private static void doReCalByCostAccountGroup(Date start, StringBuilder log, List<Long> costAccountIds, int startPeriod, String... bals) {
        addPercent(0, ResManager.loadKDString("开始执行重算任务。。。","CalBalRecalHandle_10","fi-cal-business"), log);
        MessagePublisher pub = null;
        try {
            addPercent(0, String.format(ResManager.loadKDString("已加载【%s】个成本账簿。。。","CalBalRecalHandle_11","fi-cal-business"),costAccountIds.size()), log);
            CalBalReCalCache.setStartPeriod(start, startPeriod);
            int total = costAccountIds.size() * bals.length;
            total = total == 0 ? 100: total;
            addPercent(0, String.format(ResManager.loadKDString("共分解出【%s】个消息任务。。。","CalBalRecalHandle_12","fi-cal-business"),total), log);

            pub = MQFactory.get().createSimplePublisher("fi","fi.cal.recal_queue");

            int batch = 2048;
            List<DynamicObject> tasks = new ArrayList<>(batch);
            DynamicObject task = null;
            long startNo = 1000000L;
            int count = 0;
            for (String bal : bals) {
                // Reports progress before this table's tasks are counted, hence count + 1.
                addPercent(count+1, total, String.format(ResManager.loadKDString("正在处理余额表【%s。。。】","CalBalRecalHandle_13","fi-cal-business"), bal), log);
                for (Long costAccountId : costAccountIds) {
                    count++;
                    task = BusinessDataServiceHelper.newDynamicObject("cal_recal_msg");
                    task.set("bal", bal);
                    task.set("costaccount", costAccountId);
                    task.set("start", start);
                    task.set("status", "C");
                    task.set("taskno", startNo + count);
                    tasks.add(task);
                    // Flushing at the batch size keeps the list and each save bounded; clearing
                    // afterwards lets the same list be reused.
                    if (tasks.size() >= batch) {
                        batchPublish(tasks,pub);
                        addPercent(count, total, String.format(ResManager.loadKDString("已批量发送【%s】条任务消息。。。","CalBalRecalHandle_14","fi-cal-business"), tasks.size()), log);
                        tasks.clear();
                    }
                }
            }
            // Sends the remainder that did not fill a whole batch.
            if (!tasks.isEmpty()) {
                batchPublish(tasks,pub);
                addPercent(count, total, String.format(ResManager.loadKDString("已批量发送【%s】条任务消息。。。","CalBalRecalHandle_14","fi-cal-business"), tasks.size()), log);
            }
            addPercent(100, ResManager.loadKDString("任务消息全部发送完毕，请查看消息任务进度。。。","CalBalRecalHandle_15","fi-cal-business"), log);
        } catch (Exception e) {
            log.append(parseMsg(e, 2000));
            addPercent(100, ResManager.loadKDString("执行异常。。。","CalBalRecalHandle_0","fi-cal-business"), log);
            throw e;
        } finally {
            if (pub != null) {
                pub.close();
            }
        }
    }

    /**
     * Gives each record a new global id, saves all records, and only then publishes one message
     * per record of the form {"taskid": id}. Because the save comes first, a message never names a
     * task id that has not been written yet.
     */
    private static void batchPublish(List<DynamicObject> logs, MessagePublisher pub) {
        int size = logs.size();
        long[] ids = DB.genGlobalLongIds(size);
        DynamicObject[] logArrr = new DynamicObject[size];
        List<JSONObject> pubs = new ArrayList<>(size);
        JSONObject p = null;
        for (int i = 0; i < size; i++) {
            logs.get(i).set("id",ids[i]);
            logArrr[i] = logs.get(i);
            p = new JSONObject(1);
            p.put("taskid",ids[i]);
            pubs.add(p);
        }
        SaveServiceHelper.save(logArrr);
        for (JSONObject msg : pubs) {
            pub.publish(msg.toJSONString());
        }
    }

    /**
     * Only enabled cost accounts; used when a caller passes an empty account list.
     */
    private static List<Long> getCostAccounts() {
        List<Long> costAccounts = new ArrayList<>(16);
        for (DynamicObject costAccount : QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter("enable", "=", Boolean.TRUE).toArray())) {
            costAccounts.add(costAccount.getLong("id"));
        }
        return costAccounts;
    }

    /**
     * costAccountIds must not be null because isEmpty is called on it; an empty list means every
     * enabled account.
     */
    public static void periodReCalByBalFs(Date start, String[] balTBs, List<Long> costAccountIds, int startPeriod) {
        StringBuilder log = new StringBuilder();

        if (costAccountIds.isEmpty()) {
            costAccountIds = getCostAccounts();
        }

        doReCalByCostAccountGroup(start, log, costAccountIds, startPeriod, balTBs);

    }

    /**
     * Progress is scaled to two steps per table. Recalculation points are deleted first, outside
     * the per-table transactions. Each table is then handled in its own new transaction: snapshot
     * rows are deleted, each extension table and the main table are deleted, and fendperiod is
     * reset. A failure rolls back only that table and ends the loop; tables already done stay
     * cleared.
     */
    private static void clearBalsByBalFs(StringBuilder log, String[] balTBs, List<Long> costAccountIds, int period) {
        try {
            int tatal = balTBs.length * 2;
            addPercent(0, tatal,ResManager.loadKDString("开始执行余额清理。。。","CalBalRecalHandle_16","fi-cal-business"), log);

            //清理余额表的重算节点
            QFilter fs = new QFilter("rule.balancetablenumber", "in", balTBs);
            if (costAccountIds != null) {
                fs.and(F_COST_ACCOUNT, "in", costAccountIds);
            }
            DeleteServiceHelper.delete("cal_recal_point", fs.toArray());
            addPercent(1, String.format(ResManager.loadKDString("已清除重算节点信息，条件：%1$s","CalBalRecalHandle_17","fi-cal-business"),fs), log);
            BalanceTB tb = null;
            int i = 0;
            for (String balTB : balTBs) {
                i++;
                tb = BalanceTB.getBalanceTB(balTB);
                addPercent(i, tatal, String.format(ResManager.loadKDString("已解析余额表【%s】。。。","CalBalRecalHandle_18","fi-cal-business"), balTB), log);
                try (TXHandle tx = TX.requiresNew(CalBalRecalHandle.class.getName()+".clearBalsByBalFs")) {
                    try {
                        DB.execute(tb.getDbRoute(),getDeleteSnapDataSql(tb, costAccountIds, period));
                        addPercent(i, tatal, String.format(ResManager.loadKDString("已清空余额表【%s】的快照数据。。。","CalBalRecalHandle_19","fi-cal-business"), balTB), log);
                        // Non-blank suffixes sort before the blank (main-table) suffix, so
                        // extension tables, whose deletes select fid from the main table, run
                        // while the main rows still exist. Equal suffixes compare as 0, so a
                        // suffix shared by many columns is deleted once.
                        TreeSet<String> tbExts = new TreeSet<>(new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                if (o1.equals(o2)) {
                                    return 0;
                                }
                                //优先删除分区表
                                return StringUtils.isBlank(o1) ? 1 : -1;
                            }
                        });
                        tbExts.addAll(tb.getColTbMap().values());
                        // Second progress step for this table, reported after each data table is
                        // cleared.
                        i++;
                        for (String tbExt : tbExts) {
                            DB.execute(tb.getDbRoute(), getDeleteBalDataSql(tb, costAccountIds, tbExt, period));
                            addPercent(i, tatal, String.format(ResManager.loadKDString("已清空余额表【%1$s%2$s】数据。。。","CalBalRecalHandle_20","fi-cal-business"), tb.getTb(), tbExt), log);
                        }

                        // Runs inside the same transaction as the deletes, so a failed reset also
                        // undoes this table's deletes.
                        updateLastEndPeriod(costAccountIds, period, tb);

                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }

            addPercent(100, ResManager.loadKDString("执行完毕。。。","CalBalRecalHandle_21","fi-cal-business"), log);

        } catch (Exception e) {
            log.append(parseMsg(e, 2000));
            addPercent(100, ResManager.loadKDString("执行异常。。。","CalBalRecalHandle_0","fi-cal-business"), log);
        }
    }

    /**
     * Sets fendperiod to 999999 on main-table rows of the given accounts whose fendperiod is at
     * least period. Example: accounts [7] and period 202301 give "update T set fendperiod = 999999
     * WHERE <costaccount field> = 7 and  fendperiod >= 202301"; with no accounts, only the period
     * condition applies.
     */
    private static void updateLastEndPeriod(List<Long> costAccountIds, int period, BalanceTB tb) {
        StringBuilder sql = new StringBuilder("update ");
        sql.append(tb.getTb()).append(" set fendperiod = 999999 ");
        StringBuilder mainTbNoPeriodWhere = getMainTbNoPeriodWhere(tb, costAccountIds);
        if (mainTbNoPeriodWhere.length() > 0) {
            mainTbNoPeriodWhere.append(" and ");
        } else {
            mainTbNoPeriodWhere.append(" where ");
        }
        sql.append(mainTbNoPeriodWhere);
        sql.append(" fendperiod >=  ");
        sql.append(period);

        DB.execute(tb.getDbRoute(), sql.toString());
    }

    /**
     * TRUNCATE is chosen only when there is no account list and period is negative. A null list
     * with period 0 gives a DELETE with no WHERE, because getMainTbWhere adds the period only when
     * it is above 0.
     */
    private static String getDeleteBalDataSql(BalanceTB tb, List<Long> costAccountIds, String tbExt, int period) {
        StringBuilder sql = new StringBuilder(costAccountIds == null && period < 0 ? "TRUNCATE TABLE " : "DELETE FROM ").append(tb.getTb()).append(tbExt);
        sql.append(getSqlWhere(tb, costAccountIds, tbExt, period));
        return sql.toString();
    }

    /**
     * Same flow as the clear operation, but updates the balance columns to 0 instead of deleting
     * rows. Period is fixed at 0, so only the account filter limits the rows, and the snapshot is
     * truncated when no accounts are given. Each table runs in its own new transaction, so a
     * failure rolls back only that table.
     */
    private static void set0ByByBalFs(StringBuilder log, String[] balTBs, List<Long> costAccountIds) {
        try {
            addPercent(0, ResManager.loadKDString("开始余额归零。。。","CalBalRecalHandle_22","fi-cal-business"), log);
            //清理余额表的重算节点
            QFilter fs = new QFilter("rule.balancetablenumber", "in", balTBs);
            if (costAccountIds != null) {
                fs.and(F_COST_ACCOUNT, "in", costAccountIds);
            }
            DeleteServiceHelper.delete("cal_recal_point", fs.toArray());
            addPercent(1, String.format(ResManager.loadKDString("已清除重算节点信息，条件：%1$s","CalBalRecalHandle_17","fi-cal-business"), fs), log);

            int total = 0;
            for (String tbStr : balTBs) {
                BalanceTB tb = BalanceTB.getBalanceTB(tbStr);
                List<StringBuilder> sqls = getSetAll0Sql(tb, costAccountIds, 0);
                try (TXHandle tx = TX.requiresNew(CalBalRecalHandle.class.getName()+".set0ByByBalFs")) {
                    try {
                        for (StringBuilder sql : sqls) {
                            // One UPDATE per table suffix, built by getSetAll0Sql; a table whose
                            // type yields no columns runs no statement.
                            DB.update(tb.getDbRoute(), sql.toString());
                        }
                        total += 10;
                        addPercent(total, String.format(ResManager.loadKDString("余额表【%s】数量已归零。。。","CalBalRecalHandle_23","fi-cal-business"), tbStr), log);

                        total += 10;
                        DB.execute(tb.getDbRoute(),getDeleteSnapDataSql(tb, costAccountIds, 0));
                        addPercent(total, String.format(ResManager.loadKDString("已清空余额表【%s】的快照数据。。。","CalBalRecalHandle_19","fi-cal-business"), tbStr), log);
                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }
            addPercent(100, ResManager.loadKDString("清理完毕。。","CalBalRecalHandle_4","fi-cal-business"), log);

        } catch (Exception e) {
            log.append(parseMsg(e, 2000));
            addPercent(100, ResManager.loadKDString("执行异常。。。","CalBalRecalHandle_0","fi-cal-business"), log);
        }
    }

    /**
     * Appends a line of the form CRLF + "<percent>%-<msg>" and pushes the whole accumulated log
     * each time, so the cache always holds the full history of the current run.
     */
    private static void addPercent(int percent, String msg, StringBuilder log) {
        log.append("\r\n")
                .append(percent).append("%-")
                .append(msg);
        CalBalReCalCache.setReCalPercent(percent, log.toString());
    }

    /**
     * Integer percentage capped at 99, so only an explicit 100 marks completion. Example: 7 of 10
     * gives 70, and 10 of 10 gives 99. total must not be zero.
     */
    private static void addPercent(int count, int total, String msg, StringBuilder log) {
        int percent = count * 100 / total;
        percent = percent >= 100 ? 99 : percent;
        addPercent(percent, msg, log);
    }

    /**
     * Delegates to ExceptionUtil; every caller in this class passes 2000.
     */
    private static String parseMsg(Exception e, int i) {
        return ExceptionUtil.parseMsg(e, i);
    }


    /**
     * Builds one UPDATE per table suffix that sets each of its grouped columns to 0. Example:
     * suffix "_x" with columns a and b gives " UPDATE T_x SET fa = 0 ,fb = 0 " plus the shared
     * WHERE. Field names come from colFieldMap.
     */
    private static List<StringBuilder> getSetAll0Sql(BalanceTB tb, List<Long> costAccountIds, int period) {
        Map<String, List<String>> colGroup = groupCols(tb);
        List<StringBuilder> sqls = new ArrayList<>(colGroup.size());
        Map<String, String> colFieldMap = tb.getColFieldMap();
        String tbExt = null;
        List<String> qtyCols = null;
        for (Map.Entry<String, List<String>> entry : colGroup.entrySet()) {
            tbExt = entry.getKey();
            qtyCols = entry.getValue();
            StringBuilder sql = new StringBuilder(" UPDATE ");
            sql.append(tb.getTb()).append(tbExt).append(" SET ");
            int index = 0;
            for (String qtyCol : qtyCols) {
                if (index != 0) {
                    sql.append(',');
                }
                sql.append(colFieldMap.get(qtyCol)).append(" = 0 ");
                index++;
            }
            sql.append(getSqlWhere(tb, costAccountIds, tbExt, period));
            sqls.add(sql);
        }
        return sqls;
    }

    /**
     * Chooses the columns by table type: realtime tables use OCC columns, and period tables use
     * the six INIT, IN, OUT, BAL, YEAR_IN and YEAR_OUT types. Any other type yields an empty map.
     * The chosen columns are grouped by the table suffix that colTbMap gives for each.
     */
    private static Map<String, List<String>> groupCols(BalanceTB tb) {
        Map<String, String> colTbMap = tb.getColTbMap();
        Map<String, List<String>> tbs = new HashMap<>(colTbMap.size());
        Set<String> qtyCols = tb.getColsByDataType(BizDataType.OCC);
        if ("realtime".equals(tb.getType())) {
            qtyCols = tb.getColsByDataType(BizDataType.OCC);
        } else if ("period".equals(tb.getType())) {
            qtyCols = tb.getColsByDataType(
                    BizDataType.INIT,
                    BizDataType.IN,
                    BizDataType.OUT,
                    BizDataType.BAL,
                    BizDataType.YEAR_IN,
                    BizDataType.YEAR_OUT);
        } else {
            return tbs;
        }
        String tbExt = null;
        List<String> cols = null;
        for (String qtyCol : qtyCols) {
            tbExt = colTbMap.get(qtyCol);
            cols = tbs.get(tbExt);
            if (cols == null) {
                cols = new ArrayList<>(8);
                tbs.put(tbExt, cols);
            }
            cols.add(qtyCol);
        }
        return tbs;
    }

    /**
     * Returns an empty string when there is neither an account list nor a positive period. For the
     * main table (blank suffix), the main WHERE is used as is; for an extension table, rows are
     * limited to fids selected from the main table with that WHERE.
     */
    private static String getSqlWhere(BalanceTB tb, List<Long> costAccountIds, String tbExt, int period) {
        StringBuilder where = new StringBuilder();
        StringBuilder mainTbWhere = getMainTbWhere(tb, costAccountIds, period);
        if (mainTbWhere.length() > 0) {
            if (StringUtils.isBlank(tbExt)) {
                where.append(mainTbWhere);
            } else {
                where.append(" WHERE ").append("fid").append(" IN (SELECT ").append("fid");
                where.append(" FROM ").append(tb.getTb()).append(mainTbWhere).append(") ");
            }
        }

        return where.toString() ;
    }

    /**
     * The period condition is added only when period is above 0 and the table defines a period
     * column; the comparison is inclusive.
     */
    private static StringBuilder getMainTbWhere(BalanceTB tb, List<Long> costAccountIds, int period) {
        StringBuilder where = getMainTbNoPeriodWhere(tb, costAccountIds);
        String periodCol = tb.getPeriodCol();
        if (period > 0 && StringUtils.isNotBlank(periodCol)) {
            where.append(where.length() > 0 ? " AND " : " WHERE ");
            where.append(tb.getColFieldMap().get(periodCol)).append(" >= ").append(period);
        }
        return where;
    }

    /**
     * A single id is written with "=", and several with an IN list. A null list means no condition
     * and returns an empty builder, which callers check by length.
     */
    private static StringBuilder getMainTbNoPeriodWhere(BalanceTB tb, List<Long> costAccountIds) {
        StringBuilder where = new StringBuilder();
        if (costAccountIds != null) {
            String costAccount = tb.getColFieldMap().get(F_COST_ACCOUNT);
            where.append(" WHERE ").append(costAccount);
            if (costAccountIds.size() == 1) {
                where.append(" = ").append(costAccountIds.get(0));
            } else {
                where.append(" in( ").append(StringUtils.join(costAccountIds, ',')).append(") ");
            }
        }
        return where;
    }

    /**
     * Snapshot rows are matched by fkeycol against main-table rows that pass the account and
     * period filter, and the same period condition is applied again to the snapshot's own column.
     * With no accounts and a period of 0 or less, the whole snapshot table is truncated.
     */
    private static String getDeleteSnapDataSql(BalanceTB tb, List<Long> costAccountIds, int period) {
        StringBuilder sql = new StringBuilder(costAccountIds == null && period <= 0 ? "TRUNCATE TABLE " : "DELETE FROM ").append(tb.getSnapshotTb());
        StringBuilder whereFs = getMainTbWhere(tb, costAccountIds, period);
        if (whereFs.length() > 0) {
            sql.append(" WHERE ").append("fkeycol").append(" IN (SELECT ").append("fkeycol");
            sql.append(" FROM ").append(tb.getTb()).append(whereFs).append(") ");
            String periodCol = tb.getPeriodCol();
            if (period > 0 && StringUtils.isNotBlank(periodCol)) {
                sql.append(" AND ");
                sql.append(tb.getColFieldMap().get(periodCol)).append(" >= ").append(period);
            }
        }
        return sql.toString();
    }

    /**
     * The two cal_recal_point fields read by queryLastIds.
     */
    private static final String[] COLS = new String[]{"endid", "rule"};

    /**
     * Returns, for each rule, the largest endid among recalculation points that match fs; fs must
     * not be null. A rule with no matching point is absent from the map.
     */
    public static Map<String, Long> queryLastIds(QFilter fs) {
        DataSet data = null;
        try {
            data = QueryServiceHelper.queryDataSet("kd.fi.cal.business.balance.recal.CalBalRecalHandle.queryLastIds", "cal_recal_point", String.join(",", COLS), fs.toArray(), null);
            data = data.groupBy(new String[]{"rule"}).max("endid").finish();
            Map<String, Long> ruleStartId = new HashMap<>(64);
            for (Row row : data) {
                ruleStartId.put(row.getString("rule"), row.getLong("endid"));
            }
            return ruleStartId;
        } finally {
            if (data != null) {
                data.close();
            }
        }
    }

    /**
     * Reruns each matching rule against the given bill ids, each in its own new transaction. A
     * failing rule rolls back only itself and stops the loop; earlier rules stay committed.
     * Progress is scaled to the rule count and is reported only inside the loop, so an empty rule
     * list never divides by zero.
     */
    public static void reCalByBillIds(final String bill, String[] balTBs, Set<Object> billIds) {
        StringBuilder log = new StringBuilder();
        try {
            IRuleFilter filter = new IRuleFilter() {
                @Override
                public boolean filter(UpdateRule rule) {
                    return bill == null ? rule.isEnable() : bill.equals(rule.getEntityNumber()) && rule.isEnable();
                }
            };

            List<UpdateRule> rules = new ArrayList<>(64);
            for (String bal : balTBs) {
                rules.addAll(UpdateRuleCache.getUpdateRuleByBal(bal, filter));
            }
            addPercent(1, String.format(ResManager.loadKDString("开始重算：单据实体【%1$s】，ID数【%2$s】个，需计算的规则数【%3$s】个。。。","CalBalRecalHandle_24","fi-cal-business"), bill, billIds.size(),rules.size()), log);
            int tatal = rules.size();

            int count = 0;
            for (UpdateRule rule : rules) {
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        BalanceUpdateManager.doReUpdate(billIds, rule);
                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
                count++;
                addPercent(count, tatal, String.format(ResManager.loadKDString("规则【%s】重算完毕。。。","CalBalRecalHandle_25","fi-cal-business"), rule.getRuleNo()), log);
            }
            addPercent(100, ResManager.loadKDString("执行完毕。。。","CalBalRecalHandle_21","fi-cal-business"), log);
        } catch (Exception e) {
            log.append(parseMsg(e, 2000));
            addPercent(100, ResManager.loadKDString("执行异常。。。","CalBalRecalHandle_0","fi-cal-business"), log);
        }
    }

    /**
     * Runs as a scheduled job. If the flag row already exists, it only disables the schedule.
     * Otherwise it counts the run, and only while the count is below 3 does it perform the
     * switch-over. The fourth run disables the schedule.
     */
    public static void autoUpdatePeriod() {
        //不存在双引擎
        if (isNewPeriodBal()) {
            //停用自动更新任务
            disableUpdateTask();
            return ;
        }
        String[] tbs = new String[]{"cal_bal", "cal_standcost_bal"};
        //启用后第三次执行，则销毁自己，停用
        int count = updateAndGetCount();
        boolean finalStop = false;
        if (count < 3) {
            //停止所有库存组织的同步
            Set<Long> calOrgIds = new HashSet<>(OrgUnitServiceHelper.getAllOrgByViewNumber("10", true));
            try {
                // The true argument stops sync. finalStop is set right after this, so if any later
                // step throws, the finally block turns sync back on.
                new StopSyncSettingModifyHelper().modifySetting(calOrgIds, null, null, null, null, true, new Date());
                finalStop = true;
                // The two tables are marked with custstatus "1" while they are cleared and
                // recalculated, and set back to "0" only after the point-status task succeeds.
                updateBalanceTBStatus(tbs, true);
                clearBals(tbs);
                // Milliseconds are zeroed, and this single start value keys the message deletion,
                // the published messages and the point-status task.
                Calendar cd = Calendar.getInstance();
                cd.set(Calendar.MILLISECOND, 0);
                Date start = cd.getTime();
                clearBeforeLogs(start, tbs);
                periodReCal(start, tbs);
                // Blocks until the point-status task finishes. A non-null message is treated as
                // failure, which skips the flag, the status reset and the restart steps.
                Future<String> submit = ser.submit(new UpdatePointStatusTask(start));
                String msg = submit.get();
                if (msg != null) {
                    throw new KDBizException(msg);
                }
                updateBalanceTBStatus(tbs, false);
                //记录状态
                periodChangeEngine(true);
                //start sync
                new StopSyncSettingModifyHelper().modifySetting(calOrgIds, null, null, null, null, false, new Date());
                // Sync was just restarted above, so the finally block must not restart it again.
                // The second clear and publish then run with sync live and the new flag set.
                finalStop = false;
                clearBeforeLogs(start, tbs);
                periodReCal(start, tbs);
                //停用自动更新任务
                disableUpdateTask();
            } catch (Exception e) {
                // Every failure, checked or not, leaves as an unchecked exception, after the
                // finally block has restored sync when needed.
                throw new RuntimeException(e);
            } finally {
                if (finalStop) {
                    new StopSyncSettingModifyHelper().modifySetting(calOrgIds, null, null, null, null, false, new Date());
                }
            }
        } else {
            //停用自动更新任务
            disableUpdateTask();
        }
    }

    /**
     * Sets the status of the schedule numbered CalBalAutoUpdateTask to "0"; if no such schedule
     * exists, nothing is saved.
     */
    private static void disableUpdateTask() {
        QFilter fs = new QFilter("number", "=", "CalBalAutoUpdateTask");
        DynamicObject info = BusinessDataServiceHelper.loadSingle("sch_schedule", "id,status", fs.toArray());
        if (info != null) {
            info.set("status", "0");
            SaveServiceHelper.save(new DynamicObject[]{info});
        }
    }

    /**
     * Deletes earlier messages whose start exactly equals this start for these tables, so a second
     * publish with the same start does not leave duplicates.
     */
    private static void clearBeforeLogs(Date start, String[] tbs) {
        QFilter fs = new QFilter("start", "=", start);
        fs.and("bal", "in", tbs);
        DeleteServiceHelper.delete("cal_recal_msg", fs.toArray());
    }

    /**
     * Reads cal_bal_update_count, writes it back incremented, and returns the new value. When no
     * row exists, it inserts '0' and returns 0, so successive runs return 0, 1, 2, 3. A
     * non-numeric fvalue makes parseInt throw before anything is written.
     */
    private static int updateAndGetCount() {
        int count = -1;
        String sql = "SELECT fvalue FROM T_IM_INVDBPARAM WHERE FKEY = 'cal_bal_update_count'";
        DataSet data = DB.queryDataSet("kd.fi.cal.business.balance.recal.CalBalRecalHandle.updateAndGetCount",DBRoute.of("im"), sql);
        try {
            if (data.hasNext()) {
                Row row = data.next();
                count = Integer.parseInt(row.getString("fvalue"));
            }
        } finally {
            if (data != null) {
                data.close();
            }
        }
        if (count == -1) {
            sql =  new StringBuilder().append("insert into T_IM_INVDBPARAM(fid,fkey,fvalue) values (")
                    .append(DB.genGlobalLongId()) .append(", 'cal_bal_update_count','0')") .toString();
        } else {
            // Stores count + 1, which matches the value returned to the caller.
            sql = "update T_IM_INVDBPARAM set fvalue='" + (count + 1) +"'  WHERE FKEY = 'cal_bal_update_count'";
        }
        DB.execute(DBRoute.of("im"), sql);
        return count + 1;
    }

    /**
     * Loads the bal_balanceinfo records with these numbers and sets custstatus to "1" when
     * disabling or "0" otherwise. It then removes each table's cached balance version, so later
     * reads do not use the old state.
     */
    private static void updateBalanceTBStatus(String[] tbNames, boolean disable) {
        QFilter fs = new QFilter("number", "in", tbNames);
        DynamicObject[] tbs = BusinessDataServiceHelper.load("bal_balanceinfo","id,custstatus",fs.toArray());
        for (DynamicObject tb : tbs) {
            tb.set("custstatus", disable ? "1" : "0");
        }
        SaveServiceHelper.update(tbs);
        for (String tbName : tbNames) {
            BalanceRuleCacheUtils.removeBalVersion(tbName);
        }
    }

}
