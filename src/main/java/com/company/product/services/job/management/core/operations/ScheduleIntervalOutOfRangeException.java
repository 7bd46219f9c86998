package com.company.product.services.job.management.core.operations;

/**
 * Raised when a persisted schedule definition cannot be safely planned.
 */
public class ScheduleIntervalOutOfRangeException extends IllegalArgumentException {
    /**
     * This exception is unchecked. Because it extends IllegalArgumentException, handlers for that
     * type also catch it.
     */
    public ScheduleIntervalOutOfRangeException(String message) {
        super(message);
    }
}
