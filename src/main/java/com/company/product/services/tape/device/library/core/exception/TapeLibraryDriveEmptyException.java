package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * The drive of the tape library holds no cartridge.
 */
public class TapeLibraryDriveEmptyException extends TapeLibraryServiceException {

    public TapeLibraryDriveEmptyException() {
    }

    public TapeLibraryDriveEmptyException(String message) {
        super(message);
    }

    public TapeLibraryDriveEmptyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibraryDriveEmptyException(Throwable cause) {
        super(cause);
    }
}
