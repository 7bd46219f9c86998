package com.company.product.services.tape.core.exception;

import com.company.product.services.tape.core.TapeServiceException;

/**
 * A tape operation was stopped before it finished.
 */
public class StoppedTapeOperationException extends TapeServiceException {

    public StoppedTapeOperationException() {
    }

    public StoppedTapeOperationException(String message) {
        super(message);
    }

    public StoppedTapeOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public StoppedTapeOperationException(Throwable cause) {
        super(cause);
    }
}
