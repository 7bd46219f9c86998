package com.company.product.api.services.event;

public class EventManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public EventManagementException(final Throwable cause) {
        super(cause);
    }
}
