package com.company.product.services.core.dao;

/**
 * A query that must find at most one item found several.
 */
public class NonUniqueItemException extends RuntimeException {

	public NonUniqueItemException(String message) {
		super(message);
	}
}
