package com.company.product.services.licensing.license.exceptions;

/**
 * The licence is already the active one.
 */
public class AlreadyActiveException extends LicenseServiceException {

	public AlreadyActiveException() {
	}

	public AlreadyActiveException(String message) {
		super(message);
	}
}
