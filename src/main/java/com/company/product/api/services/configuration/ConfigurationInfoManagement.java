package com.company.product.api.services.configuration;

import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;

public interface ConfigurationInfoManagement {

    ProductConfigurationResponseDto getProductConfiguration();

    ProductInstanceInfoDto getInstanceInfo();
}
