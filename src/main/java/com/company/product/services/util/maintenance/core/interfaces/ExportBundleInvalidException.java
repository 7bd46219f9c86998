package com.company.product.services.util.maintenance.core.interfaces;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * The export bundle given for import cannot be used (wrong product, version, contents or password).
 */
public class ExportBundleInvalidException extends LocalizationException {

    public ExportBundleInvalidException(I18nKey messageKey) {
        super(messageKey);
    }

    public ExportBundleInvalidException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
