/*
 * Serializable pair of an error type code and a message for one bill that failed to synchronize;
 * the type is fixed at construction, while the message can be replaced.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;

/**
 * 业务单据同步时单据级的错误信息：错误类型（"2" 可重试，"3" 校验不通过，"4" 异常，"5" 其他）与错误信息
 */
public class SynBillErrInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String errorType;
    private String errorMsg;

    public SynBillErrInfo(String errorType, String errorMsg) {
        this.errorType = errorType;
        this.errorMsg = errorMsg;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        // Renders as type:message; for example, type "3" with message "x" gives "3:x".
        return errorType + ":" + errorMsg;
    }
}
