/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.operate.result;

/** A message of an operation (an error, or the reason a validation failed) about one entity. */
public class OperateInfo implements IOperateInfo {

    private String message;
    private Object pkValue;
    private String title;

    public OperateInfo() {
    }

    public OperateInfo(String title, String message, Object pkValue) {
        this.title = title;
        this.message = message;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return message;
    }
}
