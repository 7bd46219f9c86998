package com.company.product.services.event.core;

import com.company.product.services.core.service.GenericServiceException;

public class EventServiceException extends GenericServiceException {

    public EventServiceException() {
    }

    public EventServiceException(String message) {
        super(message);
    }

    public EventServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public EventServiceException(Throwable cause) {
        super(cause);
    }
}
