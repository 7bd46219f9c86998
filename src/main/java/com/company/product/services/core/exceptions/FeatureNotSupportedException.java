package com.company.product.services.core.exceptions;

/**
 * The requested operation is not supported for the given item or type.
 */
public class FeatureNotSupportedException extends RuntimeException {

	public FeatureNotSupportedException() {
	}

	public FeatureNotSupportedException(String message) {
		super(message);
	}

	public FeatureNotSupportedException(String message, Throwable cause) {
		super(message, cause);
	}
}
