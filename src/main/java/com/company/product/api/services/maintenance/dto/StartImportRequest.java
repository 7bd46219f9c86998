package com.company.product.api.services.maintenance.dto;

public class StartImportRequest {
}
