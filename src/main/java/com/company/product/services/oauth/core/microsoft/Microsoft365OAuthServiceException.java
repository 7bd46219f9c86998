package com.company.product.services.oauth.core.microsoft;

import com.company.product.services.core.service.GenericServiceException;

public class Microsoft365OAuthServiceException extends GenericServiceException {

    public Microsoft365OAuthServiceException(String message) {
        super(message);
    }

    public Microsoft365OAuthServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
