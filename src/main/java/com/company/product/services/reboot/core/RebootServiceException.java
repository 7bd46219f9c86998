package com.company.product.services.reboot.core;

import com.company.product.services.core.service.GenericServiceException;

public class RebootServiceException extends GenericServiceException {

    public RebootServiceException(Throwable cause) {
        super(cause);
    }
}
