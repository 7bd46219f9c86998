package com.company.product.api.plugin.factory.services.localization;

public interface LocalizationService {
}
