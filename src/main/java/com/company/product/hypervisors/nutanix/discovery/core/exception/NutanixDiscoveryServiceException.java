package com.company.product.hypervisors.nutanix.discovery.core.exception;

/**
 * Checked exception. Each constructor passes its message and/or cause straight to Exception.
 */
public class NutanixDiscoveryServiceException extends Exception {

	public NutanixDiscoveryServiceException(String message) {
		super(message);
	}

	public NutanixDiscoveryServiceException(Throwable cause) {
		super(cause);
	}

	public NutanixDiscoveryServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
