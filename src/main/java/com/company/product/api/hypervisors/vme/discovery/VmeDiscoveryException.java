package com.company.product.api.hypervisors.vme.discovery;

public class VmeDiscoveryException extends Exception {

	public VmeDiscoveryException(Throwable cause) {
		super(cause);
	}

	public VmeDiscoveryException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
