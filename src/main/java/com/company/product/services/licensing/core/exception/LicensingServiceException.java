package com.company.product.services.licensing.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the licensing service.
 */
public class LicensingServiceException extends GenericServiceException {

	public LicensingServiceException() {
	}

	public LicensingServiceException(String message) {
		super(message);
	}

	public LicensingServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public LicensingServiceException(Throwable cause) {
		super(cause);
	}
}
