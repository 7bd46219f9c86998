package com.company.product.api.services.util.expert.localization.dto;

public class ExpertLocalizationModuleShortDto {
}
