package com.company.product.services.transporter.deploy;

import com.company.product.services.core.service.GenericServiceException;

public class WindowsTransporterDeploymentServiceException extends GenericServiceException {

    public WindowsTransporterDeploymentServiceException() {
    }

    public WindowsTransporterDeploymentServiceException(String message) {
        super(message);
    }

    public WindowsTransporterDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public WindowsTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
