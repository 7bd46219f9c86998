package com.company.product.api.services.msptenantdata.tenantstatistic.dto;

public class TenantBasicInfoDto {
}
