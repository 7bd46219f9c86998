package com.company.product.api.services.productusage.dto;

public class EncodedProductUsageBundleDto {
}
