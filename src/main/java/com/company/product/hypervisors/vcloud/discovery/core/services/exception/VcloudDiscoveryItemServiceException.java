package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/**
 * Checked exception. Each constructor passes its message and/or cause straight to Exception.
 */
public class VcloudDiscoveryItemServiceException extends Exception {

	public VcloudDiscoveryItemServiceException(String message) {
		super(message);
	}

	public VcloudDiscoveryItemServiceException(Throwable cause) {
		super(cause);
	}

	public VcloudDiscoveryItemServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
