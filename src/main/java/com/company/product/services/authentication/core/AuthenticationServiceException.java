package com.company.product.services.authentication.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the authentication services.
 */
public class AuthenticationServiceException extends GenericServiceException {

	public AuthenticationServiceException() {
	}

	public AuthenticationServiceException(String message) {
		super(message);
	}

	public AuthenticationServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuthenticationServiceException(Throwable cause) {
		super(cause);
	}
}
