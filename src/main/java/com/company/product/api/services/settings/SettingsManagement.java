package com.company.product.api.services.settings;

public interface SettingsManagement {

    String getValue(String key, Object defaultValue);
}
