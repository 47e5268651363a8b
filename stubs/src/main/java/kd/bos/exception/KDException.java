/* Stand-in for the host platform: KDException, a runtime exception with an error code whose message is
 * the code's message with the arguments filled in. */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode code, Object... args) {
        this((Throwable) null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(message(cause, code, args), cause);
        errorCode = code;
    }

    private static String message(Throwable cause, ErrorCode code, Object[] args) {
        String m = code == null || code.getMessage() == null || code.getMessage().isEmpty()
                ? cause == null ? null : cause.getMessage() : code.getMessage();
        if (m == null || args == null || args.length == 0) {
            return m;
        }
        return m.contains("%") ? String.format(m, args) : MessageFormat.format(m, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
