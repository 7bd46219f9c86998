package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy;

/**
 * Checked exception. Each constructor passes its message and/or cause straight to Exception.
 */
public class NutanixTransporterDeploymentServiceException extends Exception {

	public NutanixTransporterDeploymentServiceException(String message) {
		super(message);
	}

	public NutanixTransporterDeploymentServiceException(Throwable cause) {
		super(cause);
	}

	public NutanixTransporterDeploymentServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
