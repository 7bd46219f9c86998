package com.company.product.services.tape.cartridge.core.exception;

import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;

/**
 * The tape cartridge is locked by another operation.
 */
public class TapeCartridgeBusyException extends TapeCartridgeServiceException {

    public TapeCartridgeBusyException() {
    }

    public TapeCartridgeBusyException(String message) {
        super(message);
    }

    public TapeCartridgeBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeCartridgeBusyException(Throwable cause) {
        super(cause);
    }
}
