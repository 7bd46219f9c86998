package com.company.product.services.credential.core.services;

import com.company.product.services.core.service.GenericServiceException;

public class CredentialServiceException extends GenericServiceException
{
    public CredentialServiceException(Throwable cause)
    {
        super(cause);
    }

    public CredentialServiceException(String message)
    {
        super(message);
    }
}
