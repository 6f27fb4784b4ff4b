/*
 * Writes voucher results back to cost adjustment bills and, for deletions, checks that each
 * voucher may be removed. Both methods group the incoming bill-to-voucher map by voucher id, so
 * several bills on one voucher are handled together. writeBack makes one batch call to the
 * VoucherWriteBackService micro-service. validate makes one call per voucher and collects error
 * texts keyed by voucher id.
 */
package kd.fi.cal.writeback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Stateless apart from the logger, so one instance can serve any number of write-back calls.
 */
public class DapVoucherWriteBackCostAdjust extends AbstractDapVoucherWriteBack {

    private static final Log logger = LogFactory.getLog(DapVoucherWriteBackCostAdjust.class);

    /**
     * 回写【成本调整单】的凭证信息
     */
    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        Voucher voucher = null;
        long id = 0L;
        Set<Map.Entry<Long, Voucher>> entrySet = billToVch.entrySet();
        Iterator<Map.Entry<Long, Voucher>> it = entrySet.iterator();
        // map is keyed by voucher id and holds the set of bill ids on that voucher. voucherMap
        // holds the voucher number taken from the first bill seen for each voucher.
        Map<Long,Set<Long>> map = new HashMap<>(16);
        Map<Long,String> voucherMap = new HashMap<>(16);
        while (it.hasNext()) {
            Map.Entry<Long, Voucher> entry = it.next();
            voucher = entry.getValue();
            id = entry.getKey();
            // For example, bills 1 and 2 on voucher 9 and bill 3 on voucher 8 give {9:[1,2],
            // 8:[3]}.
            if(map.containsKey(voucher.getId())){
                map.get(voucher.getId()).add(id);
            }else{
                Set<Long> billIdSet = new HashSet<>(16);
                billIdSet.add(id);
                map.put(voucher.getId(),billIdSet);
                voucherMap.put(voucher.getId(),voucher.getVoucherNo());
            }
        }
        String VoucherOperationValue  = operation.getValue();
        // Operation value "7" is sent to the service as "1". All other values pass through
        // unchanged.
        if("7".equals(operation.getValue())){
            VoucherOperationValue = "1";
        }

        // An empty billToVch still makes this call, with both maps empty.
        DispatchServiceHelper.invokeBizService("fi", "cal", "VoucherWriteBackService", "batchCostAdjustWriteBack", new Object[]{VoucherOperationValue,map,voucherMap});
    }

    @Override
    public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber,  Map<Long, Voucher> billToVch) {
        // Only deletion is checked. Every other operation returns null.
        if (VoucherOperation.Delete.equals(operation)) {
            //按凭证分组单据id，逐个凭证校验是否允许删除
            Voucher voucher = null;
            long id = 0L;
            Map<Long,String> resultMap = new HashMap<>(16);
            Set<Map.Entry<Long, Voucher>> entrySet = billToVch.entrySet();
            Iterator<Map.Entry<Long, Voucher>> it = entrySet.iterator();
            Map<Long,Set<Long>> map = new HashMap<>(16);
            while (it.hasNext()) {
                Map.Entry<Long, Voucher> entry = it.next();
                voucher = entry.getValue();
                id = entry.getKey();
                if(map.containsKey(voucher.getId())){
                    map.get(voucher.getId()).add(id);
                }else{
                    Set<Long> billIdSet = new HashSet<>(16);
                    billIdSet.add(id);
                    map.put(voucher.getId(),billIdSet);
                }
            }
            logger.info("凭证id："+map.keySet()+"开始调用微服务VoucherWriteBackService.validateDelCRCostAdjust,操作值为"+operation.getValue());
            for(Map.Entry<Long,Set<Long>> entry : map.entrySet()){
                Long voucherId = entry.getKey();
                try{
                    String error = (String)DispatchServiceHelper.invokeBizService("fi", "cal", "VoucherWriteBackService", "validateDelCRCostAdjust", new Object[]{entry.getValue()});
                    // A null reply means the voucher may be deleted, so only vouchers that fail
                    // appear in the result map.
                    if(error != null){
                        resultMap.put(voucherId,error);
                    }
                }catch(Throwable ex){
                    logger.error("凭证id："+voucherId+"调用微服务VoucherWriteBackService.validateDelCRCostAdjust异常",ex);
                    throw ex;
                }
            }
            return resultMap;
        } else {
            return null;
        }
    }
}
