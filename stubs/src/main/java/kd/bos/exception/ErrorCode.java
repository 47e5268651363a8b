/* Stand-in for the host platform: ErrorCode, a code and its message (with %s or {0} slots). */
package kd.bos.exception;

import java.io.Serializable;

public class ErrorCode implements Serializable {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
