package com.company.product.api.hypervisors.office365.discovery;

public class Office365DiscoveryException extends Exception {

	public Office365DiscoveryException(Throwable cause) {
		super(cause);
	}

	public Office365DiscoveryException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
