package com.company.product.hypervisors.oraclerman.transporter.core;

/**
 * Checked exception. Each constructor passes its message and/or cause straight to Exception.
 */
public class OracleRmanTransporterHostServiceException extends Exception {

	public OracleRmanTransporterHostServiceException(String message) {
		super(message);
	}

	public OracleRmanTransporterHostServiceException(Throwable cause) {
		super(cause);
	}

	public OracleRmanTransporterHostServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
