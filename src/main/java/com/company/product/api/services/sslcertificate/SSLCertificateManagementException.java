package com.company.product.api.services.sslcertificate;

/**
 * Thrown by {@link SSLCertificateManagement} when an operation fails.
 */
public class SSLCertificateManagementException extends Exception {

    public SSLCertificateManagementException(Throwable cause) {
        super(cause);
    }
}
