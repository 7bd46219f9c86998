package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * The slot of the tape library is locked by another operation.
 */
public class TapeLibrarySlotBusyException extends TapeLibraryServiceException {

    public TapeLibrarySlotBusyException() {
    }

    public TapeLibrarySlotBusyException(String message) {
        super(message);
    }

    public TapeLibrarySlotBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibrarySlotBusyException(Throwable cause) {
        super(cause);
    }
}
