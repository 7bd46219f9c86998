package com.company.product.services.directconnect.active.core;

import com.company.product.services.core.service.GenericServiceException;

public class ActiveDirectConnectServiceException extends GenericServiceException {

    public ActiveDirectConnectServiceException(Throwable cause) {
        super(cause);
    }
}
