package com.company.product.api.services.util.expert.localization;

import com.company.product.api.services.util.expert.localization.dto.ExpertLocalizationModuleShortDto;

public interface ExpertLocalizationManagement {

    ExpertLocalizationModuleShortDto getCurrentLocalizationInfo();
}
