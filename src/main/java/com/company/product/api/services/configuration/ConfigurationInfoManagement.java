package com.company.product.api.services.configuration;

import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;

/**
 * Remote API of the product configuration.
 */
public interface ConfigurationInfoManagement {

    ProductConfigurationResponseDto getProductConfiguration();

    ProductInstanceInfoDto getInstanceInfo();
}
