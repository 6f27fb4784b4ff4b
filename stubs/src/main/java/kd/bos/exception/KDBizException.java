/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.exception;

/**
 * A business error shown to the user. Its error code, when none is given, is the platform's
 * general business error "BOS_BIZ".
 */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("BOS_BIZ", message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
