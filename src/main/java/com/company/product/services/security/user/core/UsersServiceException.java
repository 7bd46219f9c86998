package com.company.product.services.security.user.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the users service.
 */
public class UsersServiceException extends GenericServiceException {

	public UsersServiceException() {
	}

	public UsersServiceException(String message) {
		super(message);
	}

	public UsersServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public UsersServiceException(Throwable cause) {
		super(cause);
	}
}
