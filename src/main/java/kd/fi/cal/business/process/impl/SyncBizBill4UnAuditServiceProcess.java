/*
 * Reverses the costing data that a business bill produced once that bill is un-audited.
 * doProcessor does nothing for a null bill or when the shared context holds buffer-pool bills.
 * Initial-balance bills have their cal_initbill rows deleted after a stop-sync check. Other bills
 * go through removeAllRecord, which reads the bill's cost records once and rejects bills from
 * earlier periods. It then un-audits and deletes dependent adjustment bills, reverses balances,
 * removes group relations, clears charge-off flags and deletes the subentity and calc bill rows,
 * in that order.
 */
package kd.fi.cal.business.process.impl;

import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordHelper;
import kd.fi.cal.business.calculate.out.CalIntimeBufferPoolHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.inner.PeriodChecker;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.StopSyncBizBillHelper;
import kd.fi.cal.common.helper.WhiteListHelper;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Relies on the inherited calProcessContext for custom parameters, the lock map and the retry
 * list, and on addErrorMsg and addLock to record per-bill outcomes.
 */
public class SyncBizBill4UnAuditServiceProcess extends AbstractBizProcessor {

    /**
     * The params argument is not read; everything the processor needs comes from billObj and
     * calProcessContext.
     */
    @Override
    public void doProcessor(Map params, DynamicObject billObj) {
        if (billObj == null){
            return;
        }
        // The unchecked cast assumes the context stores this key as a Set of bill ids; if the key
        // is absent the result is null and deletion goes ahead.
        Set<Long> bufferPoolBizBills = (Set<Long>) calProcessContext.getCustomerParams("bufferPoolBizBills");
        if (bufferPoolBizBills != null && !bufferPoolBizBills.isEmpty()) {
            return;
        }
        deleteCalBills(billObj);
    }

    /**
     * Dispatches on the entity type name of the bill, so only bills of entity im_initbill take the
     * initial-balance path.
     */
    public void deleteCalBills(DynamicObject billObj) {
        if ("im_initbill".equals(billObj.getDataEntityType().getName())){
            removeInitcalBills(billObj);
        }else{
            removeAllRecord(billObj);
        }
    }
    
    /**
     * Loads the bill's cal_initbill rows, excluding group-account rows, and asks
     * StopSyncBizBillHelper for errors keyed by bill id. A non-empty error message throws with
     * code "4" before anything is deleted.
     */
    private void removeInitcalBills(DynamicObject billObj) {
        StopSyncBizBillHelper stopSyncBizBillHelper = new StopSyncBizBillHelper();
        long bizbillid = billObj.getLong("id");
        QFilter bizBillIdF = new QFilter("bizbillid", "=", bizbillid);
        new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(bizBillIdF);
        DynamicObject[] bizbillobj = BusinessDataServiceHelper.load("cal_initbill",
                "calorg, bizbillid, bizdate, storageorgunit, accounttype, warehouse, material,bookdate", new QFilter[] {bizBillIdF});
        Map<Long, SynBillErrInfo> stopSyncBizBillMap = stopSyncBizBillHelper.getStopSynMap4InitCal(bizbillobj, false);
        if (stopSyncBizBillMap != null){
            SynBillErrInfo errInfo = stopSyncBizBillMap.get(bizbillid);
            if (errInfo != null && StringUtils.isNotEmpty(errInfo.getErrorMsg())) {
                throw new KDBizException(
                    new ErrorCode("4", errInfo.getErrorMsg()));
            }
        }
        // The delete filter gets the same non-group-account restriction as the load, so the rows
        // checked above are the ones removed.
        QFilter qs = new QFilter("bizbillid", "=", billObj.getPkValue());
        new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(qs);
        DeleteServiceHelper.delete("cal_initbill", qs.toArray());
    }
    
    /**
     * The order matters: read records, check periods, handle adjustment bills, update balances,
     * remove relations, reset charge-off, then delete rows. Any exception raised part way leaves
     * the later steps undone.
     */
    private void removeAllRecord(DynamicObject billObj){
        
        // Business types listed here mark cost records whose removal must not touch balances.
        Set<Long> bizTypeIdSet = CommonSettingHelper.getNotUpdBalBizType();
        
        QFilter bizBillIdf = new QFilter("bizbillid", "=", billObj.getPkValue());
        // The group-account filter is added to the copy, which is used only for the cost record
        // query below. bizBillIdf is what the final calc bill deletes use.
        QFilter costRecBizBillF = bizBillIdf.copy();
        new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(costRecBizBillF);
        Set<Long> recordIds = new HashSet<>(8);
        Set<Long> entryIds = new HashSet<>(256);
        Set<Long> srcBillIds = new HashSet<>(16);
        Set<Object> calBillIds = new HashSet<>(16);
        String bizObject = null;
        boolean isinitbill = false;
        // Starts true, and a single record with an excluded business type turns balance updating
        // off for the whole bill.
        boolean isUpdBal = true;
        //先获取所有核算数据的id
        boolean isChargeBill = false;
        // ids and recordIds collect the same id column; both are kept because they are handed to
        // different callees.
        Set<Long> ids = new HashSet<>(16);
        Map<Long,Integer> costRecordIdPeriodMap = new HashMap<>(16);
        Map<Long,Long> costRecordIdAcctIdMap = new HashMap<>(16);
        Map<Long,Long> costRecordIdBizBillIdMap = new HashMap<>(16);
        // Selecting entry fields yields one row per entry, so a record repeats across rows. The
        // sets remove the duplicates, and the maps are simply overwritten with identical values.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,billno,calbillid,isinitbill,ischargeoff,entry.id,entry.srcbillid,biztype,bizentityobject,period.periodyear,period.periodnumber,costaccount,bizbillid", costRecBizBillF.toArray(), null)){
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
                if (row.getBoolean("isinitbill")){//核算数据是初始化单据产生的
                    isinitbill = true;
                }
                if (row.getBoolean("ischargeoff")){//倒冲单
                    isChargeBill = true;
                }
                if (bizTypeIdSet.contains(row.getLong("biztype"))){//不需要更新余额的核算数据
                    isUpdBal = false;
                }

                recordIds.add(row.getLong("id"));
                entryIds.add(row.getLong("entry.id"));
                srcBillIds.add(row.getLong("entry.srcbillid"));
                calBillIds.add(row.getLong("calbillid"));
                // Only the first row's entity object is kept; later rows never replace it.
                if (bizObject == null) {
                    bizObject = row.getString("bizentityobject");
                }
                // Packs year and period into one comparable integer, e.g. periodyear 7 with
                // periodnumber 12 gives 7*100+12 = 712.
                costRecordIdPeriodMap.put(row.getLong("id"),row.getInteger("period.periodyear") * 100 + row.getInteger("period.periodnumber"));
                costRecordIdAcctIdMap.put(row.getLong("id"),row.getLong("costaccount"));
                costRecordIdBizBillIdMap.put(row.getLong("id"),row.getLong("bizbillid"));
            }

        }

        // Runs before any data is changed, so a bill rejected for an earlier period keeps all its
        // costing data intact.
        PeriodChecker periodChecker = new PeriodChecker();
        String beforePeriodMsg = ResManager.loadKDString("往期单据不允许反审核。", "PeriodChecker_1", "fi-cal-business");
        periodChecker.setBeforePeriodMsg(beforePeriodMsg);
        periodChecker.check(costRecordIdPeriodMap, costRecordIdAcctIdMap, costRecordIdBizBillIdMap);
        Map<Long, SynBillErrInfo> errMap = periodChecker.getErrMap();
        // Period errors are recorded per bill through addErrorMsg and the method returns normally
        // instead of throwing, letting other bills in the same run continue.
        if(errMap!= null && errMap.size()>0){
            for(Map.Entry<Long,SynBillErrInfo> entry : errMap.entrySet()){
                this.addErrorMsg(entry.getKey(), entry.getValue());
            }
            return;
        }

        //查出分组或净额分配调整单

    		dealGroupedOrAmtDiffAdjustBill(recordIds);
    		
    	//查出差异调整单
		dealDiffAdjustBill(recordIds);

        // When the context carries "nocalbill", balance reversal is skipped entirely, but the
        // deletions below still run.
        if (calProcessContext.getCustomerParams("nocalbill") == null) {
            // Balances are left alone if there are no records, if any record came from an initial
            // bill, or if any record has an excluded business type.
            if (!recordIds.isEmpty() && !isinitbill
                    && isUpdBal) {//非初始化单产生的核算数据，反审核或删除时需要更新余额
                // The new balance model reverses balances through BalanceOpInvoker with source
                // COSTRECORD_DELETE. The older models update balances only when the daily balance
                // parameter is on.
                boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                if (isNewBalance){
                    new BalanceOpInvoker().invokeCostRecordUpdateBalReverseOp(recordIds,BalanceSourceEnum.COSTRECORD_DELETE);
                }else{ //原来的老余额表,或者余额账簿余额模型
                    //如果日加权余额存在，更新余额表
                    if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DAILY_BAL)){
                        String acctId = CacheKeyUtil.getAcctId();
                        // The lock key is per account. The lock is taken only if the context's
                        // lock map lacks the key, so later bills in the same context reuse the
                        // lock already registered by addLock.
                        final String lockKey = "fi-cal-billsynclock_updatebal"+acctId;
                        DLock dlock = DLock.createReentrant(lockKey, "fi-cal-billsynclock_updatebal");
                        if (!calProcessContext.getLockMap().containsKey(lockKey)) {
                            addLock(lockKey, dlock);
                            dlock.lock();
                        }
                        // Gets both the entry ids and the record ids gathered from the query
                        // above.
                        new BalanceCalculator().updateBalance4CostRecordDel(entryIds,ids);
                    }
                }
            }

        }


        // A KDBizException with code "refresActGroupRunning" queues the bill for retry through
        // addRetryBillDyc, but it is still rethrown, so the current run fails for this bill.
        try {
    		BillGroupRelationHelper billGroupRelationHelper = new BillGroupRelationHelper();
    		billGroupRelationHelper.setDelete(true);
    		billGroupRelationHelper.setFilterGroupAcct(true);
    		billGroupRelationHelper.getAndRemoveRelations(calBillIds, true);

    		if(AcctGroupModelHelper.isBizGroupModel()) {
    			BizGroupRecordHelper bizGroupRecordHelper = new BizGroupRecordHelper();
        		bizGroupRecordHelper.setFilterGroupAcct(true);
    			// Keyed by the entity object of the first cost record; with no records found,
    			// bizObject is still null here.
    			Set<Long> bizbillids = new HashSet<>(4);
    			bizbillids.add(billObj.getLong("id"));
    			bizGroupRecordHelper.deleteBizGroupRecordUpdateCostDomin(Collections.singletonMap(bizObject, bizbillids), false);
    		}
		}catch (KDBizException e){
    	    ErrorCode errorCode = e.getErrorCode();
    	    if (errorCode!=null){
                if ("refresActGroupRunning".equals(errorCode.getCode())){
                    calProcessContext.addRetryBillDyc(billObj);
                }
            }
            throw e;
		}
        //单别倒冲
        if (isChargeBill){
            setChargeOffInfo(srcBillIds, bizObject);
        }

        //删除核算记录子表信息
        DeleteServiceHelper.delete("cal_costrecord_subentity",
                new QFilter("id", "in", recordIds).toArray());
        deleteIepBusinesstask(recordIds);
        // The biz group model keeps calc bills in cal_calbill_pk; otherwise inbound and outbound
        // calc bills live in separate entities and both are deleted.
        if(AcctGroupModelHelper.isBizGroupModel()) {
        	DeleteServiceHelper.delete("cal_calbill_pk", bizBillIdf.toArray());
        }else {
        	DeleteServiceHelper.delete("cal_incalbill", bizBillIdf.toArray());
        	DeleteServiceHelper.delete("cal_outcalbill", bizBillIdf.toArray());
        }
    }

    /**
     * Removes white-list entries of entity cal_costrecord_subentity for the given record ids.
     */
    private void deleteIepBusinesstask(Set<Long> recordIds) {
        WhiteListHelper.deleteWhiteList("cal_costrecord_subentity",new ArrayList<>(recordIds));
    }

    /**
     * Handles cost adjustment bills of create type CAL_OUT_GROUP whose entries reference these
     * records. Any such bill with a voucher throws before anything is un-audited.
     */
    protected void dealGroupedOrAmtDiffAdjustBill(Set<Long> recordIds){
    	QFilter adjustFilter = new QFilter("entryentity.invbillid", "in", recordIds);
        QFilter typeFilter = new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.CAL_OUT_GROUP.getValue());
		adjustFilter.and(typeFilter);

        DynamicObject[] costAdjustCol = BusinessDataServiceHelper.load(
        		"cal_costadjust_subentity", "id,billno,isvoucher,createtype,difftype", adjustFilter.toArray());
        Set<Long> adjustBillIds = new HashSet<>(8);
        for (DynamicObject adjustBill : costAdjustCol) {
            adjustBillIds.add(adjustBill.getLong("id"));
            if (adjustBill.getBoolean("isvoucher")) {
                String typeName = CostAdjustBilCreateTypeEnum.CAL_OUT_GROUP.getDesc();
                // The variable named createtype actually holds difftype. Order, fee and other
                // differences get their own label, and any other value keeps the group
                // description.
                String createtype = adjustBill.getString("difftype");
                if (CostAdjustBillDiffTypeEnum.ORDER_DIFF.getValue().equals(createtype)) {
                    typeName = CostAdjustBillDiffTypeEnum.ORDER_DIFF.getDesc();
                } else if (CostAdjustBillDiffTypeEnum.FEE_DIFF.getValue().equals(createtype)) {
                    typeName = CostAdjustBillDiffTypeEnum.FEE_DIFF.getDesc();
                } else if (CostAdjustBillDiffTypeEnum.OTHER_DIFF.getValue().equals(createtype)) {
                    typeName = CostAdjustBillDiffTypeEnum.OTHER_DIFF.getDesc();
                }
                String msg = String.format(ResManager.loadKDString("存在已生成凭证的“%1$s”的成本调整单“%2$s”,不允许反审核。",
                		        "SyncBizBill4UnAuditServiceProcess_10", "fi-cal-business"),typeName, adjustBill.getString("billno"));
                throw new KDBizException(msg);
            }
        }
        
        //去掉缓冲池单据
        adjustBillIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_costadjust_subentity",adjustBillIds);

        if (!adjustBillIds.isEmpty()) {
            // The same option, with unwriteoff "1" and validation ignored, is reused for the
            // delete call below.
            OperateOption option = OperateOption.create();
            option.setVariableValue("unwriteoff", "1");
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("ignoreValidation", "true");
            OperationResult result =
                    OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity", adjustBillIds.toArray(new Object[adjustBillIds.size()]), option);
            // The failure message joins the overall message with every error or validation
            // message, then throws. Bills already un-audited are not restored here.
            if (!result.isSuccess()) {
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append(result.getMessage());
                for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
                    OperateInfo operror = (OperateInfo) error;
                    errorMsg.append(operror.getMessage());
                }
                String msgString =
                        String.format(ResManager.loadKDString("反审核成本调整单失败：%1$s", "SyncBizBill4UnAuditServiceProcess_5", "fi-cal-business"),
                                errorMsg.toString());
                throw new KDBizException(msgString);
            }
            // The ids are filtered against the buffer pool again after un-audit, and only the
            // remaining bills are deleted; an empty result returns without deleting.
            adjustBillIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_costadjust_subentity",adjustBillIds);
            if (adjustBillIds.isEmpty()){
                return;
            }

            OperationResult result1 = OperationServiceHelper.executeOperate("delete", "cal_costadjust_subentity", adjustBillIds.toArray(new Object[adjustBillIds.size()]), option);
            if (!result1.isSuccess()) {
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append(result1.getMessage());
                for (IOperateInfo error : result1.getAllErrorOrValidateInfo()) {
                    OperateInfo operror = (OperateInfo) error;
                    errorMsg.append(operror.getMessage());
                }
                String msgString =
                        String.format(ResManager.loadKDString("删除成本调整单失败：%1$s", "SyncBizBill4UnAuditServiceProcess_6", "fi-cal-business"),
                                errorMsg.toString());
                throw new KDBizException(msgString);
            }
        }
    }
    
    /**
     * Same un-audit-then-delete flow as the method above, but for standard cost difference bills
     * of any create type except DIFF_SHARE. It adds the billSyncUnAudit option and reuses the cost
     * adjustment failure texts _5 and _6.
     */
    protected void dealDiffAdjustBill(Set<Long> recordIds){
    	QFilter adjustFilter = new QFilter("entryentity.invbillid", "in", recordIds);
        QFilter typeFilter = new QFilter("createtype", "<>", CostAdjustBilCreateTypeEnum.DIFF_SHARE.getValue());
		adjustFilter.and(typeFilter);

        DynamicObject[] costAdjustCol = BusinessDataServiceHelper.load(
        		"cal_stdcostdiffbill", "id,billno,isvoucher", adjustFilter.toArray());
        Set<Long> adjustBillIds = new HashSet<>(8);
        for (DynamicObject adjustBill : costAdjustCol) {
            adjustBillIds.add(adjustBill.getLong("id"));
            // One vouchered difference bill blocks the whole un-audit, naming that bill's number
            // in the message.
            if (adjustBill.getBoolean("isvoucher")) {
                String msg = String.format(ResManager.loadKDString("存在已生成凭证的标准成本差异单“%1$s”，不允许反审核。",
                		        "SyncBizBill4UnAuditServiceProcess_12", "fi-cal-business"), adjustBill.getString("billno"));
                throw new KDBizException(msg);
            }
        }
        
        //去掉缓冲池单据
        adjustBillIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_stdcostdiffbill",adjustBillIds);

        if (!adjustBillIds.isEmpty()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("unwriteoff", "1");
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("billSyncUnAudit", "true");
            option.setVariableValue("ignoreValidation", "true");
            OperationResult result =
                    OperationServiceHelper.executeOperate("unaudit", "cal_stdcostdiffbill", adjustBillIds.toArray(new Object[adjustBillIds.size()]), option);
            if (!result.isSuccess()) {
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append(result.getMessage());
                for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
                    OperateInfo operror = (OperateInfo) error;
                    errorMsg.append(operror.getMessage());
                }
                String msgString =
                        String.format(ResManager.loadKDString("反审核成本调整单失败：%1$s", "SyncBizBill4UnAuditServiceProcess_5", "fi-cal-business"),
                                errorMsg.toString());
                throw new KDBizException(msgString);
            }
            // The ids are filtered against the buffer pool a second time before deletion, matching
            // the cost adjustment flow.
            adjustBillIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_stdcostdiffbill",adjustBillIds);
            if (adjustBillIds.isEmpty()){
                return;
            }

            OperationResult result1 = OperationServiceHelper.executeOperate("delete", "cal_stdcostdiffbill", adjustBillIds.toArray(new Object[adjustBillIds.size()]), option);
            if (!result1.isSuccess()) {
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append(result1.getMessage());
                for (IOperateInfo error : result1.getAllErrorOrValidateInfo()) {
                    OperateInfo operror = (OperateInfo) error;
                    errorMsg.append(operror.getMessage());
                }
                String msgString =
                        String.format(ResManager.loadKDString("删除成本调整单失败：%1$s", "SyncBizBill4UnAuditServiceProcess_6", "fi-cal-business"),
                                errorMsg.toString());
                throw new KDBizException(msgString);
            }
        }
    }

    /**
     * Uses only the first id that the HashSet iterator returns, so with several source bills the
     * one chosen is not defined. The caller guarantees the set is not empty.
     */
    private void setChargeOffInfo(Set<Long> srcBillIdSet, String bizObject){
        Long srcBillId = srcBillIdSet.iterator().next();
        String updateInCalBillSql = "update t_cal_incalbill set fischargeoffed = ? where fbizentityobjectid = ? and fbizbillid = ?";
        String updateOutCalBillSql = "update t_cal_outcalbill set fischargeoffed = ? where fbizentityobjectid = ? and fbizbillid = ?";
        String updateCostRecordSql = "update t_cal_calcostrecord set fischargeoffed = ? where fbizentityobjectid = ? and fbizbillid = ?";
        List<Object[]> updateParams = new ArrayList<>(16);
        // A single parameter row resets fischargeoffed to "0" for the entity object and source
        // bill. The size check that follows is therefore always true.
        updateParams.add(new Object[]{"0",bizObject,srcBillId});
        if (updateParams.size() > 0) {
            // The same parameters clear the flag in the inbound calc bill, outbound calc bill and
            // cost record tables, all on the costing database route.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateInCalBillSql, updateParams);
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateOutCalBillSql, updateParams);
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCostRecordSql, updateParams);
        }
    }

}
