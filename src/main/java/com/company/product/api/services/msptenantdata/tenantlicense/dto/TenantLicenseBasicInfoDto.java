package com.company.product.api.services.msptenantdata.tenantlicense.dto;

public class TenantLicenseBasicInfoDto {
}
