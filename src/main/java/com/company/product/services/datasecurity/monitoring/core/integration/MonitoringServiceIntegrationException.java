/*
 * Checked exception for failures in the monitoring service integration. Each constructor simply
 * forwards its message, cause and flags to Exception.
 */
package com.company.product.services.datasecurity.monitoring.core.integration;

public class MonitoringServiceIntegrationException extends Exception {
    public MonitoringServiceIntegrationException() {
        super();
    }

    /**
     * @param message
     * @param cause
     * @param enableSuppression
     * @param writableStackTrace
     */
    public MonitoringServiceIntegrationException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        // A false writableStackTrace skips capturing the stack trace, and a false
        // enableSuppression makes addSuppressed ignore any exceptions added to it.
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * @param message
     * @param cause
     */
    public MonitoringServiceIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message
     */
    public MonitoringServiceIntegrationException(String message) {
        super(message);
    }

    /**
     * @param cause
     */
    public MonitoringServiceIntegrationException(Throwable cause) {
        super(cause);
    }
}
