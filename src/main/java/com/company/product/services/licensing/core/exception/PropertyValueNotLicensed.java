package com.company.product.services.licensing.core.exception;

/**
 * A property value is not covered by the licence. Unchecked: callers assert a value without
 * declaring it, and the rejection reaches the API caller as it is.
 */
public class PropertyValueNotLicensed extends RuntimeException {

	public PropertyValueNotLicensed() {
	}

	public PropertyValueNotLicensed(String message) {
		super(message);
	}
}
