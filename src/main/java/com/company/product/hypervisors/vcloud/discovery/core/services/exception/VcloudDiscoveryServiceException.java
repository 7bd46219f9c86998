package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/**
 * Checked exception. Each constructor passes its message and/or cause straight to Exception.
 */
public class VcloudDiscoveryServiceException extends Exception {

	public VcloudDiscoveryServiceException(String message) {
		super(message);
	}

	public VcloudDiscoveryServiceException(Throwable cause) {
		super(cause);
	}

	public VcloudDiscoveryServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
