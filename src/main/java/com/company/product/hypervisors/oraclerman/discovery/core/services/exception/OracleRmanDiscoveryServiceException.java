package com.company.product.hypervisors.oraclerman.discovery.core.services.exception;

/**
 * Checked exception. Each constructor passes its message and/or cause straight to Exception.
 */
public class OracleRmanDiscoveryServiceException extends Exception {

	public OracleRmanDiscoveryServiceException(String message) {
		super(message);
	}

	public OracleRmanDiscoveryServiceException(Throwable cause) {
		super(cause);
	}

	public OracleRmanDiscoveryServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
