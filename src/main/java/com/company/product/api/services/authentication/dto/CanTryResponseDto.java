package com.company.product.api.services.authentication.dto;

public class CanTryResponseDto {
}
