package com.company.product.services.transporter.core.integration;

import com.company.product.services.core.service.GenericServiceException;

public class GenericTransporterDeploymentServiceException extends GenericServiceException {

    public GenericTransporterDeploymentServiceException() {
    }

    public GenericTransporterDeploymentServiceException(String message) {
        super(message);
    }

    public GenericTransporterDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public GenericTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
