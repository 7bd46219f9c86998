package com.company.product.api.services.settings;

/**
 * Remote API of settings.
 */
public interface SettingsManagement {

    String getValue(String key, Object defaultValue);
}
