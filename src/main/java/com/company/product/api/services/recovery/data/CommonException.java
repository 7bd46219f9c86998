package com.company.product.api.services.recovery.data;

/**
 * Unchecked failure of a recovery step run on a host (a script, an upload), with the kind of failure.
 */
public class CommonException extends RuntimeException {

    private final ExceptionCode code;

    public CommonException(ExceptionCode code, String message) {
        super(message);
        this.code = code;
    }

    public CommonException(ExceptionCode code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public ExceptionCode getCode() {
        return code;
    }
}
