package com.company.product.services.transporter.discovery;

import com.company.product.services.core.service.GenericServiceException;

public class TransporterDiscoveryServiceException extends GenericServiceException {

    public TransporterDiscoveryServiceException() {
    }

    public TransporterDiscoveryServiceException(String message) {
        super(message);
    }

    public TransporterDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
