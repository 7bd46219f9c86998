package com.company.product.services.multitenancy.database.exception;

/**
 * A datasource was asked for without a valid tenant identifier.
 */
public class InvalidTenantIdentifierException extends RuntimeException {

	public InvalidTenantIdentifierException() {
	}

	public InvalidTenantIdentifierException(String message) {
		super(message);
	}

	public InvalidTenantIdentifierException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidTenantIdentifierException(Throwable cause) {
		super(cause);
	}
}
