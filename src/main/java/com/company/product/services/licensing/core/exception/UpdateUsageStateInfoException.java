package com.company.product.services.licensing.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The licence usage state could not be updated.
 */
public class UpdateUsageStateInfoException extends GenericServiceException {

	public UpdateUsageStateInfoException() {
	}

	public UpdateUsageStateInfoException(String message) {
		super(message);
	}

	public UpdateUsageStateInfoException(String message, Throwable cause) {
		super(message, cause);
	}

	public UpdateUsageStateInfoException(Throwable cause) {
		super(cause);
	}
}
