package com.company.product.services.licensing.license.exceptions;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the licence service.
 */
public class LicenseServiceException extends GenericServiceException {

	public LicenseServiceException() {
	}

	public LicenseServiceException(String message) {
		super(message);
	}

	public LicenseServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public LicenseServiceException(Throwable cause) {
		super(cause);
	}
}
