package com.company.product.hypervisors.oraclerman.discovery.core.services.exception;

/**
 * Checked exception. Each constructor passes its message and/or cause straight to Exception.
 */
public class OracleRmanDiscoveryItemServiceException extends Exception {

	public OracleRmanDiscoveryItemServiceException(String message) {
		super(message);
	}

	public OracleRmanDiscoveryItemServiceException(Throwable cause) {
		super(cause);
	}

	public OracleRmanDiscoveryItemServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
