/*
 * Recalculates balances for one update rule over the bills matched by a serialized filter, working
 * in batches. doUpdate resolves the rule and then the filter, so a missing rule or a blank filter
 * throws before any work starts. It then reads the matching bill ids in ascending order and passes
 * them to the inherited batchUpdate in fixed-size chunks. Progress is reported after each chunk.
 */
package kd.fi.cal.business.balance.recal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.IRuleFilter;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按规则及单据条件（单据id范围）重算余额的消息任务
 */
class UpdateByBatchId extends AbstractReCalComsumer {

    /**
     * The balance entities searched for the rule, in this order; the first match wins.
     */
    private static final String[] BAL_TBS = {"cal_bal", "cal_standcost_bal"};

    private String billName;
    private String ruleId;
    private String fsStr;

    public UpdateByBatchId(Long taskId, String billName, String ruleId, String fsStr) {
        super(taskId);
        this.billName = billName;
        this.ruleId = ruleId;
        this.fsStr = fsStr;
    }

    @Override
    public void doUpdate() {
        UpdateRule rule = getRule();
        QFilter fs = getBillFilter();
        List<Object> ids = new ArrayList<>(1024);
        try (DataSet data = QueryServiceHelper.queryDataSet(getClass().getName(), billName, "id", fs.toArray(), "id asc")) {
            for (Row row : data) {
                ids.add(row.getLong("id"));
            }
        }
        int batch = getBatch();
        // The total is the number of batches, rounded up: 2500 ids with a batch size of 1000 give
        // 3.
        setTotal((ids.size() + batch - 1) / batch);
        for (int i = 0; i < ids.size(); i += batch) {
            // subList is a view of ids; it is copied into a HashSet before being passed on.
            List<Object> batchIds = ids.subList(i, Math.min(ids.size(), i + batch));
            try {
                batchUpdate(new HashSet<>(batchIds), rule);
            } catch (Exception e) {
                // The first failing batch ends the task, so later batches are skipped and the
                // final 100 percent progress is never reported.
                errorMsg.append(ExceptionUtil.parseMsg(e, 1200));
                return;
            }
            addOverCount();
            addPercent(String.format(ResManager.loadKDString("规则【%1$s】已重算【%2$s】单。", "UpdateByBatchId_0",
                    "fi-cal-business", new Object[0]), ruleId, getSuccesCount()));
        }
        // Also reached when no bills match: the total is 0 and the loop does not run.
        addPercent(100, ResManager.loadKDString("重算完成。。。", "UpdateByCostAccount_4", "fi-cal-business", new Object[0]));
    }

    /**
     * 单据条件：由消息任务上记录的序列化条件 billfs（fsStr）还原
     */
    private QFilter getBillFilter() {
        if (fsStr == null || fsStr.trim().isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("重算消息【%1$s】没有单据条件：%2$s", "UpdateByBatchId_2",
                    "fi-cal-business", new Object[0]), taskId, fsStr));
        }
        return QFilter.fromSerializedString(fsStr);
    }

    private UpdateRule getRule() {
        IRuleFilter filter = new IRuleFilter() {
            @Override
            public boolean filter(UpdateRule rule) {
                // Matches on the rule id alone.
                return ruleId.equals(rule.getId());
            }
        };
        for (String bal : BAL_TBS) {
            for (UpdateRule rule : UpdateRuleCache.getUpdateRuleByBal(bal, filter)) {
                return rule;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("余额更新规则【%s】不存在。", "UpdateByBatchId_1",
                "fi-cal-business", new Object[0]), ruleId));
    }

    @Override
    protected int getBatch() {
        return CalBalReCalCache.getBatchCount();
    }
}
