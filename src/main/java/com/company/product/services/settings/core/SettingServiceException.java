package com.company.product.services.settings.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A setting could not be read or written, or a value was refused.
 */
public class SettingServiceException extends GenericServiceException {

	public SettingServiceException(String message) {
		super(message);
	}

	public SettingServiceException(Throwable cause) {
		super(cause);
	}
}
