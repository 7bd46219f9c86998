package com.company.product.services.rts.file.recovery;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * Failure of a file-level recovery.
 */
public class FileRecoveryServiceException extends LocalizationException {

    public FileRecoveryServiceException() {
    }

    public FileRecoveryServiceException(String message) {
        super(message);
    }

    public FileRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileRecoveryServiceException(Throwable cause) {
        super(cause);
    }

    public FileRecoveryServiceException(I18nKey messageKey) {
        super(messageKey);
    }

    public FileRecoveryServiceException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
