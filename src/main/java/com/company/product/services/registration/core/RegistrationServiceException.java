package com.company.product.services.registration.core;

import com.company.product.services.core.service.GenericServiceException;

public class RegistrationServiceException extends GenericServiceException {

    public RegistrationServiceException(String message) {
        super(message);
    }

    public RegistrationServiceException(Throwable cause) {
        super(cause);
    }
}
