package com.company.product.services.licensing.license.exceptions;

/**
 * The licence was issued for another product version.
 */
public class WrongLicenseVersionException extends LicenseServiceException {

	public WrongLicenseVersionException() {
	}

	public WrongLicenseVersionException(String message) {
		super(message);
	}
}
