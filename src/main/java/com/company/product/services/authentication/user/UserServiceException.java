package com.company.product.services.authentication.user;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the user service.
 */
public class UserServiceException extends GenericServiceException {

	public UserServiceException() {
	}

	public UserServiceException(String message) {
		super(message);
	}

	public UserServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public UserServiceException(Throwable cause) {
		super(cause);
	}
}
