package com.company.product.services.licensing.jobStatus;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the job licensing status service.
 */
public class LicensingJobStatusServiceException extends GenericServiceException {

	public LicensingJobStatusServiceException() {
	}

	public LicensingJobStatusServiceException(String message) {
		super(message);
	}

	public LicensingJobStatusServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public LicensingJobStatusServiceException(Throwable cause) {
		super(cause);
	}
}
