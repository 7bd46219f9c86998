package com.company.product.hypervisors.nas.discovery.core.services.exception;

/**
 * Checked exception. Each constructor passes its message and/or cause straight to Exception.
 */
public class NasDiscoveryServiceException extends Exception {

	public NasDiscoveryServiceException(String message) {
		super(message);
	}

	public NasDiscoveryServiceException(Throwable cause) {
		super(cause);
	}

	public NasDiscoveryServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
