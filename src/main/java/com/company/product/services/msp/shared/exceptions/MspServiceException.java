package com.company.product.services.msp.shared.exceptions;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the MSP services.
 */
public class MspServiceException extends GenericServiceException {

	public MspServiceException() {
	}

	public MspServiceException(String message) {
		super(message);
	}

	public MspServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public MspServiceException(Throwable cause) {
		super(cause);
	}
}
