package com.company.product.services.security.ad.adgroup.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the AD group service.
 */
public class AdGroupServiceException extends GenericServiceException {

	public AdGroupServiceException() {
	}

	public AdGroupServiceException(String message) {
		super(message);
	}

	public AdGroupServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public AdGroupServiceException(Throwable cause) {
		super(cause);
	}
}
