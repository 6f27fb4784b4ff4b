/*
 * Writes voucher id, number and flag onto cost adjustment bills and cost records when a voucher is
 * created, and clears them for any other operation. It also tells whether a cost adjustment's
 * voucher may be deleted. Each write-back loads the target rows, sets the fields and saves them in
 * one call.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 存货核算的凭证回写服务（fi/cal VoucherWriteBackService）：凭证生成、删除后回写成本调整单、核算成本记录的凭证信息
 */
public class VoucherWriteBackService {

    private static final Log logger = LogFactory.getLog(VoucherWriteBackService.class);

    /** 凭证操作值：生成 */
    private static final String OP_CREATE = "1";

    /**
     * 回写成本调整单的凭证信息：生成时记凭证id、凭证号，其他操作（删除）时清空
     *
     * @param operation       凭证操作值
     * @param voucherBillIds  凭证id -> 成本调整单id
     * @param voucherNos      凭证id -> 凭证号
     */
    public void batchCostAdjustWriteBack(String operation, Map<Long, Set<Long>> voucherBillIds, Map<Long, String> voucherNos) {
        // Any operation value other than "1" is handled as a clear, setting the flag false, the id
        // 0 and the number null.
        boolean isCreate = OP_CREATE.equals(operation);
        List<DynamicObject> saveBills = new ArrayList<>(16);
        for (Map.Entry<Long, Set<Long>> entry : voucherBillIds.entrySet()) {
            Long voucherId = entry.getKey();
            // One load per voucher, because each voucher's bill ids are kept in their own set.
            DynamicObject[] bills = BusinessDataServiceHelper.load("cal_costadjust_subentity", "id,isvoucher,voucherid,vouchernum",
                    new QFilter("id", "in", entry.getValue()).toArray());
            for (DynamicObject bill : bills) {
                bill.set("isvoucher", isCreate);
                bill.set("voucherid", isCreate ? voucherId : Long.valueOf(0L));
                bill.set("vouchernum", isCreate ? voucherNos.get(voucherId) : null);
                saveBills.add(bill);
            }
        }
        // One save covers all vouchers, and nothing is saved when no bills were loaded.
        if (!saveBills.isEmpty()) {
            SaveServiceHelper.save(saveBills.toArray(new DynamicObject[0]));
        }
        logger.info("VoucherWriteBackService.batchCostAdjustWriteBack operation=" + operation + ", vouchers=" + voucherBillIds.keySet());
    }

    /**
     * 校验能否删除成本调整单的凭证：已冲销或冲销生成的成本调整单不允许
     *
     * @return 不允许的原因，允许时为空
     */
    public String validateDelCRCostAdjust(Set<Long> costAdjustIds) {
        QFilter filter = new QFilter("id", "in", costAdjustIds);
        // Flags a bill that is either charge-off or charged-off; the ids must also be in the given
        // set.
        filter.and(new QFilter("ischargeoff", "=", Boolean.TRUE).or("ischargeoffed", "=", Boolean.TRUE));
        List<String> billNos = new ArrayList<>(4);
        for (DynamicObject bill : QueryServiceHelper.query("cal_costadjust_subentity", "billno", filter.toArray())) {
            billNos.add(bill.getString("billno"));
        }
        // Null means deletion is allowed; otherwise the message lists every flagged bill number
        // joined by commas.
        if (billNos.isEmpty()) {
            return null;
        }
        return String.format(ResManager.loadKDString("成本调整单“%s”已冲销或为冲销单，不允许删除凭证。", "VoucherWriteBackService_0",
                "fi-cal-business", new Object[0]), String.join(",", billNos));
    }

    /**
     * 应付单（冲销应付单）的凭证回写到与其核销的核算成本记录（已核销部分）的财务凭证
     *
     * @param operation 凭证操作值
     * @param apBillIds 应付单id
     * @param voucherId 凭证id
     * @param voucherNo 凭证号
     */
    public void fiApWriteBack(String operation, Set<Long> apBillIds, Long voucherId, String voucherNo) {
        boolean isCreate = OP_CREATE.equals(operation);
        // Finds verify records that have an entry pointing at one of the given payable bills while
        // the record's own bill type is different, so billid yields the counterpart business
        // bills.
        QFilter verifyFilter = new QFilter("entry.e_billid", "in", apBillIds);
        verifyFilter.and("entry.e_billtype", "=", "ap_finapbill");
        verifyFilter.and("billtype", "!=", "ap_finapbill");
        Set<Long> bizBillIds = new HashSet<>(16);
        try (DataSet verifyDs = QueryServiceHelper.queryDataSet(getClass().getName(), "ap_verifyrecord", "billid",
                verifyFilter.toArray(), null)) {
            for (Row row : verifyDs) {
                bizBillIds.add(row.getLong("billid"));
            }
        }
        // No counterpart bills means no cost records to update.
        if (bizBillIds.isEmpty()) {
            return;
        }
        QFilter recordFilter = new QFilter("bizbillid", "in", bizBillIds);
        // Only cost records with write-off status "A" are updated.
        recordFilter.and("writeoffstatus", "=", "A");
        DynamicObject[] records = BusinessDataServiceHelper.load("cal_costrecord", "id,isfivoucher,fivoucherid,fivouchernum",
                recordFilter.toArray());
        for (DynamicObject record : records) {
            record.set("isfivoucher", isCreate);
            record.set("fivoucherid", isCreate ? voucherId : Long.valueOf(0L));
            record.set("fivouchernum", isCreate ? voucherNo : null);
        }
        SaveServiceHelper.save(records);
    }
}
