package com.company.product.hypervisors.office365.discovery.core.exception;

/**
 * Checked exception. Each constructor passes its message and/or cause straight to Exception.
 */
public class Office365DiscoveryServiceException extends Exception {

	public Office365DiscoveryServiceException(String message) {
		super(message);
	}

	public Office365DiscoveryServiceException(Throwable cause) {
		super(cause);
	}

	public Office365DiscoveryServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
