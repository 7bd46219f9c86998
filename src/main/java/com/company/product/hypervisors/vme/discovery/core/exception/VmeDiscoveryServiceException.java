/*
 * Checked exception for discovery service failures, built from a message, a cause, or both.
 */
package com.company.product.hypervisors.vme.discovery.core.exception;

public class VmeDiscoveryServiceException extends Exception {

	public VmeDiscoveryServiceException(String message) {
		super(message);
	}

	public VmeDiscoveryServiceException(Throwable cause) {
		super(cause);
	}

	public VmeDiscoveryServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
