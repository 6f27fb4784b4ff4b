/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** What an operation answered: success, the ids it went through for, and the error messages. */
public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The errors and failed validations, one per entity. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
        success = false;
    }

    @Override
    public String toString() {
        return "OperationResult[success=" + success + ", ids=" + successPkIds + ", errors=" + errors + ", message=" + message + "]";
    }
}
