package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The OS of the database host, named in the message, is out of the supported versions.
 */
public class BelowSupportedServerVersionException extends Exception {

	public BelowSupportedServerVersionException(String osName) {
		super(osName);
	}

}
