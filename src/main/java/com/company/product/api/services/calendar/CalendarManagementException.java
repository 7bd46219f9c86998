package com.company.product.api.services.calendar;

/**
 * Thrown by {@link CalendarManagement} when the calendar events cannot be collected.
 */
public class CalendarManagementException extends Exception {

    public CalendarManagementException(Throwable cause) {
        super(cause);
    }
}
