/*
 * Checked exception for transporter deployment failures, built either around an underlying cause
 * or from a plain message.
 */
package com.company.product.hypervisors.vme.transporter.core;

public class VmeTransporterDeploymentServiceException extends Exception {
    public VmeTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }

    public VmeTransporterDeploymentServiceException(String message) {
        super(message);
    }
}
