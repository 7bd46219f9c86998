package com.company.product.api.services.externaldatabase.dto;

public class DatabaseSettingsDto {
}
