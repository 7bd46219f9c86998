package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * The tape drive must be cleaned before it can be used.
 */
public class TapeDriveRequireCleaningException extends TapeLibraryServiceException {

    public TapeDriveRequireCleaningException() {
    }

    public TapeDriveRequireCleaningException(String message) {
        super(message);
    }

    public TapeDriveRequireCleaningException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeDriveRequireCleaningException(Throwable cause) {
        super(cause);
    }
}
