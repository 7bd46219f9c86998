package com.company.product.api.services.scanserver.dto;

public class SourceObjectDto {
}
