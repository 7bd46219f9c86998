package com.company.product.services.globalsearch.facade;

import com.company.product.services.core.service.GenericServiceException;

public class GlobalSearchServiceException extends GenericServiceException {

    public GlobalSearchServiceException(Throwable cause) {
        super(cause);
    }
}
