/*
 * Localizable exception for tape library operations, with a silent flag that defaults to false.
 * Its constructors pass a message, a cause or an i18n key, alone or with a cause, straight to
 * LocalizationException.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

public class TapeLibraryServiceException extends LocalizationException {

    //region Silent
    protected boolean silent = false;

    public boolean isSilent() {
        return silent;
    }

    /**
     * Returns this so the flag can be set while throwing, for example throw new
     * TapeLibraryServiceException(t).setSilent(true).
     */
    public TapeLibraryServiceException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }
    //endregion

    public TapeLibraryServiceException() {
    }

    public TapeLibraryServiceException(String message) {
        super(message);
    }

    public TapeLibraryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibraryServiceException(Throwable cause) {
        super(cause);
    }

    public TapeLibraryServiceException(I18nKey messageKey) {
        super(messageKey);
    }

    public TapeLibraryServiceException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
