package com.company.product.services.tape.device.drive.core;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * Failure of the standalone tape drive service.
 */
public class TapeDriveServiceException extends LocalizationException {

    public TapeDriveServiceException() {
    }

    public TapeDriveServiceException(String message) {
        super(message);
    }

    public TapeDriveServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeDriveServiceException(Throwable cause) {
        super(cause);
    }

    public TapeDriveServiceException(I18nKey messageKey) {
        super(messageKey);
    }

    public TapeDriveServiceException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
