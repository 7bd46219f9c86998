package com.company.product.services.core.exceptions;

/**
 * An inventory item that was referred to is no longer stored.
 */
public class ItemNoLongerExistsException extends RuntimeException {

	public ItemNoLongerExistsException(String message) {
		super(message);
	}

	public ItemNoLongerExistsException(String message, Throwable cause) {
		super(message, cause);
	}
}
