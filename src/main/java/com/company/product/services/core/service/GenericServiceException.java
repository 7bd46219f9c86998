package com.company.product.services.core.service;

/**
 * The base of the exceptions of the product's services.
 */
public class GenericServiceException extends Exception {

	public GenericServiceException() {
	}

	public GenericServiceException(String message) {
		super(message);
	}

	public GenericServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public GenericServiceException(Throwable cause) {
		super(cause);
	}
}
