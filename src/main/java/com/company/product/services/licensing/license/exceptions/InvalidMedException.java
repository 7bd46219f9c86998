package com.company.product.services.licensing.license.exceptions;

/**
 * The licence's maintenance end date does not fit this product build.
 */
public class InvalidMedException extends LicenseServiceException {

	public InvalidMedException() {
	}

	public InvalidMedException(String message) {
		super(message);
	}
}
