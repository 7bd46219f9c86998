package com.company.product.hypervisors.vmware.monitoring.alert.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Exception to be thrown by VmwareAlertTemplateService methods.
 */
public class VmwareAlertTemplateServiceException extends GenericServiceException {

    /**
     * The original failure is kept as the cause rather than copied into a message.
     */
    public VmwareAlertTemplateServiceException(final Throwable cause) {
        super(cause);
    }
}
