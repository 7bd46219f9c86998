package com.company.product.services.util.lock;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * Thrown when a lock cannot be taken or was lost; the message may be a message key.
 */
public class LockServiceException extends LocalizationException {

    public LockServiceException(String message) {
        super(message);
    }

    public LockServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public LockServiceException(Throwable cause) {
        super(cause);
    }

    public LockServiceException(I18nKey messageKey) {
        super(messageKey);
    }

    public LockServiceException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
