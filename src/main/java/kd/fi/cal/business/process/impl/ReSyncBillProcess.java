/*
 * Re-synchronises business bills with cost accounting. The selected bills are first checked
 * through the ReSyncService check service. Bills that already have a non-split cost record in
 * status B or C are reversed (un-audited), and bills whose own status is C get the audit action
 * again. Both actions run through CalProcessHandle, each under its own new transaction handle, and
 * addErrors turns any reported error into a KDBizException that stops the run. The id-to-bill map,
 * the two work lists and the per-action map are instance state filled during a reSync call, and
 * business-group records and material write-off are then triggered on a best-effort basis.
 */
package kd.fi.cal.business.process.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.service.CalProcessHandle;
import kd.fi.cal.business.service.CalProcessReExcuteHandle;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 重新同步
 */
public class ReSyncBillProcess extends AbstractBizProcessor {

    private static final Log logger = LogFactory.getLog(ReSyncBillProcess.class);

    /**
     * Bills to un-audit and bills to audit again, both filled by prepareData; one bill can be in
     * both lists because the two tests there are independent.
     */
    private final List<DynamicObject> unAuditBizBillDycs = new ArrayList(16);
    private final List<DynamicObject> auditBizBillDycs = new ArrayList(16);
    /**
     * 是否记录详细日志
     */
    private boolean recordDetailLog = false;

    /**
     * Keyed by ActionEnum value (UN_AUDIT or AUDIT), it mirrors the two lists for callers of
     * getOpBillDycMap.
     */
    private Map<String, List<DynamicObject>> opBillDycMap = new HashMap(16);
    /**
     * Maps primary key to bill so that error messages can be tied back to a bill and its bill
     * number.
     */
    private Map<Long, DynamicObject> billIdDycMap = new HashMap(16);

    /**
     * A null or empty bill array is a no-op, and detail logging is switched on only when the
     * recorddetaillog parameter equals the exact string TRUE.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) throws Exception {
        if (bizBills == null || bizBills.length < 1) {
            return;
        }
        Long currtime = System.currentTimeMillis();
        logger.info("ReSyncBillProcess-开始重新同步：" + currtime);
        if (params != null && params.get("recorddetaillog") != null && params.get("recorddetaillog").equals("TRUE")) {
            this.recordDetailLog = true;
        }
        reSync(bizBills);
        logger.info("ReSyncBillProcess-结束重新同步：" + (System.currentTimeMillis() - currtime));
    }

    /**
     * The order matters: the check runs first so that an invalid bill aborts the run before any
     * reversal, and the reversal runs before the audit so the audit rebuilds what was just
     * removed.
     */
    public void reSync(DynamicObject[] bizBillDycs) throws Exception {
        Set<Long> bizBillIds = new HashSet(16);
        for (DynamicObject item : bizBillDycs) {
            bizBillIds.add((Long) item.getPkValue());
            billIdDycMap.put((Long) item.getPkValue(), item);
        }
        logger.info("ReSyncBillProcess-重新同步单据ids：" + bizBillIds);
        // Throws through addErrors if the check service reports any bill, so in that case no bill
        // is touched.
        beforeCheck(bizBillIds);
        if (bizBillDycs.length < 1) {
            return;
        }
        prepareData(bizBillIds, bizBillDycs);
        // 处理业务流程完成的需取消审核的单据
        List<ErrorMsg> revErrorMsgs = doReverse(unAuditBizBillDycs.toArray(new DynamicObject[0]));
        // Drops any bill whose reversal reported an error from the audit list, so that bill is not
        // synced again.
        removeErrorBillDycs(revErrorMsgs, auditBizBillDycs);
        // 记录业务成组批次关系
        if (AcctGroupModelHelper.isBizGroupModel()) {
            createBizGroupRecord(auditBizBillDycs);
        }
        // 进行重新同步
        doSync(auditBizBillDycs.toArray((new DynamicObject[0])));
        // Material write-off uses the entity name of the first bill for all ids, so the batch is
        // taken to be of one bill type; a failure here is only logged, and the sync result stays
        // in place.
        try {
            if (auditBizBillDycs != null && auditBizBillDycs.size() > 0) {
                Set<Long> billIds = new HashSet<>(16);
                for (DynamicObject auditBizBillDyc : auditBizBillDycs) {
                    long auditBizBillId = auditBizBillDyc.getLong("id");
                    billIds.add(auditBizBillId);
                }
                String entityName = auditBizBillDycs.get(0).getDataEntityType().getName();
                // 自动触发材料补偿核销
                new CalProcessReExcuteHandle().autoMatWriteOff(entityName, billIds);
            }
        } catch (Throwable e) {
            logger.error("自动补偿材料核销", e);
        }
    }

    /**
     * Groups bill ids by entity name and passes the map on: two bills of type A and one of type B
     * give {A:[id1,id2], B:[id3]}; a failure is only logged.
     */
    private void createBizGroupRecord(List<DynamicObject> auditBizBillDycs) {
        // 单据分组
        Map<String, Set<Long>> formId2BizbillidMap = new HashMap(4);
        for (DynamicObject auditBizBillDyc : auditBizBillDycs) {
            String formid = auditBizBillDyc.getDataEntityType().getName();
            Set<Long> bizbillids = formId2BizbillidMap.computeIfAbsent(formid, k -> new HashSet(4));
            bizbillids.add(auditBizBillDyc.getLong("id"));
        }
        try {
            // 自动触发生成单据关系记录
            BizGroupRecordHelper.createBizGroupRecord(formId2BizbillidMap);
        } catch (Throwable e) {
            logger.error("自动补偿生成业务成组关系记录", e);
        }
    }

    /**
     * Calls the ReSyncService check with nocheckacct set to TRUE; each returned entry is a bill id
     * with its message, and an empty map means every bill passed.
     */
    private void beforeCheck(Set<Long> bizBillIds) {
        Map paras = new HashMap(16);
        paras.put("nocheckacct", "TRUE");
        Map<Long, String> checkBillIdMsgMap = (Map<Long, String>) DispatchServiceHelper.invokeBizService(
                "fi", "cal", "ReSyncService", "check", new Object[]{"", bizBillIds, paras});
        List<ErrorMsg> beforeCheckMsgs = new ArrayList(16);
        for (Map.Entry<Long, String> checkBillIdMsgEntry : checkBillIdMsgMap.entrySet()) {
            Long billId = checkBillIdMsgEntry.getKey();
            ErrorMsg error = new ErrorMsg();
            error.setErrorMsg(checkBillIdMsgEntry.getValue());
            error.setObject(billIdDycMap.get(billId));
            error.setId(billId);
            error.setErrorType("3");
            beforeCheckMsgs.add(error);
        }
        // addErrors throws as soon as this list is non-empty, using the un-audit action key.
        addErrors(ActionEnum.UN_AUDIT.getValue(), beforeCheckMsgs);
    }

    /**
     * Finds the bills that need reversal from their cost records, skipping records created by
     * splitting, since split calculation does its own un-audit and audit.
     */
    private void prepareData(Collection<Long> bizBillIds, DynamicObject[] bizBillDycs) {
        QFilter bizBillIdF = new QFilter("bizbillid", "in", bizBillIds);
        QFilter isSpritCreateF = new QFilter("issplitcreate", "=", Boolean.FALSE);
        Set<Long> unAuditBizBillIds = new HashSet(16);
        // 分拆算同时取消审核和审核，限定为非分拆产生的业务单
        try (DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "billstatus,bizbillid", new QFilter[]{bizBillIdF, isSpritCreateF}, null)) {
            for (Row row : costRecordDs) {
                String billStatus = row.getString("billstatus");
                long bizBillId = row.getLong("bizbillid");
                // Cost record status B and status C both mark the bill for reversal; any other
                // status leaves it alone.
                if ("B".equals(billStatus)) {
                    unAuditBizBillIds.add(bizBillId);
                } else if ("C".equals(billStatus)) {
                    unAuditBizBillIds.add(bizBillId);
                }
            }
        }

        for (DynamicObject item : bizBillDycs) {
            if (unAuditBizBillIds.contains(item.getLong("id"))) {
                unAuditBizBillDycs.add(item);
                List<DynamicObject> billDycs = opBillDycMap.computeIfAbsent(ActionEnum.UN_AUDIT.getValue(), k -> new ArrayList(16));
                billDycs.add(item);
            }
            // Re-audit depends on the bill's own status C, not on its cost record, so a status-C
            // bill without a cost record is audited without being reversed first.
            if ("C".equals(item.getString("billstatus"))) {
                auditBizBillDycs.add(item);
                List<DynamicObject> audiBillDycs = opBillDycMap.computeIfAbsent(ActionEnum.AUDIT.getValue(), k -> new ArrayList(16));
                audiBillDycs.add(item);
            }
        }
    }

    /**
     * Removes bills in place through the iterator, matching them by bill id.
     */
    private void removeErrorBillDycs(List<ErrorMsg> errorMsgs, List<DynamicObject> bizBillDycs) {
        Set<Long> errorBizBillIds = new HashSet(16);
        for (ErrorMsg item : errorMsgs) {
            errorBizBillIds.add(item.getId());
        }
        Iterator<DynamicObject> submitBizBillsItr = bizBillDycs.iterator();
        while (submitBizBillsItr.hasNext()) {
            DynamicObject bizBillDyc = submitBizBillsItr.next();
            if (errorBizBillIds.contains(bizBillDyc.getLong("id"))) {
                submitBizBillsItr.remove();
            }
        }
    }

    /**
     * Runs the un-audit action under a new transaction handle; the parameters turn off retry,
     * locking and the legal check for this call.
     */
    private List<ErrorMsg> doReverse(DynamicObject[] unAuditBizBillDycs) {
        List<ErrorMsg> errorList = new ArrayList(16);
        TXHandle tx = TX.requiresNew();
        try {
            Map params = new HashMap<>(16);
            params.put("noretry", "TRUE");
            params.put("nolock", "TRUE");
            params.put("legalCheck","false");
            CalProcessHandle calProcessHandle = new CalProcessHandle(ActionEnum.UN_AUDIT.getValue(), params, unAuditBizBillDycs);
            calProcessHandle.handle();
            Map<Long, ErrorMsg> errorBillIdMsgMap = calProcessHandle.getErrorBillIdMsgMap();
            errorList.addAll(errorBillIdMsgMap.values());
            // When any bill failed, this throws into the catch, which marks the transaction for
            // rollback and rethrows, so the reversal of the whole batch is undone.
            addErrors(ActionEnum.UN_AUDIT.getValue(), errorList);
        } catch (Throwable t) {
            tx.markRollback();
            throw t;
        } finally {
            // The handle is closed in every case, ending this transaction before the sync step
            // opens its own.
            tx.close();
        }
        return errorList;
    }

    /**
     * Follows the same pattern as doReverse, but with the audit action and without the legalCheck
     * flag; errors roll back the audit batch and propagate to reSync.
     */
    private List<ErrorMsg> doSync(DynamicObject[] auditBizBillDycs) throws Exception {
        List<ErrorMsg> errorList = new ArrayList(16);
        TXHandle tx = TX.requiresNew();
        try {
            Map params = new HashMap(16);
            params.put("noretry", "TRUE");
            params.put("nolock", "TRUE");
            CalProcessHandle calProcessHandle = new CalProcessHandle(ActionEnum.AUDIT.getValue(), params, auditBizBillDycs);
            calProcessHandle.handle();
            Map<Long, ErrorMsg> errorBillIdMsgMap = calProcessHandle.getErrorBillIdMsgMap();
            errorList.addAll(errorBillIdMsgMap.values());
            addErrors(ActionEnum.AUDIT.getValue(), errorList);
        } catch (Throwable t) {
            tx.markRollback();
            throw t;
        } finally {
            tx.close();
        }
        return errorList;
    }

    /**
     * Joins messages as billno：message; for each entry, so bills 001 with x and 002 with y give
     * 001：x;002：y once the trailing separator is cut. Every entry appends at least the separator,
     * so any non-empty list ends in a throw, and only an empty list reaches the base addErrors.
     */
    public void addErrors(String opKey, List<ErrorMsg> msgs) {
        StringBuilder sb = new StringBuilder();
        String billNoField = null;
        boolean isAllLogWarn = true;
        boolean isSysError = false;
        for (ErrorMsg item : msgs) {
            // isAllLogWarn stays true only if every error type is 5, and any type 4 sets
            // isSysError.
            if (!"5".equals(item.getErrorType())) {
                isAllLogWarn = false;
            }
            if ("4".equals(item.getErrorType())) {
                isSysError = true;
            }
            DynamicObject billDyc = billIdDycMap.get(item.getId());
            if (billDyc != null) {
                // The field name is taken from the first matched bill that has a billno property;
                // messages before that, or with no matching bill, get no prefix.
                if (billNoField == null && billDyc.getDataEntityType().getProperties().containsKey("billno")) {
                    billNoField = "billno";
                }
                if (billNoField != null) {
                    sb.append(billDyc.getString(billNoField));
                    sb.append("：");
                }
            }
            sb.append(item.getErrorMsg());
            sb.append(";");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            //计算有抛错的时候，根据日志级别抛错
            if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
                // With the in-time split-entry calculation parameter on, the error is always
                // raised with code 5, whatever the types are.
                isAllLogWarn = true;
            }
            // Code precedence is 5 first, then 4, else a plain exception: types 3 and 4 give code
            // 4, types 5 and 5 give code 5, and types 3 and 5 give a plain exception.
            if (isAllLogWarn) {
                throw new KDBizException(new ErrorCode("5", sb.toString()), new Object[0]);
            }
            if (isSysError) {
                throw new KDBizException(new ErrorCode("4", sb.toString()), new Object[0]);
            }
            throw new KDBizException(sb.toString());
        }
        addErrors(msgs);
    }

    /**
     * Returns the live field itself, which holds data only after prepareData has run.
     */
    public Map<String, List<DynamicObject>> getOpBillDycMap() {
        return opBillDycMap;
    }

}
