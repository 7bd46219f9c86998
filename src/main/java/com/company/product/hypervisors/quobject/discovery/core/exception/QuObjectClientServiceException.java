package com.company.product.hypervisors.quobject.discovery.core.exception;

/**
 * Exception to be thrown
 * from QuObjectClient related operations.
 */
public class QuObjectClientServiceException extends Exception {

    /**
     * Carries only a message; no underlying cause is attached here.
     */
    public QuObjectClientServiceException(final String message) {
        super(message);
    }
}
