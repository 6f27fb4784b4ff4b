/*
 * Blocks unaudit of a bill whose entry rows were pushed downstream into a cal_costestimatebill
 * expense estimate bill with status code C. doProcessor reads the bill id and entity name from the
 * bill and the entry key from params. getTargetBillID then loads the bill, collects its entry ids
 * and asks the business-flow tracker for target rows, returning the first one in the expense entry
 * table. A KDBizException carrying that bill's number stops the operation.
 */
package kd.fi.cal.business.process.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;

/**
 * 成本暂估单-费用暂估单单据是否允许反审核
 */
public class CheckCostestimateBillDeleteProcess extends AbstractBizProcessor {

    @Override
    public void doProcessor(Map params, DynamicObject bizBill) {
        // Runs the base-class processing before this check.
        super.doProcessor(params, bizBill);
        Long billId = bizBill.getLong("id");
        String entityKey = bizBill.getDataEntityType().getName();
        String entrykey = (String) params.get("entrykey");
        Long targetBillID = getTargetBillID(billId, entityKey, entrykey);
        // With no linked expense estimate bill there is nothing to check, so the unaudit proceeds.
        if(targetBillID == null) return;
        // Only the status and the bill number are needed, so only those fields and the id are
        // loaded.
        DynamicObject costestimate = BusinessDataServiceHelper.loadSingle(targetBillID, "cal_costestimatebill", "id,billno,billstatus");
        if("C".equals(costestimate.getString("billstatus"))) {
        	String msg = String.format(ResManager.loadKDString("下游存在已确认暂估的费用暂估单，单据编号：%1$s", "CheckCostestimateBillDeleteProcess_1", "fi-cal-business", new Object[0]), costestimate.getString("billno"));
            throw new KDBizException(msg);
        }
    }
    
    /**
     * Returns null when the entry key yields no rows, the tracker finds no targets, or no target
     * lies in the expense entry table. Otherwise it returns the bill id of the first matching row,
     * so at most one downstream bill is checked.
     */
    private Long getTargetBillID(Long sourceBillID, String sourceBillFormId, String sourceEntryKey) {
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceBillID, sourceBillFormId);
        DynamicObjectCollection entrys = sourceBill.getDynamicObjectCollection(sourceEntryKey);
        if(entrys == null || entrys.isEmpty()) return null;
        // A set drops duplicate entry ids before the tracker lookup.
        Set<Long> source4Entrys = new HashSet();
        for(DynamicObject entry:entrys) {
            source4Entrys.add(entry.getLong("id"));
        }
        List<BFRow> rows = BFTrackerServiceHelper.loadTargetRowIds(sourceBillFormId, sourceEntryKey, source4Entrys.toArray(new Long[source4Entrys.size()]));
        if(rows == null || rows.isEmpty()) return null;
        // Target rows from other tables are skipped by comparing against the table id of the
        // expenseentity entry of cal_costestimatebill.
        Long tableId = ConvertMetaServiceHelper.loadTableDefine("cal_costestimatebill", "expenseentity").getTableId();
        for(BFRow row:rows) {
            if(row.getId().getTableId().equals(tableId)) {
                return row.getId().getBillId();
            }
        }
        return null;
    }

}
