package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/**
 * Checked exception. Each constructor passes its message and/or cause straight to Exception.
 */
public class VappServiceException extends Exception {

	public VappServiceException(String message) {
		super(message);
	}

	public VappServiceException(Throwable cause) {
		super(cause);
	}

	public VappServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
