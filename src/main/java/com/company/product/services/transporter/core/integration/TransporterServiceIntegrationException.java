package com.company.product.services.transporter.core.integration;

public class TransporterServiceIntegrationException extends Exception {

    public TransporterServiceIntegrationException() {
    }

    public TransporterServiceIntegrationException(String message) {
        super(message);
    }

    public TransporterServiceIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterServiceIntegrationException(Throwable cause) {
        super(cause);
    }
}
