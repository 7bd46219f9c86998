package com.company.product.services.security.role.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the role service.
 */
public class RoleServiceException extends GenericServiceException {

	public RoleServiceException() {
	}

	public RoleServiceException(String message) {
		super(message);
	}

	public RoleServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public RoleServiceException(Throwable cause) {
		super(cause);
	}
}
