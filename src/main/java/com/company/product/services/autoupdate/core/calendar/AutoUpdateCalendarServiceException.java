package com.company.product.services.autoupdate.core.calendar;

import com.company.product.services.core.service.GenericServiceException;

public class AutoUpdateCalendarServiceException extends GenericServiceException {

    public AutoUpdateCalendarServiceException(Throwable cause) {
        super(cause);
    }
}
