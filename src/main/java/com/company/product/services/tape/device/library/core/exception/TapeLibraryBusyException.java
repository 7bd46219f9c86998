package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * The tape library cannot serve the request now.
 */
public class TapeLibraryBusyException extends TapeLibraryServiceException {

    public TapeLibraryBusyException() {
    }

    public TapeLibraryBusyException(String message) {
        super(message);
    }

    public TapeLibraryBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibraryBusyException(Throwable cause) {
        super(cause);
    }
}
