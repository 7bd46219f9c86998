package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * The drive of the tape library is locked by another operation.
 */
public class TapeLibraryDriveBusyException extends TapeLibraryServiceException {

    public TapeLibraryDriveBusyException() {
    }

    public TapeLibraryDriveBusyException(String message) {
        super(message);
    }

    public TapeLibraryDriveBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibraryDriveBusyException(Throwable cause) {
        super(cause);
    }
}
