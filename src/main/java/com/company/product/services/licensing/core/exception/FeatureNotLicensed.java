package com.company.product.services.licensing.core.exception;

/**
 * The feature is not covered by the licence.
 */
public class FeatureNotLicensed extends LicensingServiceException {

	public FeatureNotLicensed() {
	}

	public FeatureNotLicensed(String message) {
		super(message);
	}
}
