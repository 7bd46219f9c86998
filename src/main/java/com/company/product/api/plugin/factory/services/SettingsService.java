package com.company.product.api.plugin.factory.services;

public interface SettingsService {
}
