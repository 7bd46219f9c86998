package com.company.product.hypervisors.proxmox.transporter.core;

/**
 * Checked exception. Each constructor passes its message and/or cause straight to Exception.
 */
public class ProxmoxTransporterHostServiceException extends Exception {

	public ProxmoxTransporterHostServiceException(String message) {
		super(message);
	}

	public ProxmoxTransporterHostServiceException(Throwable cause) {
		super(cause);
	}

	public ProxmoxTransporterHostServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
