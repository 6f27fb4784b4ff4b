/*
 * Base for processors that handle a batch of bills and collect per-bill failures as ErrorMsg
 * entries instead of stopping. The array form of doProcessor calls the single-bill hook for each
 * bill and turns any exception into an error type and message. calProcessContext must be set
 * through setCalProcessContext before addLock is used. txCommitReleaseLock ties the release of
 * sync locks to the end of the current transaction.
 */
package kd.fi.cal.business.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.fi.cal.business.service.CalProcessContext;
import kd.fi.cal.business.service.SyncLockHelper;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.CommonUtils;

/**
 * <p>
 * 回调处理
 * </p>
 */
public abstract class AbstractBizProcessor implements IBizProcessor {

    /**
     * Accumulates across all calls on this instance; getErrors returns this same list.
     */
    private List<ErrorMsg> errors = new ArrayList<ErrorMsg>(16);

    protected CalProcessContext calProcessContext;

    /**
     * The object must have an "id" property, which is stored as the error's id.
     */
    public void addErrorMsg(DynamicObject obj, String msg) {
            ErrorMsg error = new ErrorMsg();
            error.setErrorMsg(msg);
            error.setObject(obj);
            error.setId(obj.getLong("id"));
            errors.add(error);
    }


    public void addErrorMsg(DynamicObject obj, String errType, String msg) {
        ErrorMsg error = new ErrorMsg(obj.getLong("id"), obj, errType, msg);
            errors.add(error);
    }

    public void addErrorMsg(long billId, SynBillErrInfo info) {
        ErrorMsg error = new ErrorMsg(billId, info.getErrorType(), info.getErrorMsg());
        errors.add(error);
    }

    public void addErrorMsg(long billId, String errType,String msg){
        ErrorMsg error = new ErrorMsg();
        error.setErrorMsg(msg);
        error.setErrorType(errType);
        error.setId(billId);
        errors.add(error);
    }


    /**
     * Records a message with no bill id or object attached.
     */
    public void addErrorMsg(String msg) {
        ErrorMsg error = new ErrorMsg();
        error.setErrorMsg(msg);
        errors.add(error);
    }

    public List<ErrorMsg> getErrors() {
        return errors;
    }

    public void addErrors(List<ErrorMsg> list) {
        errors.addAll(list);
    }

    /**
     * Puts the lock into the shared context's lock map, so setCalProcessContext must have been
     * called first.
     */
    public void addLock(String key, DLock lock) {
        this.calProcessContext.getLockMap().put(key, lock);
    }

    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) throws Exception {
        // Null bills are skipped. A failure is recorded against its bill and the loop moves on to
        // the next bill.
        for(DynamicObject bill : bizBills){
            try {
                if (bill != null) {
                    doProcessor(params, bill);
                }
            }catch (KDBizException e) {
                // 出异常处理，错误码与业务日志状态一致时使用该状态
                String errType = "3";
                // errType stays "3" unless the exception's error code equals one of the combo
                // values of cal_businesslog's success field, in which case that value is used.
                final ComboProp successCbo = (ComboProp) EntityMetadataCache.getDataEntityType("cal_businesslog").getProperty("success");
                for (ValueMapItem item : successCbo.getComboItems()) {
                    if (item.getValue().equals(e.getErrorCode().getCode())) {
                        errType = item.getValue();
                        break;
                    }
                }
                addErrorMsg(bill, errType, getErrorMsg(e));
            } catch (Exception e) {
                // 出异常处理
                addErrorMsg(bill, "4", getErrorMsg(e));
            }
        }
    }

    /**
     * Default hook does nothing. Its signature allows only unchecked exceptions, which the array
     * form catches.
     */
    public void doProcessor(Map params, DynamicObject bill)  {
       //to override
    }

    /**
     * Unwraps one level when the cause is a KDBizException, so the business message is logged
     * instead of the wrapper's.
     */
    public String getErrorMsg(Exception e) {
        Throwable cause = e.getCause();
        if (cause instanceof KDBizException) {
            e = (KDBizException) cause;
        }
        return CommonUtils.getLogMessage(e, 0);
    }


    public void setCalProcessContext(CalProcessContext calProcessContext) {
        this.calProcessContext = calProcessContext;
    }


    public void txCommitReleaseLock(SyncLockHelper syncLockHelper) {
        CommitListener commitListener = new CommitListener() {

            // Runs on commit and on rollback alike. The flag is ignored, so the locks are released
            // either way.
            @Override
            public void onEnded(boolean rollbacked) {
                // The close runs in a not-supported transaction scope, outside the transaction
                // that is ending.
                try (TXHandle txHandle = TX.notSupported()) {
                    syncLockHelper.close();
                }
            }
        };
        TX.addCommitListener(commitListener);
    }

}
