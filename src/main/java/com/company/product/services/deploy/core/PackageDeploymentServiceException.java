package com.company.product.services.deploy.core;

import com.company.product.services.core.service.GenericServiceException;

public class PackageDeploymentServiceException extends GenericServiceException {

    public PackageDeploymentServiceException() {
    }

    public PackageDeploymentServiceException(String message) {
        super(message);
    }

    public PackageDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PackageDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
