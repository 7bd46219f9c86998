package com.company.product.services.licensing.core.exception;

/**
 * A property value is not covered by the licence.
 */
public class PropertyValueNotLicensed extends LicensingServiceException {

	public PropertyValueNotLicensed() {
	}

	public PropertyValueNotLicensed(String message) {
		super(message);
	}
}
