package com.company.product.services.notification.message.core;

import com.company.product.services.core.service.GenericServiceException;

public class MessageNotificationServiceException extends GenericServiceException {

    public MessageNotificationServiceException(Throwable cause) {
        super(cause);
    }
}
