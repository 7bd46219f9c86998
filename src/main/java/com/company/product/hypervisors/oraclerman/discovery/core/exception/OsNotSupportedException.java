package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The operating system of the database host is not supported; the message names it when known.
 */
public class OsNotSupportedException extends Exception {

	public OsNotSupportedException() {
	}

	public OsNotSupportedException(String osName) {
		super(osName);
	}

}
