package com.company.product.services.ict;

import com.company.product.services.core.service.GenericServiceException;

public class IctServiceException extends GenericServiceException {

    public IctServiceException(Throwable cause) {
        super(cause);
    }
}
