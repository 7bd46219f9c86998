package com.company.product.services.multitenancy.database;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the tenant database control.
 */
public class DatabaseControlServiceException extends GenericServiceException {

	public DatabaseControlServiceException() {
	}

	public DatabaseControlServiceException(String message) {
		super(message);
	}

	public DatabaseControlServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public DatabaseControlServiceException(Throwable cause) {
		super(cause);
	}
}
