package com.company.product.api.services.branding.dto;

public class BrandingInfoHolderDto {
}
