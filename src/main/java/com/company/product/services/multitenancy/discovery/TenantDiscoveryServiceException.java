package com.company.product.services.multitenancy.discovery;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the tenant discovery.
 */
public class TenantDiscoveryServiceException extends GenericServiceException {

	public TenantDiscoveryServiceException() {
	}

	public TenantDiscoveryServiceException(String message) {
		super(message);
	}

	public TenantDiscoveryServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public TenantDiscoveryServiceException(Throwable cause) {
		super(cause);
	}
}
