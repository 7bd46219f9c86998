package com.company.product.hypervisors.physical.transporter.core.integration.deploy;

/**
 * Failure to deploy, upgrade or remove a transporter on a physical machine.
 */
public class PhysicalTransporterDeploymentServiceException extends Exception {

    public PhysicalTransporterDeploymentServiceException(String message) {
        super(message);
    }

    public PhysicalTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }

    public PhysicalTransporterDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
