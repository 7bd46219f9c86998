package com.company.product.services.job.management.core.calendar;

import com.company.product.services.core.service.GenericServiceException;

public class JobCalendarServiceException extends GenericServiceException {

    public JobCalendarServiceException() {
    }

    public JobCalendarServiceException(String message) {
        super(message);
    }

    public JobCalendarServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobCalendarServiceException(Throwable cause) {
        super(cause);
    }
}
