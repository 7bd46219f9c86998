package com.company.product.hypervisors.proxmox.discovery.core.exception;

/**
 * Checked exception. Each constructor passes its message and/or cause straight to Exception.
 */
public class ProxmoxDiscoveryServiceException extends Exception {

	public ProxmoxDiscoveryServiceException(String message) {
		super(message);
	}

	public ProxmoxDiscoveryServiceException(Throwable cause) {
		super(cause);
	}

	public ProxmoxDiscoveryServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
