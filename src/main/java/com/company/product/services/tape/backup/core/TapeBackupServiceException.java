package com.company.product.services.tape.backup.core;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * Failure of the tape backup service.
 */
public class TapeBackupServiceException extends LocalizationException {

    public TapeBackupServiceException() {
    }

    public TapeBackupServiceException(String message) {
        super(message);
    }

    public TapeBackupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeBackupServiceException(Throwable cause) {
        super(cause);
    }

    public TapeBackupServiceException(I18nKey messageKey) {
        super(messageKey);
    }

    public TapeBackupServiceException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
