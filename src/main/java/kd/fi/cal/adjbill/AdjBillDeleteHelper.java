/*
 * Deletes the cost adjustment bills that match a filter, for two bill entities in turn. For each
 * entity it first collects the matching ids and refuses if any matching bill already has a
 * voucher. It then unaudits all of those bills in one operation. Finally it deletes the ids that
 * the buffer-pool helper returns. A failed voucher check or a failed unaudit throws
 * KDBizException, so that entity's delete never runs.
 */
package kd.fi.cal.adjbill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.business.calculate.out.CalIntimeBufferPoolHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;

public class AdjBillDeleteHelper {

    /**
     * The subentity bills are fully handled before the standard cost difference bills, and both
     * use the same filter. If the second entity throws, the first entity's bills are already
     * deleted.
     */
    public void delete(QFilter adjustFilter) {
        doDelete("cal_costadjust_subentity", adjustFilter);
        doDelete("cal_stdcostdiffbill", adjustFilter);
    }

    private void doDelete(String adjEntity, QFilter adjustFilter) {
        Set<Long> adjustBillIds = getAdjBillIds(adjEntity, adjustFilter);
        // With no matches the method returns at once, so no unaudit or delete operation is sent
        // for that entity.
        if (adjustBillIds.isEmpty()) {
            return;
        }
        // Unaudit runs before delete. A failed unaudit throws here, which skips the delete below.
        doUnAudit(adjEntity, adjustBillIds);
        doDelete(adjEntity, adjustBillIds);
    }

    private void doDelete(String adjEntity, Set<Long> adjustBillIds) {
        // Only the id set returned by the buffer-pool helper is deleted. If that set is empty
        // nothing is deleted, although every collected bill was already unaudited above.
        adjustBillIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill(adjEntity, adjustBillIds);
        if (adjustBillIds.isEmpty()) {
            return;
        }
        QFilter adjustBillIdsFilter = new QFilter("id", "in", adjustBillIds);
        DeleteServiceHelper.delete(adjEntity, new QFilter[]{adjustBillIdsFilter});
    }

    private void doUnAudit(String adjEntity, Set<Long> adjustBillIds) {
        OperateOption option = OperateOption.create();
        // These string variables set the unwriteoff, ishasright and ignoreValidation flags for the
        // unaudit operation.
        option.setVariableValue("unwriteoff", "1");
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignoreValidation", "true");
        OperationResult result = OperationServiceHelper.executeOperate("unaudit",
                adjEntity, adjustBillIds.toArray(new Object[adjustBillIds.size()]), option);
        if (!result.isSuccess()) {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(ResManager.loadKDString("反审核成本调整单失败：",
                    "SyncBizBill4UnAuditServiceProcess_7", "fi-cal-business", new Object[0]));
            // Appends every error or validation message, then the overall result message, after
            // the localized prefix. The cast assumes each info object is an OperateInfo.
            for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
                OperateInfo operror = (OperateInfo) error;
                errorMsg.append(operror.getMessage());
            }
            errorMsg.append(result.getMessage());
            throw new KDBizException(errorMsg.toString());
        }
    }

    /**
     * Throws on the first row whose isvoucher is true, so the method either returns every matching
     * id or returns nothing. The createtype code is turned into its description for that message.
     */
    private Set<Long> getAdjBillIds(String adjEntity, QFilter adjustFilter) {
        Set<Long> adjustBillIds = new HashSet<Long>(16);
        String select = "id,billno,isvoucher,createtype";
        DataSet adjDs =
                QueryServiceHelper.queryDataSet(getClass().getName(), adjEntity, select, adjustFilter.toArray(), null);
        for (Row row : adjDs) {
            adjustBillIds.add(row.getLong("id"));
            if (row.getBoolean("isvoucher")){
                String typeName = CostAdjustBilCreateTypeEnum.getEnumDesc(row.getString("createtype"));
                String msg = String.format(ResManager.loadKDString("“%1$s”存在已生成凭证的“%2$s”的成本调整单“%3$s”,不允许反审核。",
                        "SyncBizBill4UnAuditServiceProcess_11", "fi-cal-business", new Object[0]),"3",typeName,row.getString("billno"));
                throw new KDBizException(msg);
            }
        }
        return adjustBillIds;
    }
}
