/*
 * Records one processor error for a business bill: its id, the error type code as text, the
 * message and, optionally, the bill object itself.
 */
package kd.fi.cal.business.process;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * <p>
 * 处理器对一张业务单据的错误信息。错误类型与业务日志状态一致：2 加锁失败，3 业务错误，4 系统错误，5 警告，6 忽略
 * </p>
 */
public class ErrorMsg implements Serializable {

    private static final long serialVersionUID = 1L;
    /** 业务单据id */
    private Long id;
    /**
     * transient, so Java serialization drops it and it reads null afterwards; only id, type and
     * message survive.
     */
    private transient DynamicObject object;
    private String errorType;
    private String errorMsg;

    public ErrorMsg() {
    }

    /**
     * The primitive id is boxed into the Long field, so neither argument constructor leaves id
     * null; only the no-arg constructor does until setId is called.
     */
    public ErrorMsg(long id, DynamicObject object, String errorType, String errorMsg) {
        this.id = id;
        this.object = object;
        this.errorType = errorType;
        this.errorMsg = errorMsg;
    }

    /**
     * Leaves object null, for callers that only have the bill id.
     */
    public ErrorMsg(long id, String errorType, String errorMsg) {
        this.id = id;
        this.errorType = errorType;
        this.errorMsg = errorMsg;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DynamicObject getObject() {
        return object;
    }

    public void setObject(DynamicObject object) {
        this.object = object;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
