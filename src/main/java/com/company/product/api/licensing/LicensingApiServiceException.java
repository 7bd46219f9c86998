package com.company.product.api.licensing;

/**
 * A license could not be read, verified or written.
 */
public class LicensingApiServiceException extends Exception {

	public LicensingApiServiceException(String message) {
		super(message);
	}

	public LicensingApiServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
