package kd.fi.cal.writeback;

import java.util.Map;

import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;

/**
 * 智能会计平台生成、删除凭证后回写业务单据凭证信息的基类
 */
public abstract class AbstractDapVoucherWriteBack {

    /**
     * 回写单据的凭证信息
     *
     * @param operation        凭证操作
     * @param billEntityNumber 单据实体
     * @param billToVch        单据id -> 凭证
     */
    public abstract void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch);

    /**
     * 凭证操作前校验，返回凭证id -> 不允许的原因；默认不校验
     */
    public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        return null;
    }
}
