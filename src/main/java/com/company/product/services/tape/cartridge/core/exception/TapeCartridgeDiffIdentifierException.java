package com.company.product.services.tape.cartridge.core.exception;

import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;

/**
 * The identity read from the tape differs from the one known for the cartridge.
 */
public class TapeCartridgeDiffIdentifierException extends TapeCartridgeServiceException {

    public TapeCartridgeDiffIdentifierException() {
    }

    public TapeCartridgeDiffIdentifierException(String message) {
        super(message);
    }

    public TapeCartridgeDiffIdentifierException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeCartridgeDiffIdentifierException(Throwable cause) {
        super(cause);
    }
}
