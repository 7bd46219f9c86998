package com.company.product.services.util.volatiles;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Reporting, listing or removing volatile objects failed.
 */
public class VolatileObjectServiceException extends GenericServiceException {

    public VolatileObjectServiceException(String message) {
        super(message);
    }

    public VolatileObjectServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VolatileObjectServiceException(Throwable cause) {
        super(cause);
    }
}
