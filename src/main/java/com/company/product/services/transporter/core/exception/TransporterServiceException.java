package com.company.product.services.transporter.core.exception;

/**
 * Failure of the transporter service. Unchecked: some callers take a transporter load without
 * declaring it, while others catch it where they ask for the load.
 */
public class TransporterServiceException extends RuntimeException {

    public TransporterServiceException() {
    }

    public TransporterServiceException(String message) {
        super(message);
    }

    public TransporterServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterServiceException(Throwable cause) {
        super(cause);
    }
}
