package com.company.product.api.services.configuration.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductConfigurationResponseDto {

    private boolean saasDeprecated;
}
