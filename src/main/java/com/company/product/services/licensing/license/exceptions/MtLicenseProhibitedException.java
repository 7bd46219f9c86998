package com.company.product.services.licensing.license.exceptions;

/**
 * A multi-tenant licence may not be installed here.
 */
public class MtLicenseProhibitedException extends LicenseServiceException {

	public MtLicenseProhibitedException() {
	}

	public MtLicenseProhibitedException(String message) {
		super(message);
	}
}
