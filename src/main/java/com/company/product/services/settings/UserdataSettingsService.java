package com.company.product.services.settings;

/**
 * The settings of this installation, kept in the configuration file of the user data folder rather than in a database.
 */
public interface UserdataSettingsService {

	String getValue(String name);

	Integer getIntegerValue(String name, Integer defaultValue);

	/**
	 * Stores the setting in the configuration file.
	 */
	void addSetting(String name, String value);
}
