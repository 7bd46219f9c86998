package com.company.product.api.services.configuration.dto;

public class ProductConfigurationResponseDto {
}
