/*
 * Blocks the unaudit of business bills whose cost records have already taken part in fee
 * estimation or fee sharing. The incoming bills lead to their cost records. The cost record ids
 * are matched against cost adjust bills created as fee estimates or as fee shares. The records'
 * bill entry ids are matched against new-style fee share records. Each hit adds an error message
 * keyed by the source bill.
 */
package kd.fi.cal.business.process.impl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;

/**
 * 成本核算参与费用暂估、费用分摊时，反审核校验
 * 
 */
public class CheckFeeProcess extends AbstractBizProcessor {

    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) {
        // The incoming bills' primary keys serve as the bizbillid filter, so only cost records
        // produced from these bills are loaded.
        Set<Object> bizBillPkSet = new HashSet(bizBills.length);
        for(DynamicObject bizBill:bizBills) {
            bizBillPkSet.add(bizBill.getPkValue());
        }
        // Only the fields read later are loaded: the record id, bill number, bill link, each
        // entry's bill entry id, and the ids of the two sub-entry collections whose non-emptiness
        // signals estimate or share use.
        DynamicObject[] costrecordArr = BusinessDataServiceHelper.load("cal_costrecord", "id,billno,bizbillid,entry.bizbillentryid,subentryentity.id,subentryentityest.id",
            new QFilter("bizbillid", "in", bizBillPkSet).toArray());
        
        Set<Object> costRecordSet = new HashSet(costrecordArr.length);
        Set<Long> bizBillEntryId = new HashSet(16);
        // One pass collects the record ids for the adjust bill queries and the bill entry ids for
        // the new fee share query.
        for(DynamicObject costrecord:costrecordArr) {
            costRecordSet.add(costrecord.getPkValue());
            DynamicObjectCollection entryCol = costrecord.getDynamicObjectCollection("entry");
            for(DynamicObject entryRow:entryCol) {
                bizBillEntryId.add(entryRow.getLong("bizbillentryid"));
            }
        }
        // 判断是否参与费用暂估
        Set<Long> estimateSet = new HashSet(4);
        // Finds adjust bills of the fee estimate create type whose entries point at one of these
        // cost records through invbillid. The DataSet is closed in finally even if iteration
        // throws.
        DataSet feeEstimate = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costadjustbill", "entryentity.invbillid", 
        		new QFilter("entryentity.invbillid", "in", costRecordSet)
        	.and("createtype", "=", CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue()).toArray(), null);
        try {
        	for(Row r:feeEstimate) {
        		estimateSet.add(r.getLong("entryentity.invbillid"));
        	}
        }finally {
        	if(feeEstimate != null) {
        		feeEstimate.close();
        	}
        }
        
        // 判断是否参与 费用分摊 
        Set<Long> costrecordIdS = new HashSet(4);
        // Same query as above, but for the fee share create type.
        DataSet feeshar = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costadjustbill", "entryentity.invbillid", 
        		new QFilter("entryentity.invbillid", "in", costRecordSet)
        	.and("createtype", "=", CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue()).toArray(), null);
        try {
        	for(Row r:feeshar) {
        		costrecordIdS.add(r.getLong("entryentity.invbillid"));
        	}
        }finally {
        	if(feeshar != null) {
        		feeshar.close();
        	}
        }
        
        
        // 费用分摊（新）
        Set<Long> feeShareBillEntry = new HashSet(4);
        // Only rows with ismianbill "0" count, and they are matched by bill entry id rather than
        // by cost record id.
        DataSet feeshare_newrecord = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_feeshare_newrecord", "entry.bizbillentryid", 
        		new QFilter("entry.bizbillentryid", "in", bizBillEntryId).and("entry.ismianbill", "=", "0").toArray(), null);
        try {
        	for(Row r:feeshare_newrecord) {
        		feeShareBillEntry.add(r.getLong("entry.bizbillentryid"));
        	}
        	
        }finally {
        	if(feeshare_newrecord != null) {
        		feeshare_newrecord.close();
        	}
        }
        
        // The new fee share check uses continue, so one record can get one message per matching
        // entry row. The estimate and share checks use break, so the first hit ends that record.
        // For example, entry A found in new share records and entry B with estimate sub-rows give
        // a share message for A, then an estimate message for B.
        for(DynamicObject costrecord:costrecordArr) {
            Long costrecordId = costrecord.getLong("id");
            DynamicObjectCollection entryCol = costrecord.getDynamicObjectCollection("entry");
            for(DynamicObject entryRow:entryCol) {
                Long bizbillentryid = entryRow.getLong("bizbillentryid");
                if(feeShareBillEntry.contains(bizbillentryid)) {
                	String msg = String.format(ResManager.loadKDString("成本记录“%1$s”已参与费用分摊，不允许反审核。", "CheckFeeProcess_4", "fi-cal-business", new Object[0]), 
                			costrecord.getString("billno"));
                	// The error is keyed by the source bill id, so it attaches to the bill being
                	// unaudited rather than to the cost record.
                	addErrorMsg(costrecord.getLong("bizbillid"), "3", msg);
                    continue;
                }
                
            	DynamicObjectCollection estimateEntry = entryRow.getDynamicObjectCollection("subentryentityest");
            	 DynamicObjectCollection entry = entryRow.getDynamicObjectCollection("subentryentity");
            	// The estimate check runs first, so a record hit by both estimate and share gets
            	// only the estimate message. Its record-level set is only consulted inside the
            	// entry loop, so a record with no entry rows gets no message.
            	if((estimateEntry != null && !estimateEntry.isEmpty()) 
            			|| estimateSet.contains(costrecordId)) {
	            	String msg = String.format(ResManager.loadKDString("成本记录“%1$s”已参与费用暂估，不允许反审核。", "CheckFeeProcess_3", "fi-cal-business", new Object[0]), 
	            			costrecord.getString("billno"));
	    		    addErrorMsg(costrecord.getLong("bizbillid"), "3", msg);
	    		    break;
            	}
            	if((entry != null && !entry.isEmpty()) || costrecordIdS.contains(costrecordId)) {
	            	 String msg = String.format(ResManager.loadKDString("成本记录“%1$s”已参与费用分摊，不允许反审核。", "CheckFeeProcess_4", "fi-cal-business", new Object[0]), 
	            			 costrecord.getString("billno"));
	    		    addErrorMsg(costrecord.getLong("bizbillid"), "3", msg);
	    		    break;
            	}
            }
        }
    }

}
