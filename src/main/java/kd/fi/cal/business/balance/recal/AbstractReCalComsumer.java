/*
 * Base for balance-recalculation consumers. Subclasses implement doUpdate and the batch size, and
 * call batchUpdate for each batch of bill ids. Progress comes from total and overCount and is
 * written with the growing log to CalBalReCalCache under taskId.
 */
package kd.fi.cal.business.balance.recal;

import java.util.Set;

import kd.bos.biz.balance.engine.BalanceUpdateManager;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 余额重算消息的消费基类：按规则分批重算单据对余额的更新，记录进度、成功数与错误
 */
abstract class AbstractReCalComsumer {

    protected Long taskId;
    protected StringBuilder errorMsg = new StringBuilder();
    private int succesCount;
    private int total;
    private int overCount;
    private StringBuilder log = new StringBuilder();

    protected AbstractReCalComsumer(Long taskId) {
        this.taskId = taskId;
    }

    /** 执行重算 */
    public abstract void doUpdate();

    /** 每批重算的单据数 */
    protected abstract int getBatch();

    /**
     * 在独立事务中按规则重算一批单据
     */
    protected void batchUpdate(Set<Object> billIds, UpdateRule rule) {
        // Each batch runs in its own new transaction, so a failure rolls back only that batch. The
        // exception is rethrown to the caller, and the success count is not increased.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                BalanceUpdateManager.doReUpdate(billIds, rule);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        succesCount += billIds.size();
    }

    protected void setTotal(int total) {
        this.total = total;
    }

    protected void addOverCount() {
        overCount++;
    }

    protected void addPercent(String msg) {
        // Percent is capped at 99, and is 0 when total is not positive. For example, total 8 and
        // overCount 3 give 300/8 = 37.
        int percent = total <= 0 ? 0 : Math.min(99, overCount * 100 / total);
        addPercent(percent, msg);
    }

    protected void addPercent(int percent, String msg) {
        // The log keeps growing, and every call writes the whole log to the cache again.
        log.append("\r\n").append(percent).append("%-").append(msg);
        CalBalReCalCache.setTaskPercent(taskId, percent, log.toString());
    }

    public StringBuilder getErrorMsg() {
        return errorMsg;
    }

    public int getSuccesCount() {
        return succesCount;
    }
}
