package com.company.product.api.services.configuration.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductInstanceInfoDto {

    private ProductVersionResponseDto productVersion;
    private Object applicationOs;
}
