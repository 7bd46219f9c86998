package com.company.product.services.notification.message.email.google;

import com.company.product.services.core.service.GenericServiceException;

public class GmailApiServiceException extends GenericServiceException {

    public GmailApiServiceException(Throwable cause) {
        super(cause);
    }
}
