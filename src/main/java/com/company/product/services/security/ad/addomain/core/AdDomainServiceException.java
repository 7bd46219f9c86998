package com.company.product.services.security.ad.addomain.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the AD domain service.
 */
public class AdDomainServiceException extends GenericServiceException {

	public AdDomainServiceException() {
	}

	public AdDomainServiceException(String message) {
		super(message);
	}

	public AdDomainServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public AdDomainServiceException(Throwable cause) {
		super(cause);
	}
}
