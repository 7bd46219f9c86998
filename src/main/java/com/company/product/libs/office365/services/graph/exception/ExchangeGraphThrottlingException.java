package com.company.product.libs.office365.services.graph.exception;

/**
 * A Graph call that Microsoft refused because the tenant sent too many requests (HTTP 429) and
 * that did not succeed within the retries.
 */
public class ExchangeGraphThrottlingException extends ExchangeGraphServiceException {

    public ExchangeGraphThrottlingException(String message) {
        super(message);
    }

    public ExchangeGraphThrottlingException(String message, Throwable cause) {
        super(message, cause);
    }
}
