package com.company.product.api.services.util.expert.localization.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExpertLocalizationModuleShortDto {

    private String locale;
    private String identifier;
    private String displayName;
    private String name;
}
