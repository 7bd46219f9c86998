package com.company.product.services.notification.visual.core;

import com.company.product.services.core.service.GenericServiceException;

public class VisualNotificationServiceException extends GenericServiceException {

    public VisualNotificationServiceException() {
        super();
    }

    public VisualNotificationServiceException(Throwable cause) {
        super(cause);
    }
}
