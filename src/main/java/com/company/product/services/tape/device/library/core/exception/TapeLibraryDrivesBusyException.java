package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * No drive of the tape library could be locked.
 */
public class TapeLibraryDrivesBusyException extends TapeLibraryServiceException {

    public TapeLibraryDrivesBusyException() {
    }

    public TapeLibraryDrivesBusyException(String message) {
        super(message);
    }

    public TapeLibraryDrivesBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibraryDrivesBusyException(Throwable cause) {
        super(cause);
    }
}
