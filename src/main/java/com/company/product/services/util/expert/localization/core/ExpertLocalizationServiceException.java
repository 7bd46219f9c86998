package com.company.product.services.util.expert.localization.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Importing or reading localization bundles failed.
 */
public class ExpertLocalizationServiceException extends GenericServiceException {

    public ExpertLocalizationServiceException(String message) {
        super(message);
    }

    public ExpertLocalizationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExpertLocalizationServiceException(Throwable cause) {
        super(cause);
    }
}
