package com.company.product.services.tape.cartridge.core;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * Failure of the tape cartridge service.
 */
public class TapeCartridgeServiceException extends LocalizationException {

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
