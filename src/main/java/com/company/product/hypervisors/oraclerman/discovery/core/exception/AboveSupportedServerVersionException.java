package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The OS of the database host, named in the message, is out of the supported versions.
 */
public class AboveSupportedServerVersionException extends Exception {

	public AboveSupportedServerVersionException(String osName) {
		super(osName);
	}

}
