package com.company.product.services.licensing.license.exceptions;

/**
 * A trial licence was installed before and may not be installed again.
 */
public class TrialAlreadyExistsException extends LicenseServiceException {

	public TrialAlreadyExistsException() {
	}

	public TrialAlreadyExistsException(String message) {
		super(message);
	}
}
