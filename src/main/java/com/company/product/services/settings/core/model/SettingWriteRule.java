package com.company.product.services.settings.core.model;

import com.company.product.services.settings.core.SettingServiceException;

/**
 * Checks a value before it is written to a setting.
 */
@FunctionalInterface
public interface SettingWriteRule {

	/**
	 * @throws SettingServiceException when the value may not be written
	 */
	void check(String name, String value) throws SettingServiceException;
}
