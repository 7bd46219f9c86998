package com.company.product.services.authentication.runas;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A method that the current tenant may not call.
 */
public class MethodNotAllowedException extends GenericServiceException {

	public MethodNotAllowedException() {
	}

	public MethodNotAllowedException(String message) {
		super(message);
	}

	public MethodNotAllowedException(String message, Throwable cause) {
		super(message, cause);
	}

	public MethodNotAllowedException(Throwable cause) {
		super(cause);
	}
}
