package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * The changer of the tape library is locked by another operation.
 */
public class TapeLibraryChangerBusyException extends TapeLibraryServiceException {

    public TapeLibraryChangerBusyException() {
    }

    public TapeLibraryChangerBusyException(String message) {
        super(message);
    }

    public TapeLibraryChangerBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibraryChangerBusyException(Throwable cause) {
        super(cause);
    }
}
