package com.company.product.services.multitenancy.tenant;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the tenant service.
 */
public class TenantServiceException extends GenericServiceException {

	public TenantServiceException() {
	}

	public TenantServiceException(String message) {
		super(message);
	}

	public TenantServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public TenantServiceException(Throwable cause) {
		super(cause);
	}
}
