package com.company.product.api.services.aptare.dto;

public class ProtectionSourceDto {
}
