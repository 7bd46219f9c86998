package com.company.product.api.services.util.expert.localization;

import com.company.product.api.services.util.expert.localization.dto.ExpertLocalizationModuleShortDto;

/**
 * Remote API of the localization modules.
 */
public interface ExpertLocalizationManagement {

    ExpertLocalizationModuleShortDto getCurrentLocalizationInfo();
}
