/*
 * Deletes the discharge vouchers that cost accounting generated for one cost account and period,
 * and restores the cost records behind them. Link rows in cal_voucher are read first to find each
 * gl_voucher id and the cost-record id stored with it. Each voucher is then unaudited if needed,
 * deleted and stripped of its ai_daptracker rows in one new transaction. Only after that succeeds
 * does a second new transaction drop its cal_voucher links and reset the cost records. Failures
 * are reported through addErrorMsg and the loop moves on to the next voucher.
 */
package kd.fi.cal.business.process.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;

/**
 * 删除冲回凭证
 */
public class DeleteDischargeVoucherProcess extends AbstractBizProcessor {
    /**
     * Expects params to carry curPeriod and costAccount ids; the period and account numbers are
     * only used to build error messages.
     */
    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) {
        Object curPeriodId = params.get("curPeriod");
        Object costAccountId = params.get("costAccount");
        DynamicObject curPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, "bd_period");
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name,number", new QFilter[]{
                new QFilter("id", QCP.equals, costAccountId)
        });
        // 查询冲回凭证
        QFilter voucherFilter = new QFilter("periodid", QCP.equals, curPeriodId);
        // Together with the period and cost account, these fixed codes pick out only the
        // discharge-voucher link rows.
        voucherFilter.and("vouchertype", QCP.equals, "C");
        voucherFilter.and("createmode", QCP.equals, 1);
        voucherFilter.and("dischargetype", QCP.equals, "B");
        voucherFilter.and("vouchersource", QCP.equals, "B");
        voucherFilter.and("costaccount", QCP.equals, costAccountId);
        // 查询临时凭证ID和生成凭证ID关联关系
        Map<Long, Long> tempVoucherIdMap = new HashMap<>();
        // The map is keyed by the generated voucher id, so if several link rows share one
        // voucherid the last row read wins; the set removes duplicate ids before loading.
        Set<Long> dischargeVoucherIdSet = new HashSet<>();
        try (
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_voucher", "costrecordid,voucherid", new QFilter[]{voucherFilter}, null)) {
            for (Row row : dataSet) {
                long tempVoucherId = row.getLong("costrecordid");
                long dischargeVoucherId = row.getLong("voucherid");
                tempVoucherIdMap.put(dischargeVoucherId, tempVoucherId);
                dischargeVoucherIdSet.add(dischargeVoucherId);
            }
        }
        // With no matching link rows there is nothing to delete or reset.
        if (dischargeVoucherIdSet.isEmpty()) {
            return;
        }
        // 批量加载凭证
        MainEntityType voucherEntityType = EntityMetadataCache.getDataEntityType("gl_voucher");
        // Loads full gl_voucher objects; an id with no existing voucher simply yields no element,
        // so it is skipped.
        DynamicObject[] vouchers = BusinessDataServiceHelper.load(dischargeVoucherIdSet.toArray(), voucherEntityType);
        for (DynamicObject dischargeVoucher : vouchers) {
            // This prefix names the account, period and voucher number and starts every error
            // message for this voucher.
            String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”期间“%2$s”反结账，冲回凭证“%3$s”删除失败。",
                    "DeleteDischargeVoucherProcess_6", "fi-cal-business",
                    new Object[0]), costAccount.getString("number"), curPeriod.getString("number"), dischargeVoucher.getString("billno"));
            // A new transaction per voucher means that a rollback here undoes only this voucher's
            // work.
            try (

                    TXHandle handle = TX.requiresNew()) {
                try {
                    String billStatus = dischargeVoucher.getString("billstatus");
                    // A voucher in status C is unaudited before the delete is attempted.
                    if ("C".equals(billStatus)) {
                        OperationResult result = OperationServiceHelper
                                .executeOperate("unaudit", "gl_voucher", new DynamicObject[]{dischargeVoucher});
                        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                        if (!errors.isEmpty()) {
                            for (IOperateInfo iOperateInfo : errors) {
                                OperateInfo operror = (OperateInfo) iOperateInfo;
                                String msg1 = String.format(
                                        ResManager.loadKDString("%1$s（凭证反审核失败）%2$s",
                                                "DeleteDischargeVoucherProcess_4", "fi-cal-business",
                                                new Object[0]),
                                        msg, operror.getMessage());
                                this.addErrorMsg(msg1);
                            }
                            // Skips the delete and the whole cost-side transaction, so the link
                            // rows and cost records for this voucher stay as they were.
                            continue;
                        }
                    }
                    OperateOption op = OperateOption.create();
                    // These option variables are passed to the delete operation together with the
                    // voucher id.
                    op.setVariableValue("mechanism", "true");
                    op.setVariableValue("ignoreDapValidator", "true");
                    OperationResult result = OperationServiceHelper
                            .executeOperate("delete", "gl_voucher", new Object[]{dischargeVoucher.getLong("id")}, op);
                    List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                    if (!errors.isEmpty()) {
                        for (IOperateInfo iOperateInfo : errors) {
                            OperateInfo operror = (OperateInfo) iOperateInfo;
                            String msg2 = String.format(
                                    ResManager.loadKDString("%1$s（凭证删除失败）%2$s", "DeleteDischargeVoucherProcess_5",
                                            "fi-cal-business", new Object[0]),
                                    msg, operror.getMessage());
                            this.addErrorMsg(msg2);
                        }
                        // Rolls back this voucher's transaction and skips the cost-side cleanup,
                        // so the cost records still point to the voucher.
                        handle.markRollback();
                        continue;
                    }
                    // Tracker rows are removed in the same transaction as the delete, so a later
                    // rollback undoes both together.
                    deleteDapTracks(dischargeVoucher);
                } catch (Exception ex) {
                    // Any exception rolls back the unaudit, delete and tracker removal for this
                    // voucher and records the cause after the message prefix.
                    handle.markRollback();
                    this.addErrorMsg(msg + this.getErrorMsg(ex));
                    continue;
                }
            }
            // Runs in its own transaction only after the voucher transaction closed without an
            // error skip, so a failure here cannot bring back the deleted voucher.
            try (TXHandle costHandle = TX.requiresNew()) {
                try {
                    deleteCalVoucher(dischargeVoucher);
                    // Every loaded id came from the map's keys, so the lookup is never null; for
                    // example, voucher 1001 read with costrecordid 5 leads to handleCostRecord(5).
                    handleCostRecord(tempVoucherIdMap.get(dischargeVoucher.getLong("id")));
                } catch (Exception ex) {
                    costHandle.markRollback();
                    this.addErrorMsg(msg + this.getErrorMsg(ex));
                }
            }
        }
    }

    /**
     * Removes every cal_voucher link row that points at this voucher's id.
     */
    private void deleteCalVoucher(DynamicObject voucher) {
        QFilter voucherFilter = new QFilter("voucherid", QCP.equals, voucher.getLong("id"));
        DeleteServiceHelper.delete("cal_voucher", new QFilter[]{voucherFilter});
    }

    /**
     * The id passed in was stored as costrecordid on the discharge link, but here it is matched
     * against voucherid, and the costrecordid values of those rows name the cost records to reset.
     */
    private void handleCostRecord(long tempVoucherId) {
        QFilter voucherFilter = new QFilter("voucherid", QCP.equals, tempVoucherId);
        Set<Long> costRecordIdSet = new HashSet<>();
        try (
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_voucher", "costrecordid,voucherid", new QFilter[]{voucherFilter}, null)) {
            for (Row row : dataSet) {
                costRecordIdSet.add(row.getLong("costrecordid"));
            }
        }
        // If no rows link to that id, no cost record is changed.
        if (costRecordIdSet.isEmpty()) {
            return;
        }

        DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord",
                "id,isvoucher,issplit,istempvoucher,isdischargevoucher,dischargevouchernum,dischargevoucherid",
                new QFilter[]{new QFilter("id", QCP.in, costRecordIdSet)});
        // Records that are not split get isvoucher and istempvoucher set to true again; every
        // loaded record has its discharge flag, number and id cleared.
        for (DynamicObject costRecord : costRecords) {
            boolean isSplit = costRecord.getBoolean("issplit");
            if (!isSplit) {
                costRecord.set("istempvoucher", true);
                costRecord.set("isvoucher", true);
            }
            costRecord.set("isdischargevoucher", false);
            costRecord.set("dischargevouchernum", null);
            costRecord.set("dischargevoucherid", null);
        }
        // All changed records are saved in one call, inside the caller's cost-side transaction.
        SaveServiceHelper.save(costRecords);
    }

    /**
     * 删除凭证对应的 ai_daptracker 记录
     */
    private void deleteDapTracks(DynamicObject voucher) {

        // Matches on the voucher id, so every tracker row for this voucher is deleted.
        QFilter voucherFilter = new QFilter("voucherid", QCP.equals, voucher.getLong("id"));
        DeleteServiceHelper.delete("ai_daptracker", new QFilter[]{voucherFilter});
    }
}
