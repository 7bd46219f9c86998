package com.company.product.services.multitenancy.database.exception;

/**
 * The database of a disabled tenant was asked for.
 */
public class DatabaseAccessNotPossibleForDisabledTenantException extends RuntimeException {

	public DatabaseAccessNotPossibleForDisabledTenantException() {
	}

	public DatabaseAccessNotPossibleForDisabledTenantException(String message) {
		super(message);
	}

	public DatabaseAccessNotPossibleForDisabledTenantException(String message, Throwable cause) {
		super(message, cause);
	}

	public DatabaseAccessNotPossibleForDisabledTenantException(Throwable cause) {
		super(cause);
	}
}
