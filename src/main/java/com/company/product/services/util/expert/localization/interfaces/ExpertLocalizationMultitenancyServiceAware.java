package com.company.product.services.util.expert.localization.interfaces;

import com.company.product.services.util.expert.localization.core.dto.LocalizationModule;

/**
 * Knows the localization module in use, locally or (for a remote tenant) on the tenant's server.
 */
public interface ExpertLocalizationMultitenancyServiceAware {

    LocalizationModule getCurrentLocalizationInfo();
}
