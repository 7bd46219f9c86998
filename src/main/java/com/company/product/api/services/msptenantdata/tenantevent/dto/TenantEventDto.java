package com.company.product.api.services.msptenantdata.tenantevent.dto;

public class TenantEventDto {
}
