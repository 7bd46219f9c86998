package com.company.product.api.services.licensing.dto;

public class LicensingStateDto {
}
