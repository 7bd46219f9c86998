/*
 * Checked exception type for monitoring-service failures; its four constructors pass a message, a
 * cause, both or neither straight to GenericServiceException.
 */
package com.company.product.services.datasecurity.monitoring.core;

import com.company.product.services.core.service.GenericServiceException;

public class MonitoringServiceException extends GenericServiceException {

    public MonitoringServiceException() {
        super();
    }

    public MonitoringServiceException(String message) {
        super(message);
    }

    public MonitoringServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public MonitoringServiceException(Throwable cause) {
        super(cause);
    }

}
