package com.company.product.api.hypervisors.proxmox.discovery;

public class ProxmoxDiscoveryException extends Exception {

	public ProxmoxDiscoveryException(Throwable cause) {
		super(cause);
	}

	public ProxmoxDiscoveryException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
