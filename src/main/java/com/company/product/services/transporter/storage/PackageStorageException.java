package com.company.product.services.transporter.storage;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * A package is missing, cannot be downloaded or is not valid. The message may be a localization
 * key, shown in the user's language.
 */
public class PackageStorageException extends LocalizationException {

    public PackageStorageException() {
    }

    public PackageStorageException(String message) {
        super(message);
    }

    public PackageStorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public PackageStorageException(Throwable cause) {
        super(cause);
    }

    public PackageStorageException(I18nKey messageKey) {
        super(messageKey);
    }

    public PackageStorageException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
