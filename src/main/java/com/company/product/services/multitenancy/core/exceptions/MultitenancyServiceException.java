package com.company.product.services.multitenancy.core.exceptions;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the multitenancy services.
 */
public class MultitenancyServiceException extends GenericServiceException {

	private boolean silent;

	public MultitenancyServiceException() {
	}

	public MultitenancyServiceException(String message) {
		super(message);
	}

	public MultitenancyServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public MultitenancyServiceException(Throwable cause) {
		super(cause);
	}

	/**
	 * A silent failure is not reported to the user.
	 */
	public boolean isSilent() {
		return silent;
	}

	public MultitenancyServiceException setSilent(boolean silent) {
		this.silent = silent;
		return this;
	}
}
