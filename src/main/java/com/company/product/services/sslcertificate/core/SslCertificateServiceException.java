package com.company.product.services.sslcertificate.core;

import com.company.product.services.core.service.GenericServiceException;

public class SslCertificateServiceException extends GenericServiceException {

    public SslCertificateServiceException(String message) {
        super(message);
    }

    public SslCertificateServiceException(Throwable cause) {
        super(cause);
    }
}
