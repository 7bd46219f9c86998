package com.company.product.services.licensing.core.exception;

/**
 * The licence has not enough units left.
 */
public class LicenseNotEnoughUnits extends LicensingServiceException {

	public LicenseNotEnoughUnits() {
	}

	public LicenseNotEnoughUnits(String message) {
		super(message);
	}
}
