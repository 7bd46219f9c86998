package com.company.product.hypervisors.nas.discovery.core.services.exception;

/**
 * Checked exception. Each constructor passes its message and/or cause straight to Exception.
 */
public class NasDiscoveryItemServiceException extends Exception {

	public NasDiscoveryItemServiceException(String message) {
		super(message);
	}

	public NasDiscoveryItemServiceException(Throwable cause) {
		super(cause);
	}

	public NasDiscoveryItemServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
