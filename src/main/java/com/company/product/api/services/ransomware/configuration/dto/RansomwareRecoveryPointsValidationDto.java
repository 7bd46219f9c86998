package com.company.product.api.services.ransomware.configuration.dto;

public class RansomwareRecoveryPointsValidationDto {
}
