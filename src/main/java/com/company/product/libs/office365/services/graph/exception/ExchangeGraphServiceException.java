package com.company.product.libs.office365.services.graph.exception;

/**
 * A failed call to Microsoft Graph. Each constructor passes its message and/or cause straight to
 * Exception.
 */
public class ExchangeGraphServiceException extends Exception {

    public ExchangeGraphServiceException(String message) {
        super(message);
    }

    public ExchangeGraphServiceException(Throwable cause) {
        super(cause);
    }

    public ExchangeGraphServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
