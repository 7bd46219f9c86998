package com.company.product.api.services.configuration.dto;

import com.company.product.ui.layout.ApplicationOsInfo;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductInstanceInfoDto {

    private ProductVersionResponseDto productVersion;
    private ApplicationOsInfo applicationOs;
}
