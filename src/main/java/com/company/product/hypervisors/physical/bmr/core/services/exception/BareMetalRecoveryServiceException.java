package com.company.product.hypervisors.physical.bmr.core.services.exception;

/**
 * Failure of a bare-metal recovery; the message is shown to the user.
 */
public class BareMetalRecoveryServiceException extends Exception {

    public BareMetalRecoveryServiceException(String message) {
        super(message);
    }

    public BareMetalRecoveryServiceException(Throwable cause) {
        super(cause);
    }

    public BareMetalRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
