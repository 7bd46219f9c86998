package com.company.product.services.multitenancy.core.exceptions;

/**
 * A multitenancy state the product cannot go on from, such as a missing tenant identifier.
 */
public class FatalMultitenancyException extends RuntimeException {

	public FatalMultitenancyException() {
	}

	public FatalMultitenancyException(String message) {
		super(message);
	}

	public FatalMultitenancyException(String message, Throwable cause) {
		super(message, cause);
	}

	public FatalMultitenancyException(Throwable cause) {
		super(cause);
	}
}
