package com.company.product.services.rts.file.recovery;


/**
 * The recovery server cannot be reached.
 */
public class RecoveryServerUnreachableException extends FileRecoveryServiceException {

    public RecoveryServerUnreachableException() {
    }

    public RecoveryServerUnreachableException(String message) {
        super(message);
    }

    public RecoveryServerUnreachableException(String message, Throwable cause) {
        super(message, cause);
    }

    public RecoveryServerUnreachableException(Throwable cause) {
        super(cause);
    }
}
