package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * No empty slot of the tape library could be locked.
 */
public class TapeLibrarySlotsBusyException extends TapeLibraryServiceException {

    public TapeLibrarySlotsBusyException() {
    }

    public TapeLibrarySlotsBusyException(String message) {
        super(message);
    }

    public TapeLibrarySlotsBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibrarySlotsBusyException(Throwable cause) {
        super(cause);
    }
}
