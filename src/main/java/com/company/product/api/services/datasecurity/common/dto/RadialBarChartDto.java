package com.company.product.api.services.datasecurity.common.dto;

public class RadialBarChartDto {
}
