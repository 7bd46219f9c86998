package com.company.product.services.tape.core;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * Failure of a tape service.
 */
public class TapeServiceException extends LocalizationException {

    public TapeServiceException() {
    }

    public TapeServiceException(String message) {
        super(message);
    }

    public TapeServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeServiceException(Throwable cause) {
        super(cause);
    }

    public TapeServiceException(I18nKey messageKey) {
        super(messageKey);
    }

    public TapeServiceException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
