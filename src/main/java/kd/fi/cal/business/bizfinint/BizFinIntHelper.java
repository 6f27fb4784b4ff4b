/*
 * Reverses the cost-accounting side of business documents by their request ids. It finds the cost
 * records raised from the given business bill ids, deletes any vouchers tracked for them, and
 * un-audits the cost records one business entity at a time. Only when both steps succeed does it
 * release the request's Redis locks and delete its coordination-table rows. It also maps vouchers
 * to cost records and blocks features when the INV0005 parameter is enabled.
 */
package kd.fi.cal.business.bizfinint;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.business.process.inner.CalLockKeyHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.ScmParamsHelper;
import kd.fi.cal.common.helper.SyncSimpleDycHelper;
import kd.fi.cal.common.util.CommonUtils;

public class BizFinIntHelper {
    private static final Log logger = LogFactory.getLog(BizFinIntHelper.class);

    /**
     * Each request id is reversed separately against the same bill id set, so cost records and
     * vouchers are queried again for every id.
     */
    public void doReverseByReqId(Set<String> reqIds, Set<Long> reqBillIds) {
        for (String reqId : reqIds) {
            doReverseByReqId(reqId, reqBillIds);
        }
    }

    /**
     * Steps run in order (delete vouchers, un-audit, unlock, clear the coordination table), and a
     * failure stops the method early with the locks and coordination rows left in place.
     */
    public void doReverseByReqId(String reqId, Set<Long> reqBillIds) {
        Set<Long> costRecIds = new HashSet<>(16);
        Map<String, Set<Long>> bizEnityBillIdsMap = new HashMap<>(16);
        DataSet costRecDs = getCostRecDs(reqBillIds);
        // Rows are grouped by business entity so that un-auditing can run one service call per
        // entity with that entity's bill ids.
        for (Row row : costRecDs) {
            costRecIds.add(row.getLong("id"));
            Set<Long> billIds = bizEnityBillIdsMap.computeIfAbsent(row.getString("bizentityobject"),
                k -> new HashSet<>(16));
            billIds.add(row.getLong("bizbillid"));
        }
        // 查询已生成凭证的核算单及其凭证
        DynamicObjectCollection dapDycs = getHasVouCostRecIds(costRecIds);

        Set<Long> hasVouCostRecIds = new HashSet<>(16);
        Set<Long> vouIds = new HashSet<>(16);

        // A cost record with several tracked vouchers adds several voucher ids but only one cost
        // record id.
        for (DynamicObject dapDyc : dapDycs) {
            Long billId = dapDyc.getLong("sourcebillid");
            Long vouId = dapDyc.getLong("voucherid");
            hasVouCostRecIds.add(billId);
            vouIds.add(vouId);
        }

        // 如果删除凭证失败，跳过当前核算单同步
        boolean isDelVouchSucess = doDelVouch(hasVouCostRecIds, vouIds);
        if (!isDelVouchSucess) {
            return;
        }
        // Lock keys are derived from the business bill ids before the cost records are un-audited.
        List<String> curLockKeys = new CalLockKeyHelper().getCostRecBillLockKeyListByBizBill(reqBillIds);

        boolean isUnAuditSucess = doUnAuditCostRec(bizEnityBillIdsMap);
        // 如果反审核失败，跳过当前核算单同步
        if (!isUnAuditSucess) {
            return;
        }

        // 释放锁
        new BizFinIntOrderRedisLock().releaseLock(new HashSet<>(curLockKeys), Collections.singleton(reqId));
        new BizFinIntCoorTableManager().doDelInvCoorTable(reqId, reqBillIds);

    }

    /**
     * Returns null rather than an empty map for empty input. Tracker rows (sourcebillid 1, voucher
     * 9) and (2, 9) give {9: {1, 2}}.
     */
    public Map<Long, Set<Long>> getVouIdCostRecIdsMap(Set<Long> costrecIds) {
        if (costrecIds.isEmpty()) {
            return null;
        }
        Map<Long, Set<Long>> vouIdCostRecIdsMap = new HashMap<>(16);
        DynamicObjectCollection dapDycs = getHasVouCostRecIds(costrecIds);
        for (DynamicObject dapDyc : dapDycs) {
            Long billId = dapDyc.getLong("sourcebillid");
            Long vouId = dapDyc.getLong("voucherid");
            Set<Long> costRecIds = vouIdCostRecIdsMap.computeIfAbsent(vouId, k -> new HashSet<>(16));
            costRecIds.add(billId);
        }
        return vouIdCostRecIdsMap;
    }

    /**
     * 已启用业财一体化时不允许使用此功能
     */
    public void checkBizFinIntParam() {
        // Reads the INV0005 switch through ScmParamsHelper and throws when it is on.
        boolean isBizFinInt = ScmParamsHelper.isEnable("INV0005");
        if (isBizFinInt) {
            throw new KDBizException(
                ResManager.loadKDString("已启用业财一体化，实时生成凭证，不允许使用此功能。", "BizFinIntHelper_0", "fi-cal-business"));
        }
    }

    /**
     * 删除核算单生成的凭证
     */
    private boolean doDelVouch(Set<Long> hasVouCostRecIds, Set<Long> vouIds) {
        // With no tracked vouchers there is nothing to delete, so the caller continues.
        if (hasVouCostRecIds.isEmpty()) {
            return true;
        }
        // Reverse-posting and un-auditing errors are only logged and never stop the delete step;
        // only the delete result decides success.
        try {
            // 先反过账，再反审核，再删除凭证
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("ignoreValidation", "true");
            option.setVariableValue("skipCheckSpecialDataPermission", "true");
            String glVoucherEntity = "gl_voucher";
            OperationResult result = OperationServiceHelper.executeOperate("antipost", glVoucherEntity,
                vouIds.toArray(new Object[0]), option);
            String atipostOpMsg = CommonUtils.getOpErrorMsg(result);
            logger.info("业财一体化尝试反过账凭证：" + atipostOpMsg);
            result = OperationServiceHelper.executeOperate("unaudit", glVoucherEntity, vouIds.toArray(new Object[0]),
                option);
            String unauditOpMsg = CommonUtils.getOpErrorMsg(result);
            logger.info("业财一体化尝试反审核凭证：" + unauditOpMsg);
        } catch (Throwable e) {
            logger.error(e);
        }
        // The delete operation runs on the cost record sub-entity using cost record ids, not
        // voucher ids.
        String delVoucher = "deletefivoucher";
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckSpecialDataPermission", "true");
        try {
            OperationResult voucherResult = OperationServiceHelper.executeOperate(delVoucher,
                "cal_costrecord_subentity", hasVouCostRecIds.toArray(new Object[0]), option);
            String delOpErrorMsg = CommonUtils.getOpErrorMsg(voucherResult);
            // An empty error message from getOpErrorMsg counts as success; any other text, or an
            // exception, returns false.
            if (delOpErrorMsg.isEmpty()) {
                return true;
            }
            logger.info("业财一体化删除凭证失败" + delOpErrorMsg);
        } catch (Throwable e) {
            logger.error("业财一体化删除凭证失败", e);
        }
        return false;
    }

    private DynamicObjectCollection getHasVouCostRecIds(Set<Long> costRecIds) {
        // Reads the voucher tracker rows whose source bill id is one of the given cost record ids.
        QFilter filter = new QFilter("sourcebillid", "in", costRecIds);
        DynamicObjectCollection dapDycs =
            QueryServiceHelper.query("ai_daptracker", "voucherid,sourcebillid", new QFilter[] {filter});
        return dapDycs;
    }

    private DataSet getCostRecDs(Set<Long> reqBillIds) {
        QFilter bizBillIdF = new QFilter("bizbillid", "in", reqBillIds);
        // The query is tagged with this class name and passes no sort order.
        DataSet costRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
            "id,bizentityobject,bizbillid", bizBillIdF.toArray(), null);
        return costRecDs;
    }

    private boolean doUnAuditCostRec(Map<String, Set<Long>> bizEnityBillIdsMap) {
        // key：成功则为空，否则为核算单id
        Map params = new HashMap(16);
        params.put("legalCheck", "false");
        // Stops at the first entity whose call reports a failure, so entities handled earlier stay
        // un-audited.
        for (Entry<String, Set<Long>> entityBillIdEnt : bizEnityBillIdsMap.entrySet()) {
            List<DynamicObject> bizBillDycs = new SyncSimpleDycHelper()
                .buildDelBizBillDycsByCostRecord(entityBillIdEnt.getKey(), entityBillIdEnt.getValue());
            Map result = (Map)DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doServiceSync",
                new Object[] {ActionEnum.UN_AUDIT.getValue(), params,
                    bizBillDycs.toArray(new DynamicObject[0])});
            // A non-empty result map means at least one cost record failed to un-audit.
            if (!result.isEmpty()) {
                return false;
            }
        }
        return true;
    }

}
