package com.company.product.services.tape.cartridge.core;

import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.tape.core.TapeServiceException;

/**
 * Failure of the tape cartridge service; a kind of tape service failure.
 */
public class TapeCartridgeServiceException extends TapeServiceException {

    public TapeCartridgeServiceException() {
    }

    public TapeCartridgeServiceException(String message) {
        super(message);
    }

    public TapeCartridgeServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeCartridgeServiceException(Throwable cause) {
        super(cause);
    }

    public TapeCartridgeServiceException(I18nKey messageKey) {
        super(messageKey);
    }

    public TapeCartridgeServiceException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
