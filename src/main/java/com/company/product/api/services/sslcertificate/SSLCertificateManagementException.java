package com.company.product.api.services.sslcertificate;

public class SSLCertificateManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public SSLCertificateManagementException(final Throwable cause) {
        super(cause);
    }
}
