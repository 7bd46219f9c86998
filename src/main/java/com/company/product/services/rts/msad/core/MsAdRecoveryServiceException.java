package com.company.product.services.rts.msad.core;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * Failure of a Microsoft Active Directory item recovery.
 */
public class MsAdRecoveryServiceException extends LocalizationException {

    public MsAdRecoveryServiceException() {
    }

    public MsAdRecoveryServiceException(String message) {
        super(message);
    }

    public MsAdRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public MsAdRecoveryServiceException(Throwable cause) {
        super(cause);
    }

    public MsAdRecoveryServiceException(I18nKey messageKey) {
        super(messageKey);
    }

    public MsAdRecoveryServiceException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
