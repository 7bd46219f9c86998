package com.company.product.api.services.event;

/**
 * Thrown by {@link EventManagement} when an operation fails.
 */
public class EventManagementException extends Exception {

    public EventManagementException(Throwable cause) {
        super(cause);
    }
}
